/*
 * Drives emWave through its public entry points and through synthetic AWT events, then reads its
 * private fields by reflection to check the fields, view, clock and drawn pixels. Each test opens
 * a fresh applet with open() and usually halts the animation thread, so that advanced() alone
 * moves the clock; close() then stops the applet and disposes the frame. The tests place mouse
 * points 40 px below the drawing's y, as the +40 offsets and the centre and B checks show.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Plays the applet host's part: a shown Frame, a stub for the <param>s, init(), start(), stop().
class emWaveTest {

    private Frame frame;
    private emWave applet;
    private Thread anim;

    /**
     * Unset parameters come back null from the map, so the applet sees only the names in params.
     */
    private void open(Map<String, String> params) throws Exception {
	applet = new emWave();
	applet.setStub(new AppletStub() {
	    public boolean isActive() { return true; }
	    public URL getDocumentBase() { return null; }
	    public URL getCodeBase() { return null; }
	    public String getParameter(String name) { return params.get(name); }
	    public AppletContext getAppletContext() { return null; }
	    public void appletResize(int w, int h) { }
	});
	frame = new Frame();
	// A null layout keeps the 600x440 bounds set below, instead of letting a layout manager resize
	// the applet.
	frame.setLayout(null);
	frame.add(applet);
	applet.setBounds(0, 0, 600, 440);
	frame.setSize(640, 500);
	// The frame is shown before init(), so the applet is already displayable when init() runs.
	frame.setVisible(true);
	applet.init();
	applet.start();
	// Kept so that halt() and the stop test can join the thread that start() left in animThread.
	anim = (Thread) get("animThread");
    }

    private void open() throws Exception {
	open(Map.of());
    }

    // stops the animation thread, so the test alone drives the applet
    private void halt() throws Exception {
	applet.stop();
	// Waits at most two seconds and does not fail if the thread is still alive.
	anim.join(2000);
    }

    @AfterEach
    void close() throws Exception {
	// Runs even after a test has called halt() itself, so stop() may be called twice.
	halt();
	frame.dispose();
    }

    private Object get(String name) throws Exception {
	// Throws NoSuchFieldException if the applet has no field by that name.
	Field f = emWave.class.getDeclaredField(name);
	f.setAccessible(true);
	return f.get(applet);
    }

    private double num(String name) throws Exception {
	return ((Number) get(name)).doubleValue();
    }

    private void mouse(int id, int x, int y, int button) {
	// Button 1 or 3 sets the matching down mask; any other button, such as 0 for moves, sends no
	// modifiers.
	int mods = button == 3 ? InputEvent.BUTTON3_DOWN_MASK : button == 1 ? InputEvent.BUTTON1_DOWN_MASK : 0;
	applet.dispatchEvent(new MouseEvent(applet, id, 0, mods, x, y, 1, false, button));
    }

    // press at (x, y), drag to (x2, y2) in ten steps, release
    private void drag(int button, int x, int y, int x2, int y2) {
	mouse(MouseEvent.MOUSE_PRESSED, x, y, button);
	// The integer steps end exactly on (x2, y2) at i = 10; from 300 to 150 they go 285, 270, …
	// 150.
	for (int i = 1; i <= 10; i++)
	    mouse(MouseEvent.MOUSE_DRAGGED, x + (x2 - x)*i/10, y + (y2 - y)*i/10, button);
	mouse(MouseEvent.MOUSE_RELEASED, x2, y2, button);
    }

    private Component control(Class<?> type) {
	// Searches only the applet's first child, the panel of controls, and returns the first match
	// or null.
	for (Component c : ((Container) applet.getComponent(0)).getComponents())
	    if (type.isInstance(c))
		return c;
	return null;
    }

    private void type(String period) {
	TextField t = (TextField) control(TextField.class);
	t.setText(period);
	// Fires the action as Enter would, since setText alone sends no ActionEvent.
	t.dispatchEvent(new ActionEvent(t, ActionEvent.ACTION_PERFORMED, period));
    }

    private double[] screen(double x, double y, double z) throws Exception {
	double t[] = new double[3];
	((Matrix3D) get("mat")).transform(x, y, z, t);
	return t;
    }

    private int count(String image, int x0, int x1, Color c) throws Exception {
	BufferedImage img = (BufferedImage) get(image);
	int n = 0;
	for (int x = x0; x < x1; x++)
	    for (int y = 0; y < img.getHeight(); y++)
		if (img.getRGB(x, y) == c.getRGB())
		    n++;
	return n;
    }

    /**
     * First column of the starting view: screen(1, 0, 0) = (R, S20·R, C20·R).
     */
    private static final double C20 = Math.cos(Math.toRadians(20)), S20 = Math.sin(Math.toRadians(20)),
	R = Math.sqrt(0.5);

    @Test
    void startsWithControlsAxesArrowsAndAnAnimatedWave() throws Exception {
	open();
	assertEquals("Z", ((Choice) control(Choice.class)).getItem(2));
	assertEquals("2.0", ((TextField) control(TextField.class)).getText());
	assertEquals("Reset", ((Button) control(Button.class)).getLabel());
	// E along Y, B along Z, V along X, as the starting view shows them
	assertArrayEquals(new double[] {0, 50*C20}, new double[] {num("Ex"), num("Ey")}, 1e-6);
	assertArrayEquals(new double[] {-40*R, 40*S20*R}, new double[] {num("Bx"), num("By")}, 1e-6);
	assertArrayEquals(new double[] {150*R, 150*S20*R}, new double[] {num("Vx"), num("Vy")}, 1e-6);
	Thread.sleep(1200);
	// Only the animation thread moves time here, so 1.2 s of running must pass half a unit.
	assertTrue(num("time") > 0.5);
	halt();
	// the wave has spread both ways from the centre
	assertTrue(count("fgImage", 340, 390, Color.red) > 50);
	assertTrue(count("fgImage", 210, 260, Color.red) > 50);
    }

    @Test
    void parametersReplaceTheLabels() throws Exception {
	open(Map.of("Reset", "Restart", "Wave Direction", "Direction", "Time", "t="));
	assertEquals("Restart", ((Button) control(Button.class)).getLabel());
	assertEquals("Direction", ((Label) control(Label.class)).getText());
	// STR[2] holds the caption for the clock.
	assertEquals("t=", ((String[]) get("STR"))[2]);
    }

    @Test
    void resetRestoresFieldsViewCentreAndClock() throws Exception {
	open();
	halt();
	drag(3, 300, 240, 150, 140);                  // the centre
	drag(3, 500, 400, 520, 300);                  // the view
	drag(1, (int) num("xB"), (int) num("yB") + 40, 400, 100);
	// Moves the clock too, so Reset must bring time back to 0.
	applet.advanced(3);
	Button b = (Button) control(Button.class);
	b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, "Reset"));
	assertEquals(50, num("E0"));
	assertArrayEquals(new double[] {0, 0, 40}, (double[]) get("B"));
	assertEquals(300, num("xc"));
	assertEquals(200, num("yc"));
	assertEquals(0, num("time"));
	// The view must be the starting one again, despite the rotating drag.
	assertArrayEquals(new double[] {R, S20*R, C20*R}, screen(1, 0, 0), 1e-9);
    }

    @Test
    void periodTakesTheSizeOfANegativeAndAtLeastTwoTenthsAndRestartsTheClock() throws Exception {
	open();
	halt();
	applet.advanced(1);
	// A negative period keeps its size, and entering it zeroes the clock that was advanced just
	// above.
	type("-3");
	assertEquals(3, num("T"));
	assertEquals(0, num("time"));
	type("0.1");
	// Periods below 0.2 are raised to 0.2.
	assertEquals(0.2, num("T"));
    }

    @Test
    void waveDirectionTurnsTheAxisLabels() throws Exception {
	open();
	Choice dir = (Choice) control(Choice.class);
	String want[] = {"XYZ", "YZX", "ZXY"};
	// The order 1, 2, 0 makes every pick a change and ends back at the start. select() alone fires
	// no ItemEvent, so the event is sent by hand.
	for (int i : new int[] {1, 2, 0}) {
	    dir.select(i);
	    dir.dispatchEvent(new ItemEvent(dir, ItemEvent.ITEM_STATE_CHANGED, dir.getItem(i), ItemEvent.SELECTED));
	    // Only the first three labels are compared.
	    assertEquals(want[i], String.join("", java.util.Arrays.copyOf((String[]) get("labels"), 3)));
	}
    }

    @Test
    void leftClickPausesAndResumes() throws Exception {
	open();
	Thread.sleep(300);
	mouse(MouseEvent.MOUSE_PRESSED, 100, 350, 1);
	mouse(MouseEvent.MOUSE_RELEASED, 100, 350, 1);
	// The pause gives any step already under way time to finish before time is sampled.
	Thread.sleep(200);
	double t = num("time");
	Thread.sleep(400);
	assertEquals(t, num("time"));
	mouse(MouseEvent.MOUSE_PRESSED, 100, 350, 1);
	mouse(MouseEvent.MOUSE_RELEASED, 100, 350, 1);
	Thread.sleep(400);
	// Once resumed, 0.4 s must add more than 0.2 to the clock.
	assertTrue(num("time") > t + 0.2);
    }

    @Test
    void rightDragRotatesAboutTheScreenAxes() throws Exception {
	open();
	halt();
	double a[] = screen(0, 150, 0);
	drag(3, 450, 250, 450, 350);                  // 100 px down
	double b[] = screen(0, 150, 0);
	double cos = (a[0]*b[0] + a[1]*b[1] + a[2]*b[2])/(150*150);
	// 100 px down in a 600-px-wide applet is 2·100/600 ≈ 0.333 rad ≈ 19.1°, checked to within a
	// degree.
	assertEquals(Math.toDegrees(2.0*100/600), Math.toDegrees(Math.acos(cos)), 1);
	assertEquals(0, b[0], 1e-9);                  // about the screen's x axis
    }

    @Test
    void rightDragAtTheCentreMovesIt() throws Exception {
	open();
	halt();
	// The press lands on the centre, and the release at (150, 140) leaves the centre at (150,
	// 100), 40 above the mouse's y.
	drag(3, 301, 238, 150, 140);
	assertEquals(150, num("xc"));
	assertEquals(100, num("yc"));
	assertArrayEquals(new double[] {R, S20*R, C20*R}, screen(1, 0, 0), 1e-9);
    }

    @Test
    void draggingTheBTipSetsBAndAWaveToTheLeftStillDraws() throws Exception {
	open();
	halt();
	drag(1, (int) num("xB"), (int) num("yB") + 40, 328, 250);   // through the centre
	double B[] = (double[]) get("B"), s[] = screen(B[0], B[1], B[2]);
	assertEquals(0, B[1]);
	// B stays in the x-z plane and projects to the release point's offset from the centre: 328 −
	// 300 = 28 across, and 200 − 210 = −10 with y upward.
	assertArrayEquals(new double[] {28, -10}, new double[] {s[0], s[1]}, 1e-9);
	assertTrue(num("Vx") < 0);                    // V = E x B now points left
	// advanced() must return within 5 s even for a wave running to the left.
	assertTimeoutPreemptively(Duration.ofSeconds(5), () -> applet.advanced(1));
	assertTrue(count("fgImage", 200, 280, Color.red) > 50);
    }

    @Test
    void theProbeShowsTheWavesEAtTheMouse() throws Exception {
	open();
	halt();
	type("4");
	double Vx = num("Vx"), Vy = num("Vy"), Ey = num("Ey");
	int k = 10, mx = (int) Math.round(k*Vx*4/48);   // the wave's 10th step
	mouse(MouseEvent.MOUSE_MOVED, 300 + mx, 300, 0);
	applet.advanced(0.3);
	// The expected E at step k after 0.3 time units with T = 4, scaled by Ey.
	double e = Math.sin(-2*Math.PI/4*0.3 + k*2*Math.PI/24)*Ey;
	int top = 200 - (int) (mx*Vy/Vx) - 2 - (int) e;  // the red dot's top edge
	BufferedImage img = (BufferedImage) get("fgImage");
	int y = 0;
	// Scans down column 300 + mx − 2 for the first red pixel, the dot's top edge, and allows 3 px
	// of error.
	while (img.getRGB(300 + mx - 2, y) != Color.red.getRGB())
	    y++;
	assertEquals(top, y, 3);
    }

    @Test
    void stopEndsTheAnimationThread() throws Exception {
	open();
	assertTrue(anim.isAlive());
	applet.stop();
	anim.join(1000);
	// join returns after at most a second, and by then the thread must be dead.
	assertFalse(anim.isAlive());
    }

    @Test
    void d2StringTruncatesToTwoDecimals() throws Exception {
	open();
	// Truncates toward zero, so −0.567 gives −0.56 rather than −0.57, and a whole number keeps one
	// decimal.
	assertEquals("1.23", applet.d2String(1.239));
	assertEquals("-0.56", applet.d2String(-0.567));
	assertEquals("2.0", applet.d2String(2));
    }
}
