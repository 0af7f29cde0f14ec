package app.alrabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;

/**
 * Calibrator
 */

public class PointCalibrator {

	private static PointCalibrator instance;

	private static boolean calibrated;

	private PointF originA = null;

	private PointF originB = null;

	private PointF originC = null;

	private PointF originD = null;

	private PointF mappedA = null;
	private PointF mappedB = null;
	private PointF mappedC = null;
	private PointF mappedD = null;

	private PointF correctedA = null;
	private PointF correctedB = null;
	private PointF correctedC = null;
	private PointF correctedD = null;

	private float offsetX = 0;

	private float offsetY = 0;

	/**
	 * Used as vanishing points when the two edges have no intersection.
	 */
	private final PointF infiniteH = new PointF(Integer.MIN_VALUE, 0);
	private final PointF infiniteV = new PointF(0, Integer.MIN_VALUE);

	private PointF vanishingPointH = infiniteH;
	private PointF vanishingPointV = infiniteV;

	private float rotationSin;
	private float rotationCos;

	private Context context;

	/**
	 * Indices 0 to 7 hold the measured corner points and 8 to 15 the origin points; the
	 * constructor and saveCalibration rely on this order.
	 */
	private String[] prefKeys = { "POINT_A_X", "POINT_A_Y", "POINT_B_X", "POINT_B_Y",
			"POINT_C_X", "POINT_C_Y", "POINT_D_X", "POINT_D_Y", "ORIGIN_A_X", "ORIGIN_A_Y",
			"ORIGIN_B_X", "ORIGIN_B_Y", "ORIGIN_C_X", "ORIGIN_C_Y", "ORIGIN_D_X",
			"ORIGIN_D_Y" };

	/**
	 * Each construction replaces the static instance, so getInstance returns the most recently
	 * built calibrator.
	 */
	public PointCalibrator(Context context) {
		// Set the current singleton instance
		instance = this;

		// Instantiate the calibration points
		originA = new PointF();
		originB = new PointF();
		originC = new PointF();
		originD = new PointF();
		mappedA = new PointF();
		mappedB = new PointF();
		mappedC = new PointF();
		mappedD = new PointF();
		correctedA = new PointF();
		correctedB = new PointF();
		correctedC = new PointF();
		correctedD = new PointF();

		this.context = context;

		SharedPreferences prefs = context.getSharedPreferences(
				"OmniPointManager", Context.MODE_PRIVATE);

		// Load all preferences and store them in local variables
		try {
			// Defaults describe the unit square A(0,0), B(1,0), C(1,1), D(0,1) for both point
			// sets.
			float KpointAX = Float.parseFloat(prefs.getString(prefKeys[0], "0"));
			float KpointAY = Float.parseFloat(prefs.getString(prefKeys[1], "0"));
			float KpointBX = Float.parseFloat(prefs.getString(prefKeys[2], "1"));
			float KpointBY = Float.parseFloat(prefs.getString(prefKeys[3], "0"));
			float KpointCX = Float.parseFloat(prefs.getString(prefKeys[4], "1"));
			float KpointCY = Float.parseFloat(prefs.getString(prefKeys[5], "1"));
			float KpointDX = Float.parseFloat(prefs.getString(prefKeys[6], "0"));
			float KpointDY = Float.parseFloat(prefs.getString(prefKeys[7], "1"));
			originA.x = Float.parseFloat(prefs.getString(prefKeys[8], "0"));
			originA.y = Float.parseFloat(prefs.getString(prefKeys[9], "0"));
			originB.x = Float.parseFloat(prefs.getString(prefKeys[10], "1"));
			originB.y = Float.parseFloat(prefs.getString(prefKeys[11], "0"));
			originC.x = Float.parseFloat(prefs.getString(prefKeys[12], "1"));
			originC.y = Float.parseFloat(prefs.getString(prefKeys[13], "1"));
			originD.x = Float.parseFloat(prefs.getString(prefKeys[14], "0"));
			originD.y = Float.parseFloat(prefs.getString(prefKeys[15], "1"));
			// calibrated comes from the stored flag and is read before the transform is
			// recomputed, so it keeps that value even if a later step throws.
			calibrated = Boolean.parseBoolean(prefs.getString("init", "false"));
			PointF pointA = new PointF(KpointAX, KpointAY);
			PointF pointB = new PointF(KpointBX, KpointBY);
			PointF pointC = new PointF(KpointCX, KpointCY);
			PointF pointD = new PointF(KpointDX, KpointDY);
			// Compute and set the rotation and translation matrices
			computeTransform(pointA, pointB, originA, originB);
			// pointA is translated onto originA and rotated about originA, so mappedA equals
			// originA up to rounding.
			mappedA = rotatePoint(translateToOrigin(pointA));
			mappedB = rotatePoint(translateToOrigin(pointB));
			mappedC = rotatePoint(translateToOrigin(pointC));
			mappedD = rotatePoint(translateToOrigin(pointD));

			// Compute and stored the vanishing points
			computeVanishingPoints();

			// Compute the corrected corners
			correctedA = correctPerspectiveStrict(mappedA);
			correctedB = correctPerspectiveStrict(mappedB);
			correctedC = correctPerspectiveStrict(mappedC);
			correctedD = correctPerspectiveStrict(mappedD);

			// The normalized results are not kept
			normalizePoint(correctedA);
			normalizePoint(correctedB);
			normalizePoint(correctedC);
			normalizePoint(correctedD);
		} catch (Exception e) {
			// On any parse or correction failure the constructor returns here; fields assigned so
			// far keep their new values and the rest keep their initial ones.
			return;
		}
	}

