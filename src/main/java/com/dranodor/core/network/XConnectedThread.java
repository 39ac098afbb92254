/*
 * Runs the read loop for one socket and writes outgoing frames to it. Each incoming frame is read
 * as a 2-byte marker, a 4-byte length, a 4-byte session id and a payload of length minus 10 bytes,
 * and a payload whose session id matches XConfiguration.sessId goes to
 * ConnectionService.parseReceivedData. Any I/O failure while reading or writing ends in
 * ConnectionService.connectionLost, and cancel stops the loop by closing the socket.
 */
package com.dranodor.core.network;

import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.utils.Log;
import com.dranodor.core.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class XConnectedThread extends Thread {

    private final Socket mmSocket;
    private final DataInputStream mmInStream;
    private final OutputStream mmOutStream;
    private final String TAG = "CONNECTED_THREAD";
    /**
     * Set true when run starts and false by cancel. The loop checks it only between frames, so
     * cancel relies on closing the socket to end a read that is blocked.
     */
    private boolean alive = false;

    public XConnectedThread(Socket socket) {
        Log.d(TAG, "create ConnectedThread");
        mmSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "temp sockets not created", e);
        }

        // readFully waits for all bytes of a header field, which may arrive split across reads.
        mmInStream = new DataInputStream(tmpIn);
        // The out stream stays null if the socket streams could not be obtained.
        mmOutStream = tmpOut;
    }

    @Override
    public void run() {
        Log.i(TAG, "BEGIN mConnectedThread");
        setName("CONNECTED THREAD");

        alive = true;
        int len;
        // Keep listening to the InputStream while connected
        while (alive) {
            try {
                byte[] headerBytes = new byte[2];
                // readFully blocks until both bytes arrive and throws EOFException at end of
                // stream, which the catch below treats as a lost connection.
                mmInStream.readFully(headerBytes);
                len = headerBytes.length;
                if ((len != -1) && (len == 2)) {

                    byte[] lengthBytes = new byte[4];
                    mmInStream.readFully(lengthBytes);
                    len = lengthBytes.length;
                    if ((len != -1) && (len == 4)) {
                        // The total length counts the 10 header bytes as well as the payload.
                        int length = Utils.byteArrayToIntHack(lengthBytes);
                        Log.d(TAG, "LENGTH = " + length);

                        byte[] sessIdBytes = new byte[4];
                        mmInStream.readFully(sessIdBytes);
                        len = sessIdBytes.length;
                        if ((len != -1) && (len == 4)) {

                            int sessId = Utils.byteArrayToIntHack(sessIdBytes);
                            Log.d(TAG, "SSID = " + sessId);

                            // A length below the header size cannot describe a frame, so it is
                            // treated as a broken stream and the connection is dropped.
                            if (length < 2 + 4 + 4) {
                                throw new IOException("Invalid packet length: " + length);
                            }

                            // Payload length is the packet length minus the 10-byte header
                            int cmdLength = length - 2 - 4 - 4;
                            // Reads at most 8192 bytes at a time into a growing buffer, so a large
                            // declared length is not allocated up front. With length 20 the
                            // payload is 10 bytes; with length 10 the chunk has size 0 and the
                            // loop is skipped.
                            byte[] chunk = new byte[Math.min(cmdLength, 8192)];
                            ByteArrayOutputStream cmdStream = new ByteArrayOutputStream(chunk.length);
                            int rcvLength = 0;
                            while (rcvLength < cmdLength) {
                                // Never asks for more than the bytes left in this frame, so the
                                // next frame's header is not consumed.
                                int read = mmInStream.read(chunk, 0, Math.min(chunk.length, cmdLength - rcvLength));
                                if (read == -1) {
                                    throw new IOException("End of stream while reading command");
                                }
                                cmdStream.write(chunk, 0, read);
                                rcvLength += read;
                            }
                            byte[] cmdBytes = cmdStream.toByteArray();

                            // Frames carrying any session id other than the current one are not
                            // delivered; their payload is read first so the next frame starts in step.
                            if (sessId != XConfiguration.sessId) {
                                Log.e(TAG, "ERROR: Invalid session id received! Received: " + sessId + "!= Actual: " + XConfiguration.sessId);
                                continue;
                            }

                            ConnectionService.parseReceivedData(cmdBytes);
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
                ConnectionService.connectionLost();
                break;
            }
        }
    }

    /**
     * Write to the connected OutStream.
     * @param buffer The bytes to write
     */
    public void write(byte[] buffer) {

        // Runs on the caller's thread, not on this one; a failure calls connectionLost, which
        // clears the session and schedules a reconnect unless the service is shutting down.
        Log.d(TAG, "ConnectionService: ConnectedThread - write()");
        try {
            mmOutStream.write(buffer);

            // Logs the whole frame, header bytes included, decoded with the default charset.
            String msg = new String(buffer);
            Log.i("SCKT", "SND: "+msg);
        } catch (IOException e) {
            Log.e(TAG, "Exception during write", e);
            ConnectionService.connectionLost();
        }
    }

    public void cancel() {
        // Shutting down the input makes a blocked read reach end of stream, so run leaves through
        // its catch; if an IOException is thrown here, the remaining close and interrupt are
        // skipped.
        Log.d(TAG, "ConnectionService: ConnectedThread - cancel()");
        alive = false;
        try {
            mmSocket.shutdownInput();
            mmSocket.shutdownOutput();
            mmSocket.close();
            interrupt();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        }
    }
}
