/*
 * Keeps the app's single server connection in an Android Service whose state lives in static
 * fields shared by every caller. onCreate starts a XReconnectThread, and connectionEstablished,
 * called once a socket exists, replaces it with a XConnectedThread that reads frames. sendCmd
 * writes through the connected thread only while the state is CONNECTED. State changes, received
 * commands and loss notices go to the optional Handler, and after a loss the service retries in
 * five seconds unless disconnectFromServer has set SHUTDOWN.
 */
package com.dranodor.core.network;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dranodor.core.preferences.XConfiguration;
import com.dranodor.core.utils.Log;

import java.net.Socket;

public class ConnectionService extends Service {

    public static final int MSG_NOTIFICATION = 1;
    public static final int MSG_DATA_RECEIVED = 2;
    public static final int MSG_DATA_SENT = 3;
    public static final int MSG_STATE_CHANGE = 5;

    // Constants that indicate the current connection state
    public static final int STATE_ERROR = -1;  // failed to connect
    public static final int STATE_NONE = 0;  // we're doing nothing
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;   // now connected to a remote device

    public static XConnectedThread connectedThread;
    public static XReconnectThread reconnectThread;
    private static final String TAG = "CONNECTION_SERVICE";
    /**
     * Set by disconnectFromServer and cleared in onCreate; while it is true, connectionLost
     * schedules no reconnect.
     */
    private static boolean SHUTDOWN = false;
    /**
     * Filled lazily by getInstance; the threads and the state are static, so every instance works
     * on the same connection.
     */
    private static ConnectionService thisPointer = null;
    private static Handler serviceHandler = null;
    private static int state;

    public static ConnectionService getInstance() {

        if (thisPointer == null) {
            thisPointer = new ConnectionService();
        }

        return thisPointer;
    }

    public static void setHandler(Handler handler) {
        serviceHandler = handler;
    }

    public static void removeHandler() {
        serviceHandler = null;
    }

    @Override
    public void onCreate() {

        Log.i(TAG, "Creating Connection Service");
        super.onCreate();
        SHUTDOWN = false;
        setState(STATE_NONE, "");
        connectToServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // With START_NOT_STICKY, Android does not recreate the service after killing it, so the
        // connection stays down until something starts the service again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * An empty address reports STATE_ERROR with a message and makes no attempt; otherwise the
     * first attempt starts with no delay.
     */
    private void connectToServer() {
        if (XConfiguration.getIpAddress().equals("")) {
            Log.e(TAG, "No IP address defined!");
            setState(STATE_ERROR, "No IP address specified!");
        } else {
            reconnect(0);
        }
    }

    public static void disconnectFromServer() {
        Log.d(TAG, "Disconnecting from server...");
        SHUTDOWN = true;
        getInstance().stop();
    }

    public static void connectionEstablished(Socket socket) {
        Log.i(TAG, "Connection established!");
        getInstance().connected(socket);
    }

    public static void reconnecting() {
        Log.i(TAG, "Reconnecting...");
        setState(STATE_CONNECTING, "");
    }

    /**
     * Static so the threads can call it; the handler receives the new state as arg1 and errMsg as
     * obj, with an empty string when there is no error.
     */
    private static synchronized void setState(int aState, String errMsg) {
        Log.d(TAG, "ConnectionService:setState " + aState);

        Log.d(TAG, "setState() " + state + " -> " + aState);
        state = aState;

        // Give the new state to the Handler
        if (serviceHandler != null) {
            Message msg = serviceHandler.obtainMessage(MSG_STATE_CHANGE, state, -1, errMsg);
            msg.sendToTarget();
        }
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Cancels both threads before starting a new attempt, so only the new reconnect thread
     * remains. The delay is passed to that thread: 0 at start and 5000 after a loss.
     */
    private synchronized void reconnect(int delay) {
        Log.i(TAG, "RECONNECT in " + delay);

        // Cancel any thread attempting to make a connection
        if (reconnectThread != null) {
            reconnectThread.cancel();
            reconnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread that re-establishes the connection
        reconnectThread = new XReconnectThread(delay);
        reconnectThread.setName("RECONNECTING THREAD");
        reconnectThread.start();
    }

    /**
     * Drops the old threads and starts reading on the new socket, and only then reports CONNECTED,
     * so a writer that sees CONNECTED finds connectedThread already set.
     */
    private synchronized void connected(Socket socket) {
        Log.i(TAG, "CONNECTED");

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (reconnectThread != null) {
            reconnectThread.cancel();
            reconnectThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new XConnectedThread(socket);
        connectedThread.setName("CONNECTED THREAD");
        connectedThread.start();

        setState(STATE_CONNECTED, "");
    }

    public static void sendCmd(String cmd) {
        Log.w(TAG, "send cmd from " + Thread.currentThread().getName());
        getInstance().write(cmd.getBytes());
    }

    public static void sendCmd(byte[] cmd) {
        Log.w(TAG, "send bytes from " + Thread.currentThread().getName());
        getInstance().write(cmd);
    }

    /**
     * Reads the state and the thread reference under the lock, then writes outside it so a slow
     * socket write does not hold the lock; in any other state the bytes are dropped without
     * notice.
     */
    private void write(byte[] out) {
        XConnectedThread r;

        Log.w(TAG, "write to socket from " + Thread.currentThread().getName());

        Log.d(TAG, "ConnectionService:write() " + out.toString());
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            r = connectedThread;
        }

        r.write(out);
    }

    /**
     * Called by the connected thread when a read or write fails. Clearing sessId makes the guarded
     * commands refuse until a new id is stored, and the loss notice is posted before the retry is
     * scheduled.
     */
    public static void connectionLost() {
        Log.w(TAG, "SHIT!!! Connection lost!!!");

        setState(STATE_NONE, "");
        XConfiguration.sessId = 0;

        if (serviceHandler != null) {
            Message msg = serviceHandler.obtainMessage(MSG_NOTIFICATION, "Device connection was lost");
            msg.sendToTarget();
        }

        if (!SHUTDOWN) {
            Log.w(TAG, "SHUTDOWN != true, reconnect");
            getInstance().reconnect(5000);
        }

    }

    /**
     * Unlike reconnect, this also interrupts the connected thread; SHUTDOWN is left as the caller
     * set it.
     */
    public synchronized void stop() {
        Log.d(TAG, "ConnectionService:stop()");

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread.interrupt();
            connectedThread = null;
        }

        if (reconnectThread != null) {
            reconnectThread.cancel();
            reconnectThread = null;
        }

        setState(STATE_NONE, "");
    }

    /**
     * An empty parse result is not forwarded; a received command goes to the handler as the
     * message obj.
     */
    public static void parseReceivedData(byte[] data) {
        String cmd = CommandParser.parseData(data);
        if (!cmd.equals("") && serviceHandler != null) {
            Message msg = serviceHandler.obtainMessage(MSG_DATA_RECEIVED, cmd);
            msg.sendToTarget();
        }
    }
}