	private void computeVanishingPoints() {
		// A missing intersection becomes a point at Integer.MIN_VALUE instead of null, so later
		// intersection calls always get a point.
		vanishingPointH = lineIntersection(mappedA, mappedB, mappedC, mappedD);
		if(vanishingPointH==null)
			vanishingPointH=infiniteH;
		vanishingPointV = lineIntersection(mappedA, mappedD, mappedB, mappedC);
		if(vanishingPointV==null)
			vanishingPointV=infiniteV;
	}

	/**
	 * Returns null when the lines are parallel: both vertical, or of equal slope. Example: A(0,0),
	 * B(2,2) give a1 = 1, c1 = 0; C(0,2), D(2,0) give a2 = -1, c2 = 2; M = (1, 1).
	 */
	private PointF lineIntersection(PointF A, PointF B, PointF C, PointF D) {

		// Line AB represented as y = a1x + c1; holds the x of AB when it is vertical
		float a1 = A.x;
		float c1 = 0;

		PointF M = new PointF();

		// Line CD represented as y = a2x + c2; holds the x of CD when it is vertical
		float a2 = C.x;
		float c2 = 0;

		// Line AB is vertical
		boolean AisVertical = false;

		// Line CD is vertical
		boolean BisVertical = false;

		if ((A.x - B.x) == 0) {
			AisVertical = true;

		} else {
			a1 = (A.y - B.y) / (A.x - B.x);
			c1 = A.y - (a1 * A.x);
		}
		if ((C.x - D.x) == 0) {
			BisVertical = true;
		} else {
			a2 = (C.y - D.y) / (C.x - D.x);
			c2 = D.y - (a2 * D.x);
		}

		if (AisVertical && BisVertical) {
			return null;
		}

		// Parallel only when both slopes are slopes; a vertical line's a1 or a2 holds its x.
		if (!AisVertical && !BisVertical && a1 == a2) {

			return null;
		}

		if (AisVertical) {
			M.x = a1;
			M.y = a1 * a2 + c2;
		} else if (BisVertical) {
			M.x = a2;
			M.y = a1 * a2 + c1;
		} else {
			M.x = (c1 - c2) / (a2 - a1);
			M.y = a1 * M.x + c1;
		}

		return M;
	}

