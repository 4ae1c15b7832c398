/*
 * Runs the actors of a level from a fixed pool. Each actor binds to a slot, reads its level-sprite
 * record from GameCanvas.levelData, runs its kind's behaviour once per tick through update, and
 * writes position and animation back on unbind, so a sprite that leaves the view and returns
 * resumes where it was. Positions are 24.8 fixed point, while bounds and records are in whole
 * pixels; place rebuilds bounds from the position and box before every update. The statics hold
 * what all actors share: player and camera focus, score, lives, tallies, the collision layer,
 * target marks and the checkpoint. initLevel must run before the first update, since collision
 * reads levelCache.
 */
import javax.microedition.lcdui.Graphics;

/**
 * one slot of the actor pool: a level sprite (id >= 0, its record in GameCanvas.levelData) or a
 * spawned one (negative id). Record: byte 0 kind, 1 flags, 2..5 x and y in pixels, 6 animation,
 * 7..14 bounds, then per kind GameCanvas.lookup(kind, 0) extra shorts, read as values 15, 17...
 * Per-kind rows of chunkData: 1 animation slot, 2 layer, 3 health, 4 speed in pixels per tick.
 */
public final class Actor {
	static final int PLAYER = 0;
	static final int PICKUP = 1;
	static final int ENEMY = 2;
	static final int CHECKPOINT = 3;
	static final int EXIT = 4;
	static final int SIGN = 5;
	static final int TRIGGER = 6;
	static final int SWITCH = 7;
	static final int TARGET = 9;
	/**
	 * record flag of a checkpoint, trigger, switch or target that has done its job.
	 */
	static final int USED = 0x10;
	/**
	 * collision layer values: 0 free, 1 solid, 2 pit.
	 */
	static final int SOLID = 1;
	static final int PIT = 2;

	/**
	 * Set by loadFromLevel for a record of kind 0 or 54; touch tests, enemy damage, checkpoints
	 * and the exit all read it.
	 */
	static Actor player;
	static Actor focus;
	static int score;
	static int lives;
	static int firstTally;
	static int secondTally;
	static short[] tempRect = new short[4];
	/**
	 * the level's collision layer.
	 */
	static byte[] levelCache;
	static int focusOffsetX;
	static int focusOffsetY;
	static boolean showMarks;
	static int[] marks;
	static int checkpointX;
	static int checkpointY;

	/**
	 * -1 while the actor holds no pool slot.
	 */
	int slotIndex = -1;
	/**
	 * Index into GameCanvas.spriteOffsets; a negative id makes sync and store do nothing.
	 */
	int spriteId;
	int flags;
	int layer = -1;
	/**
	 * 24.8 fixed point: posX 1280 is pixel 5.
	 */
	int posX;
	int posY;
	int animIndex = -1;
	Animation animation;
	int animId;
	boolean animationDone;
	/**
	 * -1 outside a group; otherwise the member's index into the current group's step arrays, and
	 * groupStep is the step it is on.
	 */
	int groupIndex = -1;
	int groupStep;
	/**
	 * The record kind, which selects the behaviour in update; -1 while cleared.
	 */
	int form = -1;
	int health;
	short[] bounds = new short[4];
	int frame;
	/**
	 * Ticks the current frame has been shown so far.
	 */
	private int frameTicks;
	private boolean facingLeft;
	/**
	 * bounds relative to the position in pixels.
	 */
	private final short[] box = new short[4];
	/**
	 * Used per kind: the enemy's ticks until it can hurt again, the sign's touched-last-tick flag,
	 * and the target's linger count.
	 */
	private int timer;
	private int count;
	private int command;
	/**
	 * The position when the current group step began; each tick offsets from here, not from the
	 * previous tick.
	 */
	private int originX;
	private int originY;

	/**
	 * refuses a level sprite whose kind's animation slot is not loaded.
	 */
	boolean bind(final int slot, final int id) {
		// The record's kind byte picks the animation slot through row 1; spawned actors skip this
		// check.
		if (id >= 0 && GameCanvas.anims[GameCanvas.lookup(GameCanvas.levelData[GameCanvas.spriteOffsets[id]], 1)] == null) {
			return false;
		}
		slotIndex = slot;
		spriteId = id;
		return true;
	}

	/**
	 * refuses while the actor takes part in a running group; a level sprite keeps its state.
	 */
	boolean unbind() {
		if (groupIndex >= 0 && GameCanvas.groupPhase >= 0) {
			return false;
		}
		// Position, animation and bounds are written back first, so the next bind resumes from
		// them.
		sync(2);
		slotIndex = -1;
		return true;
	}

