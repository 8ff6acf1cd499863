// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only createImage, which
// returns a mutable image of the given size filled with one ARGB colour.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