	/**
	 * Computes the distance between two points
	 * 
	 * @param A
	 *            the first point
	 * @param B
	 *            the second point
	 * @return the distance as a double
	 */
	private double distance(PointF A, PointF B) {
		float dx = Math.abs(A.x - B.x);
		float dy = Math.abs(A.y - B.y);
		return Math.sqrt((dx * dx) + (dy * dy));
	}

	/**
	 * Computes the ratio AP / AB
	 * 
	 * @param A
	 *            the first point
	 * @param B
	 *            the second point
	 * @param P
	 *            the third point
	 * @return the ratio a float number
	 */
	private float ratio(PointF A, PointF B, PointF P) {
		// Coinciding A and B give NaN or infinity instead of an exception.
		// The ratio is negative when P lies on the side of A away from B.
		double r = distance(A, P) / distance(A, B);
		if (((P.x - A.x) * (B.x - A.x)) + ((P.y - A.y) * (B.y - A.y)) < 0) {
			r = -r;
		}
		return (float) r;
	}

	/**
	 * Computes the translation and rotation matrices from 2 vectors
	 * 
	 * @param a
	 *            the origin of the first vector
	 * @param b
	 *            the end of the first vector
	 * @param u
	 *            the origin of the second vector
	 * @param v
	 *            the end of the second vector
	 */
	private void computeTransform(PointF a, PointF b, PointF u, PointF v) {
		// Compute angle
		double ax = Double.valueOf(String.valueOf(a.x));
		double ay = Double.valueOf(String.valueOf(a.y));
		double bx = Double.valueOf(String.valueOf(b.x));
		double by = Double.valueOf(String.valueOf(b.y));
		double ux = Double.valueOf(String.valueOf(u.x));
		double uy = Double.valueOf(String.valueOf(u.y));
		double vx = Double.valueOf(String.valueOf(v.x));
		double vy = Double.valueOf(String.valueOf(v.y));

		double v1x = bx - ax;
		double v1y = by - ay;
		double v2x = vx - ux;
		double v2y = vy - uy;
		double vu = Math.atan2(v1x, v1y);
		double vv = Math.atan2(v2x, v2y);

		// The rotation angle is the difference between the directions of ab and uv.
		double t = Math.toDegrees(vu) - Math.toDegrees(vv);
		double angle = Math.toRadians(t);

		// Compute sine and cosine
		float sin = (float) Math.sin(angle);
		float cos = (float) Math.cos(angle);
		rotationSin = sin;
		rotationCos = cos;
		// With this offset, translateToOrigin maps a onto u.
		offsetX = a.x - u.x;
		offsetY = a.y - u.y;
	}

	/**
	 * Returns the current instance object
	 * 
	 * @return the current instance
	 */
	public static PointCalibrator getInstance() {
		// Null until the first constructor call.
		return instance;
	}

	/**
	 * Returns true if the PointCalibrator has been initialized
	 * 
	 * @return true if the PointCalibrator has been initialized
	 */
	public static boolean isCalibrated() {
		return calibrated;
	}

	/**
	 * Translates the point and return the translated copy
	 * 
	 * @param pnt
	 *            the point to translate
	 * @return the translated copy
	 */
	private PointF translateToOrigin(PointF pnt) {
		PointF translatedPnt = new PointF();
		translatedPnt.x = pnt.x - offsetX;
		translatedPnt.y = pnt.y - offsetY;
		return translatedPnt;
	}

