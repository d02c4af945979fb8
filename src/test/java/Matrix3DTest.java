/*
 * Checks Matrix3D against hand-worked rotations: the sense and units of each turn, the order in
 * which mult composes two matrices, and how invert solves within a plane or returns early when the
 * plane is seen edge-on.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Matrix3DTest {

    /**
     * Maps one point through m into a fresh array.
     */
    private static double[] apply(Matrix3D m, double x, double y, double z) {
	double t[] = new double[3];
	m.transform(x, y, z, t);
	return t;
    }

    @Test
    void rotationsAreRightHandedDegreesAndGiveTheStartingView() {
	Matrix3D m = new Matrix3D();
	m.unit();
	m.yrot(90);
	assertArrayEquals(new double[] {1, 0, 0}, apply(m, 0, 0, 1), 1e-9);
	m.unit();
	m.xrot(90);
	assertArrayEquals(new double[] {0, 0, 1}, apply(m, 0, 1, 0), 1e-9);
	// The starting view: the rows become (R, 0, −R), (sin20·R, cos20, sin20·R) and (cos20·R,
	// −sin20, cos20·R), so x maps to their first column, as checked below.
	m.unit();
	m.yrot(-45);
	m.xrot(-20);
	double s20 = Math.sin(Math.toRadians(20)), r = Math.sqrt(0.5);
	assertArrayEquals(new double[] {r, s20*r, Math.cos(Math.toRadians(20))*r}, apply(m, 1, 0, 0), 1e-9);
	int tv[] = new int[6];
	// (0, 150, 0) gives 0, 140.95, −51.30 and (0, 0, 300) gives −212.13, 72.56, 199.32 before
	// rounding.
	m.transform(new double[] {0, 150, 0, 0, 0, 300}, tv, 2);
	assertArrayEquals(new int[] {0, 141, -51, -212, 73, 199}, tv);
    }

    @Test
    void multAppliesTheRightHandSideAfter() {
	Matrix3D a = new Matrix3D(), b = new Matrix3D();
	a.unit();
	a.yrot(90);             // z to x
	b.unit();
	b.xrot(90);             // y to z
	// Order matters: applying b first would send (0, 0, 1) to (0, −1, 0) instead.
	a.mult(b);
	assertArrayEquals(new double[] {1, 0, 0}, apply(a, 0, 0, 1), 1e-9);
	assertArrayEquals(new double[] {0, 0, 1}, apply(a, 0, 1, 0), 1e-9);
    }

    @Test
    void invertFindsTheVectorInItsPlaneOrLeavesItEdgeOn() {
	Matrix3D m = new Matrix3D();
	m.unit();
	m.yrot(-45);
	m.xrot(-20);
	double v[] = {5, 0, 7};
	// k = 2 solves x and z and keeps y, so the point stays in the x-z plane; with scale 2, the
	// result must project to (15, −6).
	m.invert(30, -12, v, 2.0, 2);
	assertEquals(0, v[1]);
	double t[] = apply(m, v[0], v[1], v[2]);
	assertArrayEquals(new double[] {30, -12}, new double[] {2*t[0], 2*t[1]}, 1e-9);
	// With the unit matrix z points into the screen, so the x-z plane projects to a line and det
	// is 0.
	m.unit();               // x-z plane seen edge-on
	double w[] = {5, 0, 7};
	m.invert(3, 4, w, 1.0, 2);
	assertArrayEquals(new double[] {5, 0, 7}, w, 0);
    }
}
