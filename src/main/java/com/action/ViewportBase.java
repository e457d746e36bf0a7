package com.action;

/** Superclass of GameViewport. */
public class ViewportBase {
    public ViewportBase(int x, int y, int width, int height) {
    }
}
