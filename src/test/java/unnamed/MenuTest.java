package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Start-up, the main menu and what its items open (jobs 1 to 5, 14). */
public class MenuTest extends GameTest {

	/** Job 1: splash on duan.dat's colour, the logos, the sound prompt; the left soft key turns music on. */
	@Test
	public void startsWithSplashLogosAndSoundPrompt() throws Exception {
		phone.frames(1);
		assertEquals(7, GameScreen.screenState);
		String[] duan = duanStrings();
		// duan.dat strings 5 to 7 hold the red, green and blue parts in decimal; for example
		// "255", "128" and "0" give 0xff8000.
		int colour = Integer.parseInt(duan[5]) << 16 | Integer.parseInt(duan[6]) << 8 | Integer.parseInt(duan[7]);
		// Both sides are compared as hex strings so that a failure prints readable colours.
		assertEquals("splash background", Integer.toHexString(colour), Integer.toHexString(phone.pixel(0, 0)));
		await("logos", () -> GameScreen.screenState == 3, 60);
		await("sound prompt", () -> GameScreen.screenState == 4, 60);
		phone.tap(LEFT_SOFT);
		assertTrue(GameHelper.musicEnabled);
		await("menu loaded", () -> GameScreen.screenState == 0 && !GameScreen.loading, 300);
		assertEquals(MenuScreen.STATE_SPLASH, MenuScreen.currentState);
		// The music starts only after the loading has ended, so it is awaited for a few frames
		// rather than asserted at once.
		await("music (started after the loading)", () -> GameHelper.musicPlaying, 3);
		assertEquals("im/m.mid", lastMusic());
	}

	/** Job 2: a menu file that fails to load ends the loading: it is not read again on every frame. */
	@Test
	public void failedMenuLoadIsNotRepeated() {
		phone.replace("im/menu.map", "size 1\n".getBytes());
		await("sound prompt", () -> GameScreen.screenState == 4, 200);
		phone.tap(RIGHT_SOFT);
		await("loading ended", () -> GameScreen.screenState == 0 && !GameScreen.loading, 300);
		phone.frames(10);
		// One open in all proves that the failed load ended the loading; a retry on each of the
		// ten frames would add more opens.
		assertEquals(1, Collections.frequency(phone.opened, "im/menu.map"));
	}

	/** Job 2: the menu script walks the hero in, the boss (501) comes and its beam opens the menu. */
	@Test
	public void introWalksHeroInAndBossBeamOpensMenu() {
		await("sound prompt", () -> GameScreen.screenState == 4, 200);
		phone.tap(RIGHT_SOFT);
		await("menu loaded", () -> GameScreen.screenState == 0 && !GameScreen.loading, 300);
		assertFalse("no music after the right soft key", GameHelper.musicPlaying);
		int startX = GameScreen.gameWorld.getX(0);
		await("boss 501 placed", () -> npc(501) != -1, 400);
		// The hero must have moved more than 40 pixels right by the time the boss appears.
		assertTrue("hero walked in from " + startX, GameScreen.gameWorld.getX(0) > startX + 40);
		assertEquals(MenuScreen.STATE_SPLASH, MenuScreen.currentState);
		await("menu opened by the beam", () -> MenuScreen.currentState == MenuScreen.STATE_MENU, 200);
	}

	/** Job 2: OK skips the intro. */
	@Test
	public void okSkipsIntro() {
		await("sound prompt", () -> GameScreen.screenState == 4, 200);
		phone.tap(RIGHT_SOFT);
		await("menu loaded", () -> GameScreen.screenState == 0 && !GameScreen.loading, 300);
		phone.tap('5');
		assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
	}

	/** Job 3: RIGHT/6 step through the items (Help is the fourth); LEFT/4 from New game wraps to Quit. */
	@Test
	public void itemsInOrderAndQuitEndsGame() throws Exception {
		toMainMenu();
		// One RIGHT and two '6' make three steps from New game, which lands on the fourth item.
		phone.tap(right());
		tap('6', 2);
		phone.tap(fire());
		assertEquals("fourth item is Help", MenuScreen.STATE_HELP, MenuScreen.currentState);
		phone.tap(RIGHT_SOFT);
		assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
		// Three '4' go back from Help to New game, and the LEFT after them wraps round to Quit.
		tap('4', 3);
		phone.tap(left());
		pressToEnd(fire());
		assertTrue("Quit ends the MIDlet", phone.log().contains("notifyDestroyed"));
	}

	/** Job 4: Help and About open from the menu, turn pages and go back with the right soft key. */
	@Test
	public void helpAndAboutPageAndGoBack() {
		toMainMenu();
		choose(3);
		assertEquals(MenuScreen.STATE_HELP, MenuScreen.currentState);
		assertTrue("help has pages to turn", GameHelper.pageCount > 1);
		for (int page = 1; page < GameHelper.pageCount; page++) {
			phone.tap(right());
			assertEquals(page, GameHelper.currentPage);
		}
		phone.tap(right());
		// A RIGHT on the last page leaves the page where it is.
		assertEquals("no page past the last", GameHelper.pageCount - 1, GameHelper.currentPage);
		phone.tap(RIGHT_SOFT);
		assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
		// The menu comes back on Help, the fourth item, so one RIGHT selects the fifth.
		phone.tap(right());
		phone.tap(fire());
		assertEquals("fifth item is About", MenuScreen.STATE_ABOUT, MenuScreen.currentState);
		phone.tap(right());
		phone.tap(left());
		assertEquals(MenuScreen.STATE_ABOUT, MenuScreen.currentState);
		phone.tap(RIGHT_SOFT);
		assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
	}

