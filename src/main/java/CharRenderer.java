/*
 * Wraps one MIDP Graphics.drawChar call so that text code can fall back to the platform font one
 * character at a time.
 */
import javax.microedition.lcdui.Graphics;

// CharRenderer - draws characters that the sprite font does not hold with the device's font
final class CharRenderer {
    // Draws c in g's current colour with its top-left corner at (x, y)
    static void drawChar(Graphics g, char c, int x, int y) {
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
