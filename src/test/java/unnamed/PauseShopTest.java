package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu (job 11), the shop and its billing (job 12), the autosave (job 13), interruption (job 15). */
public class PauseShopTest extends GameTest {
	/**
	 * These are shopState values as the hero holds them; the numbers in between are not checked by
	 * these tests.
	 */
	static final int LIST = 0, DESCRIPTION = 1, FORCED = 2, CONFIRM = 3, FORCED_CONFIRM = 4;
	/**
	 * These are effects.state values for the billing flow.
	 */
	static final int WAITING = 1, FAILED = 3, DONE = 5;

	/** Job 11: the soft key pauses; Continue resumes, Help pages, Sound toggles music, Main menu leaves. */
	@Test
	public void pauseMenuItems() throws Exception {
		toMainMenu();
		writeSave(save());
		continueTo(0, 0, "lv1");
		phone.tap(LEFT_SOFT);
		assertEquals("paused", 2, GameScreen.screenState);
		int x = hero().getX(0);
		phone.frames(20);
		// An unchanged x over 20 frames shows that the level is paused.
		assertEquals("the level stands still", x, hero().getX(0));
		// Item 0 opens the shop, so a single DOWN reaches Continue, item 1.
		phone.tap(down());
		phone.tap(fire());
		assertEquals("Continue", 1, GameScreen.screenState);
		phone.tap(LEFT_SOFT);
		assertEquals("the selection stays on Continue", 1, hero().pauseSelection);
		// From Continue, DOWN reaches Help.
		phone.tap(down());
		phone.tap(fire());
		assertEquals("Help", 1, hero().pauseSubState);
		for (int page = 1; page < GameHelper.pageCount; page++) {
			phone.tap(right());
		}
		assertTrue("help has pages", GameHelper.pageCount > 1);
		assertEquals(GameHelper.pageCount - 1, GameHelper.currentPage);
		phone.tap(fire());
		assertEquals("OK on the last page closes Help", 0, hero().pauseSubState);
		// Three DOWNs from Help reach Sound.
		tap(down(), 3);
		phone.tap(fire());
		assertTrue("Sound turns music on", GameHelper.musicEnabled && GameHelper.musicPlaying);
		phone.tap(fire());
		assertFalse("and off", GameHelper.musicEnabled || GameHelper.musicPlaying);
		// Main menu is the item after Sound.
		phone.tap(down());
		phone.tap(fire());
		await("main menu", () -> GameScreen.screenState == 0 && !GameScreen.loading
				&& MenuScreen.currentState == MenuScreen.STATE_MENU, 300);
	}

	/** Job 12: buying potions fails while the billing stand-in is unpaid (retry, cancel), and succeeds when paid. */
	@Test
	public void shopPurchaseUnpaidThenPaid() throws Exception {
		toMainMenu();
		writeSave(save());
		continueTo(0, 0, "lv1");
		phone.tap(LEFT_SOFT);
		phone.tap(fire());
		assertEquals("shop open", LIST, hero().shopState);
		assertEquals(1, GameScreen.screenState);
		phone.tap(fire());
		assertEquals("potions described", DESCRIPTION, hero().shopState);
		phone.tap(fire());
		assertEquals(CONFIRM, hero().shopState);
		assertEquals(WAITING, GameScreen.effects.state);
		phone.tap(fire());
		assertEquals("unpaid", FAILED, GameScreen.effects.state);
		phone.tap(fire());
		assertEquals("retry, still unpaid", FAILED, GameScreen.effects.state);
		phone.tap(RIGHT_SOFT);
		assertEquals("cancel goes back to the description", DESCRIPTION, hero().shopState);
		// A failed purchase gives no potions.
		assertEquals(0, hero().itemCounts[0]);
		EffectPlayer.paid = true;
		// The first OK moves from the description to the confirmation, and the second one buys.
		phone.tap(fire());
		phone.tap(fire());
		await("purchase done", () -> GameScreen.effects.state == DONE, 5);
		assertEquals(10, hero().itemCounts[0]);
		// Byte 91 of the save record holds the potion count.
		assertEquals("saved", 10, readSave()[91]);
		phone.tap(fire());
		assertEquals("back to the list", LIST, hero().shopState);
		phone.tap(RIGHT_SOFT);
		assertEquals("shop closed", -1, hero().shopState);
	}

	/** Job 12: lv1's exit asks for the full game; unpaid, Back plays lv1 again; paid, the world map follows. */
	@Test
	public void forcedShopAfterLv1() throws Exception {
		toMainMenu();
		writeSave(save());
		testLevel("lv1", "0 200 320 51 1 0 0 - 0 0 0");
		continueTo(0, 0, "lv1");
		hold(right(), "exit door", () -> hero().shopState != -1, 100);
		assertEquals(FORCED, hero().shopState);
		assertEquals("full game item", 6, hero().shopSelection);
		phone.tap(fire());
		assertEquals(FORCED_CONFIRM, hero().shopState);
		phone.tap(fire());
		assertEquals("unpaid", FAILED, GameScreen.effects.state);
		phone.tap(RIGHT_SOFT);
		assertEquals(FORCED, hero().shopState);
		phone.tap(RIGHT_SOFT);
		// An x below 100 means lv1 has restarted from its beginning.
		await("lv1 again", () -> loaded("lv1") && hero().shopState == -1 && hero().getX(0) < 100, 300);
		EffectPlayer.paid = true;
		hold(right(), "exit door again", () -> hero().shopState != -1, 100);
		phone.tap(fire());
		phone.tap(fire());
		await("purchase done", () -> GameScreen.effects.state == DONE, 5);
		assertEquals(1, hero().hasFeature);
		phone.tap(fire());
		await("world map", () -> loaded("gmenu"), 300);
	}

	/**
	 * Job 13 (and 12): without the full game a later level opens the shop for it at once; Back leaves for the
	 * world map, which saves on arrival and says so.
	 */
	@Test
	public void lockedLevelLeadsBackToMapWhichAutosaves() throws Exception {
		toMainMenu();
		writeSave(save(4, 0, 0, 0));
		continueTo(0, 1, "lv2");
		// The shop opens within a few frames of arriving, before any input.
		await("shop for the full game", () -> hero().shopState == FORCED, 5);
		phone.tap(RIGHT_SOFT);
		await("world map", () -> loaded("gmenu"), 300);
		assertEquals("saved message", 0, hero().messageIndex);
		byte[] record = readSave();
		assertEquals(4, record[91]);
		assertEquals("the chapters' layout that the level set up is saved", 3, record[7]);
	}

	/** Job 15: when the phone hides the game it pauses, and only the soft key resumes it. */
	@Test
	public void hiddenGamePausesUntilSoftKey() throws Exception {
		toMainMenu();
		writeSave(save());
		continueTo(0, 0, "lv1");
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Displayable game = display.getCurrent();
		// Showing another screen hides the game as a call would; one frame lets the game react
		// before it is shown again.
		display.setCurrent(new Form("call"));
		phone.frames(1);
		display.setCurrent(game);
		await("game shown again, paused", () -> display.getCurrent() == game && ((GameScreen) game).paused, 10);
		int x = hero().getX(0);
		// Neither OK nor movement may end the pause.
		phone.tap(fire());
		phone.tap(right());
		phone.frames(10);
		assertTrue("still paused", ((GameScreen) game).paused);
		assertEquals(x, hero().getX(0));
		phone.tap(LEFT_SOFT);
		assertFalse(((GameScreen) game).paused);
		assertEquals(1, GameScreen.screenState);
	}
}
