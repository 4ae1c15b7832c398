/*
 * Test harness that boots the game headless in MicroEmulator and then reaches it only through
 * reflection and key events. start launches the MIDlet and captures its class loader, and every
 * later get, set, call and field lookup resolves class names through that loader, so start must
 * come first and stop should end each test. Higher helpers chain key presses and state waits to
 * walk the menus, while teleport and follow move the player directly. All waits run on wall-clock
 * time.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftOPSS in MicroEmulator without a window, through its MIDlet class loader, and
 * reaches the game's statics there. Keys go in through the canvas's key events.
 */
final class Game {
	/**
	 * Negative codes for the arrows, fire and soft keys; digits are sent as their character codes,
	 * as unlockAll does.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static MIDlet midlet;
	static ClassLoader loader;

	/** a first start forgets the saved progress of earlier tests. */
	static void start(boolean keepProgress) throws Exception {
		start(keepProgress, "target/classes");
	}

	/** starts the MIDlet from a folder of classes and resources. */
	static void start(boolean keepProgress, String classes) throws Exception {
		if (!keepProgress) {
			// With --rms file the emulator keeps its record store under this folder, so deleting
			// it forgets saved progress.
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "--device", "org/microemu/device/default/game.xml", "--appclasspath", classes, "GloftOPSS",
				"--propertiesjad", "emulator/game.jad" });
		// The bridge may still hold the previous test's MIDlet, so the wait is for a different,
		// non-null one.
		waitFor("the MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() != null);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Game classes come from this loader, not the test's, so every lookup goes through it.
		loader = midlet.getClass().getClassLoader();
		// stateTicks above 0 shows the game loop has run at least once.
		waitFor("the canvas", 20000, () -> get("GloftOPSS", "canvas") != null && num("GameCanvas", "stateTicks") > 0);
	}

	static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/** from the start to the main menu, answering the sound question with the key. */
	static void toMenu(int soundKey) throws Exception {
		start(false);
		// Waits past 25 ticks of the state and for loading to reach 100 before answering.
		waitFor("the sound question", 20000, () -> num("GameCanvas", "stateTicks") > 25 && num("GameCanvas", "loadProgress") == 100);
		press(soundKey);
		waitState(7);
	}

	/** from the start into level 1 at the given difficulty (0 easy, 1 normal, 2 hard). */
	static void play(int difficulty) throws Exception {
		toMenu(FIRE);
		press(FIRE);
		waitState(21);
		press(difficulty == 0 ? UP : difficulty == 2 ? DOWN : 0);
		press(FIRE);
		waitState(10);
		// Two more frames let the level run before the test inspects it.
		frames(2);
	}

	/** keys 7 9 7 9 on the main menu unlock every level. */
	static void unlockAll() throws Exception {
		for (int key : new int[] { '7', '9', '7', '9' }) {
			press(key);
		}
	}

	/** from the unlocked main menu through Continue into level 2 at normal difficulty. */
	static void continueToLevelTwo() throws Exception {
		cursorTo(1);
		press(FIRE);
		waitState(8);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		waitState(10);
	}

	/** ends the running MIDlet the way the game does, through its exit flag. */
	static void stop() throws Exception {
		if (midlet != null) {
			set("GameCanvas", "exiting", true);
			// Gives the game loop time to see the flag and end.
			Thread.sleep(300);
			midlet = null;
		}
	}

	static Object get(String className, String name) {
		try {
			// Static fields only: the receiver is null.
			return field(className, name).get(null);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** the last frame the game drew, as ARGB pixels, 176 wide. */
	static int[] screen() throws Exception {
		javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) object(get("GloftOPSS", "canvas"), "offscreen");
		int[] argb = new int[176 * 204];
		// The canvas draws into a 176x204 offscreen image.
		image.getRGB(argb, 0, 176, 0, 0, 176, 204);
		return argb;
	}

	/** how many white pixels the last frame has in a rectangle. */
	static int white(int x, int y, int w, int h) throws Exception {
		int[] screen = screen();
		int count = 0;
		for (int row = y; row < y + h; row++) {
			for (int column = x; column < x + w; column++) {
				// Alpha is masked off, so only the colour counts.
				count += (screen[row * 176 + column] & 0xffffff) == 0xffffff ? 1 : 0;
			}
		}
		return count;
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
			// The first method with that name and argument count wins; overloads of the same arity
			// can't be told apart.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object player() {
		return get("Actor", "player");
	}

	static int field(Object actor, String name) throws Exception {
		return ((Number) object(actor, name)).intValue();
	}

	static Object object(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void setField(Object actor, String name, int value) throws Exception {
		Field f = actor.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(actor, value);
	}

	/** the record position in pixels of the level's first sprite of a kind. */
	static int[] sprite(int kind) {
		byte[] data = (byte[]) get("GameCanvas", "levelData");
		for (short at : (short[]) get("GameCanvas", "spriteOffsets")) {
			if (data[at] == kind) {
				// Record x and y are signed big-endian shorts at bytes 2..5.
				return new int[] { (short) (data[at + 2] << 8 | data[at + 3] & 255), (short) (data[at + 4] << 8 | data[at + 5] & 255) };
			}
		}
		throw new AssertionError("no sprite of kind " + kind);
	}

	/** puts the player (dx, dy) pixels from a sprite of the kind, as the free camera moves it. */
	static void teleport(int kind, int dx, int dy) throws Exception {
		int[] at = sprite(kind);
		// The record is in pixels and posX in 24.8, hence the shift after the offset is added.
		setField(player(), "posX", at[0] + dx << 8);
		setField(player(), "posY", at[1] + dy << 8);
		int[] view = { -1, -1 };
		// Done when the view has not moved between two polls taken two frames apart.
		waitFor("the camera", 5000, () -> {
			boolean still = view[0] == num("GameCanvas", "viewX") && view[1] == num("GameCanvas", "viewY");
			view[0] = num("GameCanvas", "viewX");
			view[1] = num("GameCanvas", "viewY");
			frames(2);
			return still;
		});
	}

	/** keeps the player on the moving actor until the check holds. */
	static void follow(Object actor, String what, Check check) throws Exception {
		waitFor(what, 10000, () -> {
			setField(player(), "posX", field(actor, "posX"));
			setField(player(), "posY", field(actor, "posY"));
			return check.ok();
		});
	}

	/** moves a menu cursor down to the item. */
	static void cursorTo(int item) throws Exception {
		// At most 8 presses, so a missing item ends the loop instead of hanging.
		for (int i = 0; i < 8 && num("GameCanvas", "menuCursor") != item; i++) {
			press(DOWN);
		}
	}

	/** the live actor of a kind, or null. */
	static Object actor(int kind) throws Exception {
		Object[] actors = (Object[]) get("GameCanvas", "actors");
		// Only the first 49 pool slots are searched; a slotIndex below 0 marks a free slot.
		for (int i = 0; i < 49; i++) {
			if (field(actors[i], "slotIndex") >= 0 && field(actors[i], "form") == kind) {
				return actors[i];
			}
		}
		return null;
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
		// One frame is taken as 90 ms.
		Thread.sleep(90L * n);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Polls every 20 ms and fails with an AssertionError once the deadline has passed.
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static void waitState(int state) throws Exception {
		// The message captures the state at the moment the wait begins.
		waitFor("state " + state + " (now " + state() + ")", 20000, () -> state() == state);
	}
}
