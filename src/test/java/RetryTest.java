/*
 * Runs the player out of lives by dropping it into level one's pit again and again. Each lost life
 * returns the player to the last checkpoint. Game over followed by a retry restarts the level with
 * three lives, a score of 0 and the player at its start.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class RetryTest {
	static final int PICKUP = 1, CHECKPOINT = 3;

	@After
	public void end() throws Exception {
		Game.stop();
	}

	/** walks onto the pit of level 1, at column 21, row 6. */
	static void fall() throws Exception {
		// Positions have 8 fraction bits. Column 21, row 6 has its centre at (344, 104), and the
		// sums are worked out before the shift because + binds tighter than <<.
		Game.setField(Game.player(), "posX", 21 * 16 + 8 << 8);
		Game.setField(Game.player(), "posY", 6 * 16 + 8 << 8);
		Game.waitState(29);
	}

	@Test
	public void livesLostReturnToTheCheckpointThenGameOverRestarts() throws Exception {
		Game.play(1);
		Game.teleport(PICKUP, 0, 0);
		Game.teleport(CHECKPOINT, 0, 0);
		int[] checkpoint = { Game.field(Game.player(), "posX"), Game.field(Game.player(), "posY") };
		assertEquals(1, Game.num("Actor", "score"));
		// Starting from three lives, the first two falls leave 2 and then 1, and each continue
		// returns the player to the checkpoint.
		for (int lives = 2; lives > 0; lives--) {
			fall();
			assertEquals(lives, Game.num("Actor", "lives"));
			Game.press(Game.RIGHT_SOFT);
			Game.waitState(10);
			assertEquals(checkpoint[0], Game.field(Game.player(), "posX"));
			assertEquals(checkpoint[1], Game.field(Game.player(), "posY"));
		}
		// The third fall ends the game, and RIGHT_SOFT retries the level from scratch.
		fall();
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(10);
		assertEquals(3, Game.num("Actor", "lives"));
		assertEquals(0, Game.num("Actor", "score"));
		assertEquals(Game.sprite(0)[0], Game.field(Game.player(), "posX") >> 8);
		fall();
		// On the lost-life prompt, LEFT_SOFT leaves for state 7 instead of continuing.
		Game.press(Game.LEFT_SOFT);
		Game.waitState(7);
	}
}
