import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

// emWave: Defines an electro-magnetic wave

public class emWave extends Applet implements Runnable {

    private int yOffset = 40;		// space reserved for the controls
    private Button bStart;

    private Matrix3D mat;		// defs for rectilinear axes
    private Matrix3D tmat;

    private static final double xmax =  350; // max x
    private static final double xmin = -300; // min x
    private static final double ymax =  150; // max y
    private static final double ymin = -150; // min y
    private static final double zmax =  300; // max z
    private static final double zmin = -200; // min z
    private double vert[] = {
        xmax, 0, 0, 0, ymax, 0, 0, 0, zmax,
        xmin, 0, 0, 0, ymin, 0, 0, 0, zmin
    };
    private int nvert = vert.length/3;	// numerical data for the above axes

    private int tvert[] = new int[nvert*3];
    private int xyvert[] = new int[6];

    private static final double unit[] = {	    // unit vectors in xyz
        1, 0, 0,	   0, 1, 0,	   0, 0, 1
    };
    private double unitXY[] = new double[9];   // unit vectors in xyz in
                                               // draw window space

    private Dimension area, offDimension;
    private Image fgImage, bgImage;
    private Graphics gf, g;
    private FontMetrics f;
    private int stringX = 5, stringHeight;

    private double E0;			// E (V/m) amplitude
    private double Escale = 40;	// scale factor for the velocity

    private double B0;                  // B (T)
    private double B[];	                // B (T), B[1] set to 0

    private double Veb[];               // V=ExB (m/s); 3 components

    private double T = 2;		// period

    private final int N = 18;
    private TextField TField;	        // period field
    private boolean debug = false;

    // colors

    Color
	bgColor = Color.lightGray,	// background
	EColor  = Color.red,		// E field
	BColor  = Color.blue,		// B field
	VColor  = Color.green;		// velocity

    String rts;

    // labels, overridable by applet parameters
    String STR[] = {
	"Reset", "Start", "Time", "Period",
	"Wave Direction", "E Field Direction"
	};

    Choice
	    dir;

    private int xc, yc, yc2;		// center
    private int dirn;
    private double time;
    private double ts;			// scaled time

    public void init() {
	// Each default string is also the parameter name looked up.
	for (int i=0; i<STR.length; i++) {	// user override of strings
	    if ((rts = getParameter(STR[i])) != null)
		    STR[i] = rts;
	}
	B = new double[3];             // 3 components
        B[1] = 0;                      // no y component
	Veb = new double[3];           // E X B

	mat = new Matrix3D();
	tmat = new Matrix3D();
	setBackground(bgColor);
	Container p1 = new Panel();
	p1.add(new Label(STR[4]));
	p1.add(dir = new Choice());
	dir.addItem("X");
	dir.addItem("Y");
	dir.addItem("Z");
	dir.select(0);
	p1.add(new Label(STR[3]));
	p1.add(TField = new TextField(String.valueOf(T),3));
	p1.add(new Button(STR[0]));
	add("North", p1);
	reset();
    }

    public synchronized void reset() {
	// The images are built only once; later resets reuse them. area loses yOffset (40 px) for the
	// controls.
	if (g == null) {
	    area = size();
	    area.height -= yOffset;	// leave space for controls
	    offDimension = area;
	    bgImage = createImage(area.width, area.height);
	    g = bgImage.getGraphics();
	    fgImage = createImage(area.width, area.height);
	    gf = fgImage.getGraphics();
	    f = g.getFontMetrics();
	    stringHeight = f.getHeight();
	}
	xc = area.width/2;
	yc = area.height/2;
	mat.unit();
	mat.yrot(-45);
	mat.xrot(-20);

	// initial field values

	E0 = 50;
	B[0] = 0;
	B[2] = 40;

	time = 0;
	clear(true);
	running = true;
	repaint();
    }

    public synchronized boolean action(Event evt, Object arg) {
	String lab = (String)arg;
	if (evt.target instanceof Button) {
	    if (lab.equals(STR[0]))
		reset();
	} else if (evt.target == TField) {
	    // Negative entries are taken as their magnitude, and anything below 0.2 becomes 0.2, so
	    // omega = 2*pi/T stays finite. Text that is no number is refused and T is shown again.
	    try {
		T = Math.max(Math.abs(Double.valueOf(TField.getText()).
					      doubleValue()), .2);
	    } catch (NumberFormatException e) {
		TField.setText(String.valueOf(T));
	    }
	} else if (evt.target == dir) {
	    dirn = dir.getSelectedIndex();
	    if (dirn == 0) {
		labels[0] = "X";
		labels[1] = "Y";
		labels[2] = "Z";
	    }
	    else if (dirn == 1) {
		labels[0] = "Y";
		labels[1] = "Z";
		labels[2] = "X";
	    }
	    else if (dirn == 2) {
		labels[0] = "Z";
		labels[1] = "X";
		labels[2] = "Y";
	    }
	    clear(true);
	}
	// Every handled action restarts the clock, not only Reset.
	time = 0;
	return true;
    }