	/**
	 * Leaves slotIndex, spriteId, position and bounds alone; bind, sync and place set those.
	 */
	void clear() {
		animation = null;
		animIndex = -1;
		animId = 0;
		frame = 0;
		animationDone = false;
		flags = 0;
		layer = -1;
		form = -1;
		health = 0;
		groupIndex = -1;
		groupStep = 0;
		timer = 0;
		count = 0;
		command = 0;
		facingLeft = false;
	}

	void loadFromLevel() {
		final int at = GameCanvas.spriteOffsets[spriteId];
		form = GameCanvas.levelData[at];
		flags = GameCanvas.levelData[at + 1] & 255;
		animIndex = GameCanvas.lookup(form, 1);
		animation = GameCanvas.anims[animIndex];
		layer = GameCanvas.lookup(form, 2);
		health = GameCanvas.lookup(form, 3);
		// sync(1) fills posX, posY and bounds from the record; box keeps the bounds relative to
		// the position, e.g. bounds left 100 at posX 96<<8 gives box[0] 4, so place can carry them
		// along as the actor moves.
		sync(1);
		box[0] = (short) (bounds[0] - (posX >> 8));
		box[1] = (short) (bounds[1] - (posY >> 8));
		box[2] = (short) (bounds[2] - (posX >> 8));
		box[3] = (short) (bounds[3] - (posY >> 8));
		// Kind 54 becomes player and focus just as kind 0 does.
		if (form == PLAYER || form == 54) {
			Actor.player = this;
			Actor.focus = this;
		}
	}

	/**
	 * mode 2 writes position, animation and bounds into the record; any other mode reads them.
	 */
	void sync(final int mode) {
		if (spriteId < 0) {
			return;
		}
		final int at = GameCanvas.spriteOffsets[spriteId];
		if (mode == 2) {
			// Only whole pixels are stored, so the low 8 fractional bits of the position are lost
			// on a write-back.
			store(2, posX >> 8);
			store(4, posY >> 8);
			store(0x4006, animId);
			for (int i = 0; i < 4; ++i) {
				store(7 + i * 2, bounds[i]);
			}
			return;
		}
		posX = getValue(2) << 8;
		posY = getValue(4) << 8;
		// The stored animation restarts from its first frame.
		setAnimation(GameCanvas.levelData[at + 6]);
		GameCanvas.readSpriteBounds(spriteId, bounds);
	}

	/**
	 * key: record offset, with 0x4000 for a byte instead of a short.
	 */
	void store(final int key, final int value) {
		if (spriteId < 0) {
			return;
		}
		final int at = GameCanvas.spriteOffsets[spriteId] + (key & 0x3fff);
		if ((key & 0x4000) != 0) {
			GameCanvas.levelData[at] = (byte) value;
			return;
		}
		// Shorts are big-endian: value 300 writes bytes 1 then 44.
		GameCanvas.levelData[at] = (byte) (value >> 8);
		GameCanvas.levelData[at + 1] = (byte) value;
	}

	/**
	 * Reads the layout store writes; a byte read is signed, so 200 stored as a byte reads back as
	 * -56.
	 */
	int getValue(final int key) {
		final int at = GameCanvas.spriteOffsets[spriteId] + (key & 0x3fff);
		if ((key & 0x4000) != 0) {
			return GameCanvas.levelData[at];
		}
		return GameCanvas.combineBytes(GameCanvas.levelData[at], GameCanvas.levelData[at + 1]);
	}

	/**
	 * a level sprite is done for good (record flag 2); unless kept, its slot is released.
	 */
	void finish(final boolean keep) {
		flags |= 2;
		// Stored in the record, so the sprite stays done when rebuilt from it later.
		store(0x4001, flags);
		if (!keep) {
			// releaseActor hands back the actor in that slot, if any, and it is cleared for reuse.
			final Actor released = GameCanvas.releaseActor(slotIndex);
			if (released != null) {
				released.clear();
			}
		}
	}

	void halt() {
		if (form == PLAYER || form == 54) {
			// Animation 0 is the same id update picks for the player when no direction is held.
			setAnimation(0);
		}
	}

	/**
	 * the held direction keys must be pressed again before they move the player.
	 */
	void clearCommand() {
		GameCanvas.releaseKey(command);
		command = 0;
	}

	void leaveGroup() {
		groupIndex = -1;
		groupStep = 0;
	}

