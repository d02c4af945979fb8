// Matrix3D: the rotation that takes emWave's xyz space to screen numbers
// (x to the right, y upward, no projection). Angles are in degrees.

class Matrix3D {

    /**
     * Row r gives screen coordinate r of a point: 0 is x to the right, 1 is y upward, 2 is the
     * depth left over. A new matrix is all zeros and every turn keeps it zero, so unit() must run
     * before the first turn.
     */
    private double m[][] = new double[3][3];

    void unit() {
	for (int i = 0; i < 3; i++)
	    for (int j = 0; j < 3; j++)
		m[i][j] = (i == j) ? 1 : 0;
    }

    // turn about x (+y toward +z) or y (+z toward +x), after what m already does
    void xrot(double a) {
	turn(1, 2, a);
    }

    void yrot(double a) {
	turn(2, 0, a);
    }

    /**
     * Left-multiplies m by a turn in the p-q plane: row p becomes c·p − s·q and row q becomes s·p
     * + c·q, both computed from the old rows held in mp and mq. Example: yrot(90) on a unit m
     * makes row 0 equal (0, 0, 1), so (0, 0, 1) goes to screen x = 1.
     */
    private void turn(int p, int q, double a) {
	double c = Math.cos(Math.toRadians(a)), s = Math.sin(Math.toRadians(a));
	for (int j = 0; j < 3; j++) {
	    double mp = m[p][j], mq = m[q][j];
	    m[p][j] = c*mp - s*mq;
	    m[q][j] = s*mp + c*mq;
	}
    }

    // this, then rhs
    void mult(Matrix3D rhs) {
	// Builds rhs.m times m in a fresh array, so m is read unchanged throughout, even when rhs is
	// this.
	double r[][] = new double[3][3];
	for (int i = 0; i < 3; i++)
	    for (int j = 0; j < 3; j++)
		for (int k = 0; k < 3; k++)
		    r[i][j] += rhs.m[i][k]*m[k][j];
	m = r;
    }

    // n points of three numbers each
    void transform(double v[], double tv[], int n) {
	// Points lie flat in v at i, i+1 and i+2, so tv needs at least 3n entries.
	for (int i = 0; i < 3*n; i += 3)
	    for (int r = 0; r < 3; r++)
		tv[i + r] = m[r][0]*v[i] + m[r][1]*v[i + 1] + m[r][2]*v[i + 2];
    }

    /**
     * Rounds half up, so 140.95 becomes 141 and −51.3 becomes −51.
     */
    void transform(double v[], int tv[], int n) {
	double t[] = new double[3*n];
	transform(v, t, n);
	for (int i = 0; i < 3*n; i++)
	    tv[i] = (int) Math.round(t[i]);
    }

    void transform(double x, double y, double z, double tv[]) {
	transform(new double[] {x, y, z}, tv, 1);
    }

    // Sets v[0] and v[k], keeping the third, so that v lands on screen at
    // (sx, sy) with scale screen units per unit. Edge-on, v is left alone.
    void invert(double sx, double sy, double v[], double scale, int k) {
	// k picks axis 1 or 2 to solve together with axis 0, and j is the remaining axis; any other k
	// puts j out of range.
	int j = 3 - k;
	// Determinant of columns 0 and k of the two screen rows; near zero, the plane projects to a
	// line. The unit matrix with k = 2 gives 0, and the starting view gives sin 20° ≈ 0.342.
	double det = m[0][0]*m[1][k] - m[0][k]*m[1][0];
	if (Math.abs(det) < 1e-9)
	    return;
	// Screen position in world units, less what the kept component already contributes. Cramer's
	// rule then solves the two rows, and the depth row takes no part.
	double a = sx/scale - m[0][j]*v[j], b = sy/scale - m[1][j]*v[j];
	v[0] = (a*m[1][k] - m[0][k]*b)/det;
	v[k] = (m[0][0]*b - m[1][0]*a)/det;
    }
}
