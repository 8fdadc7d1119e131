// Stand-in for Nokia's UI API (not served by any registry): draws through MIDP 2.0
// Graphics.drawRegion with the Sprite transform matching Nokia's manipulation value.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				int transform;
				switch (manipulation) {
				case 8192: // horizontal flip
					transform = Sprite.TRANS_MIRROR;
					break;
				case 16384: // vertical flip
					transform = Sprite.TRANS_MIRROR_ROT180;
					break;
				case 180:
				case 8192 | 16384:
					transform = Sprite.TRANS_ROT180;
					break;
				// Rotations of 90 and 270 draw unrotated here; Nokia's DirectGraphics rotates
				// them.
				default:
					transform = Sprite.TRANS_NONE;
				}
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