	/**
	 * step groupStep of the member's 8-byte steps: byte start phase, byte length, short dx,
	 * short dy in pixels, byte animation and byte dialogue line (-1 for none). The move is eased
	 * through easeTable; a line shows in statusText while its step lasts.
	 */
	void runGroupStep() {
		final byte[] steps = GameCanvas.groupData[GameCanvas.currentGroup][groupIndex];
		final int at = groupStep * 8;
		// Past the last step nothing happens and the member holds its place.
		if (at >= steps.length) {
			return;
		}
		// phase counts ticks since this step's start phase; while it is negative the member waits.
		final int phase = GameCanvas.groupPhase - (steps[at] & 255);
		final int length = steps[at + 1] & 255;
		if (phase < 0) {
			return;
		}
		if (phase == 0) {
			// The origin is taken only at phase 0, so each tick adds the eased offset to a fixed
			// start.
			originX = posX;
			originY = posY;
			if (steps[at + 6] >= 0) {
				setAnimation(steps[at + 6]);
			}
			if (steps[at + 7] >= 0) {
				GameCanvas.statusText = GameCanvas.hintTexts[steps[at + 7]];
				GameCanvas.pendingRedraw = true;
			}
		}
		final int dx = GameCanvas.combineBytes(steps[at + 2], steps[at + 3]);
		// The index runs 0..32 across the step: phase 5 of length 20 reads entry 8; at or past the
		// end entry 32 is used, so the last tick lands on the final offset.
		final int ease = GameCanvas.easeTable[phase >= length ? 32 : phase * 32 / length];
		if (dx != 0) {
			facingLeft = dx < 0;
		}
		// dx is in pixels and posX in 24.8, so the full move needs an ease of 4096: dx * 4096 >> 4
		// equals dx << 8.
		posX = originX + (dx * ease >> 4);
		posY = originY + (GameCanvas.combineBytes(steps[at + 4], steps[at + 5]) * ease >> 4);
		place();
		// The step ends on the tick phase reaches length; its line is cleared only if this step
		// showed one.
		if (phase >= length) {
			if (steps[at + 7] >= 0) {
				GameCanvas.statusText = null;
			}
			++groupStep;
		}
	}

	void setAnimation(final int id) {
		animId = id;
		frame = 0;
		frameTicks = 0;
		animationDone = false;
	}

	/**
	 * after the last frame the animation starts over and animationDone is set.
	 */
	void advanceFrame() {
		if (animation == null) {
			return;
		}
		// The low 6 bits of the frame word are its duration: word 323 shows frame 5 for 3 ticks. A
		// duration of 0 advances on every tick.
		if (++frameTicks >= (animation.frames[animId][frame] & 63)) {
			frameTicks = 0;
			if (++frame >= animation.frameCounts[animId]) {
				frame = 0;
				animationDone = true;
			}
		}
	}

	/**
	 * in the 176x176 play area, mirrored when facing left.
	 */
	void draw(final Graphics graphics) {
		if (animation == null) {
			return;
		}
		// The clip is static and shared by every Animation draw, so it is set again before each
		// one.
		Animation.clipEnabled = true;
		Animation.clipX = 0;
		Animation.clipY = 0;
		Animation.clipRight = 176;
		Animation.clipBottom = 176;
		animation.draw(1, animation.frames[animId][frame] >> 6 & 0x3FF, posX >> 8, posY >> 8, facingLeft);
	}

	private void place() {
		bounds[0] = (short) ((posX >> 8) + box[0]);
		bounds[1] = (short) ((posY >> 8) + box[1]);
		bounds[2] = (short) ((posX >> 8) + box[2]);
		bounds[3] = (short) ((posY >> 8) + box[3]);
	}

	private boolean touchesPlayer() {
		return Actor.player != null && Actor.player != this && GameCanvas.rectsIntersect(bounds, Actor.player.bounds);
	}

	/**
	 * the collision value under a pixel; outside the map counts as solid.
	 */
	private static int collision(final int x, final int y) {
		// Tiles are 16 px: pixel (35, 20) reads column 2, row 1 of a row tileWidths[2] long.
		final int column = x >> 4;
		final int row = y >> 4;
		if (x < 0 || y < 0 || column >= GameCanvas.tileWidths[2] || row >= GameCanvas.tileHeights[2]) {
			return SOLID;
		}
		return Actor.levelCache[row * GameCanvas.tileWidths[2] + column];
	}