	/**
	 * Performs the perspective correction of the given point using the Vanishing Points and the corners A, B, C and D
	 * @param p - the given point to correct
	 * @return the corrected point
	 */
	private PointF correctPerspective(PointF p) {
		PointF A1 = new PointF();
		PointF A2 = new PointF();
		PointF B1 = new PointF();
		PointF B2 = new PointF();
		PointF result = new PointF();
		// No null check here: a missing intersection throws NullPointerException out of
		// transformPoint.
		A1 = lineIntersection(mappedA, mappedB, vanishingPointV, p);
		A2 = lineIntersection(mappedD, mappedC, vanishingPointV, p);
		B1 = lineIntersection(mappedA, mappedD, vanishingPointH, p);
		B2 = lineIntersection(mappedB, mappedC, vanishingPointH, p);

		// m and n give where p lies between the two edge intersections, e.g. 0.5 when p is midway.
		float m = ratio(A1, A2, p);
		float n = ratio(B1, B2, p);
		float diffX = A1.x - A2.x;
		float diffY = B1.y - B2.y;

		float Px = p.x + (diffX * m);
		float Py = p.y + (diffY * n);

		result.x = Px;
		result.y = Py;

		return result;
	}

	/**
	 * Performs the perspective correction of the given point using the Vanishing Points and the corners A, B, C and D
	 * @param p - the given point to correct
	 * @return the corrected point
	 */
	private PointF correctPerspectiveStrict(PointF p) throws Exception {
		PointF A1 = new PointF();
		PointF A2 = new PointF();
		PointF B1 = new PointF();
		PointF B2 = new PointF();
		PointF result = new PointF();
		A1 = lineIntersection(mappedA, mappedB, vanishingPointV, p);
		A2 = lineIntersection(mappedD, mappedC, vanishingPointV, p);
		B1 = lineIntersection(mappedA, mappedD, vanishingPointH, p);
		B2 = lineIntersection(mappedB, mappedC, vanishingPointH, p);

		float m = 0;
		float n = 0;
		float diffX = 0;
		float diffY = 0;

		// This plain Exception is caught by the constructor and saveCalibration.
		if (A1 == null || A2 == null || B1 == null || B2 == null) {
			throw new Exception();
		}
		m = ratio(A1, A2, p);
		n = ratio(B1, B2, p);
		diffX = A1.x - A2.x;
		diffY = B1.y - B2.y;

		float Px = p.x + (diffX * m);
		float Py = p.y + (diffY * n);

		result.x = Px;
		result.y = Py;

		return result;
	}

	/**
	 * Rotates the given point around origin A using the stored rotation
	 * 
	 * @param pnt
	 *            the point to transform
	 * @return the transformed copy
	 */
	private PointF rotatePoint(PointF pnt) {

		PointF P = new PointF();

		// Compute P
		P.x = ((pnt.x - originA.x) * rotationCos)
				- ((pnt.y - originA.y) * rotationSin) + originA.x;
		P.y = ((pnt.x - originA.x) * rotationSin)
				+ ((pnt.y - originA.y) * rotationCos) + originA.y;
		return P;
	}

	/**
	 * Normalize the calibrated point accordingly to the desired coordinates
	 * 
	 * @param p the point to normalize
	 * @return the normalized point
	 */
	private PointF normalizePoint(PointF p) {

		float reductionX = 0;
		float reductionY = 0;
		float initialRangeX = 0;
		float initialRangeY = 0;
		// Reads correctedA, correctedB and correctedD, so those must be set before any call.
		initialRangeY = (originD.y - originA.y);
		reductionY = p.y - correctedA.y;
		initialRangeX = (originB.x - originA.x);
		reductionX = p.x - correctedA.x;
		float normalizationRangeX = correctedB.x - correctedA.x;
		float normalizationRangeY = correctedD.y - correctedA.y;
		PointF result = new PointF();
		// Maps correctedA to itself and correctedB.x to correctedA.x + (originB.x - originA.x);
		// equal correctedA.x and correctedB.x give infinity or NaN.
		result.x = correctedA.x + (initialRangeX * reductionX)
				/ normalizationRangeX;
		result.y = correctedA.y + (initialRangeY * reductionY)
				/ normalizationRangeY;
		return result;
	}

