/*
 * Runs the player hero of a side-scrolling level as entry 0 of this sprite group. The same group
 * also drives the hub menu, the catch puzzle, the status bar, the pause menu, the in-game shop and
 * the death screen. Key events set held flags through setKeyState, and handleKeyPress turns those
 * flags and the last keyCode into action changes, mount controls, item use and menu moves. Each
 * frame, update keeps the hero on a mount, scrolls the camera, commits movement, resolves tile
 * collisions and tracks falls, bubbles and respawns. Entries other than 0 are removed once they
 * leave the screen ahead of them, and the latest visible one is remembered in shotIndex. State is
 * shared through static fields on GameScreen and GameHelper, above all GameHelper.musicVariant,
 * which names the current level and picks its start point, images and rules.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import com.action.BackgroundRenderer;
import com.action.SpriteGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroLevel extends SpriteGroup
{
    /**
     * Held flags for the four directions and the action key: 0 means pressed and still held, -1
     * means released. update adds 1 to actionHeld each frame while it is not -1, so its value
     * counts the frames the action key has been held. A ride on mount type 301 reads that count
     * and picks action 11 once it is above 30.
     */
    private byte leftHeld = -1;
    private byte rightHeld = -1;
    private byte upHeld = -1;
    private byte downHeld = -1;
    private byte actionHeld = -1;
    /**
     * Last raw key event code stored by setKeyState. handleKeyPress sets it back to 0 before
     * returning on its normal path, so each event is acted on once.
     */
    private byte keyCode = 0;
    /**
     * Set from outside this group. Any value other than -1 stops updateWithMap from switching a
     * grounded hero into the fall state when no floor is found below.
     */
    public short platform = -1;
    public short touchedObject = -1;
    /**
     * Action ids for entry 0, passed to setAction and compared with getState(0). Ids 0 to 4 are
     * the grounded states, tested as getState(0) < 5. Ids 21 to 24 form the swim family, tested as
     * > 20 and < 25 or as >= 21 and <= 24.
     */
    private byte stateIdleA = 0;
    private byte stateIdleB = 1;
    private byte stateIdleC = 2;
    private byte stateWalkB = 3;
    public byte stateWalk = 4;
    private byte stateJump = 5;
    private byte stateFall = 6;
    private byte stateDoubleJump = 7;
    private byte stateJumpFall = 8;
    private byte stateHang = 9;
    private byte stateHangMove = 10;
    private byte stateHangJump = 11;
    public byte statePush = 12;
    private byte stateAttack = 13;
    private byte stateComboAttack = 14;
    private byte stateAirAttack = 15;
    public byte actionCatch = 16;
    public byte stateRide = 17;
    private byte stateHangDrop = 18;
    private byte stateHurt = 19;
    public byte stateStand = 20;
    public byte stateSwim = 21;
    public byte stateSwimUp = 22;
    public byte stateSwimDown = 23;
    public byte stateSwimForward = 24;
    private byte stateLand = 25;
    private byte stateDeath = 27;
    /**
     * Current and maximum energy. The constructor scales maxEnergy by gaugeScale from the stored
     * upgrade record, so gaugeScale 2 gives 600. A potion adds potionHeal, capped at maxEnergy.
     */
    public short energy = 300;
    public short maxEnergy = 300;
    public short moveSpeed = 30;
    public byte potionHeal = 100;
    public int frameCounter = 0;
    /**
     * Index in GameScreen.npcSprites of the mount being ridden, or -1. update sets it back to -1
     * when that entry is hidden or GameHelper.isOverlapping no longer holds for it.
     */
    public short grabbedIndex = -1;
    /**
     * Index in GameScreen.npcSprites of a target the hero can try to catch with the 0 key, or -1.
     * update clears it under the same hidden or not-overlapping test as grabbedIndex.
     */
    public short catchableIndex = -1;
    /**
     * updateWithMap recomputes this each frame outside the swim states. It is true when either
     * side of the body at mid height is on tile 2, and it stops landing and ledge falls from
     * changing the action.
     */
    public boolean inWater = false;
    /**
     * Counts frames spent in the swim states or riding mount 305, from 1 to 100 and then back to
     * 1. It is 0 otherwise, and a new bubble spawns on every multiple of 5.
     */
    public byte bubbleTimer = 0;
    /**
     * Respawn queue of ten rows. Column [0] holds a sprite type, or -1 for a free row. Column [1]
     * is a byte passed as the fourth spawn argument, and [2] and [3] are the spawn position.
     * Column [4] is a frame counter. Column [5] is 0 to respawn into GameScreen.sprites and
     * anything else to respawn into GameScreen.npcSprites.
     */
    public short[][] defeatedEnemies = new short[10][6];
    public Image backgroundImage;
    public Image levelImage;
    public Image headImage;
    public Image backImage;
    public Image catchImage;
    public Image numberImage;
    public Image iconImage;
    public Image mountHeadImage;
    public Image numberFontImage;
    /**
     * Tutorial progress for the "jx" level. It goes up when a mission text with messageMode below
     * 20 closes, and reaching 11 sends the game to the "gmenu" hub.
     */
    public byte teacherStep = 0;
    /**
     * Twelve rows, one per hub slot, indexed as menuSelection * 4 + menuRow. Column 0 holds the
     * slot count. Each slot k uses column 1 + 2k for its icon index in collectibleIcons and column
     * 2 + 2k for a found flag of 0 or 1.
     */
    public byte[][] collectibles = new byte[12][7];
    /**
     * Compared with 30 by the hub. paintMenu draws the extra frame at 30 or more, while
     * handleKeyPress opens the fourth selection only at exactly 30.
     */
    public byte collectedCount = 0;
    /**
     * Item stock: [0] is potions, shown capped at 99. Entries [1] to [3] are the summons for mount
     * types 301, 305 and 307, each capped at 9 when drawn.
     */
    public byte[] itemCounts = new byte[4];
    /**
     * Fall tracking for update. It is set, together with the current Y, on the first airborne
     * frame in a jump or fall state. It is cleared on landing or on entering the swim states.
     */
    private boolean jumpStarted = false;
    private short jumpStartY = 0;
    /**
     * Radius of the black circle drawn over the screen after death. It grows by 10 per status-bar
     * paint, and the retry choice accepts input only once the radius reaches the canvas width or
     * height.
     */
    private short deathRadius = 0;
    /**
     * Index of the latest visible entry other than the hero, or -1. Mount 307 may fire only while
     * this is -1 or that entry is hidden, which allows one at a time.
     */
    public short shotIndex = -1;
    /**
     * -1 when no message is shown. messageTimer counts paints up to 60, and a messageLines value
     * of 0 means the text has not yet been measured.
     */
    public byte messageIndex = -1;
    private byte messageTimer = 0;
    private String messageText;
    private byte messageLines = 0;
    /**
     * Catch puzzle state. puzzleGrid[round][cell] is 0 for an unlit cell, 1 for a cell to press
     * and 2 for one already pressed. Round 0 needs 3 presses and round 1 needs 6, and puzzleTimer
     * ends the attempt after 100 paints.
     */
    public boolean puzzleActive = false;
    public byte puzzleMoves = 0;
    private byte puzzleRound = 0;
    public short puzzleTimer = 0;
    private byte[][] puzzleGrid = new byte[2][9];
    /**
     * 0 while idle. Once it is set elsewhere, update counts it up each frame and returns to the
     * hub past 50, except in the "boss" level. While it is non-zero it also blocks the pause key.
     */
    public byte bossDefeatTimer = 0;
    private Image menuBackground;
    private Image menuFrame;
    private Image packImage;
    private Image selectImage;
    private Image arrowImage;
    private Image collectibleIcons;
    private Image gridIcon;
    /**
     * menuSelection is the hub chapter, 0 to 2, or 3 for the final boss. menuMode 0 browses
     * chapters and 1 shows the level panel. menuRow picks a level from 0 to 2, or the boss row 3.
     */
    public byte menuSelection = 0;
    private byte menuMode = 0;
    public byte menuRow = 0;
    private byte menuCounter = 0;
    private byte menuBlink = 0;
    /**
     * Marquee position in pixels for the hub's scrolling text. It is reset to 0 once the text has
     * fully crossed the screen.
     */
    private short scrollOffset = 0;
    /**
     * 0 retries the level and 1 returns to the main menu. It is held at 0 while the death circle
     * grows.
     */
    private byte deathChoice = 0;
    Random random = new Random();
    /**
     * 0 while the hero can be hurt. takeDamage sets it to 1, and update counts it up to 50 before
     * resetting it, which gives about 50 frames of immunity.
     */
    private byte hurtCooldown = 0;
    /**
     * Vertical offset of the status panel. It drops to -56 in steps of 8 while riding, so the
     * mount panel slides in, and climbs back to 0 afterwards.
     */
    private byte panelOffsetY = 0;
    private byte iconFrame = 0;
    /**
     * Shake state: shakeTimer counts 16 frames down to 0, and shakeAmount is the current vertical
     * offset magnitude.
     */
    private boolean shakeActive = false;
    private byte shakeAmount = 0;
    private byte shakeTimer = 0;
    /**
     * pauseSubState 0 shows the pause list and 1 shows the paged help text. pauseSelection is the
     * highlighted row.
     */
    public byte pauseSubState = 0;
    public byte pauseSelection = 0;
    private Image pauseItemImage;
    private Image pauseArrowImage;
    private Image loadImage;
    private Image helpImage;
    private Image soundImage;
    private Image quitImage;
    private Image mjImage;
    /**
     * One extra pause row exists when GameHelper.duanDaiOpen is 1. handlePauseKey and drawPause
     * recompute this on every call, and drop the extra row in the "jx" level.
     */
    private byte pauseItemCount = (byte)(3 + GameHelper.duanDaiOpen);
    private byte pauseOffset = 0;
    public byte pauseAnim = 0;
    /**
     * shopState is -1 when the shop is closed and 0 for the item list. State 1 is a description
     * reached from the list, and state 2 is a description opened directly by openShop(6). States 3
     * and 4 are the payment step, entered from 1 and 2 by adding 2.
     */
    public byte shopSelection = 0;
    public byte shopState = -1;
    public byte shopVisible = 0;
    public byte shopMaxItems = 6;
    /**
     * Purchased multipliers of 1, 2 or 4 for maxEnergy and moveSpeed, and hasFeature is 1 once
     * item 6 is bought. All three are read from GameScreen.rankStore at construction and written
     * back after those purchases.
     */
    public byte gaugeScale = 1;
    public byte speedScale = 1;
    public byte hasFeature = 0;
    /**
     * Pixel offset of the shop's scrolling notice. It moves 2 per paint and wraps after the
     * notice's width plus the screen width.
     */
    public short scrollText = 0;
    public byte shopScroll = 0;

    /**
     * Entry 0 is spawned first, so every call in this class that passes index 0, such as getX(0)
     * or setAction(0, ...), refers to the hero.
     */
    public HeroLevel(GameScreen screen) {
        try {
            init(5, (byte)4);
            screen.advanceProgress();
            this.spawn(50, 50, (short)0, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)1);
            screen.advanceProgress();
            // Upgrades are restored only when duanDaiOpen is 1 and the first byte of rank store
            // record 1 is not -1. Record 3 then holds speedScale, gaugeScale and hasFeature in
            // bytes 0 to 2, and it too must not start with -1.
            if (GameHelper.duanDaiOpen == 1 && GameScreen.rankStore.getArchiveRecordByte((byte)0, (short)1)[0] != -1) {
                byte[] vals = GameScreen.rankStore.getArchiveRecordByte((byte)0, (short)3);
                if (vals[0] != -1) {
                    this.hasFeature = (byte)vals[2];
                    this.speedScale = (byte)vals[0];
                    // The base values are set again before multiplying, so the scale applies to 30
                    // and 300. For example, speedScale 4 and gaugeScale 2 give moveSpeed 120 and
                    // maxEnergy 600, with energy filled to the new maximum.
                    this.moveSpeed = 30;
                    this.maxEnergy = 300;
                    this.moveSpeed = (short)(this.speedScale * this.moveSpeed);
                    this.gaugeScale = (byte)vals[1];
                    this.maxEnergy = (short)(this.gaugeScale * this.maxEnergy);
                    this.energy = this.maxEnergy;
                }
            }
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("NewHero=").append(e.toString()).toString());
        }
    }

    /**
     * Drops the references to every image, including the hub images from loadMenuImages, and to
     * the defeatedEnemies table.
     */
    public final void releaseImages() {
        this.backgroundImage = null;
        this.levelImage = null;
        this.headImage = null;
        this.backImage = null;
        this.menuBackground = null;
        this.menuFrame = null;
        this.packImage = null;
        this.gridIcon = null;
        this.selectImage = null;
        this.arrowImage = null;
        this.defeatedEnemies = null;
        this.mountHeadImage = null;
        this.numberFontImage = null;
        this.collectibleIcons = null;
        this.catchImage = null;
        this.numberImage = null;
        this.iconImage = null;
        this.pauseItemImage = null;
        this.pauseArrowImage = null;
        this.loadImage = null;
        this.helpImage = null;
        this.soundImage = null;
        this.quitImage = null;
        this.mjImage = null;
    }

    /**
     * Loads the hub images drawn by paintMenu. An IOException only prints a stack trace, leaving
     * the image that failed and the ones after it unloaded.
     */
    public final void loadMenuImages() {
        try {
            this.menuBackground = Image.createImage("/im/g_menu.png");
            this.menuFrame = Image.createImage("/im/g_menu0.png");
            this.selectImage = Image.createImage("/im/g_select.png");
            this.arrowImage = Image.createImage("/im/p_jian.png");
            this.collectibleIcons = Image.createImage("/im/ljicon.png");
            this.packImage = Image.createImage("/im/pack.png");
            this.gridIcon = Image.createImage("/im/gicon.png");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops only the hub images. The level images loaded by initLevel stay in place.
     */
    public final void releaseMenuImages() {
        this.menuBackground = null;
        this.menuFrame = null;
        this.gridIcon = null;
        this.selectImage = null;
        this.packImage = null;
        this.arrowImage = null;
        this.collectibleIcons = null;
    }

    /**
     * Draws the hub: the scrolling banner, the chapter marker, and, in menuMode 1, the pack panel
     * with four level rows and each row's collectible slots.
     */
    public final void paintMenu(Graphics g) {
        g.drawImage(this.menuBackground, 0, 0, 0);
        // The marquee moves 3 pixels left per paint, starting at the right edge, and restarts
        // after travelling the text width (fontWidth + 1 per character) plus the screen width. For
        // example, 10 characters with fontWidth 11 on a 176-pixel screen reset after 296 pixels.
        if(scrollOffset < GameHelper.configValues[3].length() * (GameHelper.fontWidth + 1) + GameHelper.canvasWidth)
        {
            scrollOffset += 3;
        }
        else
        {
            scrollOffset = 0;
        }
        GameHelper.drawLabel(g, GameHelper.configValues[3], GameHelper.canvasWidth - scrollOffset, 10, 3, true);
        // The frame belongs to the fourth selection, which handleKeyPress offers only when
        // collectedCount is exactly 30.
        if(collectedCount >= 30)
        {
            g.drawImage(menuFrame, 0, 120, 0);
        }
        // Fixed screen positions of the selection marker for the four hub choices. Any other
        // menuSelection value draws no marker.
        if(menuSelection == 3)
        {
            g.drawImage(selectImage, 35, 120, 0);
        } else
        if(menuSelection == 0)
        {
            g.drawImage(selectImage, 26, 69, 0);
        } else
        if(menuSelection == 1)
        {
            g.drawImage(selectImage, 135, 72, 0);
        } else
        if(menuSelection == 2)
        {
            g.drawImage(selectImage, 108, 115, 0);
        }
        // Centres the pack panel. The rows below are laid out relative to its top-left corner and
        // height.
        int left = (GameHelper.canvasWidth - packImage.getWidth()) / 2;
        int top = (GameHelper.canvasHeight - packImage.getHeight()) / 2;
        int packHeight = packImage.getHeight();
        // menuBlink cycles from 0 to 5 while a panel is open.
        if(menuMode > 0)
        {
            if(menuMode == 1)
            {
                g.drawImage(packImage, left, top, 0);
            }
            menuBlink++;
            if(menuBlink > 5)
            {
                menuBlink = 0;
            }
        }
        if(menuMode == 1)
        {
            // The boss row is unlocked once all nine collectibles of the chapter are found
            int bossOpen = 0;
            if((menuSelection == 0 && (collectibles[0][2] + collectibles[0][4] + collectibles[0][6] + collectibles[1][2] + collectibles[1][4] + collectibles[1][6] + collectibles[2][2] + collectibles[2][4] + collectibles[2][6]) == 9) || (menuSelection == 1 && (collectibles[4][2] + collectibles[4][4] + collectibles[4][6] + collectibles[6][2] + collectibles[6][4] + collectibles[6][6] + collectibles[5][2] + collectibles[5][4] + collectibles[5][6]) == 9) || (menuSelection == 2 && (collectibles[8][2] + collectibles[8][4] + collectibles[8][6] + collectibles[9][2] + collectibles[9][4] + collectibles[9][6] + collectibles[10][2] + collectibles[10][4] + collectibles[10][6]) == 9))
            {
                bossOpen = 1;
            }
            // Each row draws a 20x20 framed cell with a 16x16 clip into the gridIcon strip. Rows 0
            // to 2 show frames 0 to 2. Row 3 shows frame 3 while the boss is locked and frame 4
            // once bossOpen is 1, which is an offset of (3 + 1) * 16 = 64 pixels.
            for(int row = 0; row < 4; row++)
            {
                int cellX = (left + 22) + 2;
                // The four 22-pixel rows, 88 pixels in all, are centred vertically inside the pack
                // image.
                int cellY = ((top + (packHeight - 88) / 2) + row * 22) + 1;
                if(row == menuRow)
                {
                    GameHelper.drawRotatedImage(arrowImage, g, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, cellX - 8, cellY + 4, 0);
                }
                g.setColor(3347725);
                g.fillRect(cellX, cellY, 20, 20);
                g.setColor(15584642);
                g.fillRect(cellX + 1, cellY + 1, 18, 18);
                g.setClip(cellX + 2, cellY + 2, 16, 16);
                if(row < 3)
                {
                    g.drawImage(gridIcon, (cellX + 2) - row * 16, cellY + 2, 0);
                } else
                if(bossOpen == 1)
                {
                    g.drawImage(gridIcon, (cellX + 2) - (row + 1) * 16, cellY + 2, 0);
                } else
                {
                    g.drawImage(gridIcon, (cellX + 2) - row * 16, cellY + 2, 0);
                }
                // The clip is reset so the slot boxes that follow are not cut to the cell.
                g.setClip(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);
                // Draws one slot box per collectible of row menuSelection * 4 + row. A found slot
                // shows icon collectibles[r][1 + 2k], with the strip shifted 16 pixels per index,
                // so icon 8 moves the strip 128 pixels left.
                for(int slot = 0; slot < collectibles[menuSelection * 4 + row][0]; slot++)
                {
                    g.setColor(3347725);
                    g.fillRect((cellX + 26) + slot * 20, cellY, 20, 20);
                    g.setColor(15584642);
                    g.fillRect(((cellX + 26) + slot * 20) + 1, cellY + 1, 18, 18);
                    // Column 2 + 2k is the found flag. Unfound slots stay as empty boxes.
                    if(collectibles[menuSelection * 4 + row][1 + slot * 2 + 1] != 0)
                    {
                        g.setClip(((cellX + 26) + slot * 20) + 2, cellY + 2, 16, 16);
                        g.drawImage(collectibleIcons, (((cellX + 26) + slot * 20) + 2) - collectibles[menuSelection * 4 + row][1 + slot * 2] * 16, cellY + 2, 0);
                        g.setClip(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);
                    }
                }
            }
            GameHelper.drawBulletIcons(g, 0);
        }
    }

    /**
     * Places the hero at (tx, ty) in the stand action, facing as given. The camera is placed so
     * the hero sits at a fixed screen spot chosen by canvas size, clamped to the map.
     */
    public final void setStartPosition(int tx, int ty, boolean flipped) {
        try {
            // Camera offsets tuned per screen size
            int camX = tx - 114;
            int camY = ty - 150;
            // Canvas sizes not listed keep the default offsets of 114 and 150. For example, on a
            // 176x208 canvas with tx 76 and ty 325, camX is -22 and clamps to 0, and camY is 211.
            if(GameHelper.canvasHeight == 208)
            {
                camY = ty - 114;
            } else
            if(GameHelper.canvasHeight == 240)
            {
                camY = ty - 122;
            }
            if(GameHelper.canvasWidth == 176)
            {
                camX = tx - 98;
            } else
            if(GameHelper.canvasWidth == 320)
            {
                camX = tx - 150;
            } else
            if(GameHelper.canvasWidth == 208)
            {
                camX = tx - 110;
            }
            // Clamping keeps the view inside the map, so near an edge the hero is drawn away from
            // the usual screen spot.
            if(camX < 0)
            {
                camX = 0;
            } else
            if(camX + BackgroundRenderer.viewWidth() > BackgroundRenderer.mapWidth())
            {
                camX = BackgroundRenderer.mapWidth() - BackgroundRenderer.viewWidth();
            }
            if(camY < 0)
            {
                camY = 0;
            } else
            if(camY + BackgroundRenderer.viewHeight() > BackgroundRenderer.mapHeight())
            {
                camY = BackgroundRenderer.mapHeight() - BackgroundRenderer.viewHeight();
            }
            setPosition(0, tx, ty);
            setFacing(0, flipped);
            BackgroundRenderer.setCamera(camX, camY);
            setAction(0, stateStand, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("SetBeginSpace=").append(e.toString()).toString());
        }
    }

    /**
     * Resets per-level state, loads the level images and places the hero at the start point of the
     * level named by GameHelper.musicVariant. Any exception is logged, and the steps after it are
     * skipped.
     */
    public final void initLevel() {
        try
        {
            // Entering the hub resets the chapter and row selection.
            if(GameHelper.musicVariant.equals("gmenu"))
            {
                System.out.println("biegngmenu");
                menuSelection = 0;
                menuRow = 0;
            }
            // The slot layout is written only while row 0 still has no slot count. The found flags
            // in the even columns are never written here, so progress survives later calls.
            if(collectibles[0][0] == 0)
            {
                collectibles[0][0] = 3;
                collectibles[4][0] = 3;
                collectibles[8][0] = 3;
                collectibles[0][1] = 0;
                collectibles[4][1] = 1;
                collectibles[8][1] = 8;
                collectibles[0][3] = 1;
                collectibles[4][3] = 3;
                collectibles[8][3] = 4;
                collectibles[0][5] = 2;
                collectibles[4][5] = 4;
                collectibles[8][5] = 3;
                collectibles[1][0] = 3;
                collectibles[5][0] = 3;
                collectibles[9][0] = 3;
                collectibles[1][1] = 3;
                collectibles[5][1] = 0;
                collectibles[9][1] = 1;
                collectibles[1][3] = 4;
                collectibles[5][3] = 8;
                collectibles[9][3] = 7;
                collectibles[1][5] = 5;
                collectibles[5][5] = 2;
                collectibles[9][5] = 2;
                collectibles[2][0] = 3;
                collectibles[6][0] = 3;
                collectibles[10][0] = 3;
                collectibles[2][1] = 6;
                collectibles[6][1] = 5;
                collectibles[10][1] = 0;
                collectibles[2][3] = 7;
                collectibles[6][3] = 7;
                collectibles[10][3] = 2;
                collectibles[2][5] = 8;
                collectibles[6][5] = 6;
                collectibles[10][5] = 6;
                // Rows 3, 7 and 11 are the boss rows, each with a single slot showing icon 9.
                collectibles[3][0] = 1;
                collectibles[7][0] = 1;
                collectibles[11][0] = 1;
                collectibles[3][1] = 9;
                collectibles[7][1] = 9;
                collectibles[11][1] = 9;
            }
            // Clears the hub panel, shake, puzzle, boss timer and grab state so none of it carries
            // over between levels.
            menuMode = 0;
            menuCounter = 0;
            menuBlink = 0;
            shakeActive = false;
            puzzleActive = false;
            bossDefeatTimer = 0;
            catchableIndex = -1;
            grabbedIndex = -1;
            setAction(0, stateStand, 0);
            // The hub needs none of the level images. Every other level loads them, with the
            // background picked by its chapter group.
            if(!GameHelper.musicVariant.equals("gmenu"))
            {
                if(GameHelper.musicVariant.equals("jx") || GameHelper.musicVariant.equals("lv1") || GameHelper.musicVariant.equals("lv2") | GameHelper.musicVariant.equals("lv3") || GameHelper.musicVariant.equals("b1") || GameHelper.musicVariant.equals("boss"))
                {
                    backgroundImage = Image.createImage("/im/beijingl1.png");
                } else
                if(GameHelper.musicVariant.equals("lv4") || GameHelper.musicVariant.equals("lv5") | GameHelper.musicVariant.equals("lv6") || GameHelper.musicVariant.equals("b2"))
                {
                    backgroundImage = Image.createImage("/im/l3.png");
                } else
                if(GameHelper.musicVariant.equals("lv7") || GameHelper.musicVariant.equals("lv8") | GameHelper.musicVariant.equals("lv9") || GameHelper.musicVariant.equals("b3"))
                {
                    backgroundImage = Image.createImage("/im/l4.png");
                }
                levelImage = Image.createImage("/im/level12.png");
                headImage = Image.createImage("/im/u_tou.png");
                backImage = Image.createImage("/im/u_back.png");
                catchImage = Image.createImage("/im/zhua.png");
                Image.createImage("/im/zhuaback.png");
                numberImage = Image.createImage("/im/number1.png");
                iconImage = Image.createImage("/im/uiicon.png");
                mountHeadImage = Image.createImage("/im/g_tou.png");
                numberFontImage = Image.createImage("/im/p_number.png");
                pauseItemImage = Image.createImage("/im/m_select.png");
                pauseArrowImage = Image.createImage("/im/m_jian.png");
                loadImage = Image.createImage("/im/m_load.png");
                helpImage = Image.createImage("/im/m_help.png");
                soundImage = Image.createImage("/im/m_sound.png");
                quitImage = Image.createImage("/im/quit.png");
                mjImage = Image.createImage("/im/mj.png");
                arrowImage = Image.createImage("/im/p_jian.png");
            }
            // Marks every respawn row as free.
            for(int i = 0; i < defeatedEnemies.length; i++)
            {
                defeatedEnemies[i][0] = -1;
            }
            // Start coordinates per level, and the "jx" level also starts the first tutorial
            // script. A level name not listed here leaves the hero where it was.
            if(GameHelper.musicVariant.equals("jx"))
            {
                setStartPosition(32, 405, false);
                GameScreen.mission.script.addScriptByName("teacher0");
            } else
            if(GameHelper.musicVariant.equals("lv1"))
            {
                setStartPosition(76, 325, false);
            } else
            if(GameHelper.musicVariant.equals("lv2"))
            {
                setStartPosition(84, 277, false);
            } else
            if(GameHelper.musicVariant.equals("lv3"))
            {
                setStartPosition(73, 709, false);
            } else
            if(GameHelper.musicVariant.equals("b1"))
            {
                setStartPosition(83, 261, false);
            } else
            if(GameHelper.musicVariant.equals("lv4"))
            {
                setStartPosition(86, 501, false);
            } else
            if(GameHelper.musicVariant.equals("lv5"))
            {
                setStartPosition(102, 517, false);
            } else
            if(GameHelper.musicVariant.equals("lv6"))
            {
                setStartPosition(75, 469, false);
            } else
            if(GameHelper.musicVariant.equals("b2"))
            {
                setStartPosition(67, 232, false);
            } else
            if(GameHelper.musicVariant.equals("lv7"))
            {
                setStartPosition(75, 837, false);
            } else
            if(GameHelper.musicVariant.equals("lv8"))
            {
                setStartPosition(95, 821, false);
            } else
            if(GameHelper.musicVariant.equals("lv9"))
            {
                setStartPosition(80, 645, false);
            } else
            if(GameHelper.musicVariant.equals("b3"))
            {
                setStartPosition(67, 245, false);
            } else
            if(GameHelper.musicVariant.equals("boss"))
            {
                setStartPosition(49, 277, false);
            }
            // Closes any shop left open.
            shopState = -1;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("beginHero:").append(e.toString()).toString());
        }
    }

    /**
     * Draws nothing and returns at once for any index.
     */
    public final void drawEntity(Graphics g, int i)
    {
        if(i > 0)
        {
            return;
        }
    }

    /**
     * Maps a raw event code to the held flags. Codes 2, 5, 8, 1 and 6 are the MIDP game action
     * codes for left, right, fire, up and down, and 52, 54, 53, 50 and 56 are keys 4, 6, 5, 2 and
     * 8; each marks a press with 0. Codes 10 to 13 mark the release of left, right, up and down.
     * The code itself stays in keyCode for handleKeyPress.
     */
    public final void setKeyState(int var)
    {
        keyCode = (byte)var;
        if(keyCode == 2 || keyCode == 52)
        {
            leftHeld = 0;
        }
        if(keyCode == 5 || keyCode == 54)
        {
            rightHeld = 0;
        }
        if(keyCode == 8 || keyCode == 53)
        {
            actionHeld = 0;
        }
        if(keyCode == 1 || keyCode == 50)
        {
            upHeld = 0;
        }
        if(keyCode == 6 || keyCode == 56)
        {
            downHeld = 0;
        }
        if(keyCode == 10)
        {
            leftHeld = -1;
        }
        if(keyCode == 11)
        {
            rightHeld = -1;
        }
        if(keyCode == 12)
        {
            upHeld = -1;
        }
        if(keyCode == 13)
        {
            downHeld = -1;
        }
    }

    /**
     * Releases every held flag and the pending code, so no further action is taken on them.
     */
    public final void clearKeys()
    {
        leftHeld = -1;
        rightHeld = -1;
        actionHeld = -1;
        downHeld = -1;
        upHeld = -1;
        keyCode = 0;
    }

    /**
     * Consumes the current key state once per call. The checks run in a fixed order: the death
     * screen, the hub, the catch puzzle, an open mission text, the shop, the pause key, then
     * riding or normal control, and finally the potion key. The death screen and the hub return
     * early, so nothing later sees the key.
     */
    public final void handleKeyPress()
    {
        try
        {
            // Input waits until the death circle covers the screen, then up and down move between
            // the two choices.
            if(getState(0) == stateDeath)
            {
                if(deathRadius >= GameHelper.canvasWidth || deathRadius >= GameHelper.canvasHeight)
                {
                    if(upHeld == 0)
                    {
                        if(deathChoice > 0)
                        {
                            deathChoice = 0;
                            upHeld = -1;
                        }
                    }
                    if(downHeld == 0)
                    {
                        if(deathChoice == 0)
                        {
                            deathChoice = 1;
                            downHeld = -1;
                        }
                    }
                    // Confirm sets GameScreen.loading. Choice 0 also refills energy for a retry,
                    // and choice 1 switches to the main menu state.
                    if(actionHeld == 0 || keyCode == 53 || keyCode == GameHelper.leftKey)
                    {
                        actionHeld = -1;
                        keyCode = 0;
                        GameScreen.loading = true;
                        if(deathChoice == 0)
                        {
                            energy = maxEnergy;
                        } else
                        {
                            GameScreen.loading = true;
                            GameScreen.screenState = 0;
                            MenuScreen.currentState = MenuScreen.STATE_MENU;
                        }
                    }
                }
                return;
            }
            if(GameHelper.musicVariant.equals("gmenu"))
            {
                // The hub cycles through 0 to 2, or 0 to 3 with exactly 30 collectibles. bossOpen
                // repeats the nine-collectible test used by paintMenu.
                int maxSelection = 2;
                int bossOpen = 0;
                if(collectedCount == 30)
                {
                    maxSelection = 3;
                }
                if((menuSelection == 0 && (collectibles[0][2] + collectibles[0][4] + collectibles[0][6] + collectibles[1][2] + collectibles[1][4] + collectibles[1][6] + collectibles[2][2] + collectibles[2][4] + collectibles[2][6]) == 9) || (menuSelection == 1 && (collectibles[4][2] + collectibles[4][4] + collectibles[4][6] + collectibles[6][2] + collectibles[6][4] + collectibles[6][6] + collectibles[5][2] + collectibles[5][4] + collectibles[5][6]) == 9) || (menuSelection == 2 && (collectibles[8][2] + collectibles[8][4] + collectibles[8][6] + collectibles[9][2] + collectibles[9][4] + collectibles[9][6] + collectibles[10][2] + collectibles[10][4] + collectibles[10][6]) == 9))
                {
                    bossOpen = 1;
                }
                // While a hub message is shown, only the action key is accepted, and it just
                // dismisses the message.
                if(messageIndex != -1)
                {
                    if(keyCode == 8 || keyCode == 53)
                    {
                        messageIndex = -1;
                        clearKeys();
                    }
                    return;
                }
                // Left and right wrap around: left from 0 goes to maxSelection, and right from
                // maxSelection goes to 0. Both work only while no panel is open.
                if(keyCode == 2 || keyCode == 52)
                {
                    if(menuMode == 0)
                    {
                        if(menuSelection > 0)
                        {
                            menuSelection--;
                        } else
                        {
                            menuSelection = (byte)maxSelection;
                        }
                    }
                } else
                if(keyCode == 5 || keyCode == 54)
                {
                    if(menuMode == 0)
                    {
                        if(menuSelection < maxSelection)
                        {
                            menuSelection++;
                        } else
                        {
                            menuSelection = 0;
                        }
                    }
                } else
                if(keyCode == 1 || keyCode == 50)
                {
                    if(menuMode == 1)
                    {
                        if(menuRow == 0 && menuCounter > 0)
                        {
                            menuCounter--;
                        } else
                        if(menuRow > 0)
                        {
                            menuRow--;
                        }
                    }
                } else
                if(keyCode == 6 || keyCode == 56)
                {
                    // The row is capped at 3, the boss row.
                    if(menuMode == 1)
                    {
                        if(menuRow < 3)
                        {
                            menuRow++;
                        }
                    }
                } else
                if(keyCode == 8 || keyCode == 53 || keyCode == GameHelper.leftKey)
                {
                    // In mode 0, selection 3 loads the "boss" level at once, and selections 0 to 2
                    // open that chapter's panel.
                    if(menuMode == 0)
                    {
                        if(menuSelection != 3)
                        {
                            menuMode = 1;
                        } else
                        {
                            GameScreen.loading = true;
                            GameHelper.musicVariant = "boss";
                        }
                    } else
                    if(menuMode == 1)
                    {
                        // Level names by chapter: chapter 0 gives lv1 to lv3, chapter 1 gives lv7
                        // to lv9 and chapter 2 gives lv4 to lv6. For example, menuSelection 2 with
                        // menuRow 1 gives 3 + 1 + 1, which is "lv5".
                        if(menuRow < 3)
                        {
                            if(menuSelection == 0)
                            {
                                GameHelper.musicVariant = new StringBuffer().append("lv").append(menuSelection * 3 + menuRow + 1).toString();
                            } else
                            if(menuSelection == 1)
                            {
                                GameHelper.musicVariant = new StringBuffer().append("lv").append(6 + menuRow + 1).toString();
                            } else
                            if(menuSelection == 2)
                            {
                                GameHelper.musicVariant = new StringBuffer().append("lv").append(3 + menuRow + 1).toString();
                            }
                            GameScreen.loading = true;
                        } else
                        if(bossOpen == 1)
                        {
                            // The unlocked boss row loads "b1", "b3" or "b2" for chapters 0, 1 and
                            // 2.
                            if(menuSelection == 0)
                            {
                                GameHelper.musicVariant = new StringBuffer().append("b").append(menuSelection + 1).toString();
                            } else
                            if(menuSelection == 1)
                            {
                                GameHelper.musicVariant = "b3";
                            } else
                            if(menuSelection == 2)
                            {
                                GameHelper.musicVariant = "b2";
                            }
                            GameScreen.loading = true;
                        } else
                        {
                            // A locked boss row only shows configValues[1] as a timed message.
                            showMessage(0, GameHelper.configValues[1]);
                        }
                    }
                } else
                if(keyCode == GameHelper.rightKey && menuMode == 1)
                {
                    // The right soft key leaves the panel and returns to chapter browsing at row
                    // 0.
                    menuMode = 0;
                    menuRow = 0;
                }
                // Hub keys are always consumed here.
                clearKeys();
                return;
            }
            // Puzzle input maps a digit to a cell, and any non-digit key is ignored. Pressing a
            // cell that is not lit, whether 0 or already 2, fails the catch.
            if(puzzleActive)
            {
                if(keyCode != 0)
                {
                    // Digit keys 1-9 select puzzle cells 0-8
                    switch(keyCode)
                    {
                    case 49: // '1'
                        keyCode = 0;
                        break;

                    case 50: // '2'
                        keyCode = 1;
                        break;

                    case 51: // '3'
                        keyCode = 2;
                        break;

                    case 52: // '4'
                        keyCode = 3;
                        break;

                    case 53: // '5'
                        keyCode = 4;
                        break;

                    case 54: // '6'
                        keyCode = 5;
                        break;

                    case 55: // '7'
                        keyCode = 6;
                        break;

                    case 56: // '8'
                        keyCode = 7;
                        break;

                    case 57: // '9'
                        keyCode = 8;
                        break;

                    default:
                        keyCode = -1;
                        break;
                    }
                    if(keyCode != -1)
                    {
                        // Failure removes the target and spawns effects at its place. In "jx" with
                        // no 301 summon in stock, the target is spawned again at its origin so the
                        // tutorial can be retried.
                        if(puzzleGrid[puzzleRound][keyCode] != 1)
                        {
                            puzzleActive = false;
                            GameScreen.npcSprites.remove(catchableIndex, true);
                            if(GameHelper.musicVariant.equals("jx"))
                            {
                                if(GameScreen.gameWorld.itemCounts[1] == 0)
                                {
                                    GameScreen.npcSprites.spawn(GameScreen.npcSprites.getOriginX(catchableIndex), GameScreen.npcSprites.getOriginY(catchableIndex), GameScreen.npcSprites.getType(catchableIndex), (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                                }
                            }
                            GameScreen.effectSprites.spawn(GameScreen.npcSprites.getX(catchableIndex), GameScreen.npcSprites.getY(catchableIndex), (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                            GameScreen.effectSprites.spawn(GameScreen.npcSprites.getX(catchableIndex), GameScreen.npcSprites.getY(catchableIndex) + GameScreen.npcSprites.getOffsetY(catchableIndex), (short)115, (byte)0, (byte)0, false, "", (byte)1, (byte)0, (byte)0);
                            if(GameHelper.musicVariant.equals("jx") && !GameScreen.mission.showing)
                            {
                                GameScreen.mission.script.addScriptByName("teacher21");
                            }
                        } else
                        {
                            // A correct press is marked as pressed. Round 0 ends after 3 presses
                            // and round 1 after 6, matching the lit cells made by startPuzzle:
                            // one, then two, per row.
                            puzzleMoves++;
                            puzzleGrid[puzzleRound][keyCode] = 2;
                            if(puzzleRound == 0 && puzzleMoves == 3)
                            {
                                puzzleRound++;
                                puzzleMoves = 0;
                            } else
                            if(puzzleRound == 1 && puzzleMoves == 6)
                            {
                                // Success adds one summon of the caught type, up to 9, removes the
                                // target and shows effect 115 with a per-type argument of 1, 5 or
                                // 7.
                                if(GameScreen.npcSprites.getType(catchableIndex) == 301 && itemCounts[1] < 9)
                                {
                                    itemCounts[1]++;
                                } else
                                if(GameScreen.npcSprites.getType(catchableIndex) == 305 && itemCounts[2] < 9)
                                {
                                    itemCounts[2]++;
                                } else
                                if(GameScreen.npcSprites.getType(catchableIndex) == 307 && itemCounts[3] < 9)
                                {
                                    itemCounts[3]++;
                                }
                                GameScreen.npcSprites.remove(catchableIndex, true);
                                GameScreen.effectSprites.spawn(GameScreen.npcSprites.getX(catchableIndex), GameScreen.npcSprites.getY(catchableIndex), (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                                if(GameScreen.npcSprites.getType(catchableIndex) == 301)
                                {
                                    GameScreen.effectSprites.spawn(GameScreen.npcSprites.getX(catchableIndex), GameScreen.npcSprites.getY(catchableIndex) + GameScreen.npcSprites.getOffsetY(catchableIndex), (short)115, (byte)0, (byte)0, false, "", (byte)0, (byte)1, (byte)0);
                                } else
                                if(GameScreen.npcSprites.getType(catchableIndex) == 305)
                                {
                                    GameScreen.effectSprites.spawn(GameScreen.npcSprites.getX(catchableIndex), GameScreen.npcSprites.getY(catchableIndex) + GameScreen.npcSprites.getOffsetY(catchableIndex), (short)115, (byte)0, (byte)0, false, "", (byte)0, (byte)5, (byte)0);
                                } else
                                if(GameScreen.npcSprites.getType(catchableIndex) == 307)
                                {
                                    GameScreen.effectSprites.spawn(GameScreen.npcSprites.getX(catchableIndex), GameScreen.npcSprites.getY(catchableIndex) + GameScreen.npcSprites.getOffsetY(catchableIndex), (short)115, (byte)0, (byte)0, false, "", (byte)0, (byte)7, (byte)0);
                                }
                                puzzleActive = false;
                                if(GameHelper.musicVariant.equals("jx"))
                                {
                                    if(teacherStep == 7)
                                    {
                                        GameScreen.mission.script.addScriptByName("teacher7");
                                    }
                                }
                            }
                        }
                    }
                }
                // Keys are cleared while the puzzle runs, so digit keys do not also trigger item
                // use further down.
                clearKeys();
            }
            // An open mission text takes page keys. When handlePageKey returns false the text
            // closes, and the tutorial step may advance.
            if(GameScreen.mission.showing)
            {
                if(!GameHelper.handlePageKey(keyCode))
                {
                    GameScreen.mission.showing = false;
                    if(GameScreen.mission.messageMode < 20)
                    {
                        teacherStep++;
                    }
                    if(teacherStep == 11)
                    {
                        GameHelper.musicVariant = "gmenu";
                        GameScreen.loading = true;
                    }
                }
                clearKeys();
                System.out.println("showTeacher.........");
            }
            if(keyCode != 0)
            {
                System.out.println(new StringBuffer().append("Key=================").append(keyCode).toString());
            }
            // An open shop receives the key, which is then cleared so the hero does not act on it.
            if(shopState != -1)
            {
                handleShopKey(keyCode);
                clearKeys();
            }
            // The pause key is the left soft key when telType is 0 and the right soft key
            // otherwise. Pausing is disabled while bossDefeatTimer is running.
            if(bossDefeatTimer == 0 && ((keyCode == GameHelper.leftKey && GameHelper.telType == 0) || (keyCode == GameHelper.rightKey && GameHelper.telType != 0)))
            {
                GameScreen.screenState = 2;
                clearKeys();
            }
            // While riding, controls go to the mount entry in npcSprites. The action ids used
            // below are the mount's own numbering.
            if(getState(0) == stateRide)
            {
                short type = GameScreen.npcSprites.getType(grabbedIndex);
                // Mount 301: pressing a direction turns the hero and the mount while the mount's
                // state is below 10, and switches state 9 to 8. Releasing the key the mount faces
                // switches 8 back to 9.
                if(type == 301)
                {
                    if(leftHeld == 0)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) == 9)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 8, 0);
                        }
                        if(GameScreen.npcSprites.getState(grabbedIndex) < 10)
                        {
                            setFacing(0, true);
                            GameScreen.npcSprites.setFacing(grabbedIndex, true);
                        }
                    }
                    if(rightHeld == 0)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) == 9)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 8, 0);
                        }
                        if(GameScreen.npcSprites.getState(grabbedIndex) < 10)
                        {
                            setFacing(0, false);
                            GameScreen.npcSprites.setFacing(grabbedIndex, false);
                        }
                    }
                    if(leftHeld == -1)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) == 8 && GameScreen.npcSprites.isFacingLeft(grabbedIndex))
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 9, 0);
                        }
                    }
                    if(rightHeld == -1)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) == 8 && !GameScreen.npcSprites.isFacingLeft(grabbedIndex))
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 9, 0);
                        }
                    }
                    // keyCode 14 while the action key is counting: the mount takes action 11 above
                    // 30 held frames and action 10 otherwise.
                    if(actionHeld != -1 && keyCode == 14)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) < 10)
                        {
                            if(actionHeld > 30)
                            {
                                GameScreen.npcSprites.setAction(grabbedIndex, 11, 0);
                            } else
                            {
                                GameScreen.npcSprites.setAction(grabbedIndex, 10, 0);
                            }
                        }
                        actionHeld = -1;
                    }
                    // Key 0 dismounts: the hero jumps off from the mount's position, effect 102
                    // marks the spot and the mount is removed. At "jx" tutorial step 9, a fresh
                    // 301 is first spawned at the mount's origin.
                    if(keyCode == 48)
                    {
                        if(GameHelper.musicVariant.equals("jx"))
                        {
                            if(teacherStep == 9)
                            {
                                GameScreen.npcSprites.spawn(GameScreen.npcSprites.getOriginX(grabbedIndex), GameScreen.npcSprites.getOriginY(grabbedIndex), (short)301, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                            }
                        }
                        setPosition(0, GameScreen.npcSprites.getX(grabbedIndex), GameScreen.npcSprites.getY(grabbedIndex) + GameScreen.npcSprites.getOffsetY(grabbedIndex));
                        setAction(0, stateJump, 3);
                        GameScreen.effectSprites.spawn(GameScreen.npcSprites.getX(grabbedIndex), GameScreen.npcSprites.getY(grabbedIndex) + GameScreen.npcSprites.getOffsetY(grabbedIndex) + GameScreen.npcSprites.getBoxH(grabbedIndex) / 2, (short)102, (byte)0, (byte)0, false, String.valueOf(grabbedIndex), (byte)0, (byte)0, (byte)0);
                        GameScreen.npcSprites.remove(grabbedIndex, true);
                        grabbedIndex = -1;
                    }
                } else
                if(type == 305)
                {
                    // Mount 305: up and down pick actions 9 and 10 from states below 6, and return
                    // to 5 on release. Left and right turn it and switch 5 to 4, and 4 goes back
                    // to 5 when the facing key is released.
                    if(upHeld == 0)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) < 6)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 9, 0);
                        }
                    }
                    if(downHeld == 0)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) < 6)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 10, 0);
                        }
                    }
                    if(upHeld == -1)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) == 9)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 5, 0);
                        }
                    }
                    if(downHeld == -1)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) == 10)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 5, 0);
                        }
                    }
                    if(leftHeld == 0)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) == 5)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 4, 0);
                        }
                        if(!GameScreen.npcSprites.isFacingLeft(grabbedIndex))
                        {
                            setFacing(0, true);
                            GameScreen.npcSprites.setFacing(grabbedIndex, true);
                        }
                    }
                    if(rightHeld == 0)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) == 5)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 4, 0);
                        }
                        if(GameScreen.npcSprites.isFacingLeft(grabbedIndex))
                        {
                            setFacing(0, false);
                            GameScreen.npcSprites.setFacing(grabbedIndex, false);
                        }
                    }
                    if(leftHeld == -1)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) == 4 && GameScreen.npcSprites.isFacingLeft(grabbedIndex))
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 5, 0);
                        }
                    }
                    if(rightHeld == -1)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) == 4 && !GameScreen.npcSprites.isFacingLeft(grabbedIndex))
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 5, 0);
                        }
                    }
                    // Action: when either bottom corner of the mount is on tile 2 it takes action
                    // 6, otherwise action 8. Both happen only from states below 6.
                    if(actionHeld == 0)
                    {
                        if(GameScreen.npcSprites.getState(grabbedIndex) < 6 && (BackgroundRenderer.tileAt(GameScreen.npcSprites.getX(grabbedIndex) + GameScreen.npcSprites.getOffsetX(grabbedIndex), GameScreen.npcSprites.getY(grabbedIndex) + GameScreen.npcSprites.getOffsetY(grabbedIndex) + GameScreen.npcSprites.getBoxH(grabbedIndex)) == 2 || BackgroundRenderer.tileAt(GameScreen.npcSprites.getX(grabbedIndex) + GameScreen.npcSprites.getOffsetX(grabbedIndex) + GameScreen.npcSprites.getBoxW(grabbedIndex), GameScreen.npcSprites.getY(grabbedIndex) + GameScreen.npcSprites.getOffsetY(grabbedIndex) + GameScreen.npcSprites.getBoxH(grabbedIndex)) == 2))
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 6, 0);
                        } else
                        if(GameScreen.npcSprites.getState(grabbedIndex) < 6)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 8, 0);
                        }
                        actionHeld = -1;
                    }
                    // Dismounting from 305 leaves the hero swimming 3 pixels below the mount's
                    // box.
                    if(keyCode == 48)
                    {
                        setPosition(0, GameScreen.npcSprites.getX(grabbedIndex), GameScreen.npcSprites.getY(grabbedIndex) + GameScreen.npcSprites.getOffsetY(grabbedIndex) + GameScreen.npcSprites.getBoxH(grabbedIndex) + 3);
                        setAction(0, stateSwim, 3);
                        GameScreen.effectSprites.spawn(GameScreen.npcSprites.getX(grabbedIndex), GameScreen.npcSprites.getY(grabbedIndex) + GameScreen.npcSprites.getOffsetY(grabbedIndex) + GameScreen.npcSprites.getBoxH(grabbedIndex) / 2, (short)102, (byte)0, (byte)0, false, String.valueOf(grabbedIndex), (byte)0, (byte)0, (byte)0);
                        GameScreen.npcSprites.remove(grabbedIndex, true);
                        grabbedIndex = -1;
                    }
                } else
                if(type == 307)
                {
                    // The state is read once before any change, so every test below sees the state
                    // from the start of this call.
                    int action = GameScreen.npcSprites.getState(grabbedIndex);
                    if(upHeld == 0)
                    {
                        if(action == 8 || action == 9 || action == 10 || action == 14 || action == 20)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 19, 0);
                        }
                    } else
                    if(upHeld == -1)
                    {
                        if(action == 19)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 14, 0);
                        }
                    }
                    if(downHeld == 0)
                    {
                        if(action == 14 || action == 19)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 20, 0);
                        }
                    } else
                    if(downHeld == -1)
                    {
                        if(action == 20)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 14, 0);
                        }
                    }
                    if(leftHeld == 0)
                    {
                        if(action == 14 || action == 19 || action == 20)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 10, 0);
                        } else
                        if(action == 8)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 9, 0);
                        }
                        if(action == 14 || action == 19 || action == 20 || action == 10 || action == 9)
                        {
                            GameScreen.npcSprites.setFacing(grabbedIndex, true);
                        }
                    } else
                    if(leftHeld == -1)
                    {
                        if(action == 10 && GameScreen.npcSprites.isFacingLeft(grabbedIndex))
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 14, 0);
                        } else
                        if(action == 9 && GameScreen.npcSprites.isFacingLeft(grabbedIndex))
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 8, 0);
                        }
                    }
                    if(rightHeld == 0)
                    {
                        if(action == 14 || action == 19 || action == 20)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 10, 0);
                        } else
                        if(action == 8)
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 9, 0);
                        }
                        if(action == 14 || action == 19 || action == 20 || action == 10 || action == 9)
                        {
                            GameScreen.npcSprites.setFacing(grabbedIndex, false);
                        }
                    } else
                    if(rightHeld == -1)
                    {
                        if(action == 10 && !GameScreen.npcSprites.isFacingLeft(grabbedIndex))
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 14, 0);
                        } else
                        if(action == 9 && !GameScreen.npcSprites.isFacingLeft(grabbedIndex))
                        {
                            GameScreen.npcSprites.setAction(grabbedIndex, 8, 0);
                        }
                    }
                    // Fires only when no tracked entry exists or that entry is hidden. States 8
                    // and 9 fire with action 7, and the others with action 11.
                    if(keyCode == 14)
                    {
                        if(shotIndex == -1 || (shotIndex != -1 && isHidden(shotIndex)))
                        {
                            if(action == 8 || action == 9)
                            {
                                GameScreen.npcSprites.setAction(grabbedIndex, 7, 0);
                            } else
                            if(action == 10 || action == 14 || action == 19 || action == 20)
                            {
                                GameScreen.npcSprites.setAction(grabbedIndex, 11, 0);
                            }
                        }
                        actionHeld = -1;
                    }
                    if(keyCode == 48)
                    {
                        setPosition(0, GameScreen.npcSprites.getX(grabbedIndex), GameScreen.npcSprites.getY(grabbedIndex));
                        setAction(0, stateJump, 3);
                        GameScreen.effectSprites.spawn(GameScreen.npcSprites.getX(grabbedIndex), GameScreen.npcSprites.getY(grabbedIndex) + GameScreen.npcSprites.getOffsetY(grabbedIndex) + GameScreen.npcSprites.getBoxH(grabbedIndex) / 2, (short)102, (byte)0, (byte)0, false, String.valueOf(grabbedIndex), (byte)0, (byte)0, (byte)0);
                        GameScreen.npcSprites.remove(grabbedIndex, true);
                        grabbedIndex = -1;
                    }
                }
            } else
            {
                // Normal control on foot, in the air, hanging or swimming.
                if(upHeld == 0)
                {
                    // Tutorial gating in "jx": before step 2 the up key does nothing and the call
                    // returns. Before step 4, up does nothing during a jump or fall.
                    if(GameHelper.musicVariant.equals("jx"))
                    {
                        if(teacherStep < 2)
                        {
                            clearKeys();
                            return;
                        }
                        if(teacherStep < 4)
                        {
                            if(getState(0) == stateJump || getState(0) == stateFall)
                            {
                                clearKeys();
                                return;
                            }
                        }
                    }
                    // Up in the swim states leaves the water by jumping when the tile at mid body
                    // is not 2, and otherwise swims up.
                    if(getState(0) > 20 && getState(0) < 25)
                    {
                        if(BackgroundRenderer.tileAt(getX(0), getY(0) + getOffsetY(0) + getBoxH(0) / 2) != 2)
                        {
                            setAction(0, stateJump, 0);
                            upHeld = -1;
                            keyCode = 0;
                        } else
                        if(getState(0) != stateSwimUp)
                        {
                            setAction(0, stateSwimUp, 0);
                        }
                    } else
                    if(getState(0) == stateIdleA || getState(0) == stateIdleB || getState(0) == stateIdleC || getState(0) == stateWalkB || getState(0) == stateStand)
                    {
                        setAction(0, stateJump, 0);
                    } else
                    if(getState(0) == stateJump)
                    {
                        setAction(0, stateDoubleJump, 0);
                    } else
                    if(getState(0) == stateHangMove || getState(0) == stateHang)
                    {
                        setAction(0, stateHangJump, 0);
                    }
                    // upHeld is reset once a jump starts, so one press gives one jump and holding
                    // the key does not chain into a double jump.
                    if(getState(0) == stateJump || getState(0) == stateDoubleJump || getState(0) == stateHangJump)
                    {
                        upHeld = -1;
                    }
                }
                // Down drops from a hang or swims down. The flag stays set only for those two
                // states, so they continue while the key is held.
                if(downHeld == 0)
                {
                    if(getState(0) == stateHangMove || getState(0) == stateHang)
                    {
                        setAction(0, stateHangDrop, 0);
                    } else
                    if(getState(0) > 20 && getState(0) < 25)
                    {
                        if(getState(0) != stateSwimDown)
                        {
                            setAction(0, stateSwimDown, 0);
                        }
                    } else
                    if(getState(0) == stateHangMove || getState(0) == stateHang)
                    {
                        setAction(0, stateHangDrop, 0);
                    }
                    if(getState(0) != stateSwimDown && getState(0) != stateHangDrop)
                    {
                        downHeld = -1;
                    }
                }
                // Left: in the swim states it swims forward. In air or hang states it nudges 2
                // pixels or starts a hang move, and from grounded states it walks. Facing turns
                // left except while attacking.
                if(leftHeld == 0)
                {
                    if(getState(0) > 20 && getState(0) < 25 && getState(0) != stateSwimForward)
                    {
                        setAction(0, stateSwimForward, 0);
                    } else
                    if(getState(0) >= 4 && getState(0) != stateStand)
                    {
                        if(getState(0) == stateJumpFall)
                        {
                            setPosition(0, getX(0) - 2, getY(0));
                        } else
                        if(getState(0) == stateHang)
                        {
                            setAction(0, stateHangMove, 0);
                        } else
                        if(getState(0) == stateHangJump)
                        {
                            setPosition(0, getX(0) - 2, getY(0));
                        }
                    } else
                    {
                        setAction(0, stateWalk, 0);
                    }
                    // Pushing while facing the other way turns back into a walk.
                    if(getState(0) == statePush && !isFacingLeft(0))
                    {
                        setAction(0, stateWalk, 0);
                    }
                    if(getState(0) != stateAttack && getState(0) != stateComboAttack && getState(0) != stateAirAttack)
                    {
                        setFacing(0, true);
                    }
                }
                if(rightHeld == 0)
                {
                    if(getState(0) > 20 && getState(0) < 25 && getState(0) != stateSwimForward)
                    {
                        setAction(0, stateSwimForward, 0);
                    } else
                    if(getState(0) >= 4 && getState(0) != stateStand)
                    {
                        if(getState(0) == stateJumpFall)
                        {
                            setPosition(0, getX(0) + 2, getY(0));
                        } else
                        if(getState(0) == stateHang)
                        {
                            setAction(0, stateHangMove, 0);
                        } else
                        if(getState(0) == stateHangJump)
                        {
                            setPosition(0, getX(0) + 2, getY(0));
                        }
                    } else
                    {
                        setAction(0, stateWalk, 0);
                    }
                    if(getState(0) == statePush && isFacingLeft(0))
                    {
                        setAction(0, stateWalk, 0);
                    }
                    if(getState(0) != stateAttack && getState(0) != stateComboAttack && getState(0) != stateAirAttack)
                    {
                        setFacing(0, false);
                    }
                }
                // Releasing the key in the facing direction stops a walk, a forward swim, a push
                // or a hang move.
                if(leftHeld == -1)
                {
                    if(getState(0) == stateWalk && isFacingLeft(0))
                    {
                        setAction(0, stateStand, 0);
                    } else
                    if(getState(0) == stateSwimForward && isFacingLeft(0))
                    {
                        setAction(0, stateSwim, 0);
                    } else
                    if(getState(0) == statePush && isFacingLeft(0))
                    {
                        setAction(0, stateStand, 0);
                    } else
                    if(getState(0) == stateHangMove && isFacingLeft(0))
                    {
                        setAction(0, stateHang, 0);
                    }
                }
                if(rightHeld == -1)
                {
                    if(getState(0) == stateWalk && !isFacingLeft(0))
                    {
                        setAction(0, stateStand, 0);
                    } else
                    if(getState(0) == stateSwimForward && !isFacingLeft(0))
                    {
                        setAction(0, stateSwim, 0);
                    } else
                    if(getState(0) == statePush && !isFacingLeft(0))
                    {
                        setAction(0, stateStand, 0);
                    } else
                    if(getState(0) == stateHangMove && !isFacingLeft(0))
                    {
                        setAction(0, stateHang, 0);
                    }
                }
                if(upHeld == -1)
                {
                    if(getState(0) == stateSwimUp)
                    {
                        setAction(0, stateSwim, 0);
                    }
                }
                if(downHeld == -1)
                {
                    if(getState(0) == stateSwimDown)
                    {
                        setAction(0, stateSwim, 0);
                    }
                }
                // Action starts an attack from grounded, standing or swimming states. During an
                // attack it queues the combo, and in a jump or double jump it does an air attack.
                // One attack is made per press.
                if(actionHeld == 0)
                {
                    if(getState(0) < 5 || getState(0) == stateStand || (getState(0) > 20 && getState(0) < 25))
                    {
                        setAction(0, stateAttack, 0);
                    } else
                    if(getState(0) == stateAttack)
                    {
                        setNextAction(0, stateComboAttack);
                    } else
                    if(getState(0) == stateJump || getState(0) == stateDoubleJump)
                    {
                        setAction(0, stateAirAttack, 0);
                    }
                    actionHeld = -1;
                }
                // Key 0 starts the catch puzzle when a target is in reach and the hero is
                // grounded, standing or swimming.
                if(keyCode == 48)
                {
                    if(catchableIndex != -1)
                    {
                        if(getState(0) < 5 || getState(0) == stateStand || getState(0) == stateSwim)
                        {
                            if(!puzzleActive)
                            {
                                startPuzzle();
                            }
                        }
                    }
                }
                // Key 3 summons mount 301 from stock on land and rides it. With no stock, the call
                // returns here.
                if(keyCode == 51)
                {
                    if(getState(0) < 5 || getState(0) == stateStand)
                    {
                        if(itemCounts[1] <= 0)
                        {
                            return;
                        }
                        if(GameHelper.musicVariant.equals("jx"))
                        {
                            if(GameScreen.gameWorld.teacherStep == 8)
                            {
                                GameScreen.mission.script.addScriptByName("teacher8");
                            }
                        }
                        // Place the summon beside the hero on whichever side is free
                        if(!isBlocked(getX(0) + getOffsetX(0) - 8, getY(0) + getOffsetY(0) + getBoxH(0) - 12, (byte)0) && !isBlocked(getX(0) + getOffsetX(0) - 16, getY(0) + getOffsetY(0) + getBoxH(0) - 12, (byte)0) && !isBlocked(getX(0) + getOffsetX(0) - 24, getY(0) + getOffsetY(0) + getBoxH(0) - 12, (byte)0))
                        {
                            if(!isBlocked(getX(0) + getOffsetX(0) + getBoxW(0) + 8, getY(0) + getOffsetY(0) + getBoxH(0) - 12, (byte)0) && !isBlocked(getX(0) + getOffsetX(0) + getBoxW(0) + 16, getY(0) + getOffsetY(0) + getBoxH(0) - 12, (byte)0) && !isBlocked(getX(0) + getOffsetX(0) + getBoxW(0) + 24, getY(0) + getOffsetY(0) + getBoxH(0) - 12, (byte)0))
                            {
                                GameScreen.npcSprites.spawn(getX(0), getY(0), (short)301, (byte)0, (byte)0, isFacingLeft(0), "", (byte)0, (byte)0, (byte)9);
                            } else
                            {
                                GameScreen.npcSprites.spawn(getX(0) - 24, getY(0), (short)301, (byte)0, (byte)0, isFacingLeft(0), "", (byte)0, (byte)0, (byte)9);
                            }
                        } else
                        {
                            GameScreen.npcSprites.spawn(getX(0) + 24, getY(0), (short)301, (byte)0, (byte)0, isFacingLeft(0), "", (byte)0, (byte)0, (byte)9);
                        }
                        // Effect 102 marks the summon, one is taken from stock and the hero enters
                        // the ride state. update then places the hero on top of the mount.
                        GameScreen.effectSprites.spawn(getX(0), getY(0), (short)102, (byte)0, (byte)0, isFacingLeft(0), "", (byte)0, (byte)0, (byte)0);
                        itemCounts[1]--;
                        setAction(0, stateRide, 0);
                        keyCode = 0;
                    }
                }
                // Key 7 summons mount 305, only in the swim states.
                if(keyCode == 55)
                {
                    if(getState(0) >= 21 && getState(0) <= 24)
                    {
                        if(itemCounts[2] <= 0)
                        {
                            return;
                        }
                        GameScreen.npcSprites.spawn(getX(0), getY(0), (short)305, (byte)0, (byte)0, isFacingLeft(0), "", (byte)0, (byte)0, (byte)5);
                        GameScreen.effectSprites.spawn(getX(0), getY(0), (short)102, (byte)0, (byte)0, isFacingLeft(0), "", (byte)0, (byte)0, (byte)0);
                        itemCounts[2]--;
                        setAction(0, stateRide, 0);
                        keyCode = 0;
                    }
                }
                // Key 9 summons mount 307 on land.
                if(keyCode == 57)
                {
                    if(getState(0) < 5 || getState(0) == stateStand)
                    {
                        if(itemCounts[3] <= 0)
                        {
                            return;
                        }
                        GameScreen.npcSprites.spawn(getX(0), getY(0), (short)307, (byte)0, (byte)0, isFacingLeft(0), "", (byte)0, (byte)0, (byte)8);
                        GameScreen.effectSprites.spawn(getX(0), getY(0), (short)102, (byte)0, (byte)0, isFacingLeft(0), "", (byte)0, (byte)0, (byte)0);
                        itemCounts[3]--;
                        setAction(0, stateRide, 0);
                        keyCode = 0;
                    }
                }
            }
            // Key 1 uses a potion. Without a mount it heals the hero by potionHeal up to
            // maxEnergy, so 250 of 300 becomes 300. While riding, it heals the mount up to the cap
            // in cell 2 of the mount's level data. No potion is spent when the target is already
            // full.
            if(keyCode == 49)
            {
                if(itemCounts[0] <= 0)
                {
                    return;
                }
                if(grabbedIndex == -1)
                {
                    if(energy < maxEnergy)
                    {
                        itemCounts[0]--;
                        energy += potionHeal;
                        if(energy > maxEnergy)
                        {
                            energy = maxEnergy;
                        }
                    }
                } else
                {
                    short data = GameScreen.npcSprites.getLevel(grabbedIndex);
                    if(GameHelper.getShortCell(data, 2) > GameScreen.npcSprites.getHealth(grabbedIndex))
                    {
                        if(GameHelper.getShortCell(data, 2) - GameScreen.npcSprites.getHealth(grabbedIndex) <= potionHeal)
                        {
                            GameScreen.npcSprites.setHealth(grabbedIndex, GameHelper.getShortCell(data, 2));
                        } else
                        {
                            GameScreen.npcSprites.setHealth(grabbedIndex, GameScreen.npcSprites.getHealth(grabbedIndex) + potionHeal);
                        }
                        itemCounts[0]--;
                    }
                }
                keyCode = 0;
            }
            // Every path that reaches this point clears the event.
            keyCode = 0;
        }
        catch(Exception e)
        {
            System.out.println(new StringBuffer().append("HeroKeyPress=").append(e.toString()).toString());
        }
    }

    /**
     * Draws the 3x3 puzzle while it is active and also runs its timeout. puzzleTimer counts
     * paints, and past 100 the catch fails the same way a wrong press does.
     */
    public final void paintPuzzle(Graphics g)
    {
        if(!puzzleActive)
        {
            return;
        }
        g.setClip(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);
        puzzleTimer++;
        if(puzzleTimer > 100)
        {
            GameScreen.npcSprites.remove(catchableIndex, true);
            if(GameHelper.musicVariant.equals("jx"))
            {
                if(GameScreen.gameWorld.itemCounts[1] == 0)
                {
                    GameScreen.npcSprites.spawn(GameScreen.npcSprites.getOriginX(catchableIndex), GameScreen.npcSprites.getOriginY(catchableIndex), GameScreen.npcSprites.getType(catchableIndex), (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                }
            }
            if(GameHelper.musicVariant.equals("jx") && !GameScreen.mission.showing)
            {
                GameScreen.mission.script.addScriptByName("teacher21");
            }
            GameScreen.effectSprites.spawn(GameScreen.npcSprites.getX(catchableIndex), GameScreen.npcSprites.getY(catchableIndex), (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
            GameScreen.effectSprites.spawn(GameScreen.npcSprites.getX(catchableIndex), GameScreen.npcSprites.getY(catchableIndex) + GameScreen.npcSprites.getOffsetY(catchableIndex), (short)115, (byte)0, (byte)0, false, "", (byte)1, (byte)0, (byte)0);
            catchableIndex = -1;
            puzzleActive = false;
        }
        // A 108-pixel square centred on the screen with nested frames. Cells are 30 pixels on a
        // 31-pixel pitch, numbered 1 to 9 left to right and top to bottom, so cell 5 (index 4)
        // sits at column 1, row 1.
        int left = (GameHelper.canvasWidth - 108) / 2;
        int top = (GameHelper.canvasHeight - 108) / 2;
        g.setColor(3347725);
        g.fillRect(left, top, 108, 108);
        g.setColor(15584642);
        g.fillRect(left + 1, top + 1, 106, 106);
        g.setColor(12283949);
        g.fillRect(left + 3, top + 3, 102, 102);
        g.setColor(8014368);
        g.fillRect(left + 4, top + 4, 100, 100);
        g.setColor(3347725);
        g.fillRect(left + 5, top + 5, 98, 98);
        for(int cell = 0; cell < puzzleGrid[puzzleRound].length; cell++)
        {
            // Colours for unlit cells, lit cells to press, and cells already pressed.
            if(puzzleGrid[puzzleRound][cell] == 0)
            {
                g.setColor(15052374);
            }
            if(puzzleGrid[puzzleRound][cell] == 1)
            {
                g.setColor(16384090);
            } else
            if(puzzleGrid[puzzleRound][cell] == 2)
            {
                g.setColor(10091008);
            }
            g.fillRect((left + 8) + (cell % 3) * 31, (top + 8) + (cell / 3) * 31, 30, 30);
            g.setColor(9059093);
            g.drawString(new StringBuffer().append(cell + 1).append("").toString(), left + 8 + (cell % 3) * 31 + 10, top + 8 + (cell / 3) * 31 + 8, 0);
        }
    }

    /**
     * Builds a new grid. Round 0 gets one random lit cell per row, and round 1 gets two distinct
     * lit cells per row.
     */
    public final void startPuzzle()
    {
        puzzleActive = true;
        puzzleMoves = 0;
        puzzleRound = 0;
        puzzleGrid = new byte[2][9];
        for(int row = 0; row < 3; row++)
        {
            // Math.abs(nextInt() % 3) gives a column from 0 to 2, and adding 3 * row gives the
            // cell index.
            puzzleGrid[0][Math.abs(random.nextInt() % 3) + 3 * row] = 1;
            puzzleGrid[1][Math.abs(random.nextInt() % 3) + 3 * row] = 1;
            // Keep drawing until a second cell of this row is marked in round two
            for(int tries = 0; tries < 2; tries = 0, tries++)
            {
                int cell = Math.abs(random.nextInt() % 3) + 3 * row;
                if(puzzleGrid[1][cell] != 1)
                {
                    puzzleGrid[1][cell] = 1;
                    break;
                }
            }
        }
        puzzleTimer = 0;
    }

    /**
     * Called per entry. For the hero in the stand action, it picks one of three idle actions at
     * random and queues stand again after it. Any other entry in state 1 is removed.
     */
    public final void think(int var)
    {
        System.out.println(new StringBuffer().append("HeroAct=").append(getState(var)).toString());
        if(getState(0) == stateStand)
        {
            switch(Math.abs(random.nextInt() % 3))
            {
            case 0:
                setAction(0, stateIdleA, 0);
                break;

            case 1:
                setAction(0, stateIdleB, 0);
                break;

            case 2:
                setAction(0, stateIdleC, 0);
                break;

            default:
                break;
            }
            setNextAction(0, stateStand);
        }
        if(var != 0)
        {
            if(getState(var) == 1)
            {
                remove(var, true);
            }
        }
    }

    /**
     * Per-frame step for one entry of this group. Index 0 is the hero; the lower part handles the
     * other entries and the respawn queue.
     */
    public final void update(int character)
    {
        try {
            // When screenState is 0, the hero only shifts while walking and is committed, and the
            // rest of the method is skipped.
            if (GameScreen.screenState == 0) {
                if (!this.isFacingLeft(0) && this.getState(0) == this.stateWalk) {
                    this.setPosition(0, this.getX(0) - 2, this.getY(0));
                } else if (this.isFacingLeft(0) && this.getState(0) == this.stateWalk) {
                    this.setPosition(0, this.getX(0) + 3, this.getY(0));
                }
                this.commit(0);
                return;
            }
            if (character == 0) {
                // With duanDaiOpen 1 and the feature not bought, the shop is opened on item 6 on
                // every frame, except in the hub, the tutorial and lv1.
                if (GameHelper.duanDaiOpen == 1 && this.hasFeature == 0 && !GameHelper.musicVariant.equals("gmenu") && !GameHelper.musicVariant.equals("jx") && !GameHelper.musicVariant.equals("lv1")) {
                    this.openShop(6);
                }
                // bossDefeatTimer and hurtCooldown are counters: 0 means idle, and any other value
                // counts up by 1 each frame.
                if (this.bossDefeatTimer != 0) {
                    ++this.bossDefeatTimer;
                }
                if (this.bossDefeatTimer > 50 && !GameHelper.musicVariant.equals("boss")) {
                    GameScreen.loading = true;
                    GameHelper.musicVariant = "gmenu";
                }
                if (this.hurtCooldown != 0) {
                    ++this.hurtCooldown;
                }
                if (this.hurtCooldown > 50) {
                    this.hurtCooldown = 0;
                }
                // Drops the links to a mount or catch target that is gone or no longer
                // overlapping.
                if (this.grabbedIndex != -1 && (GameScreen.npcSprites.isHidden(this.grabbedIndex) || !GameHelper.isOverlapping(GameScreen.npcSprites, this.grabbedIndex))) {
                    this.grabbedIndex = -1;
                }
                if (this.catchableIndex != -1 && (GameScreen.npcSprites.isHidden(this.catchableIndex) || !GameHelper.isOverlapping(GameScreen.npcSprites, this.catchableIndex))) {
                    this.catchableIndex = -1;
                }
                if (this.actionHeld != -1) {
                    ++this.actionHeld;
                }
                // A ride keeps the hero on the mount, 5 pixels behind the mount's x according to
                // its facing. The hero sits 54 pixels above for 301 and 34 pixels above for 305
                // and 307.
                if (this.getState(0) == this.stateRide && this.grabbedIndex != -1) {
                    if (GameScreen.npcSprites.getType(this.grabbedIndex) == 301) {
                        if (!GameScreen.npcSprites.isFacingLeft(this.grabbedIndex)) {
                            this.setPosition(0, GameScreen.npcSprites.getX(this.grabbedIndex) - 5, GameScreen.npcSprites.getY(this.grabbedIndex) - 54);
                        } else {
                            this.setPosition(0, GameScreen.npcSprites.getX(this.grabbedIndex) + 5, GameScreen.npcSprites.getY(this.grabbedIndex) - 54);
                        }
                    } else if (GameScreen.npcSprites.getType(this.grabbedIndex) == 305) {
                        if (!GameScreen.npcSprites.isFacingLeft(this.grabbedIndex)) {
                            this.setPosition(0, GameScreen.npcSprites.getX(this.grabbedIndex) - 5, GameScreen.npcSprites.getY(this.grabbedIndex) - 34);
                        } else {
                            this.setPosition(0, GameScreen.npcSprites.getX(this.grabbedIndex) + 5, GameScreen.npcSprites.getY(this.grabbedIndex) - 34);
                        }
                    } else if (GameScreen.npcSprites.getType(this.grabbedIndex) == 307) {
                        if (!GameScreen.npcSprites.isFacingLeft(this.grabbedIndex)) {
                            this.setPosition(0, GameScreen.npcSprites.getX(this.grabbedIndex) - 5, GameScreen.npcSprites.getY(this.grabbedIndex) - 34);
                        } else {
                            this.setPosition(0, GameScreen.npcSprites.getX(this.grabbedIndex) + 5, GameScreen.npcSprites.getY(this.grabbedIndex) - 34);
                        }
                    }
                }
                // The order is camera scroll from the current position, then commit, tile
                // collision and shake. The shake replaces the vertical scroll value set by
                // moveCamera.
                this.moveCamera();
                this.commit(character);
                this.updateWithMap();
                this.updateShake();
                // Fall tracking starts on the first frame in a jump or fall state with no floor
                // under either bottom corner.
                if (!this.jumpStarted && !this.touchesBelowLeft() && !this.touchesBelowRight() && (this.getState(0) == this.stateJump || this.getState(0) == this.stateDoubleJump || this.getState(0) == this.stateFall || this.getState(0) == this.stateJumpFall)) {
                    this.jumpStarted = true;
                    this.jumpStartY = (short)this.getY(0);
                    System.out.println(new StringBuffer().append("Jump==").append(this.jumpStartY).toString());
                } else if (this.jumpStarted && (this.getState(0) == this.stateLand || this.getState(0) == this.stateStand || this.getState(0) < 5)) {
                    this.jumpStarted = false;
                    // A fall of more than 200 pixels kills the hero
                    if (this.getY(0) > this.jumpStartY + 200) {
                        this.setAction(0, this.stateDeath, 0);
                    }
                }
                // Water cancels a tracked fall.
                if (this.jumpStarted && this.getState(0) >= 21 && this.getState(0) <= 24) {
                    this.jumpStarted = false;
                }
                // Bubbles appear in the swim states or while riding 305. State 6 of 305 adds one
                // every frame, and every fifth frame adds another near the body. nextInt() % 20
                // gives an offset from -19 to 19.
                if (this.getState(0) >= 21 && this.getState(0) <= 24 || this.grabbedIndex != -1 && GameScreen.npcSprites.getType(this.grabbedIndex) == 305) {
                    if (this.grabbedIndex != -1 && GameScreen.npcSprites.getType(this.grabbedIndex) == 305 && GameScreen.npcSprites.getState(this.grabbedIndex) == 6) {
                        GameScreen.npcSprites.spawn(this.getX(0) + this.getOffsetX(0) + this.random.nextInt() % 10, this.getY(0) + this.getOffsetY(0) + this.getBoxH(0) / 2 + this.random.nextInt() % 10, (short)117, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)Math.abs(this.random.nextInt() % 4));
                    }
                    ++this.bubbleTimer;
                    if (this.bubbleTimer > 100) {
                        this.bubbleTimer = 1;
                    }
                    if (this.bubbleTimer % 5 == 0) {
                        GameScreen.npcSprites.spawn(this.getX(0) + this.getOffsetX(0) + this.getBoxW(0) / 2 + this.random.nextInt() % 20, this.getY(0) + this.getOffsetY(0) + this.getBoxH(0) / 2 + this.random.nextInt() % 10, (short)117, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)Math.abs(this.random.nextInt() % 4));
                    }
                } else {
                    this.bubbleTimer = 0;
                }
            }
            // A non-hero entry is removed once it passes the screen edge it is heading for. When
            // facing left, that is its right edge moving left of the camera; otherwise it is its
            // left edge moving past the screen width.
            if (this.shotIndex != -1 && character == this.shotIndex && (this.isFacingLeft(character) && this.getX(character) + this.getOffsetX(character) + this.getBoxW(character) - BackgroundRenderer.cameraX() < 0 || !this.isFacingLeft(character) && this.getX(character) + this.getOffsetX(character) - BackgroundRenderer.cameraX() > GameHelper.canvasWidth)) {
                this.remove(character, true);
            }
            // The latest visible non-hero entry becomes shotIndex.
            if (character != 0 && !this.isHidden(character)) {
                this.shotIndex = (short)character;
            }
            if (character != 0 && !this.isHidden(character)) {
                System.out.println(new StringBuffer().append("Index====").append(character).toString());
            }
            // Respawn removed objects after a delay
            for (int i = 0; i < this.defeatedEnemies.length; ++i) {
                // In "jx" only type 301 comes back. Each row counts frames, and after 200 the
                // entry respawns with a 102 effect and the row is freed.
                if (this.defeatedEnemies[i][0] != -1 && (!GameHelper.musicVariant.equals("jx") || GameHelper.musicVariant.equals("jx") && this.defeatedEnemies[i][0] == 301)) {
                    this.defeatedEnemies[i][4]++;
                    if (this.defeatedEnemies[i][4] > 200) {
                        if (this.defeatedEnemies[i][5] == 0) {
                            GameScreen.sprites.spawn(this.defeatedEnemies[i][2], this.defeatedEnemies[i][3], this.defeatedEnemies[i][0], (byte)this.defeatedEnemies[i][1], (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                        } else {
                            GameScreen.npcSprites.spawn(this.defeatedEnemies[i][2], this.defeatedEnemies[i][3], this.defeatedEnemies[i][0], (byte)this.defeatedEnemies[i][1], (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                        }
                        GameScreen.effectSprites.spawn(this.defeatedEnemies[i][2], this.defeatedEnemies[i][3], (short)102, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
                        this.defeatedEnemies[i][0] = -1;
                    }
                }
            }
            // Non-hero entries are committed here, since the hero was committed above.
            if (character != 0) {
                this.commit(character);
                return;
            }
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("HeroMove=").append(e.toString()).toString());
            return;
        }
    }

    /**
     * Each probe helper tests one point of the hero's box, shifted by this frame's horizontal
     * speed, through isBlocked. The byte passed is a probe id that isBlocked uses to decide which
     * probes a tile 3 platform can stop.
     */
    private boolean touchesTopLeft()
    {
        return isBlocked(getX(0) + getOffsetX(0) + getSpeedX(0), getY(0) + getOffsetY(0), (byte)0);
    }

    public final boolean touchesBottomLeft()
    {
        return isBlocked(getX(0) + getOffsetX(0) + getSpeedX(0), getY(0) + getOffsetY(0) + getBoxH(0), (byte)2);
    }

    private boolean touchesTopRight()
    {
        return isBlocked(getX(0) + getOffsetX(0) + getBoxW(0) + getSpeedX(0), getY(0) + getOffsetY(0), (byte)1);
    }

    public final boolean touchesBottomRight()
    {
        return isBlocked(getX(0) + getOffsetX(0) + getBoxW(0) + getSpeedX(0), getY(0) + getOffsetY(0) + getBoxH(0), (byte)3);
    }

    /**
     * The below probes sit 1 pixel under the feet, so they detect the floor the hero stands on.
     */
    private boolean touchesBelowLeft()
    {
        return isBlocked(getX(0) + getOffsetX(0) + getSpeedX(0), getY(0) + getOffsetY(0) + getBoxH(0) + 1, (byte)4);
    }

    private boolean touchesBelowRight()
    {
        return isBlocked(getX(0) + getOffsetX(0) + getBoxW(0) + getSpeedX(0), getY(0) + getOffsetY(0) + getBoxH(0) + 1, (byte)5);
    }

    /**
     * Extra probes: 1 is top centre, 2 is bottom centre, and 3 and 4 are left and right 8 pixels
     * above the feet. Probe 5 is centre 8 pixels above the feet, 6 is centre 1 pixel below them,
     * and 7 and 8 are left and right at mid height. They pass probe ids 6 to 13, and any other
     * value returns false.
     */
    public final boolean touchesAt(byte point)
    {
        if(point == 1)
        {
            return isBlocked(getX(0) + getOffsetX(0) + getBoxW(0) / 2 + getSpeedX(0), getY(0) + getOffsetY(0), (byte)6);
        }
        if(point == 2)
        {
            return isBlocked(getX(0) + getOffsetX(0) + getBoxW(0) / 2 + getSpeedX(0), getY(0) + getOffsetY(0) + getBoxH(0), (byte)7);
        }
        if(point == 3)
        {
            return isBlocked(getX(0) + getOffsetX(0) + getSpeedX(0), getY(0) + getOffsetY(0) + getBoxH(0) - 8, (byte)8);
        }
        if(point == 4)
        {
            return isBlocked(getX(0) + getOffsetX(0) + getBoxW(0) + getSpeedX(0), getY(0) + getOffsetY(0) + getBoxH(0) - 8, (byte)9);
        }
        if(point == 5)
        {
            return isBlocked(getX(0) + getOffsetX(0) + getBoxW(0) / 2 + getSpeedX(0), getY(0) + getOffsetY(0) + getBoxH(0) - 8, (byte)10);
        }
        if(point == 6)
        {
            return isBlocked(getX(0) + getOffsetX(0) + getBoxW(0) / 2 + getSpeedX(0), getY(0) + getOffsetY(0) + getBoxH(0) + 1, (byte)11);
        }
        if(point == 7)
        {
            return isBlocked(getX(0) + getOffsetX(0) + getSpeedX(0), getY(0) + getOffsetY(0) + getBoxH(0) / 2, (byte)12);
        }
        if(point == 8)
        {
            return isBlocked(getX(0) + getOffsetX(0) + getBoxW(0) + getSpeedX(0), getY(0) + getOffsetY(0) + getBoxH(0) / 2, (byte)13);
        } else
        {
            return false;
        }
    }

    /**
     * Answers whether the map point (x, y) stops the hero. Tile 1 blocks every probe, and tile 3
     * blocks only the lower probes, and only when the hero is not rising.
     */
    public final boolean isBlocked(int x, int y, byte point)
    {
        try
        {
            // Points off the map, or at least a screen width or height right of or below the
            // camera, count as blocked. For example, with the camera at x 100 on a 176-pixel
            // screen, x = 276 is blocked.
            if(x < 0 || y < 0 || (x - BackgroundRenderer.cameraX()) >= GameHelper.canvasWidth || (y - BackgroundRenderer.cameraY()) >= GameHelper.canvasHeight || x >= BackgroundRenderer.mapWidth() || y >= BackgroundRenderer.mapHeight())
            {
                return true;
            }
            if(BackgroundRenderer.toScreenX(x) < 0 || BackgroundRenderer.toScreenX(x) > GameHelper.canvasWidth || BackgroundRenderer.toScreenY(y) < 0 || BackgroundRenderer.toScreenY(y) > GameHelper.canvasHeight)
            {
                return false;
            }
            if(BackgroundRenderer.tileAt(x, y) == 1)
            {
                return true;
            }
            // Tile 3 is a platform: solid only from above, for the lower probe points
            if((getSpeedY(0) > 0 || getSpeedY(0) == 0) && (point == 4 || point == 5 || point == 11 || point == 2 || point == 3 || point == 7) && BackgroundRenderer.tileAt(x, y) == 3 && BackgroundRenderer.tileAt(x, y - 10) != 1 && BackgroundRenderer.tileAt(x, y - 20) != 1 && BackgroundRenderer.tileAt(x, y - 10) != 3)
            {
                // Reached for probe ids 2, 3, 4, 5, 7 and 11, which are the bottom corners, the
                // below corners, the bottom centre and the below centre. It also requires no solid
                // tile 10 or 20 pixels above and no tile 3 10 pixels above.
                return true;
            }
        }
        catch(Exception e)
        {
            // Errors are logged and count as not blocked.
            System.out.println(new StringBuffer().append("playisWith:").append(e.toString()).toString());
        }
        return false;
    }

    /**
     * Resolves the hero against map tiles after the frame's move and returns whether a step was
     * undone or moved back. Attack and combo states skip it entirely.
     */
    public final boolean updateWithMap()
    {
        boolean moved = false;
        if(getState(0) == stateAttack || getState(0) == stateComboAttack)
        {
            return false;
        }
        try
        {
            // Enters water when either side at mid body is on tile 2 while falling, grounded or
            // standing, and not swimming down.
            if((BackgroundRenderer.tileAt(getX(0) + getOffsetX(0), getY(0) + getOffsetY(0) + getBoxH(0) / 2) == 2 || BackgroundRenderer.tileAt(getX(0) + getOffsetX(0) + getBoxW(0), getY(0) + getOffsetY(0) + getBoxH(0) / 2) == 2) && ((getSpeedY(0) > 0 || getState(0) < 5 || getState(0) == stateStand) && getState(0) != stateSwimDown))
            {
                setAction(0, stateSwim, 0);
            }
            // While swimming, a vertical hit undoes the vertical step and a side hit undoes the
            // horizontal one. Swimming up out of tile 2 becomes a jump.
            if(getState(0) > 20 && getState(0) < 25)
            {
                if((getSpeedY(0) > 0 && (touchesBelowLeft() || touchesBelowRight())) || (getSpeedY(0) < 0 && (touchesTopLeft() || touchesTopRight())))
                {
                    setPosition(0, getX(0), getY(0) - getSpeedY(0));
                    moved = true;
                }
                if((getSpeedX(0) > 0 && (touchesTopRight() || touchesBottomRight())) || (getSpeedX(0) < 0 && (touchesTopLeft() || touchesBottomLeft())))
                {
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                    moved = true;
                }
                if(getState(0) == stateSwimUp)
                {
                    if(BackgroundRenderer.tileAt(getX(0) + getOffsetX(0), getY(0) + getOffsetY(0) + getBoxH(0) / 2) != 2 && BackgroundRenderer.tileAt(getX(0) + getOffsetX(0) + getBoxW(0), getY(0) + getOffsetY(0) + getBoxH(0) / 2) != 2)
                    {
                        setAction(0, stateJump, 0);
                    }
                }
            } else
            {
                // Outside the swim states, inWater is refreshed here each frame.
                if(BackgroundRenderer.tileAt(getX(0) + getOffsetX(0), getY(0) + getOffsetY(0) + getBoxH(0) / 2) == 2 || BackgroundRenderer.tileAt(getX(0) + getOffsetX(0) + getBoxW(0), getY(0) + getOffsetY(0) + getBoxH(0) / 2) == 2)
                {
                    inWater = true;
                } else
                {
                    inWater = false;
                }
                // Rising: side hits at the head undo the horizontal step unless the head centre is
                // also blocked. A ceiling hit then moves the hero below the tile row its head is
                // in.
                if(getSpeedY(0) < 0)
                {
                    if(getSpeedX(0) > 0)
                    {
                        if(((touchesTopRight() && !touchesAt((byte)1)) || (touchesTopRight() && (touchesAt((byte)4) || touchesBottomRight()) && !touchesAt((byte)1) && !touchesTopLeft())))
                        {
                            moved = true;
                            setPosition(0, getX(0) - getSpeedX(0), getY(0));
                        }
                    }
                    if(getSpeedX(0) < 0)
                    {
                        if(((touchesTopLeft() && !touchesAt((byte)1)) || (touchesTopLeft() && (touchesAt((byte)3) || touchesBottomLeft()) && !touchesAt((byte)1) && !touchesTopRight())))
                        {
                            moved = true;
                            setPosition(0, getX(0) - getSpeedX(0), getY(0));
                        }
                    }
                    if((touchesTopLeft() || touchesAt((byte)1) || touchesTopRight()))
                    {
                        // Treats toTile as a 16-pixel row index. For example, row 5 puts the box
                        // top at (5 + 1) * 16 + 1 = 97.
                        setPosition(0, getX(0), (BackgroundRenderer.toTile(getY(0) + getOffsetY(0)) + 1) * 16 + 1 - getOffsetY(0));
                    }
                } else
                if(getSpeedY(0) > 0)
                {
                    // Falling: side probes undo the horizontal step. In jumpFall with a direction
                    // held, the hero is also pushed 2 pixels back, matching the 2-pixel nudge from
                    // handleKeyPress.
                    if(getSpeedX(0) > 0 || (getState(0) == stateJumpFall && rightHeld == 0))
                    {
                        if((touchesAt((byte)4) || touchesTopRight()) && !touchesAt((byte)2) && !touchesBottomLeft())
                        {
                            moved = true;
                            setPosition(0, getX(0) - getSpeedX(0), getY(0));
                            if(getState(0) == stateJumpFall && rightHeld == 0)
                            {
                                setPosition(0, getX(0) - 2, getY(0));
                            }
                        }
                    }
                    if(getSpeedX(0) < 0 || (getState(0) == stateJumpFall && leftHeld == 0))
                    {
                        if((touchesAt((byte)3) || touchesTopLeft()) && !touchesAt((byte)2) && !touchesBottomRight())
                        {
                            moved = true;
                            setPosition(0, getX(0) - getSpeedX(0), getY(0));
                            if(getState(0) == stateJumpFall && leftHeld == 0)
                            {
                                setPosition(0, getX(0) + 2, getY(0));
                            }
                        }
                    }
                    // Landing happens on the below-centre probe, or on the below probe of the
                    // facing side when that side's mid-low probe is clear. Landing from hangDrop,
                    // fall or jumpFall sets stateLand unless in water.
                    if(touchesAt((byte)6) || (isFacingLeft(0) && touchesBelowLeft() && !touchesAt((byte)3)) || (!isFacingLeft(0) && touchesBelowRight() && !touchesAt((byte)4)))
                    {
                        if(!inWater)
                        {
                            if(getState(0) == stateHangDrop || getState(0) == stateFall || getState(0) == stateJumpFall)
                            {
                                setAction(0, stateLand, 0);
                            }
                        }
                        // Snap the feet onto the 16-pixel tile grid
                        setPosition(0, getX(0), ((getY(0) + getOffsetY(0) + getBoxH(0) + 1) / 16) * 16 - 1 - getBoxH(0) - getOffsetY(0));
                    }
                    // Hang: when both head corners are on tile 4 while falling and down is
                    // released, the box top snaps to its 16-pixel row and the hero hangs. A top at
                    // 101 snaps to 96.
                    if(BackgroundRenderer.tileAt(getX(0) + getOffsetX(0), getY(0) + getOffsetY(0)) == 4 && BackgroundRenderer.tileAt(getX(0) + getOffsetX(0) + getBoxW(0), getY(0) + getOffsetY(0)) == 4 && downHeld == -1)
                    {
                        setPosition(0, getX(0), ((getY(0) + getOffsetY(0)) / 16) * 16 - getOffsetY(0));
                        setAction(0, stateHang, 0);
                    }
                }
                // Any remaining horizontal blocking undoes this frame's horizontal step.
                if(getSpeedX(0) > 0)
                {
                    if(touchesAt((byte)4) || touchesBottomRight() || touchesTopRight())
                    {
                        moved = true;
                        System.out.println("vx>0");
                        setPosition(0, getX(0) - getSpeedX(0), getY(0));
                    }
                } else
                if(getSpeedX(0) < 0 && (touchesAt((byte)3) || touchesBottomLeft() || touchesTopLeft()))
                {
                    moved = true;
                    System.out.println("vx<0");
                    setPosition(0, getX(0) - getSpeedX(0), getY(0));
                }
                // A hang move stops at the end of the tile 4 run on the leading side.
                if(getState(0) == stateHangMove)
                {
                    if((getSpeedX(0) < 0 && BackgroundRenderer.tileAt(getX(0) + getOffsetX(0), getY(0) + getOffsetY(0)) != 4) || getSpeedX(0) > 0 && BackgroundRenderer.tileAt(getX(0) + getOffsetX(0) + getBoxW(0), getY(0) + getOffsetY(0)) != 4)
                    {
                        setPosition(0, getX(0) - getSpeedX(0), getY(0));
                    }
                }
                // When not moving vertically, a bottom corner inside a floor with the probe 1
                // pixel below also hitting snaps the feet up with the landing formula. For
                // example, feet at 100 become 95, the last row above the boundary at 96.
                if(getSpeedY(0) == 0)
                {
                    if((touchesBottomLeft() && touchesBelowLeft() && !touchesAt((byte)3)) || (touchesBottomRight() && touchesBelowRight() && !touchesAt((byte)4)))
                    {
                        setPosition(0, getX(0), ((getY(0) + getOffsetY(0) + getBoxH(0) + 1) / 16) * 16 - 1 - getBoxH(0) - getOffsetY(0));
                    }
                }
                // Walking off a ledge: a grounded, attacking or standing hero with nothing below
                // and not over water starts to fall, unless platform is set.
                if(platform == -1 && (getState(0) < 5 || getState(0) == stateAttack || getState(0) == stateComboAttack || getState(0) == stateStand) && !touchesBelowLeft() && !touchesBelowRight() && !touchesAt((byte)6) && BackgroundRenderer.tileAt(getX(0) + getOffsetX(0) + getBoxW(0) / 2, getY(0) + getOffsetY(0) + getBoxH(0) / 2) != 2 && !inWater)
                {
                    setAction(0, stateFall, 0);
                }
            }
        }
        catch(Exception e)
        {
            System.out.println(new StringBuffer().append("HeroWithMap=").append(e.toString()).toString());
        }
        return moved;
    }

    /**
     * Sets the pending scroll so the hero stays within a 20-pixel dead zone around the screen
     * centre, moving at most 8 pixels per axis per frame. On a 176-pixel-wide canvas the band is
     * 78 to 98, so a hero at screen x 103 scrolls 5 and one at 120 scrolls 8.
     */
    private void moveCamera()
    {
        BackgroundRenderer.setScrollX(0);
        BackgroundRenderer.setScrollY(0);
        if(getX(0) - BackgroundRenderer.cameraX() > GameHelper.canvasWidth / 2 + 10)
        {
            if((getX(0) - BackgroundRenderer.cameraX() - (GameHelper.canvasWidth / 2 + 10)) > 8)
            {
                BackgroundRenderer.setScrollX(8);
            } else
            {
                BackgroundRenderer.setScrollX(getX(0) - BackgroundRenderer.cameraX() - (GameHelper.canvasWidth / 2 + 10));
            }
        } else
        if(getX(0) - BackgroundRenderer.cameraX() < GameHelper.canvasWidth / 2 - 10)
        {
            if((getX(0) - BackgroundRenderer.cameraX() - (GameHelper.canvasWidth / 2 - 10)) < -8)
            {
                BackgroundRenderer.setScrollX(-8);
            } else
            {
                BackgroundRenderer.setScrollX(getX(0) - BackgroundRenderer.cameraX() - (GameHelper.canvasWidth / 2 - 10));
            }
        }
        if(getY(0) - BackgroundRenderer.cameraY() > GameHelper.canvasHeight / 2 + 10)
        {
            if((getY(0) - BackgroundRenderer.cameraY() - (GameHelper.canvasHeight / 2 + 10)) > 8)
            {
                BackgroundRenderer.setScrollY(8);
            } else
            {
                BackgroundRenderer.setScrollY(getY(0) - BackgroundRenderer.cameraY() - (GameHelper.canvasHeight / 2 + 10));
            }
        } else
        if(getY(0) - BackgroundRenderer.cameraY() < GameHelper.canvasHeight / 2 - 10)
        {
            if((getY(0) - BackgroundRenderer.cameraY() - (GameHelper.canvasHeight / 2 - 10)) < -8)
            {
                BackgroundRenderer.setScrollY(-8);
            } else
            {
                BackgroundRenderer.setScrollY(getY(0) - BackgroundRenderer.cameraY() - (GameHelper.canvasHeight / 2 - 10));
                return;
            }
        }
    }

    /**
     * Ignored during the cooldown and after death. Without a mount, the hero enters the hurt state
     * and loses energy (except in "jx"), and dies at 0, restarting the death circle. While riding,
     * the damage hits the mount, and at 0 health the mount is removed and the hero jumps, or swims
     * for 305. Effect 100 appears at the target whenever the first two checks pass.
     */
    public final void takeDamage(int damage)
    {
        if(hurtCooldown != 0)
        {
            return;
        }
        if(getState(0) == stateDeath)
        {
            return;
        }
        int tx = 0;
        int ty = 0;
        if(grabbedIndex == -1)
        {
            tx = getX(0);
            ty = getY(0);
            // The cooldown and death were already checked above. The ride state still blocks
            // damage here.
            if(hurtCooldown == 0 && getState(0) != stateDeath && getState(0) != stateRide)
            {
                if(getState(0) != stateHurt)
                {
                    setAction(0, stateHurt, 0);
                }
                if(!GameHelper.musicVariant.equals("jx"))
                {
                    energy -= damage;
                }
                if(energy <= 0)
                {
                    energy = 0;
                    setAction(0, stateDeath, 0);
                    deathRadius = 0;
                }
                hurtCooldown = 1;
            }
        } else
        {
            tx = GameScreen.npcSprites.getX(grabbedIndex);
            ty = GameScreen.npcSprites.getY(grabbedIndex);
            if(hurtCooldown == 0 && getState(0) != stateDeath)
            {
                GameScreen.npcSprites.setHealth(grabbedIndex, GameScreen.npcSprites.getHealth(grabbedIndex) - damage);
                if(GameScreen.npcSprites.getHealth(grabbedIndex) <= 0)
                {
                    GameScreen.npcSprites.remove(grabbedIndex, true);
                    if(GameScreen.npcSprites.getType(grabbedIndex) != 305)
                    {
                        setAction(0, stateJump, 0);
                    } else
                    {
                        setAction(0, stateSwim, 0);
                    }
                    grabbedIndex = -1;
                }
                hurtCooldown = 1;
            }
        }
        GameScreen.effectSprites.spawn(tx, ty, (short)100, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
    }

    /**
     * Draws a 47-pixel bar filled in proportion to value over max, and the text value/max from 3x5
     * numberFontImage glyphs, with glyph 10 for the slash. For 150 of 300, 500 per mille gives a
     * 23-pixel bar, and the 7 characters take 28 pixels, so the text starts 9 pixels in. A max of
     * 0 gives an empty bar.
     */
    public final void drawGauge(Graphics g, int x, int y, int value, int max, int style)
    {
        int fillColor = 15537243;
        int shadeColor = 10354745;
        // Style 1 uses the second colour pair.
        if(style == 1)
        {
            fillColor = 16760862;
            shadeColor = 9856267;
        }
        int permille = 0;
        if(max > 0)
        {
            permille = (value * 1000) / max;
        }
        int barWidth = (permille * 47) / 1000;
        int textOffset = (47 - (String.valueOf(value).length() + String.valueOf(max).length() + 1) * 4) / 2;
        String s = new StringBuffer().append(value).append("/").append(max).toString();
        g.setColor(fillColor);
        g.fillRect(x, y, barWidth, 6);
        g.setColor(shadeColor);
        g.fillRect(x, y + 6, barWidth, 1);
        for(int n = 0; n < s.length(); n++)
        {
            g.setClip(x + n * 3, y + 2, 3, 5);
            if(s.substring(n, n + 1).equals("/"))
            {
                GameHelper.drawImageTiles(g, numberFontImage, x + textOffset + n * 4, y + 1, 3, 5, 10, 1);
                continue;
            }
            // Every character other than the slash is parsed as a single digit to choose its
            // glyph.
            GameHelper.drawImageTiles(g, numberFontImage, x + textOffset + n * 4, y + 1, 3, 5, Integer.parseInt(s.substring(n, n + 1)), 1);
        }
    }

    /**
     * Paints the HUD each frame and also advances several timers: the panel slide, the puzzle
     * timeout through paintPuzzle, the death circle growth and the arrow bob.
     */
    public final void drawStatusBar(Graphics g)
    {
        try
        {
            g.drawImage(backImage, 0, panelOffsetY, 0);
            g.drawImage(headImage, 13, 1 + panelOffsetY, 0);
            drawGauge(g, 44, 12 + panelOffsetY, energy, maxEnergy, 0);
            g.setClip(20, GameHelper.canvasHeight - 20, 16, 16);
            g.drawImage(iconImage, 20, GameHelper.canvasHeight - 20, 0);
            // Counts are clamped here before drawing, so a stock pushed over its cap elsewhere is
            // stored at the cap from the next paint. For example, 95 potions plus 10 bought
            // becomes 99.
            if(itemCounts[0] > 99)
            {
                itemCounts[0] = 99;
            }
            drawNumber(g, itemCounts[0], 36, GameHelper.canvasHeight - 17);
            // Each item icon is a 16x16 clip window on iconImage. The image is shifted so the
            // windows show icons 1, 3 and 2 for items 1, 2 and 3.
            g.setClip(GameHelper.canvasWidth - 104, GameHelper.canvasHeight - 20, 16, 16);
            g.drawImage(iconImage, GameHelper.canvasWidth - 104 - 16, GameHelper.canvasHeight - 20, 0);
            if(itemCounts[1] > 9)
            {
                itemCounts[1] = 9;
            }
            drawNumber(g, itemCounts[1], GameHelper.canvasWidth - 104 + 17, GameHelper.canvasHeight - 17);
            g.setClip(GameHelper.canvasWidth - 76, GameHelper.canvasHeight - 20, 16, 16);
            g.drawImage(iconImage, GameHelper.canvasWidth - 76 - 48, GameHelper.canvasHeight - 20, 0);
            if(itemCounts[2] > 9)
            {
                itemCounts[2] = 9;
            }
            drawNumber(g, itemCounts[2], GameHelper.canvasWidth - 76 + 17, GameHelper.canvasHeight - 17);
            g.setClip(GameHelper.canvasWidth - 48, GameHelper.canvasHeight - 20, 16, 16);
            g.drawImage(iconImage, GameHelper.canvasWidth - 48 - 32, GameHelper.canvasHeight - 20, 0);
            if(itemCounts[3] > 9)
            {
                itemCounts[3] = 9;
            }
            drawNumber(g, itemCounts[3], GameHelper.canvasWidth - 48 + 17, GameHelper.canvasHeight - 17);
            paintPuzzle(g);
            // While riding, the panel slides up 8 pixels per paint until it reaches -56. The mount
            // panel is drawn at -56 - panelOffsetY, so it reaches y 0 as the hero panel leaves; at
            // -24 the mount panel is at y -32.
            if(grabbedIndex != -1)
            {
                if(panelOffsetY > -56)
                {
                    panelOffsetY -= 8;
                }
                int headWidth = 0;
                int headOffset = 0;
                short data = GameScreen.npcSprites.getLevel(grabbedIndex);
                short hp = GameScreen.npcSprites.getHealth(grabbedIndex);
                short maxHp = GameHelper.getShortCell(data, 2);
                g.drawImage(backImage, 0, -56 - panelOffsetY, 0);
                // The mount's head comes from one strip: 301 at offset 0 and width 24, 305 at 76
                // and width 28, and 307 at 129 and width 25.
                if(GameHelper.getShortCell(data, 0) == 301)
                {
                    headWidth = 24;
                    headOffset = 0;
                } else
                if(GameHelper.getShortCell(data, 0) == 305)
                {
                    headWidth = 28;
                    headOffset = 76;
                } else
                if(GameHelper.getShortCell(data, 0) == 307)
                {
                    headWidth = 25;
                    headOffset = 129;
                }
                g.setClip(15, -57 - panelOffsetY, headWidth, mountHeadImage.getHeight());
                g.drawImage(mountHeadImage, 15 - headOffset, -57 - panelOffsetY, 0);
                g.setClip(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);
                drawGauge(g, 44, -44 - panelOffsetY, hp, maxHp, 0);
            } else
            if(panelOffsetY < 0)
            {
                panelOffsetY += 8;
            }
            // On death the circle grows by 10 per paint, and deathChoice stays 0 meanwhile. Once
            // it reaches either screen dimension, the two choice texts and a marker are shown and
            // the hero is redrawn at a fixed screen spot.
            if(getState(0) == stateDeath)
            {
                if(deathRadius < GameHelper.canvasWidth && deathRadius < GameHelper.canvasHeight)
                {
                    deathRadius += 10;
                    deathChoice = 0;
                }
                g.setColor(0, 0, 0);
                g.fillArc(GameHelper.canvasWidth / 2 - deathRadius, GameHelper.canvasHeight / 2 - deathRadius, deathRadius * 2, deathRadius * 2, 0, 360);
                if(deathRadius >= GameHelper.canvasWidth || deathRadius >= GameHelper.canvasHeight)
                {
                    GameHelper.drawRotatedImage(arrowImage, g, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, (GameHelper.canvasWidth / 2 - GameHelper.fontWidth * 2) - 3 - arrowImage.getHeight(), (GameHelper.canvasHeight - GameHelper.fontHeight * 3) + deathChoice * GameHelper.fontHeight, 0);
                    GameHelper.drawWrappedText(g, GameHelper.configValues[15], GameHelper.canvasWidth / 2 - GameHelper.fontWidth * 2, GameHelper.canvasHeight - GameHelper.fontHeight * 3, 100, 100, 0, true);
                    GameHelper.drawWrappedText(g, GameHelper.configValues[16], GameHelper.canvasWidth / 2 - GameHelper.fontWidth * 2, GameHelper.canvasHeight - GameHelper.fontHeight * 2, 100, 100, 0, true);
                    GameHelper.drawBulletIcons(g, 1);
                }
                if(deathRadius >= GameHelper.canvasWidth || deathRadius >= GameHelper.canvasHeight)
                {
                    setPosition(0, GameHelper.canvasWidth / 2 + BackgroundRenderer.cameraX(), GameHelper.canvasHeight / 3 + BackgroundRenderer.cameraY());
                    paint(g, 0);
                }
            }
            // iconFrame cycles from 0 to 3 to bob the arrow shown when screenState is 1. The arrow
            // is on the left when telType is below 2 and on the right otherwise.
            iconFrame++;
            if(iconFrame > 3)
            {
                iconFrame = 0;
            }
            if(GameScreen.screenState == 1)
            {
                if(GameHelper.telType < 2)
                {
                    GameHelper.drawRotatedImage(arrowImage, g, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, 2, (GameHelper.canvasHeight - arrowImage.getHeight()) - iconFrame, 0);
                } else
                {
                    GameHelper.drawRotatedImage(arrowImage, g, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, (GameHelper.canvasWidth - arrowImage.getWidth()) - 2, (GameHelper.canvasHeight - arrowImage.getHeight()) - iconFrame, 0);
                }
            }
        }
        catch(Exception e)
        {
            System.out.println(new StringBuffer().append("pantUI:").append(e.toString()).toString());
            e.printStackTrace();
        }
    }

    /**
     * Draws each decimal digit of value through a 10x10 clip on numberImage, shifting the strip 10
     * pixels per digit value. For 47, digit 4 is drawn at x with the strip moved 40 left, then 7
     * at x + 10. The clip is reset to the full screen afterwards.
     */
    private void drawNumber(Graphics g, int value, int x, int y)
    {
        String s = String.valueOf(value);
        for(int n = 0; n < s.length(); n++)
        {
            g.setClip(x + n * 10, y, 10, 10);
            g.drawImage(numberImage, (x + n * 10) - Integer.parseInt(s.substring(n, n + 1)) * 10, y, 0);
        }

        g.setClip(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);
    }

    /**
     * Starts a 16-frame shake unless one is already running, in which case the call does nothing.
     */
    public final void shakeScreen()
    {
        if(shakeActive)
        {
            return;
        } else
        {
            shakeActive = true;
            shakeAmount = 16;
            shakeTimer = 16;
            return;
        }
    }

    /**
     * Skipped while the shop is open. Each frame alternates the vertical scroll between
     * +shakeAmount and -shakeAmount, and every 4 frames the amount drops to shakeTimer / 4. Frames
     * 16 to 13 use 4, frames 12 to 9 use 3, and so on down to 1, and the shake ends when the timer
     * reaches 0.
     */
    private void updateShake()
    {
        if(!shakeActive)
        {
            return;
        }
        if(GameScreen.gameWorld.shopState != -1)
        {
            return;
        } else
        {
            BackgroundRenderer.applyScroll();
            if(shakeTimer % 4 == 0)
            {
                shakeAmount = (byte)(shakeTimer / 4);
            }
            if(shakeTimer % 2 == 0)
            {
                BackgroundRenderer.setScrollY(shakeAmount);
            } else
            {
                BackgroundRenderer.setScrollY(-shakeAmount);
            }
            BackgroundRenderer.applyScroll();
            shakeTimer--;
            if(shakeTimer == 0)
            {
                shakeActive = false;
            }
            return;
        }
    }

    /**
     * Starts a timed message. Any i other than -1 makes it visible.
     */
    public final void showMessage(int i, String s)
    {
        messageIndex = (byte)i;
        messageTimer = 0;
        messageText = s;
        messageLines = 0;
    }

    /**
     * Shows the message for 60 paints, then clears it. A messageLines value of 0 means the text is
     * unmeasured: the first paint draws it once to get the line count, so that frame centres it as
     * if it had 0 lines.
     */
    public final void drawMessage(Graphics g)
    {
        try
        {
            if(messageIndex == -1)
            {
                return;
            }
            messageTimer++;
            if(messageTimer > 60)
            {
                messageIndex = -1;
                messageText = "";
                return;
            }
            int top = (GameHelper.canvasHeight - (GameHelper.fontHeight + 1) * messageLines) / 2;
            if(messageLines == 0)
            {
                messageLines = GameHelper.drawWrappedText(g, messageText, 20, top, GameHelper.canvasWidth - 40, GameHelper.canvasHeight, 0, true);
            }
            // Multi-line text gets a box spanning the screen less 10 pixels on each side. A single
            // line gets a centred box sized to its characters at fontWidth + 1 each, plus 10
            // pixels of padding on each side.
            if(messageLines > 1)
            {
                g.setColor(3347725);
                g.fillRect(10, top - 5, GameHelper.canvasWidth - 20, (GameHelper.fontHeight + 1) * messageLines + 10);
                g.setColor(15584642);
                g.fillRect(11, top - 4, GameHelper.canvasWidth - 22, (GameHelper.fontHeight + 1) * messageLines + 8);
                GameHelper.drawWrappedText(g, messageText, 20, top, GameHelper.canvasWidth - 40, GameHelper.canvasHeight, 0, true);
            } else
            {
                int left = (GameHelper.canvasWidth - (GameHelper.fontWidth + 1) * messageText.length()) / 2;
                g.setColor(3347725);
                g.fillRect(left - 10, top - 5, (GameHelper.fontWidth + 1) * messageText.length() + 20, (GameHelper.fontHeight + 1) * messageLines + 10);
                g.setColor(15584642);
                g.fillRect(left - 9, top - 4, (GameHelper.fontWidth + 1) * messageText.length() + 18, (GameHelper.fontHeight + 1) * messageLines + 8);
                GameHelper.drawWrappedText(g, messageText, left, top, GameHelper.canvasWidth - 40, GameHelper.canvasHeight, 0, true);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("paintMessger=").append(e.toString()).toString());
        }
    }

    /**
     * Pause list navigation. With pauseOffset 1, row 0 is the shop and rows 1 to 4 are resume,
     * help, sound and quit; with 0, those four are rows 0 to 3. The selection runs from 0 to
     * pauseItemCount, which is 3 + pauseOffset.
     */
    public final void handlePauseKey(int i)
    {
        if(GameHelper.musicVariant.equals("jx")) {
            pauseOffset = 0;
        } else 
        {
            pauseOffset = GameHelper.duanDaiOpen;
        }
        pauseItemCount = (byte)(3 + pauseOffset);
        if(pauseSubState == 0)
        {
            if(i == 1)
            {
                if(pauseSelection > 0)
                {
                    pauseSelection--;
                }
            } else
            if(i == 6)
            {
                if(pauseSelection < pauseItemCount)
                {
                    pauseSelection++;
                }
            } else
            if(i == 8 || i == GameHelper.leftKey || i == 53)
            {
                // The row tests run in order, so the final pauseSelection == 0 case is reached
                // only when pauseOffset is 1. For example, offset 1 with selection 3 toggles
                // sound.
                if(pauseSelection == 0 + pauseOffset)
                {
                    GameScreen.screenState = 1;
                    GameHelper.playMusic();
                } else
                if(pauseSelection == 2 + pauseOffset)
                {
                    GameHelper.musicEnabled = !GameHelper.musicEnabled;
                    if(GameHelper.musicEnabled)
                    {
                        GameHelper.playMusic();
                    } else
                    {
                        GameHelper.stopMusic();
                    }
                } else
                if(pauseSelection == 1 + pauseOffset)
                {
                    // Help lays out configValues[0] inside the mission pack image and switches to
                    // the paged view.
                    GameHelper.initTextLayout(GameHelper.configValues[0].length(), (GameHelper.canvasWidth - GameScreen.mission.packImage.getWidth()) / 2 + 22, (GameHelper.canvasHeight - GameScreen.mission.packImage.getHeight()) / 2 + 17, 85, 85);
                    pauseSubState = 1;
                    pauseSelection = 0;
                } else
                if(pauseSelection == 3 + pauseOffset)
                {
                    GameScreen.screenState = 0;
                    MenuScreen.currentState = MenuScreen.STATE_MENU;
                    GameScreen.loading = true;
                    return;
                } else
                if(pauseSelection == 0)
                {
                    openShop(0);
                    GameScreen.screenState = 1;
                    GameHelper.playMusic();
                }
            } else
            if(i == GameHelper.rightKey)
            {
                GameScreen.screenState = 1;
                GameHelper.playMusic();
            }
        } else
        if(pauseSubState == 1 && !GameHelper.handlePageKey(i))
        {
            // In the help view, page keys scroll the text. When handlePageKey returns false, the
            // list comes back with selection 0.
            pauseSubState = pauseSelection = 0;
            return;
        }
    }

    /**
     * Recomputes pauseOffset the same way handlePauseKey does, then draws pauseItemCount + 1
     * centred rows, each pauseItemImage high plus 5. The selected row is flanked by arrows that
     * move with pauseAnim, which runs from 0 to 5.
     */
    public final void drawPause(Graphics g)
    {
        try
        {
            if(GameHelper.musicVariant.equals("jx")) {
                pauseOffset = 0;
            }
            else
            {
                pauseOffset = GameHelper.duanDaiOpen;
            }
            pauseItemCount = (byte)(3 + pauseOffset);
            pauseAnim++;
            if(pauseAnim > 5)
            {
                pauseAnim = 0;
            }
            if(pauseSubState == 0)
            {
                int left = (GameHelper.canvasWidth - pauseItemImage.getWidth()) / 2;
                int top = ((GameHelper.canvasHeight - (pauseItemImage.getHeight() + 5) * ((pauseItemCount + 1))) / 2);
                // A list taller than the screen starts at y 2.
                if(top < 0)
                {
                    top = 2;
                }
                for(int row = 0; row < pauseItemCount + 1; row++)
                {
                    g.setClip(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);
                    g.drawImage(pauseItemImage, left, top + (pauseItemImage.getHeight() + 5) * row, 0);
                    if(row == pauseSelection)
                    {
                        g.drawImage(pauseArrowImage, ((left - pauseArrowImage.getWidth()) - 5) + pauseAnim, top + 8 + (pauseItemImage.getHeight() + 5) * row, 0);
                        GameHelper.drawRotatedImage(pauseArrowImage, g, 0, 0, pauseArrowImage.getWidth(), pauseArrowImage.getHeight(), 2, ((left + pauseItemImage.getWidth()) + 5) - pauseAnim, top + 8 + (pauseItemImage.getHeight() + 5) * row, 0);
                    }
                    if(row == 0 + pauseOffset)
                    {
                        g.drawImage(loadImage, left + 29, top + 9 + (pauseItemImage.getHeight() + 5) * row, 0);
                    } else
                    if(row == 1 + pauseOffset)
                    {
                        // Row labels come from clip windows on shared label images.
                        g.setClip(left + 29, top + 9 + (pauseItemImage.getHeight() + 5) * row, 80, 16);
                        g.drawImage(loadImage, left - 29 + 29, top + 9 + (pauseItemImage.getHeight() + 5) * row, 0);
                        g.drawImage(helpImage, left + 29 + 29, top + 9 + (pauseItemImage.getHeight() + 5) * row, 0);
                    } else
                    if(row == 2 + pauseOffset)
                    {
                        g.setClip(left + 37, top + 9 + (pauseItemImage.getHeight() + 5) * row, 45, 16);
                        g.drawImage(soundImage, left + 37, top + 9 + (pauseItemImage.getHeight() + 5) * row, 0);
                        if(!GameHelper.musicEnabled)
                        {
                            g.setClip(left + 29 + 37, top + 9 + (pauseItemImage.getHeight() + 5) * row, 40, 16);
                            g.drawImage(soundImage, left + 29 - 43 + 37, top + 9 + (pauseItemImage.getHeight() + 5) * row, 0);
                        }
                    } else
                    if(row == 3 + pauseOffset)
                    {
                        g.setClip(left + 31 - 29 + 29, top + 9 + (pauseItemImage.getHeight() + 5) * row, 60, 16);
                        g.drawImage(loadImage, left + 31 - 29 + 29, top + 9 + (pauseItemImage.getHeight() + 5) * row, 0);
                        g.drawImage(quitImage, left + 29, top + 9 + (pauseItemImage.getHeight() + 5) * row, 0);
                    } else
                    if(row == 0)
                    {
                        g.drawImage(mjImage, left + 29, top + 9 + (pauseItemImage.getHeight() + 5) * row, 0);
                    }
                }

            } else
            {
                // Help view: the mission pack image with the paged help text.
                int left = (GameHelper.canvasWidth - GameScreen.mission.packImage.getWidth()) / 2;
                int top = (GameHelper.canvasHeight - GameScreen.mission.packImage.getHeight()) / 2;
                g.drawImage(GameScreen.mission.packImage, left, top, 0);
                GameHelper.drawPagedText(g, GameHelper.configValues[0], 0);
            }

            GameHelper.drawBulletIcons(g, 0);
        }
        catch(Exception e)
        {
            System.out.println(new StringBuffer().append("pause=").append(e.toString()).toString());
        }
    }

    /**
     * Draws the full-screen shop for the current shopState. Once a payment succeeds, it grants the
     * item and saves.
     */
    public final void drawShop(Graphics g)
    {
        BackgroundRenderer.setScrollX(0);
        BackgroundRenderer.setScrollY(0);
        g.setClip(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);
        int innerColor = 15912599;
        int borderColor = 4463616;
        int frameColor = 5055249;
        int outerColor = 8277038;
        short w = GameHelper.canvasWidth;
        short h = GameHelper.canvasHeight;
        g.setColor(outerColor);
        g.fillRect(0, 0, w, h);
        g.setColor(frameColor);
        g.fillRect(1, 1, w - 2, h - 2);
        g.setColor(borderColor);
        g.drawRect(2, 2, w - 4, h - 4);
        g.setColor(innerColor);
        g.fillRect(3, 3, w - 6, h - 6);
        int margin = 10;
        int offs = 10;
        int yy = offs + GameHelper.fontHeight + 5;
        int ww = GameHelper.canvasWidth - (margin * 2);
        int hh = GameHelper.canvasHeight - (offs * 2);
        // Rows are 25 pixels tall, and the visible count is (height - 20) / 25, capped at 6. A
        // height of 208 gives 7, capped to 6, while a height of 160 gives 5 and needs scrolling.
        shopVisible = (byte)((GameHelper.canvasHeight - 20) / 25);
        if(shopVisible > shopMaxItems)
        {
            shopVisible = shopMaxItems;
        }
        // yy2 centres the leftover pixels of the row area. For height 208, hh is 188 and 188 - 175
        // = 13 is left over, giving a 6-pixel shift.
        int yy2 = yy + ((hh - (hh / 25 * 25)) / 2);
        if(shopState == 0)
        {
            // The title is centred as a 4-character label.
            GameHelper.drawLabel(g, "\u79d8\u7c4d\u5546\u5e97", (short)((GameHelper.canvasWidth - (GameHelper.fontWidth + 1) * 4) / 2), (short)yy2, 0, true);
            // Clamps the selection into the visible rows.
            if(shopSelection > shopVisible - 1)
            {
                shopSelection = (byte)(shopVisible - 1);
            }
            for(int row = 0; row < shopVisible; row++)
            {
                if(shopSelection == row)
                {
                    g.setColor(10379057);
                } else
                {
                    g.setColor(14857594);
                }
                g.fillRect(margin, yy2 + GameHelper.fontHeight + 5 + row * 25, ww, 23);
                if(shopSelection == row)
                {
                    g.setColor(14857594);
                } else
                {
                    g.setColor(10379057);
                }
                // Item names are configValues[8 + row + shopScroll].
                g.drawString(GameHelper.configValues[8 + row + shopScroll], margin + 10, yy2 + GameHelper.fontHeight + 5 + row * 25 + 2, 0);
            }

            g.setColor(10635008);
            // Up and down markers appear when rows are scrolled off above or below.
            if(shopScroll > 0)
            {
                g.drawLine(GameHelper.canvasWidth / 2 - 4, yy2 + GameHelper.fontHeight + 4, GameHelper.canvasWidth / 2 + 4, yy2 + GameHelper.fontHeight + 4);
                g.drawLine(GameHelper.canvasWidth / 2 - 4, yy2 + GameHelper.fontHeight + 4, GameHelper.canvasWidth / 2, yy2 + GameHelper.fontHeight);
                g.drawLine(GameHelper.canvasWidth / 2 + 4, yy2 + GameHelper.fontHeight + 4, GameHelper.canvasWidth / 2, yy2 + GameHelper.fontHeight);
            }
            if(shopScroll + shopVisible < shopMaxItems)
            {
                g.drawLine(GameHelper.canvasWidth / 2 - 4, GameHelper.canvasHeight - 15, GameHelper.canvasWidth / 2 + 4, GameHelper.canvasHeight - 15);
                g.drawLine(GameHelper.canvasWidth / 2 - 4, GameHelper.canvasHeight - 15, GameHelper.canvasWidth / 2, GameHelper.canvasHeight - 11);
                g.drawLine(GameHelper.canvasWidth / 2 + 4, GameHelper.canvasHeight - 15, GameHelper.canvasWidth / 2, GameHelper.canvasHeight - 11);
            }
            // A scrolling notice is built from startupValue. It moves 2 pixels per paint and wraps
            // after its width plus the screen width, but it is drawn only when the value is below
            // 999.
            if(GameHelper.startupValue != 0)
            {
                if(GameHelper.startupValue < 999)
                {
                    g.drawString(new StringBuffer().append("\u672c\u6e38\u620f\u6d88\u8d39\u4e0a\u9650").append(GameHelper.startupValue).append("\u5143\uff0c\u8fbe\u5230\u4e0a\u9650\u540e\u5c06\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\u3002").toString(), GameHelper.canvasWidth - scrollText, 12, 0);
                }
                scrollText += 2;
                if(scrollText > g.getFont().stringWidth(new StringBuffer().append("\u672c\u6e38\u620f\u6d88\u8d39\u4e0a\u9650").append(GameHelper.startupValue).append("\u5143\uff0c\u8fbe\u5230\u4e0a\u9650\u540e\u5c06\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\u3002").toString()) + GameHelper.canvasWidth)
                {
                    scrollText = 0;
                }
            }
        } else
        if(shopState == 1 || shopState == 2)
        {
            // The description view shows a fixed notice instead of the description when the item
            // is already owned (scale at 4, or feature bought) or its stock is at the cap.
            // handleShopKey refuses payment under the same tests.
            if((shopSelection == 1 && speedScale == 4) || (shopSelection == 2 && gaugeScale == 4) || (shopSelection == 6 && hasFeature == 1))
            {
                drawWrappedLines(g, "\u5df2\u62e5\u6709\u6b64\u529f\u80fd\uff01\u65e0\u9700\u518d\u8d2d\u4e70\uff01", ww, 10, 10, 25, 10635008);
            } else
            if((shopSelection == 0 && GameScreen.gameWorld.itemCounts[0] >= 99) || (shopSelection == 3 && GameScreen.gameWorld.itemCounts[1] == 9) || (shopSelection == 4 && GameScreen.gameWorld.itemCounts[2] == 9) || (shopSelection == 5 && GameScreen.gameWorld.itemCounts[3] == 9))
            {
                drawWrappedLines(g, "\u5df2\u8fbe\u5230\u6570\u91cf\u4e0a\u9650\uff01\u65e0\u9700\u518d\u8d2d\u4e70\uff01", ww, 10, 10, 25, 10635008);
            } else
            {
                GameHelper.drawPagedText(g, GameScreen.effects.getDescription(shopSelection), 0);
            }
        } else
        if(shopState == 3 || shopState == 4)
        {
            GameScreen.effects.paint(g);
            // The grant happens once, because the state is moved to doneState before applying it.
            // Items 1 and 2 double the scale and the stat, for example speedScale 2 to 4 and
            // moveSpeed 60 to 120. Items 3 to 5 fill stock to 9, and item 0 adds 10 potions.
            if(GameScreen.effects.state == GameScreen.effects.successState)
            {
                GameScreen.effects.state = GameScreen.effects.doneState;
                switch(shopSelection)
                {
                case 0: // '\0'
                    GameScreen.gameWorld.itemCounts[0] += 10;
                    break;

                case 1: // '\001'
                    speedScale += speedScale;
                    GameScreen.gameWorld.moveSpeed += GameScreen.gameWorld.moveSpeed;
                    break;

                case 2: // '\002'
                    gaugeScale += gaugeScale;
                    GameScreen.gameWorld.maxEnergy += GameScreen.gameWorld.maxEnergy;
                    break;

                case 3: // '\003'
                    GameScreen.gameWorld.itemCounts[1] = 9;
                    break;

                case 4: // '\004'
                    GameScreen.gameWorld.itemCounts[2] = 9;
                    break;

                case 5: // '\005'
                    GameScreen.gameWorld.itemCounts[3] = 9;
                    break;

                case 6: // '\006'
                    hasFeature = 1;
                    break;

                default:
                    break;
                }
                // Every purchase writes the save data from GameHelper.encodeSaveData. The
                // permanent upgrades also write the three scale bytes to rankStore.
                GameScreen.saveGame.setArchiveRecordByte(GameHelper.encodeSaveData(), (byte)0);
                if(shopSelection == 1 || shopSelection == 2 || shopSelection == 6)
                {
                    byte scales[] = new byte[3];
                    scales[0] = speedScale;
                    scales[1] = gaugeScale;
                    scales[2] = hasFeature;
                    GameScreen.rankStore.setArchiveRecordByte(scales, (byte)0);
                }
            }
        }
        // Bullet icons are drawn only in the list and description views.
        if(shopState < 3)
        {
            GameHelper.drawBulletIcons(g, 0);
        }
    }

    /**
     * Routes a key by shopState. Page keys scroll the description, up and down move through the
     * list, confirm advances, and the right soft key goes back. The payment step is then handled
     * according to GameScreen.effects.state.
     */
    public final void handleShopKey(int i)
    {
        if(shopState == 1 || shopState == 2)
        {
            if(i == 2 || i == 5)
            {
                GameHelper.handlePageKey(i);
            }
        }
        // Up moves the highlight, and at the top row it scrolls the list back.
        if(i == 1)
        {
            if(shopState == 0)
            {
                if(shopSelection > 0)
                {
                    shopSelection--;
                } else
                if(shopScroll > 0)
                {
                    shopScroll--;
                }
            }
        } else
        if(i == 6)
        {
            // Down moves the highlight to the last visible row, then scrolls until the last item,
            // index shopMaxItems - 1.
            if(shopState == 0)
            {
                if(shopSelection < shopVisible - 1)
                {
                    shopSelection++;
                } else
                if(shopSelection + shopScroll < shopMaxItems - 1)
                {
                    shopScroll++;
                }
            }
        } else
        if(i == 8 || i == GameHelper.leftKey || i == 53)
        {
            // Confirm in the list lays out the description text and opens it.
            if(shopState == 0)
            {
                GameHelper.initTextLayout(GameScreen.effects.getDescription(shopSelection).length(), 8, 8, GameHelper.canvasWidth - 16, GameHelper.canvasHeight - 38);
                shopState = 1;
            } else
            if(shopState == 1 || shopState == 2)
            {
                // An owned or full item sends the view back one state, from 1 to 0 or from 2 to 1.
                // Otherwise payment is prepared and the state moves to 3 or 4.
                if((shopSelection == 1 && speedScale == 4) || (shopSelection == 2 && gaugeScale == 4) || (shopSelection == 6 && hasFeature == 1) || (shopSelection == 0 && GameScreen.gameWorld.itemCounts[0] >= 99) || (shopSelection == 3 && GameScreen.gameWorld.itemCounts[1] == 9) || (shopSelection == 4 && GameScreen.gameWorld.itemCounts[2] == 9) || (shopSelection == 5 && GameScreen.gameWorld.itemCounts[3] == 9))
                {
                    shopState--;
                    return;
                }
                GameScreen.effects.prepare(shopSelection, 0);
                shopState += 2;
                return;
            }
        } else
        if(i == GameHelper.rightKey)
        {
            // Back from state 0 closes the shop (-1), and back from 1 returns to the list. From
            // the directly opened state 2 it reloads: to the hub, except in lv1, where the same
            // level reloads.
            if(shopState < 2)
            {
                shopState--;
            } else
            if(shopState == 2)
            {
                if(GameHelper.musicVariant.equals("lv1"))
                {
                    GameScreen.loading = true;
                } else
                {
                    GameHelper.musicVariant = "gmenu";
                    GameScreen.loading = true;
                }
            }
        }
        // Payment step by effects.state. In state 1, confirm sends and records success or failure,
        // and back returns to the description. In state 3, confirm retries and back cancels. In
        // state 5, confirm returns to the list, or for item 6 closes the shop and sends lv1 to the
        // hub.
        if(shopState == 3 || shopState == 4)
        {
            System.out.println(new StringBuffer().append("State==").append(GameScreen.effects.state).toString());
            switch(GameScreen.effects.state)
            {
            case 1: // '\001'
                if(i == 8 || i == GameHelper.leftKey || i == 53)
                {
                    if(GameScreen.effects.send())
                    {
                        GameScreen.effects.state = GameScreen.effects.successState;
                    } else
                    {
                        GameScreen.effects.state = GameScreen.effects.failedState;
                    }
                } else
                if(i == GameHelper.rightKey)
                {
                    shopState -= 2;
                }
                break;

            case 3: // '\003'
                if(i == 8 || i == GameHelper.leftKey || i == 53)
                {
                    GameScreen.effects.retry();
                } else
                if(i == GameHelper.rightKey)
                {
                    GameScreen.effects.cancel();
                    shopState -= 2;
                }
                break;

            case 5: // '\005'
                if(i == GameHelper.leftKey || i == 8 || i == 53)
                {
                    if(shopSelection < 6)
                    {
                        shopState = 0;
                    } else
                    {
                        if(GameHelper.musicVariant.equals("lv1"))
                        {
                            GameHelper.musicVariant = "gmenu";
                            GameScreen.loading = true;
                        }
                        shopState = -1;
                    }
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Value 6 opens item 6's description directly in state 2 with its text laid out. Any other
     * value opens the item list.
     */
    public final void openShop(int i)
    {
        shopSelection = 0;
        switch(i)
        {
        case 6: // '\006'
            shopState = 2;
            shopSelection = 6;
            GameHelper.initTextLayout(GameScreen.effects.getDescription(shopSelection).length(), 8, 8, GameHelper.canvasWidth - 16, GameHelper.canvasHeight - 38);
            break;

        default:
            shopState = 0;
            break;
        }
    }

    /**
     * Draws s in lines no wider than wrapWidth, measured with GameScreen.fontNormal, moving down
     * lineHeight per line, and returns the line count. Lines at or below the bottom of the canvas
     * are counted but not drawn. For example, "ab\ncd" draws "ab" then "cd" and returns 2, and an
     * empty string returns 1.
     */
    public static final int drawWrappedLines(Graphics g, String s, int wrapWidth, int x, int y, int lineHeight, int color) {
        int lines = 0;
        int startY = y;
        g.setColor(color);
        while (true) {
            int index;
            String t;
            if ((index = findWrapIndex(s, GameScreen.fontNormal, wrapWidth)) == 0) {
                if (y >= startY && y < GameHelper.canvasHeight) {
                    g.drawString(s, x, y, 0);
                }
                ++lines;
                return lines;
            }
            // A break at a newline leaves the newline out of the drawn text.
            if (s.charAt(index - 1) == '\n') t = s.substring(0, index - 1);
            else t = s.substring(0, index);
            if (y >= startY && y < GameHelper.canvasHeight) {
                g.drawString(t, x, y, 0);
            }
            ++lines;
            s = s.substring(index, s.length());
            y += lineHeight;
        }
    }

    /**
     * Returns the index just past the first newline, or the index of the first character that
     * pushes the width past width, or 0 when the whole string fits. A first character wider than
     * width also returns 0, so the caller draws the rest of the string as its last line.
     */
    public static final int findWrapIndex(String s, Font f, int width) {
        int wid = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c;
            if ((c = s.charAt(i)) == '\n') return i + 1;
            if ((wid += f.charWidth(c)) > width) return i;
        }
        return 0;
    }
}
