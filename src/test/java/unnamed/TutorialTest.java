package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game and the tutorial level jx (jobs 6, 7). */
public class TutorialTest extends GameTest {

	/** Job 6: without a save, New game shows the four story panels and then loads the tutorial with teacher0. */
	@Test
	public void newGameShowsStoryThenTutorial() {
		// Comment 19 is the least obvious; writing order here follows the code.
		toMainMenu();
		choose(0);
		assertEquals(MenuScreen.STATE_STORY, MenuScreen.currentState);
		// 100 frames is not enough for the four panels to finish, so screenState must still be 0
		// here. The await below allows 150 frames more.
		phone.frames(100);
		assertEquals("panels still showing", 0, GameScreen.screenState);
		await("story ends in the tutorial", () -> GameScreen.screenState == 1, 150);
		await("tutorial loaded", () -> loaded("jx"), 300);
		// The tutorial map and the teacher script are both read from im/ when jx loads.
		assertTrue(phone.opened.contains("im/jx.map"));
		assertTrue(phone.opened.contains("im/teacher.sct"));
		await("teacher0 shown", () -> GameScreen.mission.showing, 20);
		// Closing teacher0 is what moves teacherStep from 0 to 1.
		assertEquals(0, hero().teacherStep);
		closeMessage();
		assertEquals(1, hero().teacherStep);
	}

	/** Job 6: with a save, New game warns first; the right soft key goes back, OK goes on to the story. */
	@Test
	public void newGameWarnsWhenSaveExists() throws Exception {
		toMainMenu();
		writeSave(save());
		choose(0);
		// Even after 300 frames, more than the story later needs, the warning keeps screenState at
		// 0.
		phone.frames(300);
		assertEquals("the warning holds the story", 0, GameScreen.screenState);
		phone.tap(RIGHT_SOFT);
		assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
		phone.tap(fire());
		phone.tap(fire());
		await("story runs after OK", () -> GameScreen.screenState == 1, 250);
		await("tutorial loaded", () -> loaded("jx"), 300);
	}

	/** Job 7: the teacher steps through triggers, jumps, the catch, the ride and the rock, then the door. */
	@Test
	public void tutorialStepsToWorldMap() {
		toMainMenu();
		toTutorial();
		await("teacher0", () -> GameScreen.mission.showing, 20);
		closeMessage();
		// Jumping is locked until teacher2, so UP must leave the hero at the recorded height.
		int floor = hero().getY(0);
		phone.tap(up());
		phone.frames(5);
		assertEquals("no jump before teacher2", floor, hero().getY(0));
		toStunnedRhino();
		catchIt(true);
		// The caught rhino is counted in item slot 1.
		assertEquals(1, hero().itemCounts[1]);
		await("teacher7", () -> GameScreen.mission.showing, 50);
		closeMessage();
		// Key 3 mounts the rhino. grabbedIndex stays -1 only when nothing is ridden.
		phone.tap('3');
		assertTrue("riding the rhino", hero().grabbedIndex != -1);
		await("teacher8", () -> GameScreen.mission.showing, 50);
		closeMessage();
		assertEquals(9, hero().teacherStep);
		int rock = sprite(9);
		// Stops at whichever comes first: the rock leaving state 0, or the hero within 40 px of
		// its x.
		walkRight("rock reached",
				() -> GameScreen.sprites.getState(rock) != 0 || hero().getX(0) > GameScreen.sprites.getX(rock) - 40);
		// At most 5 attacks, 10 frames apart. The loop stops as soon as teacher9 is up.
		for (int i = 0; i < 5 && !GameScreen.mission.showing; i++) {
			phone.tap(fire());
			phone.frames(10);
		}
		await("teacher9", () -> GameScreen.mission.showing, 50);
		closeMessage();
		assertEquals(10, hero().teacherStep);
		// Key 0 dismounts. The hero has to be off the rhino before walking on to the wall.
		phone.tap('0');
		assertEquals("off the rhino before the wall", -1, hero().grabbedIndex);
		walkRightToTeacher(10);
		closeMessage();
		assertEquals(11, hero().teacherStep);
		await("world map after the tutorial", () -> loaded("gmenu"), 400);
	}

