import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftOPSS in MicroEmulator without a window, through its MIDlet class loader, and
 * reaches the game's statics there. Keys go in through the canvas's key events.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static MIDlet midlet;
	static ClassLoader loader;

	static void start() throws Exception {
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "--device", "device/device.xml", "--appclasspath", "target/classes", "GloftOPSS",
				"--propertiesjad", "emulator/game.jad" });
		waitFor("the MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() != null);
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		waitFor("the canvas", 20000, () -> get("GameCanvas", "offscreen") == null ? false : true);
	}

	/** ends the running MIDlet the way the game does, through its exit flag. */
	static void stop() throws Exception {
		if (midlet != null) {
			set("GameCanvas", "exiting", true);
			Thread.sleep(300);
			midlet = null;
		}
	}

	static Object get(String className, String name) {
		try {
			Field f = field(className, name);
			return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : GloftCanvas());
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** the last frame the game drew, as ARGB pixels, 176 wide. */
	static int[] screen() throws Exception {
		javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) get("GameCanvas", "offscreen");
		int[] argb = new int[176 * 204];
		image.getRGB(argb, 0, 176, 0, 0, 176, 204);
		return argb;
	}

	static Object GloftCanvas() throws Exception {
		return Display.getDisplay(midlet).getCurrent();
	}

	static int num(String className, String name) {
		return ((Number) get(className, name)).intValue();
	}

	static int state() {
		return num("GameCanvas", "screenState");
	}

	static void set(String className, String name, Object value) throws Exception {
		field(className, name).set(null, value);
	}

	static Field field(String className, String name) throws Exception {
		Field f = Class.forName(className, true, loader).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object call(String className, String name, Object... args) throws Exception {
		for (Method m : Class.forName(className, true, loader).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** a press and release, then a wait of two frames. */
	static void press(int key) throws Exception {
		hold(key);
		release(key);
		frames(2);
	}

	static void hold(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
	}

	static void release(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
	}

	static void frames(int n) throws Exception {
		Thread.sleep(90L * n);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static void waitState(int state) throws Exception {
		waitFor("state " + state + " (now " + state() + ")", 20000, () -> state() == state);
	}
}
