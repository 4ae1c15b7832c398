/*
 * Calls the game's internal methods directly to check the actor slot table, visibility masks,
 * per-level resource masks, the tile undo log, camera clamping and shake, the key queue, text
 * wrapping and resource reads. All tests share one loaded game, so every test that changes level
 * state ends by reloading level 0 or putting the changed values back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs, on the game's own statics: the game is loaded, its loop stopped, and
 * its methods called directly.
 */
public class RulesTest {
	@BeforeClass
	public static void loaded() throws Exception {
		Game.start(false);
		Game.waitFor("loading", 20000, () -> Game.num("GameCanvas", "loadProgress") == 100);
		// The 300 ms pause lets any frame already running finish before the tests start calling
		// methods on the same statics.
		Game.set("GameCanvas", "exiting", true);
		Thread.sleep(300);
		level(0);
	}

	@AfterClass
	public static void end() {
		// Only the midlet reference is cleared, because the loop was already stopped in loaded().
		Game.midlet = null;
	}

	/**
	 * Loads a level synchronously. loadLevelStep is called until it reports 100, then the level is
	 * started and its saved state restored; tests use this to undo whatever they changed.
	 */
	static void level(int index) throws Exception {
		Game.set("GameCanvas", "levelIndex", index);
		Game.set("GameCanvas", "loadProgress", 0);
		while ((Integer) Game.call("GameCanvas", "loadLevelStep", index) < 100) {
		}
		Game.call("GameCanvas", "startNewLevel");
		Game.call("GameCanvas", "restoreLevelState");
	}

	static Object call(String name, Object... args) throws Exception {
		return Game.call("GameCanvas", name, args);
	}

	static int[] slotKeys() {
		return (int[]) Game.get("GameCanvas", "slotKeys");
	}

	@Test
	public void slotListsAndKeys() throws Exception {
		call("resetSlots");
		// With every sprite mapped to no slot, spawns start from an empty table.
		java.util.Arrays.fill((short[]) Game.get("GameCanvas", "actorSlotMap"), (short) -1);
		Object first = call("spawnActor", -1, false);
		// A spawn with -1 gets key -64 in slot 0. Releasing it changes the key to -128, so -64 is
		// no longer found, and the next -1 spawn reuses slot 0, found under -128.
		assertEquals(-64, Game.field(first, "spriteId"));
		assertEquals(0, call("findSlotOf", -64));
		assertNotNull(call("releaseActor", 0));
		assertEquals(-128, slotKeys()[0]);
		assertEquals(-1, call("findSlotOf", -64));
		assertEquals(0, Game.field(call("spawnActor", -1, false), "slotIndex"));
		assertEquals(0, call("findSlotOf", -128));
		Object sprite = call("spawnActor", 1, false);
		assertEquals(1, Game.field(sprite, "slotIndex"));
		// Sprite 1 can hold only one live slot, so a second spawn returns null.
		assertNull("a sprite has one slot", call("spawnActor", 1, false));
		assertEquals(2, Game.num("GameCanvas", "activeCount"));
		Game.setField(sprite, "groupIndex", 0);
		// While groupPhase is anything but -1, an actor in a group cannot be released.
		Game.set("GameCanvas", "groupPhase", 3);
		assertNull("no release inside a running group", call("releaseActor", 1));
		Game.set("GameCanvas", "groupPhase", -1);
		assertNotNull(call("releaseActor", 1));
		assertEquals(-1, ((short[]) Game.get("GameCanvas", "actorSlotMap"))[1]);
		byte[] data = (byte[]) Game.get("GameCanvas", "levelData");
		// Offset 1 of a sprite record is its flag byte, right after the kind byte in
		// MakeResources' layout. Setting bit 2 there blocks ordinary spawns, but a forced spawn
		// still succeeds.
		data[((short[]) Game.get("GameCanvas", "spriteOffsets"))[1] + 1] |= 2;
		assertNull("flag 2 blocks a spawn", call("spawnActor", 1, false));
		assertNotNull("force does not", call("spawnActor", 1, true));
		level(0);
	}

