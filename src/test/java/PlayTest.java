/*
 * Plays level one through the Game helper and checks the core rules: walls stop the player,
 * pickups raise the score, the camera follows, signs show hints, enemies cost health and lives,
 * checkpoints and the door switch work, the cutscene can be skipped, throws at the target are
 * marked, and the free camera opens and closes. Sprites are reached by kind id through Game.actor
 * and Game.teleport, and tiles are read straight from the tileData layers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
	/**
	 * Kind ids of the sprite records, the same ids MakeResources writes for the letters E, C, S,
	 * T, W and G.
	 */
	static final int ENEMY = 2, CHECKPOINT = 3, SIGN = 5, TRIGGER = 6, SWITCH = 7, TARGET = 9;

	@After
	public void end() throws Exception {
		Game.stop();
	}

	/**
	 * Layers are stored row-major with 30 tiles per row, the width of level one. For example,
	 * column 13, row 5 is index 5 * 30 + 13 = 163.
	 */
	static int tile(int layer, int column, int row) {
		return ((byte[][]) Game.get("GameCanvas", "tileData"))[layer][row * 30 + column];
	}

	@Test
	public void walkingStopsAtWallsPicksUpAndMovesTheCamera() throws Exception {
		Game.play(1);
		// The white-pixel reading of the HUD box at (164, 10) is kept so that it can be compared
		// after the pickup changes the score.
		int digit = Game.white(164, 10, 12, 12);
		Game.hold(Game.RIGHT);
		Game.waitFor("the pickup", 5000, () -> Game.num("Actor", "score") == 1);
		Game.frames(2);
		assertTrue("the HUD shows the new score", digit != Game.white(164, 10, 12, 12));
		// The wall at column 13 starts at x 208, and the player's half-width of 6 stops its centre
		// at 202. The extra frames check that it stays there.
		Game.waitFor("the wall", 20000, () -> Game.field(Game.player(), "posX") >> 8 == 13 * 16 - 6);
		Game.frames(5);
		Game.release(Game.RIGHT);
		assertEquals(13 * 16 - 6, Game.field(Game.player(), "posX") >> 8);
		assertEquals(1, Game.num("Actor", "score"));
		assertEquals(1, Game.num("Actor", "firstTally"));
		assertTrue(Game.num("GameCanvas", "viewX") > 0);
		Game.hold(Game.UP);
		Game.frames(12);
		Game.release(Game.UP);
		// Holding UP for 12 frames reaches the top wall: row 1 starts at y 16, so the centre stops
		// at 22.
		assertEquals(16 + 6, Game.field(Game.player(), "posY") >> 8);
	}

	@Test
	public void signShowsItsHintWhileTouched() throws Exception {
		Game.play(1);
		// Standing on the sign gives hint 0. Teleporting with offsets 0 and 48 takes the player
		// off the sign, and hintIndex goes back to -1.
		Game.teleport(SIGN, 0, 0);
		assertEquals(0, Game.num("GameCanvas", "hintIndex"));
		Game.teleport(SIGN, 0, 48);
		assertEquals(-1, Game.num("GameCanvas", "hintIndex"));
	}

	@Test
	public void enemyHurtsUntilALifeIsLost() throws Exception {
		Game.play(1);
		Object enemy = Game.actor(ENEMY);
		// Game.follow keeps the player on the enemy until the condition holds. One hit takes
		// health from 4 to 3 and starts the screen shake.
		Game.follow(enemy, "a hit", () -> Game.field(Game.player(), "health") == 3);
		assertTrue((Boolean) Game.get("GameCanvas", "shakeActive"));
		// Following until state 24 means the last health point is gone. One of the three lives is
		// lost, and continuing restores health to 4.
		Game.follow(enemy, "the last hit", () -> Game.state() == 24);
		assertEquals(2, Game.num("Actor", "lives"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(10);
		assertEquals(4, Game.field(Game.player(), "health"));
	}

	@Test
	public void checkpointKeepsTheLevelAndSwitchOpensUntilARestore() throws Exception {
		Game.play(1);
		Game.teleport(CHECKPOINT, 0, 0);
		assertTrue(Game.num("GameCanvas", "hintTimer") > 0);
		int[] checkpoint = { Game.field(Game.player(), "posX"), Game.field(Game.player(), "posY") };
		// Level one's first door tile is at column 13, row 5. Using the switch turns its layer-2
		// value from 1 to 0 and the row-6 door tile in layer 1 to 127.
		assertEquals(1, tile(2, 13, 5));
		Game.teleport(SWITCH, 0, 0);
		assertEquals(0, tile(2, 13, 5));
		assertEquals(127, tile(1, 13, 6));
		// With health at 1, the next enemy hit costs a life. The restore after it must undo the
		// door change and put the player back at the checkpoint.
		Game.setField(Game.player(), "health", 1);
		Game.follow(Game.actor(ENEMY), "a lost life", () -> Game.state() == 24);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(10);
		assertEquals(1, tile(2, 13, 5));
		assertEquals(1, tile(1, 13, 6));
		assertEquals(checkpoint[0], Game.field(Game.player(), "posX"));
		assertEquals(checkpoint[1], Game.field(Game.player(), "posY"));
	}

	@Test
	public void cutsceneRunsAndCanBeSkipped() throws Exception {
		Game.play(1);
		Game.teleport(TRIGGER, 0, 0);
		assertEquals(0, Game.num("GameCanvas", "currentGroup"));
		assertTrue((Boolean) Game.get("GameCanvas", "cutscene"));
		int[] start = Game.sprite(TRIGGER);
		assertTrue(((String) Game.get("GameCanvas", "statusText")).startsWith("Hello"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(-1, Game.num("GameCanvas", "currentGroup"));
		assertNull(Game.get("GameCanvas", "statusText"));
		// Skipping jumps to the cutscene's end. The player ends 32 pixels right of and 16 up from
		// the trigger, which is the sum of the two player steps that MakeResources writes into the
		// level's group.
		assertEquals(start[0] + 32, Game.field(Game.player(), "posX") >> 8);
		assertEquals(start[1] - 16, Game.field(Game.player(), "posY") >> 8);
		assertNull("the trigger is done", Game.actor(TRIGGER));
		assertEquals(10, Game.state());
	}

	@Test
	public void targetThrowsMarkHitsAndMisses() throws Exception {
		Game.play(1);
		Game.teleport(TARGET, 0, 0);
		Game.press(Game.FIRE);
		assertTrue((Boolean) Game.get("Actor", "showMarks"));
		assertNotNull(Game.get("GameCanvas", "popupActor"));
		// popupValue swings during the throw. Pressing FIRE within 4 of 192 counts as a hit and
		// records the first mark as 1.
		Game.waitFor("the top of the swing", 10000, () -> Math.abs(Game.num("GameCanvas", "popupValue") - 192) < 4);
		Game.press(Game.FIRE);
		for (int i = 0; i < 2; i++) {
			Game.waitFor("the next throw", 10000, () -> {
				Object popup = Game.get("GameCanvas", "popupActor");
				// Each later press waits for animation 36 with popupValue under 160, well off the
				// top, so both throws miss and are marked -1.
				return popup != null && Game.field(popup, "animId") == 36 && Game.num("GameCanvas", "popupValue") < 160;
			});
			Game.press(Game.FIRE);
		}
		Game.frames(2);
		assertEquals("[1, -1, -1]", java.util.Arrays.toString((int[]) Game.get("Actor", "marks")));
		assertEquals(1, Game.num("Actor", "secondTally"));
		Game.waitFor("the marks to go", 10000, () -> !(Boolean) Game.get("Actor", "showMarks"));
	}

	@Test
	public void freeCameraOpensAndClosesOnNine() throws Exception {
		Game.play(1);
		Game.press('9');
		// Key '9' switches to state -1, where holding RIGHT moves viewX on its own. Pressing '9'
		// again returns to state 10.
		Game.waitState(-1);
		int view = Game.num("GameCanvas", "viewX");
		Game.hold(Game.RIGHT);
		Game.frames(10);
		Game.release(Game.RIGHT);
		assertTrue(Game.num("GameCanvas", "viewX") > view);
		Game.press('9');
		Game.waitState(10);
	}
}
