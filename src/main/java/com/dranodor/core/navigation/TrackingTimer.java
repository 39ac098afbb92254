/*
 * Runs a tracking task on a single-thread scheduler: the first tick fires at once and then every
 * 10 seconds. startTimer and stopTimer work through a lazily created shared instance. start
 * ignores a second call while a schedule is running, and stop cancels the task and shuts down the
 * scheduler so that a later start builds a new one.
 */
package com.dranodor.core.navigation;

import android.location.Location;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.utils.Log;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TrackingTimer
{
	private static final String TAG = "TIMER";

	private static TrackingTimer thisPointer = null;

	private final int TRACKING_DELAY = 0;
	private final int TRACKING_INTERVAL = 10000; 

	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture trackingFuture = null;

	public TrackingTimer() {}

	private static TrackingTimer getInstance()
	{
		if (thisPointer == null)
		{
			thisPointer = new TrackingTimer();
		}
		return thisPointer;
	}

	private void start(){
		// Both fields are null only before the first start or after stop, which keeps a single
		// schedule running at a time.
		if (scheduler==null && trackingFuture==null){
			scheduler = Executors.newScheduledThreadPool(1);
			trackingFuture = scheduler.scheduleAtFixedRate(timerTask, TRACKING_DELAY, TRACKING_INTERVAL, TimeUnit.MILLISECONDS);
			Log.w(TAG, "Tracking timer started!");
		}
		else Log.w(TAG, "Tracking timer is already running!");
	}

	private void stop()
	{
		// cancel(false) lets a tick already in progress finish rather than interrupting it.
		if (trackingFuture != null) trackingFuture.cancel(false);
		trackingFuture = null;
		if (scheduler != null) scheduler.shutdown();
		scheduler = null;
		Log.w(TAG, "Tracking timer stopped!");
	}

	// Sends tracking data each tick; pings the server when nothing else was sent
	private final Runnable timerTask = new Runnable()
	{
		private boolean result = false;
		@Override
		public void run()
		{
			Log.d(TAG, "TRACK timer iteration");
			result = false;
			Location currentLocation = CurrentLocation.getCurrentLocation();
			LatLng manualLocation = CurrentLocation.getManualLocation();

			// With manual mode off, getManualLocation returns null, so the device location is sent
			// even when it is null.
			if(manualLocation==null)
				result |=CommandHandler.TRACK_GPS(currentLocation);
			else
				result |=CommandHandler.TRACK_GPS(manualLocation);

			if (currentLocation!=null)
				result |=CommandHandler.LA(currentLocation);
			else
				Log.w(TAG, "curent location is null");

			// The non-short-circuit |= makes every command run on each tick; PING goes out only
			// when none of TRACK_GPS, LA or GTC returned true.
			result |=CommandHandler.GTC();

			if (!result)
				CommandHandler.PING();
		}
	};

	public static void startTimer(){
		Log.i(TAG, "Starting tracking timer...");
		getInstance().start();
	}

	public static void stopTimer()
	{
		Log.i(TAG, "Stopping tracking timer...");
		getInstance().stop();
	}
}
