package com.sytelix.android.tas.core;

import android.app.Application;
import android.media.MediaPlayer;

import com.sytelix.android.tas.eo.TASDbHelper;
import com.sytelix.android.tas.free.BuildConfig;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Application singleton; holds the application model, the one database helper and the shared
 * JSON object mapper.
 */
public class TASApplication extends Application {
	
	/**
	 * Set in onCreate. The static getters below throw a NullPointerException if they are called
	 * before the application is created.
	 */
	private static TASApplication sInstance;
	
	private TASApplicationModel mApplicationModel;
	private TASDbHelper mDbHelper;
	private ObjectMapper mObjectMapper;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Assigned before the members are built, so anything they call while being constructed can
		// already use getInstance.
		sInstance = this;
		
		mApplicationModel = new TASApplicationModel(this);
		mDbHelper = new TASDbHelper(this);
		mObjectMapper = new ObjectMapper();
	}
	
	public static TASApplication getInstance() {
		return sInstance;
	}
	
	public static TASApplicationModel getApplicationModel() {
		return sInstance.mApplicationModel;
	}
	
	public static TASDbHelper getDbHelper() {
		return sInstance.mDbHelper;
	}
	
	public static ObjectMapper getObjectMapper() {
		return sInstance.mObjectMapper;
	}
	
	public static boolean isDebugging() {
		return BuildConfig.DEBUG;
	}
	
	/**
	 * This build is the free flavour.
	 */
	public static boolean isPaidVersion() {
		return false;
	}
	
	/**
	 * Plays a raw sound resource once, releasing the player when it completes.
	 */
	public static void playSound(int rawId) {
		// create returns null if the resource cannot be played, and then nothing sounds. Each call
		// makes its own player, so sounds can overlap.
		MediaPlayer mediaPlayer = MediaPlayer.create(sInstance, rawId);
		
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// Each player holds resources until it is released, so it is freed as soon as
					// its sound ends.
					player.release();
				}
			});
			mediaPlayer.start();
		}
	}
}