	/**
	 * moves by (dx, dy) pixels unless a corner of the moved bounds lands on a solid tile.
	 */
	private boolean move(final int dx, final int dy) {
		final int left = bounds[0] + dx;
		final int top = bounds[1] + dy;
		// The corners tested are one pixel in from the right and bottom bounds.
		final int right = bounds[2] + dx - 1;
		final int bottom = bounds[3] + dy - 1;
		// On a block nothing moves on either axis; the caller decides what a refusal means.
		if (collision(left, top) == SOLID || collision(right, top) == SOLID || collision(left, bottom) == SOLID
				|| collision(right, bottom) == SOLID) {
			return false;
		}
		posX += dx << 8;
		posY += dy << 8;
		GameCanvas.offsetRect(bounds, dx, dy);
		return true;
	}

	/**
	 * the job is done; the record keeps it when the actor leaves the view.
	 */
	private void use() {
		flags |= USED;
		store(0x4001, flags);
	}

	private static void loseLife(final int state) {
		--Actor.lives;
		GameCanvas.markDirty(0x10);
		GameCanvas.changeState(state);
	}

	void update() {
		// Bounds are rebuilt first, so the touch test and moves use the current position even if
		// posX or posY changed elsewhere.
		place();
		final boolean touched = touchesPlayer();
		switch (form) {
			case PLAYER: {
				// Key bit 512 leaves through state -1 before any movement this tick.
				if (GameCanvas.isPressed(512)) {
					GameCanvas.changeState(-1);
					return;
				}
				// The low four bits are the direction keys as the isHeld calls below read them: 1
				// up, 2 down, 4 left, 8 right.
				command = GameCanvas.keysHeld & 15;
				final int speed = GameCanvas.lookup(form, 4);
				final int dx = GameCanvas.isHeld(4) ? -speed : GameCanvas.isHeld(8) ? speed : 0;
				final int dy = GameCanvas.isHeld(1) ? -speed : GameCanvas.isHeld(2) ? speed : 0;
				if (dx != 0) {
					facingLeft = dx < 0;
				}
				// x and y move separately, so a diagonal into a wall still slides along it on the
				// free axis.
				move(dx, 0);
				move(0, dy);
				// Animation 1 while moving, 0 standing; it restarts only on a change, so the cycle
				// keeps running.
				final int walk = dx != 0 || dy != 0 ? 1 : 0;
				if (animId != walk) {
					setAnimation(walk);
				}
				// The camera leads 24 px in the facing direction and 4 px per pixel of vertical
				// speed.
				Actor.focusOffsetX = facingLeft ? -24 : 24;
				Actor.focusOffsetY = dy * 4;
				// One point is tested: the position's x at the vertical middle of the bounds.
				if (collision(posX >> 8, (bounds[1] + bounds[3]) >> 1) == PIT) {
					loseLife(29);
				}
				break;
			}
			case PICKUP: {
				if (touched) {
					// score stops at 99 while firstTally counts every pickup.
					if (Actor.score < 99) {
						++Actor.score;
					}
					++Actor.firstTally;
					GameCanvas.markDirty(0x1000);
					GameCanvas.playTrack(6);
					finish(false);
				}
				break;
			}
			case ENEMY: {
				final int speed = facingLeft ? -GameCanvas.lookup(form, 4) : GameCanvas.lookup(form, 4);
				// A blocked move turns the enemy around for the next tick.
				if (!move(speed, 0)) {
					facingLeft = !facingLeft;
				}
				// After a hit the timer gives 20 ticks in which this enemy does no more damage.
				if (timer > 0) {
					--timer;
				}
				else if (touched) {
					timer = 20;
					--Actor.player.health;
					GameCanvas.triggerShake();
					GameCanvas.markDirty(0x100);
					GameCanvas.playTrack(7);
					if (Actor.player.health <= 0) {
						loseLife(24);
					}
				}
				break;
			}
			case CHECKPOINT: {
				if (touched && (flags & USED) == 0) {
					use();
					// The next animation id is the one shown once the checkpoint is used.
					setAnimation(animId + 1);
					// The player's position at the touch, in 24.8, becomes the checkpoint.
					Actor.checkpointX = Actor.player.posX;
					Actor.checkpointY = Actor.player.posY;
					GameCanvas.saveLevelState();
					GameCanvas.hintTimer = 1;
				}
				break;
			}
			case EXIT: {
				// the player's centre must stand inside the exit
				if (!GameCanvas.levelDone && GameCanvas.rectContains(bounds, Actor.player.posX >> 8, Actor.player.posY >> 8)) {
					GameCanvas.levelDone = true;
					GameCanvas.elapsedMs = System.currentTimeMillis() - GameCanvas.pauseOffsetMs;
				}
				break;
			}
			case SIGN: {
				if (touched) {
					timer = 1;
					// Value 15, the first extra short, is the sign's hint index; it is set only
					// when it changes.
					if (GameCanvas.hintIndex != getValue(15)) {
						GameCanvas.setHintIndex(getValue(15));
					}
				}
				else if (timer != 0) {
					timer = 0;
					GameCanvas.clearHint();
				}
				break;
			}
			case TRIGGER: {
				// Only with no group running; the trigger starts the group that holds this sprite.
				if (touched && GameCanvas.currentGroup < 0 && (flags & USED) == 0) {
					use();
					GameCanvas.selectedSlot = spriteId;
					GameCanvas.selectedActor = this;
					GameCanvas.currentGroup = GameCanvas.findGroupOf(spriteId);
				}
				break;
			}
			case SWITCH: {
				if (touched && (flags & USED) == 0) {
					use();
					setAnimation(animId + 1);
					// Values 15 and 17 give the first tile and 19 the count, the second coordinate
					// stepping by one; layer 2 is the collision layer, so 0 frees those tiles.
					for (int i = 0; i < getValue(19); ++i) {
						GameCanvas.setTileValue(1, getValue(15), getValue(17) + i, 127);
						GameCanvas.setTileValue(2, getValue(15), getValue(17) + i, 0);
					}
				}
				break;
			}
			case TARGET: {
				updateTarget(touched);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * fire on the target starts three throws. Each throw swings the popup over the target until
	 * fire stops it: within 20 of the top (192) it hits, marks 1 and adds to secondTally, else
	 * marks -1. The next throw waits until the popup has closed; the marks stay 20 ticks more.
	 */
	private void updateTarget(final boolean touched) {
		// Once the three throws and their linger are done, the target does nothing more.
		if ((flags & USED) != 0) {
			return;
		}
		if (!Actor.showMarks) {
			if (touched && GameCanvas.isPressed(16384)) {
				Actor.showMarks = true;
				Actor.marks = new int[3];
				count = 0;
				timer = 0;
				GameCanvas.showPopup(true, true, 148);
			}
			return;
		}
		// After three throws, timer counts the 20 ticks the marks stay up.
		if (count >= 3) {
			if (++timer > 20) {
				Actor.showMarks = false;
				use();
			}
			return;
		}
		// With no popup open, the next throw opens one.
		if (GameCanvas.popupActor == null) {
			GameCanvas.showPopup(true, true, 148);
		}
		else if (GameCanvas.popupActor.animId == 36) {
			GameCanvas.updatePopup(posX, posY, facingLeft, 148, 236);
			if (GameCanvas.isPressed(16384)) {
				final int value = GameCanvas.showPopup(false, true, 0);
				// Values 172..212 hit: 180 marks 1, 150 marks -1.
				Actor.marks[count++] = value >= 172 && value <= 212 ? 1 : -1;
				if (value >= 172 && value <= 212) {
					++Actor.secondTally;
				}
			}
		}
	}

	/**
	 * a pool actor that is no level sprite, at (x, y) in 24.8 fixed point; visible sets flag 8.
	 */
	static Actor spawn(final int kind, final int anim, final int x, final int y, final boolean visible) {
		// Returns null when no pool slot is free.
		final Actor actor = GameCanvas.spawnActor(-1, false);
		if (actor == null) {
			return null;
		}
		actor.form = kind;
		actor.animIndex = GameCanvas.lookup(kind, 1);
		actor.animation = GameCanvas.anims[actor.animIndex];
		actor.setAnimation(anim);
		actor.posX = x;
		actor.posY = y;
		actor.flags = visible ? 8 : 0;
		actor.layer = GameCanvas.lookup(kind, 2);
		return actor;
	}

	static void resetGlobals() {
		Actor.focus = null;
		Actor.focusOffsetX = 0;
		Actor.focusOffsetY = 0;
		Actor.showMarks = false;
		Actor.marks = null;
		GameCanvas.popupActor = null;
	}

	/**
	 * spawns the player and makes its position the checkpoint.
	 */
	static void initLevel() {
		Actor.levelCache = GameCanvas.tileData[2];
		// The first record of kind 0 or 54 gets an actor; Actor.player must be set by then, since
		// the checkpoint is read from it.
		for (int i = 0; i < GameCanvas.spriteCount; ++i) {
			final int kind = GameCanvas.levelData[GameCanvas.spriteOffsets[i]];
			if (kind == PLAYER || kind == 54) {
				GameCanvas.getOrSpawnActor(i);
				break;
			}
		}
		Actor.checkpointX = Actor.player.posX;
		Actor.checkpointY = Actor.player.posY;
	}
}
