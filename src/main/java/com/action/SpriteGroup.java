package com.action;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A list of sprites held in slots. Each slot has a position, a type (its animation), an action and the
 * frame of that action. Boxes and motion come from the current frame (see AnimationManager).
 */
public abstract class SpriteGroup {
    /* fields of one frame in AnimationManager's action arrays (after the follow-up action at index 0) */
    static final int IMAGE_X = 0, IMAGE_Y = 1, IMAGE_W = 2, IMAGE_H = 3, DRAW_X = 4, DRAW_Y = 5,
            BODY_X = 6, BODY_Y = 7, BODY_W = 8, BODY_H = 9, ATTACK_X = 10, ATTACK_Y = 11, ATTACK_W = 12,
            ATTACK_H = 13, MOVE_X = 14, MOVE_Y = 15, TICKS = 16, FRAME_SIZE = 17;

    /* true: the subclass's update drives each slot (it calls commit); false: draw advances the frames itself */
    private final boolean hasLogic;
    /**
     * Only stored here and returned by getListId; init with a new capacity keeps it.
     */
    private byte listId;

    private int[] x;
    private int[] y;
    private short[] type;
    private byte[] zid;
    private boolean[] facingLeft;
    private String[] label;
    private byte[] dir;
    private byte[] kind;
    private boolean[] removed;
    private short[][] stats;
    private int[] anim;        // AnimationManager slot of the type, -1 none
    private int[] action;
    private short[][] frames;  // the current action: follow-up action, then its frames; null none
    private int[] frame;
    private int[] tick;
    private byte[] nextAction; // -1 none

    public SpriteGroup(boolean hasLogic) {
        this.hasLogic = hasLogic;
    }

    public SpriteGroup() {
        this(true);
    }

    /** Per-frame logic of a slot, called by draw before the slot is drawn. */
    public void update(int id) {
    }

    /** The slot's action has shown its last frame. */
    public void think(int id) {
    }

    /** Extra drawing after the slot is drawn, in world coordinates. */
    public void drawEntity(Graphics g, int id) {
    }

    /**
     * Allocates every per-slot array at this capacity and marks all slots free, so calling it
     * again drops every sprite.
     */
    public void init(int capacity, byte listId) {
        this.listId = listId;
        x = new int[capacity];
        y = new int[capacity];
        type = new short[capacity];
        zid = new byte[capacity];
        facingLeft = new boolean[capacity];
        label = new String[capacity];
        dir = new byte[capacity];
        kind = new byte[capacity];
        removed = new boolean[capacity];
        stats = new short[capacity][];
        anim = new int[capacity];
        action = new int[capacity];
        frames = new short[capacity][];
        frame = new int[capacity];
        tick = new int[capacity];
        nextAction = new byte[capacity];
        reset();
    }

    public byte getListId() {
        return listId;
    }

    /**
     * The capacity, free slots included; loops over it must skip slots where isHidden is true.
     */
    public int getCount() {
        return removed.length;
    }

    /** Puts a sprite into the first free slot; returns the slot, or -1 when the list is full. */
    public int spawn(int x, int y, short type, byte zid, byte p5, boolean facingLeft, String label, byte dir, byte kind, byte action) {
        for (int id = 0; id < removed.length; id++) {
            if (removed[id]) {
                this.x[id] = x;
                this.y[id] = y;
                this.type[id] = type;
                this.zid[id] = zid;
                this.facingLeft[id] = facingLeft;
                this.label[id] = label;
                this.dir[id] = dir;
                this.kind[id] = kind;
                // Each spawn gets a new 12-entry stats array, so nothing carries over from the
                // slot's last sprite.
                stats[id] = new short[12];
                // Set before setAction, which reads anim to find the action's frames; a negative
                // slot leaves the sprite without frames.
                anim[id] = AnimationManager.slotOf(type);
                removed[id] = false;
                setAction(id, action, 0);
                return id;
            }
        }
        return -1;
    }

    public void reset() {
        for (int id = 0; id < removed.length; id++) {
            removed[id] = true;
        }
    }

    /**
     * Leaves zero-length arrays: spawn then always returns -1 and draw draws nothing.
     */
    public void release() {
        init(0, listId);
    }

    public void draw(Graphics g) {
        for (int id = 0; id < removed.length; id++) {
            if (removed[id]) {
                continue;
            }
            if (hasLogic) {
                update(id);
            } else {
                commit(id);
            }
            // update, or think called from commit, may remove the slot, so it is checked again
            // before painting.
            if (!removed[id]) {
                paint(g, id);
                drawEntity(g, id);
            }
        }
    }

