// Stand-in for Motorola's com.hellomoto.fullscreen.FullCn, which no registry serves:
// a MIDP Canvas that switches itself to full-screen mode.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
	protected FullCn() {
		setFullScreenMode(true);
	}
}
