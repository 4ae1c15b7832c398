/*
 * Drives the main menu with simulated key presses and checks it by reading game fields by name:
 * the sound toggle and cursor wrap-around, the about and help screens, the exit confirmation, and
 * level choice through Continue. Each test enters the menu with Game.toMenu and a key, then
 * presses keys and waits for numbered states before asserting. Game.stop runs after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
	@After
	public void end() throws Exception {
		Game.stop();
	}

	@Test
	public void mainMenuWrapsTogglesSoundAndUnlocks() throws Exception {
		// Entering with RIGHT_SOFT leaves the label at "Sound: Yes", the value the later FIRE
		// press flips.
		Game.toMenu(Game.RIGHT_SOFT);
		assertEquals("Sound: Yes", Game.get("GameCanvas", "soundLabel"));
		// UP from the starting entry wraps to the last entry, index 4. The two DOWN presses and
		// FIRE then reach the entry that flips the sound label.
		Game.press(Game.UP);
		assertEquals(4, Game.num("GameCanvas", "menuCursor"));
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals("Sound: No", Game.get("GameCanvas", "soundLabel"));
		Game.unlockAll();
		assertTrue((Boolean) Game.get("GameCanvas", "allLevelsOpen"));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		Game.toMenu(Game.FIRE);
		Game.cursorTo(2);
		Game.press(Game.FIRE);
		Game.waitState(6);
		String[] lines = (String[]) Game.get("GameCanvas", "captured");
		// The version is the captured line right after the label line. If the label were missing,
		// indexOf would give -1 and lines[0] would be compared instead.
		int label = Arrays.asList(lines).indexOf("\u7248\u672c");
		assertEquals("1.0.0", lines[label + 1]);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(7);
	}

	@Test
	public void helpPagesWrap() throws Exception {
		Game.toMenu(Game.FIRE);
		Game.cursorTo(3);
		Game.press(Game.FIRE);
		Game.waitState(22);
		int[] pages = new int[3];
		// LEFT on the first page wraps to the last page, 3. RIGHT twice then goes 3 to 0 to 1,
		// which gives the expected {3, 0, 1}.
		Game.press(Game.LEFT);
		pages[0] = Game.num("GameCanvas", "helpPage");
		Game.press(Game.RIGHT);
		pages[1] = Game.num("GameCanvas", "helpPage");
		Game.press(Game.RIGHT);
		pages[2] = Game.num("GameCanvas", "helpPage");
		assertArrayEquals(new int[] { 3, 0, 1 }, pages);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(7);
	}

	@Test
	public void exitAsksThenEnds() throws Exception {
		Game.toMenu(Game.FIRE);
		Game.cursorTo(4);
		Game.press(Game.FIRE);
		Game.waitState(3);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(7);
		Game.press(Game.FIRE);
		Game.waitState(3);
		Game.press(Game.RIGHT_SOFT);
		// Three frames let the exit take hold before stateTicks is sampled. Five more frames must
		// then leave it unchanged, showing that no further frame ran.
		Game.frames(3);
		int ticks = Game.num("GameCanvas", "stateTicks");
		Game.frames(5);
		assertTrue((Boolean) Game.get("GameCanvas", "exiting"));
		assertEquals("no frames after the exit", ticks, Game.num("GameCanvas", "stateTicks"));
	}

	@Test
	public void continueSelectsAnUnlockedLevel() throws Exception {
		Game.toMenu(Game.FIRE);
		Game.unlockAll();
		Game.cursorTo(1);
		Game.press(Game.FIRE);
		Game.waitState(8);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitState(21);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(8);
		// Backing out of the screen opened from state 8 keeps the cursor on the entry chosen with
		// DOWN, index 1.
		assertEquals(1, Game.num("GameCanvas", "menuCursor"));
		Game.press(Game.LEFT_SOFT);
		Game.waitState(7);
		Game.continueToLevelTwo();
		assertEquals(1, Game.num("GameCanvas", "levelIndex"));
		// Level index 1 is the second level, and the low byte of its flags must have 0x80 set.
		assertEquals(0x80, Game.num("GameCanvas", "mapFlags") & 0xff);
	}
}