	@Test
	public void visibilityMasksFollowCellsAndFolding() throws Exception {
		// Rectangles are {x1, y1, x2, y2}, and each mask bit is one cell of the map. A rectangle
		// from x 300 to 600 sets only bit 1, and one that starts at negative x and y still sets
		// bit 0.
		assertEquals(0b10L, call("visibilityMask", new short[] { 300, 0, 600, 176 }));
		assertEquals(0b11L, call("visibilityMask", new short[] { -50, -50, 300, 100 }));
		int[] heights = (int[]) Game.get("GameCanvas", "mapHeightPx");
		// With a map 512 high, y 300 to 400 falls in cell 2. Setting mapFlags to 0x40 folds that
		// onto bit 0. Both values are put back afterwards because other tests share them.
		heights[0] = 512;
		assertEquals(0b100L, call("visibilityMask", new short[] { 0, 300, 100, 400 }));
		Game.set("GameCanvas", "mapFlags", 0x40);
		assertEquals(0b1L, call("visibilityMask", new short[] { 0, 300, 100, 400 }));
		Game.set("GameCanvas", "mapFlags", 0);
		heights[0] = 256;
	}

	@Test
	public void levelMasksSkipChunksAndTables() throws Exception {
		// Level index 1 loads only the chunks its masks name. Slot 2, the fireworks, stays null,
		// while the exit in slot 3 loads with a first frame size of 16.
		level(1);
		Object[] anims = (Object[]) Game.get("GameCanvas", "anims");
		Object[] sheets = (Object[]) Game.get("GameCanvas", "sprites");
		assertNull("level 2 skips the fireworks", anims[2]);
		assertNotNull(anims[3]);
		assertEquals(16, ((short[]) Game.object(sheets[3], "frameSizes"))[0]);
		short[][] shorts = (short[][]) Game.get("GameCanvas", "shortTables");
		int[][] ints = (int[][]) Game.get("GameCanvas", "intTables");
		assertNull(shorts[1]);
		// Table 1 is skipped and table 2 is loaded. In cons.bin, table j holds short j and int j *
		// 10, hence {2} and {20}.
		assertArrayEquals(new short[] { 2 }, shorts[2]);
		assertArrayEquals(new int[] { 20 }, ints[2]);
		level(0);
		anims = (Object[]) Game.get("GameCanvas", "anims");
		// Back on level 0, the fireworks return with their 12 animations, and table 1 holds {1}.
		assertEquals(12, ((byte[]) Game.object(anims[2], "frameCounts")).length);
		assertArrayEquals(new short[] { 1 }, ((short[][]) Game.get("GameCanvas", "shortTables"))[1]);
	}

	@Test
	public void undoLogRestoresOldestValueAboveTheBase() throws Exception {
		byte[] layer = ((byte[][]) Game.get("GameCanvas", "tileData"))[1];
		// Tile (2, 3) of layer 1 is at 3 * 30 + 2 = 92.
		int old = layer[3 * 30 + 2];
		call("setTileValue", 1, 2, 3, 0);
		call("setTileValue", 1, 2, 3, 1);
		call("setTileValue", 1, 2, 3, 1);
		// undoSize reaches 8 after the three writes, the last of which repeats the value 1. Undo
		// then restores the oldest logged value, which is the tile's original.
		assertEquals(8, Game.num("GameCanvas", "undoSize"));
		call("undoTileChanges");
		assertEquals(old, layer[3 * 30 + 2]);
		call("setTileValue", 1, 2, 3, 0);
		// Raising undoBase to 4 protects the entries below it. Undo therefore only rolls back the
		// change made after the base moved, leaving the 0.
		Game.set("GameCanvas", "undoBase", 4);
		call("setTileValue", 1, 2, 3, 1);
		call("undoTileChanges");
		assertEquals(0, layer[3 * 30 + 2]);
		level(0);
	}

