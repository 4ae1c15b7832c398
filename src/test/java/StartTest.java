/*
 * Checks start-up and a failed load. The splash images appear, loading runs to 100, and the sound
 * question then accepts an answer. A truncated resource stops loading but not the frame loop; that
 * test copies the built classes to a separate directory, cuts one file short, and starts the game
 * from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	@After
	public void end() throws Exception {
		Game.stop();
	}

	@Test
	public void logosThenLoadingThenSoundQuestion() throws Exception {
		Game.start(false);
		Set<Integer> seen = new HashSet<>();
		// For the first 25 ticks, the centre pixels of rows 102 and 164 are sampled every 20 ms.
		// The three colours checked are the ones MakeResources gives its start-up PNGs.
		while (Game.num("GameCanvas", "stateTicks") < 25) {
			int[] screen = Game.screen();
			seen.add(screen[102 * 176 + 88] & 0xffffff);
			seen.add(screen[164 * 176 + 88] & 0xffffff);
			Thread.sleep(20);
		}
		assertTrue("bbox, logo and ubi shown: " + seen, seen.contains(0x20a020) && seen.contains(0xff9020) && seen.contains(0x9040c0));
		Game.waitFor("loading", 20000, () -> Game.num("GameCanvas", "loadProgress") == 100);
		Game.frames(3);
		// UP does nothing on the sound question, so the state stays 0. LEFT_SOFT answers no, which
		// turns soundOn off.
		Game.press(Game.UP);
		assertEquals(0, Game.state());
		Game.press(Game.LEFT_SOFT);
		assertFalse((Boolean) Game.get("GameCanvas", "soundOn"));
		Game.waitState(26);
	}

	@Test
	public void aCutResourceStopsTheLoadingButNotTheFrames() throws Exception {
		File classes = new File("target/cut-aa");
		classes.mkdirs();
		for (File file : new File("target/classes").listFiles()) {
			Files.copy(file.toPath(), new File(classes, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Only the first 40 bytes of the animation chunk file aa are kept, so loading fails
		// partway through.
		Files.write(new File(classes, "aa").toPath(), Arrays.copyOf(Files.readAllBytes(new File(classes, "aa").toPath()), 40));
		Game.start(false, classes.getPath());
		Game.waitFor("frames after the failing step", 20000, () -> Game.num("GameCanvas", "stateTicks") > 10);
		// Frames keep counting past 10 even though loadProgress never reaches 100.
		assertTrue(Game.num("GameCanvas", "loadProgress") < 100);
	}
}
