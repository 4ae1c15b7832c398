/*
 * Supplies bounded random numbers from GameCanvas.random, and animates one firework burst through
 * launch, then update once per tick and draw. A burst rises 8 px a tick to its top, then its
 * radius grows by 3 a tick until it passes its maximum, and it goes idle again. kind offsets the
 * colour, so bursts launched together can differ.
 */
import javax.microedition.lcdui.Graphics;

/**
 * random numbers, and one firework burst: it rises from the bottom of the screen, opens into a
 * ring of sparks and is idle again. Drawn with the firework animation that actor 49 plays.
 */
public final class RandomHelper {
	boolean idle = true;
	private final int kind;
	private int x;
	private int y;
	private int topY;
	private int radius;
	private int maxRadius;

	RandomHelper(final int kind) {
		this.kind = kind;
	}

	/**
	 * 0..n-1 from GameCanvas.random; n below 1 gives 0.
	 */
	static int nextInt(final int n) {
		if (n <= 0) {
			return 0;
		}
		// >>> 1 clears the sign bit, so % n is never negative.
		return (GameCanvas.random.nextInt() >>> 1) % n;
	}

	/**
	 * x is in quarter pixels and height in units of 4 px above the bottom edge.
	 */
	void launch(final int x, final int height, final boolean big) {
		this.x = x >> 2;
		this.y = 204;
		// Height 20 gives a top of 124, reached after 10 ticks of rising.
		this.topY = 204 - height * 4;
		this.radius = -1;
		this.maxRadius = big ? 40 : 24;
		this.idle = false;
	}

	void update() {
		if (idle) {
			return;
		}
		if (radius < 0) {
			y -= 8;
			if (y <= topY) {
				y = topY;
				radius = 0;
			}
			return;
		}
		radius += 3;
		// A big burst stays open for 14 ticks: 3, 6 ... 42 passes 40.
		if (radius > maxRadius) {
			idle = true;
		}
	}

	/**
	 * rising, a spark (frames 0..3); open, eight sparks (frames 4..7) on a circle. The colour
	 * follows the frame that actor 49 shows.
	 */
	void draw(final Graphics graphics) {
		final Actor shown = GameCanvas.actors[49];
		if (idle || shown.animation == null) {
			return;
		}
		final int colour = ((shown.animation.frames[shown.animId][shown.frame] >> 6 & 0x3FF) + kind) & 3;
		if (radius < 0) {
			shown.animation.draw(0, colour, x, y, false);
			return;
		}
		for (int angle = 0; angle < 256; angle += 32) {
			shown.animation.draw(0, 4 + colour, x + GameCanvas.cosScale(radius, angle), y + GameCanvas.sinScale(radius, angle), false);
		}
	}
}
