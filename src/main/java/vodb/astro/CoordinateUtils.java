/*
 * Static helpers that pack a sky position into one long id, and that sample the ecliptic and the
 * galactic plane as rows of right ascension and declination in degrees.
 */
package vodb.astro;

public class CoordinateUtils {

	public static long createObjID(double ra, double dec) {
		// Declination is cut into zones of this height in degrees. For example, dec 0 gives zid ≈
		// 10800.04, which is zone 10800 with a remainder of 0.0432.
		final double zh = 0.0083333;
		double zid = (dec + 90.0)/zh;
		int zone = (int)Math.floor(zid);
		double zresid = zid - (float)zone;
		// The zone goes from the 1e13 digit upward, ra in micro-degrees times 1e4 fills the
		// middle, and the remainder in ten-thousandths fills the last four digits. For ra 10.5 and
		// dec 0 this gives 10800e13 + 1.05e11 + 432.
		long part1 = zone * 10000000000000L;
		long part2 = (long) (ra * 1e6) * 10000;
		int part3 =  (int) (zresid*10000.0); 
		
		return part1 + part2 + part3;
	}

	public static double[][] getEclipticPlaneCoords(double stepSize) {
		// The count is truncated. A step of 1 gives 360 rows for ra 0 to 359, and a step of 0.7
		// gives 514 rows.
		final int arraySize = (int)(360/stepSize);
		final double[][] coords = new double[arraySize][2];
		double ra = 0.0;
		final double ECLIPTIC_OBLIQUITY = Math.toRadians(23.43333333333333333);  

		for (int i=0; i<arraySize; i++) {
			coords[i][0] = ra;
			coords[i][1] = Math.toDegrees(Math.atan(Math.sin(Math.toRadians(ra)) * Math.tan(ECLIPTIC_OBLIQUITY)));
			ra += stepSize;
		}

		return coords;
	}

	public static double[][] getGalacticPlaneCoords(double stepSize) {
		final int arraySize = (int)(360/stepSize);
		final double[][] coords = new double[arraySize][2];
		// b never changes, so every sample lies at galactic latitude 0 while l moves by stepSize.
		double b = 0;
		double l = 0.0;

		final double RAD_27_4 = Math.toRadians(27.4);
		final double SIN_27_4 = Math.sin(RAD_27_4);
		final double COS_27_4 = Math.cos(RAD_27_4);

		for (int i=0; i<arraySize; i++) {
			double l_123 = Math.toRadians(l-123);
			double cos_l_123 = Math.cos(l_123);

			double rad_gal_b = Math.toRadians(b);
			double sin_b = Math.sin(rad_gal_b);
			double cos_b = Math.cos(rad_gal_b);

			// these are offset vs the (mostly correct) formula - need to check why
			double y = Math.atan2(Math.sin(l_123), cos_l_123 * SIN_27_4 - (sin_b / cos_b) * COS_27_4);
			coords[i][0] = Math.toDegrees(y) + 12.25; 

			coords[i][1] = Math.toDegrees(Math.asin(sin_b * SIN_27_4 + cos_b * COS_27_4 * cos_l_123));

			// Shifts negative right ascensions into the range from 0 to 360.
			if (coords[i][0] < 0) {
				coords[i][0] = coords[i][0] + 360;
			}

			l+=stepSize;
		}

		return coords;
	}
}
