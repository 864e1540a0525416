/*
 * Builds one sprite sheet twice from an inline byte table: one copy decodes its frames each time
 * it draws, and the other caches both palettes as images and serves as the font. startApp sizes
 * the shared static pixel buffer first, then parses both copies. It then hands a full-screen
 * canvas to the display. That canvas's paint clears the screen and draws through both copies in a
 * fixed order: a frame, the same frame mirrored, an animation entry, then text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// SpriteSheetExample - one screen of SpriteSheet at work: a frame drawn plain and again mirrored
// from the image cache, an animation entry, and two lines of text
public class SpriteSheetExample extends MIDlet {
    // A small sheet in the layout parseData reads; multi-byte fields are little-endian
    static final byte[] SHEET = {
        // Header (2 bytes, skipped), then the flags: bit 24, palettes and pixel data follow
        0, 0, 0, 0, 0, 1,
        // Frames: 6, each width and height: a block, a bar, and the glyphs H, I, O and K
        6, 0, 8, 8, 8, 4, 3, 5, 3, 5, 3, 5, 3, 5,
        // Parts: 6, each source frame, x, y and its own flip: the block at (0, 0), the bar at
        // (8, 2) flipped horizontally, then each glyph at (0, 0)
        6, 0, 0, 0, 0, 0, 1, 8, 2, 1, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 5, 0, 0, 0,
        // Frame records: 5, each part count, an ignored byte and the first part: frame 0 is
        // the block and the bar, frames 1 to 4 the glyphs; then 4 skipped bytes a record
        5, 0, 2, 0, 0, 0, 1, 0, 2, 0, 1, 0, 3, 0, 1, 0, 4, 0, 1, 0, 5, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        // Animation entries: 5, each frame, an ignored byte, x, y and flip: the glyphs H, I, O
        // and K at (0, 0), then frame 0 at (0, 4) flipped vertically
        5, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 4, 2,
        // Animations: 2, each a stored byte, an ignored byte and the first entry: animation 0
        // holds the glyphs, animation 1 the flipped frame
        2, 0, 0, 0, 0, 0, 0, 0, 4, 0,
        // Palettes: format 0x8888, 2 palettes of 6 colours, each colour 0xAARRGGBB low byte
        // first: transparent, glyph white (orange in palette 1), red, blue, yellow, green
        (byte) 0x88, (byte) 0x88, 2, 6,
        0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        0x40, 0x40, (byte) 0xE0, (byte) 0xFF, (byte) 0xE0, 0x60, 0x40, (byte) 0xFF,
        0x40, (byte) 0xD0, (byte) 0xF0, (byte) 0xFF, 0x40, (byte) 0xC0, 0x40, (byte) 0xFF,
        0, 0, 0, 0, 0x38, (byte) 0xB0, (byte) 0xF8, (byte) 0xFF,
        0x40, 0x40, (byte) 0xE0, (byte) 0xFF, (byte) 0xE0, 0x60, 0x40, (byte) 0xFF,
        0x40, (byte) 0xD0, (byte) 0xF0, (byte) 0xFF, 0x40, (byte) 0xC0, 0x40, (byte) 0xFF,
        // Pixel format 0x27f1, run-length: a byte from 0x80 up repeats the next palette index
        // (byte - 0x80) times, a smaller byte is one palette index
        (byte) 0xF1, 0x27,
        // Pixel data, each frame its size then its bytes. The block: red over blue
        4, 0, (byte) 0xA0, 2, (byte) 0xA0, 3,
        // The bar: yellow left, green right
        16, 0, (byte) 0x84, 4, (byte) 0x84, 5, (byte) 0x84, 4, (byte) 0x84, 5,
        (byte) 0x84, 4, (byte) 0x84, 5, (byte) 0x84, 4, (byte) 0x84, 5,
        // H
        15, 0, 1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 0, 1, 1, 0, 1,
        // I
        15, 0, 1, 1, 1, 0, 1, 0, 0, 1, 0, 0, 1, 0, 1, 1, 1,
        // O
        15, 0, 1, 1, 1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1, 1, 1,
        // K
        15, 0, 1, 0, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1,
    };

    /**
     * MIDP calls this on every start and resume, so each resume builds both sheets and a new
     * canvas again.
     */
    protected void startApp() {
        // The largest frame is 8x8: width * (height + 1) + 7
        SpriteSheet.pixelBuffer = new int[79];
        // The arguments 0, 0, -1 are those the tests use to keep every image's pixel data; passing
        // 1, 1 instead keeps image 1 alone.
        final SpriteSheet sheet = new SpriteSheet();
        sheet.parseData(SHEET, 0, 0, -1);
        // The same sheet again, both palettes cached as images, and set up as the font: its
        // glyphs have transparent pixels, which MicroEmulator's drawRGB does not blend
        final SpriteSheet cached = new SpriteSheet();
        cached.parseData(SHEET, 0, 0, -1);
        // Palette 0 and palette 1 each get their own images; the tests show that a last argument
        // of 0 would make palette 1 reuse palette 0's images and lose the orange glyphs.
        cached.cacheFrames(0, 0, -1, -1);
        cached.cacheFrames(1, 0, -1, -1);
        // One row is enough because GameCanvas.charMapIndex is never set here and stays 0.
        cached.charMap = new byte[1][256];
        // Glyph numbers 0 to 3 line up with animation entries 0 to 3, which hold H, I, O and K;
        // every other character's byte stays 0.
        cached.charMap[0]['H'] = 0;
        cached.charMap[0]['I'] = 1;
        cached.charMap[0]['O'] = 2;
        cached.charMap[0]['K'] = 3;
        // Gap after a glyph, gap between lines, line height, space advance
        cached.spacing = new short[] {1, 4, 5, 3};

        // The canvas is created and shown once per startApp, and paint reads the two sheets
        // captured from this method.
        Display.getDisplay(this).setCurrent(new Canvas() {
            // Full screen: MicroEmulator's drawRGB leaves out the offset of a canvas below its
            // status bar
            {
                setFullScreenMode(true);
            }

            protected void paint(Graphics g) {
                // The fill covers whatever the previous paint left, since nothing below draws the
                // whole screen.
                g.setColor(0x203040);
                g.fillRect(0, 0, getWidth(), getHeight());
                sheet.drawFrame(g, 0, 20, 30, 0);
                cached.currentPalette = 0;
                // With flip 1 the frame is mirrored about x, as the tests' FRAME0 shows, so it
                // reaches leftwards from getWidth() - 20.
                cached.drawFrame(g, 0, getWidth() - 20, 30, 1);
                // Animation 1, entry 0: the entry adds (0, 4) to the position and flips frame 0
                // vertically.
                sheet.drawBox(g, 1, 0, getWidth() / 2 - 8, 60, 0);
                // The second line begins with \f1, which the tests show selecting colour table
                // entry 1, and ends in é, a character the tests show CharRenderer drawing.
                cached.drawTextLines(g, "OK\n\f1Hi \u00e9", getWidth() / 2, 100, Graphics.HCENTER);
            }
        });
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
