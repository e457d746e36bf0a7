package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runner.RunWith;

/**
 * Starts MIDACT in MicroEmulator's headless phone for each test (each test in a class loader of its own, see
 * FreshRunner), and drives it by keys from the player's side.
 */
@RunWith(FreshRunner.class)
public abstract class GameTest {
	/**
	 * Soft key codes; RIGHT_SOFT answers the sound prompt with music off.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	protected Phone phone;

	/** On a failure, shows what the game printed last. */
	@Rule
	public TestWatcher printLog = new TestWatcher() {
		@Override
		protected void failed(Throwable e, Description d) {
			System.out.println("--- " + d.getMethodName() + ": the game's last output ---\n" + phone.log());
		}
	};

	@Before
	public void startGame() throws Exception {
		phone = new Phone("unnamed.MIDACT");
		// frames are counted, not timed: no 55 ms pause between them
		Field delay = GameScreen.class.getDeclaredField("frameDelay");
		delay.setAccessible(true);
		delay.setLong(null, 0);
	}

	@After
	public void stopGame() {
		// Ends the game loop before the emulator closes.
		GameScreen.running = false;
		phone.close();
	}

	int up() {
		return phone.key(Canvas.UP);
	}

	int down() {
		return phone.key(Canvas.DOWN);
	}

	int left() {
		return phone.key(Canvas.LEFT);
	}

	int right() {
		return phone.key(Canvas.RIGHT);
	}

	int fire() {
		return phone.key(Canvas.FIRE);
	}

	void tap(int key, int times) {
		for (int i = 0; i < times; i++) {
			phone.tap(key);
		}
	}

	/** Holds the key down until the condition holds (at most max frames), then lets it go. */
	void hold(int key, String what, BooleanSupplier condition, int max) {
		phone.press(key);
		await(what, condition, max);
		phone.release(key);
		// One more frame, so the game sees the release before the next step.
		phone.frames(1);
	}

	static HeroLevel hero() {
		return GameScreen.gameWorld;
	}

	/** Closes the open script message page by page with OK. */
	void closeMessage() {
		// At most 20 pages, so an endless message fails the assertion below instead of hanging.
		for (int i = 0; i < 20 && GameScreen.mission.showing; i++) {
			phone.tap(fire());
		}
		assertFalse("message still open", GameScreen.mission.showing);
	}

	/** Waits for the condition, failing with the message when it does not come within max frames. */
	void await(String what, BooleanSupplier condition, int max) {
		assertTrue(what + " not within " + max + " frames", phone.until(condition, max));
	}

	/** For a key that ends the game loop: no frame follows, so the gate opens and the test waits in real time. */
	void pressToEnd(int key) throws InterruptedException {
		phone.press(key);
		phone.close();
		// Waits up to 100 × 50 ms, about 5 s.
		for (int i = 0; i < 100 && GameScreen.running; i++) {
			Thread.sleep(50);
		}
		assertFalse("the game loop still runs", GameScreen.running);
	}

	static boolean loaded(String level) {
		// A level counts as loaded in play (state 1) once its own music variant is set, so an
		// earlier level is not mistaken for it.
		return GameScreen.screenState == 1 && !GameScreen.loading && GameScreen.gameWorld != null
				&& GameHelper.musicVariant.equals(level);
	}

	/** From start-up to the main menu: splash, logos, the sound prompt (music off), the menu intro skipped. */
	void toMainMenu() {
		await("sound prompt", () -> GameScreen.screenState == 4, 200);
		phone.tap(RIGHT_SOFT);
		await("menu loaded", () -> GameScreen.screenState == 0 && !GameScreen.loading && GameScreen.mainMenu != null,
				300);
		phone.tap(fire());
		await("main menu", () -> MenuScreen.currentState == MenuScreen.STATE_MENU, 50);
	}

	/** Main menu item (0 New game, 1 Continue, 2 More games, 3 Help, 4 About, 5 Sound, 6 Quit) chosen with RIGHT. */
	void choose(int item) {
		// Counts from the first item, so the cursor must be on New game.
		tap(right(), item);
		phone.tap(fire());
	}

	/** From the main menu without a save: New game, the story skipped, the tutorial level loaded. */
	void toTutorial() {
		choose(0);
		phone.tap(fire());
		await("tutorial loaded", () -> loaded("jx"), 400);
	}

	/** A save: full energy (300), nothing collected, the item counts (potions, 301, 305, 307) given. */
	static byte[] save(int... items) {
		// Bytes 0-1 hold energy big-endian (300 gives 1 and 44), 91-94 the item counts; more than
		// four items overflow the 95 bytes.
		byte[] used = new byte[95];
		used[0] = (byte) (300 >> 8);
		used[1] = (byte) 300;
		for (int i = 0; i < items.length; i++) {
			used[91 + i] = (byte) items[i];
		}
		return used;
	}

