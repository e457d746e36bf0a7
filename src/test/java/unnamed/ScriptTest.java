package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Script.EQ;
import static unnamed.Script.GE;
import static unnamed.Script.GT;
import static unnamed.Script.LE;
import static unnamed.Script.LT;
import static unnamed.Script.NE;
import static unnamed.Script.global;
import static unnamed.Script.lit;
import static unnamed.Script.local;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The script interpreter (ScriptRunner with ScriptPanel's commands) running scripts of the tests' own in place of
 * the menu intro, which loadMenu starts by name. Command 111 (hero position) marks the path a script takes.
 */
public class ScriptTest extends GameTest {
	static final int HERO_POSITION = 111, WALK = 101, WAIT = 113;

	/** Each comparison, true and false, on literals, global and local variables; goto skips code. */
	@Test
	public void conditionsChooseTheirBranch() throws Exception {
		int[][][] checks = {
				{{GT}, global(0), lit(4)}, {{GT}, global(0), local(0)},
				{{LT}, lit(4), global(0)}, {{LT}, global(0), local(0)},
				{{GE}, global(0), local(0)}, {{GE}, lit(4), global(0)},
				{{LE}, local(0), global(0)}, {{LE}, global(0), lit(4)},
				{{EQ}, global(0), local(0)}, {{EQ}, global(0), lit(4)},
				{{NE}, global(0), lit(4)}, {{NE}, local(0), global(0)}};
		// Global 0 and local 0 are both 5 and the literal is 4, so each pair above has a true
		// check first and a false one second.
		Script s = new Script().script().set(global(0), lit(5)).set(local(0), lit(5));
		List<Integer> expected = new ArrayList<Integer>();
		for (int k = 0; k < checks.length; k++) {
			// The true branch sets y to 100 + 2k and the else branch to 101 + 2k.
			s.ifThen(checks[k][0][0], checks[k][1], checks[k][2], "else" + k).cmd(HERO_POSITION, 0, 100 + 2 * k)
					.jump(6, "end" + k).label("else" + k).cmd(HERO_POSITION, 0, 101 + 2 * k).label("end" + k);
			// The odd checks are the false ones; for example, k = 3 expects 107.
			expected.add(100 + 2 * k + k % 2);
		}
		// The goto has to skip the 999; the final y of 1 is the value heroYs stops at.
		s.jump(19, "last").cmd(HERO_POSITION, 0, 999).label("last").cmd(HERO_POSITION, 0, 1).end();
		expected.add(1);
		menuScript(s, "menu");
		// Every branch writes a new y, so consecutive values never repeat and none is lost.
		assertEquals(expected, heroYs(1, 200));
	}

	/** A call runs the called script in another slot and then goes on; globals are shared, locals are not; while loops. */
	@Test
	public void callsAndLoops() throws Exception {
		// 12 shows the global that sub set, 13 shows that sub's local 9 did not leak, and the loop
		// writes 14, then 15, then leaves for 16.
		Script s = new Script().script()
				.set(local(0), lit(1)).cmd(HERO_POSITION, 0, 10).call(1)
				.ifThen(EQ, global(2), lit(7), "g").cmd(HERO_POSITION, 0, 12).label("g")
				.ifThen(EQ, local(0), lit(1), "l").cmd(HERO_POSITION, 0, 13).label("l")
				.set(global(0), lit(0)).set(global(1), lit(0))
				.label("head").whileDo(NE, global(1), lit(2), "out")
				.ifThen(EQ, global(0), lit(0), "second").cmd(HERO_POSITION, 0, 14).set(global(0), lit(1)).jump(6, "next")
				.label("second").cmd(HERO_POSITION, 0, 15).set(global(1), lit(2))
				.label("next").jump(8, "head")
				.label("out").cmd(HERO_POSITION, 0, 16).end()
				.script().set(local(0), lit(9)).set(global(2), lit(7)).cmd(HERO_POSITION, 0, 11).end();
		menuScript(s, "menu\nsub");
		assertEquals(Arrays.asList(10, 11, 12, 13, 14, 15, 16), heroYs(16, 200));
	}

	/** Command 113 n holds the script for n + 1 frames. */
	@Test
	public void waitHoldsScriptForItsFrames() throws Exception {
		menuScript(new Script().script().cmd(HERO_POSITION, 0, 1).cmd(WAIT, 20).cmd(HERO_POSITION, 0, 2).end(), "menu");
		await("first command", () -> GameScreen.gameWorld.getY(0) == 1, 100);
		int start = phone.frame();
		await("command after the wait", () -> GameScreen.gameWorld.getY(0) == 2, 100);
		int waited = phone.frame() - start;
		// A wait of 20 takes at least 21 frames; the upper bound leaves slack for the frames
		// around the commands.
		assertTrue("waited " + waited + " frames", waited >= 21 && waited <= 30);
	}

	/** Command 101 (walk the hero to x) completes on the frame the hero arrives; the next command waits for it. */
	@Test
	public void walkCompletesWhenHeroArrives() throws Exception {
		menuScript(new Script().script().cmd(HERO_POSITION, -30, 0).cmd(WALK, 60, 4).cmd(HERO_POSITION, 200, 5).end(),
				"menu");
		await("hero placed", () -> GameScreen.gameWorld.getX(0) == -30, 100);
		int walked = 0;
		int lastX = -30;
		// lastX keeps x from the frame before the next command moves the hero to 200.
		while (GameScreen.gameWorld.getY(0) != 5) {
			assertTrue("walking for " + walked + " frames", walked < 300);
			lastX = GameScreen.gameWorld.getX(0);
			phone.frames(1);
			walked++;
		}
		assertEquals("hero stands at the target when the next command runs", 60, lastX);
		// The hero walks 90 pixels, so a move that took only a few frames would not count as a
		// walk.
		assertTrue("walked " + walked + " frames", walked > 10);
	}

	/** Starting a name that no script has starts nothing: the intro stays still and OK still opens the menu. */
	@Test
	public void unknownScriptNameStartsNothing() throws Exception {
		menuScript(new Script().script().cmd(HERO_POSITION, 50, 50).end(), "other");
		phone.frames(50);
		// The hero stays where the intro starts it, because the script that would place it at 50,
		// 50 never runs.
		assertEquals(-30, GameScreen.gameWorld.getX(0));
		assertEquals(0, GameScreen.gameWorld.getY(0));
		phone.tap(fire());
		assertEquals(MenuScreen.STATE_MENU, MenuScreen.currentState);
	}

	/** Puts the script in place of the menu intro and goes to the menu, whose loading starts "menu". */
	void menuScript(Script script, String names) throws Exception {
		phone.replace("im/menu.sct", script.bytes());
		phone.replace("im/menu.stn", names.getBytes(StandardCharsets.UTF_8));
		await("sound prompt", () -> GameScreen.screenState == 4, 200);
		phone.tap(RIGHT_SOFT);
		await("menu loaded", () -> GameScreen.screenState == 0 && !GameScreen.loading && GameScreen.gameWorld != null,
				500);
	}

	/** The hero's y after each frame (each new value once, from the first that is not 0) until it is last. */
	List<Integer> heroYs(int last, int max) {
		List<Integer> ys = new ArrayList<Integer>();
		for (int i = 0; i < max; i++) {
			int y = GameScreen.gameWorld.getY(0);
			// Leading zeros are skipped until a script has set y.
			if (ys.isEmpty() ? y != 0 : ys.get(ys.size() - 1) != y) {
				ys.add(y);
			}
			if (y == last) {
				break;
			}
			phone.frames(1);
		}
		return ys;
	}

}