    // Animation aparatus

    private boolean running = true;
    private Thread animThread;
    private long startTime, lastTime, delay = 50, delta;

    ThreadGroup animGroup;

    public void start() {
	if (animThread == null) {
	    animThread = new Thread(animGroup, this);
	    if (animGroup == null)
		animGroup = animThread.getThreadGroup();
	}
	running = true;
	animThread.start();
    }

    public void stop() {
	animThread = null;
	running = false;
    }

    public void run() {
	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

	time = 0; ts = 0;
	lastTime = startTime = System.currentTimeMillis();
	// The loop ends once stop() clears animThread.
	while (Thread.currentThread() == animThread) {
	    Thread.currentThread().yield();
	    delta = System.currentTimeMillis() - lastTime;
	    if (running)
		advanced(delta/1000.0);
	    lastTime += delta;
	    // startTime advances a fixed 50 ms per pass, so the sleep keeps a steady frame schedule.
	    // An overrunning frame sleeps 0, and delta still reports the real elapsed time.
	    startTime += delay;
	    try {
		Thread.sleep(Math.max(0, startTime - System.currentTimeMillis()));
	    } catch (InterruptedException e) {
		break;
	    }
	}
    }

    // end animation

    private double Pi2 = Math.PI*2.0;

    String d2String(double f) {
	// Truncates toward zero at two decimals, e.g. 1.239 gives "1.23" and -0.567 gives "-0.56".
	String s = String.valueOf((float)((int)(f * 100) / 100.0));
	if (s.indexOf(".") == -1)		// give it a . and a digit
	    s += ".0";
	return s;
    }

    private static boolean working = false;

    synchronized void advanced(double delta) {

	working = true;

	time += delta;			// new time
	// Copying the background first erases the previous frame's wave.
	gf.drawImage(bgImage, 0, 0, this);
	drawWave(time);

	gf.setColor(Color.black);
	gf.drawString(STR[2] + d2String(time), stringX, 15);
	repaint();
	working = false;
    }

    private boolean inRange = true;	// in or out of box

    private double timeMax, dtmp, l, dl = 1.0/N, deltaT;
    private int id, xx2, yy2, Np = 24;

    private double omega, dPhase = Pi2/Np;
    private int size3 = 3, size4 = 2*size3; // for green dot

    // Draw and Update

    void drawWave(double time) {

	omega = Pi2/T;
    // for call by animThread, set the bounds for animation

	double ph = -omega*time % Pi2;
	// Each step advances the phase by 2*pi/24, so one full cycle spans V*T/2 on screen.
	double dx = Vx*T/(Np*2), dy = Vy*T/(Np*2);
	double xt = 0, yt = 0;	// start from zero on axes
	// The drawn wave grows with time but stops at half the width. Each step is drawn at +xt and
	// mirrored at -xt.
	double xmax = Math.abs(Vx*time);
	double xmax2 = xmax;

	if (xmax > area.width/2.0)
	    xmax2 = area.width/2.0;

	double sinPhase;		// sin of phase angle

	sinPhase = Math.sin(ph);

	gf.setColor(Color.green);
	gf.fillOval(xc + (int) (sinPhase*Ex) - size3,
		    yc - (int) (sinPhase*Ey) - size3, size4, size4);

	double ym; 
	// This places the marker on the V line at the mouse x; the check avoids dividing by zero when
	// Vx is 0.
	if (Vx != 0)
	    ym = Mx*Vy/Vx;
	else ym = 0;

	while (Math.abs(xt) < xmax2) {
	    sinPhase = Math.sin(ph);
	    gf.setColor(EColor);	// ExX and -ExX

	    gf.drawLine(xx  = xc + (int) xt, yy  = yc - (int) yt,
			xx + (int) (sinPhase*Ex), yy - (int) (sinPhase*Ey));

	    gf.drawLine(xx  = xc - (int) xt, yy  = yc + (int) yt,
			xx + (int) (sinPhase*Ex), yy - (int) (sinPhase*Ey));

	    gf.setColor(BColor);		// BxX and -BxX

	    // E uses the same offset on both sides, while B is negated on the mirrored side; the
	    // marker below follows the same rule.
	    gf.drawLine(xx  = xc + (int) xt,
			yy  = yc - (int) yt,
			xx + (int) (sinPhase*Bx),
			yy - (int) (sinPhase*By));

            // mirror point Bx
	    gf.drawLine(xx  = xc - (int) xt,
			yy  = yc + (int) yt,
			xx - (int) (sinPhase*Bx),
			yy + (int) (sinPhase*By));

	    xt += dx;
	    yt += dy;
	    ph += dPhase;
	}

	sinPhase = Math.sin(Math.abs(Mx/Vx)*4/T*Math.PI - omega*time);
	gf.setColor(Color.white);
	gf.fillOval(xx = xc + (int)Mx - size, yy = yc - (int)ym - size, size2, size2);
	gf.setColor(EColor);
	gf.fillOval(xx  + (int) (sinPhase*Ex),	yy  - (int) (sinPhase*Ey),
		    size2, size2);
	gf.setColor(BColor);

	if (Mx*Vx > 0)
	    gf.fillOval(xx  + (int) (sinPhase*Bx), yy  - (int) (sinPhase*By),
			size2, size2);
	else gf.fillOval(xx  - (int) (sinPhase*Bx), yy + (int) (sinPhase*By),
			size2, size2);
    }

