/*
 * Checks the in-game pause menu entry by entry, and checks that hiding the game's screen during
 * play pauses it. The first test walks the menu by cursor index, confirms that each entry opens
 * its screen, and returns to state 11 each time. The second test shows a Form in place of the
 * canvas and then calls startApp through the emulator's MIDletBridge. It checks that the hidden
 * time is added to pauseOffsetMs and that the HUD is drawn again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;

public class PauseTest {
	@After
	public void end() throws Exception {
		Game.stop();
	}

	@Test
	public void pauseMenuItems() throws Exception {
		Game.play(1);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(11);
		Game.press(Game.FIRE);
		Game.waitState(10);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(11);
		Game.cursorTo(2);
		Game.press(Game.FIRE);
		Game.waitState(12);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(11);
		Game.cursorTo(2);
		Game.press(Game.FIRE);
		Game.waitState(12);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(10);
		// The restart was declined once (LEFT_SOFT) and then accepted (RIGHT_SOFT), so the player,
		// moved right earlier, is back at the start sprite's x. posX has 8 fraction bits, hence
		// the shift.
		assertEquals(Game.sprite(0)[0], Game.field(Game.player(), "posX") >> 8);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(11);
		Game.cursorTo(3);
		// Entry 3 flips soundOn in place, without leaving the pause menu.
		boolean sound = (Boolean) Game.get("GameCanvas", "soundOn");
		Game.press(Game.FIRE);
		assertNotEquals(sound, Game.get("GameCanvas", "soundOn"));
		Game.cursorTo(4);
		Game.press(Game.FIRE);
		Game.waitState(22);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(11);
		Game.cursorTo(5);
		Game.press(Game.FIRE);
		Game.waitState(3);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(11);
		Game.cursorTo(1);
		Game.press(Game.FIRE);
		Game.waitState(28);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(7);
	}

	@Test
	public void hiddenDuringPlayPausesWithoutCountingTheTime() throws Exception {
		Game.play(1);
		long before = (Long) Game.get("GameCanvas", "pauseOffsetMs");
		// Showing another displayable hides the canvas; pauseStartMs turning positive marks that
		// the hide was seen.
		Display.getDisplay(Game.midlet).setCurrent(new Form("a call"));
		Game.waitFor("the hide", 5000, () -> Game.num("GameCanvas", "pauseStartMs") > 0);
		// Staying hidden for a full second means that pauseOffsetMs must grow by at least 1000.
		Thread.sleep(1000);
		MIDletBridge.getMIDletAccess(Game.midlet).startApp();
		Game.waitState(11);
		assertTrue((Long) Game.get("GameCanvas", "pauseOffsetMs") - before >= 1000);
		Game.press(Game.FIRE);
		Game.waitState(10);
		Game.frames(3);
		int[] screen = Game.screen();
		// Pixel (120, 2) lies in the HUD's top panel, whose colour is 0x303040.
		assertEquals("the HUD panel is drawn again", 0x303040, screen[2 * 176 + 120] & 0xffffff);
	}
}
