package nz.co.meldavia.android.util;

/**
 * Plane geometry in screen coordinates (y grows downward).
 */
final public class JSAGeometryUtil {

	/**
	 * A point; two points are equal when both coordinates are.
	 */
	public static class Point {

		public final float x;
		public final float y;

		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Point)) {
				return false;
			}
			Point p = (Point) o;
			return x == p.x && y == p.y;
		}

		@Override
		public int hashCode() {
			// Built from the same coordinates equals compares, and x is weighted by 31, so (1, 2)
			// and (2, 1) hash apart.
			return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
		}
	}

	/**
	 * The clockwise angle (in radians, 0 to 2 pi) at the centre, turning from the reference point
	 * to the given point. With the reference straight above the centre, a point to the right of
	 * the centre gives pi / 2.
	 */
	public static double angleBetweenPoints(double centerX, double centerY, double referenceX, double referenceY, double x, double y) {
		double angle = Math.atan2(y - centerY, x - centerX) - Math.atan2(referenceY - centerY, referenceX - centerX);

		// The difference of two atan2 results lies between -2 pi and 2 pi. Adding 2 pi to a
		// negative one brings it into 0 to 2 pi.
		return angle < 0 ? angle + (2 * Math.PI) : angle;
	}

	public static double distance(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}
}
