/*
 * Keeps sprite sheets as palette-indexed pixels and turns them into Images lazily, one per frame
 * and palette, cached in images. load reads the stream; drawFrame builds what it needs in the
 * selected palette; buildImages and allocatePool build ahead of time, the latter within a memory
 * budget. resetPool drops built images so they are rebuilt on the next draw. A different attribute
 * array also drops the cache, since it changes which colours are transparent.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * frames of palette-indexed pixels. Stream: short frame count; byte palette count, byte colour
 * count, then that many ARGB ints per palette (alpha 0 is transparent); per frame byte width,
 * byte height and run-length pixels (byte run length, byte colour index) until the frame is
 * full. Images are built per palette, on demand or for a whole pool at once.
 */
public final class SpriteSheet {
	/**
	 * pool 0 level sheets, 1 tiles, splash and fireworks, 2 font, 3 loading bar.
	 */
	static Vector[] pools = { new Vector(), new Vector(), new Vector(), new Vector() };

	short[] frameSizes;
	private byte[][] pixels;
	private int[][] palettes;
	private Image[][] images;
	private int palette;
	private boolean alpha = true;
	/**
	 * bit 0 of entry c makes colour c transparent; tile layers hand in their attribute bytes.
	 */
	private byte[] attrs;

	void load() throws Exception {
		final int count = GameCanvas.readShort();
		final int paletteCount = GameCanvas.readByte();
		final int colours = GameCanvas.readByte() & 255;
		palettes = new int[paletteCount][colours];
		for (int p = 0; p < paletteCount; ++p) {
			for (int c = 0; c < colours; ++c) {
				palettes[p][c] = GameCanvas.readInt();
			}
		}
		// Width then height per frame: frame f uses entries 2f and 2f+1.
		frameSizes = new short[count * 2];
		pixels = new byte[count][];
		for (int f = 0; f < count; ++f) {
			frameSizes[f * 2] = (short) (GameCanvas.readByte() & 255);
			frameSizes[f * 2 + 1] = (short) (GameCanvas.readByte() & 255);
			final byte[] frame = pixels[f] = new byte[frameSizes[f * 2] * frameSizes[f * 2 + 1]];
			// Runs are read until the frame is full; a run of 0 writes nothing.
			for (int i = 0; i < frame.length;) {
				int run = GameCanvas.readByte() & 255;
				final byte colour = GameCanvas.readByte();
				for (; run > 0; --run) {
					frame[i++] = colour;
				}
			}
		}
	}

	void selectPalette(final int palette) {
		this.palette = palette;
	}

	void buildImages(final boolean alpha, final int palette) {
		// The alpha choice stays with the sheet, so later lazy builds use it too.
		this.alpha = alpha;
		for (int f = 0; f < pixels.length; ++f) {
			image(palette, f);
		}
	}

	void buildImages(final boolean alpha, final int palette, final byte[] attrs) {
		// Images built under other attributes would keep the old transparency, so they are
		// dropped.
		if (this.attrs != attrs) {
			images = null;
		}
		this.attrs = attrs;
		buildImages(alpha, palette);
	}

	/**
	 * the image of frame f in palette p, built when missing; null for an empty frame.
	 */
	private Image image(final int p, final int f) {
		if (images == null) {
			images = new Image[palettes.length][];
		}
		if (images[p] == null) {
			images[p] = new Image[pixels.length];
		}
		// An empty frame is never built and stays null, which drawFrame skips.
		if (images[p][f] == null && pixels[f].length > 0) {
			final int[] argb = new int[pixels[f].length];
			for (int i = 0; i < argb.length; ++i) {
				final int c = pixels[f][i] & 255;
				// The colour index is read unsigned, so palettes of up to 256 colours are
				// reachable.
				argb[i] = attrs != null && c < attrs.length && (attrs[c] & 1) != 0 ? 0 : palettes[p][c];
			}
			images[p][f] = Image.createRGBImage(argb, frameSizes[f * 2], frameSizes[f * 2 + 1], alpha);
		}
		return images[p][f];
	}

	/**
	 * flip 2 mirrors the frame left to right; anchor is a Graphics anchor.
	 */
	void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final int flip, final int anchor) {
		final Image image = image(palette, frame);
		if (image == null) {
			return;
		}
		if ((flip & 2) != 0) {
			graphics.drawRegion(image, 0, 0, frameSizes[frame * 2], frameSizes[frame * 2 + 1], Sprite.TRANS_MIRROR, x, y, anchor);
		}
		else {
			graphics.drawImage(image, x, y, anchor);
		}
	}

	void addToPool(final int pool) {
		if (!SpriteSheet.pools[pool].contains(this)) {
			SpriteSheet.pools[pool].addElement(this);
		}
	}

	/**
	 * drops the built images of every sheet in the pool; empty also forgets the sheets.
	 */
	static void resetPool(final int pool, final boolean empty) {
		for (int i = 0; i < SpriteSheet.pools[pool].size(); ++i) {
			((SpriteSheet) SpriteSheet.pools[pool].elementAt(i)).images = null;
		}
		if (empty) {
			SpriteSheet.pools[pool].removeAllElements();
		}
	}

	/**
	 * builds the images of the pool's sheets in their selected palette while their ARGB size in
	 * KB stays within budget (-1 for no limit). The rest are built frame by frame when drawn.
	 */
	static void allocatePool(final int pool, final int budget) {
		int used = 0;
		for (int i = 0; i < SpriteSheet.pools[pool].size(); ++i) {
			final SpriteSheet sheet = (SpriteSheet) SpriteSheet.pools[pool].elementAt(i);
			int size = 0;
			for (int f = 0; f < sheet.pixels.length; ++f) {
				// 4 bytes per ARGB pixel: three 16x16 frames come to 3072 bytes, counted as 3 KB.
				size += sheet.pixels[f].length * 4;
			}
			// A sheet that does not fit is skipped, but later smaller ones can still fit: with
			// budget 10, sheets of 8, 4 and 2 KB build the first and third.
			if (budget >= 0 && used + (size >> 10) > budget) {
				continue;
			}
			used += size >> 10;
			sheet.buildImages(sheet.alpha, sheet.palette);
		}
	}
}
