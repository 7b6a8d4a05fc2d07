package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Manipulation 8192
 * draws the image mirrored left to right.
 */
public interface DirectGraphics {
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
