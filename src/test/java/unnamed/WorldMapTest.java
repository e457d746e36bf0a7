package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The world map (job 8) and the save it is reached with and writes (job 13). */
public class WorldMapTest extends GameTest {

	/** Job 13: Continue loads the saved record: energy, collectibles, item counts. */
	@Test
	public void continueLoadsSave() throws Exception {
		toMainMenu();
		byte[] save = save(7, 1, 2, 3);
		// Stored as the byte -6, so loading must read it unsigned to give an energy of 250.
		save[1] = (byte) 250;
		save[0] = 0;
		save[6] = 2;
		// Collectibles start at byte 7, 7 per row: byte 9 is row 0 slot 2, byte 18 is row 1 slot
		// 4.
		save[7 + 2] = 1;
		save[7 + 7 + 4] = 1;
		writeSave(save);
		choose(1);
		await("world map", () -> loaded("gmenu"), 400);
		assertEquals(250, hero().energy);
		assertEquals(2, hero().collectedCount);
		assertEquals(1, hero().collectibles[0][2]);
		assertEquals(1, hero().collectibles[1][4]);
		assertArrayEquals(new byte[] {7, 1, 2, 3}, hero().itemCounts);
		assertEquals("no autosave message on Continue", -1, hero().messageIndex);
	}

	/** Job 13: setting up the save store closes it, when the record count is right and when it is not. */
	@Test
	public void saveStoreClosedAfterSetUp() throws Exception {
		GameScreen.saveGame.setArchiveAmount((byte) 1, false);
		// deleteRecordStore fails while the store is still open, so this line and the final delete
		// check that setArchiveAmount closed it.
		RecordStore.deleteRecordStore("guaisave");
		RecordStore store = RecordStore.openRecordStore("guaisave", true);
		// Two records, so the record count seen by the second setArchiveAmount is not the right
		// one.
		store.addRecord(new byte[1], 0, 1);
		store.addRecord(new byte[1], 0, 1);
		store.closeRecordStore();
		GameScreen.saveGame.setArchiveAmount((byte) 1, false);
		RecordStore.deleteRecordStore("guaisave");
	}

	/** Job 8: LEFT/RIGHT choose among three chapters, OK opens the rows, a locked boss row says why, Back closes. */
	@Test
	public void chaptersRowsAndLockedBoss() throws Exception {
		toMainMenu();
		writeSave(save());
		choose(1);
		await("world map", () -> loaded("gmenu"), 400);
		assertEquals(0, hero().menuSelection);
		// Three RIGHT taps wrap around to chapter 0, and LEFT from 0 goes to chapter 2.
		tap(right(), 3);
		assertEquals("three chapters, then the first again", 0, hero().menuSelection);
		phone.tap(left());
		assertEquals(2, hero().menuSelection);
		phone.tap(right());
		phone.tap(fire());
		// Four DOWN taps stop at row 3, the last one.
		tap(down(), 4);
		assertEquals("the boss row is the last", 3, hero().menuRow);
		phone.tap(fire());
		assertEquals("locked boss row message", 0, hero().messageIndex);
		assertFalse(GameScreen.loading);
		phone.tap(fire());
		assertEquals(-1, hero().messageIndex);
		phone.tap(RIGHT_SOFT);
		assertEquals(0, hero().menuRow);
		phone.tap(down());
		assertEquals("rows closed", 0, hero().menuRow);
		phone.tap(right());
		phone.tap(fire());
		tap(down(), 2);
		phone.tap(fire());
		await("chapter 1, row 2", () -> loaded("lv9"), 400);
	}

	/** The boss row opens with the chapter's nine collectibles; the boss level plays b.mid (job 14). */
	@Test
	public void bossRowOpensWithNineCollectibles() throws Exception {
		await("sound prompt", () -> GameScreen.screenState == 4, 200);
		phone.tap(LEFT_SOFT);
		await("menu loaded", () -> GameScreen.screenState == 0 && !GameScreen.loading, 300);
		phone.tap(fire());
		byte[] save = save();
		for (int row = 0; row < 3; row++) {
			for (int slot = 2; slot <= 6; slot += 2) {
				// Slots 2, 4 and 6 of the three rows make nine collectibles. For example, row 1
				// slot 4 is byte 7 + 7 + 4 = 18.
				save[7 + row * 7 + slot] = 1;
			}
		}
		writeSave(save);
		continueTo(0, 3, "b1");
		await("music (started after the loading)", () -> "im/b.mid".equals(lastMusic()), 3);
	}
}
