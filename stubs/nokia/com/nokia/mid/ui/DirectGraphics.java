// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
// drawImage's manipulation: 8192 flips horizontally, 16384 vertically, 90/180/270 rotate
// counter-clockwise, and a flip may be added to a rotation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
