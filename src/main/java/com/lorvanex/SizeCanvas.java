package com.lorvanex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Порожнє полотно: потрібне лише для того, щоб дізнатися розмір екрану.
 */
public class SizeCanvas extends Canvas {

    public SizeCanvas(StealthMSlite midlet) {
    }

    protected void paint(Graphics g) {
    }
}
