package com.action;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.briretro.LineReader;

/**
 * The animations, one per slot, each registered under a sprite type id. Slots below fixedSlots hold the
 * animations the game loads itself; the others are loaded on demand through the guaiwu.exp registry.
 */
public final class AnimationManager {
    static Image[] images;
    static short[][][] actions; // [slot][action] -> {follow-up action or -1, then SpriteGroup.FRAME_SIZE values per frame}, null none
    private static short[] types; // type id per slot, -1 free
    private static int fixedSlots;

    public static void init(int slots, int fixedSlots) {
        images = new Image[slots];
        actions = new short[slots][][];
        types = new short[slots];
        AnimationManager.fixedSlots = fixedSlots;
        release(true);
    }

    /** Reads /im/name.ani into the slot and registers it under the type id. */
    public static void load(short typeId, String name, int slot) throws IOException {
        Vector lines = read(name + ".ani");
        short[][] acts = new short[0][];
        for (int i = 0; i < lines.size(); i++) {
            String[] words = (String[]) lines.elementAt(i);
            if (words[0].equals("img")) {
                images[slot] = Image.createImage("/im/" + words[1]);
            } else if (words[0].equals("act")) {
                int count = 0;
                while (i + 1 + count < lines.size() && ((String[]) lines.elementAt(i + 1 + count))[0].equals("f")) {
                    count++;
                }
                short[] frames = new short[1 + count * SpriteGroup.FRAME_SIZE];
                frames[0] = (short) (words.length > 2 ? Integer.parseInt(words[2]) : -1);
                for (int k = 0; k < count * SpriteGroup.FRAME_SIZE; k++) {
                    String[] f = (String[]) lines.elementAt(i + 1 + k / SpriteGroup.FRAME_SIZE);
                    frames[1 + k] = (short) Integer.parseInt(f[1 + k % SpriteGroup.FRAME_SIZE]);
                }
                int a = Integer.parseInt(words[1]);
                if (a >= acts.length) {
                    short[][] grown = new short[a + 1][];
                    System.arraycopy(acts, 0, grown, 0, acts.length);
                    acts = grown;
                }
                acts[a] = frames;
                i += count;
            }
        }
        actions[slot] = acts;
        types[slot] = typeId;
    }

    /** release(false) frees the slots loaded on demand, release(true) all of them. */
    public static void release(boolean all) {
        for (int slot = all ? 0 : fixedSlots; slot < types.length; slot++) {
            types[slot] = -1;
            images[slot] = null;
            actions[slot] = null;
        }
    }

    /** The slot holding the type's animation, loading it from guaiwu.exp's name if needed; -1 when none. */
    static int slotOf(short type) {
        for (int slot = 0; slot < types.length; slot++) {
            if (types[slot] == type) {
                return slot;
            }
        }
        String name = (String) BackgroundRenderer.exp.get(new Integer(type));
        if (name == null) {
            return -1;
        }
        for (int slot = fixedSlots; slot < types.length; slot++) {
            if (types[slot] == -1) {
                try {
                    load(type, name, slot);
                    return slot;
                } catch (IOException e) {
                    System.out.println("ani " + name + ": " + e);
                    return -1;
                }
            }
        }
        return -1;
    }

    static short[] frames(int slot, int action) {
        return action < actions[slot].length ? actions[slot][action] : null;
    }

    /** The words of each line of /im/file (UTF-8), without blank lines and '#' comment lines. */
    static Vector read(String file) throws IOException {
        String[] text = LineReader.readLines("/im/" + file);
        Vector lines = new Vector();
        for (int n = 0; n < text.length; n++) {
            String line = text[n].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector words = new Vector();
            for (int i = 0; i < line.length(); ) {
                int j = i;
                while (j < line.length() && line.charAt(j) > ' ') {
                    j++;
                }
                if (j > i) {
                    words.addElement(line.substring(i, j));
                }
                i = j + 1;
            }
            String[] array = new String[words.size()];
            words.copyInto(array);
            lines.addElement(array);
        }
        return lines;
    }
}