	/**
	 * Job 4: the About and More games pages' text layout. A word that wraps to a new page starts that page; a style
	 * reset on a later page keeps the page starts; a tag right after a word still works; highlight off without a
	 * colour tag goes back to the font colour (blue here, on grey).
	 */
	@Test
	public void textPagesKeepWordsAndTags() {
		toMainMenu();
		RichText.setColorTable(new int[] {0xff0000, 0x00ff00});
		// At 1.5 words wide only one word fits on a line, so a page of two lines holds two words
		// and "cccc" falls on page 2.
		int word = Font.getFont(0, 0, 8).stringWidth("aaaa");
		assertFalse("the word wrapped to page 2", inks("aaaa bbbb cccc", word * 3 / 2, 2).isEmpty());
		assertFalse("page 2 after a reset", inks("aaaa bbbb cccc #n dddd", word * 3 / 2, 2).isEmpty());
		assertTrue("colour tag after a word", inks("aa#c0bb", word * 3, 1).contains(0xff0000));
		// Only the absence of white is checked here, not which colour the text goes back to.
		assertFalse("highlight off", inks("#baa#b bb", word * 3, 1).contains(0xffffff));
	}

	/** The colours other than the grey ground that page 1 or 2 of the text shows, in width x 2 lines. */
	static Set<Integer> inks(String content, int width, int page) {
		RichText text = new RichText(null, 0, 0);
		// Each page is two lines of the size-8 font.
		int height = 2 * Font.getFont(0, 0, 8).getHeight();
		text.setContent(content, 0, 0, width, height, false, 0);
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		// Each pass clears to grey, paints the current page and then advances, so the image keeps
		// only the ink of the last page asked for.
		for (int p = 1; p <= page; p++) {
			g.setColor(0x808080);
			g.fillRect(0, 0, width, height);
			text.paint(g, 0x0000ff);
			text.nextPage();
		}
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		Set<Integer> inks = new HashSet<Integer>();
		for (int c : rgb) {
			// The alpha byte is masked off so that colours compare as plain RGB.
			inks.add(c & 0xffffff);
		}
		// With the ground removed, an empty set means the page drew nothing.
		inks.remove(0x808080);
		return inks;
	}

	/** Job 5: More games shows the site and OK opens duan.dat's URL (on this machine), then the game ends. */
	@Test
	public void moreGamesOpensUrl() throws Exception {
		toMainMenu();
		choose(2);
		assertEquals(MenuScreen.STATE_MORE_GAMES, MenuScreen.currentState);
		pressToEnd(fire());
		String url = duanStrings()[0];
		// The URL must be local, so the test never reaches an outside site.
		assertTrue(url, url.startsWith("http://127.0.0.1"));
		assertEquals("[" + url + "]", phone.requests.toString());
	}

	/** Continue without a save does nothing. */
	@Test
	public void continueWithoutSaveStaysInMenu() {
		toMainMenu();
		choose(1);
		phone.frames(5);
		assertEquals(0, GameScreen.screenState);
		assertFalse(GameScreen.loading);
		assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
	}

	/** Job 14: music from the menu's Sound item (m.mid), then l.mid in the tutorial level. */
	@Test
	public void soundItemTurnsMusicOnAndLevelsPlayTheirOwn() {
		toMainMenu();
		assertFalse(GameHelper.musicPlaying);
		choose(5);
		assertTrue(GameHelper.musicEnabled);
		assertTrue(GameHelper.musicPlaying);
		assertEquals("im/m.mid", lastMusic());
		phone.tap(fire());
		assertFalse("the item turns it off again", GameHelper.musicPlaying);
		phone.tap(fire());
		tap(left(), 5);
		phone.tap(fire());
		phone.tap(fire());
		await("tutorial loaded", () -> loaded("jx"), 400);
		await("music (started after the loading)", () -> GameHelper.musicPlaying, 3);
		assertEquals("im/l.mid", lastMusic());
	}

	/** duan.dat's eight strings: 2 header bytes, then each a u16 LE length and UTF-8 bytes. */
	static String[] duanStrings() throws Exception {
		try (InputStream in = MenuTest.class.getResourceAsStream("/im/duan.dat")) {
			DataInputStream data = new DataInputStream(in);
			// The two header bytes come before the first length.
			data.skipBytes(2);
			String[] strings = new String[8];
			for (int i = 0; i < 8; i++) {
				// The length is little-endian: bytes 0x05 then 0x01 give 261.
				byte[] text = new byte[data.readUnsignedByte() | data.readUnsignedByte() << 8];
				data.readFully(text);
				strings[i] = new String(text, "UTF-8");
			}
			return strings;
		}
	}
}
