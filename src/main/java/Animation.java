/*
 * Holds an animation set read from the resource stream and draws one frame at a time by laying
 * that frame's parts from a SpriteSheet onto GameCanvas.frameGraphics. load must run first and
 * reads the stream in the order given below. draw then uses the sheet named by sheetIndex and
 * applies the shared static clip when clipEnabled is set. Actors keep their own animation id and
 * frame index, and pass draw the frame number taken from a frame word.
 */
import javax.microedition.lcdui.Graphics;

/**
 * frames made of sheet frames, and animations made of frames. Stream: byte sheet index; short
 * frame count, per frame a byte part count and per part short sheet frame, short dx, short dy,
 * byte flip; byte animation count, per animation a byte frame count and that many frame words
 * (bits 6..15 the frame, bits 0..5 its duration in ticks).
 */
public final class Animation {
	static boolean clipEnabled;
	static int clipX;
	static int clipY;
	static int clipRight;
	static int clipBottom;

	int sheetIndex;
	byte[] frameCounts;
	short[][] frames;
	private short[][] parts;

	void load() throws Exception {
		sheetIndex = GameCanvas.readByte();
		parts = new short[GameCanvas.readShort()][];
		// parts[f] holds four shorts per part: sheet frame, dx, dy and flip.
		for (int f = 0; f < parts.length; ++f) {
			parts[f] = new short[GameCanvas.readByte() * 4];
			for (int i = 0; i < parts[f].length; i += 4) {
				parts[f][i] = GameCanvas.readShort();
				parts[f][i + 1] = GameCanvas.readShort();
				parts[f][i + 2] = GameCanvas.readShort();
				parts[f][i + 3] = GameCanvas.readByte();
			}
		}
		final int count = GameCanvas.readByte();
		frameCounts = new byte[count];
		frames = new short[count][];
		for (int a = 0; a < count; ++a) {
			frameCounts[a] = GameCanvas.readByte();
			frames[a] = new short[frameCounts[a]];
			for (int i = 0; i < frameCounts[a]; ++i) {
				frames[a][i] = GameCanvas.readShort();
			}
		}
	}

	/**
	 * draws frame at (x, y) on frameGraphics: on the screen for space 0, in the world (less
	 * viewX and viewY) for space 1. Flip mirrors the parts around x.
	 */
	void draw(final int space, final int frame, int x, int y, final boolean flip) {
		final SpriteSheet sheet = GameCanvas.sprites[sheetIndex];
		final Graphics graphics = GameCanvas.frameGraphics;
		if (Animation.clipEnabled) {
			graphics.setClip(Animation.clipX, Animation.clipY, Animation.clipRight - Animation.clipX, Animation.clipBottom - Animation.clipY);
		}
		if (space != 0) {
			x -= GameCanvas.viewX;
			y -= GameCanvas.viewY;
		}
		final short[] part = parts[frame];
		for (int i = 0; i < part.length; i += 4) {
			int dx = part[i + 1];
			if (flip) {
				// Mirroring reverses the part's span around x: dx 3 on a 10-wide frame becomes
				// -13, covering -13..-3 instead of 3..13.
				dx = -dx - sheet.frameSizes[part[i] * 2];
			}
			// A part stored flipped is drawn unflipped when the whole frame is mirrored.
			sheet.drawFrame(graphics, part[i], x + dx, y + part[i + 2], (part[i + 3] != 0) != flip ? 2 : 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
