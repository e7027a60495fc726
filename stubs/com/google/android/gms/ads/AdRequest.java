/*
 * Stand-in for Google's ad service (Google Play Services ads), which this build cannot use. A
 * request carries nothing and is sent nowhere.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {

		/**
		 * This stub ignores the id, whereas the real builder registers a test device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