	@Test
	public void cameraClampsToTheMapAndShakes() throws Exception {
		Object player = Game.player();
		Game.setField(player, "posX", 0);
		Game.setField(player, "posY", 0);
		call("updateCamera", false);
		assertEquals(0, Game.num("GameCanvas", "viewX"));
		// Far outside the map, the view clamps to the far edges. The map is 480 by 256 (30 by 16
		// tiles of 16), and subtracting 177 gives 303 and 79.
		Game.setField(player, "posX", 5000 << 8);
		Game.setField(player, "posY", 5000 << 8);
		call("updateCamera", false);
		assertEquals(480 - 177, Game.num("GameCanvas", "viewX"));
		assertEquals(256 - 177, Game.num("GameCanvas", "viewY"));
		Game.setField(player, "posY", 100 << 8);
		call("updateCamera", false);
		int y = Game.num("GameCanvas", "viewY");
		// A shake moves viewY by -4 and +4 on alternate updates for five updates, and the sixth
		// update puts it back at the base.
		call("triggerShake");
		int[] offsets = new int[6];
		for (int i = 0; i < 6; i++) {
			call("updateCamera", false);
			offsets[i] = Game.num("GameCanvas", "viewY") - y;
		}
		assertArrayEquals(new int[] { -4, 4, -4, 4, -4, 0 }, offsets);
	}

	@Test
	public void keyQueueDropsWhenFullAndLatchesQuickRepeats() throws Exception {
		call("resetKeyQueue");
		// The queue takes five keys. The sixth, 64, is refused with false, and dequeue returns the
		// oldest key, 1.
		for (int i = 0; i < 5; i++) {
			assertTrue((Boolean) call("queueKey", 1 << i));
		}
		assertFalse((Boolean) call("queueKey", 64));
		assertEquals(1, call("dequeueKey"));
		call("resetKeyQueue");
		int[] latched = new int[8];
		// Key 16384 is pressed at updates 0, 3 and 7. Only the press three updates after the
		// previous one latches; the first press has no earlier press, and the press four updates
		// later is too slow. A latch lasts a single update.
		int[] presses = { 16384, 0, 0, 16384, 0, 0, 0, 16384 };
		for (int i = 0; i < presses.length; i++) {
			call("queueKey", presses[i]);
			call("updateKeys");
			latched[i] = Game.num("GameCanvas", "keysLatched");
		}
		assertArrayEquals(new int[] { 0, 0, 0, 16384, 0, 0, 0, 0 }, latched);
		// Releasing the key clears it from keyMask.
		call("releaseKey", 16384);
		assertEquals(0, Game.num("GameCanvas", "keyMask"));
	}

	@Test
	public void textWrapsByLengthOrBars() throws Exception {
		// The 23 characters with limit 10 count as 3 lines. With bars enabled, "a|b||c" splits at
		// each bar, and the double bar gives an empty line, making 4 lines.
		assertEquals(3, call("countLines", "abcdefghijklmnopqrstuvw", 0, 10, false));
		assertEquals(4, call("countLines", "a|b||c", 0, 10, true));
		Game.set("GameCanvas", "captured", new String[3]);
		Game.set("GameCanvas", "captureText", true);
		// With captureText set, the drawn lines are collected in captured, whose three slots
		// receive 11, 11 and 1 characters.
		call("drawWrappedText", "abcdefghijklmnopqrstuvw", 0, 88, 20, 1, 3, 10, false, 0, 0, 15);
		Game.set("GameCanvas", "captureText", false);
		assertArrayEquals(new String[] { "abcdefghijk", "lmnopqrstuv", "w" }, (String[]) Game.get("GameCanvas", "captured"));
	}

	@Test
	public void readsFillWholeArraysAndImageBanksHoldTheirImage() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("target/classes/logo.png"));
		byte[] chunk = new byte[png.length + 1];
		chunk[0] = 1;
		System.arraycopy(png, 0, chunk, 1, png.length);
		// This stream returns at most 16 bytes per read, so readFully must keep reading until the
		// whole array is filled.
		call("setInput", new DataInputStream(new ByteArrayInputStream(chunk) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 16));
			}
		}));
		byte[] read = new byte[chunk.length];
		call("readFully", (Object) read);
		assertArrayEquals(chunk, read);
		call("setInput", new DataInputStream(new ByteArrayInputStream(chunk)));
		// One chunk spans the whole array: a leading 1 byte, then the PNG, which loads as an image
		// 120 wide, the width of logo.png.
		Game.set("GameCanvas", "chunkOffsets", new int[] { 0, chunk.length });
		call("loadImageBank", 0, 0);
		call("setInput", (Object) null);
		assertEquals(120, ((Image[][]) Game.get("GameCanvas", "images"))[0][0].getWidth());
	}
}
