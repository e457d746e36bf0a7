/*
 * Loads a script, its string table and its name table from resources named after the given script,
 * plus a panel image, and serves the commands that the script raises through handleCommand. Each
 * command id reads its int parameters from the runner. It acts on the player, which is object 0 of
 * the game world, or on an NPC sprite found by type. Commands that finish at once return true. The
 * walking commands return false until their target is reached, and command 113 returns false until
 * its count is passed. objectIndex, counter and showing carry state between calls.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.briretro.ScriptRunner;

public final class ScriptPanel {

    public ScriptRunner script;

    /**
     * Last value stored by a command that breaks out of the switch; handleCommand returns it for
     * those commands and for unknown ids.
     */
    public boolean result = false;

    /**
     * NPC index found by type and kept across moveObject calls until arrival; -1 means search
     * again.
     */
    private short objectIndex = -1;

    private String message;

    public Image packImage;

    public byte messageMode = -1;

    /**
     * Number of calls made so far to command 113.
     */
    public short counter = 0;

    /**
     * Set by the first message command; while it is true, later message commands keep the first
     * text.
     */
    public boolean showing = false;

    /**
     * An exception while loading is only printed and leaves the panel partly set up. A failed
     * image load is reported on its own without stopping the rest.
     */
    public ScriptPanel(String scriptName) {

        try {
            script = new ScriptRunner(this, false, 3, 3);

            script.loadCode("/im/" + scriptName + ".sct");

            script.loadStrings("/im/" + scriptName + ".str");

            script.loadScriptNames("/im/" + scriptName + ".stn");

            script.restart();

            script.setDebug(true);


            if (packImage == null) {
                try {
                    packImage = Image.createImage("/im/pack.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {

            System.out.println("UseScript:" + e.toString());
        }
    }


    /**
     * Stops the runner and drops the references; it needs the runner that the constructor created.
     */
    public final void dispose() {

        script.shutdown();

        script = null;

        packImage = null;
    }

    /**
     * Returns 0 for every id.
     */
    public final int getStatus(int id) {

        return 0;
    }


    /**
     * Returns whether the command is complete.
     */
    public final boolean handleCommand(int commandId) {

        switch (commandId) {
        case 101:
            // Parameter 0 is the player's target x.
            result = moveTo(script.readIntParam(0),
                            script.readIntParam(1));
            break;

        case 102:
            GameScreen.gameWorld.setAction(0, script.readIntParam(0), 0);
            return true;

        case 103:
            // 0 sets facing true; any other value sets it false.
            if (script.readIntParam(0) == 0) {
                GameScreen.gameWorld.setFacing(0, true);
            } else {
                GameScreen.gameWorld.setFacing(0, false);
            }
            return true;

        case 105:
            // Parameters are the NPC type, target x, speed, standing animation and moving
            // animation.
            result = moveObject(script.readIntParam(0),
                                script.readIntParam(1),
                                script.readIntParam(2),
                                script.readIntParam(3),
                                script.readIntParam(4));
            break;

        case 106:
            result = setObjectAction(script.readIntParam(0),
                                    script.readIntParam(1));
            break;

        case 108:
            GameScreen.gameWorld.clearKeys();
            return true;

        case 110:
            result = setObjectFacing(script.readIntParam(0),
                                   script.readIntParam(1));
            break;

        case 111:
            GameScreen.gameWorld.setPosition(0, script.readIntParam(0), script.readIntParam(1));
            return true;

        case 112:
            result = setObjectPosition(script.readIntParam(0),
                                       script.readIntParam(1),
                                       script.readIntParam(2));
            break;

        case 113:
            // Completes once it has been called more often than the given count
            counter++;
            // With a count of 3, calls one to three return false, and the fourth returns true and
            // resets the counter for the next wait.
            if (counter > script.readIntParam(0)) {
                counter = 0;
                return true;
            }
            return false;

        case 114:
            // Spawns an NPC from four parameters, with the other spawn arguments fixed to zeros,
            // false and an empty string.
            GameScreen.npcSprites.spawn(script.readIntParam(2),
                                            script.readIntParam(3),
                                            (short) script.readIntParam(0),
                                            (byte) 0, (byte) 0, false, "",
                                            (byte) 0, (byte) 0,
                                            (byte) script.readIntParam(1));
            return true;

        case 115:
            // Parameter 0 indexes the script's string table; parameter 1 is the message mode.
            result = showMessage(script.getString(script.readIntParam(0)), script.readIntParam(1));
            break;

        case 116:
            // Sets the music variant by name from the string table and raises the global loading
            // flag.
            GameHelper.musicVariant = script.getString(script.readIntParam(0));
            GameScreen.loading = true;
            return true;

        default:
            break;
        }
        return result;
    }

    private boolean showMessage(final String msg, int mode) {

        // Only the first call sets up the text, and every call reports the command complete at
        // once.
        if (showing == false) {
            showing = true;
            message = msg;
            // The text area is 85 by 85 pixels, placed 22 right and 17 down from the corner of the
            // centred panel. With a 176-wide canvas and a 130-wide image, it starts at x 45.
            GameHelper.initTextLayout(msg.length(),
                                      (GameHelper.canvasWidth - packImage.getWidth()) / 2 + 22,
                                      (GameHelper.canvasHeight - packImage.getHeight()) / 2 + 17,
                                      85, 85);
            messageMode = (byte) mode;
        }

        return true;
    }

    /**
     * Needs packImage loaded, and centres it the same way showMessage positions the text over it.
     */
    public final void paint(Graphics g) {

        int xPos = (GameHelper.canvasWidth - packImage.getWidth()) / 2;
        int yPos = (GameHelper.canvasHeight - packImage.getHeight()) / 2;

        g.drawImage(packImage, xPos, yPos, 0);

        GameHelper.drawPagedText(g, message, 0);

        GameHelper.drawBulletIcons(g, 0);

    }



    /**
     * Sets facing and animation toward the target, but does not change x while the sprite is more
     * than 5 pixels away.
     */
    private boolean moveObject(int objectId, int position, int speed, int standingAnimation, int movingAnimation) {

        if (objectIndex == -1) {
            // Takes the first sprite whose type matches. The search runs only while objectIndex is
            // -1, so an index left by an unfinished move is reused.
            for (int i = 0; i < GameScreen.npcSprites.getCount(); i++) {
                if (GameScreen.npcSprites.getType(i) == objectId) {
                    objectIndex = (short) i;
                    break;
                }
            }
        }

        if (GameScreen.npcSprites.getX(objectIndex) != position) {
            boolean moving = false;
            // Beyond 5 pixels on either side, facing is set toward the target: false when the
            // target is to the right, true when it is to the left. Within 5 pixels, the sprite
            // snaps to the exact x, so at x 100 with target 103 it is placed at 103 and swaps
            // moving for standing.
            if (GameScreen.npcSprites.getX(objectIndex) < position - 5) {
                GameScreen.npcSprites.setFacing(objectIndex, false);
                moving = true;
            }

            else if (GameScreen.npcSprites.getX(objectIndex) > position + 5) {
                GameScreen.npcSprites.setFacing(objectIndex, true);

                moving = true;
            } else {
                GameScreen.npcSprites.setPosition(objectIndex, position, GameScreen.npcSprites.getY(objectIndex));

                if (GameScreen.npcSprites.getState(objectIndex) == movingAnimation) {
                    GameScreen.npcSprites.setAction(objectIndex, standingAnimation, 0);
                }
            }
            if (moving) {
                if (GameScreen.npcSprites.getState(objectIndex) != movingAnimation) {
                    GameScreen.npcSprites.setAction(objectIndex, movingAnimation, 0);
                }

                return false;
            }
        }
        // Cleared on arrival, so the next NPC command searches again.
        objectIndex = -1;
        return true;
    }

    /**
     * Applies the same 5-pixel rules as moveObject to the player, using the world's walk and stand
     * states.
     */
    private boolean moveTo(int position, int speed) {


        if (GameScreen.gameWorld.getX(0) != position) {
            boolean moving = false;
            if (GameScreen.gameWorld.getX(0) < position - 5) {
                GameScreen.gameWorld.setFacing(0, false);
                moving = true;
            }

            else if (GameScreen.gameWorld.getX(0) > position + 5) {
                GameScreen.gameWorld.setFacing(0, true);

                moving = true;
            } else {
                GameScreen.gameWorld.setPosition(0, position, GameScreen.gameWorld.getY(0));

                if (GameScreen.gameWorld.getState(0) == GameScreen.gameWorld.stateWalk) {
                    GameScreen.gameWorld.setAction(0, GameScreen.gameWorld.stateStand, 0);
                }
            }
            if (moving) {
                if (GameScreen.gameWorld.getState(0) != GameScreen.gameWorld.stateWalk) {
                    GameScreen.gameWorld.setAction(0, GameScreen.gameWorld.stateWalk, 0);
                }

                return false;
            }
        }
        return true;
    }

    /**
     * Direction 0 sets facing true; any other value sets it false.
     */
    private boolean setObjectFacing(int objectId, int direction) {

        if (objectIndex == -1) {
            for (int i = 0; i < GameScreen.npcSprites.getCount(); i++) {
                if (GameScreen.npcSprites.getType(i) == objectId) {
                    objectIndex = (short) i;
                    break;
                }
            }
        }

        if (direction == 0) {
            GameScreen.npcSprites.setFacing(objectIndex, true);
        } else {
            GameScreen.npcSprites.setFacing(objectIndex, false);
        }

        // Cleared after each use, so the next command looks the type up again.
        objectIndex = -1;
        return true;
    }

    private boolean setObjectAction(int objectId, int action) {

        if (objectIndex == -1) {
            for (int i = 0; i < GameScreen.npcSprites.getCount(); i++) {
                if (GameScreen.npcSprites.getType(i) == objectId) {
                    objectIndex = (short) i;
                    break;
                }
            }
        }

        GameScreen.npcSprites.setAction(objectIndex, action, 0);

        objectIndex = -1;
        return true;
    }

    private boolean setObjectPosition(int objectId, int x, int y) {

        if (objectIndex == -1) {
            for (int i = 0; i < GameScreen.npcSprites.getCount(); i++) {
                if (GameScreen.npcSprites.getType(i) == objectId) {
                    objectIndex = (short) i;
                    break;
                }
            }
        }

        GameScreen.npcSprites.setPosition(objectIndex, x, y);

        objectIndex = -1;
        return true;
    }
}