    // reorient 3D space interactively with action and mouse event.

    private boolean moving = false;     // true if moving the center
    private boolean rightClick = false; // true if right mouse pressed
    private boolean dragB = false;      // true if dragging the B indicator
    private int prevx, prevy, xx, yy;
    private static int size = 2, size2 = 2*size, size22 = size2*size2;
    private double Mx;

    public boolean mouseMove(Event evt, int x, int y) {
	Mx = x - xc;
	return true;
    }

    public boolean mouseDown(Event evt, int x, int y) {

	int y2;
	// The image is drawn yOffset below the applet top, so y is shifted into image coordinates.
	if ((y2 = y - yOffset) < 0)
	    return true;
	// AWT sets Event.META_MASK for the right button; the equality test excludes any other held
	// modifier.
	if (evt.modifiers == Event.META_MASK) {
	    rightClick = true;
	    // size22 = 16, so a right press within 4 px of the center moves the center; elsewhere it
	    // starts a rotation.
	    if ((xx = x - xc)*xx + (yy = yc - y2)*yy < size22)
		moving = true;
	    else {
		prevx = x;
		prevy = y2;
	    }
	} else if ( (x - xB)*(x - xB) + (y2 - yB)*(y2 - yB) < size22)
	    dragB = true;

	// Any drag pauses the animation until mouseUp; a plain left click toggles the pause.
	if (rightClick || moving || dragB)
	    running = false;
	else running = !running;	// arrange for pause of animation

	return true;
    }

    public synchronized boolean mouseDrag(Event evt, int x, int y) {
	int y2;
	// A drag waits until the animation thread has left advanced().
	if (!working && (y2 = y - yOffset) >= 0) {
	    if (dragB) {
		mat.invert(x - xc, yc - y2, B, 1.0, 2);
		clear(true);
	    }
	    else if (rightClick) {
		if (moving) {		// move to new location
		    xc = x;
		    yc = y2;
		} else {
		    tmat.unit();
		    tmat.xrot(Math.toDegrees(2.0 * (prevy - y2)/area.width));
		    tmat.yrot(Math.toDegrees(2.0 * (x - prevx)/area.height));
		    prevx = x;
		    prevy = y2;
		    mat.mult(tmat);
		}
		clear(true);
		// clear() has just copied the background over the foreground image, so the wave is drawn
		// again on top of it.
		drawWave(time);
            }
            repaint();
	    return true;
	} else return true;
    }

    public boolean mouseUp(Event evt, int x, int y) {
	if (y < yOffset)
	    return true;
	if (moving || dragB || rightClick)
	    running = true;
	moving = false;
	dragB = false;
	rightClick = false;
	return true;
    }


    // clear to background color

    void clear(boolean full) {
	if ( full) {
	    g.setColor(bgColor);
	    g.fillRect( 0, 0, area.width - 1, area.height - 1);
	    mat.transform(unit, unitXY, 3);
	} else g.clearRect(0, 0, area.width, area.height);
	drawAxis();

	// box

	g.setColor(Color.black);
	g.drawRect(0, 0, area.width - 1, area.height - 1);

	yc2 = yc;

	// center dot

	g.setColor(Color.red);
	g.fillOval(xc - size, yc - size, size2, size2);

	drawEBfield(full);

	gf.drawImage(bgImage, 0, 0, this);
    }

