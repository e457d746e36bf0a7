package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level play (job 9) and the rules it rests on: the collision kinds, facing, monsters, collectibles, doors, death. */
public class LevelTest extends GameTest {
	static final int WALK = 4, JUMP = 5, HANG = 9, HURT = 19, STAND = 20, DEAD = 27;

	/** Job 9 in lv1: walking 4 px a frame and stopping on release, a 48 px jump, a higher double jump. */
	@Test
	public void walkJumpAndDoubleJump() throws Exception {
		toMainMenu();
		writeSave(save());
		continueTo(0, 0, "lv1");
		standing();
		int x = hero().getX(0);
		int floor = hero().getY(0);
		phone.press(left());
		phone.frames(6);
		assertTrue(hero().isFacingLeft(0));
		assertEquals(WALK, hero().getState(0));
		int walked = x - hero().getX(0);
		// About 4 px a frame, with 16..24 allowing for the start-up frames.
		assertTrue("walked " + walked + " px in 6 frames", walked >= 16 && walked <= 24);
		phone.release(left());
		// Two frames to stop, then five more in which x must not change.
		phone.frames(2);
		int stopped = hero().getX(0);
		phone.frames(5);
		assertEquals("stands still after the release", stopped, hero().getX(0));
		phone.tap(up());
		int jump = floor - highest(40);
		assertTrue("jumped " + jump + " px", jump >= 40 && jump <= 56);
		standing();
		assertEquals("back on the floor", floor, hero().getY(0));
		phone.tap(up());
		// The second jump starts five frames into the first one.
		phone.frames(5);
		phone.tap(up());
		int doubleJump = floor - highest(50);
		assertTrue("double jump " + doubleJump + " px", doubleJump >= jump + 24);
	}

	/** Solid tiles: walking into the wall stops the hero in front of it. */
	@Test
	public void solidWallStopsHero() throws Exception {
		toTestLevel();
		phone.press(left());
		phone.frames(30);
		int x = hero().getX(0);
		phone.frames(5);
		assertEquals("stopped", x, hero().getX(0));
		assertEquals(WALK, hero().getState(0));
		int body = x + hero().getOffsetX(0);
		// The wall's column 0 covers x 0..15, so the body's left edge stops at 16..24.
		assertTrue("in front of the wall at 16 (body from " + body + ")", body >= 16 && body <= 24);
	}

	/** A one-way platform lets the jumping hero through from below and holds him when he comes down on it. */
	@Test
	public void oneWayPlatformPassesFromBelowHoldsFromAbove() throws Exception {
		toTestLevel();
		// x 104 is just before the platform, which starts at x 128.
		hold(right(), "before the platform", () -> hero().getX(0) >= 104, 40);
		standing();
		phone.tap(up());
		// The platform's top is y 336 (row 21). The hero stands 41 px above a surface, so y + 40 <
		// 336 puts him above it.
		await("through the platform", () -> hero().getY(0) + 40 < 336, 20);
		await("on the platform", () -> hero().getY(0) == 336 - 41 && hero().getState(0) != 8, 60);
		phone.frames(20);
		assertEquals("still on it", 336 - 41, hero().getY(0));
	}

	/** Water: walking off the floor into it makes the hero swim. */
	@Test
	public void waterMakesHeroSwim() throws Exception {
		toTestLevel();
		// The water starts at x 320 (column 20).
		hold(right(), "in the water", () -> hero().getX(0) > 330, 200);
		await("swimming", () -> hero().getState(0) >= 21 && hero().getState(0) <= 24, 40);
		// The surface is at y 368.
		assertTrue("under the surface", hero().getY(0) + 20 > 368);
	}

	/** A rail catches the jumping hero by his head and holds him there. */
	@Test
	public void railHoldsHeroUnderIt() throws Exception {
		toTestLevel();
		// The rail starts at x 224 (column 14).
		hold(right(), "before the rail", () -> hero().getX(0) >= 196, 60);
		standing();
		phone.tap(up());
		await("hanging from the rail", () -> hero().getState(0) == HANG, 40);
		phone.frames(20);
		assertEquals(HANG, hero().getState(0));
		// Row 18 gives y 288.
		assertEquals("head at the rail's top", 288, hero().getY(0));
	}

	/** Boxes and facing: the attack breaks the jar in front of the hero, not the one behind him. */
	@Test
	public void attackHitsOnlyTheFacedSide() throws Exception {
		// A jar (type 6) at x 104.
		toTestLevel("0 104 344 6 0 0 0 - 0 0 0");
		int jar = sprite(6);
		phone.tap(left());
		standing();
		assertTrue(hero().isFacingLeft(0));
		phone.tap(fire());
		phone.frames(15);
		// Action 0 is the untouched jar; 1, or a free slot, means broken.
		assertEquals("jar behind the hero", 0, GameScreen.sprites.getState(jar));
		phone.tap(right());
		standing();
		phone.tap(fire());
		await("jar broken", () -> GameScreen.sprites.getState(jar) == 1 || GameScreen.sprites.isHidden(jar), 20);
	}

	/** Death (spikes take the last energy): OK on the first choice plays the level again with full energy. */
	@Test
	public void deathThenRetry() throws Exception {
		dieOnSpikes();
		phone.tap(fire());
		await("level again", () -> loaded("lv1") && hero().getState(0) != DEAD, 300);
		assertEquals(hero().maxEnergy, hero().energy);
		assertEquals(1, GameScreen.screenState);
	}

