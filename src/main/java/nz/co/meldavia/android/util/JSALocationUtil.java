package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.location.JSAGeoBounds;

public class JSALocationUtil {

	public static final double EARTH_RADIUS_KM = 6371d;
	public static final double LATITUDE_DISTANCE_KM = 111.132;
	private static final String STREETVIEW_PANORAMA_HTML = "<html><head><script src=\"https://maps.google.com/maps/api/js?v=3&amp;sensor=false\" type=\"text/javascript\"></script></head><body><script type=\"text/javascript\">var testPoint = new google.maps.LatLng(%1$f, %2$f, true);var svClient = new google.maps.StreetViewService();svClient.getPanoramaByLocation(testPoint, 50, function (panoramaData, status) {if (status == google.maps.StreetViewStatus.OK) Android.setHasPanorama(true);else Android.setHasPanorama(false); });</script></body></html>";
	private static final String STREETVIEW_ANGLE_HTML = "<html><head><script src=\"https://maps.google.com/maps?file=api&amp;v=2&amp;sensor=false\" type=\"text/javascript\"></script></head><body><script type=\"text/javascript\">var testPoint = new GLatLng(%1$f, %2$f);var svClient = new GStreetviewClient();svClient.getNearestPanoramaLatLng(testPoint,function(camera) {if (camera == null) Android.setStreetViewCameraAngle(0);else Android.setStreetViewCamera(camera.lat(), camera.lng());});</script></body></html>";
	
	public static int toE6(double degrees) {
		// The cast truncates toward zero. For example, 1.2345678 becomes 1234567, so up to one
		// microdegree is lost.
		return (int) (degrees * 1E6);	
	}
	
	public static double toDegrees(int e6) {
		return e6 / 1E6;	
	}
	
	public static Location newLocation(double latitude, double longitude) {
		Location newLocation = new Location("");
		newLocation.setLatitude(latitude);
		newLocation.setLongitude(longitude);
		return newLocation;
	}
	
	/**
	 * Transforms an object with accessible latitude and longitude fields into a Location without imposing the
	 * maps dependency. The fields are read by reflection.
	 * 
	 * @param latlong	An object with latitude and longitude fields.
	 * @return 			A Location representing the object, or null if the fields could not be read.
	 */
	public static Location newLocation(Object latlong) {
		Location location = null;
		try {
			// getDeclaredField sees only fields declared on the object's own class, not inherited
			// ones, and reads them without forcing access. Any failure, including a null argument,
			// leaves location null.
			double latitude = latlong.getClass().getDeclaredField("latitude").getDouble(latlong);
			double longitude = latlong.getClass().getDeclaredField("longitude").getDouble(latlong);
			location = newLocation(latitude, longitude);
		} catch (Exception e) { }
		return location;
	}
	
	public static Object newGeoPoint(Location location) {
		return newGeoPoint(location.getLatitude(), location.getLongitude());
	}
	
	public static Object newGeoPoint(double latitude, double longitude) {
        Object geoPoint = null;
        try {
                Class<?> geoPointClass = Class.forName("com.google.android.maps.GeoPoint");
                Constructor<?> constructor = geoPointClass.getConstructor(Integer.TYPE, Integer.TYPE);
                geoPoint = constructor.newInstance(toE6(latitude), toE6(longitude));
        } catch (Exception e) { }
        return geoPoint;
	}
	
	/**
	 * Convenience method to transform from GeoPoint without imposing the dependency.
	 * 
	 * @param point	An IGeoPoint.
	 * @return 		A double representing the latitude of the point
	 */
	public static double getGeoPointLatitude(Object point) {
		try {
			// The method must be declared on the point's own class. On any failure the result is
			// 0.0, which cannot be told apart from the equator.
			Method latitudeMethod = point.getClass().getDeclaredMethod("getLatitudeE6");
			Integer latitudeE6 = (Integer) latitudeMethod.invoke(point);
			return toDegrees(latitudeE6.intValue());
		} catch (Exception e) { }
		return 0.0;
	}
	
