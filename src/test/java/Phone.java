/*
 * Boots the MIDlet once per JVM in a headless MicroEmulator and keeps one 176 × 220 image whose
 * Graphics every test frame paints into. Tests advance their own GameCanvas by calling paint
 * directly on the test thread and feed keys through keyPressed and keyReleased, with two frames
 * after each press. pixel reads back whatever the last frame drew, so it only means something
 * after a frame.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator without a window, as a player's phone does, and drives a
 * second GameCanvas frame by frame for the tests.
 */
public final class Phone {
	public static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2;
	public static Gamelet midlet;
	public static Image screen;
	private static Graphics graphics;

	public static synchronized void boot() throws Exception {
		if (midlet != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "Gamelet" });
		// Waits up to 200 × 50 ms, ten seconds, for the MIDlet to start.
		for (int i = 0; i < 200 && Gamelet.instance == null; i++) {
			Thread.sleep(50);
		}
		midlet = Gamelet.instance;
		screen = Image.createImage(176, 220);
		graphics = screen.getGraphics();
	}

	public static int num(Object o, String name) throws Exception {
		return ((Integer) field(o, name)).intValue();
	}

	public static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared by the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A new canvas, run through its loading frames to the title screen. */
	public static GameCanvas title() throws Exception {
		boot();
		GameCanvas c = new GameCanvas();
		while (num(c, "state") >= 0) {
			frame(c);
		}
		frame(c);
		return c;
	}

	public static GameController game(GameCanvas c) throws Exception {
		return (GameController) field(c, "controller");
	}

	public static void frame(GameCanvas c) {
		c.paint(graphics);
	}

	public static void frames(GameCanvas c, int n) {
		for (int i = 0; i < n; i++) {
			frame(c);
		}
	}

	public static void press(GameCanvas c, int key) {
		c.keyPressed(key);
		c.keyReleased(key);
		frame(c);
		frame(c);
	}

	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
