/*
 * Builds every resource file the game reads and writes them into the directory given as the first
 * argument. Art is assembled in Sheet, which holds palettes and run-length encoded frames, and in
 * Anim, which holds frames made of positioned sheet frames plus animations of frame words. Levels
 * come from ASCII maps in Level. main encodes everything with the big-endian Out stream and groups
 * related blobs with chunks(). Chunk order and frame indices matter, because the tests look things
 * up by slot and index, so an entry inserted in the middle shifts every later one.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder resources: flat colour art, a font drawn from a system font, two
 * small levels, plain English texts and silent sounds. Run: java tools/MakeResources.java
 * src/main/resources
 */
public class MakeResources {
	/**
	 * Glyph order of the font: frame i of each font drawn in font() is character i, so inserting a
	 * character shifts every later frame.
	 */
	static final String GLYPHS = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1";
	/**
	 * Number of kinds; every per-kind row in /c is this many bytes long.
	 */
	static final int KINDS = 56;
	/**
	 * Kind ids, written as the first byte of each sprite record and used as column indices into
	 * the per-kind rows.
	 */
	static final int PLAYER = 0, PICKUP = 1, ENEMY = 2, CHECKPOINT = 3, EXIT = 4, SIGN = 5, TRIGGER = 6, SWITCH = 7, TARGET = 9, POPUP = 26;
	/**
	 * Output directory, which main sets before any write.
	 */
	static File dir;

	/** a growing big-endian byte stream. */
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		/**
		 * Chainable writers. b keeps only the low 8 bits and s the low 16, so -1 comes out as 0xff
		 * or 0xffff.
		 */
		Out b(int v) throws IOException {
			writeByte(v);
			return this;
		}