	/**
	 * Convenience method to transform from GeoPoint without imposing the dependency.
	 * 
	 * @param point	An IGeoPoint instance that has a global getLongitudeE6 method accessible.
	 * @return 		A double representing the longitude of the point
	 */
	public static double getGeoPointLongitude(Object point) {
		try {
			// On failure the result is 0.0, which is indistinguishable from the prime meridian.
			Method longitudeMethod = point.getClass().getDeclaredMethod("getLongitudeE6");
			Integer longitudeE6 = (Integer) longitudeMethod.invoke(point);
			return toDegrees(longitudeE6.intValue());
		} catch (Exception e) { }
		return 0.0;
	}
	
	public static double degreeToDistanceLatitude(double latitudeDegree) {
	    // A constant km-per-degree value is used, so the result does not depend on latitude.
	    return LATITUDE_DISTANCE_KM * latitudeDegree;
	}
	
	/**
	 * Convert a longitude in degrees to distance based on the associated latitude 
	 * 
	 * @param longitudeDegree	Longitude in degrees
	 * @param latitude			The associated latitude in degrees
	 * @return					Distance in km which longitudeDegree represents
	 */
	public static double degreeToDistanceLongitude(double longitudeDegree,double latitude) {
	    // The width of a degree of longitude shrinks with cos(latitude). For example, 1 degree at
	    // latitude 60 is 6371 * 0.5 * π/180, about 55.6 km.
	    return EARTH_RADIUS_KM*longitudeDegree*Math.cos(latitude*Math.PI / 180) * Math.PI / 180;
	}

	/**
	 * Calculate an offset point at a specified distance in km and bearing in radians from
	 * a given point.
	 * 
	 * @param point			A GeoPoint or IGeoPoint
	 * @param distance		Distance in km from point to return
	 * @param bearing		Bearing in radians from point to return
	 * @return				A GeoPoint, or null if it could not be created
	 */
    public static Object distanceBearingOffsetPoint(Object point, double distance, double bearing) {        
        // Angular distance is distance / EARTH_RADIUS_KM, so distance must be in km and bearing in
        // radians, measured clockwise from north. The point's latitude is read through reflection
        // on every use, and a point that cannot be read counts as 0,0.
        double lat2 = Math.asin(Math.sin(JSAMathUtil.toRadians(getGeoPointLatitude(point))) * Math.cos(distance/EARTH_RADIUS_KM)
                      + Math.cos(JSAMathUtil.toRadians(getGeoPointLatitude(point)))*Math.sin(distance/EARTH_RADIUS_KM)*Math.cos(bearing));
        double lng2 = JSAMathUtil.toRadians(getGeoPointLongitude(point)) + Math.atan2(Math.sin(bearing)*Math.sin(distance/EARTH_RADIUS_KM) * Math.cos(JSAMathUtil.toRadians(getGeoPointLatitude(point))), 
                     Math.cos(distance/EARTH_RADIUS_KM) - Math.sin(JSAMathUtil.toRadians(getGeoPointLatitude(point)))*Math.sin(lat2));
        // lng2 is not normalised, so the result may fall outside -180..180. toE6 then truncates
        // both values into GeoPoint microdegrees. The result is null if the GeoPoint class is not
        // available.
        return newGeoPoint(JSAMathUtil.toDegrees(lat2), JSAMathUtil.toDegrees(lng2));
    }

    /**
     * Calculate the bearing from A to B in degrees
     * @param pointA
     * @param pointB
     * @return A bearing in degrees
     */
	public static double bearing(Object pointA, Object pointB) {
		double latitudeA = getGeoPointLatitude(pointA);
		double longitudeA = getGeoPointLongitude(pointA);
		double latitudeB = getGeoPointLatitude(pointB);
		double longitudeB = getGeoPointLongitude(pointB);
		return JSALocationUtil.bearing(latitudeA, longitudeA, latitudeB, longitudeB);
	}
	
