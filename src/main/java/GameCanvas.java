/*
 * Holds the charMap row as static state that every SpriteSheet shares, and passes pixel and region
 * drawing straight to the given Graphics with no checks of its own.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameCanvas - the game's shared drawing state and calls that SpriteSheet draws through
final class GameCanvas {
    // Row of SpriteSheet.charMap used for text; 0 until a caller sets it
    static int charMapIndex;

    // Draws ARGB pixels; the arguments are those of Graphics.drawRGB
    static void drawRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        // When processAlpha is false, the alpha byte of each array entry is ignored and every
        // pixel is drawn opaque.
        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    // Draws a region of an image; the arguments are those of Graphics.drawRegion
    static void drawRegion(Graphics g, Image src, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(src, xSrc, ySrc, width, height, transform, x, y, anchor);
    }
}
