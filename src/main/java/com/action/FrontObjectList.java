package com.action;

/** A sprite list with no logic of its own (foreground objects): drawing it advances its frames. */
public class FrontObjectList extends SpriteGroup {
    public FrontObjectList(boolean hasLogic) {
        super(hasLogic);
    }
}