	public static double bearing(double latitudeA, double longitudeA, double latitudeB, double longitudeB) {
		// Coordinates are given in degrees; the trigonometry needs radians.
		double deltaLongitude = JSAMathUtil.toRadians(longitudeB - longitudeA);
		double latitudeARadians = JSAMathUtil.toRadians(latitudeA);
		double latitudeBRadians = JSAMathUtil.toRadians(latitudeB);
		double y = Math.sin(deltaLongitude) * Math.cos(latitudeBRadians);
		double x = (Math.cos(latitudeARadians) * Math.sin(latitudeBRadians)) - (Math.sin(latitudeARadians) * Math.cos(latitudeBRadians) * Math.cos(deltaLongitude));
		// atan2 yields a bearing in (-180, 180] degrees, with 0 as north and positive values
		// clockwise toward east.
		return JSAMathUtil.toDegrees(Math.atan2(y, x));
	}

	public static double distance(Object p1, Object p2) {
		float[] distOut = new float[1];
		// Location.distanceBetween reports metres, not km.
		Location.distanceBetween(getGeoPointLatitude(p1), getGeoPointLongitude(p1), getGeoPointLatitude(p2), getGeoPointLongitude(p2), distOut);
		return distOut[0];
	}
	
	public static double boundLatitude(double degrees) {
		if (degrees < -90) {
			degrees = -90;
		} else if (degrees > 90) {
			degrees = 90;
		}
		return degrees;
	}
	
	public static double boundLongitude(double degrees) {
		// The valid range is (-180, 180], so -180 maps to 180. Worked values: 370 becomes 10, -370
		// becomes -10, 190 becomes -170, and 540 becomes 180.
		if (degrees <= 180 && degrees > -180) {
			return degrees;
		}
		// Only values beyond one full turn are reduced here. Values between 180 and 360 fall
		// through to the single shift below.
		if (degrees > 360) {
			degrees = degrees % 360;
		}
		if (degrees < -360) {
			degrees = -(-degrees % 360);
		}
		if (degrees <= 180 && degrees > -180) {
			return degrees;
		}
		return (degrees > 180) ? (degrees -= 360) : (degrees += 360);
	}
	
	/**
	 * Get a bounds expressed by the minimal set of longitudes and latitudes to enclose all IGeoPoints.
	 * 
	 * @param points The set of points to find the enclosed bounds for.
	 * 
	 * @return The bounds, or null if there are 0 or 1 points. Longitude values will be -180 to 180, latitude -90 to 90.
	 */
	public static JSAGeoBounds getGeoPointBounds(List<? extends Object> points) {
		// Edge cases.
		if (points == null || points.size() < 2) return null;
		// Each bound starts at the opposite extreme so that the first point replaces it.
		double minLatitude = 90;
		double maxLatitude = -90;
		double minLongitude = 180;
		double maxLongitude = -180;
		double latitude, longitude;
		// Iterate through points to figure out bounds.
		for (Object point : points) {
			latitude = getGeoPointLatitude(point);
			longitude = getGeoPointLongitude(point);
			if (latitude < minLatitude) minLatitude = latitude;
			if (latitude > maxLatitude) maxLatitude = latitude;
			if (longitude < minLongitude) minLongitude = longitude;
			if (longitude > maxLongitude) maxLongitude = longitude;
		}
		// If the bounding box is less than 180 longitude be the smaller distance apart then we a working with the
		// box east of the minimum longitude else the box west of it.
		if (Math.abs(maxLongitude - minLongitude) < 180) {
			return new JSAGeoBounds(minLongitude, maxLatitude, maxLongitude, minLatitude);
		} else {
			return new JSAGeoBounds(maxLongitude, maxLatitude, minLongitude, minLatitude);
		}
	}
	
