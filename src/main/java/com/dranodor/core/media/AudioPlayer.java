/*
 * Plays a bundled notification sound through one shared MediaPlayer held by a static singleton.
 * getInstance builds the player once with music-stream audio settings. playNotification opens the
 * raw resource, prepareFileForPlaying resets the player and loads the sound synchronously, and
 * start then plays it. stop halts playback, and destroy releases the player and drops the instance
 * so that the next getInstance creates a fresh one.
 */
package com.dranodor.core.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.dranodor.core.R;
import com.dranodor.core.utils.Log;

import java.io.IOException;

public class AudioPlayer
{
    private static final String TAG = "AUDIO_PLAYER";

	private static AudioPlayer thisPointer = null;
	private static MediaPlayer mediaPlayer;
	private static AssetFileDescriptor fileNotification;
	private final static float BEEP_VOLUME = 1.0f;
	private static Context context;

	// Rewinds the shared player so the next start plays from the beginning
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			AudioPlayer.mediaPlayer.seekTo(0);
		}
	};

	/**
	 * Only the context from the first call is kept; later arguments are ignored until destroy()
	 * clears the instance.
	 */
	public static AudioPlayer getInstance(Context context)
	{
		if (thisPointer == null)
		{
			thisPointer = new AudioPlayer(context);
		}
		return thisPointer;
	}

	private AudioPlayer(Context aContext)
	{
		Log.d(TAG,"Creating Audio Player");
		context = aContext;
		mediaPlayer = new MediaPlayer();
		// Audio attributes exist only from Lollipop on, so older releases fall back to selecting
		// the stream type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mediaPlayer.setAudioAttributes(
					new AudioAttributes.Builder()
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.build());
		} else {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		mediaPlayer.setOnCompletionListener(beepListener);
	}
	
	private void prepareFileForPlaying(AssetFileDescriptor file, boolean isLooped)
	{
		try {
			Log.w(TAG,"    Preparing to play file : " + file.toString());
			if (mediaPlayer!=null)
			{
				// reset returns the player to its idle state so a new data source can be set,
				// whatever state the previous playback left it in.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(file.getFileDescriptor(),
										  file.getStartOffset(),
										  file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.setLooping(isLooped);
				// prepare blocks until the sound is ready, so start can be called as soon as this
				// method returns.
				mediaPlayer.prepare();
			}
		} catch (IOException ex) {
			Log.w(TAG, "    Cannot create Audio Player: " + ex.getMessage());
			// The player and the descriptor are released. With the player null, later play and
			// stop calls do nothing until destroy() clears the instance and getInstance builds a
			// new player.
			mediaPlayer.release();
			try { file.close(); } catch (IOException e) { e.printStackTrace(); }
			mediaPlayer = null;
		}
		catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
			// After an illegal call order the player is reset to idle rather than released, so it
			// stays usable for the next play.
			mediaPlayer.reset();
		}
	}

	public static void destroy()
	{
		Log.d(TAG,"Destroying Audio Player");
		try {
			thisPointer = null;
			if (mediaPlayer!=null) mediaPlayer.release();
			mediaPlayer = null;
			if (fileNotification!=null) fileNotification.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void playNotification()
	{
		// A new descriptor is opened for every play because prepareFileForPlaying closes the one
		// it is given.
		fileNotification = context.getResources().openRawResourceFd(R.raw.notify);
		prepareFileForPlaying(fileNotification, false);
		Log.w(TAG, "    Start playing");
		if(mediaPlayer!=null) {
			Log.w(TAG, "    playing");
			mediaPlayer.start();
		}
	}
	
	public void stop()
	{
		Log.w(TAG, "    Stop playing");

		if(mediaPlayer!=null) {
			Log.w(TAG, "    stopping");
			mediaPlayer.stop();
		}
	}
}
