// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// a DirectGraphics that draws through MIDP's Graphics.drawRegion and its Sprite transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    // Nokia rotates counter-clockwise, then flips; MIDP mirrors, then rotates clockwise.
    static int transform(int manipulation) {
        boolean flipH = (manipulation & 8192) != 0;
        boolean flipV = (manipulation & 16384) != 0;
        switch (manipulation & ~(8192 | 16384)) {
            case 90:
                return flipH ? Sprite.TRANS_MIRROR_ROT90 : flipV ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            case 180:
                return flipH ? Sprite.TRANS_MIRROR_ROT180 : flipV ? Sprite.TRANS_MIRROR : Sprite.TRANS_ROT180;
            case 270:
                return flipH ? Sprite.TRANS_MIRROR_ROT270 : flipV ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            default:
                if (flipH && flipV)
                    return Sprite.TRANS_ROT180;
                return flipH ? Sprite.TRANS_MIRROR : flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        }
    }
}
