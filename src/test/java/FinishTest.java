/*
 * Drives the running game through the Game helper to check what reaching a level's exit leads to.
 * The tests cover the fireworks, the result screen and its saved progress, the next level, the
 * state after the last level, and unlocked progress after a restart that keeps the record store.
 * Each test starts its own MIDlet, and @After stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class FinishTest {
	static final int EXIT = 4;

	@After
	public void end() throws Exception {
		Game.stop();
	}

	/**
	 * The bursts belong to the MIDlet's class loader, so their idle field is read through
	 * reflection.
	 */
	static boolean bursting() {
		Object[] bursts = (Object[]) Game.get("GameCanvas", "fireworks");
		for (int i = 0; bursts != null && i < bursts.length; i++) {
			Object burst = bursts[i];
			try {
				java.lang.reflect.Field idle = burst.getClass().getDeclaredField("idle");
				idle.setAccessible(true);
				if (!idle.getBoolean(burst)) {
					return true;
				}
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	@Test
	public void exitShowsFireworksResultsAndLeadsToTheNextLevel() throws Exception {
		Game.play(1);
		Game.teleport(EXIT, 0, 0);
		assertTrue((Boolean) Game.get("GameCanvas", "levelDone"));
		// fireworks can still be null just after the exit, hence the null check before bursting.
		Game.waitFor("level fireworks", 5000, () -> Game.get("GameCanvas", "fireworks") != null && bursting());
		Game.waitState(19);
		assertTrue(Game.num("GameCanvas", "elapsedMs") > 0);
		Game.waitFor("result fireworks", 5000, () -> bursting());
		assertEquals(2, Game.num("GameCanvas", "maxUnlocked"));
		assertEquals(1, Game.num("GameCanvas", "savedLevel"));
		Game.press(Game.FIRE);
		Game.waitState(10);
		assertEquals(1, Game.num("GameCanvas", "levelIndex"));
		assertNotNull(Game.player());
	}

	@Test
	public void lastLevelLeadsToTheCredits() throws Exception {
		Game.toMenu(Game.FIRE);
		Game.unlockAll();
		Game.continueToLevelTwo();
		Game.teleport(EXIT, 0, 0);
		Game.waitState(19);
		assertEquals(0, Game.num("GameCanvas", "levelIndex"));
		Game.press(Game.FIRE);
		Game.waitState(6);
	}

	@Test
	public void progressSurvivesARestart() throws Exception {
		Game.play(1);
		Game.teleport(EXIT, 0, 0);
		Game.waitState(19);
		Game.stop();
		// keepProgress true leaves the saved store in place, so the restart loads the progress
		// written at the result screen.
		Game.start(true);
		Game.waitFor("loading", 20000, () -> Game.num("GameCanvas", "loadProgress") == 100);
		assertEquals(2, Game.num("GameCanvas", "maxUnlocked"));
		assertEquals(1, Game.num("GameCanvas", "savedLevel"));
		assertEquals(3, Game.num("Actor", "lives"));
	}
}