	/** 
	 * Determines which of two Location readings is the better fix 
	 * 
	 * @param  oldLocation  The current Location fix, to which you want to compare the new one 
	 * @param  newLocation  The new Location that you want to evaluate 
	 * 
	 * @return The better of the two locations.
	 */
	public static Location betterLocation(Location oldLocation, Location newLocation) {
		final int TWO_MINUTES = 1000 * 60 * 2;
		if (oldLocation == null) return newLocation;
		if (newLocation == null) return oldLocation;
		// Check freshness.
		long timeDelta = newLocation.getTime() - oldLocation.getTime();
		// A gap of more than two minutes decides the choice by time alone, before accuracy is
		// looked at.
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		if (isSignificantlyNewer) return newLocation;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		if (isSignificantlyOlder) return oldLocation;
		boolean isNewer = timeDelta > 0;
		// Check accuracy.
		int accuracyDelta = (int) (newLocation.getAccuracy() - oldLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		// Check if the old and new location are from the same provider .
		boolean isFromSameProvider = JSAObjectUtil.equals(newLocation.getProvider(),
				oldLocation.getProvider());
		
		// The checks run in order. A more accurate fix always wins. A newer fix wins when it is
		// not worse. A newer fix from the same provider wins even if it is up to 200 m worse. In
		// every other case the old fix is kept.
		if (isMoreAccurate) return newLocation;
		if (isNewer && !isLessAccurate) return newLocation;
		if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return newLocation;
		return oldLocation;
	}
	
	public static void hasStreetViewPanorama(Context context, double latitude, double longitude, final OnStreetViewPanoramaListener listener) {
		if (context == null || listener == null) throw new IllegalArgumentException();
        // The application context is used, so the WebView holds no reference to an Activity.
        hasStreetViewPanorama(new WebView(context.getApplicationContext()), latitude, longitude, listener);
	}

	/**
	 * Check if a location has a Street View panorama. active web connection needed. Calls the passed in listener with the
	 * result. The listener is called through a Handler on the calling thread, so be careful in handler to not do lengthy
	 * processing, possibly better done in a thread or AsycTask.
	 * 
	 * @param webview Preferably a WebView that is not in your display's view hierachy and will be garbage collected.
	 * @param latitude The latitude to check.
	 * @param longitude The longitude to check.
	 * @param listener The responder.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void hasStreetViewPanorama(WebView webview, final double latitude, final double longitude, final OnStreetViewPanoramaListener listener) {
        if (webview == null || listener == null) throw new IllegalArgumentException();        
        // The Handler binds to the calling thread's Looper, which is where listener callbacks run.
        // The calling thread must therefore have a Looper.
        final Handler handler = new Handler();
        // Load the Street View check page for the given coordinates.
        webview.getSettings().setJavaScriptEnabled(true);
        // The name "Android" must match the object the page script calls, Android.setHasPanorama.
        webview.addJavascriptInterface(new StreetViewPanoramaJavascriptInterface(latitude, longitude, handler, listener), "Android");
        webview.setWebViewClient(new WebViewClient() {
        	@Override
        	public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
        		super.onReceivedError(view, errorCode, description, failingUrl);
        		handler.post(new Runnable() {
        			@Override
					public void run() {
        				listener.onStreetViewPanoramaError(latitude, longitude, errorCode);
					}
        		});
        	}
        });
        // With a null base URL the page script is fetched over the network. A load error reaches
        // the listener through onReceivedError instead.
        webview.loadDataWithBaseURL(null, String.format(Locale.US, STREETVIEW_PANORAMA_HTML, latitude, longitude), "text/html", "UTF-8", null);
	}

	public static void getStreetViewCameraAngle(Context context, double latitude, double longitude, final OnStreetViewCameraAngleListener listener) {
		if (context == null || listener == null) throw new IllegalArgumentException();
        getStreetViewCameraAngle(new WebView(context.getApplicationContext()), latitude, longitude, listener);
	}

	/**
	 * Get the Street View camera angle towards a location. active web connection needed. Calls the passed in listener
	 * with the result. The listener is called through a Handler on the calling thread, so be careful in handler to not
	 * do lengthy processing, possibly better done in a thread or AsycTask.
	 * 
	 * @param webview Preferably a WebView that is not in your display's view hierachy and will be garbage collected.
	 * @param latitude The latitude to check.
	 * @param longitude The longitude to check.
	 * @param listener The responder.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void getStreetViewCameraAngle(WebView webview, final double latitude, final double longitude, final OnStreetViewCameraAngleListener listener) {
        if (webview == null || listener == null) throw new IllegalArgumentException();       
        final Handler handler = new Handler();
        // Load the Street View camera page for the given coordinates.
        webview.getSettings().setJavaScriptEnabled(true);
        // The name "Android" must match the calls in STREETVIEW_ANGLE_HTML. The page reports
        // either setStreetViewCameraAngle(0) when no camera is found, or the camera position.
        webview.addJavascriptInterface(new StreetViewCameraAngleJavascriptInterface(latitude, longitude, handler, listener), "Android");
        webview.setWebViewClient(new WebViewClient() {
        	@Override
        	public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
        		super.onReceivedError(view, errorCode, description, failingUrl);
        		handler.post(new Runnable() {
        			@Override
					public void run() {
        				listener.onStreetViewCameraAngleError(latitude, longitude, errorCode);
					}
        		});
        	}
        });
        webview.loadDataWithBaseURL(null, String.format(Locale.US, STREETVIEW_ANGLE_HTML, latitude, longitude), "text/html", "UTF-8", null);
	}

	public static String getQuadrant(float angle) {
		// Both signed and 0..360 angles are accepted. Each side covers 90 degrees centred on a
		// compass point. Values outside (-225, 360], and exactly -225, give null.
		if (angle >= 0 && angle <= 45) return "North";
		if (angle >= -45 && angle <= 0) return "North";
		if (angle > 45 && angle <= 135) return "East";
		if (angle > 135 && angle <= 225) return "South";
		if (angle > 225 && angle <= 315) return "West";
		if (angle > -225 && angle <= -135) return "South";
		if (angle > -135 && angle <= -45) return "West";
		if (angle > 315 && angle <= 360) return "North";
		return null;
	}
	
	static final class StreetViewPanoramaJavascriptInterface {
		final double mLatitude;
		final double mLongitude;
		final OnStreetViewPanoramaListener mListener;
		private final Handler mHandler;

		public StreetViewPanoramaJavascriptInterface(double latitude, double longitude, Handler handler, OnStreetViewPanoramaListener listener) {
			mLatitude = latitude;
			mLongitude = longitude;
			mListener = listener;
			mHandler = handler;
		}
		
		/**
		 * Passed in from the browser the Street View result.
		 * 
		 * @param value True if the location has a street view.
		 */
		@SuppressWarnings("unused")
		public void setHasPanorama(final boolean value) {
			// Call complete through the handler so responder doesn't have to deal with threading.
			mHandler.post(new Runnable() {
				public void run() {
					mListener.onStreetViewPanoramaComplete(mLatitude, mLongitude, value);
				}
			});
		}
	}
	
