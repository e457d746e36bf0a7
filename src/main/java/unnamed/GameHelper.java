/*
 * Static helpers shared by the game's screens: they read packed resource files into string lists
 * and a typed table, draw text, sprite-sheet frames and flipped or rotated images, test boxes for
 * overlap and hits between actors, play MIDI music, and pack world progress into a save array. The
 * loaders keep their results in static fields that later calls read, so loadSettings and loadTable
 * must run before the drawing code, getShortCell or findRowIndex rely on them. Paged text works as
 * a trio: initTextLayout fixes the page geometry, drawPagedText paints the current page from it,
 * and handlePageKey moves between pages. The hit tests use entry 0 of GameScreen.gameWorld as the
 * hero box, or the grabbed entry of GameScreen.npcSprites while grabbedIndex is not -1.
 */
package unnamed;

import com.action.Base;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Every member is static, so all screens share one copy of the layout, scroll, music and table
 * state below.
 */
public final class GameHelper extends Base {
    public static short canvasWidth;
    public static short canvasHeight;
    /**
     * drawWrappedText divides by fontWidth, and initTextLayout gives each character a cell of
     * fontWidth + 1 by fontHeight + 1 pixels.
     */
    public static byte fontWidth;
    public static byte fontHeight;
    /**
     * Read by drawBulletIcons: values 0 and 2 select one corner arrangement of the icons, and any
     * other value selects the mirrored one.
     */
    public static byte telType;
    /**
     * Soft-key codes that handlePageKey compares against; these defaults hold until loadSettings
     * replaces them from the configuration strings.
     */
    public static byte leftKey = -6;
    public static byte rightKey = -7;
    /**
     * Shared scroll state for drawWrappedText: scrollOffset is the vertical pixel shift applied to
     * every row, and scrollCount counts overflowing calls up to 40, with scrolling starting once
     * it passes 15.
     */
    public static short scrollOffset = 0;
    public static byte scrollCount = 0;
    /**
     * playMusic checks only its first character: a leading "b" picks /im/b.mid on screen states 1
     * and 2, and anything else picks /im/l.mid.
     */
    public static String musicVariant = "l1";
    public static boolean musicPlaying;
    /**
     * Guards the single retry inside playMusic so that a repeated failure cannot recurse without
     * end.
     */
    private static boolean musicRetrying;
    public static Player musicPlayer;
    /**
     * playMusic sets this to 30 before each start and passes it to the player's volume control.
     */
    public static byte musicVolume = 0;
    public static boolean musicEnabled = true;
    /**
     * Filled by loadStrings; loadSettings reads entries 0 to 8 and then sets the array to null.
     */
    public static String[] configValues;
    public static Image bulletImage;
    public static DirectGraphics directGraphics;
    /**
     * One type byte per table column: 1 marks a short cell, 0 a 20-byte string and 2 an 80-byte
     * string.
     */
    private static byte[] columnTypes;
    /**
     * For each column, its position inside a shortTable or stringTable row. Short columns and
     * string columns are numbered separately, so types [1,0,1] give indexes [0,0,1].
     */
    private static byte[] columnIndexes;
    /**
     * Raw table bytes, valid only while loadTable runs. readShortAt, readIntAt and readFixedString
     * all read from this array, and it is set to null once parsing ends.
     */
    private static byte[] tableData;
    private static short[][] shortTable;
    private static String[][] stringTable;
    private static int columnCount;
    private static int rowCount;
    /**
     * Fixed byte widths of the two kinds of string cell in the table format.
     */
    private static byte smallStringLength = 20;
    private static byte largeStringLength = 80;
    /**
     * Page geometry written by initTextLayout and read by drawPagedText and handlePageKey: the
     * top-left of the text block, the page count, lines per page, characters per line and the page
     * now shown.
     */
    public static short textX = 0;
    public static short textY = 0;
    public static byte pageCount = 0;
    public static byte linesPerPage = 0;
    public static byte charsPerLine = 0;
    public static byte currentPage = 0;
    public static Image arrowImage;
    /**
     * Animation counter for the page arrows, cycling from 0 to 5; drawPagedText shifts each arrow
     * by arrowFrame / 2 pixels.
     */
    public static byte arrowFrame = 0;
    public static byte duanDaiOpen = 0;
    public static String gameIndex = "";
    public static String phoneName = "N7370";
    public static String monsterPath = "im/guaiwu";
    public static String startupCode = "23432454";
    /**
     * Set by loadStartupImage: true when the second header byte is 0.
     */
    public static boolean platformType = true;
    public static int startupValue = 12;
    /**
     * Eight strings read by loadStartupImage; entry 3 becomes startupCode and entry 4 is parsed
     * into startupValue.
     */
    public static String[] startupStrings;
    public static byte[] headerBytes;

    static {
        Font.getFont(32, 0, 16);
    }

    /**
     * Reads a resource made of a 2-byte little-endian count, followed by that many entries, each a
     * 2-byte little-endian byte length and then UTF-8 bytes. The trimmed strings go into
     * configValues. Any failure is logged and swallowed, which can leave configValues partly
     * filled, with nulls at the end.
     */
    public static final void loadStrings(String path) {
        Object owner = new Object();
        try {
            // The resource is looked up through Object's class, so a name without a leading slash
            // would resolve against java.lang. If the resource is missing, the stream wraps null
            // and the first read fails into the catch.
            DataInputStream stream = new DataInputStream(owner.getClass().getResourceAsStream(path));
            byte[] header = new byte[2];
            stream.readFully(header);
            // Example: header bytes {3, 0} give a count of 3.
            configValues = new String[readShort(header)];
            for (int i = 0; i < configValues.length; i++) {
                byte[] lengthBytes = new byte[2];
                stream.readFully(lengthBytes);
                byte[] data = new byte[readShort(lengthBytes)];
                stream.readFully(data);
                configValues[i] = bytesToString(data);
                System.out.println("data=" + configValues[i]);
            }
            stream.close();
            System.gc();
        }
        catch (Exception exception) {
            System.out.println("LoadData:" + exception.toString());
            exception.printStackTrace();
        }
    }

    /**
     * Decodes two bytes as a little-endian signed short, with bytes[0] as the low byte and
     * bytes[1] as the high byte. Example: {0x10, 0x02} gives 0x0210 = 528; a high byte of 0x80 or
     * more gives a negative value.
     */
    public static final short readShort(byte[] bytes) {
        short low;
        short value = 0;
        value = (short)((low = (short)((short)(bytes[0] & 255))) | (value = (short)((short)(bytes[1] & 255))) << 8);
        return value;
    }

