/*
 * Ties the MIDlet lifecycle to one shared GameCanvas: the first start builds and shows it, pausing
 * hides it, and destroying sets the flag the game loop watches.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * the MIDlet: creates the GameCanvas once and starts it; later starts only show it again.
 */
public final class GloftOPSS extends MIDlet {
	static GloftOPSS instance;
	static GameCanvas canvas;

	public GloftOPSS() {
		GloftOPSS.instance = this;
	}

	protected void startApp() {
		// The canvas is static, so a start after a pause reuses it instead of building a second
		// game.
		if (GloftOPSS.canvas == null) {
			GloftOPSS.canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(GloftOPSS.canvas);
			GloftOPSS.canvas.startGame();
			return;
		}
		Display.getDisplay(this).setCurrent(GloftOPSS.canvas);
	}

	/**
	 * leaving the screen makes the canvas hide, which keeps the pause time and frees images.
	 */
	protected void pauseApp() {
		Display.getDisplay(this).setCurrent(null);
	}

	/**
	 * the serial loop sees the flag on its next pass and ends.
	 */
	protected void destroyApp(final boolean unconditional) {
		GameCanvas.exiting = true;
	}
}
