/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It holds only
 * what this game calls: a Canvas in full-screen mode and the soft key codes MicroEmulator sends.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