    public static final String bytesToString(byte[] bytes) {
        String s = "";
        try {
            // trim strips padding such as spaces and zero bytes at either end. On a decoding error
            // the empty string is returned.
            s = new String(bytes, "UTF-8").trim();
        }
        catch (Exception exception) {
            System.out.println("getString:" + exception.toString());
        }
        return s;
    }

    /**
     * Draws one string with its top-left at (x, y). Styles 1 and 3 share one text colour and every
     * other style uses 0. Style 3 first paints the string in the outline colour at all eight
     * one-pixel neighbours, so the fill drawn last sits on a border.
     */
    public static final void drawLabel(Graphics graphics, String text, int x, int y, int style, boolean flag) {
        try {
            int textColor;
            int outlineColor = 0;
            boolean hasOutline = style == 3 ? true : false;
            // Resetting to the full canvas means a narrower clip left by earlier drawing cannot
            // cut the text.
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            switch (style) {
                case 1: {
                    textColor = 16777215;
                    break;
                }
                case 3: {
                    outlineColor = 10635008;
                    textColor = 16777215;
                    break;
                }
                default: {
                    textColor = 0;
                }
            }
            if (hasOutline) {
                graphics.setColor(outlineColor);
                graphics.drawString(text, x - 1, y - 1, 0);
                graphics.drawString(text, x, y - 1, 0);
                graphics.drawString(text, x + 1, y - 1, 0);
                graphics.drawString(text, x - 1, y, 0);
                graphics.drawString(text, x + 1, y, 0);
                graphics.drawString(text, x - 1, y + 1, 0);
                graphics.drawString(text, x, y + 1, 0);
                graphics.drawString(text, x + 1, y + 1, 0);
            }
            graphics.setColor(textColor);
            graphics.drawString(text, x, y, 0);
        }
        catch (Exception exception) {
            System.out.println("paintBulletText:" + exception.toString());
        }
    }

