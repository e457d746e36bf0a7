package com.action;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The level map: tiles with their collision kinds, the camera, the objects the map places, and the
 * guaiwu.exp registry (type id -> animation name). All state is static.
 */
public class BackgroundRenderer {
    private static final String KINDS = ".#~=-"; // map characters of collision kinds 0..4

    static Hashtable exp;
    private static int viewWidth;
    private static int viewHeight;
    private static int tileSize;
    private static Image tiles;
    private static int columns;
    private static int rows;
    private static byte[] kinds;   // collision kind per tile, row by row
    private static Vector objects; // the words of the map's object lines
    private static int cameraX;
    private static int cameraY;
    private static int scrollX;
    private static int scrollY;

    public BackgroundRenderer(int viewWidth, int viewHeight, int tileSize, boolean unused) {
        BackgroundRenderer.viewWidth = viewWidth;
        BackgroundRenderer.viewHeight = viewHeight;
        BackgroundRenderer.tileSize = tileSize;
    }

    public static void loadExp(String file) throws IOException {
        Vector lines = AnimationManager.read(file);
        exp = new Hashtable();
        for (int i = 0; i < lines.size(); i++) {
            String[] words = (String[]) lines.elementAt(i);
            exp.put(new Integer(Integer.parseInt(words[0])), words[1]);
        }
    }

    public static void loadMap(String file) throws IOException {
        Vector lines = AnimationManager.read(file);
        objects = new Vector();
        int row = 0;
        for (int i = 0; i < lines.size(); i++) {
            String[] words = (String[]) lines.elementAt(i);
            if (words[0].equals("tileset")) {
                tiles = Image.createImage("/im/" + words[1]);
            } else if (words[0].equals("size")) {
                columns = Integer.parseInt(words[1]);
                rows = Integer.parseInt(words[2]);
                kinds = new byte[columns * rows];
            } else if (words[0].equals("r")) {
                for (int c = 0; c < columns; c++) {
                    kinds[row * columns + c] = (byte) KINDS.indexOf(words[1].charAt(c));
                }
                row++;
            } else if (words[0].equals("o")) {
                objects.addElement(words);
            }
        }
        setCamera(0, 0);
    }

    /** Spawns the map's objects into their lists: 0 sprites, 1 npcSprites, 2 frontObjects. */
    public static void attachSprites(SpriteGroup unused, SpriteGroup sprites, SpriteGroup npcSprites, SpriteGroup frontObjects) {
        SpriteGroup[] lists = {sprites, npcSprites, frontObjects};
        for (int i = 0; i < objects.size(); i++) {
            String[] o = (String[]) objects.elementAt(i);
            lists[Integer.parseInt(o[1])].spawn(Integer.parseInt(o[2]), Integer.parseInt(o[3]), (short) Integer.parseInt(o[4]),
                    (byte) Integer.parseInt(o[5]), (byte) Integer.parseInt(o[6]), o[7].equals("1"), o[8].equals("-") ? "" : o[8],
                    (byte) Integer.parseInt(o[9]), (byte) Integer.parseInt(o[10]), (byte) Integer.parseInt(o[11]));
        }
    }

    /** Drops the map; release(true) also drops the guaiwu.exp registry. */
    public static void release(boolean all) {
        tiles = null;
        kinds = null;
        objects = null;
        columns = 0;
        rows = 0;
        setCamera(0, 0);
        if (all) {
            exp = null;
        }
    }

    /** Draws the non-empty tiles in the view; tileset cell k (row by row) is drawn for collision kind k. */
    public static void drawBackground(Graphics g) {
        int cellsPerRow = tiles.getWidth() / tileSize;
        int lastColumn = Math.min(columns - 1, (cameraX + viewWidth - 1) / tileSize);
        int lastRow = Math.min(rows - 1, (cameraY + viewHeight - 1) / tileSize);
        for (int r = cameraY / tileSize; r <= lastRow; r++) {
            for (int c = cameraX / tileSize; c <= lastColumn; c++) {
                int k = kinds[r * columns + c];
                if (k != 0) {
                    g.drawRegion(tiles, k % cellsPerRow * tileSize, k / cellsPerRow * tileSize, tileSize, tileSize, Sprite.TRANS_NONE,
                            c * tileSize - cameraX, r * tileSize - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Moves the camera by the step set this frame, keeps it on the map, and clears the step. */
    public static void applyScroll() {
        cameraX = Math.max(0, Math.min(cameraX + scrollX, mapWidth() - viewWidth));
        cameraY = Math.max(0, Math.min(cameraY + scrollY, mapHeight() - viewHeight));
        scrollX = 0;
        scrollY = 0;
    }

    public static void setScrollX(int step) {
        scrollX = step;
    }

    public static void setScrollY(int step) {
        scrollY = step;
    }

    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public static int cameraX() {
        return cameraX;
    }

    public static int cameraY() {
        return cameraY;
    }

    public static int mapWidth() {
        return columns * tileSize;
    }

    public static int mapHeight() {
        return rows * tileSize;
    }

    public static int viewWidth() {
        return viewWidth;
    }

    public static int viewHeight() {
        return viewHeight;
    }

    /** The collision kind at a world pixel; outside the map it is solid (1). */
    public static int tileAt(int px, int py) {
        if (px < 0 || py < 0 || px >= mapWidth() || py >= mapHeight()) {
            return 1;
        }
        return kinds[py / tileSize * columns + px / tileSize];
    }

    public static int toScreenX(int x) {
        return x - cameraX;
    }

    public static int toScreenY(int y) {
        return y - cameraY;
    }

    public static int toTile(long px) {
        return (int) (px / tileSize);
    }
}