	/** Death: DOWN chooses the main menu. */
	@Test
	public void deathThenMainMenu() throws Exception {
		dieOnSpikes();
		phone.tap(down());
		phone.tap(fire());
		await("main menu", () -> GameScreen.screenState == 0 && !GameScreen.loading
				&& MenuScreen.currentState == MenuScreen.STATE_MENU, 300);
	}

	/** Job 9 in lv1: the first monster (302) hurts the hero by touch, by its damage (goods.dat); attacks remove it. */
	@Test
	public void monsterHurtsHeroAndFallsToAttacks() throws Exception {
		toMainMenu();
		writeSave(save());
		continueTo(0, 0, "lv1");
		standing();
		int monster = sprite(302);
		hold(right(), "hurt", () -> hero().energy < 300, 60);
		assertEquals(HURT, hero().getState(0));
		// 300 - 285: this monster deals 15.
		assertEquals(285, hero().energy);
		beat(monster);
		assertTrue("removed", GameScreen.sprites.isHidden(monster));
	}

	/**
	 * Job 9 in lv4, the full game bought: a collectible (dir 2) counts in the level's row of the world map (chapter
	 * 2, row 0: row 8, slot 2), and the exit door leads to the world map, which saves it.
	 */
	@Test
	public void collectibleThenExitDoorToWorldMap() throws Exception {
		toMainMenu();
		writeSave(save());
		writeFullGame();
		continueTo(2, 0, "lv4");
		hero().setStartPosition(1410, 471, false);
		hold(right(), "exit door", () -> GameScreen.loading, 60);
		assertEquals(1, hero().collectedCount);
		// Slot 6 of row 8 is saved at 7 + 8 × 7 + 6 = 69.
		assertEquals(1, hero().collectibles[8][6]);
		await("world map", () -> loaded("gmenu"), 300);
		assertEquals("saved", 1, readSave()[7 + 8 * 7 + 6]);
	}

	/**
	 * Job 9: b1's boss beaten (health set low, the kill by the hero's attacks) marks the boss row and returns to the
	 * world map; that was the 30th collectible, so the final boss opens, and beating it returns to the main menu.
	 */
	@Test
	public void bossesLeadToWorldMapThenMainMenu() throws Exception {
		toMainMenu();
		byte[] save = save();
		// Byte 6 holds 29 collectibles; bytes 7 + row × 7 + slot mark slots 2, 4 and 6 of rows
		// 0-2.
		save[6] = 29;
		for (int row = 0; row < 3; row++) {
			for (int slot = 2; slot <= 6; slot += 2) {
				save[7 + row * 7 + slot] = 1;
			}
		}
		writeSave(save);
		writeFullGame();
		continueTo(0, 3, "b1");
		// Health 1, so the first hit kills.
		GameScreen.sprites.setHealth(sprite(303), 1);
		beat(sprite(303));
		assertEquals(1, hero().collectibles[3][2]);
		assertEquals(30, hero().collectedCount);
		await("world map", () -> loaded("gmenu"), 100);
		phone.tap(fire());
		assertEquals("autosave message read", -1, hero().messageIndex);
		// LEFT on the world map selects the final boss.
		phone.tap(left());
		phone.tap(fire());
		await("final boss", () -> loaded("boss"), 400);
		GameScreen.sprites.setHealth(sprite(500), 1);
		beat(sprite(500));
		await("main menu", () -> GameScreen.screenState == 0 && !GameScreen.loading
				&& MenuScreen.currentState == MenuScreen.STATE_MENU, 300);
	}

	/** Attacks the monster (sprites list), facing it, until its health is gone. */
	void beat(int id) {
		Actor list = GameScreen.sprites;
		// At most 60 rounds of approach and attack.
		for (int i = 0; i < 60 && list.getHealth(id) > 0; i++) {
			approach(list, id);
			phone.tap(fire());
			phone.frames(6);
		}
		assertTrue("beaten; hero's energy " + hero().energy, list.getHealth(id) <= 0);
	}

	void dieOnSpikes() throws Exception {
		toMainMenu();
		byte[] save = save();
		// Energy 20 (bytes 0 and 1); the spikes take it all.
		save[1] = 20;
		save[0] = 0;
		writeSave(save);
		// Spikes (type 7) at x 112.
		testLevel("lv1", "0 112 360 7 0 0 0 - 0 0 0");
		continueTo(0, 0, "lv1");
		assertEquals(20, hero().energy);
		hold(right(), "dead", () -> hero().getState(0) == DEAD, 60);
		assertEquals(0, hero().energy);
		// Gives the death screen time to open before a key is pressed.
		phone.frames(30);
	}

	/** The test level (see testLevel) as lv1, reached by Continue. */
	void toTestLevel(String... objects) throws Exception {
		toMainMenu();
		writeSave(save());
		testLevel("lv1", objects);
		continueTo(0, 0, "lv1");
		standing();
	}

	/** The hero's smallest y over the frames. */
	int highest(int frames) {
		int top = hero().getY(0);
		for (int i = 0; i < frames; i++) {
			phone.frames(1);
			top = Math.min(top, hero().getY(0));
		}
		return top;
	}
}
