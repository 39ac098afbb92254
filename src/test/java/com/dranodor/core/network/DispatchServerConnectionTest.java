/*
 * Connects ConnectionService to a local DispatchServer on a free port, found through the
 * dispatch.host and dispatch.port system properties. One test follows sign-in through to tracked
 * cars nearby. The other checks that reconnects scheduled after lost connections make no
 * connection once disconnectFromServer has been called between them. Messages come in on the main
 * looper, which await() idles from the test thread.
 */
package com.dranodor.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.network.structures.Trck;
import com.dranodor.core.preferences.XConfiguration;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's core joins the dispatch stand-in through the dispatch.host / dispatch.port setting:
 * HELL0 is answered with AUTH, the companies arrive, and TRACK brings cars.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DispatchServerConnectionTest {

	/**
	 * Keyed by message what, so a later message with the same what replaces the earlier one. A
	 * null obj is stored as "" because ConcurrentHashMap does not accept null values.
	 */
	private final Map<Integer, Object> received = new ConcurrentHashMap<>();
	private DispatchServer server;

	@After
	public void tearDown() {
		// The connection is ended before the server stops. dispatch.port is then cleared so the
		// next test sets its own.
		ConnectionService.disconnectFromServer();
		server.stop();
		System.clearProperty("dispatch.port");
	}

	@Test
	public void signsInAndTracksCarsNearby() throws Exception {
		// Port 0 lets the server pick a free port, which getPort reads back.
		server = DispatchServer.start(0);
		System.setProperty("dispatch.host", "127.0.0.1");
		System.setProperty("dispatch.port", String.valueOf(server.getPort()));
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.put(msg.what, msg.obj == null ? "" : msg.obj);
			}
		};
		CommandParser.setHandler(handler);
		ConnectionService.setHandler(handler);
		XConfiguration.IMEI = "test-device";
		CompanyManager.clear();

		// Only creating the service starts the connection and the sign-in; the test makes no
		// connect call.
		Robolectric.buildService(ConnectionService.class).create();

		await(CommandParser.MSG_AUTH_SUCCESS);
		assertNotEquals(0, XConfiguration.sessId);
		assertTrue(CompanyManager.getSize() > 0);

		// Tracking answers are taken only in program state 3, so the state is set before the GPS
		// track is sent.
		CommandHandler.setProgramState((byte) 3);
		Location riga = new Location("test");
		riga.setLatitude(56.9496);
		riga.setLongitude(24.1052);
		assertTrue(CommandHandler.TRACK_GPS(riga));

		await(CommandParser.MSG_UPDATE_ALL_CARS_COMPANIES);
		Trck[] tracks = (Trck[]) received.get((int) CommandParser.MSG_UPDATE_ALL_CARS_COMPANIES);
		// At least one returned track must have positions and a minimum time that carries
		// information.
		assertTrue(Arrays.stream(tracks).anyMatch(t -> t.POS.length > 0 && t.getMinTime().hasInfo()));
	}

	@Test
	public void cancelledReconnectsStayCancelled() throws Exception {
		server = DispatchServer.start(0);
		System.setProperty("dispatch.port", String.valueOf(server.getPort()));
		Robolectric.buildService(ConnectionService.class).create();
		awaitState(ConnectionService.STATE_CONNECTED);
		// This socket listens on the port a reconnect would use, but nothing accepts on it. A
		// connection attempt would wait in its backlog of 5 and be handed out by accept.
		try (ServerSocket back = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			System.setProperty("dispatch.port", String.valueOf(back.getLocalPort()));
			server.stop(); // the connection ends: a reconnect waits 5 s
			awaitState(ConnectionService.STATE_NONE);
			// Timing: the loss at 0 s schedules a wake-up at 5 s, and the second report at 2 s
			// schedules one at 7 s. The disconnect comes at about 6 s, and accept's 3 s timeout
			// watches until about 9 s, past both wake-ups, so a timeout means neither one
			// connected.
			Thread.sleep(2000);
			ConnectionService.connectionLost(); // a second loss report: a newer reconnect replaces the first
			Thread.sleep(4000);
			ConnectionService.disconnectFromServer(); // between the two wake-ups
			back.setSoTimeout(3000);
			assertThrows(SocketTimeoutException.class, back::accept);
		}
	}

	private void awaitState(int state) throws InterruptedException {
		// Polls at most 500 times, 20 ms apart, which is about 10 s. The last assertEquals then
		// fails with the state that was actually seen.
		for (int i = 0; i < 500 && ConnectionService.getInstance().getState() != state; i++) Thread.sleep(20);
		assertEquals(state, ConnectionService.getInstance().getState());
	}

	private void await(int what) throws InterruptedException {
		// Gives up after 10 s. Each round idles the main looper, because the handler only runs
		// when it does.
		long end = System.currentTimeMillis() + 10000;
		while (!received.containsKey(what) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("message " + what + " did not come", received.containsKey(what));
	}
}
