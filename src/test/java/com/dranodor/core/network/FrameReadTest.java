/*
 * Writes bytes from a loopback peer to the reader thread that
 * ConnectionService.connectionEstablished starts, and checks which payloads come out as
 * MSG_DATA_RECEIVED messages. Command.makeSndCommand stamps each frame with the current
 * XConfiguration.sessId. Changing that value while building a frame makes a frame for another
 * session.
 */
package com.dranodor.core.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dranodor.core.preferences.XConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Frames built by Command, sent by a loopback peer, read by the XConnectedThread that ConnectionService starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameReadTest {
	private final List<String> received = new ArrayList<>();
	private ServerSocket server;
	private Socket peer;
	private OutputStream out;

	@Before
	public void connect() throws Exception {
		ConnectionService.disconnectFromServer(); // a lost test socket must not reconnect to the configured host
		ConnectionService.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == ConnectionService.MSG_DATA_RECEIVED) received.add((String) msg.obj);
			}
		});
		// The reader checks each frame's session id against this value.
		XConfiguration.sessId = 7;
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The client end goes to the service. The accepted end becomes the peer that writes
		// frames.
		ConnectionService.connectionEstablished(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
		peer = server.accept();
		out = peer.getOutputStream();
	}

	@After
	public void close() throws Exception {
		// The reader thread is saved before the disconnect. It gets up to 2 s to end before the
		// handler is removed and the sockets are closed.
		Thread reader = ConnectionService.connectedThread;
		ConnectionService.disconnectFromServer();
		reader.join(2000);
		ConnectionService.removeHandler();
		peer.close();
		server.close();
	}

	private void awaitFrames(int count) throws InterruptedException {
		// Waits at most 500 rounds of 10 ms, about 5 s, idling the looper so the messages get
		// delivered.
		for (int i = 0; i < 500 && received.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void frameSplitAcrossWritesIsReadWhole() throws Exception {
		// The 20000-character payload makes the frame much longer than the cuts below, so the
		// payload itself arrives in two pieces.
		String payload = "{\"CMD\":99,\"NOTES\":\"" + "x".repeat(20000) + "\"}";
		byte[] frame = Command.makeSndCommand(payload);
		int from = 0;
		// cuts inside the marker, the length, the session id and the payload
		for (int cut : new int[]{1, 4, 8, 9000, frame.length}) {
			// Each write sends the bytes from the previous cut up to this one. The pause lets the
			// reader take each piece on its own. The last cut is the end of the frame.
			out.write(frame, from, cut - from);
			out.flush();
			Thread.sleep(30);
			from = cut;
		}
		awaitFrames(1);
		assertEquals(List.of(payload), received);
	}

	@Test
	public void frameWithAnotherSessionIdIsDropped() throws Exception {
		XConfiguration.sessId = 5;
		byte[] stale = Command.makeSndCommand("{\"CMD\":99,\"STALE\":12}");
		// The stale frame was built with session 5, but the reader compares against 7.
		XConfiguration.sessId = 7;
		out.write(stale);
		out.write(Command.makeSndCommand("{\"CMD\":99,\"NEXT\":2}"));
		awaitFrames(1);
		// After the good frame arrives, the test waits a little longer and idles again, so a late
		// delivery of the stale frame would still show up in the list.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("{\"CMD\":99,\"NEXT\":2}"), received);
	}
}
