/*
 * Runs a game on a 176×204 canvas. run() reschedules itself through callSerially and asks for a
 * repaint at most every 80 ms. Each paint reads one key snapshot, then dispatches on screenState
 * to a boot, menu, loading, play, pause or result screen drawn into an offscreen image. Play state
 * is static: a 50-slot actor pool on linked active and free lists, sprite records in levelData
 * spawned and released as the view moves, and tile layers painted into a wrapping 192×224 buffer.
 * Every loader reads through the one stream that setInput opens and closes, and startGame must run
 * before the first paint.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	// key sequence on the main menu that toggles access to every level
	final int[] unlockKeys = { 256, 512, 256, 512 };

	/**
	 * position in the unlockKeys key sequence.
	 */
	static int unlockStep;

	/**
	 * rows 0..4 are filled by loadGlobalStep from "/c", all with the same length given by one
	 * leading byte; lookup reads a row when its table argument is 0 or more.
	 */
	static byte[][] chunkData = new byte[6][];
	/**
	 * ints read right after those rows, with the same count; lookup uses this array when its table
	 * argument is negative.
	 */
	static int[] sharedData;

	/**
	 * count of per-level animation and sprite-bank slots; anims, sprites and images get three more
	 * slots past it for the splash, the fireworks and the loading bar.
	 */
	static int bankCount;
	/**
	 * first animation slot loaded per level from "/ab"; loadLevelStep skips that whole phase when
	 * this equals bankCount, and resetLevel clears animations from here up.
	 */
	static int levelAnimStart;
	/**
	 * first image-bank slot loaded per level from "/ib"; chunk i of that file lands in slot
	 * levelBankStart + i.
	 */
	static int levelBankStart;
	/**
	 * number of tile-set slots; each map layer names its tile set by an index into tileSets.
	 */
	static int tileSetCount;

	/**
	 * number of levels; sizes the five per-level arrays below and sets where advanceLevel wraps.
	 */
	static int levelCount;
	/**
	 * per level, the number appended to "/m" to open its map resource.
	 */
	static byte[] levelMaps;
	/**
	 * per level, copied into mapFlags when the level loads.
	 */
	static byte[] levelMapFlags;

	/**
	 * per level, bit i set means animation slot i is loaded; the bit is the slot number, not the
	 * chunk number.
	 */
	static long[] levelAnimMasks;
	/**
	 * per level, bit i set means image-bank slot i is loaded.
	 */
	static long[] levelBankMasks;
	/**
	 * per level, bit j set means loadLevelTables reads table j of "/cons.bin".
	 */
	static long[] levelTableMasks;

	/**
	 * UI strings from chunk 0 of "/t", used by number throughout the screens; a few entries are
	 * set to null once they are no longer shown, to free memory.
	 */
	static String[] texts;

	/**
	 * animations, sprite sheets and raw images share one slot numbering, so an animation's
	 * sheetIndex names its SpriteSheet.
	 */
	static Animation[] anims;
	/**
	 * a bank stored as an encoded image instead of a sprite sheet is kept here as a one-element
	 * array; see loadImageBank.
	 */
	static Image[][] images;

	static SpriteSheet[] sprites;
	/**
	 * tile-set sheets for map layers; loadLevelStep loads each id once even when several layers
	 * share it.
	 */
	static SpriteSheet[] tileSets;

	/**
	 * four arrays per table index 0..36, filled by loadLevelTables for the tables the current
	 * level selects and cleared by resetLevel; tables the level does not select stay null.
	 */
	public static short[][] shortTables = new short[37][];
	public static int[][] intTables = new int[37][];
	public static int[][][] intTables3D = new int[37][][];
	public static int[][] intTables2 = new int[37][];

	/**
	 * fixed pool of 50 actors reused across levels; a slot number also indexes nextSlot, prevSlot,
	 * sortNext and slotKeys.
	 */
	static Actor[] actors;
	/**
	 * nextSlot and prevSlot link each slot into either the active list starting at headSlot or the
	 * free list starting at freeSlot, with -1 ending a list; each slot sits on exactly one of the
	 * two.
	 */
	static short[] nextSlot;
	static short[] prevSlot;
	static int headSlot;
	static int freeSlot;

	/**
	 * per-frame draw order, rebuilt by drawActors as a second singly linked list over the same
	 * slot numbers.
	 */
	static short[] sortNext;
	/**
	 * next slot, read before an actor is updated, so tickWorld keeps walking even when that update
	 * releases the actor and rewires nextSlot.
	 */
	static int iterNext;
	/**
	 * negative ids for actors not tied to a sprite record. The negated key's low six bits give the
	 * slot: slot 5 starts with -69, and 69 & 63 = 5. Each release subtracts 64, giving -133, whose
	 * low bits still give 5, so an id kept from the previous use no longer matches in findSlotOf.
	 */
	static int[] slotKeys;
	/**
	 * number of actors on the active list.
	 */
	static int activeCount;
	/**
	 * number of map layers in the current level; layer 2 is stored and editable but never drawn.
	 */
	static int layerCount;

	/**
	 * per layer, which tileSets entry draws it.
	 */
	static int[] tileSetIds;
	static int[] tileWidths;
	static int[] tileHeights;
	/**
	 * per layer, row-major tile bytes: bit 7 flips the tile, the low seven bits pick the frame,
	 * and frame 127 leaves the cell empty.
	 */
	static byte[][] tileData;
	/**
	 * per layer, 16 bytes read after the tiles and handed to the tile set when its images are
	 * built.
	 */
	static byte[][] tileAttrs;
	/**
	 * layer size in pixels, tiles × 16; layer 0 bounds the camera and the visibility grid.
	 */
	static int[] mapWidthPx;
	static int[] mapHeightPx;

	/**
	 * false until restoreLevelState runs; until then drawBackground fills black instead of copying
	 * the buffer.
	 */
	static boolean ready;
	/**
	 * makes the next updateDirtyRegion repaint the whole tile window instead of only the strips
	 * that scrolled in.
	 */
	static boolean redrawAll;

	/**
	 * inclusive tile range now painted in the buffer, 12 columns by 12 rows; setTileValue repaints
	 * a changed tile only when it falls inside this range.
	 */
	static int dirtyMinX;
	static int dirtyMaxX;
	static int dirtyMinY;
	static int dirtyMaxY;

	/**
	 * the buffer wraps in both directions: tile (column, row) is always painted at (column × 16
	 * mod 192, row × 16 mod 224), so scrolling never moves pixels and only the strips that enter
	 * are repainted.
	 */
	static int bufferWidth;
	static int bufferHeight;
	static Image buffer;
	static Graphics bufferGraphics;
	/**
	 * tile edits, four ints each (layer, column, row, previous byte); 1000 ints hold 250 edits.
	 */
	static int[] undoLog = new int[1000];
	/**
	 * next free index in undoLog, always a multiple of 4.
	 */
	static int undoSize;
	/**
	 * undoTileChanges reverts entries from undoSize down to this index. saveLevelState raises it
	 * so edits made before a checkpoint survive a respawn, and startNewLevel sets it to 0 so every
	 * edit is reverted.
	 */
	static int undoBase;

	/**
	 * scripted groups read from the level's "/s" chunk. For group i, groupLimits[i] is the phase
	 * count that ends it, groupLengths[i] its member count, groupMembers[i] the member sprite ids
	 * and groupData[i] 8 bytes per step for each member.
	 */
	static int groupCount;
	static short[] groupLimits;
	static byte[] groupLengths;
	static short[][] groupMembers;
	static byte[][][] groupData;
	/**
	 * group to run, or -1; setting it while groupPhase is -1 makes the next tickWorld begin it.
	 */
	static int currentGroup;
	/**
	 * -1 before a group begins, 0 while beginGroup runs the first steps, then it counts up once
	 * per tick until groupLimits ends the group.
	 */
	static int groupPhase = -1;
	/**
	 * starts at 3 after beginGroup and grows by 3 per group tick.
	 */
	static int phaseTimer;
	/**
	 * sprite id whose actor endGroup finishes, or -1.
	 */
	static int selectedSlot;
	/**
	 * actor the group centres on: its value 15 decides cutscene mode and whether the skip prompt
	 * appears, and during a cutscene the camera follows it.
	 */
	static Actor selectedActor;
	/**
	 * while set, tickWorld drops all input and the play screen draws the letterbox bars.
	 */
	static boolean cutscene;

	/**
	 * camera override point in pixels, -1 when unset.
	 */
	static int targetX;
	static int targetY;

	/**
	 * priority of the current override. updateCamera resets it to 0 each tick, so only a candidate
	 * with a negative distance takes effect, and within a tick the most negative one wins.
	 */
	static int targetDistX;
	static int targetDistY;
	/**
	 * one-shot limits on the horizontal view centre; updateCamera clamps once, then resets the
	 * limit to 0 or Integer.MAX_VALUE.
	 */
	static int minScroll;
	static int maxScroll;

	/**
	 * top-left of the 176×176 play view in map pixels.
	 */
	static int viewX;
	static int viewY;
	/**
	 * per-tick camera step, kept between ticks so the camera eases in and out.
	 */
	static int velX;
	static int velY;

	/**
	 * view rectangle as left, top, right, bottom; used by the spawn checks and the visibility
	 * mask.
	 */
	static short[] viewRect = new short[4];
	/**
	 * view centre in pixels; the free-camera state also moves it directly.
	 */
	static int viewCenterX;
	static int viewCenterY;

	/**
	 * bit 0x40 folds the visibility grid into a single row and bit 0x80 selects palette 1 for the
	 * tile sets.
	 */
	static int mapFlags;
	/**
	 * number of sprite records in levelData.
	 */
	static int spriteCount;
	/**
	 * live sprite records for the level; actors read and write them, and checkpoints copy this
	 * array out and back in.
	 */
	static byte[] levelData;
	/**
	 * start of each sprite's record in levelData. A record is a type byte, a flag byte (0x2 stops
	 * it spawning on sight, 0x4 keeps it always active), bounds from byte 7 as four big-endian
	 * shorts, and then 2 bytes per extra value, where chunkData[0] indexed by the type gives the
	 * extra count. A record is therefore 15 + 2 × extra bytes long.
	 */
	static short[] spriteOffsets;
	/**
	 * chunk of "/t" holding this level's hint texts, negative for none.
	 */
	static int textIndex;
	/**
	 * hint strings of the level; hintIndex picks the one shown in the status box.
	 */
	static String[] hintTexts;

	static int levelIndex;
	/**
	 * 0, 1 or 2; indexes startingLives and decides whether the HUD shows a lives digit.
	 */
	static int difficulty;

	/**
	 * per sprite id, the slot of its actor, or -1 when it has none.
	 */
	static short[] actorSlotMap;

	/**
	 * per sprite, the visibility cells its record bounds cover, used as a cheap reject before the
	 * exact rectangle test.
	 */
	static long[] spriteMasks;
	/**
	 * levelData as of the last checkpoint.
	 */
	static byte[] levelBackup;
	/**
	 * levelData exactly as loaded, the source for a full restart.
	 */
	static byte[] levelInitial;

	/**
	 * score and tallies at the last checkpoint, restored on respawn.
	 */
	static int checkpointScore;
	static int checkpointFirstTally;
	static int checkpointSecondTally;

	/**
	 * score and lives when the level finished loading; startNewLevel uses them when a level
	 * restarts with lives left.
	 */
	static int savedScore;
	static int savedLives;

	/**
	 * ticks since the last restoreLevelState.
	 */
	static int frameCounter;
	/**
	 * set to the current time in startNewLevel and increased by every pause, through showNotify
	 * and changeState.
	 */
	static long pauseOffsetMs;
	static long elapsedMs;
	/**
	 * time the current pause began.
	 */
	static long pauseStartMs;
	/**
	 * toggled by the main-menu key sequence; when set, the level select lists every level and the
	 * full main menu shows.
	 */
	static boolean allLevelsOpen = false;
	/**
	 * set when the level is won; the play screen then runs the finish sequence.
	 */
	static boolean levelDone;
	/**
	 * frames since the finish began; the value 1000 is used to end it at once.
	 */
	static int finishTimer;
	/**
	 * starting lives per difficulty.
	 */
	static final int[] startingLives = { 999, 3, 1 };

	/**
	 * 0 when idle; once set positive, tickWorld counts it up to 30 and back to 0, and play blinks
	 * texts[47] while bit 4 is set.
	 */
	static int hintTimer;
	/**
	 * vertical offset of the play view below the HUD strip; restoreLevelState sets it to 28.
	 */
	static int cameraOffsetY;
	/**
	 * screen shake: shakeAmount flips sign each tick and is added to viewY.
	 */
	static boolean shakeActive = false;
	static int shakeTicks = 0;
	static int shakeAmount = 4;

	/**
	 * chosen in the constructor; also changes how keyBits reads negative key codes.
	 */
	static boolean fullScreen;
	/**
	 * the first exit request sets it, and run then completes the exit.
	 */
	static boolean exiting;
	static long nowMs;
	/**
	 * time of the last repaint request.
	 */
	static long lastRepaintMs;

	/**
	 * number of levels the player may pick, at least 1 after loading.
	 */
	static int maxUnlocked;
	/**
	 * level shown first in level select and saved in the progress record.
	 */
	static int savedLevel;

	/**
	 * the single input stream every loader reads; setInput replaces it.
	 */
	static DataInputStream reader;
	/**
	 * index of the next chunk in the current loading phase; readChunkTable resets it.
	 */
	static int loadIndex;
	/**
	 * bytes consumed so far past the chunk table, so a selective loader knows how far to skip.
	 */
	static int chunkOffset;
	static int chunkCount;
	/**
	 * start offset of each chunk, measured from the first byte after the table, with one extra
	 * entry holding the end.
	 */
	static int[] chunkOffsets;

	/**
	 * key bits this frame.
	 */
	static int keysHeld;
	/**
	 * bits that went down this frame.
	 */
	static int keysPressed;
	/**
	 * bits pressed a second time within four frames.
	 */
	static int keysLatched;
	/**
	 * last new press, kept to detect a double tap.
	 */
	static int lastTapKey;
	static int tapTicks;
	/**
	 * live key bits, changed by key events.
	 */
	static int keyMask;

	/**
	 * ring of up to five key snapshots waiting between frames; one slot stays empty so a full
	 * queue can be told from an empty one. A press and a release that both happen between two
	 * frames still show up as one pressed frame.
	 */
	private static int[] keyQueue = new int[6];
	private static int queueTail;
	private static int queueHead;

	/**
	 * 33 easing values read from "/c".
	 */
	static short[] easeTable = new short[33];
	/**
	 * quarter-turn tables of 65 entries, indexes 0..64, read from "/c"; cosScale and sinScale fold
	 * any angle into this range.
	 */
	static short[] sinTable = new short[65];
	static short[] cosTable = new short[65];

	static Random random = new Random();
	static boolean soundOn;
	/**
	 * index of the player last started, so playTrack can free it before the next.
	 */
	static int currentTrack;
	/**
	 * one player per "/sou" chunk: 0..5 are MIDI tracks and higher indexes WAV effects.
	 */
	static Player[] players;

	/**
	 * actor spawned by showPopup; drawActors finishes it once its hide animation 23 ends or the
	 * level is done.
	 */
	static Actor popupActor;
	static int popupValue;
	static int popupStep;

	/**
	 * for each menu row, the x position for each frame of the intro slide in state 26; the last
	 * column is the settled x the main menu uses.
	 */
	static final int[][] menuPositions = { { 53, 57, 62, 65, 70 }, { 57, 62, 65, 67, 68 }, { 41, 48, 52, 55, 59 },
			{ 61, 60, 58, 55, 52 }, { 115, 105, 90, 80, 75 }, { 110, 100, 85, 75, 68 }, { 105, 95, 80, 70, 61 } };
	/**
	 * y of each menu row; the short menu starts one row down.
	 */
	static final int[] menuY = { 31, 52, 73, 96, 118, 140, 162 };

	/**
	 * menus as lists of texts indexes; handleMenuAction acts on the index under the cursor, so a
	 * number means the same action in every menu.
	 */
	static final int[] pauseMenu = { 8, 9, 10, 7, 5, 6 };
	static final int[] mainMenu = { 0, 1, 7, 4, 5, 6 };
	static final int[] shortMainMenu = { 0, 7, 4, 5, 6 };
	static final int[] difficultyMenu = { 13, 14, 15 };
	static final int[] soundMenu = { 7 };

	/**
	 * sound item text with the on or off word appended, rebuilt whenever the setting changes.
	 */
	static String soundLabel;

	/**
	 * positions in the glyph order string where the digits, capital letters and small letters
	 * begin; drawTextRun adds the character's offset to these.
	 */
	static final int digitBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1"
			.indexOf('0');
	static final int upperBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1"
			.indexOf('A');
	static final int lowerBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1"
			.indexOf('a');
	/**
	 * glyphs per font variant; variant v uses frames from v × glyphStride on.
	 */
	static final int glyphStride = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1"
			.length();
	/**
	 * bitmap font whose frame i, within a variant, draws character i of the glyph order string.
	 */
	static SpriteSheet font;
	/**
	 * 0 or 1; variant 1 lowercases the text and adds one pixel after each glyph.
	 */
	static int fontVariant;
	/**
	 * while set, drawWrappedText stores each line in captured instead of drawing it.
	 */
	static boolean captureText = false;
	/**
	 * credit lines split once by loadFonts and scrolled by state 6.
	 */
	static String[] captured = null;
	/**
	 * system font for characters above 0x7F, which the bitmap font does not cover.
	 */
	static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * line advance, reset to the caller's spacing on each line and raised by drawTextRun when a
	 * line contains system-font characters.
	 */
	static int lineSpacing;
	/**
	 * text colour choice 0..3 (white, black, red, green); drawGlyph also picks its outline colours
	 * from it.
	 */
	static int textColorMode;
	/**
	 * glyph ids of the run being drawn; sized for runs of up to 50 characters.
	 */
	static short[] glyphIds;
	/**
	 * extra line gap in the credits scroll, set to 7 once a system-font character is drawn.
	 */
	static int glyphGap;
	static int cursorPhase;

	/**
	 * anims and sprites slots of the loading bar, splash and fireworks; -1 until first assigned.
	 */
	static int loadingBarIndex;
	static int splashIndex;
	static int fireworkIndex;

	/**
	 * five bursts drawn by renderFireworks; resetLevel drops them.
	 */
	static RandomHelper[] fireworks;

	static int fireworkTimer;
	public static int hintIndex;
	/**
	 * HUD parts to repaint, one nibble each: 0x1 the form icon area, 0x10 lives, 0x100 health,
	 * 0x1000 score. 4369 is 0x1111, every part, which drawHud treats as a full repaint.
	 */
	static int dirtyFlags;

	/**
	 * percent done of the running loader, and also the selector of the step it runs next.
	 */
	static int loadProgress;
	/**
	 * current screen; paint switches on it.
	 */
	static int screenState;

	/**
	 * screen that help, sound, exit and difficulty return to.
	 */
	static int returnState;

	/**
	 * frames since the last changeState; paint adds 1 before the state code, so the first frame of
	 * a state sees 1.
	 */
	static int stateTicks;
	/**
	 * message shown in the status box during play, null for none.
	 */
	static String statusText;
	static int menuCursor;
	/**
	 * main-menu cursor kept while other screens are open.
	 */
	static int savedCursor;

	/**
	 * graphics of the offscreen image for the current paint; text and HUD code draw through it.
	 */
	static Graphics frameGraphics;
	/**
	 * stops a paint from starting while another is running.
	 */
	static boolean painting;
	/**
	 * when set, play repaints the whole HUD once no status text is shown.
	 */
	static boolean pendingRedraw;

	/**
	 * help page 0..3.
	 */
	static int helpPage;
	/**
	 * true while state 12 asks to confirm a restart.
	 */
	static boolean confirmRestart;
	/**
	 * each frame is drawn here and copied to the screen at the end of paint.
	 */
	private Image offscreen = Image.createImage(176, 204);
	/**
	 * letterbox bars: slideOffset 0 is open and 8 or more closed; slideDirection 1 opens, -1
	 * closes and 0 holds them open; slideHint allows texts[36] once they are closed.
	 */
	static int slideOffset;
	static int slideDirection;
	static boolean slideHint;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		lineSpacing = 0;
		textColorMode = 0;
		glyphIds = new short[50];
		glyphGap = 0;
		loadingBarIndex = -1;
		splashIndex = -1;
		fireworkIndex = -1;
		hintIndex = -1;
		loadProgress = 0;
		// the first paint therefore loads texts, font and music.
		screenState = 1;
		stateTicks = 0;
	}

	/**
	 * reads entry index of a chunkData row, sign-extended from a byte, or of sharedData when table
	 * is negative; lookup(8, 1) gives the HUD animation slot and lookup(50, 1) the level's
	 * firework animation slot.
	 */
	static int lookup(int index, int table) {
		if (table >= 0) {
			return GameCanvas.chunkData[table][index];
		}
		return GameCanvas.sharedData[index];
	}

	/**
	 * creates the 50 actors once; the count 50 is also fixed in resetSlots, and actor 49 is also
	 * driven directly by loadSplash and renderFireworks.
	 */
	private static void allocActors() {
		GameCanvas.actors = new Actor[50];
		GameCanvas.nextSlot = new short[50];
		GameCanvas.prevSlot = new short[50];
		GameCanvas.sortNext = new short[50];
		GameCanvas.slotKeys = new int[50];

		for (int i = 0; i < 50; ++i) {
			GameCanvas.actors[i] = new Actor();
		}
	}

	/**
	 * puts every slot on the free list in order 0, 1, …, 49, empties the active list and resets
	 * each slot's key to -i - 64.
	 */
	private static void resetSlots() {
		GameCanvas.activeCount = 0;
		for (int i = 0; i < 50; ++i) {
			GameCanvas.nextSlot[i] = (short) (i + 1);
			GameCanvas.prevSlot[i] = (short) (i - 1);
			GameCanvas.actors[i].slotIndex = -1;
			GameCanvas.actors[i].clear();
			GameCanvas.slotKeys[i] = -i - 64;
		}

		GameCanvas.prevSlot[0] = -1;
		GameCanvas.nextSlot[50 - 1] = -1;
		GameCanvas.headSlot = -1;
		GameCanvas.freeSlot = 0;
	}

	/**
	 * takes the head of the free list and binds an actor to it. A non-negative id is a sprite
	 * record; a negative id asks for an actor with no record, which gets the slot's current key as
	 * its id. The slot moves to the front of the active list, so actors spawned later are updated
	 * first. Returns null when the pool is empty, the checks refuse or bind fails, and then no
	 * list changes.
	 */
	static Actor spawnActor(int id, final boolean force) {
		final short slot;
		if ((slot = (short) GameCanvas.freeSlot) < 0) {
			return null;
		}
		// negative ids always pass; a sprite id passes with force, or when it has no actor yet and
		// its record lacks flag 0x2.
		final boolean allowed = !(id >= 0 && !force
				&& (GameCanvas.actorSlotMap[id] >= 0 || hasSpriteFlag(id, 2)));
		if (allowed && GameCanvas.actors[slot].bind(slot, id)) {
			if (id >= 0) {
				GameCanvas.actorSlotMap[id] = slot;
			}
			else {
				id = GameCanvas.actors[slot].spriteId = GameCanvas.slotKeys[slot];
			}
			GameCanvas.freeSlot = GameCanvas.nextSlot[slot];
			if (GameCanvas.freeSlot >= 0) {
				GameCanvas.prevSlot[GameCanvas.freeSlot] = -1;
			}
			GameCanvas.nextSlot[slot] = (short) GameCanvas.headSlot;
			if (GameCanvas.headSlot >= 0) {
				GameCanvas.prevSlot[GameCanvas.headSlot] = slot;
			}
			GameCanvas.headSlot = slot;
			++GameCanvas.activeCount;
			if (id >= 0) {
				GameCanvas.actors[slot].loadFromLevel();
			}
			return GameCanvas.actors[slot];
		}
		return null;
	}

	/**
	 * frees slot n when unbind agrees: clears the sprite's slot mapping or retires the key,
	 * unlinks the slot from the active list and pushes it on the free list head. Returns the actor
	 * so the caller can clear it, or null with nothing changed. tickWorld reads iterNext before
	 * each update, so an actor may release itself during the walk.
	 */
	static Actor releaseActor(final int n) {
		if (GameCanvas.actors[n].unbind()) {
			final int spriteId;
			if ((spriteId = GameCanvas.actors[n].spriteId) >= 0) {
				GameCanvas.actorSlotMap[spriteId] = -1;
			}
			else {
				// subtracting 64 keeps the low six bits, so the key still names this slot but no
				// longer equals the id the actor held.
				GameCanvas.slotKeys[n] -= 64;
			}
			if (GameCanvas.prevSlot[n] >= 0) {
				GameCanvas.nextSlot[GameCanvas.prevSlot[n]] = GameCanvas.nextSlot[n];
			}
			else {
				GameCanvas.headSlot = GameCanvas.nextSlot[n];
			}
			if (GameCanvas.nextSlot[n] >= 0) {
				GameCanvas.prevSlot[GameCanvas.nextSlot[n]] = GameCanvas.prevSlot[n];
			}
			GameCanvas.prevSlot[n] = -1;
			GameCanvas.nextSlot[n] = (short) GameCanvas.freeSlot;
			if (GameCanvas.freeSlot >= 0) {
				GameCanvas.prevSlot[GameCanvas.freeSlot] = (short) n;
			}
			GameCanvas.freeSlot = n;
			--GameCanvas.activeCount;
			return GameCanvas.actors[n];
		}
		return null;
	}

	/**
	 * maps any actor id to its slot or -1: sprite ids go through actorSlotMap, and negative keys
	 * match only if the slot still carries that exact key.
	 */
	static int findSlotOf(final int n) {
		if (n >= 0) {
			return GameCanvas.actorSlotMap[n];
		}
		// negative ids are slot keys: the low six bits hold the slot index
		final int slot = -n & 63;
		if (n == GameCanvas.slotKeys[slot]) {
			return slot;
		}
		return -1;
	}

	/**
	 * slot for id n; a sprite without an actor is spawned with force and synced, while a stale
	 * negative key gives null.
	 */
	static Actor getOrSpawnActor(final int n) {
		final int slot;
		if ((slot = findSlotOf(n)) < 0) {
			if (n >= 0) {
				final Actor spawned;
				(spawned = spawnActor(n, true)).sync(2);
				return spawned;
			}
			return null;
		}
		return GameCanvas.actors[slot];
	}

	/**
	 * 192 px is 12 tile columns, exactly the window width updateDirtyRegion keeps; 224 px is 14
	 * rows, two more than the window height.
	 */
	private static void createBuffer() {
		GameCanvas.bufferWidth = 192;
		GameCanvas.bufferHeight = 224;
		GameCanvas.buffer = Image.createImage(GameCanvas.bufferWidth, GameCanvas.bufferHeight);
		GameCanvas.bufferGraphics = GameCanvas.buffer.getGraphics();
	}

	/**
	 * drops the map arrays and resets the undo log; resetLevel calls it while freeing a level.
	 */
	private static void clearLevelData() {
		GameCanvas.tileWidths = null;
		GameCanvas.tileHeights = null;
		GameCanvas.mapWidthPx = null;
		GameCanvas.mapHeightPx = null;
		Actor.levelCache = null;
		GameCanvas.tileData = null;
		GameCanvas.tileAttrs = null;
		GameCanvas.tileSetIds = null;
		GameCanvas.undoBase = 0;
		GameCanvas.undoSize = 0;
	}

	/**
	 * keeps the 12×12 tile window around the view painted in the buffer. x and y are view pixels,
	 * so viewX 100 gives columns 6..17. When the window moves, only the newly covered columns,
	 * then rows, are drawn: old columns 5..16 and new 6..17 repaint column 17 alone, which the
	 * wrap places at buffer x 80, where column 5 was.
	 */
	private static void updateDirtyRegion(final int x, final int y) {
		final boolean full = GameCanvas.redrawAll;
		GameCanvas.redrawAll = false;
		final int left;
		final int right = (left = x / 16) + 11;
		final int top;
		final int bottom = (top = y / 16) + 11;
		if (full) {
			redrawTiles(left, top, right, bottom);
			GameCanvas.dirtyMinX = left;
			GameCanvas.dirtyMinY = top;
			GameCanvas.dirtyMaxX = right;
			GameCanvas.dirtyMaxY = bottom;
		}
		// moving right draws from one past the old right edge to the new one; moving left draws
		// from the new left edge to one before the old one. Both use the new rows.
		if (GameCanvas.dirtyMinX != left || GameCanvas.dirtyMaxX != right) {
			int from;
			int to;
			if (GameCanvas.dirtyMinX < left) {
				from = GameCanvas.dirtyMaxX + 1;
				to = right;
			}
			else {
				from = left;
				to = GameCanvas.dirtyMinX - 1;
			}
			redrawTiles(from, top, to, bottom);
			GameCanvas.dirtyMinX = left;
			GameCanvas.dirtyMaxX = right;
		}
		// done after the columns, so this strip spans the new column range.
		if (GameCanvas.dirtyMinY != top || GameCanvas.dirtyMaxY != bottom) {
			int from;
			int to;
			if (GameCanvas.dirtyMinY < top) {
				from = GameCanvas.dirtyMaxY + 1;
				to = bottom;
			}
			else {
				from = top;
				to = GameCanvas.dirtyMinY - 1;
			}
			redrawTiles(left, from, right, to);
			GameCanvas.dirtyMinY = top;
			GameCanvas.dirtyMaxY = bottom;
		}
	}

	/**
	 * sets tile (column, row) of the layer to value and logs the previous byte for undo. An
	 * unchanged value logs nothing. Layer 2 is never drawn, so changing it needs no redraw. A tile
	 * outside the buffered window is not drawn here; it is painted when scrolling brings it in.
	 */
	static void setTileValue(final int layer, final int column, final int row, final int value) {
		final int index = row * GameCanvas.tileWidths[layer] + column;
		byte old;
		if ((old = GameCanvas.tileData[layer][index]) == value) {
			return;
		}
		// four ints per edit; nothing here removes entries, and only undoTileChanges shrinks the
		// log.
		GameCanvas.undoLog[GameCanvas.undoSize + 0] = layer;
		GameCanvas.undoLog[GameCanvas.undoSize + 1] = column;
		GameCanvas.undoLog[GameCanvas.undoSize + 2] = row;
		GameCanvas.undoLog[GameCanvas.undoSize + 3] = old;
		GameCanvas.undoSize += 4;
		GameCanvas.tileData[layer][index] = (byte) value;
		if (layer == 2) {
			return;
		}
		if (GameCanvas.dirtyMinX <= column && column <= GameCanvas.dirtyMaxX && GameCanvas.dirtyMinY <= row && row <= GameCanvas.dirtyMaxY) {
			redrawTiles(column, row, column, row);
		}
	}

	private static void undoTileChanges() {
		// walks from the newest edit down, so a tile changed twice ends with the byte it had
		// before its first logged change.
		for (int i = GameCanvas.undoSize - 4; i >= GameCanvas.undoBase; i -= 4) {
			final int layer = GameCanvas.undoLog[i + 0];
			final int index = GameCanvas.undoLog[i + 2] * GameCanvas.tileWidths[layer] + GameCanvas.undoLog[i + 1];
			GameCanvas.tileData[layer][index] = (byte) GameCanvas.undoLog[i + 3];
		}
		GameCanvas.undoSize = GameCanvas.undoBase;
	}

	/**
	 * copies the 176×176 view out of the wrapping buffer. The view position taken mod the buffer
	 * size may run past the buffer's right or bottom edge, and then the view is drawn as two or
	 * four clipped pieces. Example: n = 100 gives start 100 and end (100 + 176) mod 192 = 84; 84 <
	 * 100 means it wraps, so buffer x 100..191 goes to screen x 0..91 and buffer x 0..83 to screen
	 * x 92..175.
	 */
	private static void drawBackground(final Graphics graphics, final int n, final int n2) {
		if (!GameCanvas.ready) {
			graphics.setColor(0);
			graphics.setClip(0, 0, 176, 176);
			graphics.fillRect(0, 0, 176, 176);
			return;
		}
		final int n3 = n % GameCanvas.bufferWidth;
		final int n4 = n2 % GameCanvas.bufferHeight;
		final int n5 = (n + 176) % GameCanvas.bufferWidth;
		final int n6 = (n2 + 176) % GameCanvas.bufferHeight;
		// the end lies past the start exactly when the view does not cross the buffer's right
		// edge.
		if (n5 > n3) {
			if (n6 > n4) {
				drawBufferPart(graphics, n3, n4, 176, 176, 0, 0);
				return;
			}
			drawBufferPart(graphics, n3, n4, 176, 176 - n6, 0, 0);
			drawBufferPart(graphics, n3, 0, 176, n6, 0, 176 - n6);
			return;
		}
		if (n6 > n4) {
			drawBufferPart(graphics, n3, n4, 176 - n5, 176, 0, 0);
			drawBufferPart(graphics, 0, n4, n5, 176, 176 - n5, 0);
			return;
		}
		drawBufferPart(graphics, n3, n4, 176 - n5, 176 - n6, 0, 0);
		drawBufferPart(graphics, n3, 0, 176 - n5, n6, 0, 176 - n6);
		drawBufferPart(graphics, 0, n4, n5, 176 - n6, 176 - n5, 0);
		drawBufferPart(graphics, 0, 0, n5, n6, 176 - n5, 176 - n6);
	}

	/**
	 * clips to the destination piece and draws the whole buffer shifted so that source point (n,
	 * n2) lands on (n5, n6).
	 */
	private static void drawBufferPart(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		graphics.setClip(n5, n6, n3, n4);
		graphics.drawImage(GameCanvas.buffer, n5 - n, n6 - n2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * paints the inclusive cell range into the buffer, clamped to layer 0's size. Each cell is
	 * clipped to its 16×16 square and every layer except 2 is drawn in order, so higher layers
	 * cover lower ones. Bit 7 of a tile byte becomes flip argument 2, and frame 127 draws nothing.
	 */
	private static void redrawTiles(int left, int top, int right, int bottom) {
		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}
		if (right >= GameCanvas.tileWidths[0]) {
			right = GameCanvas.tileWidths[0] - 1;
		}
		if (bottom >= GameCanvas.tileHeights[0]) {
			bottom = GameCanvas.tileHeights[0] - 1;
		}
		// rows and columns start at their wrapped buffer positions and wrap again as they advance.
		int py = top * 16 % GameCanvas.bufferHeight;
		for (int row = top; row <= bottom; ++row) {
			int px = left * 16 % GameCanvas.bufferWidth;
			for (int col = left; col <= right; ++col) {
				GameCanvas.bufferGraphics.setClip(px, py, 16, 16);
				for (int layer = 0; layer < GameCanvas.layerCount; layer++) {
					if (layer != 2) {
						final int index = GameCanvas.tileWidths[layer] * row + col;
						final int tile = GameCanvas.tileData[layer][index] & 255;
						int flip = 0;
						if ((tile & 0x80) != 0) {
							flip = 2;
						}
						final int frame;
						if ((frame = tile & 0x7F) != 127) {
							GameCanvas.tileSets[GameCanvas.tileSetIds[layer]].drawFrame(GameCanvas.bufferGraphics, frame, px, py, flip, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				px += 16;
				if (px >= GameCanvas.bufferWidth) {
					px -= GameCanvas.bufferWidth;
				}
			}
			py += 16;
			if (py >= GameCanvas.bufferHeight) {
				py -= GameCanvas.bufferHeight;
			}
		}
	}

	/**
	 * first group that lists sprite id n as a member, or -1.
	 */
	static int findGroupOf(final int n) {
		for (int i = 0; i < GameCanvas.groupCount; ++i) {
			for (int j = 0; j < GameCanvas.groupLengths[i]; ++j) {
				if (GameCanvas.groupMembers[i][j] == n) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * starts currentGroup: clears group membership from every active actor, then for each member
	 * gets or spawns its actor, halts the player if it is a member, and runs its first step during
	 * phase 0. selectedActor must already be set, since its value 15 is read at the end, and bit 0
	 * clear there turns on cutscene mode.
	 */
	private static void beginGroup() {
		for (int i = GameCanvas.headSlot; i >= 0; i = GameCanvas.nextSlot[i]) {
			GameCanvas.actors[i].groupIndex = -1;
		}
		GameCanvas.groupPhase = 0;
		GameCanvas.phaseTimer = 0;
		GameCanvas.statusText = null;
		for (int j = 0; j < GameCanvas.groupLengths[GameCanvas.currentGroup]; ++j) {
			final Actor member = getOrSpawnActor(GameCanvas.groupMembers[GameCanvas.currentGroup][j]);
			if (member == Actor.player) {
				member.halt();
				member.clearCommand();
			}
			member.groupIndex = j;
			member.groupStep = 0;
			member.runGroupStep();
		}
		GameCanvas.groupPhase = 1;
		GameCanvas.phaseTimer = 3;
		if ((GameCanvas.selectedActor.getValue(15) & 0x1) == 0x0) {
			GameCanvas.cutscene = true;
		}
	}

	/**
	 * ends the running group: finishes the selected sprite's actor if it still has one, clears the
	 * selection and cutscene, takes the player out of the group and asks for a full HUD repaint.
	 */
	private static void endGroup() {
		GameCanvas.currentGroup = -1;
		GameCanvas.groupPhase = -1;
		final short slot;
		if ((slot = GameCanvas.actorSlotMap[GameCanvas.selectedSlot]) >= 0) {
			GameCanvas.actors[slot].finish(false);
		}
		GameCanvas.selectedSlot = -1;
		GameCanvas.selectedActor = null;
		GameCanvas.cutscene = false;
		GameCanvas.statusText = null;
		if (Actor.player.groupIndex >= 0) {
			Actor.player.leaveGroup();
		}
		GameCanvas.dirtyFlags = 4369;
	}

	/**
	 * runs world ticks without drawing until the group ends, so the player can skip it from the
	 * play screen.
	 */
	private static void runGroups() {
		while (GameCanvas.currentGroup >= 0 && GameCanvas.groupPhase >= 0) {
			tickWorld();
		}
	}

	private static void resetScrollBounds() {
		GameCanvas.minScroll = 0;
		GameCanvas.maxScroll = Integer.MAX_VALUE;
		GameCanvas.targetDistX = 0;
		GameCanvas.targetDistY = 0;
		GameCanvas.targetX = -1;
		GameCanvas.targetY = -1;
	}

	/**
	 * offers a camera point with a priority where lower wins; since updateCamera resets the
	 * distance to 0 each tick, only negative distances count, and tickWorld offers the cutscene
	 * actor at -5.
	 */
	static void considerTargetX(final int x, final int distance) {
		if (distance < GameCanvas.targetDistX) {
			GameCanvas.targetDistX = distance;
			GameCanvas.targetX = x;
		}
	}

	static void considerTargetY(final int y, final int distance) {
		if (distance < GameCanvas.targetDistY) {
			GameCanvas.targetDistY = distance;
			GameCanvas.targetY = y;
		}
	}

	/**
	 * moves the view toward the override point, or toward the player's position (posX >> 8 gives
	 * pixels) plus the Actor focus offsets. With b true it eases: the step becomes (target - view
	 * + previous step) / 4, so on Y with view 0 and target 100 the steps 25, 25, 18 give views 25,
	 * 50, 68. The horizontal step is limited to ±16 px. With b false or a finished level the view
	 * jumps straight to the target.
	 */
	static void updateCamera(final boolean b) {
		int targetX;
		if (GameCanvas.targetDistX < 0) {
			targetX = GameCanvas.targetX;
		} else {
			targetX = (Actor.player.posX >> 8) + Actor.focusOffsetX;
		}
		int targetY;
		if (GameCanvas.targetDistY < 0) {
			targetY = GameCanvas.targetY;
		} else {
			targetY = (Actor.player.posY >> 8) + Actor.focusOffsetY;
		}
		// subtracting half of the 176 px view turns the centre point into the top-left; the clamps
		// keep the view inside layer 0.
		targetX -= 88;
		if (targetX < 0) {
			targetX = 0;
		}
		if (targetX >= GameCanvas.mapWidthPx[0] - 176) {
			targetX = GameCanvas.mapWidthPx[0] - 176 - 1;
		}
		targetY -= 88;
		if (targetY < 0) {
			targetY = 0;
		}
		if (targetY >= GameCanvas.mapHeightPx[0] - 176) {
			targetY = GameCanvas.mapHeightPx[0] - 176 - 1;
		}
		if (b && !GameCanvas.levelDone) {
			GameCanvas.velX = targetX - GameCanvas.viewX + GameCanvas.velX;
			GameCanvas.velY = targetY - GameCanvas.viewY + GameCanvas.velY;
			GameCanvas.velX /= 4;
			GameCanvas.velY /= 4;
			if (GameCanvas.velX < -16) {
				GameCanvas.velX = -16;
			}
			if (GameCanvas.velX > 16) {
				GameCanvas.velX = 16;
			}
			GameCanvas.viewX += GameCanvas.velX;
			GameCanvas.viewY += GameCanvas.velY;
		}
		else {
			GameCanvas.viewX = targetX;
			GameCanvas.viewY = targetY;
			GameCanvas.velX = 0;
			GameCanvas.velY = 0;
		}
		// minScroll and maxScroll bound the view centre, not its edge, and each clamps only once.
		if (GameCanvas.viewX + 88 < GameCanvas.minScroll) {
			GameCanvas.viewX = GameCanvas.minScroll - 88;
			GameCanvas.minScroll = 0;
		}
		if (GameCanvas.viewX + 88 > GameCanvas.maxScroll) {
			GameCanvas.viewX = GameCanvas.maxScroll - 88;
			GameCanvas.maxScroll = Integer.MAX_VALUE;
		}
		if (GameCanvas.shakeActive) {
			// shakeTicks 4 gives five shaken ticks: the tick whose decrement reaches -1 ends the
			// flag but still shifts the view.
			GameCanvas.shakeActive = --GameCanvas.shakeTicks >= 0;
			GameCanvas.shakeAmount = -GameCanvas.shakeAmount;
			GameCanvas.viewY += GameCanvas.shakeAmount;
			if (GameCanvas.viewY < 0) {
				GameCanvas.viewY = 0;
			}
			if (GameCanvas.viewY >= GameCanvas.mapHeightPx[0] - 176) {
				GameCanvas.viewY = GameCanvas.mapHeightPx[0] - 176 - 1;
			}
		}
		GameCanvas.viewRect[0] = (short) GameCanvas.viewX;
		GameCanvas.viewRect[1] = (short) GameCanvas.viewY;
		GameCanvas.viewRect[2] = (short) (GameCanvas.viewX + 176);
		GameCanvas.viewRect[3] = (short) (GameCanvas.viewY + 176);
		GameCanvas.viewCenterX = GameCanvas.viewX + 88;
		GameCanvas.viewCenterY = GameCanvas.viewY + 88;
		GameCanvas.targetDistX = 0;
		GameCanvas.targetDistY = 0;
		GameCanvas.targetX = -1;
		GameCanvas.targetY = -1;
	}

	/**
	 * takes a checkpoint: each active actor writes its state back into its sprite record,
	 * levelData is copied to levelBackup, and the tile edits made so far are kept by later
	 * restores.
	 */
	static void saveLevelState() {
		for (int i = GameCanvas.headSlot; i >= 0; i = GameCanvas.nextSlot[i]) {
			GameCanvas.actors[i].sync(2);
			// flag bits are written back masked with 0x300000ff, the same mask hasSpriteFlag
			// applies to a record.
			GameCanvas.actors[i].store(16385, GameCanvas.actors[i].flags & 0x300000ff);
		}
		System.arraycopy(GameCanvas.levelData, 0, GameCanvas.levelBackup, 0, GameCanvas.levelData.length);
		GameCanvas.undoBase = GameCanvas.undoSize;
		GameCanvas.checkpointScore = Actor.score;
		GameCanvas.checkpointFirstTally = Actor.firstTally;
		GameCanvas.checkpointSecondTally = Actor.secondTally;
	}

	/**
	 * resets to the level's initial data and undoes all tile changes. With no lives left, lives
	 * come from startingLives and score restarts at 0. Otherwise score and lives return to the values
	 * saved when the level finished loading. The result is stored as the first checkpoint.
	 */
	private static void startNewLevel() {
		resetSlots();
		System.arraycopy(GameCanvas.levelInitial, 0, GameCanvas.levelData, 0, GameCanvas.levelData.length);
		// setting undoBase to 0 first is what makes undoTileChanges revert the whole log.
		GameCanvas.undoBase = 0;
		undoTileChanges();
		if (Actor.lives <= 0) {
			Actor.lives = GameCanvas.startingLives[GameCanvas.difficulty];
			Actor.score = 0;
		}
		else {
			Actor.score = GameCanvas.savedScore;
			Actor.lives = GameCanvas.savedLives;
		}
		Actor.firstTally = 0;
		Actor.secondTally = 0;
		saveLevelState();
		GameCanvas.pauseOffsetMs = System.currentTimeMillis();
	}

	/**
	 * rebuilds play state from the last checkpoint: frees every slot, copies levelBackup into
	 * levelData, reverts tile edits made after the checkpoint and restores score and tallies,
	 * leaving lives untouched. It then recomputes each sprite's visibility cells, marks the tile
	 * buffer for a full repaint, and runs one tickWorld so visible actors exist and the camera is
	 * placed before the first frame.
	 */
	private static void restoreLevelState() {
		resetSlots();
		System.arraycopy(GameCanvas.levelBackup, 0, GameCanvas.levelData, 0, GameCanvas.levelData.length);
		undoTileChanges();
		Actor.score = GameCanvas.checkpointScore;
		Actor.firstTally = GameCanvas.checkpointFirstTally;
		Actor.secondTally = GameCanvas.checkpointSecondTally;
		Actor.resetGlobals();
		Actor.player = null;
		GameCanvas.frameCounter = 0;
		GameCanvas.levelDone = false;
		GameCanvas.statusText = null;
		GameCanvas.hintTimer = 0;
		GameCanvas.currentGroup = -1;
		GameCanvas.groupPhase = -1;
		GameCanvas.selectedSlot = -1;
		GameCanvas.selectedActor = null;
		GameCanvas.cutscene = false;
		GameCanvas.slideDirection = 0;
		for (int i = 0; i < GameCanvas.spriteCount; ++i) {
			GameCanvas.actorSlotMap[i] = -1;
			readSpriteBounds(i, Actor.tempRect);
			GameCanvas.spriteMasks[i] = visibilityMask(Actor.tempRect);
		}
		GameCanvas.ready = true;
		GameCanvas.redrawAll = true;
		GameCanvas.dirtyFlags = 4369;
		GameCanvas.cameraOffsetY = 28;
		GameCanvas.shakeActive = false;
		GameCanvas.shakeTicks = 0;
		GameCanvas.shakeAmount = 4;
		clearHint();
		Actor.initLevel();
		resetScrollBounds();
		tickWorld();
		System.gc();
	}

	/**
	 * advances the world one tick: every active actor animates, then runs either its group step or
	 * its own update; the group then begins, advances or ends; sprites are spawned and released
	 * against the view left by the previous tick; then the camera and the tile buffer follow.
	 * Actors spawned during the walk join the front of the active list and are first updated on
	 * the next tick.
	 */
	private static void tickWorld() {
		final boolean groupActive = GameCanvas.groupPhase >= 0 && GameCanvas.currentGroup >= 0;
		// while a group runs with cutscene set, all input is dropped each tick so the player
		// cannot act during the sequence.
		if (groupActive && GameCanvas.cutscene) {
			resetKeyQueue();
		}
		for (int i = GameCanvas.headSlot; i >= 0; i = GameCanvas.iterNext) {
			GameCanvas.iterNext = GameCanvas.nextSlot[i];
			final Actor actor = GameCanvas.actors[i];
			actor.advanceFrame();
			if (groupActive && actor.groupIndex >= 0) {
				actor.runGroupStep();
			}
			else {
				actor.update();
			}
		}

		// a group requested by an actor during this tick begins in the same tick.
		if (GameCanvas.currentGroup >= 0) {
			if (GameCanvas.groupPhase < 0) {
				beginGroup();
			}
			else {
				GameCanvas.phaseTimer += 3;
				++GameCanvas.groupPhase;
				if (GameCanvas.groupPhase >= GameCanvas.groupLimits[GameCanvas.currentGroup]) {
					endGroup();
				}
			}
		}
		// mask of the viewRect set by the previous updateCamera.
		final long visibilityMask = visibilityMask(GameCanvas.viewRect);
		for (int j = 0; j < GameCanvas.spriteCount; ++j) {
			// +1 is the record's flag byte.
			final int n = GameCanvas.spriteOffsets[j] + 1;
			final byte spriteFlag = GameCanvas.levelData[n];
			final short slot;
			if ((slot = GameCanvas.actorSlotMap[j]) < 0) {
				// flag 0x4 spawns regardless of the view; otherwise a sprite spawns only without
				// flag 0x2 and when first its cells and then its exact bounds meet the view.
				// spawnActor itself still refuses a 0x2 sprite unless forced.
				if ((spriteFlag & 0x4) != 0x0 || (spriteFlag & 0x2) == 0x0 && (GameCanvas.spriteMasks[j] & visibilityMask) != 0L
						&& rectsIntersect(GameCanvas.viewRect, readSpriteBounds(j, Actor.tempRect))) {
					spawnActor(j, false);
				}
			}
			else {
				// an actor whose record lacks flag 0x4 is released once the record's cells or the
				// actor's current bounds leave the view, and is cleared only if the release
				// succeeded.
				final Actor released;
				if ((spriteFlag & 0x4) == 0x0 && ((GameCanvas.spriteMasks[j] & visibilityMask) == 0L
						|| !rectsIntersect(GameCanvas.viewRect, GameCanvas.actors[slot].bounds))
						&& (released = releaseActor(slot)) != null) {
					released.clear();
				}
			}
		}

		if (GameCanvas.selectedActor != null && GameCanvas.cutscene) {
			considerTargetX(GameCanvas.selectedActor.posX >> 8, -5);
			considerTargetY(GameCanvas.selectedActor.posY >> 8, -5);
		}
		updateCamera(true);
		updateDirtyRegion(GameCanvas.viewX, GameCanvas.viewY);
		++GameCanvas.frameCounter;
		// counts only while positive, so after passing 30 it stays 0 until set again.
		if (GameCanvas.hintTimer > 0 && ++GameCanvas.hintTimer > 30) {
			GameCanvas.hintTimer = 0;
		}
	}

	/**
	 * advances to the next level. Finishing the last one (index levelCount - 1) wraps to 0, which
	 * state 19 reads as the whole game being done. maxUnlocked counts playable levels starting
	 * from 1.
	 */
	private static void advanceLevel() {
		++GameCanvas.levelIndex;
		if (GameCanvas.levelIndex == GameCanvas.levelCount) {
			if (GameCanvas.maxUnlocked < GameCanvas.levelCount) {
				GameCanvas.maxUnlocked = GameCanvas.levelCount;
			}
			GameCanvas.savedLevel = 0;
			GameCanvas.levelIndex = 0;
		}
		else {
			if (GameCanvas.maxUnlocked < GameCanvas.levelIndex + 1) {
				GameCanvas.maxUnlocked = GameCanvas.levelIndex + 1;
			}
			GameCanvas.savedLevel = GameCanvas.levelIndex;
		}
		// the record stores lives, difficulty, maxUnlocked and savedLevel.
		saveProgress();
	}

	/**
	 * shakes the view during the next five camera updates.
	 */
	static void triggerShake() {
		GameCanvas.shakeActive = true;
		GameCanvas.shakeTicks = 4;
	}

	/**
	 * draws the background and then the visible actors in ascending layer order. Only actors with
	 * layer 0 or more and flag bit 8 take part. Each is inserted before the first listed actor
	 * with an equal or higher layer, so among equal layers the one later in the active list draws
	 * first. The popup is then finished once the level is done or its hide animation 23 has ended.
	 */
	private static void drawActors(final Graphics graphics) {
		// sort visible actors by layer into a list linked through sortNext
		int first = -1;
		for (int i = GameCanvas.headSlot; i >= 0; i = GameCanvas.nextSlot[i]) {
			final int layer;
			if ((layer = GameCanvas.actors[i].layer) >= 0 && (GameCanvas.actors[i].flags & 0x3fffffff & 8) == 8) {
				int next = first;
				int prev = -1;
				for (; next >= 0 && GameCanvas.actors[next].layer < layer; next = GameCanvas.sortNext[next]) {
					prev = next;
				}
				if (prev < 0) {
					first = i;
				}
				else {
					GameCanvas.sortNext[prev] = (short) i;
				}
				GameCanvas.sortNext[i] = (short) next;
			}
		}
		// background goes first so the actors cover it.
		drawBackground(graphics, GameCanvas.viewX, GameCanvas.viewY);
		for (; first >= 0; first = GameCanvas.sortNext[first]) {
			GameCanvas.actors[first].draw(graphics);
		}
		GameCanvas.iterNext = first;
		if (GameCanvas.popupActor != null && (GameCanvas.levelDone || GameCanvas.popupActor.animId == 23 && GameCanvas.popupActor.animationDone)) {
			GameCanvas.popupActor.finish(false);
			GameCanvas.popupActor = null;
		}
	}

	/**
	 * fills array with sprite n's record bounds as left, top, right, bottom; each short is
	 * big-endian with an unsigned low byte, so bytes 1 and 44 give 300.
	 */
	static short[] readSpriteBounds(final int n, final short[] array) {
		final int n2 = GameCanvas.spriteOffsets[n] + 7;
		array[0] = (short) (GameCanvas.levelData[n2 + 0] << 8 | (GameCanvas.levelData[n2 + 1] & 255));
		array[1] = (short) (GameCanvas.levelData[n2 + 2] << 8 | (GameCanvas.levelData[n2 + 3] & 255));
		array[2] = (short) (GameCanvas.levelData[n2 + 4] << 8 | (GameCanvas.levelData[n2 + 5] & 255));
		array[3] = (short) (GameCanvas.levelData[n2 + 6] << 8 | (GameCanvas.levelData[n2 + 7] & 255));
		return array;
	}

	/**
	 * tests whether every bit of mask is set for a sprite id: on its live actor's flags when it
	 * has one, otherwise on its record's flag byte.
	 */
	static boolean hasSpriteFlag(final int id, final int mask) {
		final int slot;
		if ((slot = findSlotOf(id)) < 0) {
			final int offset = GameCanvas.spriteOffsets[id] + 1;
			if ((GameCanvas.levelData[offset] & (mask & 0x300000ff)) == (mask & 0x300000ff)) {
				return true;
			}
			return false;
		}
		if ((GameCanvas.actors[slot].flags & 0x3fffffff & mask) == (mask & 0x3fffffff)) {
			return true;
		}
		return false;
	}

	/**
	 * builds a bitmask of the 256-pixel cells of layer 0 that a rectangle covers, bit row ×
	 * columns + column. On a map 1024 px wide (4 columns), rectangle x 300..600, y 0..100 covers
	 * columns 1..2 of row 0, giving 0b110 = 6. For maps of at most 64 cells, two rectangles whose
	 * masks share no bit cannot overlap, which lets tickWorld skip the exact test. mapFlags bit
	 * 0x40 puts every rectangle on row 0.
	 */
	static long visibilityMask(final short[] array) {
		long mask = 0L;
		final int maxCol = GameCanvas.mapWidthPx[0] - 1 >> 8;
		final int maxRow = GameCanvas.mapHeightPx[0] - 1 >> 8;
		int right;
		if ((right = array[2] >> 8) > maxCol) {
			right = maxCol;
		}
		int bottom;
		if ((bottom = array[3] >> 8) > maxRow) {
			bottom = maxRow;
		}
		int top;
		if ((top = array[1] >> 8) < 0) {
			top = 0;
		}
		int left;
		if ((left = array[0] >> 8) < 0) {
			left = 0;
		}
		final int columns = maxCol + 1;
		if ((GameCanvas.mapFlags & 0x40) != 0x0) {
			bottom = 0;
			top = 0;
		}
		long rowBit = 1L << top * columns;
		for (; top <= bottom; ++top) {
			for (int col = left; col <= right; ++col) {
				mask |= rowBit << col;
			}
			rowBit <<= columns;
		}
		return mask;
	}

	/**
	 * full-screen mode is switched on only for one MIDlet-Vendor value, and keyBits depends on
	 * that choice.
	 */
	public GameCanvas() {
		String vendor;
		GameCanvas.fullScreen = (vendor = GloftOPSS.instance.getAppProperty("MIDlet-Vendor")) != null
				&& vendor.indexOf("MagicCai") >= 0;
		setFullScreenMode(GameCanvas.fullScreen);
		RandomHelper.nextInt(0);
	}

	/**
	 * the pool and the buffer exist before the thread starts; the thread calls run() once, and run
	 * keeps itself going through callSerially.
	 */
	final void startGame() {
		allocActors();
		createBuffer();
		GameCanvas.loadProgress = 0;
		GameCanvas.screenState = 1;
		new Thread(this).start();
	}

	/**
	 * the first call only sets exiting; the next run() sees the flag and calls this again, which
	 * destroys the application, so an exit asked for during paint completes after that paint.
	 */
	private static void exitGame() {
		if (!GameCanvas.exiting) {
			GameCanvas.exiting = true;
			return;
		}
		GloftOPSS.instance.notifyDestroyed();
	}

	/**
	 * one scheduling step: callSerially queues this again behind pending display work, so the loop
	 * runs without sleeping and a repaint is requested only when 80 ms have passed or the clock
	 * went backwards.
	 */
	public final void run() {
		GameCanvas.nowMs = System.currentTimeMillis();
		if (!GameCanvas.exiting) {
			// repaint at most every 80 ms
			if (GameCanvas.nowMs >= GameCanvas.lastRepaintMs + 80L || GameCanvas.nowMs < GameCanvas.lastRepaintMs) {
				// during level loading the stamp is set 75 ms back, so the next repaint comes
				// after about 5 ms and loading steps run faster.
				if (GameCanvas.screenState == 9) {
					GameCanvas.lastRepaintMs = System.currentTimeMillis() + 5L - 80L;
				}
				else {
					GameCanvas.lastRepaintMs = System.currentTimeMillis();
				}
				repaint();
			}
			Thread.yield();
			Display.getDisplay(GloftOPSS.instance).callSerially(this);
			return;
		}
		exitGame();
	}

	/**
	 * reads or writes the single 4-byte progress record in store "r": lives, difficulty,
	 * maxUnlocked and savedLevel, each as a signed byte. Loading sets defaults first, so a missing
	 * record or any failure leaves difficulty 0, one level unlocked and level 0. Saving overwrites
	 * the first record or adds one. All errors are ignored, and closing is a separate step.
	 */
	private static void accessRecords(final boolean save) {
		RecordStore store = null;
		if (!save) {
			GameCanvas.difficulty = 0;
			GameCanvas.maxUnlocked = 1;
			GameCanvas.savedLevel = 0;
		}
		try {
			final RecordEnumeration records = (store = RecordStore.openRecordStore("r", true))
					.enumerateRecords(null, null, false);
			if (save) {
				final byte[] data = new byte[4];
				data[0] = (byte) Actor.lives;
				data[1] = (byte) GameCanvas.difficulty;
				data[2] = (byte) GameCanvas.maxUnlocked;
				data[3] = (byte) GameCanvas.savedLevel;
				if (records.hasNextElement()) {
					store.setRecord(records.nextRecordId(), data, 0, 4);
				} else {
					store.addRecord(data, 0, 4);
				}
			}
			else if (records.hasNextElement()) {
				final byte[] record = store.getRecord(records.nextRecordId());
				Actor.lives = record[0];
				GameCanvas.difficulty = record[1];
				GameCanvas.maxUnlocked = record[2];
				GameCanvas.savedLevel = record[3];
			}
			records.destroy();
		}
		catch (Exception ex) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		}
		catch (Exception ex2) {
		}
	}

	private static void saveProgress() {
		accessRecords(true);
	}

	private static void loadProgress() {
		accessRecords(false);
	}

	/**
	 * closes the current stream and forgets its chunk table before switching, and null only
	 * closes. Each loader opens with setInput(stream) and ends with setInput(null), so code that
	 * still needs chunkOffsets afterwards must copy the reference first, as loadMusic does.
	 */
	private static void setInput(DataInputStream stream) throws Exception {
		if (reader != null) {
			chunkOffsets = null;
			reader.close();
		}
		reader = stream;
	}

	/**
	 * reads a short chunk count and then one int per chunk giving where it ends, measured from the
	 * first byte after the table; chunkOffsets[i] and [i + 1] bound chunk i. Resets loadIndex and
	 * chunkOffset for the phase that follows.
	 */
	private static void readChunkTable() throws Exception {
		chunkOffset = 0;
		loadIndex = 0;
		chunkCount = readShort();
		chunkOffsets = new int[chunkCount + 1];
		chunkOffsets[0] = 0;
		for (int i = 1; i < chunkCount + 1; ++i) {
			chunkOffsets[i] = readInt();
		}
	}

	private static void skipBytes(long count) throws Exception {
		reader.skip(count);
	}

	static byte readByte() throws Exception {
		return reader.readByte();
	}

	static void readFully(final byte[] array) throws Exception {
		reader.readFully(array);
	}

	static short readShort() throws Exception {
		return reader.readShort();
	}

	/**
	 * joins two bytes into a big-endian short with the second unsigned: (1, -1) gives 0x01FF =
	 * 511.
	 */
	static short combineBytes(final byte b, final byte b2) {
		return (short) (b << 8 | (b2 & 255));
	}

	static int readInt() throws Exception {
		return reader.readInt();
	}

	private static long readLong() throws Exception {
		return reader.readLong();
	}

	/**
	 * clears all key state, held keys included, so a key still down reads as released until it is
	 * pressed again.
	 */
	private static void resetKeyQueue() {
		GameCanvas.keysHeld = 0;
		GameCanvas.keysPressed = 0;
		GameCanvas.keysLatched = 0;
		GameCanvas.lastTapKey = 0;
		GameCanvas.tapTicks = 0;
		GameCanvas.keyMask = 0;
		for (int i = 0; i < 6; ++i) {
			GameCanvas.keyQueue[i] = 0;
		}
		queueHead = 0;
		queueTail = 0;
	}

	/**
	 * adds a snapshot of keyMask; when five are already waiting, the snapshot is dropped and false
	 * returned.
	 */
	private static boolean queueKey(final int n) {
		if ((queueTail + 1) % 6 == queueHead) {
			return false;
		}
		GameCanvas.keyQueue[queueTail] = n;
		queueTail = (queueTail + 1) % 6;
		return true;
	}

	/**
	 * oldest waiting snapshot, or the live mask when none waits, so a key held steady keeps
	 * reading as held.
	 */
	private static int dequeueKey() {
		if (queueTail == queueHead) {
			return GameCanvas.keyMask;
		}
		final int n = GameCanvas.keyQueue[queueHead];
		queueHead = (queueHead + 1) % 6;
		return n;
	}

	/**
	 * takes one snapshot per frame and derives the newly pressed bits. Pressing the same keys
	 * again within 4 frames of the last new press sets keysLatched for one frame: press at frame
	 * 0, release, press at frame 3 leaves tapTicks at 3, which is under 4, so it latches.
	 */
	private static void updateKeys() {
		final int keys = dequeueKey();
		GameCanvas.keysPressed = ~GameCanvas.keysHeld & keys;
		GameCanvas.keysHeld = keys;
		++GameCanvas.tapTicks;
		if (GameCanvas.keysPressed != 0) {
			if (GameCanvas.lastTapKey != 0 && GameCanvas.tapTicks < 4 && GameCanvas.lastTapKey == GameCanvas.keysPressed) {
				GameCanvas.keysLatched = GameCanvas.keysPressed;
				GameCanvas.lastTapKey = 0;
				return;
			}
			GameCanvas.tapTicks = 0;
			GameCanvas.keysLatched = 0;
			GameCanvas.lastTapKey = GameCanvas.keysPressed;
			return;
		}
		if (GameCanvas.keysLatched != 0) {
			GameCanvas.keysLatched = 0;
		}
	}

	static boolean isHeld(final int n) {
		return (GameCanvas.keysHeld & n) != 0x0;
	}

	private static boolean anyPressed() {
		return GameCanvas.keysPressed != 0x0;
	}

	static boolean isPressed(final int n) {
		return (GameCanvas.keysPressed & n) != 0x0;
	}

	/**
	 * clears bits as if the keys were released, so holding them no longer counts until they are
	 * pressed again.
	 */
	static void releaseKey(final int n) {
		GameCanvas.keyMask &= ~n;
		queueKey(GameCanvas.keyMask);
	}

	/**
	 * events only update keyMask and queue a snapshot; paint reads them later through updateKeys.
	 */
	protected final void keyPressed(final int n) {
		GameCanvas.keyMask |= keyBits(n);
		queueKey(GameCanvas.keyMask);
	}

	protected final void keyReleased(final int n) {
		GameCanvas.keyMask &= ~keyBits(n);
		queueKey(GameCanvas.keyMask);
	}

	/**
	 * maps a key code to a game bit: 1, 2, 4 and 8 on codes 50, 56, 52, 54 and on -1, -2, -3, -4;
	 * 16384 on 53, -5 and 20; 4096 on -6 and 8192 on -7; 16, 32, 64, 256 and 512 on codes 48, 49,
	 * 51, 55 and 57. Other codes give 0. Callers combine bits: 5 is 1 | 4, 10 is 2 | 8, 24576 is
	 * 16384 | 8192 and 20480 is 16384 | 4096.
	 */
	private static int keyBits(int n) {
		// in full-screen mode a negative code is negated first and so reaches the small positive
		// cases: -6 becomes 6 and gives 2, and -7 becomes 7 and gives 0.
		if (GameCanvas.fullScreen && n < 0) {
			n = -n;
		}
		switch (n) {
			case -7:
			case 22: {
				return 8192;
			}
			case -6:
			case 21: {
				return 4096;
			}
			case -5:
			case 20:
			case 53: {
				return 16384;
			}
			case -4:
			case 5:
			case 54: {
				return 8;
			}
			case -3:
			case 2:
			case 52: {
				return 4;
			}
			case -2:
			case 6:
			case 56: {
				return 2;
			}
			case -1:
			case 1:
			case 50: {
				return 1;
			}
			case 48: {
				return 16;
			}
			case 49: {
				return 32;
			}
			case 51: {
				return 64;
			}
			case 55: {
				return 256;
			}
			case 57: {
				return 512;
			}
			default: {
				return 0;
			}
		}
	}

	/**
	 * rectangles are left, top, right, bottom; edges that only touch do not count, and a rectangle
	 * whose left equals its right never intersects anything.
	 */
	static boolean rectsIntersect(final short[] array, final short[] array2) {
		return array[0] != array[2] && array2[0] != array2[2] && array[0] < array2[2] && array[2] > array2[0] && array[1] < array2[3] && array[3] > array2[1];
	}

	/**
	 * grows array so that it also covers array2.
	 */
	static void unionRect(final short[] array, final short[] array2) {
		array[0] = ((array[0] < array2[0]) ? array[0] : array2[0]);
		array[1] = ((array[1] < array2[1]) ? array[1] : array2[1]);
		array[2] = ((array[2] > array2[2]) ? array[2] : array2[2]);
		array[3] = ((array[3] > array2[3]) ? array[3] : array2[3]);
	}

	static void offsetRect(final short[] array, final int n, final int n2) {
		array[0] += n;
		array[2] += n;
		array[1] += n2;
		array[3] += n2;
	}

	/**
	 * inclusive on all four edges, unlike rectsIntersect.
	 */
	static boolean rectContains(final short[] array, final int n, final int n2) {
		return array[0] <= n && array[2] >= n && array[1] <= n2 && array[3] >= n2;
	}

	/**
	 * distance estimate without a square root: a + b minus 5/8 of the smaller value, done with
	 * shifts; (30, 40) gives 70 - 15 - 7 + 3 = 51 against a true 50.
	 */
	static int approxLength(final int dx, final int dy) {
		final int a = (dx >= 0) ? dx : (-dx);
		final int b = (dy >= 0) ? dy : (-dy);
		final int smaller = (a > b) ? b : a;
		return a + b - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
	}

	// angle is 0..255 for a full turn, table values are 12-bit fixed point
	static int cosScale(final int radius, final int angle) {
		// folds the angle into 0..64: values from 128 mirror to 256 - angle, then values above 64
		// mirror to 128 - angle. Example: 160 folds to 96 and then 32, and since 160 lies between
		// 64 and 192 the result is -(radius × cosTable[32] >> 12).
		int folded = angle;
		if (angle >= 128) {
			folded = 256 - folded;
		}
		if (folded > 64) {
			folded = 128 - folded;
		}
		final int scaled = radius * GameCanvas.cosTable[folded] >> 12;
		if (angle > 64 && angle < 192) {
			return -scaled;
		}
		return scaled;
	}

	/**
	 * uses the same folding as cosScale, but the result is negative only for angles above 128.
	 */
	static int sinScale(final int radius, final int angle) {
		int folded = angle;
		if (angle >= 128) {
			folded = 256 - folded;
		}
		if (folded > 64) {
			folded = 128 - folded;
		}
		final int scaled = radius * GameCanvas.sinTable[folded] >> 12;
		if (angle <= 128) {
			return scaled;
		}
		return -scaled;
	}

	/**
	 * loads "/sou" into one array and builds players from its chunks. Chunks 0..5 become MIDI
	 * players unless one already exists; chunks above 5 become WAV players, each with its own copy
	 * of the bytes, only when withEffects is set, and chunk 5 is then skipped. Each chunk's first
	 * byte is read and dropped before the player is created. allocate replaces the players array.
	 * Errors are ignored.
	 */
	private static void loadMusic(boolean withEffects, boolean allocate) {
		try {
			setInput(new DataInputStream("".getClass().getResourceAsStream("/sou")));
			readChunkTable();
			if (allocate) {
				GameCanvas.players = new Player[GameCanvas.chunkCount];
			}
			byte[] data = new byte[GameCanvas.chunkOffsets[GameCanvas.chunkCount]];
			// copied before setInput(null) clears chunkOffsets.
			int[] offsets = GameCanvas.chunkOffsets;
			readFully(data);
			setInput(null);
			System.gc();

			for (int i = 0; i < GameCanvas.chunkCount; ++i) {
				int size;
				if ((size = offsets[i + 1] - offsets[i]) > 0) {
					InputStream stream;
					if (i <= 5) {
						if (GameCanvas.players[i] != null || withEffects && i == 5) {
							continue;
						}
						(stream = new ByteArrayInputStream(data, offsets[i], size)).read();
						GameCanvas.players[i] = Manager.createPlayer(stream, "audio/midi");
					} else {
						if (!withEffects) {
							continue;
						}
						byte[] sample = new byte[size];
						System.arraycopy(data, offsets[i], sample, 0, size);
						(stream = new ByteArrayInputStream(sample)).read();
						GameCanvas.players[i] = Manager.createPlayer(stream, "audio/x-wav");
					}
					stream.close();
				}
			}

			System.gc();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * a track already playing is left alone. The previous track is deallocated, not just stopped.
	 */
	static void playTrack(final int n) {
		if (n < 0) {
			return;
		}
		if (!GameCanvas.soundOn) {
			return;
		}
		if (GameCanvas.players[n] != null && GameCanvas.players[n].getState() != Player.STARTED) {
			if (GameCanvas.currentTrack >= 0) {
				stopTrack(GameCanvas.currentTrack, false);
			}
			GameCanvas.currentTrack = n;
			try {
				GameCanvas.players[n].start();
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * b true stops the player and keeps it ready; false deallocates it.
	 */
	private static void stopTrack(final int n, final boolean b) {
		try {
			if (GameCanvas.players[n] == null) {
				return;
			}
			if (b) {
				GameCanvas.players[n].stop();
			}
			else {
				GameCanvas.players[n].deallocate();
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * closes and drops players 5 and up, keeping the MIDI tracks 0..4; changeState reloads music
	 * when the main menu is entered.
	 */
	private static void releaseMusic() {
		if (GameCanvas.players == null) {
			return;
		}
		try {
			for (int i = 0; i < GameCanvas.players.length; ++i) {
				if (GameCanvas.players[i] != null && i >= 5) {
					GameCanvas.players[i].close();
					GameCanvas.players[i] = null;
				}
			}
			System.gc();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * showing stores the value and puts the popup on layer 99, above everything drawn by
	 * drawActors. Hiding starts animation 23 and returns the value, or (384 - value) % 255 when
	 * direct is false. Example: 100 gives 284 % 255 = 29.
	 */
	public static int showPopup(final boolean show, final boolean direct, final int popupValue) {
		if (show) {
			if (GameCanvas.popupActor == null) {
				GameCanvas.popupActor = Actor.spawn(26, 36, 0, 0, true);
			}
			else {
				GameCanvas.popupActor.setAnimation(36);
			}
			GameCanvas.popupValue = popupValue;
			GameCanvas.popupActor.layer = 99;
			return 0;
		}
		if (GameCanvas.popupActor == null) {
			return 0;
		}
		GameCanvas.popupActor.setAnimation(23);
		if (direct) {
			return GameCanvas.popupValue;
		}
		return (384 - GameCanvas.popupValue) % 255;
	}

	/**
	 * the value bounces between low and high in steps of 5 and moves the popup on a circle of
	 * radius 16640, which is 65 px in 24.8 fixed point. mirror flips the horizontal direction.
	 */
	public static void updatePopup(final int x, final int y, final boolean mirror, final int low, final int high) {
		// the step flips at the limits, so the value can go past low or high by up to one step of
		// 5.
		if (GameCanvas.popupValue <= low) {
			GameCanvas.popupStep = 5;
		}
		else if (GameCanvas.popupValue >= high) {
			GameCanvas.popupStep = -5;
		}
		GameCanvas.popupValue += GameCanvas.popupStep;
		if (mirror) {
			GameCanvas.popupActor.posX = x + cosScale(16640, GameCanvas.popupValue);
		}
		else {
			GameCanvas.popupActor.posX = x - cosScale(16640, GameCanvas.popupValue);
		}
		GameCanvas.popupActor.posY = y + sinScale(16640, GameCanvas.popupValue);
	}

	/**
	 * white status box over the top 50 px with a grey border and a single-pixel mark in each
	 * corner. Text wraps every 33 characters into up to three centred lines starting at y 22, or
	 * at 16 when it needs more than two lines.
	 */
	private static void drawStatusBox(final String s) {
		GameCanvas.frameGraphics.setClip(0, 0, 176, 50);
		GameCanvas.frameGraphics.setColor(16777215);
		GameCanvas.frameGraphics.fillRect(0, 0, 176, 50);
		GameCanvas.frameGraphics.setColor(4605510);
		GameCanvas.frameGraphics.drawRect(0, 0, 175, 49);
		GameCanvas.frameGraphics.drawLine(1, 1, 1, 1);
		GameCanvas.frameGraphics.drawLine(174, 1, 174, 1);
		GameCanvas.frameGraphics.drawLine(1, 48, 1, 48);
		GameCanvas.frameGraphics.drawLine(174, 48, 174, 48);
		final int lines = countLines(s, 0, 32, false);
		int y = 27;
		if (lines > 2) {
			y -= 6;
		}
		drawTextBlock(s, 0, 88, y - 5, Graphics.HCENTER, 3, 32, false, 1, 1);
	}

	/**
	 * fixed 15 px line spacing.
	 */
	private static void drawTextBlock(final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final int n7, final int n8) {
		drawWrappedText(s, n, n2, n3, n4, n5, n6, b, n7, n8, 15);
	}

	private static boolean drawWrappedText(final String s, int start, final int x, int y, final int anchor, int maxLines, final int lineLength, final boolean splitOnBars, final int variant, final int colorMode, final int spacing) {
		GameCanvas.fontVariant = variant;
		GameCanvas.frameGraphics.setClip(0, 0, 176, 204);
		GameCanvas.font.selectPalette(colorMode);
		GameCanvas.frameGraphics.setFont(GameCanvas.textFont);
		// colour modes outside 0..3 keep the previous textColorMode.
		if (colorMode == 0) {
			GameCanvas.textColorMode = 0;
		}
		else if (colorMode == 1) {
			GameCanvas.textColorMode = 1;
		}
		else if (colorMode == 2) {
			GameCanvas.textColorMode = 2;
		}
		else if (colorMode == 3) {
			GameCanvas.textColorMode = 3;
		}

		int end = start;
		final int length = s.length();
		for (; maxLines > 0; maxLines--) {
			// reset for each line because drawTextRun raises it for lines with system-font
			// characters.
			GameCanvas.lineSpacing = spacing;
			if (splitOnBars) {
				while (end < length && s.charAt(end) != '|') {
					end++;
				}
			}
			else if ((end += lineLength) < length) {
				if (end > start) {
					end++;
				}
			}
			else {
				end = length;
			}
			if (GameCanvas.captureText) {
				GameCanvas.captured[GameCanvas.captured.length - maxLines] = s.substring(start, end);
			}
			else {
				if (y > 204) {
					return false;
				}
				if (y > 0) {
					drawTextRun(s, start, end, x, y, anchor);
				}
			}
			if (end == length) {
				return y < 0;
			}
			y += GameCanvas.lineSpacing;
			// skips the '|' itself.
			if (splitOnBars) {
				end++;
			}
			start = end;
		}
		return y < 0;
	}

	/**
	 * counts lines with the same splitting as drawWrappedText; the result is at least 1, even for
	 * an empty string.
	 */
	private static int countLines(final String s, int start, final int lineLength, final boolean splitOnBars) {
		int end = start;
		final int length = s.length();
		int lines = 0;
		while (true) {
			if (splitOnBars) {
				while (end < length && s.charAt(end) != '|') {
					end++;
				}
			}
			else if ((end += lineLength) < length) {
				if (end > start) {
					end++;
				}
			}
			else {
				end = length;
			}
			lines++;
			if (end == length) {
				return lines;
			}
			if (splitOnBars) {
				end++;
			}
			start = end;
		}
	}

	/**
	 * system-font glyphs. In states 7, 11 and 26, and in 3 when returning to 7, they get a 1-pixel
	 * outline: four offset copies in one colour and the centre in another.
	 */
	private static void drawGlyph(final Graphics graphics, final char c, final int n, final int n2) {
		// characters are bottom-anchored 3 px below the given y.
		final int n3 = n2 + 3;
		if (GameCanvas.screenState != 11 && GameCanvas.screenState != 7 && GameCanvas.screenState != 26 && (GameCanvas.screenState != 3 || GameCanvas.returnState != 7)) {
			graphics.drawChar(c, n, n3, Graphics.BOTTOM | Graphics.LEFT);
		}
		else if (GameCanvas.textColorMode != 0 && GameCanvas.textColorMode != 1) {
			graphics.setColor((GameCanvas.textColorMode == 3) ? 16711680 : 16777215);
			graphics.drawChar(c, n - 1, n3, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawChar(c, n, n3 - 1, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawChar(c, n + 1, n3, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawChar(c, n, n3 + 1, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setColor((GameCanvas.textColorMode == 3) ? 16777215 : 16711680);
			graphics.drawChar(c, n, n3, Graphics.BOTTOM | Graphics.LEFT);
		}
		else {
			graphics.setColor((GameCanvas.textColorMode == 0) ? 65280 : 16777215);
			graphics.drawChar(c, n - 1, n3, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawChar(c, n, n3 - 1, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawChar(c, n + 1, n3, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawChar(c, n, n3 + 1, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setColor((GameCanvas.textColorMode == 0) ? 16777215 : 65280);
			graphics.drawChar(c, n, n3, Graphics.BOTTOM | Graphics.LEFT);
		}
		// restores frameGraphics' colour from textColorMode for the bitmap glyphs that follow.
		if (GameCanvas.textColorMode == 0) {
			GameCanvas.frameGraphics.setColor(255, 255, 255);
		}
		else if (GameCanvas.textColorMode == 1) {
			GameCanvas.frameGraphics.setColor(0, 0, 0);
		}
		else if (GameCanvas.textColorMode == 2) {
			GameCanvas.frameGraphics.setColor(255, 0, 0);
		}
		else if (GameCanvas.textColorMode == 3) {
			GameCanvas.frameGraphics.setColor(0, 255, 0);
		}
	}

	/**
	 * draws s[start, end) with the bitmap font and sends characters above 0x7F to drawGlyph. A
	 * first pass maps each character to a frame, through the base offsets for letters and digits
	 * and a search of the glyph order string otherwise, with unknown characters mapped to 0, and
	 * sums widths for RIGHT or HCENTER. The second pass draws and advances x by frameSizes[id ×
	 * 2], plus 1 px in variant 1. Frame 0 of a variant, the first character of the order string,
	 * is not drawn but still advances.
	 */
	private static void drawTextRun(String s, final int start, final int end, final int x, final int y, final int anchor) {
		if (GameCanvas.textColorMode == 0) {
			GameCanvas.frameGraphics.setColor(255, 255, 255);
		}
		else if (GameCanvas.textColorMode == 1) {
			GameCanvas.frameGraphics.setColor(0, 0, 0);
		}
		else if (GameCanvas.textColorMode == 2) {
			GameCanvas.frameGraphics.setColor(255, 0, 0);
		}
		else if (GameCanvas.textColorMode == 3) {
			GameCanvas.frameGraphics.setColor(0, 255, 0);
		}
		int drawX = x;
		int width = 0;
		// variant 1 therefore draws every letter from the small-letter range.
		if (GameCanvas.fontVariant == 1) {
			s = s.toLowerCase();
		}
		for (int i = start; i < end; ++i) {
			final char character;
			int glyph;
			if ((character = s.charAt(i)) >= 'a' && character <= 'z') {
				glyph = character - 'a' + GameCanvas.lowerBase;
			}
			else if (character >= 'A' && character <= 'Z') {
				glyph = character - 'A' + GameCanvas.upperBase;
			}
			else if (character >= '0' && character <= '9') {
				glyph = character - '0' + GameCanvas.digitBase;
			}
			else if (character > '\u007f') {
				glyph = 0;
			}
			else {
				glyph = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1"
						.indexOf(character);
			}
			if (glyph < 0) {
				glyph = 0;
			}
			if (character > '\u007f') {
				GameCanvas.glyphIds[i - start] = 0;
				width += GameCanvas.textFont.charWidth(character);
			}
			else {
				GameCanvas.glyphIds[i - start] = (short) (glyph + GameCanvas.fontVariant * GameCanvas.glyphStride);
				if (glyph >= 0 && anchor != Graphics.LEFT) {
					width += GameCanvas.font.frameSizes[(glyph + GameCanvas.fontVariant * GameCanvas.glyphStride) * 2];
					if (GameCanvas.fontVariant > 0) {
						width++;
					}
				}
			}
		}
		// with LEFT the width loop is skipped.
		if (anchor == Graphics.RIGHT) {
			drawX = x - width;
		}
		else if (anchor == Graphics.HCENTER) {
			drawX = x - width / 2;
		}
		for (int j = start; j < end; ++j) {
			final short glyphId = GameCanvas.glyphIds[j - start];
			final char character;
			if ((character = s.charAt(j)) >= '\u007f') {
				// a system-font character raises the line advance to the font height + 5 and
				// widens the credits line gap.
				GameCanvas.lineSpacing = GameCanvas.textFont.getHeight() + 5;
				GameCanvas.glyphGap = 7;
				drawGlyph(GameCanvas.frameGraphics, character, drawX, y);
			}
			else if (glyphId % GameCanvas.glyphStride != 0) {
				GameCanvas.font.drawFrame(GameCanvas.frameGraphics, glyphId, drawX, y, 0, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (character >= '\u007f') {
				drawX += GameCanvas.textFont.charWidth(character);
			}
			else if (glyphId >= 0) {
				drawX += GameCanvas.font.frameSizes[glyphId << 1];
				if (GameCanvas.fontVariant > 0) {
					drawX++;
				}
			}
		}
	}

	/**
	 * draws a centred vertical menu: rows are 25 px apart with the first at (204 - rows × 24) / 2
	 * + 25, so 3 rows sit at y 91, 116 and 141. The row under the cursor is framed with "~ " and "
	 * $".
	 */
	private static void drawMenu(final int[] array) {
		final int length = array.length;
		for (int i = 0; i < length; ++i) {
			final int y = (204 - length * 24) / 2 + (i + 1) * 25;
			String s = GameCanvas.texts[array[i]];
			if (array == GameCanvas.soundMenu) {
				s = s + " : " + GameCanvas.texts[GameCanvas.soundOn ? 20 : 22];
			}
			if (GameCanvas.menuCursor == i) {
				drawTextBlock("~ " + s + " $", 0, 88, y, Graphics.HCENTER, 1, 10, false, 0, 0);
			}
			else {
				drawTextBlock(s, 0, 88, y, Graphics.HCENTER, 1, 10, false, 0, 0);
			}
		}
	}

	private static void drawFooter(final String s, final String s2) {
		final int screenState = GameCanvas.screenState;
		// screenState -1 makes drawGlyph draw plain characters, so the soft-key labels get no
		// outline; the state is put back afterwards.
		GameCanvas.screenState = -1;
		drawTextBlock(s, 0, 10, 194, Graphics.LEFT, 1, 10, false, 1, 0);
		drawTextBlock(s2, 0, 166, 194, Graphics.RIGHT, 1, 10, false, 1, 0);
		GameCanvas.screenState = screenState;
	}

	/**
	 * draws the bars and the item under the cursor in the bottom bar; cursorPhase alternates
	 * between 0 and 2 on each call.
	 */
	private static void drawMenuHeader(final int[] array) {
		drawBottomBars();
		GameCanvas.cursorPhase = 2 - GameCanvas.cursorPhase;
		String s = GameCanvas.texts[array[GameCanvas.menuCursor]];
		if (array[GameCanvas.menuCursor] == 7) {
			s = GameCanvas.soundLabel;
		}
		drawTextBlock("$ " + s + " ~", 0, 88, 191, Graphics.HCENTER, 1, 10, false, 0, 0);
	}

	/**
	 * 5 matches bit 1 or 4 and 10 matches bit 2 or 8; the cursor wraps at both ends, and true
	 * means it moved.
	 */
	private static boolean navigateMenu(final int n) {
		if (isPressed(5)) {
			--GameCanvas.menuCursor;
			if (GameCanvas.menuCursor < 0) {
				GameCanvas.menuCursor = n - 1;
			}
			return true;
		}
		if (isPressed(10)) {
			++GameCanvas.menuCursor;
			if (GameCanvas.menuCursor >= n) {
				GameCanvas.menuCursor = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * acts on text index n when bit 16384 or 8192 is pressed (24576). Most choices change state; 7
	 * toggles sound and rebuilds soundLabel. Every confirmed choice plays track 0, except turning
	 * sound on in the main menu, which starts menu track 5 instead. The main-menu cursor is saved
	 * first so changeState(7) can restore it.
	 */
	private static void handleMenuAction(final int n) {
		boolean trackStarted = false;
		if (isPressed(24576)) {
			if (GameCanvas.screenState == 7) {
				GameCanvas.savedCursor = GameCanvas.menuCursor;
			}
			switch (n) {
				case 0: {
					GameCanvas.levelIndex = 0;
					GameCanvas.menuCursor = GameCanvas.difficulty;
					changeState(21);
					GameCanvas.returnState = 7;
					break;
				}
				// continue: level select with the cursor on the saved level.
				case 1: {
					GameCanvas.menuCursor = GameCanvas.savedLevel;
					changeState(8);
					break;
				}
				case 4: {
					changeState(6);
					break;
				}
				case 5: {
					changeState(22);
					break;
				}
				case 6: {
					System.gc();
					changeState(3);
					break;
				}
				case 7: {
					GameCanvas.soundOn = !GameCanvas.soundOn;
					GameCanvas.soundLabel = GameCanvas.texts[7] + ": " + GameCanvas.texts[GameCanvas.soundOn ? 20 : 22];
					if (!GameCanvas.soundOn) {
						stopTrack(GameCanvas.currentTrack, false);
						break;
					}
					if (GameCanvas.screenState == 7) {
						playTrack(5);
						trackStarted = true;
					}
					break;
				}
				case 8: {
					GameCanvas.dirtyFlags = 4369;
					changeState(10);
					break;
				}
				case 9: {
					changeState(28);
					break;
				}
				// restart goes through the confirmation in state 12.
				case 10: {
					GameCanvas.confirmRestart = true;
					GameCanvas.menuCursor = 0;
					changeState(12);
					break;
				}
				default:
					break;
			}
			if (!trackStarted) {
				playTrack(0);
			}
		}
	}

	/**
	 * draws an animation frame in screen space: the clip covers the whole 176×204 screen and the
	 * camera position is zeroed first.
	 */
	private static void drawAnimation(final Animation animation, final int n, final int n2, final int n3, final boolean b) {
		Animation.clipEnabled = true;
		Animation.clipX = 0;
		Animation.clipY = 0;
		Animation.clipRight = 176;
		Animation.clipBottom = 204;
		GameCanvas.viewY = 0;
		GameCanvas.viewX = 0;
		animation.draw(0, n, n2, n3, b);
	}

	/**
	 * splashIndex is raised to at least bankCount. In state 10 the fireworks come from the
	 * level's animation, found through table 1; otherwise the shared one at bankCount + 1 is
	 * used. Actor 49 is pointed at the firework animation.
	 */
	private static void loadSplash() throws Exception {
		SpriteSheet.resetPool(1, true);
		if (GameCanvas.bankCount > GameCanvas.splashIndex) {
			GameCanvas.splashIndex = GameCanvas.bankCount;
		}
		if (GameCanvas.anims[GameCanvas.splashIndex] == null) {
			setInput(new DataInputStream("".getClass().getResourceAsStream("/splash.anim")));
			GameCanvas.anims[GameCanvas.splashIndex] = new Animation();
			GameCanvas.anims[GameCanvas.splashIndex].load();
			GameCanvas.anims[GameCanvas.splashIndex].sheetIndex = GameCanvas.splashIndex;
			setInput(null);
			System.gc();
		}
		if (GameCanvas.sprites[GameCanvas.splashIndex] == null) {
			setInput(new DataInputStream("".getClass().getResourceAsStream("/splash.gli")));
			GameCanvas.sprites[GameCanvas.splashIndex] = new SpriteSheet();
			GameCanvas.sprites[GameCanvas.splashIndex].load();
			setInput(null);
			System.gc();
		}
		GameCanvas.sprites[GameCanvas.splashIndex].addToPool(1);
		if (GameCanvas.screenState == 10) {
			GameCanvas.fireworkIndex = lookup(50, 1);
		}
		else {
			GameCanvas.fireworkIndex = GameCanvas.bankCount + 1;
		}
		if (GameCanvas.anims[GameCanvas.fireworkIndex] == null) {
			setInput(new DataInputStream("".getClass().getResourceAsStream("/firework.anim")));
			GameCanvas.anims[GameCanvas.fireworkIndex] = new Animation();
			GameCanvas.anims[GameCanvas.fireworkIndex].load();
			GameCanvas.anims[GameCanvas.fireworkIndex].sheetIndex = GameCanvas.fireworkIndex;
			setInput(null);
			System.gc();
			GameCanvas.actors[49].animIndex = GameCanvas.fireworkIndex;
			GameCanvas.actors[49].animation = GameCanvas.anims[GameCanvas.fireworkIndex];
			GameCanvas.actors[49].setAnimation(0);
		}
		if (GameCanvas.sprites[GameCanvas.fireworkIndex] == null) {
			setInput(new DataInputStream("".getClass().getResourceAsStream("/firework.gli")));
			GameCanvas.sprites[GameCanvas.fireworkIndex] = new SpriteSheet();
			GameCanvas.sprites[GameCanvas.fireworkIndex].load();
			setInput(null);
			System.gc();
		}
		GameCanvas.sprites[GameCanvas.fireworkIndex].addToPool(1);
		SpriteSheet.allocatePool(1, -1);
		System.gc();
		GameCanvas.sprites[GameCanvas.splashIndex].buildImages(true, 0);
		System.gc();
		GameCanvas.sprites[GameCanvas.fireworkIndex].buildImages(true, 0);
	}

	/**
	 * starts with resetLevel, so a call while a level is loaded discards that level; then loads
	 * the bar's animation and sheet, if missing, into pool 3.
	 */
	private static void loadLoadingBar() throws Exception {
		resetLevel();
		SpriteSheet.resetPool(3, true);
		if (GameCanvas.loadingBarIndex < 0) {
			GameCanvas.loadingBarIndex = GameCanvas.bankCount + 2;
		}
		if (GameCanvas.anims[GameCanvas.loadingBarIndex] == null) {
			setInput(new DataInputStream("".getClass().getResourceAsStream("/loading_bar.anim")));
			GameCanvas.anims[GameCanvas.loadingBarIndex] = new Animation();
			GameCanvas.anims[GameCanvas.loadingBarIndex].load();
			GameCanvas.anims[GameCanvas.loadingBarIndex].sheetIndex = GameCanvas.loadingBarIndex;
			setInput(null);
		}
		if (GameCanvas.sprites[GameCanvas.loadingBarIndex] == null) {
			setInput(new DataInputStream("".getClass().getResourceAsStream("/loading_bar.gli")));
			GameCanvas.sprites[GameCanvas.loadingBarIndex] = new SpriteSheet();
			GameCanvas.sprites[GameCanvas.loadingBarIndex].load();
			setInput(null);
		}
		GameCanvas.sprites[GameCanvas.loadingBarIndex].addToPool(3);
		SpriteSheet.allocatePool(3, -1);
		GameCanvas.sprites[GameCanvas.loadingBarIndex].buildImages(true, 0);
	}

	/**
	 * draws the buffer as backdrop and a bar for percent n: n × 15 / 100 segments of 8 px ending
	 * at a head frame. n 50 gives 7 segments, the head at x 88 and segments at 80 down to 32.
	 */
	private static void drawLoadingBar(final int n) throws Exception {
		if (GameCanvas.loadingBarIndex < 0) {
			GameCanvas.loadingBarIndex = GameCanvas.bankCount + 2;
		}
		if (GameCanvas.anims[GameCanvas.loadingBarIndex] == null || GameCanvas.sprites[GameCanvas.loadingBarIndex] == null) {
			loadLoadingBar();
		}
		GameCanvas.frameGraphics.drawImage(GameCanvas.buffer, 0, 0, 0);
		int segments = n * 15 / 100;
		int segmentX;
		final int headX = segmentX = 88 + (segments - 7) * 8;
		while (--segments >= 0) {
			segmentX -= 8;
			drawAnimation(GameCanvas.anims[GameCanvas.loadingBarIndex], 0, segmentX, 180, false);
		}
		drawAnimation(GameCanvas.anims[GameCanvas.loadingBarIndex], 1, headX, 180, false);
	}

	/**
	 * draws frame n2 of splash sequence n, wrapping at the sequence length, at the screen centre,
	 * and returns true once n2 reaches the last frame. Bits 6..15 of a frame entry give the frame
	 * id.
	 */
	private static boolean drawSplashFrame(final int n, final int n2) throws Exception {
		if (GameCanvas.bankCount > GameCanvas.splashIndex) {
			GameCanvas.splashIndex = GameCanvas.bankCount;
		}
		if (GameCanvas.anims[GameCanvas.splashIndex] == null || GameCanvas.sprites[GameCanvas.splashIndex] == null) {
			loadSplash();
		}
		final byte frameCount = GameCanvas.anims[GameCanvas.splashIndex].frameCounts[n];
		final boolean finished = n2 >= frameCount - 1;
		final int frame = n2 % frameCount;
		final int frameId = GameCanvas.anims[GameCanvas.splashIndex].frames[n][frame] >> 6 & 0x3FF;
		drawAnimation(GameCanvas.anims[GameCanvas.splashIndex], frameId, 88, 102, false);
		return finished;
	}

	/**
	 * prefers the level's own firework animation from lookup(50, 1) and falls back to the shared
	 * one, loading it if needed.
	 */
	private static void drawFireworkScene() throws Exception {
		GameCanvas.fireworkIndex = lookup(50, 1);
		if (GameCanvas.anims[GameCanvas.fireworkIndex] == null || GameCanvas.sprites[GameCanvas.anims[GameCanvas.fireworkIndex].sheetIndex] == null) {
			GameCanvas.fireworkIndex = GameCanvas.bankCount + 1;
			if (GameCanvas.anims[GameCanvas.fireworkIndex] == null || GameCanvas.sprites[GameCanvas.fireworkIndex] == null) {
				loadSplash();
			}
		}
		renderFireworks(GameCanvas.frameGraphics);
	}

	/**
	 * the first call creates five bursts and points actor 49 at the firework animation. Each frame
	 * at most one idle burst is launched, and only after more than 4 frames since the last launch.
	 * Actor 49 switches to a random animation whenever its current one ends.
	 */
	private static void renderFireworks(final Graphics graphics) {
		if (GameCanvas.fireworks == null) {
			GameCanvas.fireworks = new RandomHelper[5];
			for (int i = 0; i < 5; ++i) {
				GameCanvas.fireworks[i] = new RandomHelper(i % 4);
			}
			GameCanvas.actors[49].animIndex = GameCanvas.fireworkIndex;
			GameCanvas.actors[49].animation = GameCanvas.anims[GameCanvas.fireworkIndex];
			GameCanvas.actors[49].setAnimation(0);
		}
		final int n = (RandomHelper.nextInt(1800) >> 2) + 150 + 1;
		final int n2 = (RandomHelper.nextInt(32) >> 1) + 16 + 1;
		++GameCanvas.fireworkTimer;
		for (int j = 0; j < 5; ++j) {
			if (GameCanvas.fireworks[j].idle && GameCanvas.fireworkTimer > 4) {
				GameCanvas.fireworks[j].launch(n, n2, RandomHelper.nextInt(3) == 0);
				GameCanvas.fireworkTimer = 0;
			}
			GameCanvas.fireworks[j].update();
		}
		Animation.clipEnabled = true;
		Animation.clipX = 0;
		Animation.clipY = 0;
		Animation.clipRight = 176;
		Animation.clipBottom = 204;
		GameCanvas.actors[49].advanceFrame();
		if (GameCanvas.actors[49].animationDone) {
			GameCanvas.actors[49].setAnimation(RandomHelper.nextInt(12));
		}
		GameCanvas.viewY = 0;
		GameCanvas.viewX = 0;
		for (int k = 0; k < 5; ++k) {
			GameCanvas.fireworks[k].draw(graphics);
		}
	}

	static void setHintIndex(final int hintIndex) {
		GameCanvas.hintIndex = hintIndex;
	}

	/**
	 * removing the hint also removes the hint icon, hence the full HUD repaint.
	 */
	static void clearHint() {
		GameCanvas.hintIndex = -1;
		GameCanvas.dirtyFlags = 4369;
	}

	private static void markHudDirty() {
		GameCanvas.dirtyFlags = 4369;
	}

	static void markDirty(final int n) {
		GameCanvas.dirtyFlags |= n;
	}

	/**
	 * draws the HUD strip with animation lookup(8, 1). A full repaint (dirtyFlags 4369) draws the
	 * background, form icon, lives (frame 17 instead at difficulty 0), health pips 12 px apart
	 * from x 66, and the score as two digit frames 5 + digit, so 47 shows frames 9 and 12.
	 * Otherwise each flagged part is redrawn over fresh background clipped to its own area. The
	 * form icon is always redrawn, the flags always end at 0, and Actor.player must exist.
	 */
	private static void drawHud() {
		final Animation animation = GameCanvas.anims[lookup(8, 1)];
		if (GameCanvas.dirtyFlags == 4369) {
			animation.draw(0, 2, 96, 0, false);
			animation.draw(0, (Actor.player.form != 0 && Actor.player.form != 54) ? 1 : 0, 0, 0, false);
			if (GameCanvas.difficulty == 0) {
				animation.draw(0, 17, 44, 0, false);
			}
			else {
				animation.draw(0, 5 + Actor.lives, 44, 0, false);
			}
			for (int i = 0; i < Actor.player.health; ++i) {
				animation.draw(0, 3, 66 + i * 12, 6, false);
			}
			animation.draw(0, 5 + Actor.score / 10, 152, 4, false);
			animation.draw(0, 5 + Actor.score % 10, 164, 4, false);
			GameCanvas.dirtyFlags = 0;
			return;
		}
		if ((GameCanvas.dirtyFlags & 0x1) != 0x0 && Actor.player != null) {
			Animation.clipEnabled = true;
			Animation.clipX = 0;
			Animation.clipY = 0;
			Animation.clipRight = 28;
			Animation.clipBottom = 28;
			animation.draw(0, 2, 96, 0, false);
		}
		if ((GameCanvas.dirtyFlags & 0x10) != 0x0) {
			Animation.clipEnabled = true;
			Animation.clipX = 44;
			Animation.clipY = 0;
			Animation.clipRight = 57;
			Animation.clipBottom = 33;
			animation.draw(0, 2, 96, 0, false);
			if (GameCanvas.difficulty == 0) {
				animation.draw(0, 17, 44, 0, false);
			}
			else {
				animation.draw(0, 5 + Actor.lives, 44, 0, false);
			}
		}
		if ((GameCanvas.dirtyFlags & 0x100) != 0x0) {
			Animation.clipEnabled = true;
			Animation.clipX = 66;
			Animation.clipY = 6;
			Animation.clipRight = 118;
			Animation.clipBottom = 18;
			animation.draw(0, 2, 96, 0, false);
			for (int j = 0; j < Actor.player.health; ++j) {
				animation.draw(0, 3, 66 + j * 12, 6, false);
			}
		}
		if ((GameCanvas.dirtyFlags & 0x1000) != 0x0) {
			Animation.clipEnabled = true;
			Animation.clipX = 152;
			Animation.clipY = 4;
			Animation.clipRight = 176;
			Animation.clipBottom = 20;
			animation.draw(0, 2, 96, 0, false);
			animation.draw(0, 5 + Actor.score / 10, 152, 4, false);
			animation.draw(0, 5 + Actor.score % 10, 164, 4, false);
		}
		animation.draw(0, (Actor.player.form != 0 && Actor.player.form != 54) ? 1 : 0, 0, 0, false);
		if (GameCanvas.hintIndex != -1) {
			animation.draw(0, 15, (Actor.player.form == 0) ? 38 : 28, 22, false);
		}
		GameCanvas.dirtyFlags = 0;
	}

	/**
	 * the time of hiding is kept so showNotify can add the pause to pauseOffsetMs. In the pause
	 * menu (11) its own start stays, and leaving 11 adds the whole pause.
	 */
	protected final void hideNotify() {
		if (GameCanvas.screenState != 11) {
			GameCanvas.pauseStartMs = System.currentTimeMillis();
		}
		SpriteSheet.resetPool(2, false);
		SpriteSheet.resetPool(0, false);
		System.gc();
	}

	/**
	 * adds the hidden time to pauseOffsetMs, then turns play into the pause menu; in the pause
	 * menu it only resets the cursor. Clearing the keys drops anything held while hidden.
	 */
	protected final void showNotify() {
		GameCanvas.dirtyFlags = 4369;
		if (GameCanvas.screenState != 11) {
			GameCanvas.pauseOffsetMs += System.currentTimeMillis() - GameCanvas.pauseStartMs;
		}
		if (GameCanvas.screenState == 10) {
			changeState(11);
		} else if (GameCanvas.screenState == 11) {
			GameCanvas.menuCursor = 0;
		}
		resetKeyQueue();
		System.gc();
	}

	/**
	 * switches screens with side effects tied to the old and new states. Leaving the main menu
	 * frees track 5, and entering it reloads music and restores the saved cursor. Leaving the
	 * pause menu adds the pause time to pauseOffsetMs. Moving from 24 to 11, and pausing a
	 * finished level, are refused and leave the state as it is. Entering 9 stores the level for
	 * saving. stateTicks restarts at 0.
	 */
	static void changeState(final int screenState) {
		if (GameCanvas.screenState == 7) {
			stopTrack(5, false);
		}
		if (screenState == 7) {
			loadMusic(false, false);
			GameCanvas.menuCursor = GameCanvas.savedCursor;
		}
		if (screenState == 21) {
			GameCanvas.menuCursor = 1;
		}
		if (GameCanvas.screenState == 24) {
			if (screenState == 11) {
				return;
			}
			SpriteSheet.resetPool(0, false);
		}
		if (GameCanvas.screenState == 11) {
			GameCanvas.pauseOffsetMs += System.currentTimeMillis() - GameCanvas.pauseStartMs;
		}

		if (screenState == 11) {
			if (GameCanvas.levelDone) {
				return;
			}
			GameCanvas.pauseStartMs = System.currentTimeMillis();
		}
		if (screenState == 9) {
			GameCanvas.savedLevel = GameCanvas.levelIndex;
		}
		GameCanvas.screenState = screenState;
		GameCanvas.stateTicks = 0;
		System.gc();
	}

	/**
	 * one frame: reads keys once, runs the state's logic and drawing into the offscreen image,
	 * then copies it to the screen. An exception in any state ends that frame's work quietly, and
	 * the next frame runs the state again.
	 */
	protected final void paint(final Graphics graphics) {
		if (GameCanvas.painting) {
			return;
		}
		GameCanvas.painting = true;
		GameCanvas.frameGraphics = offscreen.getGraphics();
		++GameCanvas.stateTicks;
		updateKeys();
		// sampled before the state code, which may change state.
		final boolean rightSoftPressed = isPressed(8192);
		final boolean firePressed = isPressed(16384);
		try {
			switch (GameCanvas.screenState) {

					case -1: {
						// free camera mode
						if (GameCanvas.stateTicks > 32) {
							// movement speed grows by 2 px per frame held, up to 64 px, and resets
							// once no direction is held.
							GameCanvas.stateTicks = 32;
						}
						final int step = GameCanvas.stateTicks * 2;
						if (isPressed(512)) {
							changeState(10);
							break;
						}
						if (isHeld(4)) {
							Actor.player.posX -= step << 8;
							GameCanvas.viewCenterX -= step;
						}
						else if (isHeld(8)) {
							Actor.player.posX += step << 8;
							GameCanvas.viewCenterX += step;
						}
						else if (isHeld(1)) {
							Actor.player.posY -= step << 8;
							GameCanvas.viewCenterY -= step;
						}
						else if (isHeld(2)) {
							Actor.player.posY += step << 8;
							GameCanvas.viewCenterY += step;
						}
						else {
							GameCanvas.stateTicks = 0;
						}
						// snaps the view onto the moved position.
						updateCamera(false);
						final long visibilityMask = visibilityMask(GameCanvas.viewRect);
						for (int i = 0; i < GameCanvas.spriteCount; ++i) {
							// same spawn rule as tickWorld, except flag 0x4 is tested through
							// hasSpriteFlag and flag 0x2 is only enforced inside spawnActor.
							final boolean visible = (GameCanvas.spriteMasks[i] & visibilityMask) != 0L
									&& rectsIntersect(GameCanvas.viewRect, readSpriteBounds(i, Actor.tempRect))
									|| hasSpriteFlag(i, 4);
							final short slot = GameCanvas.actorSlotMap[i];
							if (visible) {
								if (slot < 0) {
									spawnActor(i, false);
								}
							}
							else {
								final Actor released;
								if (slot >= 0 && (released = releaseActor(slot)) != null) {
									released.clear();
								}
							}
						}
						updateDirtyRegion(GameCanvas.viewX, GameCanvas.viewY);
						// the world is drawn cameraOffsetY px down, below the HUD strip.
						GameCanvas.frameGraphics.translate(0, GameCanvas.cameraOffsetY);
						drawActors(GameCanvas.frameGraphics);
						GameCanvas.frameGraphics.translate(0, -GameCanvas.cameraOffsetY);
						drawHud();
						break;
					}
					// boot screen: logos on ticks 1..24, with the global data loaded during tick
					// 2, then a sound prompt.
					case 0: {
						fillScreenRect(GameCanvas.frameGraphics, 0, 0, 204);
						if (GameCanvas.stateTicks > 1) {
							// runs every global loading step within this one frame.
							while (GameCanvas.stateTicks > 1 && GameCanvas.loadProgress < 100) {
								GameCanvas.loadProgress = loadGlobalStep();
							}
						}
						if (GameCanvas.stateTicks < 2) {
							if (GameCanvas.stateTicks == 1) {
								final Image image = Image.createImage("/mo_logo.png");
								fillScreenRect(GameCanvas.bufferGraphics, 16777215, 0, 204);
								GameCanvas.bufferGraphics.drawImage(image, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
							}
							GameCanvas.frameGraphics.drawImage(GameCanvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
							break;
						}
						if (GameCanvas.stateTicks < 8) {
							if (GameCanvas.stateTicks == 2) {
								final Image image2 = Image.createImage("/bbox.png");
								fillScreenRect(GameCanvas.bufferGraphics, 16777215, 0, 204);
								GameCanvas.bufferGraphics.drawImage(image2, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
							}
							GameCanvas.frameGraphics.drawImage(GameCanvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
							break;
						}
						if (GameCanvas.stateTicks < 18) {
							if (GameCanvas.stateTicks == 8) {
								final Image image3 = Image.createImage("/logo.png");
								fillScreenRect(GameCanvas.bufferGraphics, 0, 0, 204);
								GameCanvas.bufferGraphics.drawImage(image3, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
							}
							GameCanvas.frameGraphics.drawImage(GameCanvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
							break;
						}
						if (GameCanvas.stateTicks < 25) {
							if (GameCanvas.stateTicks == 18) {
								final Image image4 = Image.createImage("/ubi.png");
								fillScreenRect(GameCanvas.bufferGraphics, 0, 0, 204);
								GameCanvas.bufferGraphics.drawImage(image4, 88, 204 - image4.getHeight() - 10, Graphics.HCENTER | Graphics.VCENTER);
							}
							GameCanvas.frameGraphics.drawImage(GameCanvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
							drawTextBlock(GameCanvas.texts[29], 0, 88, 42, Graphics.HCENTER, 20, 10, true, 1, 0);
							break;
						}
						// bit 16384 or 8192 starts with sound on and 4096 with sound off; both go
						// to the menu intro, state 26.
						if (GameCanvas.loadProgress >= 100) {
							GameCanvas.texts[27] = null;
							drawTextBlock(GameCanvas.texts[30], 0, 88, 102, Graphics.HCENTER, 20, 10, false, 1, 0);
							drawFooter(GameCanvas.texts[22], GameCanvas.texts[20]);
							if (isPressed(24576)) {
								GameCanvas.loadProgress = 0;
								GameCanvas.soundOn = true;
								GameCanvas.soundLabel = GameCanvas.texts[7] + ": " + GameCanvas.texts[20];
								GameCanvas.texts[30] = null;
								changeState(26);
								rebuildSpritePool(200);
								break;
							}
							if (isPressed(4096)) {
								GameCanvas.loadProgress = 0;
								GameCanvas.soundOn = false;
								GameCanvas.soundLabel = GameCanvas.texts[7] + ": " + GameCanvas.texts[22];
								GameCanvas.texts[30] = null;
								changeState(26);
								rebuildSpritePool(200);
							}
						}
						break;
					}
					// first state: loads strings, font and credits, then creates all music
					// players.
					case 1: {
						loadFonts();
						loadMusic(false, true);
						changeState(0);
						GameCanvas.stateTicks = 0;
						break;
					}
					// exit confirmation, drawn over the menu splash or over the paused game
					// depending on returnState; 8192 exits and 4096 goes back.
					case 3: {
						if (GameCanvas.returnState == 7) {
							GameCanvas.frameGraphics.setClip(0, 0, 176, 204);
							drawSplashFrame(0, GameCanvas.stateTicks - 1);
							drawTextBlock(GameCanvas.texts[32], 0, 88, 102, Graphics.HCENTER, 1, 10, false, 0, 0);
						}
						else {
							GameCanvas.frameGraphics.translate(0, GameCanvas.cameraOffsetY);
							drawActors(GameCanvas.frameGraphics);
							GameCanvas.frameGraphics.translate(0, -GameCanvas.cameraOffsetY);
							drawHud();
							drawBottomBars();
							drawTextBlock(GameCanvas.texts[32], 0, 88, 197, Graphics.HCENTER, 1, 10, false, 1, 0);
						}
						drawFooter(GameCanvas.texts[22], GameCanvas.texts[20]);
						if (isPressed(8192)) {
							exitGame();
							break;
						}
						if (isPressed(4096)) {
							GameCanvas.menuCursor = 0;
							changeState(GameCanvas.returnState);
						}
						break;
					}

					// credits: the captured lines scroll up 4 px per frame from the bottom, 17 +
					// glyphGap px apart, and start over once all lines and the padding have
					// passed; black strips cover the top and bottom 17 px.
					case 6: {
						fillScreenRect(GameCanvas.frameGraphics, 0, 0, 204);
						// the extra 35 lines are blank padding before the scroll restarts
						final int lineTotal = GameCanvas.captured.length + 35;
						// at stateTicks 10 the first line is at 204 - 40 = 164 and is drawn 30 px
						// higher.
						int y = 204 - GameCanvas.stateTicks * 4;
						for (int j = 0; j < lineTotal && y <= 204; y += 17 + GameCanvas.glyphGap, ++j) {
							if (y > 0 && j < GameCanvas.captured.length) {
								drawTextRun(GameCanvas.captured[j], 0, GameCanvas.captured[j].length(), 88, y - 30, Graphics.HCENTER);
							}
						}
						if (GameCanvas.stateTicks * 4 - 204 >= lineTotal * 17) {
							GameCanvas.stateTicks = 0;
						}
						fillScreenRect(GameCanvas.frameGraphics, 0, 0, 17);
						fillScreenRect(GameCanvas.frameGraphics, 0, 187, 17);
						drawFooter(GameCanvas.texts[19], GameCanvas.texts[16]);
						// bit 16384 or 4096 returns to the main menu.
						if (isPressed(20480)) {
							changeState(7);
						}
						break;
					}

					// main menu. With only one level unlocked and allLevelsOpen clear, the short
					// menu is used and its rows shift down by one.
					case 7: {
						if (GameCanvas.stateTicks == 1) {
							playTrack(5);
						}
						drawSplashFrame(3, GameCanvas.stateTicks - 1);
						GameCanvas.cutscene = false;
						// a wrong key restarts the sequence. The fourth correct key in a row
						// toggles allLevelsOpen.
						if (isPressed(unlockKeys[GameCanvas.unlockStep])) {
							// unlockKeys alternates bits 256 and 512, which keyBits gives codes 55
							// and 57.
							if (GameCanvas.unlockStep++ >= 3) {
								GameCanvas.allLevelsOpen = !GameCanvas.allLevelsOpen;
								GameCanvas.unlockStep = 0;
							}
						}
						else if (anyPressed()) {
							GameCanvas.unlockStep = 0;
						}
						GameCanvas.frameGraphics.setClip(0, 0, 176, 204);
						final int[] array = (GameCanvas.maxUnlocked <= 1 && !GameCanvas.allLevelsOpen) ? GameCanvas.shortMainMenu : GameCanvas.mainMenu;
						final int offset = (GameCanvas.maxUnlocked <= 1 && !GameCanvas.allLevelsOpen) ? 1 : 0;
						int anchor = Graphics.LEFT;

						for (int k = 0; k < array.length; ++k) {
							// items after the fourth row position are right-aligned.
							if (k > 3 - offset) {
								anchor = Graphics.RIGHT;
							}
							drawTextBlock((array[k] == 7) ? GameCanvas.soundLabel : GameCanvas.texts[array[k]],
									0, GameCanvas.menuPositions[k + offset][GameCanvas.menuPositions[0].length - 1],
									GameCanvas.menuY[k + offset], anchor, 1, 10, false, 0, (array[k] == 3 ? 3 : 0));
						}
						int selectedAnchor;
						if (GameCanvas.menuCursor > 3 - offset) {
							selectedAnchor = Graphics.RIGHT;
						}
						else {
							selectedAnchor = Graphics.LEFT;
						}
						// the selected item is drawn again over itself in highlight colour mode 1,
						// or 2 for text 3.
						drawTextBlock((array[GameCanvas.menuCursor] == 7) ? GameCanvas.soundLabel : GameCanvas.texts[array[GameCanvas.menuCursor]],
								0, GameCanvas.menuPositions[GameCanvas.menuCursor + offset][GameCanvas.menuPositions[0].length - 1],
								GameCanvas.menuY[GameCanvas.menuCursor + offset], selectedAnchor, 1, 10, false, 0, (array[GameCanvas.menuCursor] == 3 ? 2 : 1));
						navigateMenu(array.length);
						handleMenuAction(array[GameCanvas.menuCursor]);
						drawFooter(GameCanvas.texts[16], GameCanvas.texts[17]);
						GameCanvas.returnState = 7;
						break;
					}

					// level select lists maxUnlocked levels, or all of them with allLevelsOpen;
					// numbers below 10 get extra spaces.
					case 8: {
						drawSplashFrame(0, GameCanvas.stateTicks - 1);
						GameCanvas.frameGraphics.setClip(0, 0, 176, 204);
						int levelTotal = GameCanvas.maxUnlocked;
						if (GameCanvas.allLevelsOpen) {
							levelTotal = GameCanvas.levelCount;
						}
						drawTextBlock(GameCanvas.texts[43], 0, 88, 23, Graphics.HCENTER, 1, 10, true, 0, 1);
						for (int l = 0; l < levelTotal; ++l) {
							final int y = (204 - levelTotal * 24) / 2 + (l + 1) * 24;
							if (l < 9) {
								drawTextBlock(GameCanvas.texts[38] + "   " + (l + 1), 0, 88, y,
										Graphics.HCENTER, 1, 10, true, 0, (GameCanvas.menuCursor == l) ? 1 : 0);
							}
							else {
								drawTextBlock(GameCanvas.texts[38] + " " + (l + 1), 0, 88, y,
										Graphics.HCENTER, 1, 10, true, 0, (GameCanvas.menuCursor == l) ? 1 : 0);
							}
						}
						drawFooter(GameCanvas.texts[19], GameCanvas.texts[17]);
						navigateMenu(levelTotal);
						// picking a level goes through difficulty, which returns here on back.
						if (isPressed(24576)) {
							GameCanvas.levelIndex = GameCanvas.menuCursor;
							GameCanvas.menuCursor = GameCanvas.difficulty;
							changeState(21);
							GameCanvas.returnState = 8;
							playTrack(0);
							break;
						}
						if (isPressed(4096)) {
							GameCanvas.menuCursor = 0;
							changeState(7);
						}
						break;
					}

					// level loading: the splash is drawn into the tile buffer once, then one
					// loadLevelStep runs per frame under a loading bar.
					case 9: {
						if (GameCanvas.stateTicks == 1) {
							final Graphics frameGraphics = GameCanvas.frameGraphics;
							GameCanvas.frameGraphics = GameCanvas.bufferGraphics;
							drawSplashFrame(4, 0);
							GameCanvas.frameGraphics = frameGraphics;
						}
						if (loadLevelStep(GameCanvas.levelIndex) >= 100) {
							// kept so startNewLevel, now and on later restarts, returns to the
							// score and lives the level began with.
							GameCanvas.savedScore = Actor.score;
							GameCanvas.savedLives = Actor.lives;
							GameCanvas.anims[GameCanvas.loadingBarIndex] = null;
							GameCanvas.sprites[GameCanvas.loadingBarIndex] = null;
							SpriteSheet.resetPool(3, true);
							GameCanvas.loadProgress = 0;
							// startNewLevel resets data and lives, and restoreLevelState then
							// builds actors and camera from that state; the loading-bar resources
							// are dropped first.
							startNewLevel();
							restoreLevelState();
							markHudDirty();
							resetKeyQueue();
							changeState(10);
							break;
						}
						fillScreenRect(GameCanvas.frameGraphics, 0, 0, 204);
						drawLoadingBar(GameCanvas.loadProgress);
						drawTextBlock(GameCanvas.texts[31], 0, 88, 171, Graphics.HCENTER, 1, 10, false, 0, 0);
						drawTextBlock(GameCanvas.texts[55 + GameCanvas.levelIndex], 0, 88, 24, Graphics.HCENTER, 10, 8, false, 1, 1);
						// hint texts exist for six levels, so levels above 5 use 49 + level - 6:
						// level 7 shows texts[50].
						int hintLevel = GameCanvas.levelIndex;
						if (GameCanvas.levelIndex > 5) {
							hintLevel -= 6;
						}
						drawTextBlock(GameCanvas.texts[49 + hintLevel], 0, 88, 98, Graphics.HCENTER, 10, 8, false, 1, 1);
						break;
					}

					// play: one world tick, then the world, hint box, marks, HUD and overlays are
					// drawn.
					case 10: {
						// read before the tick, so a group that ends during this tick still blocks
						// the pause key for this frame.
						final boolean groupRunning = GameCanvas.currentGroup >= 0;
						tickWorld();
						GameCanvas.frameGraphics.translate(0, GameCanvas.cameraOffsetY);
						drawActors(GameCanvas.frameGraphics);
						if (GameCanvas.hintIndex != -1) {
							drawStatusBox(GameCanvas.hintTexts[GameCanvas.hintIndex]);
						}
						// hintTimer runs 1..30, so the text shows on ticks 4..7, 12..15, 20..23
						// and 28..30.
						if ((GameCanvas.hintTimer & 4) != 0x0) {
							drawTextBlock(GameCanvas.texts[47], 0, 88, 30, Graphics.HCENTER, 2, 32, false, 0, 1);
						}
						if (GameCanvas.levelDone) {
							// a level without its own firework animation sets finishTimer to 1000,
							// which ends the finish on this frame and skips the finish music.
							if (null != GameCanvas.anims[lookup(50, 1)]) {
								drawFireworkScene();
							}
							else {
								GameCanvas.finishTimer = 1000;
							}
						}
						GameCanvas.frameGraphics.translate(0, -GameCanvas.cameraOffsetY);
						if (Actor.showMarks) {
							for (int i = 0; i < Actor.marks.length; ++i) {
								final int x = 12 + i * 18;
								GameCanvas.anims[lookup(38, 1)].draw(0, 62, x, 46, false);
								if (Actor.marks[i] == -1) {
									GameCanvas.anims[lookup(38, 1)].draw(0, 73, x, 46, false);
								}
								else if (Actor.marks[i] == 1) {
									GameCanvas.anims[lookup(38, 1)].draw(0, 72, x, 46, false);
								}
							}
						}
						if (GameCanvas.pendingRedraw && GameCanvas.statusText == null) {
							GameCanvas.pendingRedraw = false;
							GameCanvas.dirtyFlags = 4369;
						}

						drawHud();
						GameCanvas.frameGraphics.setClip(0, 0, 176, 204);
						GameCanvas.frameGraphics.setColor(0);
						if (!GameCanvas.levelDone) {
							drawTextBlock("#", 0, 173, 201, Graphics.RIGHT, 1, 10, false, 0, 0);
						}
						if (GameCanvas.cutscene) {
							drawBottomBars();
						}
						if (GameCanvas.statusText != null) {
							drawStatusBox(GameCanvas.statusText);
						}
						// a group whose selected actor has value 15 equal to 0 shows a skip
						// prompt, and either key then runs the group to its end at once.
						if (GameCanvas.selectedActor != null && GameCanvas.selectedActor.getValue(15) == 0 && groupRunning) {
							drawFooter(GameCanvas.texts[16], GameCanvas.texts[25]);
							if (rightSoftPressed || firePressed) {
								runGroups();
							}
						}
						if (rightSoftPressed && !groupRunning && Actor.focus != null) {
							changeState(11);
							break;
						}
						if (GameCanvas.levelDone) {
							// track 2 starts on the first finish frame; after 50 more frames the
							// level is freed, the result screen opens and the next level is
							// recorded.
							if (GameCanvas.finishTimer == 0) {
								playTrack(2);
							}
							if (++GameCanvas.finishTimer > 50) {
								resetLevel();
								GameCanvas.levelDone = false;
								changeState(19);
								advanceLevel();
							}
							break;
						}
						GameCanvas.finishTimer = 0;
						break;
					}

					// pause menu over the still world; returnState 11 brings the sub-screens back
					// here.
					case 11: {
						GameCanvas.frameGraphics.translate(0, GameCanvas.cameraOffsetY);
						drawActors(GameCanvas.frameGraphics);
						GameCanvas.frameGraphics.translate(0, -GameCanvas.cameraOffsetY);
						drawHud();
						if (GameCanvas.cutscene) {
							drawBottomBars();
						}
						drawMenuHeader(GameCanvas.pauseMenu);
						navigateMenu(GameCanvas.pauseMenu.length);
						handleMenuAction(GameCanvas.pauseMenu[GameCanvas.menuCursor]);
						drawFooter(GameCanvas.texts[16], GameCanvas.texts[17]);
						GameCanvas.returnState = 11;
						break;
					}
					// restart first shows a prompt: 8192 clears confirmRestart, so the next frame
					// restarts the level from its initial data, and 4096 returns to the pause
					// menu.
					case 12: {
						if (GameCanvas.confirmRestart) {
							GameCanvas.frameGraphics.translate(0, GameCanvas.cameraOffsetY);
							drawActors(GameCanvas.frameGraphics);
							GameCanvas.frameGraphics.translate(0, -GameCanvas.cameraOffsetY);
							drawHud();
							drawBottomBars();
							drawTextBlock(GameCanvas.texts[11], 0, 88, 197, Graphics.HCENTER, 1, 10, false, 1, 0);
							drawFooter(GameCanvas.texts[22], GameCanvas.texts[20]);
							if (isPressed(8192)) {
								GameCanvas.confirmRestart = false;
								break;
							}
							if (isPressed(4096)) {
								GameCanvas.confirmRestart = false;
								changeState(11);
							}
							break;
						}
						startNewLevel();
						restoreLevelState();
						markHudDirty();
						resetKeyQueue();
						changeState(10);
						break;
					}
					// sound menu, whose one item toggles sound.
					case 18: {
						fillScreenRect(GameCanvas.frameGraphics, 0, 0, 204);
						drawMenu(GameCanvas.soundMenu);
						drawFooter(GameCanvas.texts[19], GameCanvas.texts[24]);
						navigateMenu(2);
						if (isPressed(24576)) {
							GameCanvas.soundOn = !GameCanvas.soundOn;
							playTrack(0);
							break;
						}
						if (isPressed(4096)) {
							changeState(GameCanvas.returnState);
						}
						break;
					}

					// level result: time as mm:ss, capped at 5999999 ms, which shows as 99:59, and
					// the two tallies.
					case 19: {
						drawSplashFrame(0, GameCanvas.stateTicks - 1);
						drawTextBlock(GameCanvas.texts[37], 0, 88, 60, Graphics.HCENTER, 1, 10, false, 0, 2);
						drawFireworkScene();
						drawTextBlock(GameCanvas.texts[44], 0, 30, 98, Graphics.LEFT, 1, 10, false, 1, 1);
						final long seconds = (GameCanvas.elapsedMs > 5999999L ? 5999999L : GameCanvas.elapsedMs) / 1000L;
						String minutes;
						if (seconds / 60L < 10L) {
							minutes = "0" + seconds / 60L;
						}
						else {
							minutes = "" + seconds / 60L;
						}
						String time;
						if (seconds % 60L < 10L) {
							time = minutes + ":0" + seconds % 60L;
						}
						else {
							time = minutes + ":" + seconds % 60L;
						}
						drawTextBlock(time, 0, 136, 98, Graphics.LEFT, 1, 10, false, 1, 1);
						drawTextBlock(GameCanvas.texts[45], 0, 30, 117, Graphics.LEFT, 1, 10, false, 1, 1);
						drawTextBlock("" + Actor.firstTally, 0, 136, 117, Graphics.LEFT, 1, 10, false, 1, 1);
						drawTextBlock(GameCanvas.texts[46], 0, 30, 136, Graphics.LEFT, 1, 10, false, 1, 1);
						drawTextBlock("" + Actor.secondTally, 0, 136, 136, Graphics.LEFT, 1, 10, false, 1, 1);
						// levelIndex 0 here means advanceLevel wrapped past the last level. Fire
						// then goes to the credits and there is no back key.
						final boolean allDone = GameCanvas.levelIndex == 0;
						drawFooter(allDone ? "" : GameCanvas.texts[19], GameCanvas.texts[23]);

						if (isPressed(24576)) {
							if (allDone) {
								changeState(6);
								break;
							}
							changeState(9);
							break;
						}
						if (!allDone && isPressed(4096)) {
							changeState(7);
						}
						break;
					}
					// difficulty choice: sets lives and score 0, then starts loading; back returns
					// to returnState.
					case 21: {
						GameCanvas.frameGraphics.setClip(0, 0, 176, 204);
						drawSplashFrame(0, GameCanvas.stateTicks - 1);
						drawMenu(GameCanvas.difficultyMenu);
						drawFooter(GameCanvas.texts[19], GameCanvas.texts[17]);
						navigateMenu(GameCanvas.difficultyMenu.length);
						if (isPressed(24576)) {
							GameCanvas.difficulty = GameCanvas.menuCursor;
							GameCanvas.menuCursor = 0;
							Actor.lives = GameCanvas.startingLives[GameCanvas.difficulty];
							Actor.score = 0;
							changeState(9);
							playTrack(0);
							break;
						}
						if (isPressed(4096)) {
							changeState(GameCanvas.returnState);
							GameCanvas.menuCursor = ((GameCanvas.returnState == 7) ? 0 : GameCanvas.levelIndex);
						}
						break;
					}
					// four help pages, turned with bits 4 and 8 and wrapping at both ends.
					case 22: {
						fillScreenRect(GameCanvas.frameGraphics, 0, 0, 204);
						switch (GameCanvas.helpPage) {
							case 0: {
								drawTextBlock(GameCanvas.texts[39], 0, 88, 19, Graphics.HCENTER, 38, 10, true, 1, 0);
								break;
							}
							case 1: {
								drawTextBlock(GameCanvas.texts[40], 0, 88, 19, Graphics.HCENTER, 38, 10, true, 1, 0);
								break;
							}
							case 2: {
								drawTextBlock(GameCanvas.texts[41], 0, 88, 19, Graphics.HCENTER, 38, 10, true, 1, 0);
								break;
							}
							case 3: {
								drawTextBlock(GameCanvas.texts[42], 0, 88, 19, Graphics.HCENTER, 38, 10, true, 1, 0);
								break;
							}
							default:
								break;
						}
						drawTextBlock("$   " + (GameCanvas.helpPage + 1) + " / 4" + "   ~", 0, 88, 194,
								Graphics.HCENTER, 1, 10, true, 1, 0);
						drawFooter(GameCanvas.texts[19], GameCanvas.texts[16]);
						if (isPressed(4096)) {
							changeState(GameCanvas.returnState);
						}
						else if (isPressed(4)) {
							GameCanvas.helpPage = ((GameCanvas.helpPage == 0) ? 3 : (GameCanvas.helpPage - 1));
						}
						else if (isPressed(8)) {
							GameCanvas.helpPage = ((GameCanvas.helpPage == 3) ? 0 : (GameCanvas.helpPage + 1));
						}
						break;
					}
					// life lost, or game over once no lives are left. 8192 continues: after game
					// over the level restarts from its start with fresh lives; in state 29 with
					// lives left the player only moves back to the Actor checkpoint; otherwise
					// play resumes from the last checkpoint. 4096 frees the level and goes to the
					// main menu.
					case 24:
					case 29: {
						fillScreenRect(GameCanvas.frameGraphics, 0, 0, 204);
						final boolean gameOver = Actor.lives <= 0;
						drawWrappedText(GameCanvas.texts[gameOver ? 35 : 34], 0, 88, 102, Graphics.HCENTER, 20, 18, false, 0, 0, 26);
						drawFooter(GameCanvas.texts[22], GameCanvas.texts[20]);
						if (isPressed(8192)) {
							if (gameOver) {
								startNewLevel();
							}
							if (!gameOver && GameCanvas.screenState == 29) {
								Actor.player.posX = Actor.checkpointX;
								Actor.player.posY = Actor.checkpointY;
							}
							else {
								restoreLevelState();
								resetKeyQueue();
							}
							markHudDirty();
							changeState(10);
							break;
						}
						if (isPressed(4096)) {
							resetLevel();
							rebuildSpritePool(200);
							changeState(7);
						}
						break;
					}

					// menu intro: items start centred for 10 frames, then slide one menuPositions
					// column per frame to the last column; the main menu follows when splash
					// sequence 1 ends.
					case 26: {
						if (GameCanvas.stateTicks == 1) {
							playTrack(5);
						}
						final boolean finished = drawSplashFrame(1, GameCanvas.stateTicks - 1);
						final int[] array2 = (GameCanvas.maxUnlocked > 1) ? GameCanvas.mainMenu : GameCanvas.shortMainMenu;
						final int offset = (GameCanvas.maxUnlocked > 1) ? 0 : 1;
						// 0 until tick 11, then tick - 11, up to the last column index 4.
						final int step = (GameCanvas.stateTicks < 11) ? 0 : ((GameCanvas.stateTicks - 11 > GameCanvas.menuPositions[0].length - 1) ? (GameCanvas.menuPositions[0].length - 1) : (GameCanvas.stateTicks - 11));

						for (int k = 0; k < array2.length; ++k) {
							int anchor = Graphics.LEFT;
							if (step == 0) {
								anchor = Graphics.HCENTER;
							}
							else if (k > 3 - offset) {
								anchor = Graphics.RIGHT;
							}
							drawTextBlock((array2[k] == 7) ? GameCanvas.soundLabel : GameCanvas.texts[array2[k]], 0,
									(step == 0) ? 88 : GameCanvas.menuPositions[k + offset][step], GameCanvas.menuY[k + offset],
									anchor, 1, 10, false, 0, (array2[k] == 3) ? 3 : 0);
						}
						if (finished) {
							changeState(7);
						}
						break;
					}
					// quit-to-menu confirmation: 8192 frees the level and opens the main menu, and
					// 4096 returns to pause.
					case 28: {
						GameCanvas.frameGraphics.translate(0, GameCanvas.cameraOffsetY);
						drawActors(GameCanvas.frameGraphics);
						GameCanvas.frameGraphics.translate(0, -GameCanvas.cameraOffsetY);
						drawHud();
						drawBottomBars();
						drawTextBlock(GameCanvas.texts[33], 0, 88, 197, Graphics.HCENTER, 1, 10, false, 1, 0);
						drawFooter(GameCanvas.texts[22], GameCanvas.texts[20]);
						if (isPressed(8192)) {
							resetLevel();
							rebuildSpritePool(200);
							changeState(7);
							break;
						}
						if (isPressed(4096)) {
							changeState(11);
						}
						break;
					}
					default:
						break;
				}
			} catch (Exception ex) {
			}

			GameCanvas.painting = false;
			graphics.drawImage(offscreen, 0, 0, 0);
	}

	/**
	 * reads chunk index of "/t": a short count followed by that many UTF strings.
	 */
	private static String[] loadTexts(int index) throws Exception {
		setInput(new DataInputStream("".getClass().getResourceAsStream("/t")));
		readChunkTable();
		skipBytes(chunkOffsets[index]);
		final short count;
		String[] text = new String[count = readShort()];
		for (int i = 0; i < count; ++i) {
			text[i] = reader.readUTF();
		}
		setInput(null);
		return text;
	}

	/**
	 * loads texts chunk 0, then the font sheet into pool 2, then splits credits text 66 into
	 * captured lines once and frees it.
	 */
	private static void loadFonts() throws Exception {
		System.gc();
		GameCanvas.texts = loadTexts(0);
		System.gc();
		String version = GloftOPSS.instance.getAppProperty("MIDlet-Version");
		final String about = texts[66];
		// insert the application version after the version label
		int pos1 = about.indexOf("|\u7248\u672c") + 1;
		// the result keeps the text up to and including the bar at pos2, then the version, then
		// the text from pos2 on, so the version sits between two bars and becomes a line of its
		// own.
		int pos2 = about.indexOf('|', pos1);
		texts[66] = about.substring(0, pos2 + 1) + version + about.substring(pos2);

		setInput(new DataInputStream("".getClass().getResourceAsStream("/font.gli")));
		GameCanvas.font = new SpriteSheet();
		GameCanvas.font.load();
		SpriteSheet.resetPool(2, true);
		GameCanvas.font.addToPool(2);
		SpriteSheet.allocatePool(2, 32);
		setInput(null);
		countLines(GameCanvas.texts[66], 0, 10, true);
		if (GameCanvas.captured == null) {
			System.gc();
			final int lines = countLines(GameCanvas.texts[66], 0, 10, true);
			GameCanvas.captured = new String[lines];
			GameCanvas.captureText = true;
			// capture mode needs captured to hold exactly the counted number of lines; the y
			// passed is not used while capturing.
			drawWrappedText(GameCanvas.texts[66], 0, 88, 204 - GameCanvas.stateTicks * 3, Graphics.HCENTER, lines, 10, true, 1, 0, 17);
			GameCanvas.captureText = false;
			GameCanvas.texts[66] = null;
		}
		System.gc();
	}

	/**
	 * incremental global loader. loadProgress is both the percentage and the step selector, and
	 * each call does one step. A step that throws leaves the progress unchanged and throws on, which
	 * ends the frame, so the same step repeats on the next frame.
	 */
	private static int loadGlobalStep() {
		try {
			// the first five steps only advance the percentage.
			if (GameCanvas.loadProgress < 5) {
				GameCanvas.loadProgress++;
			}
			else if (GameCanvas.loadProgress < 7) {
				// "/c" holds a length byte, five byte rows of that length, as many ints, five
				// counts, per-level map numbers and flags, three 64-bit masks per level, then the
				// easing and trig tables.
				setInput(new DataInputStream("".getClass().getResourceAsStream("/c")));
				final byte b = readByte();

				for (int i = 0; i < 5; ++i) {
					GameCanvas.chunkData[i] = new byte[b];
					readFully(GameCanvas.chunkData[i]);
				}

				GameCanvas.sharedData = new int[b];

				for (int j = 0; j < b; ++j) {
					GameCanvas.sharedData[j] = readInt();
				}

				GameCanvas.bankCount = readByte();
				GameCanvas.levelAnimStart = readByte();
				GameCanvas.levelBankStart = readByte();
				GameCanvas.tileSetCount = readByte();
				GameCanvas.levelCount = readByte();
				GameCanvas.levelMaps = new byte[GameCanvas.levelCount];
				GameCanvas.levelMapFlags = new byte[GameCanvas.levelCount];
				GameCanvas.levelAnimMasks = new long[GameCanvas.levelCount];
				GameCanvas.levelBankMasks = new long[GameCanvas.levelCount];
				GameCanvas.levelTableMasks = new long[GameCanvas.levelCount];
				readFully(GameCanvas.levelMaps);
				readFully(GameCanvas.levelMapFlags);
				for (int k = 0; k < GameCanvas.levelCount; ++k) {
					GameCanvas.levelAnimMasks[k] = readLong();
				}

				for (int l = 0; l < GameCanvas.levelCount; ++l) {
					GameCanvas.levelBankMasks[l] = readLong();
				}

				for (int n = 0; n < GameCanvas.levelCount; ++n) {
					GameCanvas.levelTableMasks[n] = readLong();
				}

				for (int n2 = 0; n2 < 33; ++n2) {
					GameCanvas.easeTable[n2] = readShort();
				}

				for (int n3 = 0; n3 < 65; ++n3) {
					GameCanvas.sinTable[n3] = readShort();
				}

				for (int n4 = 0; n4 < 65; ++n4) {
					GameCanvas.cosTable[n4] = readShort();
				}
				setInput(null);
				GameCanvas.loadProgress = 7;
			}
			else if (GameCanvas.loadProgress < 8) {
				// loads saved progress.
				loadProgress();
				GameCanvas.loadProgress = 8;
			}
			else if (GameCanvas.loadProgress < 9) {
				// three slots past the per-level entries: index bankCount holds the splash,
				// bankCount + 1 the fireworks and bankCount + 2 the loading bar.
				GameCanvas.anims = new Animation[GameCanvas.bankCount + 1 + 1 + 1];
				GameCanvas.images = new Image[GameCanvas.bankCount + 1 + 1 + 1][];
				GameCanvas.sprites = new SpriteSheet[GameCanvas.bankCount + 1 + 1 + 1];
				GameCanvas.tileSets = new SpriteSheet[GameCanvas.tileSetCount];
				setInput(new DataInputStream("".getClass().getResourceAsStream("/ia")));
				readChunkTable();
				GameCanvas.loadProgress = 9;
			}
			else if (GameCanvas.loadProgress < 60) {
				// each step loads one "/ia" chunk into the bank slot of the same index.
				loadImageBank(GameCanvas.loadIndex, GameCanvas.loadIndex);
				// spreads the remaining percent over the remaining chunks, so the last chunk lands
				// exactly on 60: with 10 chunks, 9 + 51 / 10 gives 14, then 14 + 46 / 9 gives 19,
				// and the tenth step adds whatever is left.
				GameCanvas.loadProgress += (60 - GameCanvas.loadProgress) / (GameCanvas.chunkCount - GameCanvas.loadIndex++);
			}
			else if (GameCanvas.loadProgress < 61) {
				setInput(null);
				GameCanvas.loadProgress = 61;
			}
			else if (GameCanvas.loadProgress < 62) {
				setInput(new DataInputStream("".getClass().getResourceAsStream("/aa")));
				readChunkTable();
				GameCanvas.loadProgress = 62;
			}
			else if (GameCanvas.loadProgress < 98) {
				GameCanvas.anims[GameCanvas.loadIndex] = new Animation();
				GameCanvas.anims[GameCanvas.loadIndex].load();
				// same spreading, toward 98.
				GameCanvas.loadProgress += (98 - GameCanvas.loadProgress) / (GameCanvas.chunkCount - GameCanvas.loadIndex++);
			}
			else if (GameCanvas.loadProgress < 100) {
				setInput(null);
				GameCanvas.loadIndex = 0;
				GameCanvas.loadProgress = 100;
			}
			System.gc();
		}
		catch (Exception ex) {
			// rethrown unchecked, so the frame that ran the failing step ends.
			throw new RuntimeException(ex.toString());
		}
		return GameCanvas.loadProgress;
	}

	/**
	 * per-level loader, advanced one step per frame by state 9. When levelAnimStart equals
	 * bankCount there are no per-level banks or animations, and it jumps to 33.
	 */
	private static int loadLevelStep(final int n) {
		System.gc();
		try {
			if (GameCanvas.loadProgress < 1) {
				// frees the previous level first.
				resetLevel();
				if (GameCanvas.levelAnimStart == GameCanvas.bankCount) {
					GameCanvas.loadProgress = 33;
				}
				else {
					GameCanvas.loadProgress = 1;
				}
			}
			else if (GameCanvas.loadProgress < 2) {
				setInput(new DataInputStream("".getClass().getResourceAsStream("/ib")));
				readChunkTable();
				GameCanvas.loadProgress = 2;
			}
			else if (GameCanvas.loadProgress < 20) {
				final int bank = GameCanvas.loadIndex + GameCanvas.levelBankStart;
				// a bank is read only when its bit is set; the stream is moved to the chunk by
				// skipping from where it is. With chunks starting at 0, 100 and 250, after reading
				// chunk 0 the stream sits at 100, so loading chunk 2 skips 150.
				if ((GameCanvas.levelBankMasks[GameCanvas.levelIndex] & 1L << bank) != 0x0L) {
					skipBytes(GameCanvas.chunkOffsets[GameCanvas.loadIndex] - GameCanvas.chunkOffset);
					loadImageBank(bank, GameCanvas.loadIndex);
					// this keeps the skip arithmetic right only if the loader consumed exactly
					// this chunk.
					GameCanvas.chunkOffset = GameCanvas.chunkOffsets[GameCanvas.loadIndex + 1];
				}
				GameCanvas.loadProgress += (20 - GameCanvas.loadProgress) / (GameCanvas.chunkCount - GameCanvas.loadIndex++);
			}
			else if (GameCanvas.loadProgress < 21) {
				setInput(null);
				GameCanvas.loadProgress = 21;
			}
			else if (GameCanvas.loadProgress < 22) {
				setInput(new DataInputStream("".getClass().getResourceAsStream("/ab")));
				readChunkTable();
				GameCanvas.loadProgress = 22;
			}
			else if (GameCanvas.loadProgress < 32) {
				final int anim = GameCanvas.loadIndex + GameCanvas.levelAnimStart;
				// the same selective skip, for animations picked by levelAnimMasks.
				if ((GameCanvas.levelAnimMasks[GameCanvas.levelIndex] & 1L << anim) != 0x0L) {
					skipBytes(GameCanvas.chunkOffsets[GameCanvas.loadIndex] - GameCanvas.chunkOffset);
					GameCanvas.anims[anim] = new Animation();
					GameCanvas.anims[anim].load();
					GameCanvas.chunkOffset = GameCanvas.chunkOffsets[GameCanvas.loadIndex + 1];
				}
				GameCanvas.loadProgress += (32 - GameCanvas.loadProgress) / (GameCanvas.chunkCount - GameCanvas.loadIndex++);
			}
			else if (GameCanvas.loadProgress < 33) {
				setInput(null);
				GameCanvas.loadProgress = 33;
			}
			else if (GameCanvas.loadProgress < 34) {
				setInput(new DataInputStream("".getClass().getResourceAsStream("/m" + GameCanvas.levelMaps[n])));
				GameCanvas.loadProgress = 34;
			}
			else if (GameCanvas.loadProgress < 35) {
				// map layout: layer count, then per layer a tile-set byte, width and height
				// shorts, the tile bytes and 16 attribute bytes.
				GameCanvas.layerCount = readByte();
				GameCanvas.tileSetIds = new int[GameCanvas.layerCount];
				GameCanvas.tileWidths = new int[GameCanvas.layerCount];
				GameCanvas.tileHeights = new int[GameCanvas.layerCount];
				GameCanvas.tileData = new byte[GameCanvas.layerCount][];
				GameCanvas.tileAttrs = new byte[GameCanvas.layerCount][16];
				GameCanvas.mapWidthPx = new int[GameCanvas.layerCount];
				GameCanvas.mapHeightPx = new int[GameCanvas.layerCount];
				GameCanvas.loadProgress = 35;
				GameCanvas.loadIndex = 0;
			}
			else if (GameCanvas.loadProgress < 40) {
				final int layer = GameCanvas.loadIndex;
				GameCanvas.tileSetIds[layer] = readByte();
				GameCanvas.tileWidths[layer] = readShort();
				GameCanvas.tileHeights[layer] = readShort();
				GameCanvas.mapWidthPx[layer] = GameCanvas.tileWidths[layer] * 16;
				GameCanvas.mapHeightPx[layer] = GameCanvas.tileHeights[layer] * 16;
				final int size = GameCanvas.tileWidths[layer] * GameCanvas.tileHeights[layer];
				GameCanvas.tileData[layer] = new byte[size];
				readFully(GameCanvas.tileData[layer]);
				readFully(GameCanvas.tileAttrs[layer]);
				GameCanvas.loadProgress += (40 - GameCanvas.loadProgress) / (GameCanvas.layerCount - GameCanvas.loadIndex++);
			}
			else if (GameCanvas.loadProgress < 41) {
				setInput(null);
				GameCanvas.loadProgress = 41;
			}
			else if (GameCanvas.loadProgress < 42) {
				GameCanvas.loadIndex = 0;
				SpriteSheet.resetPool(1, true);
				GameCanvas.loadProgress = 42;
			}
			else if (GameCanvas.loadProgress < 61) {
				final int layer;
				// layer 2 is never drawn, so it needs no tile set, and a tile set shared by
				// several layers loads once. Each "/l" file has one leading byte that is skipped.
				if ((layer = GameCanvas.loadIndex) != 2) {
					final int tileSet = GameCanvas.tileSetIds[layer];
					if (GameCanvas.tileSets[tileSet] == null) {
						setInput(new DataInputStream("".getClass().getResourceAsStream("/l" + tileSet)));
						readByte();
						GameCanvas.tileSets[tileSet] = new SpriteSheet();
						GameCanvas.tileSets[tileSet].load();
						setInput(null);
						GameCanvas.tileSets[tileSet].addToPool(1);
					}
				}
				GameCanvas.loadProgress += (61 - GameCanvas.loadProgress) / (GameCanvas.layerCount - GameCanvas.loadIndex++);
			}
			else if (GameCanvas.loadProgress < 65) {
				GameCanvas.loadIndex = 0;
				GameCanvas.loadProgress = 65;
			}
			else if (GameCanvas.loadProgress < 66) {
				loadLevelTables();
				GameCanvas.loadProgress = 66;
			}
			else if (GameCanvas.loadProgress < 67) {
				// the level's chunk of "/s": two shorts read and discarded, the hint text chunk,
				// the sprite count, the level data and then the groups.
				setInput(new DataInputStream("".getClass().getResourceAsStream("/s")));
				readChunkTable();
				skipBytes(GameCanvas.chunkOffsets[n]);
				GameCanvas.loadProgress = 67;
			}
			else if (GameCanvas.loadProgress < 73) {
				GameCanvas.mapFlags = GameCanvas.levelMapFlags[GameCanvas.levelIndex];
				readShort();
				readShort();
				GameCanvas.textIndex = readByte();
				GameCanvas.spriteCount = readShort();
				GameCanvas.levelData = new byte[readInt()];
				readFully(GameCanvas.levelData);
				GameCanvas.loadProgress = 73;
			}
			else if (GameCanvas.loadProgress < 80) {
				// each member has a sprite id short, a step count byte and 8 bytes per step.
				GameCanvas.groupCount = readByte();
				GameCanvas.groupLimits = new short[GameCanvas.groupCount];
				GameCanvas.groupLengths = new byte[GameCanvas.groupCount];
				GameCanvas.groupMembers = new short[GameCanvas.groupCount][];
				GameCanvas.groupData = new byte[GameCanvas.groupCount][][];
				for (int n9 = 0; n9 < GameCanvas.groupCount; ++n9) {
					GameCanvas.groupLimits[n9] = readShort();
					final byte b = readByte();
					GameCanvas.groupLengths[n9] = b;
					GameCanvas.groupMembers[n9] = new short[b];
					GameCanvas.groupData[n9] = new byte[b][];
					for (int n10 = 0; n10 < b; ++n10) {
						GameCanvas.groupMembers[n9][n10] = readShort();
						final byte b2 = readByte();
						GameCanvas.groupData[n9][n10] = new byte[b2 * 8];
						readFully(GameCanvas.groupData[n9][n10]);
					}
				}
				GameCanvas.loadProgress = 80;
			}
			else if (GameCanvas.loadProgress < 81) {
				setInput(null);
				GameCanvas.loadProgress = 81;
			}
			else if (GameCanvas.loadProgress < 85) {
				if (GameCanvas.textIndex >= 0) {
					GameCanvas.hintTexts = loadTexts(GameCanvas.textIndex);
				}
				GameCanvas.loadProgress = 85;
			}
			else if (GameCanvas.loadProgress < 88) {
				// builds the effect players; the percentage then jumps to 92.
				loadMusic(true, false);
				GameCanvas.loadProgress = 92;
			}
			else if (GameCanvas.loadProgress < 95) {
				final int length;
				GameCanvas.levelBackup = new byte[length = GameCanvas.levelData.length];
				GameCanvas.levelInitial = new byte[length];
				System.arraycopy(GameCanvas.levelData, 0, GameCanvas.levelInitial, 0, length);
				GameCanvas.spriteOffsets = new short[GameCanvas.spriteCount];
				GameCanvas.actorSlotMap = new short[GameCanvas.spriteCount];
				GameCanvas.spriteMasks = new long[GameCanvas.spriteCount];
				short offset = 0;
				// record sizes depend on the type, so offsets are found by walking the records: a
				// type with extra count 3 makes a 21-byte record.
				for (int i = 0; i < GameCanvas.spriteCount; ++i) {
					GameCanvas.spriteOffsets[i] = offset;
					final int extra = lookup(GameCanvas.levelData[offset + 0], 0);
					offset += 15 + extra + extra;
				}
				GameCanvas.loadProgress = 98;
			}
			else if (GameCanvas.loadProgress < 100) {
				// pool 0 is rebuilt with size 160 for the level's sprites, pool 1 receives the
				// tile sets, and pool 2 is reset. Tile images are built for layer 0 and, with more
				// than two layers, layer 1, in the palette chosen by mapFlags bit 0x80.
				rebuildSpritePool(160);
				SpriteSheet.allocatePool(1, -1);
				SpriteSheet.resetPool(2, false);
				final int palette = (GameCanvas.mapFlags & 0x80) != 0x0 ? 1 : 0;
				GameCanvas.tileSets[GameCanvas.tileSetIds[0]].buildImages(true, palette, GameCanvas.tileAttrs[0]);
				GameCanvas.tileSets[GameCanvas.tileSetIds[0]].selectPalette(palette);
				if (GameCanvas.layerCount > 2) {
					GameCanvas.tileSets[GameCanvas.tileSetIds[1]].buildImages(true, palette, GameCanvas.tileAttrs[1]);
					GameCanvas.tileSets[GameCanvas.tileSetIds[1]].selectPalette(palette);
				}
				GameCanvas.loadProgress = 100;
			}
			System.gc();
		}
		catch (Exception ex) {
		}
		// a failed step leaves loadProgress where it was, so state 9 runs that step again on the
		// next frame.
		return GameCanvas.loadProgress;
	}

	/**
	 * rebuilds sprite pool 0 from every bank that has both an animation and a sheet, then
	 * allocates it with size n.
	 */
	private static void rebuildSpritePool(final int n) {
		SpriteSheet.resetPool(0, true);
		for (int i = 0; i < GameCanvas.bankCount; ++i) {
			if (GameCanvas.anims[i] != null && GameCanvas.sprites[i] != null) {
				GameCanvas.sprites[i].addToPool(0);
			}
		}
		SpriteSheet.allocatePool(0, n);
	}

	/**
	 * drops all level data. Animations from levelAnimStart through bankCount + 1 (splash and
	 * fireworks) are freed, but the loading bar at bankCount + 2 is kept. Sprite sheets and
	 * images from levelBankStart up are freed too. The music release keeps players 0..4.
	 */
	private static void resetLevel() {
		releaseMusic();
		GameCanvas.levelData = null;
		GameCanvas.spriteOffsets = null;
		GameCanvas.actorSlotMap = null;
		GameCanvas.spriteMasks = null;
		GameCanvas.levelBackup = null;
		GameCanvas.levelInitial = null;
		GameCanvas.groupLimits = null;
		GameCanvas.groupLengths = null;
		GameCanvas.groupMembers = null;
		GameCanvas.groupData = null;
		GameCanvas.currentGroup = -1;
		GameCanvas.groupPhase = -1;
		GameCanvas.selectedSlot = -1;
		GameCanvas.cutscene = false;
		GameCanvas.hintTexts = null;
		GameCanvas.statusText = null;
		GameCanvas.fireworks = null;
		resetSlots();
		for (int i = 0; i < 37; ++i) {
			GameCanvas.shortTables[i] = null;
			GameCanvas.intTables[i] = null;
			GameCanvas.intTables3D[i] = null;
			GameCanvas.intTables2[i] = null;
		}
		for (int j = GameCanvas.bankCount - 1 + 1 + 1; j >= GameCanvas.levelAnimStart; --j) {
			GameCanvas.anims[j] = null;
		}
		for (int k = GameCanvas.bankCount - 1 + 1 + 1; k >= GameCanvas.levelBankStart; --k) {
			GameCanvas.sprites[k] = null;
			GameCanvas.images[k] = null;
		}
		clearLevelData();
		for (int l = GameCanvas.tileSetCount - 1; l >= 0; --l) {
			GameCanvas.tileSets[l] = null;
		}
		SpriteSheet.resetPool(0, true);
		SpriteSheet.resetPool(1, true);
		SpriteSheet.resetPool(2, false);
		System.gc();
		rebuildSpritePool(200);
	}

	/**
	 * loads the current chunk into slot n. A first byte of 0 means a sprite sheet follows;
	 * otherwise the rest of chunk n2, its size less that byte, is an encoded image for
	 * Image.createImage.
	 */
	private static void loadImageBank(final int n, final int n2) throws Exception {
		if (readByte() == 0) {
			GameCanvas.sprites[n] = new SpriteSheet();
			GameCanvas.sprites[n].load();
			return;
		}
		final byte[] array;
		readFully(array = new byte[GameCanvas.chunkOffsets[n2 + 1] - GameCanvas.chunkOffsets[n2] - 1]);
		GameCanvas.images[n] = new Image[1];
		GameCanvas.images[n][0] = Image.createImage(array, 0, array.length);
	}

	/**
	 * letterbox bars. Closing adds 2 to slideOffset per call and opening subtracts 1. Bar heights
	 * use the offset capped at 8: top 28 + offset × 75 / 8 and bottom 34 + offset × 69 / 8, so at
	 * 8 both are 103 and together cover the 204 px screen. Edge lines are drawn only while the
	 * bars are not fully closed, and texts[36] appears once slideOffset passes 32 with slideHint
	 * set.
	 */
	private static void drawBottomBars() {
		boolean barsClosed = false;
		boolean hintReady = false;
		if (GameCanvas.slideDirection == 1) {
			--GameCanvas.slideOffset;
			if (GameCanvas.slideOffset < 0) {
				GameCanvas.slideOffset = 0;
				GameCanvas.slideDirection = 0;
			}
			GameCanvas.slideHint = false;
		}
		else if (GameCanvas.slideDirection == -1) {
			GameCanvas.slideOffset += 2;
			if (GameCanvas.slideOffset > 8) {
				barsClosed = true;
			}
			if (GameCanvas.slideOffset > 32) {
				hintReady = true;
			}
		}
		else {
			GameCanvas.slideOffset = 0;
			GameCanvas.slideHint = false;
		}

		final int slideOffset = GameCanvas.slideOffset > 8 ? 8 : GameCanvas.slideOffset;

		final int topHeight = 28 + slideOffset * 75 / 8;
		final int bottomHeight = 34 + slideOffset * 69 / 8;

		GameCanvas.frameGraphics.setClip(0, 0, 176, 204);
		GameCanvas.frameGraphics.setColor(0);
		GameCanvas.frameGraphics.fillRect(0, 0, 176, topHeight);
		GameCanvas.frameGraphics.fillRect(0, 204 - bottomHeight, 176, bottomHeight);
		if (slideOffset != 8) {
			GameCanvas.frameGraphics.setColor(4276545);
			GameCanvas.frameGraphics.drawLine(0, topHeight, 176, topHeight);
			GameCanvas.frameGraphics.drawLine(0, 204 - bottomHeight - 1, 176, 204 - bottomHeight - 1);
			GameCanvas.frameGraphics.setColor(6974058);
			GameCanvas.frameGraphics.drawLine(0, topHeight + 1, 176, topHeight + 1);
			GameCanvas.frameGraphics.drawLine(0, 204 - bottomHeight - 2, 176, 204 - bottomHeight - 2);
		}
		if (GameCanvas.slideHint && barsClosed && hintReady) {
			drawTextBlock(GameCanvas.texts[36], 0, 88, 102, Graphics.HCENTER, 1, 10, false, 0, 0);
		}
	}

	private static void fillScreenRect(final Graphics graphics, final int color, final int y, final int height) {
		graphics.setClip(0, y, 176, height);
		graphics.setColor(color);
		graphics.fillRect(0, y, 176, height);
	}

	/**
	 * "/cons.bin" begins with 37 short offsets. Tables whose bit is clear in levelTableMasks
	 * are skipped by the difference to the next offset, and the last one needs no skip. A loaded
	 * table is: short count and shorts, short count and ints, a row count with (when nonzero) a
	 * column count and rows × columns ints, then short count and ints.
	 */
	private static void loadLevelTables() {
		try {
			setInput(new DataInputStream("".getClass().getResourceAsStream("/cons.bin")));
			final short[] array = new short[37];
			for (int i = 0; i < 37; ++i) {
				array[i] = readShort();
			}
			for (int j = 0; j < 37; ++j) {
				if ((GameCanvas.levelTableMasks[GameCanvas.levelIndex] & 1L << j) == 0x0L) {
					if (37 > j + 1) {
						skipBytes(array[j + 1] - array[j]);
					}
				}
				else {
					final short n = readShort();
					GameCanvas.shortTables[j] = new short[n];
					for (int k = 0; k < n; ++k) {
						GameCanvas.shortTables[j][k] = readShort();
					}
					final short n2 = readShort();
					GameCanvas.intTables[j] = new int[n2];
					for (int l = 0; l < n2; ++l) {
						GameCanvas.intTables[j][l] = readInt();
					}
					final short n3;
					if ((n3 = readShort()) != 0) {
						final short n4 = readShort();
						GameCanvas.intTables3D[j] = new int[n3][];
						for (int n5 = 0; n5 < n3; ++n5) {
							GameCanvas.intTables3D[j][n5] = new int[n4];
							for (int n6 = 0; n6 < n4; ++n6) {
								GameCanvas.intTables3D[j][n5][n6] = readInt();
							}
						}
					}
					final short n7 = readShort();
					GameCanvas.intTables2[j] = new int[n7];
					for (int n8 = 0; n8 < n7; ++n8) {
						GameCanvas.intTables2[j][n8] = readInt();
					}
				}
			}
			setInput(null);
		}
		catch (Exception ex) {
		}
	}
}
