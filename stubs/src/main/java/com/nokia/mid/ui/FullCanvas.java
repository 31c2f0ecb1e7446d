/*
 * Stand-in for the Nokia UI API's FullCanvas, which a Nokia phone supplies: a Canvas that
 * covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