	/** Job 10: in the catch puzzle a wrong cell loses the creature (teacher21); the lit cells catch it. */
	@Test
	public void catchPuzzleWrongCellLosesRightCellsCatch() {
		toMainMenu();
		toTutorial();
		await("teacher0", () -> GameScreen.mission.showing, 20);
		closeMessage();
		toStunnedRhino();
		// With false, only one unlit cell is tapped, which loses the creature.
		catchIt(false);
		assertEquals(0, hero().itemCounts[1]);
		await("teacher21 hint", () -> GameScreen.mission.showing, 50);
		// Hints use message mode 20 and above and leave teacherStep as it was, so it stays 7
		// below.
		assertTrue("hint does not count as a step", GameScreen.mission.messageMode >= 20);
		closeMessage();
		assertEquals(7, hero().teacherStep);
		assertTrue("the tutorial puts the rhino back", npc(301) != -1);
		stun(npc(301));
		catchIt(true);
		assertEquals(1, hero().itemCounts[1]);
	}

	/** From the first step through the triggers (teacher1..5) to the rhino, stunned, and teacher6 read. */
	void toStunnedRhino() {
		for (int step = 1; step <= 5; step++) {
			walkRightToTeacher(step);
			closeMessage();
			assertEquals(step + 1, hero().teacherStep);
		}
		assertTrue("rhino in the level", npc(301) != -1);
		walkRight("rhino in sight", () -> GameScreen.npcSprites.getX(npc(301)) - hero().getX(0) < 100);
		// no teacher6 comes for a stun while a hint is open: then the rhino is stunned again once it is up
		for (int tries = 0; tries < 3 && !GameScreen.mission.showing; tries++) {
			stun(npc(301));
			if (!phone.until(() -> GameScreen.mission.showing, 50)) {
				await("rhino awake (no teacher6; " + situation() + ")",
						() -> GameScreen.npcSprites.getState(npc(301)) != 7, 600);
			}
		}
		assertEquals("teacher6", 6, hero().teacherStep);
		closeMessage();
		assertEquals(7, hero().teacherStep);
	}

	/** Walks right until the step's message (hints on the way, mode 20 and more, are read and closed). */
	void walkRightToTeacher(int step) {
		walkRight("teacher" + step, () -> GameScreen.mission.showing);
		// Hints met on the way are closed and the walk resumes, until the message is the step's
		// own one.
		while (GameScreen.mission.messageMode >= 20) {
			closeMessage();
			walkRight("teacher" + step, () -> GameScreen.mission.showing);
		}
		assertEquals(step, hero().teacherStep);
	}

	/**
	 * Holds RIGHT until the condition holds, pressing it again when something (a message, a hit) made the game drop
	 * it, and jumps (double) where a wall is ahead.
	 */
	void walkRight(String what, java.util.function.BooleanSupplier condition) {
		phone.press(right());
		boolean met = condition.getAsBoolean();
		// Capped at 2000 frames so a stuck hero fails the assertion instead of hanging the test.
		for (int i = 0; i < 2000 && !met; i++) {
			phone.frames(1);
			met = condition.getAsBoolean();
			int state = hero().getState(0);
			// RIGHT is released for the double jump and held again afterwards.
			if (!met && state == 4 && blockedAhead()) {
				phone.release(right());
				jump();
				phone.press(right());
			} else if (!met && (state < 4 || state == 20) && !GameScreen.mission.showing) {
				phone.release(right());
				phone.frames(1);
				phone.press(right());
			}
		}
		// The extra frame lets the release register, so the next action starts with no key held.
		phone.release(right());
		phone.frames(1);
		assertTrue(what + "; " + situation(), met);
	}

	/** A wall ahead at the hero's knees: a jump, and a second one at the top when the wall is higher. */
	boolean blockedAhead() {
		// Probes 8 px left of x when facing left, else 28 px right. For example, x 100 facing
		// right probes x 128 at y + 30.
		int x = hero().isFacingLeft(0) ? hero().getX(0) - 8 : hero().getX(0) + 28;
		return com.action.BackgroundRenderer.tileAt(x, hero().getY(0) + 30) == 1;
	}

	/** Jump (it moves forward by itself), and a second jump in the air. */
	void jump() {
		phone.frames(2);
		phone.tap(up());
		phone.frames(5);
		phone.tap(up());
		phone.frames(10);
	}

