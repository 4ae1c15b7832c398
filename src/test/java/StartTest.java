import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	@After
	public void end() throws Exception {
		Game.stop();
	}

	@Test
	public void logosLoadingAndSoundQuestion() throws Exception {
		Game.start();
		Game.waitFor("loading", 20000, () -> Game.num("GameCanvas", "loadProgress") == 100);
		Game.waitFor("the sound question", 20000, () -> Game.num("GameCanvas", "stateTicks") > 26);
		assertEquals(0, Game.state());
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(26);
		Game.waitState(7);
	}
}
