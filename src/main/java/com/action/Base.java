package com.action;

/** Superclass of GameHelper. */
public class Base {
}
