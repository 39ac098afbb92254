/*
 * Wraps a text message in the binary frame sent to the server: a 10-byte header holding a marker,
 * the total length and the session id, followed by the message bytes. makeSndCommand pairs a
 * Header with a TextExtension, and the session id is copied from XConfiguration when the extension
 * is attached, so the frame carries the value that is current at build time.
 */
package com.dranodor.core.network;

import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.utils.Log;

import java.util.Locale;

public class Command {

	/**
	 * setExtension must be called before getLength or getBytes, because both of them read the
	 * extension.
	 */
	private static class Header {

		private final int header = 0xFFDD;
		private int length;
		private int sessId;
		private TextExtension extension;

		private Header() {
			//nothing to do
		}

		public Header setExtension(TextExtension ext) {
			this.sessId = XConfiguration.sessId;
			this.extension = ext;
			return this;
		}

		private int getLength() {
			this.length = this.extension.sizeOf() + 10;
			return this.length;
		}

		/**
		 * Bytes 0-1 hold the marker, 2-5 the total length and 6-9 the session id, each integer
		 * written low byte first; a 3-byte message gives a length of 13, so bb[2]=13 and
		 * bb[3..5]=0.
		 */
		private byte[] getBytes() {

			this.length = getLength();
			byte[] bb = new byte[this.length];
			bb[0] = (byte) 0xDD;
			bb[1] = (byte) 0xFF;

			bb[2] = (byte) ((this.length) & 0xFF);
			bb[3] = (byte) ((this.length & 0xFF00) >> 8);
			bb[4] = (byte) ((this.length & 0xFF0000) >> 16);
			bb[5] = (byte) ((this.length & 0xFF000000) >> 24);

			bb[6] = (byte) ((this.sessId) & 0xFF);
			bb[7] = (byte) ((this.sessId & 0xFF00) >> 8);
			bb[8] = (byte) ((this.sessId & 0xFF0000) >> 16);
			bb[9] = (byte) ((this.sessId & 0xFF000000) >> 24);

			this.extension.getBytes(bb, 10);
			return bb;
		}
	}


	private static class TextExtension {

		private byte[] data;

		private TextExtension(String msg) {

			// Uses the platform default charset, so non-ASCII text can take more bytes than it has
			// characters; sizeOf counts bytes, which keeps the length field correct.
			this.data = msg.getBytes();
		}

		private int sizeOf() {

			return this.data.length;
		}

		/**
		 * dest must have room starting at startIndex; the return value is the index just past the
		 * copied bytes.
		 */
		public int getBytes(byte[] dest, int startIndex) {

			System.arraycopy(this.data, 0, dest, startIndex, this.data.length);

			return startIndex + this.data.length;
		}
	}

	public static byte[] makeSndCommand(String msg) {

		Header header = new Header();
		header.setExtension(new TextExtension(msg));

		Log.d("CMD", String.format(Locale.getDefault(), "SND: L=%d, S=%d, l=%d, TEXT=%s",
				header.getLength(), header.sessId, header.extension.sizeOf(), new String(header.extension.data)));
		return header.getBytes();
	}
}