	/**
	 * Translates, rotates, perspective-corrects and normalizes the given point
	 * 
	 * @param pnt
	 *            the point to transform
	 * @return the transformed PointF object
	 */
	public PointF transformPoint(PointF pnt) {
		// Same chain as calibration, except correctPerspective does not reject missing
		// intersections.
		return normalizePoint(correctPerspective(rotatePoint(translateToOrigin(pnt))));
	}

	/**
	 * Sets the 4 origin reference points
	 * 
	 * @param a
	 *            the top-left reference point
	 * @param b
	 *            the top-right reference point
	 * @param c
	 *            the bottom-right reference point
	 * @param d
	 *            the bottom-left reference point
	 */
	public void setOriginPoints(PointF a, PointF b, PointF c, PointF d) {
		// Values are copied; nothing is recomputed or saved until saveCalibration runs.
		originA.set(a);
		originB.set(b);
		originC.set(c);
		originD.set(d);
	}

	/**
	 * Initialize the point calibrator with the given 4 reference points,
	 * calculates the rotation and translation matrices and stores the calibration
	 * 
	 * @param pntA
	 *            the top-left reference point
	 * @param pntB
	 *            the top-right reference point
	 * @param pntC
	 *            the bottom-right reference point
	 * @param pntD
	 *            the bottom-left reference point
	 */
	public void saveCalibration(PointF pntA, PointF pntB, PointF pntC,
			PointF pntD) {
		// Field updates run first; the preferences are written only if every step succeeds. An
		// exception leaves the pen uncalibrated, so no half-updated transform maps its points.
		try {
			// Compute and set the rotation and translation matrices
			computeTransform(pntA, pntB, originA, originB);
			mappedA = rotatePoint(translateToOrigin(pntA));
			mappedB = rotatePoint(translateToOrigin(pntB));
			mappedC = rotatePoint(translateToOrigin(pntC));
			mappedD = rotatePoint(translateToOrigin(pntD));

			// Compute and stored the vanishing points
			computeVanishingPoints();

			// Compute the corrected corners
			correctedA = correctPerspectiveStrict(mappedA);
			correctedB = correctPerspectiveStrict(mappedB);
			correctedC = correctPerspectiveStrict(mappedC);
			correctedD = correctPerspectiveStrict(mappedD);

			// The normalized results are not kept
			normalizePoint(correctedA);
			normalizePoint(correctedB);
			normalizePoint(correctedC);
			normalizePoint(correctedD);

			calibrated = true;
			SharedPreferences prefs = context.getSharedPreferences(
					"OmniPointManager", Context.MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			// Floats are stored as strings and parsed back with Float.parseFloat in the
			// constructor, which yields the same value.
			preferencesEditor.putString(prefKeys[0], "" + pntA.x);
			preferencesEditor.putString(prefKeys[1], "" + pntA.y);
			preferencesEditor.putString(prefKeys[2], "" + pntB.x);
			preferencesEditor.putString(prefKeys[3], "" + pntB.y);
			preferencesEditor.putString(prefKeys[4], "" + pntC.x);
			preferencesEditor.putString(prefKeys[5], "" + pntC.y);
			preferencesEditor.putString(prefKeys[6], "" + pntD.x);
			preferencesEditor.putString(prefKeys[7], "" + pntD.y);
			preferencesEditor.putString(prefKeys[8], "" + originA.x);
			preferencesEditor.putString(prefKeys[9], "" + originA.y);
			preferencesEditor.putString(prefKeys[10], "" + originB.x);
			preferencesEditor.putString(prefKeys[11], "" + originB.y);
			preferencesEditor.putString(prefKeys[12], "" + originC.x);
			preferencesEditor.putString(prefKeys[13], "" + originC.y);
			preferencesEditor.putString(prefKeys[14], "" + originD.x);
			preferencesEditor.putString(prefKeys[15], "" + originD.y);
			preferencesEditor.putString("init", "" + calibrated);
			// commit writes synchronously on the calling thread.
			preferencesEditor.commit();
		} catch (Exception e) {
			calibrated = false;
		}
	}
}