	/**
	 * A test level in lv1.map's format, served under the name of the level it stands for: 40 x 28 tiles, walls at
	 * columns 0 and 39, the floor from row 23 (y 368) on, a one-way platform at row 21 columns 8-11 (x 128-191,
	 * 32 px above the floor), a rail at row 18 columns 14-17 (x 224-287, 80 px above the floor), water in columns
	 * 20-30 rows 23-26, and the objects given ("o list x y type zid p5 left label dir kind action" lines).
	 */
	void testLevel(String level, String... objects) {
		StringBuilder map = new StringBuilder("tileset tiles.png\nsize 40 28\n");
		for (int row = 0; row < 28; row++) {
			StringBuilder r = new StringBuilder();
			for (int col = 0; col < 40; col++) {
				char c = '.';
				// Tiles are 16 px: row 23 is y 368. Row 27 stays solid under the water.
				if (col == 0 || col == 39 || row == 27 || row >= 23 && (col < 20 || col > 30)) {
					c = '#';
				} else if (row >= 23) {
					c = '~';
				} else if (row == 21 && col >= 8 && col <= 11) {
					c = '=';
				} else if (row == 18 && col >= 14 && col <= 17) {
					c = '-';
				}
				r.append(c);
			}
			map.append("r ").append(r).append('\n');
		}
		for (String o : objects) {
			map.append("o ").append(o).append('\n');
		}
		phone.replace("im/" + level + ".map", map.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** From the main menu with a save: Continue, then on the world map the chapter (0: lv1-3, 1: lv7-9, 2: lv4-6) and row. */
	void continueTo(int chapter, int row, String level) {
		choose(1);
		await("world map loaded", () -> loaded("gmenu"), 400);
		// RIGHT taps count from the first chapter.
		tap(right(), chapter);
		phone.tap(fire());
		tap(down(), row);
		phone.tap(fire());
		await(level + " loaded", () -> loaded(level), 400);
	}

	/** Writes the save record as the game's store holds it: 200 bytes, unused ones 0. */
	static void writeSave(byte[] used) throws Exception {
		byte[] record = new byte[200];
		System.arraycopy(used, 0, record, 0, used.length);
		RecordStore store = RecordStore.openRecordStore("guaisave", true);
		// setRecord replaces record 1 and throws if it does not exist yet; these tests call it
		// only after toMainMenu.
		store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();
	}

	/**
	 * Walks until the hero's attack (x 20..48 of him, mirrored facing left) reaches the body of the list's sprite,
	 * and faces it: the game counts a hit only facing the sprite's x.
	 */
	void approach(Actor list, int id) {
		int held = 0;
		for (int i = 0; i < 600; i++) {
			int hx = hero().getX(0);
			boolean onRight = list.getX(id) > hx;
			int left = list.getX(id) + list.getOffsetX(id);
			int right = left + list.getBoxW(id);
			// The attack spans 28 px, hx+20..hx+48 facing right and hx-48..hx-20 facing left;
			// reach is its left edge.
			int reach = onRight ? hx + 20 : hx - 48;
			// Walks right while the body starts past the attack's right end, left while it ends at
			// or before the attack's left end, otherwise stays.
			int key = left >= reach + 28 ? right() : right <= reach ? left() : 0;
			// Action 20 is standing: a stop while the key is held means the game dropped it.
			if (held != 0 && (key != held || hero().getState(0) == 20)) {
				// reached, turned, or the game dropped the held key
				phone.release(held);
				held = 0;
			} else if (key == 0 && hero().isFacingLeft(0) == onRight) {
				phone.press(onRight ? right() : left());
				phone.frames(1);
				phone.release(onRight ? right() : left());
			} else if (key == 0) {
				phone.frames(1);
				return;
			} else if (held == 0) {
				phone.press(key);
				held = key;
			}
			phone.frames(1);
		}
		throw new AssertionError("not reached: hero at " + hero().getX(0) + "," + hero().getY(0) + " action "
				+ hero().getState(0) + ", sprite at " + list.getX(id) + "," + list.getY(id));
	}

	/** The upgrades record (store GWLR) as the shop writes it: speed and gauge scale 1, the full game bought. */
	static void writeFullGame() throws Exception {
		RecordStore store = RecordStore.openRecordStore("GWLR", true);
		store.setRecord(1, new byte[] {1, 1, 1}, 0, 3);
		store.closeRecordStore();
	}

	static byte[] readSave() throws Exception {
		RecordStore store = RecordStore.openRecordStore("guaisave", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/** Waits for the hero to stand (action 20, or one of the idle actions 0..3). */
	void standing() {
		await("standing", () -> hero().getState(0) == 20 || hero().getState(0) < 4, 100);
	}

	/** The last music file the game opened. */
	String lastMusic() {
		String last = null;
		for (String name : phone.opened) {
			if (name.endsWith(".mid")) {
				last = name;
			}
		}
		return last;
	}

	/** The first sprite (list 0) of the type, -1 if none. */
	static int sprite(int type) {
		// getCount includes free slots, hence the isHidden check.
		for (int i = 0; i < GameScreen.sprites.getCount(); i++) {
			if (!GameScreen.sprites.isHidden(i) && GameScreen.sprites.getType(i) == type) {
				return i;
			}
		}
		return -1;
	}

	/** The first npc of the type in the list, -1 if none. */
	static int npc(int type) {
		for (int i = 0; i < GameScreen.npcSprites.getCount(); i++) {
			if (!GameScreen.npcSprites.isHidden(i) && GameScreen.npcSprites.getType(i) == type) {
				return i;
			}
		}
		return -1;
	}
}
