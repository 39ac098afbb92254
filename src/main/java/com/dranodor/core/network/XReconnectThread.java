/*
 * Runs one reconnect attempt cycle on its own thread, trying a socket connection to the configured
 * address until one succeeds or cancel() stops it. Each attempt first calls
 * ConnectionService.reconnecting(). After the loop, the thread clears its
 * ConnectionService.reconnectThread slot. If it was not cancelled, it hands the socket to
 * ConnectionService.connectionEstablished.
 */
package com.dranodor.core.network;

import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.utils.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class XReconnectThread extends Thread {
	private final String TAG = "RECONNECT_THREAD";
	/**
	 * Serves both as the connect timeout and as the pause after a failed attempt, in milliseconds.
	 */
	private final int RECONNECT_INTERVAL = 5000;
	private final int SOCKET_TIMEOUT = 30000;
	
	private boolean alive = false;
	private boolean cancel = false;
	private Socket mmSocket;
	/**
	 * Milliseconds slept before every attempt, not only the first; 0 skips the sleep. With 2000, a
	 * failed attempt is followed by 5000 then 2000 ms before the next try.
	 */
	private int delay = 0;
	
	public XReconnectThread(int delay) {
		this.delay = delay;
	}
	
	public void run() {
		setName("RECONNECT THREAD");
		alive = true;
		while(alive) {
			try {
				if(delay != 0) {
					try { sleep(delay); } catch (InterruptedException e) { e.printStackTrace(); }
					// A thread cancelled during its delay neither connects nor changes the state.
					if (cancel) break;
				}
				ConnectionService.reconnecting();
				Log.w(TAG, String.format("RECONNECTING to %s...", XConfiguration.getIpAddress()));
				mmSocket = new Socket();
				mmSocket.connect(new InetSocketAddress(XConfiguration.getIpAddress(), XConfiguration.getPort()), RECONNECT_INTERVAL);
				// Success ends the loop with mmSocket still open, ready for the handover.
				alive = false;
			} catch (Exception e) { 
				Log.e(TAG, "RECONNECT FAILED", e);
				try {
					if (mmSocket != null) mmSocket.close();
				} catch (IOException e1) { 
					Log.e(TAG, "SOCKET CLOSING FAILED");
				}
				// Nulling the field keeps a later cancel() from closing a socket that is already
				// discarded.
				mmSocket = null;
				try { sleep(RECONNECT_INTERVAL); } catch (InterruptedException e1) { e1.printStackTrace(); }
			}
		}
		
		// The reconnectThread slot is cleared under the service's lock before the socket is handed
		// over, unless it already holds a newer thread.
		synchronized (ConnectionService.getInstance()) {
			if (ConnectionService.reconnectThread == this) ConnectionService.reconnectThread = null;
		}

		if(!cancel) {
			ConnectionService.connectionEstablished(mmSocket);
		}
	}
	
	/**
	 * Closing the socket makes a blocked connect throw, so run() leaves its loop once that catch's
	 * pause has passed.
	 */
	public void cancel() {
		Log.w(TAG, "ReconnectThread - cancel()");
		cancel = true;
		alive = false;
		if (mmSocket != null) try { mmSocket.close(); } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        }
	}
}
