/*
 * Holds a latitude/longitude rectangle in degrees as four edges; geo points are passed as plain
 * Objects and are read or built through JSALocationUtil. A box may wrap across the ±180 meridian.
 * That case is recognised when, after boundLongitude is applied, the east edge is less than the
 * west edge, and span, centre and containment all branch on it. Methods that need bounded
 * longitudes call boundLongitudes on a clone, because it rewrites the object's own fields. scale
 * and fill change the instance in place.
 */
package nz.co.meldavia.android.location;

import java.io.Serializable;
import java.util.List;

import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSAGeoBounds implements Serializable, Cloneable {

    private static final long serialVersionUID = 615499158186868312L;
    
    protected double mWest;
    protected double mNorth; // top
    protected double mEast; // right
    protected double mSouth; // bottom
    
    // constructor
    
    public JSAGeoBounds(double west, double north, double east, double south) {
	mWest = west;
	mNorth = north;
	mEast = east;
	mSouth = south;
    }
    
    /**
     * Halves each span, converts the halves to ground distances, then moves the centre that far
     * along each compass bearing to find the edges. The longitude distance is taken at the centre
     * latitude because a degree of longitude covers less ground away from the equator.
     */
    public JSAGeoBounds(Object center, double latitudeSpan, double longitudeSpan) {
	if (center == null) {
	    throw new IllegalArgumentException();
	}
	
	double centerLatitude = JSALocationUtil.getGeoPointLatitude(center);
	double halfLatitudeSpan = latitudeSpan / 2.0;
	double halfLongitudeSpan = longitudeSpan / 2.0;
	double distanceLatitude = JSALocationUtil.degreeToDistanceLatitude(halfLatitudeSpan);
	double distanceLongitude = JSALocationUtil.degreeToDistanceLongitude(halfLongitudeSpan, centerLatitude);
	
	// bearings in radians: west, north, east, south
	mWest = JSALocationUtil.getGeoPointLongitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLongitude, 3 * Math.PI / 2)); 
	// The latitude edges go through boundLatitude, while the longitude edges are stored as
	// returned.
	mNorth = JSALocationUtil.boundLatitude(JSALocationUtil.getGeoPointLatitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLatitude, 0.0))); 
	mEast = JSALocationUtil.getGeoPointLongitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLongitude, Math.PI / 2)); 
	mSouth = JSALocationUtil.boundLatitude(JSALocationUtil.getGeoPointLatitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLatitude, Math.PI))); 
    }
    
    /**
     * Same as the degree constructor, but the spans arrive in E6 integer form and toDegrees
     * converts them first.
     */
    public JSAGeoBounds(Object center, int latitudeSpanE6, int longitudeSpanE6) {
	if (center == null) {
	    throw new IllegalArgumentException();
	}
	
	double centerLatitude = JSALocationUtil.getGeoPointLatitude(center);
	double halfLatitudeSpan = JSALocationUtil.toDegrees(latitudeSpanE6) / 2.0;
	double halfLongitudeSpan = JSALocationUtil.toDegrees(longitudeSpanE6) / 2.0;
	double distanceLatitude = JSALocationUtil.degreeToDistanceLatitude(halfLatitudeSpan);
	double distanceLongitude = JSALocationUtil.degreeToDistanceLongitude(halfLongitudeSpan, centerLatitude);
	
	// bearings in radians: west, north, east, south
	mWest = JSALocationUtil.getGeoPointLongitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLongitude, 3 * Math.PI / 2)); 
	mNorth = JSALocationUtil.boundLatitude(JSALocationUtil.getGeoPointLatitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLatitude, 0.0))); 
	mEast = JSALocationUtil.getGeoPointLongitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLongitude, Math.PI / 2)); 
	mSouth = JSALocationUtil.boundLatitude(JSALocationUtil.getGeoPointLatitude(JSALocationUtil.distanceBearingOffsetPoint(center, distanceLatitude, Math.PI))); 
    }
    
    public JSAGeoBounds(List<? extends Object> points) {
	if (points == null || points.size() == 0) {
	    throw new IllegalArgumentException();
	}
	
	JSAGeoBounds bounds = JSALocationUtil.getGeoPointBounds(points);
	
	mWest = bounds.mWest;
	mNorth = bounds.mNorth;
	mEast = bounds.mEast;
	mSouth = bounds.mSouth;
    }
    
    // get data
    
    public Object getCenter() {
	// The longitude moves east from the west edge by half the span, so the centre stays between
	// the edges across the antimeridian: west 170, east -170 gives span 20 and centre 170 + 10 =
	// 180.
	return JSALocationUtil.newGeoPoint((mNorth + mSouth) / 2, mWest + getLongitudeSpan() / 2);
    }
    
    public Object getNorthCenterPoint() {
	return JSALocationUtil.newGeoPoint(mNorth, JSALocationUtil.getGeoPointLongitude(getCenter()));
    }
    
    public Object getWestCenterPoint() {
	return JSALocationUtil.newGeoPoint(JSALocationUtil.getGeoPointLatitude(getCenter()), mWest);
    }
    
    public Object getSouthCenterPoint() {
	return JSALocationUtil.newGeoPoint(mSouth, JSALocationUtil.getGeoPointLongitude(getCenter()));
    }
    
    public Object getEastCenterPoint() {
	return JSALocationUtil.newGeoPoint(JSALocationUtil.getGeoPointLatitude(getCenter()), mEast);
    }
    
    public double getLatitudeSpan() {
	// The absolute value makes the result independent of whether north or south is larger.
	return Math.abs(mNorth - mSouth);
    }
    
    public int getLatitudeSpanE6() {
	return JSALocationUtil.toE6(getLatitudeSpan());
    }
    
    public double getLongitudeSpan() {
	JSAGeoBounds bounds = clone().boundLongitudes();
	double span;
	
	// The wrapped case adds the stretch from the west edge up to 180 and the stretch from -180 to
	// the east edge. For example, west 170, east -170 gives 10 + 10 = 20, while west 10, east 30
	// gives 20 directly.
	if (bounds.crossesAntimeridian()) {
	    span =
		(Math.abs(180.0 - bounds.mWest) +
		 Math.abs(bounds.mEast + 180.0));
	} else {
	    span = Math.abs(bounds.mWest - bounds.mEast);
	}
	
	return span;
    }
    
    public int getLongitudeSpanE6() {
	return JSALocationUtil.toE6(getLongitudeSpan());
    }
    
    public double getWest() {
	return mWest;
    }
    
    public double getNorth() {
	return mNorth;
    }
    
    public double getEast() {
	return mEast;
    }
    
    public double getSouth() {
	return mSouth;
    }
    
    // tests
    
    public boolean contains(Object point) {
	boolean inside = false;
	double latitude = JSALocationUtil.getGeoPointLatitude(point);
	
	// Both latitude edges count as inside; this test assumes north is at least south.
	if (!(latitude > mNorth || latitude < mSouth)) {
	    double longitude = JSALocationUtil.boundLongitude(JSALocationUtil.getGeoPointLongitude(point));
    	    JSAGeoBounds bounds = clone().boundLongitudes();
	
    	    // When the box wraps, a point is inside if it is east of the west edge or west of the
    	    // east edge. With west 170, east -170, longitude 175 passes the first test and 0 fails
    	    // both.
    	    if (bounds.crossesAntimeridian()) {
    		if (longitude >= bounds.mWest ||
    		    longitude <= bounds.mEast) {
        	    inside = true;
    		}
    	    } else {
    		if (longitude >= bounds.mWest &&
    		    longitude <= bounds.mEast) {
        	    inside = true;
    		}
    	    }
	}
	
	return inside;
    }
    
    /**
     * Mutates this object and returns it for chaining, which is why the readers above call it on a
     * clone.
     */
    public JSAGeoBounds boundLongitudes() {
	mEast = JSALocationUtil.boundLongitude(mEast);
	mWest = JSALocationUtil.boundLongitude(mWest);
	
	return this;
    }
    
    public boolean crossesAntimeridian() {
	JSAGeoBounds bounds = clone().boundLongitudes();
	
	return bounds.mEast < bounds.mWest;
    }
    
    // scale bounds
    
    public JSAGeoBounds scale(double factor) {
	// Builds a box around the current centre with both spans multiplied by factor, using the
	// centre-and-span constructor, then copies its edges into this one.
	JSAGeoBounds scaledBounds =
	    new JSAGeoBounds(
		getCenter(),
		getLatitudeSpan() * factor, 
		getLongitudeSpan() * factor);

	this.fill(scaledBounds);
	
	return this;
    }
    
    // equals
    
    @Override
    public boolean equals(Object object) {
	boolean same = false;
	
	if (object != null && object instanceof JSAGeoBounds) {
	    JSAGeoBounds bounds = (JSAGeoBounds) object;
	    
	    // Compares the stored edges as exact doubles, so the same box written with 180 rather than
	    // -180 does not match.
	    same =
		(mWest == bounds.mWest &&
		 mNorth == bounds.mNorth &&
		 mEast == bounds.mEast &&
		 mSouth == bounds.mSouth);
	}
	
	return same;
    }
    
    // hashcode
    
    @Override
    public int hashCode() {
	return
	    JSAHashUtil.hashCode(mNorth) +
	    JSAHashUtil.hashCode(mSouth) +
	    JSAHashUtil.hashCode(mEast) +
	    JSAHashUtil.hashCode(mWest); 
    }
    
    // fill
    
    public void fill(JSAGeoBounds bounds) {
	if (bounds == null) {
	    throw new IllegalArgumentException();
	}
	
	mNorth = bounds.mNorth;
	mSouth = bounds.mSouth;
	mEast = bounds.mEast;
	mWest = bounds.mWest;
    }
    
    // clone
    
    @Override
    public JSAGeoBounds clone() {
	JSAGeoBounds bounds;
	
	try {
	    // A field-by-field copy is enough because the state is four primitive doubles. On failure
	    // the error is logged and null is returned.
	    bounds = (JSAGeoBounds) super.clone();
	} catch (CloneNotSupportedException e) {
	    JSALogUtil.e("error cloning geobounds: " + this);
	    bounds = null;
	}
	
	return bounds;
    }
    
    // to string
    
    @Override
    public String toString() {
	return "(" + mWest + "," + mNorth + "," + mEast + "," + mSouth + ")";
    }

}