		Out s(int v) throws IOException {
			writeShort(v);
			return this;
		}
	}

	/** a sheet: palettes of ARGB colours and frames of colour indices. */
	static class Sheet {
		/**
		 * Each frame's {w, h} and its pixel array are kept at the same index.
		 */
		List<int[]> palettes = new ArrayList<>();
		List<int[]> frames = new ArrayList<>();
		List<byte[]> pixels = new ArrayList<>();

		Sheet(int[]... palettes) {
			for (int[] p : palettes) {
				this.palettes.add(p);
			}
		}

		int frame(int w, int h, byte[] px) {
			frames.add(new int[] { w, h });
			pixels.add(px);
			return frames.size() - 1;
		}

		int box(int w, int h, int colour) {
			byte[] px = new byte[w * h];
			java.util.Arrays.fill(px, (byte) colour);
			return frame(w, h, px);
		}

		/** a box of one colour with a border (and an "eye" column) of another. */
		int framed(int w, int h, int fill, int border, boolean eye) {
			byte[] px = new byte[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// The eye is a short column at x = w - 3, rows 3 to 5, which is x 9 on a
					// 12-wide frame.
					boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1 || eye && x == w - 3 && y > 2 && y < 6;
					px[y * w + x] = (byte) (edge ? border : fill);
				}
			}
			return frame(w, h, px);
		}

		byte[] encode() throws IOException {
			Out o = new Out();
			// Header: short frame count, byte palette count, then the colours per palette taken
			// from the first palette, so every palette must be that long. Each colour follows as a
			// 4-byte ARGB int.
			o.s(frames.size()).b(palettes.size()).b(palettes.get(0).length);
			for (int[] p : palettes) {
				for (int c : p) {
					o.writeInt(c);
				}
			}
			for (int f = 0; f < frames.size(); f++) {
				o.b(frames.get(f)[0]).b(frames.get(f)[1]);
				byte[] px = pixels.get(f);
				// Pixels are written as (run, index) pairs in row order, with runs capped at 255
				// to fit a byte. For example, 1,1,1,2 becomes (3,1),(1,2), and the 176×28 HUD
				// panel becomes 19 runs of 255 plus one of 83.
				for (int i = 0; i < px.length;) {
					int run = 1;
					while (i + run < px.length && run < 255 && px[i + run] == px[i]) {
						run++;
					}
					o.b(run).b(px[i]);
					i += run;
				}
			}
			return o.bytes();
		}
	}

	/** an animation: frames of {sheet frame, dx, dy, flip} parts, and frame-word lists. */
	static class Anim {
		/**
		 * Slot of the sheet that the parts' frame numbers refer to; it is written first in the
		 * encoding.
		 */
		int sheet;
		List<int[]> frames = new ArrayList<>();
		List<int[]> anims = new ArrayList<>();

		Anim(int sheet) {
			this.sheet = sheet;
		}

		int frame(int... parts) {
			frames.add(parts);
			return frames.size() - 1;
		}

		/**
		 * Puts a frame at a fixed index and pads any gap with empty frames, which encode as zero
		 * parts.
		 */
		void set(int index, int... parts) {
			while (frames.size() <= index) {
				frames.add(new int[0]);
			}
			frames.set(index, parts);
		}

		/** frame ids, each shown for the given ticks. */
		void anim(int index, int ticks, int... ids) {
			// Missing animations are filled with {0}, a single word meaning frame 0 for 0 ticks.
			while (anims.size() <= index) {
				anims.add(new int[] { 0 });
			}
			int[] words = new int[ids.length];
			for (int i = 0; i < ids.length; i++) {
				// Word = frame id shifted left 6, plus ticks, so ticks must be under 64. Frame 1
				// for 4 ticks gives 68.
				words[i] = ids[i] << 6 | ticks;
			}
			anims.set(index, words);
		}

		byte[] encode() throws IOException {
			Out o = new Out();
			// Layout: byte sheet and short frame count; per frame a byte part count, and per part
			// short frame, short dx, short dy and byte flip. Then comes a byte animation count,
			// and per animation a byte word count and short words. Because part, animation and
			// word counts are bytes, each is limited to 255.
			o.b(sheet).s(frames.size());
			for (int[] parts : frames) {
				o.b(parts.length / 4);
				for (int i = 0; i < parts.length; i += 4) {
					o.s(parts[i]).s(parts[i + 1]).s(parts[i + 2]).b(parts[i + 3]);
				}
			}
			o.b(anims.size());
			for (int[] words : anims) {
				o.b(words.length);
				for (int w : words) {
					o.s(w);
				}
			}
			return o.bytes();
		}
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
			f.write(data);
		}
	}

	/** short count, count int end offsets, then the chunks. */
	static byte[] chunks(List<byte[]> parts) throws IOException {
		Out o = new Out();
		o.s(parts.size());
		// Offsets are cumulative end positions: parts of 3 and 5 bytes give 3 and 8, so chunk i
		// runs from the previous end to its own.
		int end = 0;
		for (byte[] p : parts) {
			end += p.length;
			o.writeInt(end);
		}
		for (byte[] p : parts) {
			o.write(p);
		}
		return o.bytes();
	}

	/** a bank chunk: a 0 byte, then a sheet. */
	static byte[] bank(Sheet s) throws IOException {
		Out o = new Out();
		o.b(0).write(s.encode());
		return o.bytes();
	}

	/** a sheet frame centred on the position. */
	static int[] centred(Sheet s, int f) {
		// The offsets are minus half the size, so a 12 by 12 frame is drawn from (-6, -6). Integer
		// division gives -2 for a size of 5.
		return new int[] { f, -s.frames.get(f)[0] / 2, -s.frames.get(f)[1] / 2, 0 };
	}

	/** pads words into lines of exactly n characters, as the game cuts text every n. */
	static String wrap(String text, int n) {
		StringBuilder all = new StringBuilder();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			// A word that would push the line past n closes it. The closed line is padded to
			// exactly n, so the cut every n falls between words. For example, wrap("Do you want
			// sound?", 11) gives "Do you want" (already 11) followed by "sound?". A word longer
			// than n stays whole on its own overlong line, and the last line is never padded.
			if (line.length() > 0 && line.length() + 1 + word.length() > n) {
				while (line.length() < n) {
					line.append(' ');
				}
				all.append(line);
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
		}
		return all.append(line).toString();
	}

	/**
	 * Short count, then each string as written by writeUTF: a 2-byte length followed by modified
	 * UTF-8.
	 */
	static byte[] texts(String... lines) throws IOException {
		Out o = new Out();
		o.s(lines.length);
		for (String s : lines) {
			o.writeUTF(s);
		}
		return o.bytes();
	}

	/** glyphs drawn from a system font; '$' and '~' are the menu arrows. */
	static Sheet font() {
		// Four palettes, each a transparent index 0 plus one ink colour (white, black, red or
		// green), so the same glyph frames can be drawn in four colours.
		Sheet s = new Sheet(new int[] { 0, 0xffffffff }, new int[] { 0, 0xff000000 }, new int[] { 0, 0xffff0000 },
				new int[] { 0, 0xff00ff00 });
		Font[] fonts = { new Font("DejaVu Sans", Font.BOLD, 10), new Font("DejaVu Sans", Font.PLAIN, 10) };
		// Bold glyphs come first and plain ones second, so plain glyph i is frame GLYPHS.length()
		// + i.
		for (Font font : fonts) {
			for (int i = 0; i < GLYPHS.length(); i++) {
				char c = GLYPHS.charAt(i);
				c = c == '$' ? '<' : c == '~' ? '>' : c;
				glyph(s, font, c, 12);
			}
		}
		return s;
	}

	static int glyph(Sheet s, Font font, char c, int h) {
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = probe.createGraphics();
		g.setFont(font);
		// The width comes from the font metrics but is at least 2 pixels, and at least 4 for a
		// space, so narrow or zero-width characters still get a usable frame.
		int w = Math.max(c == ' ' ? 4 : 2, g.getFontMetrics().charWidth(c));
		g.dispose();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		g = img.createGraphics();
		// With antialiasing off and alpha above 100 counted as ink, every pixel becomes palette
		// index 1 or the transparent 0.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(Color.WHITE);
		// drawString places the baseline at h - 3, leaving three rows below it.
		g.drawString(String.valueOf(c), 0, h - 3);
		g.dispose();
		byte[] px = new byte[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				px[y * w + x] = (byte) ((img.getRGB(x, y) >>> 24) > 100 ? 1 : 0);
			}
		}
		return s.frame(w, h, px);
	}

	/**
	 * Writes a solid-colour RGB PNG. colour is 0xRRGGBB, and any alpha bits are ignored by
	 * TYPE_INT_RGB.
	 */
	static void png(String name, int w, int h, int colour) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(colour));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ImageIO.write(img, "png", new File(dir, name));
	}

	/**
	 * A minimal Standard MIDI File: a header chunk of length 6, format 0, one track, 96 ticks per
	 * quarter note.
	 */
	static byte[] midi() throws IOException {
		Out o = new Out();
		o.writeBytes("MThd");
		o.writeInt(6);
		o.s(0).s(1).s(96);
		// Events: note-on for key 60 with velocity 0 at time 0, note-off 0x60 = 96 ticks later,
		// then the end-of-track meta event. Velocity 0 keeps the track silent.
		byte[] track = { 0, (byte) 0x90, 60, 0, 0x60, (byte) 0x80, 60, 0, 0, (byte) 0xff, 0x2f, 0 };
		o.writeBytes("MTrk");
		o.writeInt(track.length);
		o.write(track);
		return o.bytes();
	}

	/**
	 * A RIFF WAVE clip of 400 samples at 8000 Hz, lasting 50 ms. 36 + samples is the RIFF size
	 * counted after its own 8-byte header.
	 */
	static byte[] wav() throws IOException {
		int samples = 400;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write("RIFF".getBytes());
		le(b, 36 + samples, 4);
		b.write("WAVEfmt ".getBytes());
		le(b, 16, 4);
		// PCM format 1, one channel, then sample rate, byte rate (the rate times 1 byte), block
		// align 1 and 8 bits per sample.
		le(b, 1, 2);
		le(b, 1, 2);
		le(b, 8000, 4);
		le(b, 8000, 4);
		le(b, 1, 2);
		le(b, 8, 2);
		b.write("data".getBytes());
		le(b, samples, 4);
		// 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
		for (int i = 0; i < samples; i++) {
			b.write(0x80);
		}
		return b.toByteArray();
	}

	/**
	 * Little-endian, as WAVE requires, unlike Out: writes the low n bytes of v, lowest first.
	 * ByteArrayOutputStream.write keeps only the low 8 bits of each value.
	 */
	static void le(ByteArrayOutputStream b, int v, int n) {
		for (int i = 0; i < n; i++) {
			b.write(v >> (8 * i));
		}
	}

	/** one byte, then the clip. */
	static byte[] track(byte[] clip) {
		// The added first byte stays 0.
		byte[] t = new byte[clip.length + 1];
		System.arraycopy(clip, 0, t, 1, clip.length);
		return t;
	}

	/**
	 * a level map: '#' wall, 'D' door, 'O' pit, anything else floor; letters place sprites:
	 * P player, $ pickup, E enemy, C checkpoint, X exit, S sign, T trigger, W switch, G target.
	 */
	static class Level {
		String[] rows;
		Out records = new Out();
		/**
		 * Number of records written so far, which is also the index of the next record; triggerId
		 * and playerId keep those records' indices, or -1 if the map has none.
		 */
		int count;
		int triggerId = -1;
		int playerId = -1;
		/**
		 * First door tile found in row-major order, plus the total number of D tiles; the switch
		 * record carries all three. For level one this gives column 13, row 5 and a count of 2.
		 */
		int doorColumn, doorRow, doorCount;

		Level(String... rows) {
			this.rows = rows;
			for (int r = 0; r < rows.length; r++) {
				for (int c = 0; c < rows[r].length(); c++) {
					if (rows[r].charAt(c) == 'D') {
						if (doorCount == 0) {
							doorColumn = c;
							doorRow = r;
						}
						doorCount++;
					}
				}
			}
		}

		byte[] map() throws IOException {
			// The width comes from the first row, so every row must be that long, or charAt fails.
			int w = rows[0].length(), h = rows.length;
			Out o = new Out();
			// Three layers, each written as: byte (1 for layer 1), short width, short height,
			// row-major tile bytes, then 16 attribute bytes whose first byte is set for layer 1.
			o.b(3);
			for (int layer = 0; layer < 3; layer++) {
				o.b(layer == 1 ? 1 : 0).s(w).s(h);
				for (int r = 0; r < h; r++) {
					for (int c = 0; c < w; c++) {
						char ch = rows[r].charAt(c);
						int v;
						if (layer == 0) {
							// Layer 0 alternates floor tiles 0 and 1 by the parity of r + c and
							// uses 2 for a pit, matching the three frames of l0.
							v = ch == 'O' ? 2 : (r + c) % 2;
						} else if (layer == 1) {
							// Layer 1: wall 0 and door 1, which are the two frames of l1; every
							// other tile is 127.
							v = ch == '#' ? 0 : ch == 'D' ? 1 : 127;
						} else {
							// Layer 2: 1 for walls and doors, 2 for pits, 0 elsewhere. PlayTest
							// sees the door's 1 become 0 once the switch is used.
							v = ch == '#' || ch == 'D' ? 1 : ch == 'O' ? 2 : 0;
						}
						o.b(v);
					}
				}
				byte[] attrs = new byte[16];
				attrs[0] = (byte) (layer == 1 ? 1 : 0);
				o.write(attrs);
			}
			return o.bytes();
		}

		void sprites() throws IOException {
			// Parallel tables indexed by the position of the map letter: kind id, animation, and
			// half the size of the sprite's box.
			String kinds = "P$ECXSTWG";
			int[] ids = { PLAYER, PICKUP, ENEMY, CHECKPOINT, EXIT, SIGN, TRIGGER, SWITCH, TARGET };
			int[] anims = { 0, 2, 3, 4, 0, 7, 8, 9, 11 };
			int[] half = { 6, 4, 6, 6, 8, 6, 6, 6, 8 };
			for (int r = 0; r < rows.length; r++) {
				for (int c = 0; c < rows[r].length(); c++) {
					int k = kinds.indexOf(rows[r].charAt(c));
					if (k < 0) {
						continue;
					}
					// Sprites sit at the centre of their cell, so column 2, row 2 gives (40, 40).
					int x = c * 16 + 8, y = r * 16 + 8;
					int flags = ids[k] == PLAYER ? 0x4 | 0x8 : 0x8;
					// Record: byte kind, byte flags, short x, short y, byte animation, then the
					// box as four shorts. A player at (40, 40) with half 6 gets 34, 34, 46, 46.
					records.b(ids[k]).b(flags).s(x).s(y).b(anims[k]);
					records.s(x - half[k]).s(y - half[k]).s(x + half[k]).s(y + half[k]);
					// Kind-specific tails: a short 0 for signs and triggers, and the door's
					// column, row and count for switches. triggerId and playerId keep the index of
					// their record.
					if (ids[k] == SIGN) {
						records.s(0);
					} else if (ids[k] == TRIGGER) {
						records.s(0);
						triggerId = count;
					} else if (ids[k] == SWITCH) {
						records.s(doorColumn).s(doorRow).s(doorCount);
					} else if (ids[k] == PLAYER) {
						playerId = count;
					}
					count++;
				}
			}
		}

		/** a level chunk of /s: header, records and one group of trigger and player. */
		byte[] chunk(int textChunk) throws IOException {
			// sprites() appends to records and count without resetting them, so chunk is called
			// only once per Level.
			sprites();
			byte[] recs = records.bytes();
			Out o = new Out();
			// Header: short width, short height, byte text chunk index, short record count, then
			// the records' byte length as an int.
			o.s(rows[0].length()).s(rows.length).b(textChunk).s(count);
			o.writeInt(recs.length);
			o.write(recs);
			// One group of two members, the trigger and then the player, each followed by two
			// steps. The player's steps move it by (32, 0) and then (0, -16), the end offset from
			// the trigger that PlayTest expects after a skip.
			o.b(1);
			o.s(50).b(2);
			o.s(triggerId).b(2);
			o.b(0).b(20).s(0).s(0).b(-1).b(1);
			o.b(22).b(20).s(0).s(0).b(-1).b(2);
			o.s(playerId).b(2);
			o.b(0).b(20).s(32).s(0).b(1).b(-1);
			o.b(22).b(20).s(0).s(-16).b(0).b(-1);
			return o.bytes();
		}
	}

	public static void main(String[] args) throws IOException {
		// Falls back to src/main/resources when no directory is given.
		dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();

		// HUD and marks (global slot 0)
		Sheet hud = new Sheet(new int[] { 0, 0xff303040, 0xffff9020, 0xff9040c0, 0xffe02020, 0xffffffff, 0xffffe000,
				0xff20c020 });
		// HUD frames in order: 0 the 176×28 panel, 1 to 3 framed icons, 4 to 13 the digits 0 to 9,
		// 14 a small yellow box, 15 the infinity glyph, 16 a white outline, and 17 and 18 small
		// green and red boxes. hudAnim refers to these numbers.
		hud.box(176, 28, 1);
		hud.framed(20, 20, 2, 5, false);
		hud.framed(20, 20, 3, 5, false);
		hud.framed(10, 10, 4, 5, false);
		Font bold = new Font("DejaVu Sans", Font.BOLD, 11);
		for (char d = '0'; d <= '9'; d++) {
			// Each digit is recoloured from the glyph's index 1 to index 5, which is white.
			int f = glyph(hud, bold, d, 12);
			recolour(hud, f, 5);
		}
		hud.box(8, 8, 6);
		recolour(hud, glyph(hud, bold, '\u221e', 12), 5);
		hud.framed(16, 16, 0, 5, false);
		hud.box(10, 10, 7);
		hud.box(10, 10, 4);
		Anim hudAnim = new Anim(0);
		// hudAnim frames sit at fixed indices, and set pads the gaps (4, 16, 18 to 61 and 63 to
		// 71) with empty frames. Digit d is frame 5 + d, drawn 6 pixels down.
		hudAnim.set(0, 1, 4, 4, 0);
		hudAnim.set(1, 2, 4, 4, 0);
		// Frame 2 draws the panel 96 pixels left of its anchor, and animation 0 shows it for one
		// tick.
		hudAnim.set(2, 0, -96, 0, 0);
		hudAnim.set(3, 3, 0, 0, 0);
		for (int d = 0; d < 10; d++) {
			hudAnim.set(5 + d, 4 + d, 0, 6, 0);
		}
		hudAnim.set(15, 14, 0, 0, 0);
		hudAnim.set(17, 15, 0, 6, 0);
		hudAnim.set(62, 16, 0, 0, 0);
		hudAnim.set(72, 17, 3, 3, 0);
		hudAnim.set(73, 18, 3, 3, 0);
		hudAnim.anim(0, 1, 2);

		// actors (global slot 1): one colour per kind
		Sheet actors = new Sheet(new int[] { 0, 0xff2050ff, 0xff6090ff, 0xffffe000, 0xffe02020, 0xff808080, 0xff20c020,
				0xff906030, 0xffe020e0, 0xffff8000, 0xffa0ff40, 0xff20e0e0, 0xffffffff, 0xff000000 });
		// For each kind id a: width, height and fill index. The zero entry at TRIGGER, 6, gets no
		// frame, so frame 6 is padded empty and animation 6 is padded as {0}.
		int[][] look = { { 12, 12, 1 }, { 12, 12, 2 }, { 8, 8, 3 }, { 12, 12, 4 }, { 12, 12, 5 }, { 12, 12, 6 },
				{ 0, 0, 0 }, { 12, 12, 7 }, { 12, 12, 8 }, { 12, 12, 9 }, { 12, 12, 10 }, { 16, 16, 11 } };
		Anim actorAnim = new Anim(1);
		for (int a = 0; a < look.length; a++) {
			if (look[a][0] == 0) {
				continue;
			}
			// Every actor gets a black border, index 13, and kinds 0 to 3 also get the eye column.
			int f = actors.framed(look[a][0], look[a][1], look[a][2], 13, a <= 3);
			actorAnim.set(a, centred(actors, f));
			actorAnim.anim(a, 4, a);
		}
		// Animation 1 is replaced so that it alternates frames 0 and 1, four ticks each.
		actorAnim.anim(1, 4, 0, 1);
		// Three shrinking yellow boxes form the thrown ball. Animation 36, which PlayTest waits
		// for, holds the full ball, and animation 23 steps through frames 20, 21 and 22, two ticks
		// each.
		int ball = actors.box(10, 10, 3);
		int small = actors.box(6, 6, 3);
		int dot = actors.box(2, 2, 3);
		actorAnim.set(20, centred(actors, ball));
		actorAnim.set(21, centred(actors, small));
		actorAnim.set(22, centred(actors, dot));
		actorAnim.anim(36, 1, 20);
		actorAnim.anim(23, 2, 20, 21, 22);

		// Global banks: ia holds the image sheets for slots 0 and 1, and aa holds their animations
		// in the same order. StartTest cuts aa short to make loading fail.
		write("ia", chunks(List.of(bank(hud), bank(actors))));
		write("aa", chunks(List.of(hudAnim.encode(), actorAnim.encode())));

		// per-level banks: slot 2 level fireworks, slot 3 the exit
		Sheet levelSparks = sparks(0xffff4040, 0xffffff40, 0xff40ff40, 0xff40c0ff);
		// Per-level slots 2 and 3. RulesTest expects level index 1 to skip slot 2 and load slot 3,
		// as chosen by the masks in /c.
		Sheet exit = new Sheet(new int[] { 0, 0xfff0f0f0, 0xffc09000 });
		int door = exit.framed(16, 16, 1, 2, false);
		Anim exitAnim = new Anim(3);
		exitAnim.set(0, centred(exit, door));
		exitAnim.anim(0, 4, 0);
		write("ib", chunks(List.of(bank(levelSparks), bank(exit))));
		write("ab", chunks(List.of(fireworks(2).encode(), exitAnim.encode())));

		// splash, fireworks, loading bar
		Sheet splash = new Sheet(new int[] { 0, 0xff206070, 0xffe0b030, 0xff402050 });
		splash.box(176, 204, 1);
		splash.framed(120, 24, 2, 3, false);
		splash.box(176, 204, 3);
		Anim splashAnim = new Anim(0);
		splashAnim.set(0, 0, -88, -102, 0);
		// The banner slides down 3 pixels per frame: frame k has y = -126 + 3k, from -123 at k = 1
		// to -90 at k = 12. Frame 13 holds it at -90.
		for (int k = 1; k <= 12; k++) {
			splashAnim.set(k, 0, -88, -102, 0, 1, -60, -126 + 3 * k, 0);
		}
		splashAnim.set(13, 0, -88, -102, 0, 1, -60, -90, 0);
		splashAnim.set(14, 2, -88, -102, 0);
		splashAnim.anim(0, 1, 0);
		splashAnim.anim(1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
		splashAnim.anim(2, 1, 0);
		splashAnim.anim(3, 1, 13);
		splashAnim.anim(4, 1, 14);
		write("splash.gli", splash.encode());
		write("splash.anim", splashAnim.encode());
		write("firework.gli", sparks(0xffffffff, 0xffff8080, 0xff80ff80, 0xff8080ff).encode());
		write("firework.anim", fireworks(0).encode());
		Sheet bar = new Sheet(new int[] { 0, 0xff20c020, 0xffffffff });
		bar.box(8, 6, 1);
		bar.box(8, 6, 2);
		Anim barAnim = new Anim(0);
		// Both bar frames are drawn 3 pixels up to centre their 6-pixel height, and animation 0
		// alternates green and white. NewGameTest looks for the green on row 180.
		barAnim.set(0, 0, 0, -3, 0);
		barAnim.set(1, 1, 0, -3, 0);
		barAnim.anim(0, 1, 0, 1);
		write("loading_bar.gli", bar.encode());
		write("loading_bar.anim", barAnim.encode());
		write("font.gli", font().encode());

		// tile sets: 0 floor (grass, grass, pit), 1 walls (wall, door); palette 1 for level 2
		Sheet floor = new Sheet(new int[] { 0, 0xff40a040, 0xff50b050, 0xff101010 },
				new int[] { 0, 0xffc0c0d0, 0xffd0d0e0, 0xff101030 });
		floor.box(16, 16, 1);
		floor.box(16, 16, 2);
		floor.box(16, 16, 3);
		Sheet walls = new Sheet(new int[] { 0xff000000, 0xff806040, 0xff604020, 0xff9090a0 },
				new int[] { 0xff000000, 0xff6070a0, 0xff405080, 0xffa0a0b0 });
		walls.framed(16, 16, 1, 2, false);
		// A 16×16 door frame: index 3 on columns 0, 4, 8 and 12 and on the top and bottom rows,
		// index 0 elsewhere, which is opaque black in these palettes.
		byte[] bars = new byte[256];
		for (int i = 0; i < 256; i++) {
			bars[i] = (byte) ((i % 16) % 4 == 0 || i < 16 || i >= 240 ? 3 : 0);
		}
		walls.frame(16, 16, bars);
		Out l0 = new Out();
		// Tile sets start with the same leading 0 byte that bank() writes.
		l0.b(0).write(floor.encode());
		write("l0", l0.bytes());
		Out l1 = new Out();
		l1.b(0).write(walls.encode());
		write("l1", l1.bytes());

		// Level one is 30 tiles wide, the row length PlayTest's tile lookup uses. Its D tiles at
		// column 13 are the door that W opens.
		Level one = new Level(
				"##############################",
				"#............#...............#",
				"#.P..$..S....#.........X.....#",
				"#............#...............#",
				"#............#...............#",
				"#.....C......D...............#",
				"#............D.......OO......#",
				"#............#.......OO......#",
				"#..E.........#...............#",
				"#............#...............#",
				"#.....T......#.........G.....#",
				"#............#...............#",
				"#..W.........#...............#",
				"#............#...............#",
				"#............#..$............#",
				"##############################");
		Level two = new Level(
				"########################",
				"#..........#...........#",
				"#.P..S.....#.......X...#",
				"#..........D...........#",
				"#..C...$...D....OO.....#",
				"#..........#....OO.....#",
				"#..E.......#...........#",
				"#..........#......G....#",
				"#....T.....#...........#",
				"#..W.......#...........#",
				"#..........#....$......#",
				"#..........#...........#",
				"#..........#...........#",
				"########################");
		write("m0", one.map());
		write("m1", two.map());
		// Maps go to m0 and m1. Each level chunk names its text chunk in t: 1 for level one, 2 for
		// level two.
		write("s", chunks(List.of(one.chunk(1), two.chunk(2))));

		// /c: per-kind tables, level list, masks, ease and trigonometry tables
		Out c = new Out();
		// Byte count of kinds, then five rows with one byte per kind, indexed by kind id, then one
		// int per kind.
		c.b(KINDS);
		byte[][] rows = new byte[5][KINDS];
		rows[0][SIGN] = 1;
		rows[0][TRIGGER] = 1;
		rows[0][SWITCH] = 3;
		for (int k = 0; k < KINDS; k++) {
			// Rows 1 and 2 default to 1 and 5 for every kind before the exceptions below.
			rows[1][k] = 1;
			rows[2][k] = 5;
		}
		rows[1][8] = 0;
		rows[1][38] = 0;
		rows[1][50] = 2;
		rows[1][EXIT] = 3;
		rows[2][PLAYER] = 10;
		rows[2][ENEMY] = 8;
		rows[2][EXIT] = 2;
		rows[3][PLAYER] = 4;
		rows[4][PLAYER] = 3;
		rows[4][ENEMY] = 1;
		for (byte[] row : rows) {
			c.write(row);
		}
		for (int k = 0; k < KINDS; k++) {
			c.writeInt(0);
		}
		c.b(4).b(2).b(2).b(2).b(2);
		c.b(0).b(1);
		c.b(0).b(0x80);
		// Six 64-bit masks, one bit per slot or table. The first four name chunk slots 2 and 3.
		// The last two pick cons.bin tables: 0 and 1 for the first level and 0 and 2 for the
		// second, which RulesTest checks through tables 1 and 2.
		c.writeLong(1L << 2 | 1L << 3);
		c.writeLong(1L << 3);
		c.writeLong(1L << 2 | 1L << 3);
		c.writeLong(1L << 3);
		c.writeLong(1L << 0 | 1L << 1);
		c.writeLong(1L << 0 | 1L << 2);
		// Thirty-three smoothstep values 3t² - 2t³ for t = i / 32, scaled by 4096; t = 0.5 gives
		// 2048.
		for (int i = 0; i <= 32; i++) {
			double t = i / 32.0;
			c.s((int) Math.round((3 * t * t - 2 * t * t * t) * 4096));
		}
		// A quarter wave of sine and then of cosine, each in 65 steps of π/128 and scaled by 4096;
		// sine at i = 64 is 4096.
		for (int i = 0; i <= 64; i++) {
			c.s((int) Math.round(Math.sin(i * Math.PI / 128) * 4096));
		}
		for (int i = 0; i <= 64; i++) {
			c.s((int) Math.round(Math.cos(i * Math.PI / 128) * 4096));
		}
		write("c", c.bytes());

		// /cons.bin: 37 small tables
		Out cons = new Out();
		// Offsets of the 37 tables are 14 bytes apart, because each record is five shorts and one
		// int.
		for (int j = 0; j < 37; j++) {
			cons.s(j * 14);
		}
		for (int j = 0; j < 37; j++) {
			// Table j holds short j and int j * 10, so a loaded table reveals its index: table 2
			// gives {2} and {20}.
			cons.s(1).s(j).s(1).writeInt(j * 10);
			cons.s(0).s(0);
		}
		write("cons.bin", cons.bytes());

		// Text chunk 0 holds the interface texts, and chunks 1 and 2 hold each level's lines.
		// Level one's second line is the cutscene text that PlayTest expects to start with Hello.
		write("t", chunks(List.of(uiTexts(),
				texts("Find the exit past the door.", "Hello there!", "The lever opens the door."),
				texts("The last room. Be careful!", "Almost there!", "Pull the lever for the door."))));

		List<byte[]> sounds = new ArrayList<>();
		// Six silent MIDI tracks and then two silent WAV clips, each preceded by one zero byte, go
		// into sou.
		for (int i = 0; i < 6; i++) {
			sounds.add(track(midi()));
		}
		sounds.add(track(wav()));
		sounds.add(track(wav()));
		write("sou", chunks(sounds));

		// Solid placeholder images. The colours 0x20a020, 0xff9020 and 0x9040c0 are the ones
		// StartTest samples during start-up, and logo.png's width of 120 is what RulesTest checks.
		png("mo_logo.png", 100, 40, 0x2050ff);
		png("bbox.png", 100, 40, 0x20a020);
		png("logo.png", 120, 60, 0xff9020);
		png("ubi.png", 80, 30, 0x9040c0);
	}

	/**
	 * Maps every non-zero pixel of frame f to one palette index and leaves 0 transparent.
	 */
	static void recolour(Sheet s, int f, int colour) {
		byte[] px = s.pixels.get(f);
		for (int i = 0; i < px.length; i++) {
			px[i] = (byte) (px[i] != 0 ? colour : 0);
		}
	}

	/** frames 0..3: rising sparks, 4..7: burst sparks, one per colour. */
	static Sheet sparks(int... colours) {
		// Index 0 is transparent and indices 1 to 4 hold the colours; frame k and frame k + 4 use
		// index k + 1.
		Sheet s = new Sheet(new int[] { 0, colours[0], colours[1], colours[2], colours[3] });
		for (int k = 0; k < 4; k++) {
			s.box(4, 6, k + 1);
		}
		for (int k = 0; k < 4; k++) {
			s.box(4, 4, k + 1);
		}
		return s;
	}

	/** 8 centred frames and 12 animations cycling the colours in different orders. */
	static Anim fireworks(int sheet) {
		Anim a = new Anim(sheet);
		// Frames 0 to 3 are the 4×6 sparks drawn from (-2, -3), and frames 4 to 7 are the 4×4 ones
		// drawn from (-2, -2).
		for (int f = 0; f < 8; f++) {
			a.set(f, f, -2, f < 4 ? -3 : -2, 0);
		}
		for (int i = 0; i < 12; i++) {
			// Animation i shows frames i % 4, (i + 1 + i / 4) % 4, (i + 2) % 4 and (i + 3 + i / 4)
			// % 4, three ticks each. i = 0 gives 0,1,2,3 and i = 5 gives 1,3,3,1, so some orders
			// repeat a colour.
			a.anim(i, 3, i % 4, (i + 1 + i / 4) % 4, (i + 2) % 4, (i + 3 + i / 4) % 4);
		}
		return a;
	}

	static byte[] uiTexts() throws IOException {
		// Sixty-seven strings addressed by index. Filling them with "" first keeps writeUTF from
		// getting null for unused indices.
		String[] t = new String[67];
		java.util.Arrays.fill(t, "");
		t[0] = "New game";
		t[1] = "Continue";
		t[4] = "About";
		t[5] = "Help";
		t[6] = "Exit";
		t[7] = "Sound";
		t[8] = "Resume";
		t[9] = "Main menu";
		t[10] = "Restart";
		t[11] = "Restart?";
		t[13] = "Easy";
		t[14] = "Normal";
		t[15] = "Hard";
		t[17] = "Select";
		t[19] = "Back";
		t[20] = "Yes";
		t[22] = "No";
		t[23] = "Next";
		t[24] = "Change";
		t[25] = "Skip";
		// A bar starts a new line, as RulesTest's countLines check shows, and a double bar leaves
		// an empty line.
		t[29] = "A placeholder|game";
		// Prompts are padded to 11 or 19 characters, so every cut falls between words.
		t[30] = wrap("Do you want sound?", 11);
		t[31] = "Loading";
		t[32] = "Exit game?";
		t[33] = "Quit level?";
		t[34] = wrap("You lost a life. Continue?", 19);
		t[35] = wrap("Game over. Retry the level?", 19);
		t[36] = "Watch!";
		t[37] = "Well done!";
		t[38] = "Level";
		// Four help pages, among which MenuTest expects paging to wrap from 0 to 3.
		t[39] = "Help 1/4||Walk with the|arrow keys|or 2 4 6 8.";
		t[40] = "Help 2/4||Pick up the|yellow gems.|Avoid red|enemies.";
		t[41] = "Help 3/4||Touch the flag|to save.|Levers open|doors.";
		t[42] = "Help 4/4||Fire on the|target, then|stop the ball|on top.|9: look around.";
		t[43] = "Select level";
		t[44] = "Time";
		t[45] = "Gems";
		t[46] = "Hits";
		t[47] = "Checkpoint reached!";
		String[] hints = { "Gems raise your score.", "Flags save your place.", "Red ones hurt.", "Mind the pits.",
				"Levers open doors.", "Press 9 to look around." };
		for (int i = 0; i < 6; i++) {
			// Hints fill indices 49 to 54, each padded to lines of 9.
			t[49 + i] = wrap(hints[i], 9);
		}
		t[55] = "Meadow";
		t[56] = "Castle";
		// The about text; MenuTest finds its label line among the captured lines of the about
		// screen.
		t[66] = "A placeholder|game||\u7248\u672c|||Art and|texts are|placeholders.";
		return texts(t);
	}
}
