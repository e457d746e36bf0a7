/*
 * Drives a 240x320 full-screen canvas. A background thread ticks about every 55 ms: it runs any
 * pending level or menu load, then repaints and waits for the paint. paint picks what to draw from
 * the shared static screenState: 7 startup splash, 3 logos, 4 sound prompt, 0 menu, 2 pause
 * screen, and otherwise the level (or the in-game menu for the gmenu variant). Key, release and
 * touch input become small integer codes that handleKey routes to the prompt, menu, level or pause
 * screen. Setting loading hands control to loadGame or loadMenu, which free the previous scene's
 * lists, animations and map, build the new ones, and raise loadProgress for the bar that
 * drawTransition draws.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameScreen - The main rendering Canvas for the game.
 * Runs the frame loop, switches between screen states and loads menu and level resources.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Start of the current one-second window for the frame counter; run resets it whenever a full
	 * second has passed.
	 */
	private static long fpsWindowStart;
	private static long frameStart;
	
	/**
	 * Minimum frame time in milliseconds; run yields until this much has elapsed, which caps the
	 * loop near 18 frames a second (1000 / 55).
	 */
	private static long frameDelay = 55L;
	
	public static boolean running = true;
	public static Thread gameThread;
	/**
	 * Frames counted in the current window; it drops to 0 at each one-second boundary instead of
	 * holding the last total.
	 */
	private static int fps;
	/**
	 * While true, run calls a loader each tick, paint draws only the transition, and all input
	 * except the resume key is ignored.
	 */
	public static boolean loading = false;
	/**
	 * Load bar percentage, raised in steps of 4 by advanceProgress and clamped to 100; paint sets
	 * it to 0 on any frame drawn outside a load.
	 */
	public static byte loadProgress = 0;
	/**
	 * Screen selector shared with other classes. Its value when loading is set picks the loader: 1
	 * runs loadGame and any other value runs loadMenu.
	 */
	public static byte screenState = 7;
	public static HeroLevel gameWorld;
	public static Actor sprites;
	public static Actor npcSprites;
	public static Actor effectSprites;
	public static com.action.FrontObjectList frontObjects;
	public static ScriptPanel mission;
	public static com.action.BackgroundRenderer map;
	public static MenuScreen mainMenu;
	/**
	 * MIDP face 32 is monospace, style 0 is plain and size 8 is medium; its glyph width feeds
	 * GameHelper.fontWidth, which the code uses to centre text.
	 */
	public static Font monoFont = Font.getFont(32, 0, 8);
	/**
	 * System face at medium size, set on the Graphics at the start of every paint.
	 */
	static Font fontNormal = Font.getFont(0, 0, 8);
	public static ArchiveStore saveGame;
	/**
	 * Horizontal shift of the foreground strip, recomputed each gameplay frame for the half-speed
	 * layer.
	 */
	public short scrollOffset = 0;
	/**
	 * When true, the next game load reads save record 0 and opens the gmenu variant instead of the
	 * jx map; loadGame clears it after the gmenu path.
	 */
	public static boolean resumeSave = false;
	public static ArchiveStore rankStore;
	public static EffectPlayer effects;
	public Image splashImage;
	public Image splashImage2;
	public MIDACT midlet;
	public boolean paused;
	/**
	 * Side length in pixels of each transition square, from 0 to 16 in steps of 2; 16 means the
	 * screen is fully covered.
	 */
	private byte transitionSize;
	private Random random;
	/**
	 * Index into GameHelper.configValues of the loading tip, always 5, 6 or 7.
	 */
	private byte tipIndex;
	private Image logo1;
	private Image logo2;
	/**
	 * Frame counter used by the splash in paint and then by drawLogo; paint sets it back to 0 when
	 * the splash ends, before drawLogo counts again.
	 */
	private byte logoFrame;

	/**
	 * Sets fixed 240x320 metrics, loads settings and strings, and opens a one-archive save store.
	 * When duanDaiOpen is 1 it also opens the rank store and the effect player. Any exception is
	 * printed and construction still completes, so fields after the failing step stay null.
	 */
	public GameScreen(MIDACT gameMidlet) {
		new GameViewport(8, 15, 240, 320, this);
		paused = false;
		transitionSize = 0;
		random = new Random();
		// Math.abs of nextInt % 3 is 0, 1 or 2, so the first tip index is 5, 6 or 7.
		tipIndex = (byte) (5 + Math.abs(random.nextInt() % 3));

		try {
			GameHelper.canvasWidth = 240;
			GameHelper.canvasHeight = 320;
			midlet = gameMidlet;
			// Width of one sample character in the monospace font; centring code multiplies it by
			// a string's length.
			GameHelper.fontWidth = (byte) monoFont.charWidth('\u5927');
			GameHelper.loadSettings("/im/Creat.dat");
			GameHelper.loadStrings("/im/word.dat");
			saveGame = new ArchiveStore("guaisave");
			saveGame.setArchiveAmount((byte) 1, false);
			if (GameHelper.duanDaiOpen == 1) {
				splashImage = GameHelper.loadStartupImage("/im/duan.dat");
				rankStore = new ArchiveStore("GWLR");
				rankStore.setArchiveAmount((byte) 1, false);
				effects = new EffectPlayer();
				// The two init calls differ only in the ninth argument: 1 when telType is 1,
				// otherwise 0.
				if (GameHelper.telType == 1) {
					effects.init(gameMidlet, GameHelper.gameIndex, GameHelper.phoneName,
							GameHelper.monsterPath + ".smc", GameHelper.monsterPath + ".smt",
							GameHelper.startupCode, GameHelper.platformType, GameHelper.startupValue, 1,
							GameHelper.canvasWidth, GameHelper.canvasHeight);
				} else {
					effects.init(gameMidlet, GameHelper.gameIndex, GameHelper.phoneName,
							GameHelper.monsterPath + ".smc", GameHelper.monsterPath + ".smt",
							GameHelper.startupCode, GameHelper.platformType, GameHelper.startupValue, 0,
							GameHelper.canvasWidth, GameHelper.canvasHeight);
				}

				effects.start(GameHelper.startupCode);
				// If start asks the app to quit, the midlet exits straight from the constructor.
				if (effects.isExitRequested()) {
					gameMidlet.exitApp();
				}
			}
		} catch (Exception e) {
			System.out.println("NewDisAct=" + e.toString());
		}
	}

	/**
	 * Clears to black and steps the active script. It then draws one of three things: the paused
	 * label, the loading transition alone, or the screen chosen by screenState with the transition
	 * overlaid last.
	 */
	public final void paint(Graphics g) {
		g.setFont(fontNormal);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);

		try {
			// This runs before the paused check, so the script still steps on paused frames. It
			// does not step during loads, when mission may be swapped.
			if (mission != null && !loading) {
				mission.script.update();
			}

			String line;
			// Paused frames return before drawTransition, so the grid keeps its current size until
			// play resumes.
			if (paused) {
				line = "\u6682\u505c";
				g.setColor(255, 255, 255);
				// Centring assumes every character is fontWidth wide: x = (240 - length *
				// fontWidth) / 2.
				g.drawString(line,
						(short) ((GameHelper.canvasWidth - line.length() * GameHelper.fontWidth) / 2),
						(short) ((GameHelper.canvasHeight - GameHelper.fontHeight) / 2), 0);
				GameHelper.drawBulletIcons(g, 1);
				return;
			}

			if (loading) {
				drawTransition(g);
				return;
			}

			// Any frame drawn outside a load makes the next load's bar start from 0.
			loadProgress = 0;
			if (screenState == 7) {
				// With duanDaiOpen set, the fill colour is parsed from startupStrings 5, 6 and 7
				// as red, green and blue.
				if (GameHelper.duanDaiOpen == 1) {
					g.setColor(Integer.parseInt(GameHelper.startupStrings[5]),
							Integer.parseInt(GameHelper.startupStrings[6]),
							Integer.parseInt(GameHelper.startupStrings[7]));
				} else {
					g.setColor(255, 255, 255);
				}

				g.fillRect(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);
				if (GameHelper.duanDaiOpen == 1) {
					g.drawImage(splashImage,
							(GameHelper.canvasWidth - splashImage.getWidth()) / 2,
							(GameHelper.canvasHeight - splashImage.getHeight()) / 2, 0);
				} else if (logoFrame < 23) {
					if (splashImage == null) {
						splashImage = Image.createImage("/im/logo3.png");
					}

					g.drawImage(splashImage,
							(GameHelper.canvasWidth - splashImage.getWidth()) / 2,
							(GameHelper.canvasHeight - splashImage.getHeight()) / 2, 0);
				} else {
					if (splashImage2 == null) {
						splashImage2 = Image.createImage("/im/logo4.png");
					}

					g.drawImage(splashImage2,
							(GameHelper.canvasWidth - splashImage2.getWidth()) / 2,
							(GameHelper.canvasHeight - splashImage2.getHeight()) / 2, 0);
				}

				// After 46 frames, about 2.5 s at 55 ms a frame, both images are dropped and state
				// 3 starts with logoFrame back at 0.
				++logoFrame;
				if (logoFrame > 45) {
					splashImage = null;
					splashImage2 = null;
					logoFrame = 0;
					screenState = 3;
				}
			} else if (screenState == 3) {
				drawLogo(g);
			} else if (screenState == 4) {
				drawSoundPrompt(g);
			} else if (screenState == 0) {
				// The menu is painted first. In its splash state, the level scene is drawn over
				// it, with a coloured band from y 35 to 200 behind the sprites.
				mainMenu.paint(g);
				if (MenuScreen.currentState == MenuScreen.STATE_SPLASH) {
					com.action.BackgroundRenderer.drawBackground(g);
					g.setColor(14325529);
					g.fillRect(0, 35, GameHelper.canvasWidth, 165);
					sprites.draw(g);
					npcSprites.draw(g);
					gameWorld.draw(g);
					effectSprites.draw(g);
					frontObjects.draw(g);
				}

			} else if (GameHelper.musicVariant.equals("gmenu")) {
				gameWorld.handleKeyPress();
				gameWorld.paintMenu(g);
				if (gameWorld.messageIndex != -1) {
					gameWorld.drawMessage(g);
				}
			} else if (screenState == 2) {
				// The background image is drawn twice, side by side, to span the screen width.
				g.drawImage(gameWorld.backgroundImage, 0, 0, 0);
				g.drawImage(gameWorld.backgroundImage, gameWorld.backgroundImage.getWidth(), 0, 0);
				com.action.BackgroundRenderer.drawBackground(g);
				gameWorld.drawPause(g);
				gameWorld.handleKeyPress();
			} else {
				g.drawImage(gameWorld.backgroundImage, 0, 0, 0);
				g.drawImage(gameWorld.backgroundImage, gameWorld.backgroundImage.getWidth(), 0, 0);
				// The camera scroll advances only while no shop is open. With a shop open, the map
				// is drawn still and the method returns early, skipping the transition overlay.
				if (gameWorld.shopState == -1) {
					com.action.BackgroundRenderer.applyScroll();
				}

				com.action.BackgroundRenderer.drawBackground(g);
				if (gameWorld.shopState != -1) {
					gameWorld.handleKeyPress();
					gameWorld.drawShop(g);
					return;
				}

				// Only a grabbed NPC of type 305 is committed, and this happens before any list is
				// drawn.
				if (gameWorld.grabbedIndex != -1
						&& npcSprites.getType(gameWorld.grabbedIndex) == 305) {
					npcSprites.commit(gameWorld.grabbedIndex);
				}

				// Draw order sets depth: sprites, NPCs, gameWorld, effects, then front objects.
				// handleKeyPress runs just before gameWorld.draw, so that draw sees this frame's
				// key state.
				sprites.draw(g);
				npcSprites.draw(g);
				gameWorld.handleKeyPress();
				gameWorld.draw(g);
				effectSprites.draw(g);
				frontObjects.draw(g);
				// Only the lv1, lv2, lv3 and b1 variants draw the foreground strip.
				if (GameHelper.musicVariant.equals("lv1") || GameHelper.musicVariant.equals("lv2")
						|| GameHelper.musicVariant.equals("lv3") || GameHelper.musicVariant.equals("b1")) {
					// foreground layer scrolls at half the camera speed
					int tileCount = GameHelper.canvasWidth / gameWorld.levelImage.getWidth() + 2;
					// Java % keeps the dividend's sign. With image width 100 and cameraX 250: -250
					// % 200 = -50, and halving gives -25. For non-negative cameraX the offset
					// stays between -(width - 1) and 0, and 240 / 100 + 2 = 4 copies cover the
					// screen beyond that shift.
					scrollOffset = (short) (-com.action.BackgroundRenderer.cameraX()
							% (gameWorld.levelImage.getWidth() * 2) / 2);

					for (int i = 0; i < tileCount; ++i) {
						// Copies sit at i * width + offset and follow the camera vertically at
						// full speed.
						g.drawImage(gameWorld.levelImage,
								gameWorld.levelImage.getWidth() * i + scrollOffset,
								-com.action.BackgroundRenderer.cameraY(), 0);
					}
				}

				gameWorld.drawStatusBar(g);
				// Status bar, script panel and message box are drawn in that order, so messages
				// end up on top.
				if (mission.showing) {
					mission.paint(g);
				}

				if (gameWorld.messageIndex != -1) {
					gameWorld.drawMessage(g);
				}
			}

			// The transition is drawn last so its grid covers everything; afterwards the clip is
			// set back to the whole canvas.
			drawTransition(g);
			g.setClip(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("paint:" + e.toString());
		}
	}

	/**
	 * Starts at most one game thread; calling again while gameThread is set does nothing.
	 */
	public final void startThread() {
		try {
			if (gameThread == null) {
				gameThread = new Thread(this);
				running = true;
				gameThread.start();
			}
		} catch (Exception e) {
			System.out.println("start:" + e.toString());
		}

	}

	/**
	 * Each tick runs any pending load, repaints and waits for the paint via serviceRepaints, then
	 * yields until frameDelay has passed since the tick began. loadGame returns at once until the
	 * transition reaches 16, so a game load spans several ticks.
	 */
	public final void run() {
		fpsWindowStart = System.currentTimeMillis();

		while (running) {
			frameStart = System.currentTimeMillis();
			if (loading) {
				// State 1 means a game load; every other state loads the menu.
				if (screenState == 1) {
					loadGame();
				} else {
					loadMenu();
				}
			}

			this.repaint();
			this.serviceRepaints();

			// A frame that runs longer than frameDelay lets the next tick start at once; no time
			// is made up.
			while (System.currentTimeMillis() - frameStart < frameDelay) {
				Thread.yield();
			}

			// Once a second has passed, fps goes back to 0; otherwise it counts this frame.
			if (System.currentTimeMillis() - fpsWindowStart >= 1000L) {
				fps = 0;
				fpsWindowStart = System.currentTimeMillis();
			} else {
				++fps;
			}
		}

	}

	/**
	 * Digit keys 48 to 57 ('0' to '9'), '#' (35), '*' (42) and the two soft keys keep their raw
	 * codes. Every other key becomes its MIDP game action: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
	 */
	public final int mapKey(int keyCode) {
		return keyCode != 48 && keyCode != 49 && keyCode != 50 && keyCode != 51 && keyCode != 52
				&& keyCode != 53 && keyCode != 54 && keyCode != 55 && keyCode != 56
				&& keyCode != 57 && keyCode != 35 && keyCode != 42 && keyCode != GameHelper.leftKey
				&& keyCode != GameHelper.rightKey ? this.getGameAction(keyCode) : keyCode;
	}

	/**
	 * While paused, only the resume soft key acts: left for telType 0 or 2, right for telType 1.
	 * It restarts music unless a load is running. Otherwise the action is filtered to the listed
	 * codes and passed to handleKey; anything else, such as '#' (35), arrives as 0.
	 */
	public final void keyPressed(int keyCode) {
		int action = this.mapKey(keyCode);
		byte mapped;
		if (paused) {
			if (action == GameHelper.leftKey && (GameHelper.telType == 0 || GameHelper.telType == 2)
					|| action == GameHelper.rightKey && GameHelper.telType == 1) {
				paused = false;
				if (!loading) {
					GameHelper.playMusic();
				}
			}

		} else if (!loading) {
			mapped = 0;
			if (action == 1) {
				mapped = 1;
			} else if (action == 6) {
				mapped = 6;
			} else if (action == 2) {
				mapped = 2;
			} else if (action == 5) {
				mapped = 5;
			} else if (action == 8) {
				mapped = 8;
			} else if (action == GameHelper.leftKey) {
				mapped = GameHelper.leftKey;
			} else if (action == GameHelper.rightKey) {
				mapped = GameHelper.rightKey;
			} else if (action == 48) {
				mapped = 48;
			} else if (action == 49) {
				mapped = 49;
			} else if (action == 50) {
				mapped = 50;
			} else if (action == 51) {
				mapped = 51;
			} else if (action == 52) {
				mapped = 52;
			} else if (action == 53) {
				mapped = 53;
			} else if (action == 54) {
				mapped = 54;
			} else if (action == 55) {
				mapped = 55;
			} else if (action == 56) {
				mapped = 56;
			} else if (action == 57) {
				mapped = 57;
			} else if (action == 42) {
				mapped = 42;
			}

			this.handleKey(mapped);
		}
	}

	/**
	 * Releases map to codes 10 to 14, separate from the press codes. Up or 2 gives 12, down or 8
	 * gives 13, left or 4 gives 10, right or 6 gives 11, and fire or 5 gives 14; anything else
	 * gives 0. The code is sent to gameWorld in every screen state, not only gameplay.
	 */
	protected final void keyReleased(int keyCode) {
		int action = this.mapKey(keyCode);
		int mapped = 0;
		if (!loading) {
			if (action == 1 || action == 50) {
				mapped = 12;
			} else if (action == 6 || action == 56) {
				mapped = 13;
			} else if (action == 2 || action == 52) {
				mapped = 10;
			} else if (action == 5 || action == 54) {
				mapped = 11;
			} else if (action == 8 || action == 53) {
				mapped = 14;
			}

			if (gameWorld != null) {
				gameWorld.setKeyState(mapped);
			}

		}
	}

	/**
	 * Turns a touch into a key code. In gameplay without the puzzle, four strips in the bottom 20
	 * pixels act as keys 49, 51, 55 and 57. On a 240-wide screen these cover x 21 to 44, 137 to
	 * 155, 165 to 183 and 193 to 211.
	 */
	protected final void pointerPressed(int x, int y) {
		byte mapped = 0;
		if (screenState == 1) {
			if (!gameWorld.puzzleActive) {
				if (x > 20 && y > GameHelper.canvasHeight - 20 && x < 45) {
					mapped = 49;
				} else if (x > GameHelper.canvasWidth - 104 && y > GameHelper.canvasHeight - 20
						&& x < GameHelper.canvasWidth - 84) {
					mapped = 51;
				} else if (x > GameHelper.canvasWidth - 76 && y > GameHelper.canvasHeight - 20
						&& x < GameHelper.canvasWidth - 56) {
					mapped = 55;
				} else if (x > GameHelper.canvasWidth - 48 && y > GameHelper.canvasHeight - 20
						&& x < GameHelper.canvasWidth - 28) {
					mapped = 57;
				}
			} else {
				int w = gameWorld.catchImage.getWidth();
				int h = gameWorld.catchImage.getHeight();
			}
		}

		// soft key areas in the bottom corners
		if (y > GameHelper.canvasHeight - 15 && x < 20) {
			// The corner checks run after the strips and overwrite their result. The bottom-left
			// corner is 15 pixels high and the bottom-right 20. Left and right soft keys swap when
			// telType is 1, as in the resume rule.
			if (GameHelper.telType == 1) {
				mapped = GameHelper.rightKey;
			} else {
				mapped = GameHelper.leftKey;
			}
		} else if (x > GameHelper.canvasWidth - 20 && y > GameHelper.canvasHeight - 20) {
			if (GameHelper.telType == 1) {
				mapped = GameHelper.leftKey;
			} else {
				mapped = GameHelper.rightKey;
			}
		}

		// Called even when nothing was hit, so handleKey receives 0.
		this.handleKey(mapped);
	}

	/**
	 * Routes a key code by state: the resume check while paused, the sound choice in state 4, then
	 * gameplay, pause screen or menu. During loads every key is dropped.
	 */
	private void handleKey(int key) {
		if (paused) {
			if (key == GameHelper.leftKey && (GameHelper.telType == 0 || GameHelper.telType == 2)
					|| key == GameHelper.rightKey && GameHelper.telType == 1) {
				paused = false;
				if (!loading) {
					GameHelper.playMusic();
				}
			}

		} else if (!loading) {
			if (screenState == 4) {
				if (key == GameHelper.leftKey) {
					GameHelper.musicEnabled = true;
				} else if (key == GameHelper.rightKey) {
					GameHelper.musicEnabled = false;
				}

				// Either soft key answers the prompt. Switching to state 0 with loading set makes
				// run call loadMenu on the next tick.
				if (key == GameHelper.leftKey || key == GameHelper.rightKey) {
					screenState = 0;
					loading = true;
				}

			} else if (screenState == 1) {
				gameWorld.setKeyState(key);
			} else if (screenState == 2) {
				gameWorld.handlePauseKey(key);
			} else if (screenState == 0) {
				mainMenu.handleKey(key, this.midlet);
			}

		}
	}

	/**
	 * Runs in stages on the game thread. Coming from the menu, it frees every menu object. Between
	 * levels, it only resets the lists. From scratch, it loads tables, 29 animations, sprite lists
	 * and the map. It then either opens the gmenu in-game menu with a save read or write, or loads
	 * the variant's map and starts the level.
	 */
	private void loadGame() {
		try {
			// wait until the transition has fully covered the screen
			if (transitionSize < 16) {
				// Nothing is freed until the grid reaches 16; each tick just repaints so
				// drawTransition can grow the squares.
				this.repaint();
			} else {
				GameHelper.stopMusic();
				loadProgress = 0;
				this.advanceProgress();
				// A non-null mainMenu means the menu scene is live. All of it is released and
				// gameWorld is set to null, so the full load below runs.
				if (mainMenu != null) {
					mission.dispose();
					this.advanceProgress();
					mission = null;
					mainMenu.release();
					this.advanceProgress();
					mainMenu = null;
					sprites.release();
					this.advanceProgress();
					npcSprites.release();
					this.advanceProgress();
					effectSprites.release();
					this.advanceProgress();
					frontObjects.release();
					this.advanceProgress();
					com.action.BackgroundRenderer.release(true);
					this.advanceProgress();
					gameWorld.release();
					gameWorld.releaseImages();
					gameWorld = null;
					sprites = null;
					npcSprites = null;
					effectSprites = null;
					frontObjects = null;
					map = null;
					com.action.AnimationManager.release(true);
					this.advanceProgress();
				}

				// A surviving gameWorld means a load between levels. The lists are reset, map and
				// animations are released with false instead of true, and the full load is
				// skipped.
				if (gameWorld != null) {
					sprites.reset();
					this.advanceProgress();
					npcSprites.reset();
					this.advanceProgress();
					effectSprites.reset();
					this.advanceProgress();
					frontObjects.reset();
					this.advanceProgress();
					com.action.BackgroundRenderer.release(false);
					this.advanceProgress();
					com.action.AnimationManager.release(false);
					this.advanceProgress();
					if (GameHelper.musicVariant.equals("gmenu")) {
						gameWorld.releaseMenuImages();
					}

					this.advanceProgress();
				} else {
					// A fresh load starts on the jx map, unless a save is being resumed, which
					// goes to the gmenu variant.
					if (!resumeSave) {
						GameHelper.musicVariant = "jx";
					} else {
						GameHelper.musicVariant = "gmenu";
					}

					this.advanceProgress();
					GameHelper.loadTable("/im/goods.dat");
					this.advanceProgress();
					System.out.println("goods.dat");
					mission = new ScriptPanel("mission");
					this.advanceProgress();
					System.out.println("mission");
					// Twenty-nine animation loads follow, filling indices 0 to 28, the same count
					// as init's second argument; each index is paired with a short id.
					com.action.AnimationManager.init(50, 29);
					this.advanceProgress();
					System.out.println("newAnimationt");
					com.action.AnimationManager.load((short) 0, "hero", 0);
					this.advanceProgress();
					System.out.println("hero");
					com.action.AnimationManager.load((short) 100, "txaida", 1);
					this.advanceProgress();
					System.out.println("txaida");
					com.action.AnimationManager.load((short) 101, "txyun", 2);
					this.advanceProgress();
					System.out.println("txyun");
					com.action.AnimationManager.load((short) 102, "txsiwang", 3);
					this.advanceProgress();
					System.out.println("txsiwang");
					com.action.AnimationManager.load((short) 103, "txdaizi", 4);
					this.advanceProgress();
					System.out.println("txdaozi");
					com.action.AnimationManager.load((short) 104, "txqiguai", 5);
					this.advanceProgress();
					System.out.println("txqiguai");
					com.action.AnimationManager.load((short) 305, "dawugui", 6);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 50, "daizi", 7);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 427, "paodanzidan", 8);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 420, "txpao", 9);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 106, "txbao", 10);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 421, "huazidan", 11);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 422, "futou", 12);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 423, "txyuncai", 13);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 424, "txjingleiniao", 14);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 425, "txziyouniao", 15);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 301, "xx", 16);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 52, "tishi", 17);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 110, "number", 18);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 111, "number1", 19);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 112, "ad", 20);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 113, "luobing", 21);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 428, "zyzidan", 22);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 429, "pxzidan", 23);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 115, "kapian", 24);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 501, "txboss", 25);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 307, "jingleiniao", 26);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 116, "shiqu", 27);
					this.advanceProgress();
					com.action.AnimationManager.load((short) 117, "shuipao", 28);
					this.advanceProgress();
					com.action.BackgroundRenderer.loadExp("guaiwu.exp");
					this.advanceProgress();
					// Capacities are 40, 80, 40 and 30, with list ids 0 to 3; the menu scene uses
					// smaller lists.
					sprites = new Actor(true);
					sprites.init(40, (byte) 0);
					this.advanceProgress();
					npcSprites = new Actor(true);
					npcSprites.init(80, (byte) 1);
					this.advanceProgress();
					frontObjects = new com.action.FrontObjectList(false);
					frontObjects.init(40, (byte) 2);
					this.advanceProgress();
					effectSprites = new Actor(true);
					this.advanceProgress();
					effectSprites.init(30, (byte) 3);
					this.advanceProgress();
					map = new com.action.BackgroundRenderer(GameHelper.canvasWidth, GameHelper.canvasHeight, 16, true);
					this.advanceProgress();
				}

				if (GameHelper.musicVariant.equals("gmenu")) {
					if (gameWorld == null) {
						gameWorld = new HeroLevel(this);
					}

					this.advanceProgress();
					gameWorld.loadMenuImages();
					this.advanceProgress();
					// Entering gmenu without resume writes the encoded state to save record 0 and
					// shows configValues[2] if the write succeeds. Resuming reads record 0 and
					// decodes it instead.
					if (!resumeSave) {
						if (saveGame.setArchiveRecordByte(GameHelper.encodeSaveData(), (byte) 0)) {
							gameWorld.showMessage(0, GameHelper.configValues[2]);
						}
					} else {
						byte[] content = saveGame.getArchiveRecordByte((byte) 0, (short) 200);
						GameHelper.decodeSaveData(content);
					}

					// Cleared so the next gmenu entry saves instead of loading again.
					resumeSave = false;
				} else {
					com.action.BackgroundRenderer.loadMap(GameHelper.musicVariant + ".map");
					this.advanceProgress();
					com.action.BackgroundRenderer.attachSprites(null, sprites, npcSprites, frontObjects);
					this.advanceProgress();
					// When the level object is new, the mission panel is released and dropped;
					// only the jx variant then gets a teacher panel in its place.
					if (gameWorld == null) {
						gameWorld = new HeroLevel(this);
						this.advanceProgress();
						mission.script.release();
						mission = null;
					}

					if (GameHelper.musicVariant.equals("jx")) {
						mission = new ScriptPanel("teacher");
					}

					// The bar is forced full and repainted before initLevel, which runs while the
					// grid still covers the screen.
					loadProgress = 100;
					this.repaint();
					gameWorld.initLevel();
				}

				// Clearing loading lets drawTransition shrink the grid and re-enables input; music
				// resumes only if not paused.
				loading = false;
				if (!paused) {
					GameHelper.playMusic();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("LoadGame:" + e.toString());
			// Clearing loading on failure keeps run from retrying the load every tick.
			loading = false;
		}
	}

	/**
	 * Adds 4 and clamps at 100. The value is at most 100 before the add, so 104 still fits in a
	 * byte, and loaders that call this more than 25 times simply stay at 100.
	 */
	public final void advanceProgress() {
		loadProgress = (byte) (loadProgress + 4);
		if (loadProgress > 100) {
			loadProgress = 100;
		}

		this.repaint();
	}

	/**
	 * Runs in one pass, without waiting for the grid to cover the screen. If a level exists, it
	 * frees the level's lists, map, script panel and animations. It then builds the menu scene:
	 * six animations (init 15, 6), small lists and menu.map, with hero and NPCs placed at (0, -30,
	 * 0).
	 */
	public final void loadMenu() {
		try {
			loadProgress = 0;
			this.repaint();
			GameHelper.stopMusic();
			if (gameWorld != null) {
				sprites.release();
				this.advanceProgress();
				npcSprites.release();
				this.advanceProgress();
				effectSprites.release();
				this.advanceProgress();
				frontObjects.release();
				this.advanceProgress();
				com.action.BackgroundRenderer.release(true);
				this.advanceProgress();
				mission.dispose();
				this.advanceProgress();
				sprites = null;
				npcSprites = null;
				effectSprites = null;
				frontObjects = null;
				map = null;
				mission = null;
				com.action.AnimationManager.release(true);
				this.advanceProgress();
			}

			mainMenu = new MenuScreen();
			this.advanceProgress();
			mission = new ScriptPanel("menu");
			this.advanceProgress();
			com.action.AnimationManager.init(15, 6);
			this.advanceProgress();
			com.action.AnimationManager.load((short) 0, "hero", 0);
			this.advanceProgress();
			com.action.AnimationManager.load((short) 100, "txaida", 1);
			this.advanceProgress();
			com.action.AnimationManager.load((short) 102, "txsiwang", 2);
			this.advanceProgress();
			com.action.AnimationManager.load((short) 112, "ad", 3);
			this.advanceProgress();
			com.action.AnimationManager.load((short) 114, "txmenu", 4);
			this.advanceProgress();
			com.action.AnimationManager.load((short) 501, "txboss", 5);
			this.advanceProgress();
			com.action.BackgroundRenderer.loadExp("guaiwu.exp");
			this.advanceProgress();
			sprites = new Actor(true);
			sprites.init(5, (byte) 0);
			this.advanceProgress();
			System.out.println("newSpriteList");
			npcSprites = new Actor(true);
			npcSprites.init(20, (byte) 1);
			this.advanceProgress();
			System.out.println("set Npc");
			frontObjects = new com.action.FrontObjectList(false);
			System.out.println("new FrontObject");
			frontObjects.init(5, (byte) 2);
			this.advanceProgress();
			System.out.println("set FrontObject");
			effectSprites = new Actor(true);
			this.advanceProgress();
			System.out.println("new texiao");
			effectSprites.init(10, (byte) 5);
			this.advanceProgress();
			System.out.println("set texiao");
			map = new com.action.BackgroundRenderer(GameHelper.canvasWidth, GameHelper.canvasHeight, 16, true);
			this.advanceProgress();
			System.out.println("new map");
			this.advanceProgress();
			System.out.println("load Exp");
			com.action.BackgroundRenderer.loadMap("menu.map");
			this.advanceProgress();
			System.out.println("loadmap");
			com.action.BackgroundRenderer.attachSprites(null, sprites, npcSprites, frontObjects);
			this.advanceProgress();
			gameWorld = new HeroLevel(this);
			System.out.println("NewHero");
			gameWorld.setPosition(0, -30, 0);
			System.out.println("SetHero");
			gameWorld.initLevel();
			npcSprites.setPosition(0, -30, 0);
			System.out.println("SetNpc");
			loadProgress = 100;
			this.repaint();
			// In the menu splash state, the menu script is queued to run.
			if (MenuScreen.currentState == MenuScreen.STATE_SPLASH) {
				mission.script.addScriptByName("menu");
			}

			loading = false;
			System.out.println("LoadOk");
			if (!paused) {
				GameHelper.playMusic();
			}

		} catch (Exception e) {
			System.out.println("LoadMenu=" + e.toString());
			loading = false;
		}
	}

	/**
	 * Nothing resumes here; paused stays set until the resume soft key is pressed.
	 */
	protected final void showNotify() {
	}

	/**
	 * If the canvas is hidden while no shop is open, music stops, gameplay key state is cleared
	 * and paused is set. With a shop open, nothing changes.
	 */
	protected final void hideNotify() {
		if (gameWorld == null || gameWorld.shopState == -1) {
			GameHelper.stopMusic();
			if (screenState == 1 && gameWorld != null) {
				gameWorld.clearKeys();
			}

			paused = true;
		}
	}

	/** Grows or shrinks the black tile grid used as loading transition and draws the loading screen. */
	private void drawTransition(Graphics g) {
		// The clip is reset first, so earlier drawing cannot cut off the grid or text.
		g.setClip(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);
		// Grows by 2 pixels a frame while loading, so full cover takes 8 frames; the menu splash
		// state jumps straight to 16. Once loading ends, it shrinks by 2 a frame.
		if (loading && transitionSize < 16) {
			transitionSize = (byte) (transitionSize + 2);
			if (MenuScreen.currentState == MenuScreen.STATE_SPLASH) {
				transitionSize = 16;
			}
		} else if (!loading && transitionSize > 0) {
			transitionSize = (byte) (transitionSize - 2);
		}

		if (transitionSize != 0) {
			// One extra column and row cover any remainder: 240 / 16 + 1 = 16 columns and 320 / 16
			// + 1 = 21 rows.
			int w = GameHelper.canvasWidth / 16 + 1;
			int h = GameHelper.canvasHeight / 16 + 1;

			int y;
			for (y = 0; y < h; ++y) {
				for (int i = 0; i < w; ++i) {
					g.setColor(0, 0, 0);
					// Each square is centred in its 16-pixel cell; size 6 gives an offset of (16 -
					// 6) / 2 = 5.
					g.fillRect(i * 16 + (16 - transitionSize) / 2, y * 16 + (16 - transitionSize) / 2, transitionSize, transitionSize);
				}
			}

			// Text and bar appear only at full cover: title configValues[4] centred at y 5, the
			// tip wrapped below it, and a 2-pixel bar 20 pixels above the bottom.
			if (transitionSize == 16) {
				g.setColor(255, 255, 255);
				// The loop variable y is reused here as the title's x position.
				y = (GameHelper.canvasWidth - (GameHelper.fontWidth * GameHelper.configValues[4].length()))
						/ 2;
				g.drawString(GameHelper.configValues[4], y, 5, 0);
				GameHelper.drawWrappedText(g, GameHelper.configValues[tipIndex], 10,
						10 + GameHelper.fontHeight, GameHelper.canvasWidth - 20,
						GameHelper.canvasHeight - 35 - GameHelper.fontHeight, 1, false);
				g.setColor(15726309);
				g.fillRect(0, GameHelper.canvasHeight - 20, GameHelper.canvasWidth, 2);
				g.setColor(5831185);
				if (loadProgress > 100) {
					loadProgress = 100;
				}

				// Bar width is canvasWidth * loadProgress / 100, so 48 percent on 240 pixels gives
				// 115.
				g.fillRect(0, GameHelper.canvasHeight - 20, GameHelper.canvasWidth * loadProgress / 100,
						2);
			} else {
				// While the grid is still growing the tip is re-rolled every frame, so the one
				// picked on the last partial frame is the one shown at full cover.
				tipIndex = (byte) (5 + Math.abs(random.nextInt() % 3));
			}

		}
	}

	/**
	 * Loads both logos on first use and draws logo1 above logo2 with a 10-pixel gap. logoFrame
	 * counts on from 0, and once it passes 40 the sound prompt takes over.
	 */
	private void drawLogo(Graphics g) {
		if (logo1 == null) {
			try {
				logo1 = Image.createImage("/im/logo1.png");
				logo2 = Image.createImage("/im/logo2.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		++logoFrame;
		if (logoFrame > 40) {
			screenState = 4;
		}

		int logoX = (GameHelper.canvasWidth - logo1.getWidth()) / 2;
		// The height used for vertical centring is logo1 + logo2 + 15.
		int logoY = (GameHelper.canvasHeight - logo1.getHeight() - logo2.getHeight() - 15) / 2;
		g.drawImage(logo1, logoX, logoY, 0);
		g.drawImage(logo2, (GameHelper.canvasWidth - logo2.getWidth()) / 2,
				logoY + logo1.getHeight() + 10, 0);
	}

	/**
	 * Drops the logo images, then shows the centred prompt and the soft key icons; handleKey reads
	 * the answer in state 4.
	 */
	private void drawSoundPrompt(Graphics g) {
		if (logo1 != null) {
			logo1 = null;
			logo2 = null;
		}

		g.setColor(255, 255, 255);
		String prompt = "开启声音？";
		g.drawString(prompt,
				(short) ((GameHelper.canvasWidth - prompt.length() * GameHelper.fontWidth) / 2),
				(short) ((GameHelper.canvasHeight - GameHelper.fontHeight) / 2), 0);
		GameHelper.drawBulletIcons(g, 3);
	}
}
