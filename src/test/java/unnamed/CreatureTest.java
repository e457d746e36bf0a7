/*
 * Checks the potion and riding keys in the emulated game. Each test reaches the main menu, writes
 * a save whose last bytes set the item counts, serves a test map as lv1 and continues into it.
 * ride taps a key, waits for grabbedIndex to name an npc of the given type, and checks the riding
 * action still holds ten frames later.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: potions and the creatures the hero rides (keys 1, 3, 7, 9 and 0). */
public class CreatureTest extends GameTest {
	static final int RIDING = 17;

	/** Key 1 drinks a potion; 3 and 9 ride the rhino and the bird on land, 7 only the turtle in water; 0 gets off. */
	@Test
	public void potionAndRides() throws Exception {
		toMainMenu();
		byte[] save = save(2, 1, 1, 1);
		// Bytes 0 and 1 are the energy's high and low bytes, lowered from 300 so that the potion's
		// gain shows in the 250 check.
		save[0] = 0;
		save[1] = (byte) 150;
		writeSave(save);
		testLevel("lv1");
		continueTo(0, 0, "lv1");
		standing();
		phone.tap('1');
		assertEquals(250, hero().energy);
		assertEquals(1, hero().itemCounts[0]);
		phone.tap('7');
		assertEquals("no turtle on land", -1, hero().grabbedIndex);
		assertEquals(1, hero().itemCounts[2]);
		ride('3', 301);
		assertEquals(0, hero().itemCounts[1]);
		getOff();
		ride('9', 307);
		getOff();
		// Action 21..24 is taken as being in water, which on the test map starts at column 20.
		hold(right(), "in the water", () -> hero().getState(0) >= 21 && hero().getState(0) <= 24, 200);
		ride('7', 305);
		assertEquals(0, hero().itemCounts[2]);
	}

	/** Key 1 while riding heals the creature, not the hero. */
	@Test
	public void potionHealsRiddenCreature() throws Exception {
		toMainMenu();
		writeSave(save(1, 1, 0, 0));
		// The "o" fields put a list-0 sprite of type 7 at x 140, y 360, on the rightward path that
		// the later hold uses to hurt the rhino.
		testLevel("lv1", "0 140 360 7 0 0 0 - 0 0 0");
		continueTo(0, 0, "lv1");
		standing();
		ride('3', 301);
		int rhino = hero().grabbedIndex;
		int full = GameScreen.npcSprites.getHealth(rhino);
		assertEquals("the rhino's health from goods.dat (type 301, zid 0)", 100, full);
		hold(right(), "rhino hurt on the spikes", () -> GameScreen.npcSprites.getHealth(rhino) < full, 100);
		int hurt = GameScreen.npcSprites.getHealth(rhino);
		phone.tap('1');
		assertTrue("healed from " + hurt, GameScreen.npcSprites.getHealth(rhino) > hurt);
		assertEquals(0, hero().itemCounts[0]);
		// Energy stays at 300 because the potion went to the rhino.
		assertEquals(300, hero().energy);
	}

	void ride(int key, int type) {
		phone.tap(key);
		await("riding " + type, () -> hero().grabbedIndex != -1, 10);
		assertEquals(type, GameScreen.npcSprites.getType(hero().grabbedIndex));
		phone.frames(10);
		assertEquals("still riding", RIDING, hero().getState(0));
	}

	void getOff() {
		phone.tap('0');
		assertEquals(-1, hero().grabbedIndex);
		standing();
	}
}