	/**
	 * Attacks the creature, facing it, until it is stunned (its action 7). A critical hit (random) can kill it
	 * instead (hint teacher20): the tutorial puts a new one at its place, which is attacked in turn.
	 */
	void stun(int npc) {
		// Stops after 30 attacks, once the creature is visible in state 7, or when a non-hint
		// message (mode below 20) opens.
		for (int i = 0; i < 30 && (GameScreen.npcSprites.isHidden(npc) || GameScreen.npcSprites.getState(npc) != 7)
				&& !(GameScreen.mission.showing && GameScreen.mission.messageMode < 20); i++) {
			if (GameScreen.npcSprites.isHidden(npc)) {
				killed();
				// A killed rhino is replaced, so its index is looked up again.
				npc = npc(301);
			}
			approach(GameScreen.npcSprites, npc);
			phone.tap(fire());
			phone.frames(12);
		}
		assertEquals("creature stunned; " + situation(), 7, GameScreen.npcSprites.getState(npc));
	}

	/**
	 * Key 0 on the stunned rhino (walking onto it first), then the lit cells (read from the screen) or, when not
	 * right, an unlit one. A rhino lost on the way (a last hit can kill it) is waited for and stunned again.
	 */
	void catchIt(boolean right) {
		for (int tries = 0; tries < 3 && hero().catchableIndex == -1; tries++) {
			if (npc(301) == -1 || GameScreen.npcSprites.getState(npc(301)) != 7) {
				if (npc(301) == -1) {
					killed();
				}
				stun(npc(301));
			}
			int rhino = npc(301);
			// Rhino centre = x + offsetX + boxW / 2. For example, 200 + 4 + 40 / 2 = 224. The hero
			// walks right if that is beyond its own x + offsetX + 10.
			int centre = GameScreen.npcSprites.getX(rhino) + GameScreen.npcSprites.getOffsetX(rhino)
					+ GameScreen.npcSprites.getBoxW(rhino) / 2;
			int key = centre > hero().getX(0) + hero().getOffsetX(0) + 10 ? right() : left();
			phone.press(key);
			// Gives up after 30 frames, or at once if the rhino disappears.
			phone.until(() -> hero().catchableIndex != -1 || npc(301) == -1, 30);
			phone.release(key);
			phone.frames(1);
		}
		assertTrue("creature under the hero; " + situation(), hero().catchableIndex != -1);
		phone.tap('0');
		assertTrue("puzzle open", hero().puzzleActive);
		for (int round = 0; round < 2 && hero().puzzleActive; round++) {
			boolean[] lit = litCells();
			for (int cell = 0; cell < 9 && hero().puzzleActive; cell++) {
				// With right true every lit cell is tapped. With false the first unlit one is
				// tapped and the loop breaks.
				if (lit[cell] == right) {
					// Keys 1 to 9 map the cells row by row. Cell 4, the centre, is key 5.
					phone.tap('1' + cell);
					if (!right) {
						break;
					}
				}
			}
		}
		assertFalse("puzzle closed", hero().puzzleActive);
	}

	/** The rhino was killed: its hint (teacher20, unless another message was open) is read, a new one comes. */
	void killed() {
		// Waits up to 50 frames for the hint, then up to 400 for the new rhino.
		if (phone.until(() -> GameScreen.mission.showing, 50)) {
			closeMessage();
		}
		await("rhino back", () -> npc(301) != -1, 400);
	}

	/** The puzzle's cells as drawn: 3x3 cells of 30 px from (left + 8, top + 8), lit ones in 0xFA005A. */
	boolean[] litCells() {
		// 108 px is the puzzle's side. For example, a 240 px wide canvas gives left = 66.
		int left = (GameHelper.canvasWidth - 108) / 2;
		int top = (GameHelper.canvasHeight - 108) / 2;
		boolean[] lit = new boolean[9];
		for (int cell = 0; cell < 9; cell++) {
			// Cells repeat every 31 px and are sampled 2 px inside their corner. 16384090 is
			// 0xFA005A.
			lit[cell] = phone.pixel(left + 8 + cell % 3 * 31 + 2, top + 8 + cell / 3 * 31 + 2) == 16384090;
		}
		return lit;
	}

	/** For failure messages: the hero, the step and message, the rhino. */
	static String situation() {
		int r = npc(301);
		return "hero " + hero().getX(0) + "," + hero().getY(0) + " action " + hero().getState(0) + ", step "
				+ hero().teacherStep + (GameScreen.mission.showing ? ", message mode " + GameScreen.mission.messageMode : "")
				+ (r < 0 ? ", no rhino" : ", rhino " + GameScreen.npcSprites.getX(r) + " action "
						+ GameScreen.npcSprites.getState(r) + " health " + GameScreen.npcSprites.getHealth(r));
	}
}
