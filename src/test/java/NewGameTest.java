/*
 * Starts a new game twice, once for each difficulty choice, and checks the lives each choice gives
 * and that level one loads with its loading bar drawn. Between the two runs it goes through the
 * pause menu back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class NewGameTest {
	@After
	public void end() throws Exception {
		Game.stop();
	}

	@Test
	public void difficultySetsLivesAndLevelOneLoads() throws Exception {
		Game.toMenu(Game.FIRE);
		Game.press(Game.FIRE);
		Game.waitState(21);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(7);
		Game.press(Game.FIRE);
		Game.waitState(21);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		boolean bar = false;
		// While the state is 9 or 21, row 180 of the 176-pixel-wide screen is polled every 5 ms
		// for the bar's green, 0x20c020. The bar therefore has to appear before the state moves
		// on.
		while (Game.state() == 9 || Game.state() == 21) {
			int[] screen = Game.screen();
			for (int x = 0; x < 176; x++) {
				bar |= (screen[180 * 176 + x] & 0xffffff) == 0x20c020;
			}
			Thread.sleep(5);
		}
		assertTrue("the loading bar was drawn", bar);
		assertEquals(10, Game.state());
		// The choice reached with DOWN gives one life. The choice reached with UP in the second
		// run gives 999.
		assertEquals(1, Game.num("Actor", "lives"));
		assertEquals(0, Game.num("GameCanvas", "levelIndex"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(11);
		Game.cursorTo(1);
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(7);
		Game.press(Game.FIRE);
		Game.waitState(21);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitState(10);
		assertEquals(999, Game.num("Actor", "lives"));
	}
}