    String labels[] = {"X", "Y", "Z", "-X", "-Y", "-Z"};

    void drawAxis() {

	mat.transform(vert, tvert, nvert);	// rotates the axis end points

	g.setColor(Color.black);
	for (int i = 0; i < nvert; i++) {
	    drawArrow(g, xc, yc, xx = xc + tvert[3*i], yy = yc - tvert[3*i + 1], 10.0);
	    if (i < 3) {
		// The label offset uses the sign left by the drawArrow call just above, so each label sits
		// on the side its arrow points.
		g.drawString(labels[i],  xx + sign*stringX, yy);
	    }
	}
    }

    // helper function draws arrows from (x1,y1) to (x2,y2) at Math.PI/12
    // angles to the line and lengths d.  If d < 2, only the line is drawn.

    private static double arrowAngle = Math.PI/12;
    private int sign = 1;

    void drawArrow (Graphics g, int x1, int y1, int x2, int y2, double d) {
        g.drawLine(x1, y1, x2, y2);
	// The cast applies to the numerator, so this is a double division: a vertical line gives an
	// infinite slope and an angle of plus or minus pi/2. atan only covers (-pi/2, pi/2), so sign
	// below turns the barbs back for leftward arrows.
	double a1 = Math.atan((double) (y1 - y2)/(x2 - x1)) + arrowAngle;
	// Below 2 only the line is drawn, and sign is left unchanged.
	if (d < 2) {
	    d = arrowScale*Math.sqrt((x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1));
	    return;
	}
	if (x2 >= x1)
	    sign = 1;
	else sign = -1;
	g.drawLine(x2, y2, x2 - sign*(int) (d*Math.cos(a1)),
		   y2 + sign*(int) (d*Math.sin(a1)));
	a1 -= 2*arrowAngle;
	g.drawLine(x2, y2, x2 - sign*(int) (d*Math.cos(a1)),
		   y2 + sign*(int) (d*Math.sin(a1)));
    }

    private double arrowScale = 0.2;
    private int xB, yB;
    private double unitE[] = new double[3];
    private double unitB[] = new double[3];
    private double unitV[] = new double[3];
    private double V0, EBcst;
    double Ex, Ey, Bx, By, Vx, Vy;

    void drawEBfield(boolean full) {

	if (full) {
	    mat.transform(0.0, E0, 0.0, unitE);

	    // return in screen coords which are unitless but I want the length.

	    B0 = Math.sqrt(B[0]*B[0] + B[2]*B[2]);

	    mat.transform(B, unitB, 1);

	    // initial V

	    EBcst = 3*Escale/(B0*B0);

	    // With E fixed along y as (0, E0, 0) and B = (B[0], 0, B[2]), E x B is (E0*B[2], 0,
	    // -E0*B[0]); Veb[1] keeps its initial 0. With the defaults E0 = 50 and B = (0, 0, 40),
	    // EBcst = 120/1600 = 0.075 and |V| = 150.
	    Veb[0] = EBcst * E0 * B[2];
	    Veb[2] = -EBcst * E0 * B[0];

	    V0 = E0 * EBcst;
	    mat.transform(Veb, unitV, 1);
	}

	// draw E field

	g.setColor(EColor);
	// E is drawn along the rotated y unit vector, so clear(true) must refresh unitXY before it
	// calls this method.
	drawArrow(g, xc, yc2, xx = xc + (int) (Ex = E0*unitXY[3]),
		  yy = yc2 - (int) (Ey = E0*unitXY[4]), arrowScale*E0);

	g.drawString("E", xx, yy);

	// draw B field

	g.setColor(BColor);
	drawArrow(g, xc, yc2, xB = xc + (int) (Bx = unitB[0]),
		  yB = yc2 - (int) (By = unitB[1]), arrowScale*B0);
	g.drawString("B", xB - 6, yB + 12);

	// and V

	g.setColor(VColor);
	drawArrow(g, xc, yc2, xx = xc + (int) (Vx = unitV[0]),
		  yy = yc2 - (int) (Vy = unitV[1]),
		  arrowScale*EBcst*E0*B0/3);
	g.drawString("V", xx, yy);
	if (animThread != null) drawWave(time);	// redraw the wave
    }

    public void paint(Graphics g) {
	update(g);
    }

    public void update(Graphics g) {
	// update is overridden so the background is not cleared first; the whole frame comes from
	// fgImage.
	g.drawImage(fgImage, 0, yOffset, this);
    }
}