    /**
     * Loads /im/bullet.png once and draws slices of it as icons in the bottom corners, 5 pixels in
     * from the edges. Each icon is a clip window over the strip, and the image is shifted so the
     * wanted slice shows through. Modes 0, 3 and 4 draw two icons. Mode 1 draws only the icon at
     * image columns 0–12, and mode 2 draws only the one at columns 26–42. A telType of 0 or 2 puts
     * the columns-0–12 icon on the left; any other telType swaps the sides.
     */
    public static final void drawBulletIcons(Graphics graphics, int mode) {
        if (bulletImage == null) {
            try {
                bulletImage = Image.createImage("/im/bullet.png");
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        if (mode == 0) {
            if (telType != 0 && telType != 2) {
                // Example for a telType other than 0 or 2: the right clip starts at canvasWidth -
                // 22 and the image is drawn there too, showing columns 0–12. The left clip spans 5
                // to 22 with the image at -21, showing columns 26–42.
                graphics.setClip(canvasWidth - 5 - 17, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
                graphics.drawImage(bulletImage, canvasWidth - 5 - 17, canvasHeight - 5 - bulletImage.getHeight(), 0);
                graphics.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 17, 15);
                graphics.drawImage(bulletImage, -21, canvasHeight - 5 - bulletImage.getHeight(), 0);
            } else {
                graphics.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
                graphics.drawImage(bulletImage, 5, canvasHeight - 5 - bulletImage.getHeight(), 0);
                graphics.setClip(canvasWidth - 5 - 17, canvasHeight - 5 - bulletImage.getHeight(), 17, 15);
                graphics.drawImage(bulletImage, canvasWidth - 5 - 17 - 26, canvasHeight - 5 - bulletImage.getHeight(), 0);
            }
        } else if (mode == 1) {
            if (telType != 0 && telType != 2) {
                graphics.setClip(canvasWidth - 5 - 17, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
                graphics.drawImage(bulletImage, canvasWidth - 5 - 17, canvasHeight - 5 - bulletImage.getHeight(), 0);
            } else {
                graphics.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
                graphics.drawImage(bulletImage, 5, canvasHeight - 5 - bulletImage.getHeight(), 0);
            }
        } else if (mode == 2) {
            if (telType != 0 && telType != 2) {
                graphics.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 17, 15);
                graphics.drawImage(bulletImage, -21, canvasHeight - 5 - bulletImage.getHeight(), 0);
            } else {
                graphics.setClip(canvasWidth - 5 - 17, canvasHeight - 5 - bulletImage.getHeight(), 17, 15);
                graphics.drawImage(bulletImage, canvasWidth - 5 - 17 - 26, canvasHeight - 5 - bulletImage.getHeight(), 0);
            }
        } else if (mode == 3) {
            if (telType != 0 && telType != 2) {
                // Mode 3 pairs columns 0–12 with columns 13–25: an image drawn at -8 under a clip
                // starting at 5 exposes column 13 first.
                graphics.setClip(canvasWidth - 5 - 13, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
                graphics.drawImage(bulletImage, canvasWidth - 5 - 13, canvasHeight - 5 - bulletImage.getHeight(), 0);
                graphics.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
                graphics.drawImage(bulletImage, -8, canvasHeight - 5 - bulletImage.getHeight(), 0);
            } else {
                graphics.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
                graphics.drawImage(bulletImage, 5, canvasHeight - 5 - bulletImage.getHeight(), 0);
                graphics.setClip(canvasWidth - 5 - 13, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
                graphics.drawImage(bulletImage, canvasWidth - 5 - 26, canvasHeight - 5 - bulletImage.getHeight(), 0);
            }
        } else if (mode == 4) {
            if (telType != 0 && telType != 2) {
                // Mode 4 pairs columns 0–12 with columns 43–55, by drawing the image at -38 under
                // a clip starting at 5.
                graphics.setClip(canvasWidth - 5 - 16, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
                graphics.drawImage(bulletImage, canvasWidth - 5 - 16, canvasHeight - 5 - bulletImage.getHeight(), 0);
                graphics.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
                graphics.drawImage(bulletImage, -38, canvasHeight - 5 - bulletImage.getHeight(), 0);
            } else {
                graphics.setClip(5, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
                graphics.drawImage(bulletImage, 5, canvasHeight - 5 - bulletImage.getHeight(), 0);
                graphics.setClip(canvasWidth - 5 - 16, canvasHeight - 5 - bulletImage.getHeight(), 13, 15);
                graphics.drawImage(bulletImage, canvasWidth - 5 - 16 - 43, canvasHeight - 5 - bulletImage.getHeight(), 0);
            }
        }
        // Restores the full-canvas clip for the next drawing call.
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Splits text into rows of width / fontWidth characters with no word breaks, draws each
     * character on a fixed grid, and returns the row count as a byte. When the rows are taller
     * than the box, the text scrolls upward by itself inside a clip of the box, using the shared
     * scrollOffset and scrollCount. Styles 0, 1 and 3 each pick a colour, and style 3 also
     * outlines each character. An exception before the count is computed, such as a box narrower
     * than one character, is logged and gives 0.
     */
    public static final byte drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height, int style, boolean flag) {
        byte result = 0;
        try {
            int outlineColor = 0;
            int textColor = 0;
            boolean hasOutline = style == 3 ? true : false;
            switch (style) {
                case 0: {
                    textColor = 10635008;
                    break;
                }
                case 1: {
                    textColor = 16777215;
                    break;
                }
                case 3: {
                    outlineColor = 10635008;
                    textColor = 16777215;
                }
            }
            int length = text.length();
            // Example: 25 characters in a 60-pixel box with fontWidth 12 give rowChars 5 and
            // lineCount 5. 26 characters give 6, because a partial row rounds up.
            int rowChars = width / fontWidth;
            int lineCount = length / rowChars;
            if (rowChars * lineCount < length) {
                lineCount++;
            }
            result = (byte)lineCount;
            // Centres the grid horizontally: with width 65 and fontWidth 12, rowChars is 5, and
            // the 5 spare pixels give offsetX 2.
            int offsetX = (width - rowChars * fontWidth) / 2;
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            if (lineCount * fontHeight > height) {
                // scrollCount acts as a start delay. The offset does not move until the count
                // passes 15, that is, from the 16th overflowing call; after that scrollOffset
                // drops one pixel per call. This method never resets scrollCount.
                if (scrollCount < 40) {
                    scrollCount = (byte)(scrollCount + 1);
                }
                if (scrollCount > 15) {
                    --scrollOffset;
                }
                // This holds once scrollOffset falls below minus the text height, meaning the last
                // row has moved above the top of the box; the text then restarts just below the
                // bottom. Example: 4 rows with fontHeight 15 wrap around when scrollOffset reaches
                // -61.
                if (y + lineCount * fontHeight + scrollOffset < y) {
                    scrollOffset = (short)height;
                }
                graphics.setClip(x, y, width, height);
            } else {
                // Text that fits is drawn without scrolling.
                scrollOffset = 0;
            }
            for (int i = 0; i < lineCount; ++i) {
                String line;
                // The last row may be short, so the substring stops at the end of the text.
                if ((i + 1) * rowChars > text.length()) {
                    line = text.substring(i * rowChars, text.length());
                } else {
                    line = text.substring(i * rowChars, rowChars * (i + 1));
                }
                for (int j = 0; j < line.length(); ++j) {
                    // Characters are drawn one at a time at multiples of fontWidth, so the spacing
                    // follows fontWidth rather than the font's own glyph widths. For style 3, the
                    // eight neighbours are painted in the outline colour before the fill.
                    if (hasOutline) {
                        graphics.setColor(outlineColor);
                        graphics.drawString(line.substring(j, j + 1), x + offsetX + j * fontWidth - 1, y + 0 + i * fontHeight + scrollOffset, 0);
                        graphics.drawString(line.substring(j, j + 1), x + offsetX + j * fontWidth + 1, y + 0 + i * fontHeight + scrollOffset, 0);
                        graphics.drawString(line.substring(j, j + 1), x + offsetX + j * fontWidth, y + 0 + i * fontHeight + scrollOffset - 1, 0);
                        graphics.drawString(line.substring(j, j + 1), x + offsetX + j * fontWidth, y + 0 + i * fontHeight + scrollOffset + 1, 0);
                        graphics.drawString(line.substring(j, j + 1), x + offsetX + j * fontWidth + 1, y + 0 + i * fontHeight + scrollOffset + 1, 0);
                        graphics.drawString(line.substring(j, j + 1), x + offsetX + j * fontWidth - 1, y + 0 + i * fontHeight + scrollOffset + 1, 0);
                        graphics.drawString(line.substring(j, j + 1), x + offsetX + j * fontWidth + 1, y + 0 + i * fontHeight + scrollOffset - 1, 0);
                        graphics.drawString(line.substring(j, j + 1), x + offsetX + j * fontWidth - 1, y + 0 + i * fontHeight + scrollOffset - 1, 0);
                    }
                    graphics.setColor(textColor);
                    graphics.drawString(line.substring(j, j + 1), x + offsetX + j * fontWidth, y + 0 + i * fontHeight + scrollOffset, 0);
                }
            }
        }
        catch (Exception exception) {
            System.out.println("text:" + exception.toString());
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Tests whether the actor's collision box at index touches the hero box. The hero box is the
     * grabbed entry of GameScreen.npcSprites while grabbedIndex is not -1, and entry 0 of
     * GameScreen.gameWorld otherwise. Each box runs from x + offsetX to that plus boxW, and
     * likewise on y. The test rejects only when one box lies strictly beyond the other on some
     * side, so touching edges count as overlap.
     */
    public static final boolean isOverlapping(Actor actor, int index) {
        if (GameScreen.gameWorld.grabbedIndex != -1) {
            if (GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getBoxW(GameScreen.gameWorld.grabbedIndex) < actor.getX(index) + actor.getOffsetX(index) || GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetX(GameScreen.gameWorld.grabbedIndex) > actor.getX(index) + actor.getOffsetX(index) + actor.getBoxW(index) || GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getBoxH(GameScreen.gameWorld.grabbedIndex) < actor.getY(index) + actor.getOffsetY(index) || GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetY(GameScreen.gameWorld.grabbedIndex) > actor.getY(index) + actor.getOffsetY(index) + actor.getBoxH(index)) {
                return false;
            }
        } else if (GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getOffsetX(0) + GameScreen.gameWorld.getBoxW(0) < actor.getX(index) + actor.getOffsetX(index) || GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getOffsetX(0) > actor.getX(index) + actor.getOffsetX(index) + actor.getBoxW(index) || GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getOffsetY(0) + GameScreen.gameWorld.getBoxH(0) < actor.getY(index) + actor.getOffsetY(index) || GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getOffsetY(0) > actor.getY(index) + actor.getOffsetY(index) + actor.getBoxH(index)) {
            return false;
        }
        return true;
    }

    /**
     * Tests the actor's box built from getSpawnX/Y/W/H against the hero box, chosen as in
     * isOverlapping. A zero spawn width gives false. The actor held at grabbedIndex never hits
     * when its type is 301, 305 or 307. Touching edges count as a hit.
     */
    public static final boolean attackHitsHero(Actor actor, int index) {
        if (actor.getSpawnW(index) == 0) {
            return false;
        }
        if (GameScreen.gameWorld.grabbedIndex == index && (actor.getType(index) == 301 || actor.getType(index) == 305 || actor.getType(index) == 307)) {
            return false;
        }
        if (GameScreen.gameWorld.grabbedIndex != -1) {
            if (actor.getX(index) + actor.getSpawnX(index) + actor.getSpawnW(index) < GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetX(GameScreen.gameWorld.grabbedIndex) || actor.getX(index) + actor.getSpawnX(index) > GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getBoxW(GameScreen.gameWorld.grabbedIndex) || actor.getY(index) + actor.getSpawnY(index) + actor.getSpawnH(index) < GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetY(GameScreen.gameWorld.grabbedIndex) || actor.getY(index) + actor.getSpawnY(index) > GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getOffsetY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getBoxH(GameScreen.gameWorld.grabbedIndex)) {
                return false;
            }
        } else if (actor.getX(index) + actor.getSpawnX(index) + actor.getSpawnW(index) < GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getOffsetX(0) || actor.getX(index) + actor.getSpawnX(index) > GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getOffsetX(0) + GameScreen.gameWorld.getBoxW(0) || actor.getY(index) + actor.getSpawnY(index) + actor.getSpawnH(index) < GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getOffsetY(0) || actor.getY(index) + actor.getSpawnY(index) > GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getOffsetY(0) + GameScreen.gameWorld.getBoxH(0)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the damage the actor at index takes, or 0. The checks run in a fixed order and the
     * first one that decides wins: a grabbed actor of type 301, 305 or 307 takes nothing; next
     * comes an active shot that overlaps the actor; next the grabbed sprite's spawn box, when
     * something is grabbed; and last the hero's own spawn box. Any exception is logged and gives
     * 0.
     */
    public static final byte heroHitDamage(Actor actor, int index) {
        byte result;
        try {
            if ((actor.getType(index) == 301 || actor.getType(index) == 305 || actor.getType(index) == 307) && index == GameScreen.gameWorld.grabbedIndex) {
                return 0;
            }
            // A shot counts only when shotIndex is set, the shot is not hidden, its state is 0,
            // and its box overlaps the actor's box, with touching edges included.
            if (GameScreen.gameWorld.shotIndex != -1 && !GameScreen.gameWorld.isHidden(GameScreen.gameWorld.shotIndex) && GameScreen.gameWorld.getState(GameScreen.gameWorld.shotIndex) == 0 && GameScreen.gameWorld.getX(GameScreen.gameWorld.shotIndex) + GameScreen.gameWorld.getOffsetX(GameScreen.gameWorld.shotIndex) + GameScreen.gameWorld.getBoxW(GameScreen.gameWorld.shotIndex) >= actor.getX(index) + actor.getOffsetX(index) && GameScreen.gameWorld.getX(GameScreen.gameWorld.shotIndex) + GameScreen.gameWorld.getOffsetX(GameScreen.gameWorld.shotIndex) <= actor.getX(index) + actor.getOffsetX(index) + actor.getBoxW(index) && GameScreen.gameWorld.getY(GameScreen.gameWorld.shotIndex) + GameScreen.gameWorld.getOffsetY(GameScreen.gameWorld.shotIndex) + GameScreen.gameWorld.getBoxH(GameScreen.gameWorld.shotIndex) >= actor.getY(index) + actor.getOffsetY(index) && GameScreen.gameWorld.getY(GameScreen.gameWorld.shotIndex) + GameScreen.gameWorld.getOffsetY(GameScreen.gameWorld.shotIndex) <= actor.getY(index) + actor.getOffsetY(index) + actor.getBoxH(index)) {
                // A shot hits once: its action is set to 1 and shotIndex is cleared to -1, so
                // later calls skip it. The damage is the shot's label parsed as a number; if
                // parsing throws, the catch returns 0 after the action has already been set, and
                // shotIndex stays set.
                GameScreen.gameWorld.setAction(GameScreen.gameWorld.shotIndex, 1, 0);
                result = (byte)Integer.parseInt(GameScreen.gameWorld.getLabel(GameScreen.gameWorld.shotIndex));
                GameScreen.gameWorld.shotIndex = -1;
                return result;
            }
            // Without a grab, a zero spawn width on the hero leaves no box to test, so the result
            // is 0.
            if (GameScreen.gameWorld.getSpawnW(0) == 0 && GameScreen.gameWorld.grabbedIndex == -1) {
                return 0;
            }
            if (GameScreen.gameWorld.grabbedIndex != -1 && GameScreen.npcSprites.getSpawnW(GameScreen.gameWorld.grabbedIndex) == 0) {
                return 0;
            }
            if (GameScreen.gameWorld.grabbedIndex != -1) {
                // The attacker must face the actor. A grabbed sprite left of the actor while the
                // hero faces left, or right of it while the hero faces right, deals nothing; equal
                // x passes this check.
                if (GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) < actor.getX(index) && GameScreen.gameWorld.isFacingLeft(0) || GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) > actor.getX(index) && !GameScreen.gameWorld.isFacingLeft(0)) {
                    return 0;
                }
                if (GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnW(GameScreen.gameWorld.grabbedIndex) < actor.getX(index) + actor.getOffsetX(index) || GameScreen.npcSprites.getX(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnX(GameScreen.gameWorld.grabbedIndex) > actor.getX(index) + actor.getOffsetX(index) + actor.getBoxW(index) || GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnH(GameScreen.gameWorld.grabbedIndex) < actor.getY(index) + actor.getOffsetY(index) || GameScreen.npcSprites.getY(GameScreen.gameWorld.grabbedIndex) + GameScreen.npcSprites.getSpawnY(GameScreen.gameWorld.grabbedIndex) > actor.getY(index) + actor.getOffsetY(index) + actor.getBoxH(index)) {
                    return 0;
                }
                // Damage comes from column 3 of the table row given by the grabbed sprite's level;
                // getShortCell yields -1 for row -1.
                result = (byte)getShortCell(GameScreen.npcSprites.getLevel(GameScreen.gameWorld.grabbedIndex), 3);
                return result;
            }
            if (GameScreen.gameWorld.getX(0) < actor.getX(index) && GameScreen.gameWorld.isFacingLeft(0) || GameScreen.gameWorld.getX(0) > actor.getX(index) && !GameScreen.gameWorld.isFacingLeft(0)) {
                return 0;
            }
            if (GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getSpawnX(0) + GameScreen.gameWorld.getSpawnW(0) < actor.getX(index) + actor.getOffsetX(index) || GameScreen.gameWorld.getX(0) + GameScreen.gameWorld.getSpawnX(0) > actor.getX(index) + actor.getOffsetX(index) + actor.getBoxW(index) || GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getSpawnY(0) + GameScreen.gameWorld.getSpawnH(0) < actor.getY(index) + actor.getOffsetY(index) || GameScreen.gameWorld.getY(0) + GameScreen.gameWorld.getSpawnY(0) > actor.getY(index) + actor.getOffsetY(index) + actor.getBoxH(index)) {
                return 0;
            }
            // moveSpeed also serves as the hero's damage. The cast keeps only the low 8 bits, so
            // 200 would become -56.
            return (byte)GameScreen.gameWorld.moveSpeed;
        }
        catch (Exception exception) {
            System.out.println("playAttackNpc=" + exception.toString());
            return 0;
        }
    }

    /**
     * Inclusive box test between two actors, with each box spanning x + offsetX to that plus boxW
     * and y + offsetY to that plus boxH. Swapping the two actors gives the same result.
     */
    public static final boolean entitiesOverlap(Actor first, int firstIndex, Actor second, int secondIndex) {
        if (second.getX(secondIndex) + second.getOffsetX(secondIndex) + second.getBoxW(secondIndex) >= first.getX(firstIndex) + first.getOffsetX(firstIndex) && second.getX(secondIndex) + second.getOffsetX(secondIndex) <= first.getX(firstIndex) + first.getOffsetX(firstIndex) + first.getBoxW(firstIndex) && second.getY(secondIndex) + second.getOffsetY(secondIndex) + second.getBoxH(secondIndex) >= first.getY(firstIndex) + first.getOffsetY(firstIndex) && second.getY(secondIndex) + second.getOffsetY(secondIndex) <= first.getY(firstIndex) + first.getOffsetY(firstIndex) + first.getBoxH(firstIndex)) {
            return true;
        }
        return false;
    }

    /**
     * Draws frame number frame from a sheet laid out left to right, then top to bottom, in cells
     * of frameWidth by frameHeight. The column count is the image width divided by frameWidth,
     * rounded up. Example: width 100 and frameWidth 30 give 4 columns, so frame 5 is row 1, column
     * 1, and the sheet is drawn at (x - 30, y - frameHeight). The clip is frameCount cells wide,
     * so the frames that follow in the same row show beside it. A negative frame draws nothing.
     */
    public static final void drawImageTiles(Graphics graphics, Image image, int x, int y, int frameWidth, int frameHeight, int frame, int frameCount) {
        int row;
        if (frame < 0) {
            return;
        }
        int imageWidth = image.getWidth();
        int columns = imageWidth / frameWidth;
        if (columns * frameWidth < image.getWidth()) {
            columns = columns + 1;
        }
        row = frame / columns;
        graphics.setClip(x, y, frameWidth * frameCount, frameHeight);
        graphics.drawImage(image, x - frameWidth * (frame % columns), y - frameHeight * row, 0);
        // Restores full-canvas clipping.
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Starts looping MIDI for the current screen state, unless music is disabled or already
     * playing. Screen state 0 uses /im/m.mid, and states 1 and 2 choose by musicVariant. For any
     * other state the stream stays null, and createPlayer throws into the catch.
     */
    public static final void playMusic() {
        InputStream inputStream = null;
        Object object = new Object();
        try {
            if (!musicEnabled) {
                return;
            }
            if (musicPlaying) {
                return;
            }
            musicVolume = 30;
            if (GameScreen.screenState == 0) {
                inputStream = object.getClass().getResourceAsStream("/im/m.mid");
            } else if (GameScreen.screenState == 1 || GameScreen.screenState == 2) {
                inputStream = musicVariant.substring(0, 1).equals("b") ? object.getClass().getResourceAsStream("/im/b.mid") : object.getClass().getResourceAsStream("/im/l.mid");
            }
            musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
            // musicPlaying is set right after the player exists, before prefetch and start, so
            // that stopMusic in the catch can close a player that failed at a later step.
            musicPlaying = true;
            // A loop count of -1 makes the player repeat until it is stopped.
            musicPlayer.setLoopCount(-1);
            musicPlayer.prefetch();
            VolumeControl volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(musicVolume);
            musicPlayer.start();
        }
        catch (Exception exception) {
            System.out.println("Open mid Err " + exception);
            GameHelper.stopMusic();
            // After a failure, one retry is made, and only for that exact exception text.
            // musicRetrying blocks a second nested retry and is cleared once the retry returns.
            if (!musicRetrying && exception.toString().equals("javax.microedition.media.MediaException: -18")) {
                musicRetrying = true;
                GameHelper.playMusic();
                musicRetrying = false;
            }
        }
    }

    /**
     * Closes the player only when musicPlaying says one is open, calling realize before close. If
     * either call throws, the error is logged and musicPlaying stays true.
     */
    public static final void stopMusic() {
        try {
            if (musicPlaying) {
                musicPlayer.realize();
                musicPlayer.close();
                musicPlaying = false;
            }
        }
        catch (Exception exception) {
            System.out.println("Close Mid Err " + exception);
        }
    }

    /**
     * Draws the image at (x, y) in one of eight orientations. Transform 0 uses the plain Graphics.
     * Transforms 1 to 7 go through DirectGraphics, whose manipulation value adds the
     * horizontal-flip flag 8192 to a rotation in degrees, so 8372 is a flip plus 180 and 8462 is a
     * flip plus 270. Values outside 0 to 7 draw nothing.
     */
    public static final void drawRotatedImage(Image image, Graphics graphics, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int x, int y, int anchor) {
        // The wrapper is fetched for each call's Graphics and stored in the shared directGraphics
        // field.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        switch (transform) {
            case 0: {
                graphics.drawImage(image, x, y, 0);
                break;
            }
            case 1: {
                directGraphics.drawImage(image, x, y, 0, 8372);
                break;
            }
            case 2: {
                directGraphics.drawImage(image, x, y, 0, 8192);
                break;
            }
            case 3: {
                directGraphics.drawImage(image, x, y, 0, 180);
                break;
            }
            case 4: {
                directGraphics.drawImage(image, x, y, 0, 8462);
                break;
            }
            case 5: {
                directGraphics.drawImage(image, x, y, 0, 270);
                break;
            }
            case 6: {
                directGraphics.drawImage(image, x, y, 0, 90);
                break;
            }
            case 7: {
                directGraphics.drawImage(image, x, y, 0, 8282);
            }
        }
    }

    /**
     * Loads a fixed-layout table resource. The layout is a 4-byte little-endian total size that
     * counts those 4 bytes, then a 2-byte column count, one type byte per column, a 2-byte row
     * count, and then the rows, each a run of cells whose width depends on the column type. Shorts
     * go to shortTable and strings to stringTable, both indexed through columnIndexes. Errors are
     * logged, leaving the tables filled only as far as parsing got.
     */
    public static final void loadTable(String path) {
        int offset = 0;
        Object owner = new Object();
        try {
            DataInputStream inputStream = new DataInputStream(owner.getClass().getResourceAsStream(path));
            tableData = new byte[4];
            inputStream.readFully(tableData);
            // Example: a size of 1000 makes the next read take the remaining 996 bytes. From here
            // on, offsets are relative to that second buffer.
            int size = GameHelper.readIntAt(0);
            tableData = new byte[size - 4];
            inputStream.readFully(tableData);
            inputStream.close();
            columnCount = GameHelper.readShortAt(0);
            offset += 2;
            columnTypes = new byte[columnCount];
            System.out.println("cap:" + columnCount);
            columnIndexes = new byte[columnCount];
            int shortColumns = 0;
            int stringColumns = 0;
            // Short columns and string columns are counted separately, and any type other than 1
            // is placed in the string table.
            for (int i = 0; i < columnCount; ++i) {
                columnTypes[i] = tableData[offset];
                if (columnTypes[i] != 1) {
                    columnIndexes[i] = (byte)stringColumns++;
                } else {
                    columnIndexes[i] = (byte)shortColumns++;
                }
                ++offset;
            }
            rowCount = readShortAt(offset);
            shortTable = new short[rowCount][shortColumns];
            stringTable = new String[rowCount][stringColumns];
            offset += 2;
            for (int i = 0; i < rowCount; ++i) {
                for (int j = 0; j < columnCount; ++j) {
                    // A type other than 0, 1 or 2 reads no bytes and leaves its string cell null.
                    switch (columnTypes[j]) {
                        case 0: {
                            stringTable[i][columnIndexes[j]] = GameHelper.readFixedString(offset, smallStringLength).trim();
                            offset += smallStringLength;
                            break;
                        }
                        case 1: {
                            shortTable[i][columnIndexes[j]] = GameHelper.readShortAt(offset);
                            offset += 2;
                            break;
                        }
                        case 2: {
                            stringTable[i][columnIndexes[j]] = GameHelper.readFixedString(offset, largeStringLength).trim();
                            offset += largeStringLength;
                            break;
                        }
                    }
                }
            }
            // Dropping the raw bytes means readShortAt, readIntAt and readFixedString work only
            // while a load is in progress.
            tableData = null;
            System.gc();
        }
        catch (Exception exception) {
            System.out.println("LoadData:" + exception.toString());
            exception.printStackTrace();
        }
    }

    /**
     * Returns the short at (row, column), or -1 when row is -1 or the column holds strings. A
     * stored value of -1 looks the same as these cases. Other out-of-range arguments throw.
     */
    public static final short getShortCell(int row, int column) {
        if (row == -1 || columnTypes[column] != 1) {
            return -1;
        }
        return shortTable[row][columnIndexes[column]];
    }

    /**
     * Searches linearly from startRow, clamped to 0, for the first row whose short in the column
     * equals value. Returns -1 for a string column or when nothing matches; an exception, such as
     * one from a bad column, is logged and also gives -1.
     */
    public static final short findRowIndex(int column, short value, int startRow) {
        try {
            if (columnTypes[column] != 1) {
                return -1;
            }
            if (startRow < 0) {
                startRow = 0;
            }
            for (int i = startRow; i < rowCount; ++i) {
                if (shortTable[i][columnIndexes[column]] != value) continue;
                return (short)i;
            }
        }
        catch (Exception exception) {
            System.out.println("RowIndex:" + exception.toString() + ",aCol=" + column + ",aName:" + value);
        }
        return -1;
    }

    /**
     * Copies length bytes of tableData starting at offset and decodes them as trimmed UTF-8, so
     * the zero padding of a fixed-width cell is dropped. Errors, including a null tableData, give
     * the empty string.
     */
    public static final String readFixedString(int offset, int length) {
        String string = "";
        try {
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; ++i) {
                bytes[i] = tableData[offset + i];
            }
            string = new String(bytes, "UTF-8").trim();
        }
        catch (Exception exception) {
            System.out.println("getString:" + exception.toString());
        }
        return string;
    }

    /**
     * Reads a little-endian signed short from tableData[offset] and [offset + 1], decoding it the
     * same way as readShort.
     */
    public static final short readShortAt(int offset) {
        short low;
        short value = 0;
        value = (short)((low = (short)((short)(tableData[offset] & 255))) | (value = (short)((short)(tableData[offset + 1] & 255))) << 8);
        return value;
    }

    /**
     * Reads a little-endian 32-bit int from tableData[offset] to [offset + 3]. Example: the bytes
     * E8 03 00 00 give 1000.
     */
    public static final int readIntAt(int offset) {
        int combined;
        int value = 0;
        value = combined = (value = value | (tableData[offset + 3] & 255) << 24 | (tableData[offset + 2] & 255) << 16 | (tableData[offset + 1] & 255) << 8 | tableData[offset] & 255);
        return value;
    }

    // Lays out paged text in the given box and returns the total number of lines.
    public static final short initTextLayout(int length, int x, int y, int width, int height) {
        // Each character gets a cell one pixel wider and taller than the font. Example: width 100
        // with fontWidth 11 gives 8 characters per line, height 60 with fontHeight 14 gives 4
        // lines, and a length of 70 gives 3 pages and 9 lines. The page resets to the first. A box
        // narrower than one cell makes charsPerLine 0, and the divisions throw.
        charsPerLine = (byte)(width / (fontWidth + 1));
        linesPerPage = (byte)(height / (fontHeight + 1));
        pageCount = (byte)(length / charsPerLine / linesPerPage);
        if (pageCount * charsPerLine * linesPerPage < length) {
            pageCount = (byte)(pageCount + 1);
        }
        currentPage = 0;
        // textX and textY centre the grid of cells in the box; in the example above, textX is x +
        // 2.
        textX = (short)(x + (width - charsPerLine * (fontWidth + 1)) / 2);
        textY = (short)(y + (height - linesPerPage * (fontHeight + 1)) / 2);
        int lineCount = length / charsPerLine;
        if (lineCount * charsPerLine < length) {
            lineCount++;
        }
        return (short)lineCount;
    }

    /**
     * Draws the current page of text laid out by initTextLayout, one character at a time through
     * drawLabel at cell spacing, then draws the page arrows. The text should have the length
     * passed to initTextLayout, since the page count comes from that length. Errors, such as
     * failing to load /im/jian.png, are logged.
     */
    public static final void drawPagedText(Graphics graphics, String text, int style) {
        try {
            if (arrowImage == null) {
                arrowImage = Image.createImage("/im/jian.png");
            }
            for (int i = currentPage * linesPerPage; i < (currentPage + 1) * linesPerPage; ++i) {
                String line;
                if ((i + 1) * charsPerLine > text.length()) {
                    line = text.substring(i * charsPerLine, text.length());
                } else {
                    line = text.substring(i * charsPerLine, charsPerLine * (i + 1));
                }
                for (int j = 0; j < line.length(); ++j) {
                    GameHelper.drawLabel(graphics, line.substring(j, j + 1), (short)(textX + j * (fontWidth + 1)), (short)(textY + (i - currentPage * linesPerPage) * (fontHeight + 1)), style, true);
                }
                // After a short last row the loop stops. When the text ends exactly at a row
                // boundary, the next row is an empty substring, and the loop stops after it.
                if ((i + 1) * charsPerLine <= text.length()) continue;
                break;
            }
            // arrowFrame runs from 0 to 5, so the arrows slide outward by 0, 0, 1, 1, 2 and 2
            // pixels over six frames.
            arrowFrame = (byte)(arrowFrame + 1);
            if (arrowFrame > 5) {
                arrowFrame = 0;
            }
            // A back arrow, drawn with transform 2 (a horizontal flip), appears left of the block
            // on every page after the first. The unflipped arrow appears right of the block while
            // later pages remain. Both are centred on the block's height.
            if (currentPage > 0) {
                GameHelper.drawRotatedImage(arrowImage, graphics, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, textX - arrowImage.getWidth() - 1 - arrowFrame / 2, textY + (linesPerPage * (fontHeight + 1) - arrowImage.getHeight()) / 2, 0);
            }
            if (currentPage < pageCount - 1) {
                graphics.drawImage(arrowImage, textX + charsPerLine * (fontWidth + 1) + 1 + arrowFrame / 2, textY + (linesPerPage * (fontHeight + 1) - arrowImage.getHeight()) / 2, 0);
            }
        }
        catch (Exception exception) {
            System.out.println("text:" + exception.toString());
        }
    }

    /**
     * Applies one key press to the paged text and returns false when the text should close. Key 2
     * goes back a page unless on the first page, where it is then compared with the other keys.
     * Key 5 goes forward and stops at the last page. rightKey closes at once. leftKey, 53 or 8
     * advance, or close on the last page. Closing resets currentPage to 0, and any other key
     * changes nothing and returns true.
     */
    public static final boolean handlePageKey(int key) {
        if (key == 2 && currentPage > 0) {
            currentPage = (byte)(currentPage - 1);
        } else if (key == 5) {
            if (currentPage < pageCount - 1) {
                currentPage = (byte)(currentPage + 1);
            }
        } else {
            if (key == rightKey) {
                currentPage = 0;
                return false;
            }
            if (key == leftKey || key == 53 || key == 8) {
                if (currentPage >= pageCount - 1) {
                    currentPage = 0;
                    return false;
                }
                currentPage = (byte)(currentPage + 1);
            }
        }
        return true;
    }

    /**
     * Packs world progress into a fresh 200-byte array in a fixed order: energy as 2 bytes
     * big-endian, frameCounter as 4 bytes big-endian, collectedCount, every collectibles byte row
     * by row, then every itemCounts byte; the rest stays zero. decodeSaveData reads in the same
     * order, so the two must change together. Contents longer than 200 bytes throw
     * ArrayIndexOutOfBoundsException. Example: energy 300 is stored as 0x01, 0x2C.
     */
    public static final byte[] encodeSaveData() {
        byte[] data = new byte[200];
        int offset = 0;
        data[offset++] = (byte)(GameScreen.gameWorld.energy >> 8 & 255);
        data[offset++] = (byte)(GameScreen.gameWorld.energy & 255);
        data[offset++] = (byte)(GameScreen.gameWorld.frameCounter >> 24 & 255);
        data[offset++] = (byte)(GameScreen.gameWorld.frameCounter >> 16 & 255);
        data[offset++] = (byte)(GameScreen.gameWorld.frameCounter >> 8 & 255);
        data[offset++] = (byte)(GameScreen.gameWorld.frameCounter & 255);
        data[offset++] = GameScreen.gameWorld.collectedCount;
        for (int i = 0; i < GameScreen.gameWorld.collectibles.length; ++i) {
            for (int j = 0; j < GameScreen.gameWorld.collectibles[i].length; ++j) {
                data[offset++] = GameScreen.gameWorld.collectibles[i][j];
            }
        }
        for (int i = 0; i < GameScreen.gameWorld.itemCounts.length; ++i) {
            data[offset++] = GameScreen.gameWorld.itemCounts[i];
        }
        // When duanDaiOpen is 1, three scale bytes are written separately to record 0 of
        // GameScreen.rankStore rather than into the returned array.
        if (duanDaiOpen == 1) {
            byte[] extra = new byte[3];
            extra[0] = GameScreen.gameWorld.speedScale;
            extra[1] = GameScreen.gameWorld.gaugeScale;
            extra[2] = GameScreen.gameWorld.hasFeature;
            GameScreen.rankStore.setArchiveRecordByte(extra, (byte)0);
        }
        return data;
    }

    /**
     * Reverses encodeSaveData, reading the same fields in the same order into
     * GameScreen.gameWorld. The current sizes of collectibles and itemCounts decide how many bytes
     * are read, so they must match the sizes used when saving.
     */
    public static final void decodeSaveData(byte[] data) {
        byte[] extra;
        int offset = 0;
        // The mask keeps sign extension out, so the bytes 0x01, 0x2C rebuild energy 300.
        GameScreen.gameWorld.energy = (short)(data[offset++] << 8 & 65280 | data[offset++] & 255);
        // Each byte is shifted into place and masked, so a byte above 127 cannot spread ones into
        // the higher bits.
        GameScreen.gameWorld.frameCounter = data[offset++] << 24 & -16777216 | data[offset++] << 16 & 16711680 | data[offset++] << 8 & 65280 | data[offset++] & 255;
        GameScreen.gameWorld.collectedCount = data[offset++];
        for (int i = 0; i < GameScreen.gameWorld.collectibles.length; ++i) {
            for (int j = 0; j < GameScreen.gameWorld.collectibles[i].length; ++j) {
                GameScreen.gameWorld.collectibles[i][j] = data[offset++];
            }
        }
        for (int i = 0; i < GameScreen.gameWorld.itemCounts.length; ++i) {
            GameScreen.gameWorld.itemCounts[i] = data[offset++];
        }
        // The extra values apply only when duanDaiOpen is 1, neither stored record read begins
        // with -1, and the screen state is not 8. moveSpeed and maxEnergy are then rebuilt from
        // fixed bases: speedScale 2 gives moveSpeed 60, and gaugeScale 2 gives maxEnergy 600.
        if (duanDaiOpen == 1 && GameScreen.rankStore.getArchiveRecordByte((byte)0, (short)1)[0] != -1 && (extra = GameScreen.rankStore.getArchiveRecordByte((byte)0, (short)3))[0] != -1 && GameScreen.screenState != 8) {
            GameScreen.gameWorld.speedScale = extra[0];
            GameScreen.gameWorld.gaugeScale = extra[1];
            GameScreen.gameWorld.hasFeature = extra[2];
            GameScreen.gameWorld.moveSpeed = 30;
            GameScreen.gameWorld.maxEnergy = 300;
            GameScreen.gameWorld.moveSpeed = (short)(GameScreen.gameWorld.moveSpeed * GameScreen.gameWorld.speedScale);
            GameScreen.gameWorld.maxEnergy = (short)(GameScreen.gameWorld.maxEnergy * GameScreen.gameWorld.gaugeScale);
        }
    }

    /**
     * Loads the configuration strings and parses the first nine in a fixed order: left key, right
     * key, canvas width, canvas height, telType, fontHeight and duanDaiOpen, then gameIndex and
     * phoneName, which are kept as text. A missing entry or a non-number throws out of this
     * method. configValues is cleared at the end.
     */
    public static final void loadSettings(String string) {
        GameHelper.loadStrings(string);
        leftKey = (byte)Integer.parseInt(configValues[0]);
        System.out.println("Left=" + leftKey);
        rightKey = (byte)Integer.parseInt(configValues[1]);
        System.out.println("Right=" + rightKey);
        canvasWidth = (short)Integer.parseInt(configValues[2]);
        System.out.println("CanvasW=" + canvasWidth);
        canvasHeight = (short)Integer.parseInt(configValues[3]);
        System.out.println("CanvasH=" + canvasHeight);
        telType = (byte)Integer.parseInt(configValues[4]);
        System.out.println("TelType=" + telType);
        fontHeight = (byte)Integer.parseInt(configValues[5]);
        System.out.println("FontH=" + fontHeight);
        duanDaiOpen = (byte)Integer.parseInt(configValues[6]);
        System.out.println("DuanDaiOpen=" + duanDaiOpen);
        gameIndex = configValues[7];
        System.out.println("GameIndex=" + gameIndex);
        phoneName = configValues[8];
        System.out.println("PhoneName=" + phoneName);
        configValues = null;
    }

    /**
     * Reads a startup resource made of two header bytes, eight strings each prefixed by a 2-byte
     * little-endian length, then a 2-byte image length and that many image bytes. Returns the
     * decoded image, or null when the length is 0 or reading fails before the image is made.
     */
    public static final Image loadStartupImage(String string) {
        Image image = null;
        startupStrings = new String[8];
        headerBytes = new byte[2];
        Object owner = new Object();
        try {
            DataInputStream inputStream = new DataInputStream(owner.getClass().getResourceAsStream(string));
            byte[] single = new byte[1];
            inputStream.read(single);
            GameHelper.headerBytes[0] = single[0];
            inputStream.read(single);
            GameHelper.headerBytes[1] = single[0];
            for (int i = 0; i < 8; ++i) {
                byte[] lengthBytes = new byte[2];
                inputStream.readFully(lengthBytes);
                byte[] text = new byte[GameHelper.readShort(lengthBytes)];
                inputStream.readFully(text);
                GameHelper.startupStrings[i] = GameHelper.bytesToString(text);
                System.out.println("data=" + GameHelper.startupStrings[i]);
            }
            byte[] imageLengthBytes = new byte[2];
            inputStream.readFully(imageLengthBytes);
            // The length is a signed short, so image data of 32768 bytes or more reads as
            // negative, and the array allocation throws into the catch.
            short imageLength = GameHelper.readShort(imageLengthBytes);
            if (imageLength != 0) {
                byte[] imageData = new byte[imageLength];
                inputStream.readFully(imageData);
                image = Image.createImage(imageData, 0, imageData.length);
            }
            inputStream.close();
            // These steps run after the image is built, so if parsing string 4 fails, the image is
            // still returned, with platformType and startupCode already set.
            GameHelper.platformType = GameHelper.headerBytes[1] == 0 ? true : false;
            startupCode = GameHelper.startupStrings[3];
            startupValue = Integer.parseInt(GameHelper.startupStrings[4]);
            System.gc();
        }
        catch (Exception exception) {
            System.out.println("LoadData:" + exception.toString());
            exception.printStackTrace();
        }
        return image;
    }
}
