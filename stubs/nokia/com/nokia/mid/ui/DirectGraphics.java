// Stand-in for Nokia's UI API (not served by any registry): the one member SpriteSet calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's DirectGraphics declares more methods; this stub has only drawImage.
 */
public interface DirectGraphics {
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