    /** Draws the slot's current frame, mirrored when it faces left. */
    public void paint(Graphics g, int id) {
        if (frameCount(id) == 0) {
            return;
        }
        short[] f = frames[id];
        // Start of the frame's fields: index 0 holds the follow-up action, then 17 entries a
        // frame, so frame 2 starts at 35.
        int k = 1 + frame[id] * FRAME_SIZE;
        int w = f[k + IMAGE_W];
        int left = x[id] - BackgroundRenderer.cameraX();
        int top = y[id] + f[k + DRAW_Y] - BackgroundRenderer.cameraY();
        // Mirrors the offset about x: with x 100, camera 0, DRAW_X 5 and width 20, the region
        // spans 105..125 facing right and 75..95 facing left.
        if (facingLeft[id]) {
            g.drawRegion(AnimationManager.images[anim[id]], f[k + IMAGE_X], f[k + IMAGE_Y], w, f[k + IMAGE_H],
                    Sprite.TRANS_MIRROR, left - f[k + DRAW_X] - w, top, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(AnimationManager.images[anim[id]], f[k + IMAGE_X], f[k + IMAGE_Y], w, f[k + IMAGE_H],
                    Sprite.TRANS_NONE, left + f[k + DRAW_X], top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * One tick: when the current frame has had its ticks, move to the next frame (at the end of the action:
     * think, then the queued next action, else the animation's follow-up action, else the action again), then
     * apply the motion of the frame now shown.
     * So getSpeedX/Y give, before commit, the motion commit applies (unless the frame changes in it) and,
     * after commit, the motion it applied.
     */
    public void commit(int id) {
        // A frame shows for TICKS commits; with TICKS 2 it advances on the third. With no frames,
        // value gives 0, so every commit reaches the end of the action.
        if (tick[id] >= value(id, TICKS)) {
            if (frame[id] < frameCount(id) - 1) {
                frame[id]++;
                tick[id] = 0;
            } else {
                // A marker: setAction inside think sets tick to 0, so -1 still here means think
                // started nothing.
                tick[id] = -1;
                think(id);
                if (tick[id] == -1) { // think started no other action
                    // The queued action comes first, then the follow-up stored at index 0; -1 for
                    // both means the action loops.
                    int next = nextAction[id] != -1 ? nextAction[id] : frames[id] == null ? -1 : frames[id][0];
                    if (next != -1) {
                        setAction(id, next, 0);
                    } else {
                        frame[id] = 0;
                        tick[id] = 0;
                    }
                }
            }
        }
        // Counts the frame just shown. The motion added next is from the current frame, which may
        // have changed above.
        tick[id]++;
        x[id] += getSpeedX(id);
        y[id] += getSpeedY(id);
    }

    public int getX(int id) {
        return x[id];
    }

    public int getY(int id) {
        return y[id];
    }

    public void setPosition(int id, int x, int y) {
        this.x[id] = x;
        this.y[id] = y;
    }

    public short getType(int id) {
        return type[id];
    }

    public int getZid(int id) {
        return zid[id];
    }

    public String getLabel(int id) {
        return label[id];
    }

    public int getDir(int id) {
        return dir[id];
    }

    public int getKind(int id) {
        return kind[id];
    }

    public int getState(int id) {
        return action[id];
    }

    /** Starts an action at the given frame (clamped to its frames); no action is queued after it. */
    public void setAction(int id, int action, int startFrame) {
        this.action[id] = action;
        // Without an animation slot the action has no frames: paint draws nothing and every box
        // and motion value is 0.
        frames[id] = anim[id] < 0 ? null : AnimationManager.frames(anim[id], action);
        // With no frames the bounds are 0 and -1, and max gives frame 0.
        frame[id] = Math.max(0, Math.min(startFrame, frameCount(id) - 1));
        tick[id] = 0;
        // Any queued action is cleared, so setNextAction has to be called after this.
        nextAction[id] = -1;
    }

    public void setNextAction(int id, byte action) {
        nextAction[id] = action;
    }

    public int getFrame(int id) {
        return frame[id];
    }

    /** The body box is at least partly in the view. */
    public boolean isInView(int id) {
        int left = x[id] + getOffsetX(id) - BackgroundRenderer.cameraX();
        int top = y[id] + getOffsetY(id) - BackgroundRenderer.cameraY();
        // Uses >= 0, so a box that ends exactly at the view's left or top edge counts as in view.
        return left + getBoxW(id) >= 0 && left < BackgroundRenderer.viewWidth()
                && top + getBoxH(id) >= 0 && top < BackgroundRenderer.viewHeight();
    }

    public boolean isFacingLeft(int id) {
        return facingLeft[id];
    }

    public void setFacing(int id, boolean left) {
        facingLeft[id] = left;
    }

    public boolean isHidden(int id) {
        return removed[id];
    }

    public void remove(int id, boolean removed) {
        this.removed[id] = removed;
    }

    public short[] getStats(int id) {
        return stats[id];
    }

    public int getOffsetX(int id) {
        // Mirrors the box about x: BODY_X 4 and BODY_W 10 span 4..14 facing right and -14..-4
        // facing left.
        return facingLeft[id] ? -value(id, BODY_X) - value(id, BODY_W) : value(id, BODY_X);
    }

    public int getOffsetY(int id) {
        return value(id, BODY_Y);
    }

    public byte getBoxW(int id) {
        // Cast to byte, so a width above 127 comes back negative.
        return (byte) value(id, BODY_W);
    }

    public byte getBoxH(int id) {
        return (byte) value(id, BODY_H);
    }

    public int getSpawnX(int id) {
        return facingLeft[id] ? -value(id, ATTACK_X) - value(id, ATTACK_W) : value(id, ATTACK_X);
    }

    public int getSpawnY(int id) {
        return value(id, ATTACK_Y);
    }

    public byte getSpawnW(int id) {
        return (byte) value(id, ATTACK_W);
    }

    public byte getSpawnH(int id) {
        return (byte) value(id, ATTACK_H);
    }

    public int getSpeedX(int id) {
        return facingLeft[id] ? -value(id, MOVE_X) : value(id, MOVE_X);
    }

    public int getSpeedY(int id) {
        return value(id, MOVE_Y);
    }

    /* a field of the slot's current frame, 0 when its action has no frames */
    private int value(int id, int field) {
        return frameCount(id) == 0 ? 0 : frames[id][1 + frame[id] * FRAME_SIZE + field];
    }

    private int frameCount(int id) {
        // Whole frames after index 0; a length of 35 gives 2, and surplus trailing entries are
        // dropped by the division.
        return frames[id] == null ? 0 : (frames[id].length - 1) / FRAME_SIZE;
    }
}