	public static interface OnStreetViewPanoramaListener {
		public void onStreetViewPanoramaComplete(double latitude, double longitude, boolean hasPanorama);
		public void onStreetViewPanoramaError(double latitude, double longitude, int errorCode);
	}
	
	static final class StreetViewCameraAngleJavascriptInterface {
		final double mLatitude;
		final double mLongitude;
		final OnStreetViewCameraAngleListener mListener;
		private final Handler mHandler;

		public StreetViewCameraAngleJavascriptInterface(double latitude, double longitude, Handler handler, OnStreetViewCameraAngleListener listener) {
			mLatitude = latitude;
			mLongitude = longitude;
			mListener = listener;
			mHandler = handler;
		}
		
		public void setStreetViewCameraAngle(final double cameraAngle) {
			mHandler.post(new Runnable() {
				public void run() {
					mListener.onStreetViewCameraAngleComplete(mLatitude, mLongitude, cameraAngle);
				}
			});
		}
		
		public void setStreetViewCamera(double cameraLatitude, double cameraLongitude) {
			// This is the bearing from the camera to the requested point, mapped onto 0..360 so
			// the camera faces the location.
			final double boundCameraAngle = JSAMathUtil.boundCircularValue(bearing(cameraLatitude, cameraLongitude, mLatitude, mLongitude), 0, 360);
			mHandler.post(new Runnable() {
				public void run() {
					mListener.onStreetViewCameraAngleComplete(mLatitude, mLongitude, boundCameraAngle);
				}
			});
		}
	}
	
	public static interface OnStreetViewCameraAngleListener {
		public void onStreetViewCameraAngleComplete(double latitude, double longitude, double cameraAngle);
		public void onStreetViewCameraAngleError(double latitude, double longitude, int errorCode);
	}
}
