/*
 * Builds sprite sheets byte by byte with sheet() and write(), parses them with parseData, and
 * checks decoded pixels, drawn images and measured boxes against hand-worked values. One headless
 * MicroEmulator device is installed before all tests so that MIDP images can be created and read
 * back. picture() and drawnBox() turn those images into letter grids and bounding boxes.
 * SpriteSheet keeps static state (pixelBuffer, referenceSheet, the text layout results), and
 * GameCanvas.charMapIndex is static too. For that reason device() sets the buffer and the row
 * once, and reset() clears referenceSheet after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// SpriteSheet driven as the game drives it, on a headless MicroEmulator device, with sheets
// built in the layout parseData reads
public class SpriteSheetTest {
    // Palette 0; index 0 is transparent
    static final int[] COLOURS = {0x00000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF};
    // Palette 1: the same colours, darker
    static final int[] DARK = {0x00000000, 0xFF800000, 0xFF008000, 0xFF000080, 0xFF808000, 0xFF008080, 0xFF800080};
    // Image 0 is 2x2 and image 1 is 3x1, one palette index a pixel (0x5602)
    static final int[][] PIXELS = {{1, 2, 3, 4}, {5, 6, 6}};
    // Narrow parts: image 0 at (0, 0); image 1 at (2, 1) with its own horizontal flip; image 1
    // at (0, 0)
    static final int[] PARTS = {0, 0, 0, 0, 1, 2, 1, 1, 1, 0, 0, 0};
    // Frame 0 drawn at (5, 2) with the flip flags 0 to 3; a letter is a colour of palette 0
    // (A = 1), a lower-case letter one of palette 1, '.' the white background
    static final String[][] FRAME0 = {
        {"..........", "..........", ".....AB...", ".....CDFFE"},
        {"..........", "..........", "...BA.....", "EFFDC....."},
        {".....CDFFE", ".....AB...", "..........", ".........."},
        {"EFFDC.....", "...BA.....", "..........", ".........."},
    };
    // Pixel formats, frame 0's bytes in each, and the palette indices those bytes hold
    static final int[] FORMATS = {0x27f1, 0x1600, 0x0400, 0x0200, 0x5602};
    /**
     * Row 0 follows the run-length rule: 0x82 repeats the next index, 3, twice, then 1 and 4 are
     * single indices, which gives 3, 3, 1, 4.
     */
    static final int[][] ENCODED = {{0x82, 3, 1, 4}, {0x31, 0x42}, {0x1B}, {0xA0}, {4, 3, 2, 1}};
    /**
     * Each row is what decoding the same row of ENCODED must give; frame 0 is 2x2 in every case,
     * so each row holds four indices.
     */
    static final int[][] INDICES = {{3, 3, 1, 4}, {3, 1, 4, 2}, {0, 1, 2, 3}, {1, 0, 1, 0}, {4, 3, 2, 1}};

    @BeforeClass
    public static void device() throws Exception {
        // A headless device, so that images can be created, drawn on and read back
        final DisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // A one-element holder lets the context's getter return a display that can only be built
        // after the context exists, because J2SEDeviceDisplay takes the context.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources resolve against the test class, so device files load from the test
                // classpath.
                return SpriteSheetTest.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        display[0] = new J2SEDeviceDisplay(context);
        // Installs the device globally; this runs before any test calls Image.createImage.
        DeviceFactory.setDevice(DeviceImpl.create(context, SpriteSheetTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // width * (height + 1) + 7 for the largest frame, 200x1
        SpriteSheet.pixelBuffer = new int[407];
        // Row 1 is the row standard() fills, so text calls map characters through it.
        GameCanvas.charMapIndex = 1;
    }

    @After
    public void reset() {
        // One test sets referenceSheet, and since it is static, leaving it set could change the
        // alpha of every sheet a later test caches.
        SpriteSheet.referenceSheet = null;
    }

    // Sheet bytes: images 2x2 and 3x1; frames 0 (parts 0 and 1), 1 (part 0) and 2 (part 2);
    // animation 0, stored byte 7, with entries for frame 0 at (-2, 1) flipped horizontally and
    // for frames 1 and 2 at (0, 0), the font's glyphs 'A' and 'B'
    static byte[] sheet(int flags, int[] parts, int paletteFormat, int[][] palettes, int pixelFormat, int[][] pixels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bit 24 is always set, so every built sheet carries palettes and pixel data; callers pass
        // only other bits, such as 1024.
        flags |= 1 << 24;
        // Two header bytes come first, then the 32-bit flags low byte first; out.write keeps only
        // the low 8 bits of each shifted value.
        write(out, 8, 0, 0, flags, flags >> 8, flags >> 16, flags >> 24);
        write(out, 16, 2);
        // Width and height pairs: image 0 is 2x2 and image 1 is 3x1.
        write(out, 8, 2, 2, 3, 1);
        // Flag 1024 makes each part 6 bytes, with 16-bit x and y, instead of 4; PARTS has 12
        // values, so it holds 3 narrow parts.
        write(out, 16, parts.length / ((flags & 1024) != 0 ? 6 : 4));
        write(out, 8, parts);
        // Frame records, each the part count with an ignored 0 and the start, then 4 skipped
        // bytes a record
        write(out, 16, 3, 2, 0, 1, 0, 1, 2);
        // Three records times 4 skipped bytes.
        write(out, 8, new int[12]);
        // Entries (frame, ignored, x, y, flip), then animations (stored byte, ignored, start)
        write(out, 16, 3);
        // -2 goes out as the byte 0xFE, and the drawing tests expect it back as a shift of -2.
        write(out, 8, 0, 0, -2, 1, 1, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0);
        write(out, 16, 1);
        // Stored byte 7 is what getFrameDelay(0) returns in measuresWhatIsDrawn; the start that
        // follows is a 16-bit 0.
        write(out, 8, 7, 0, 0, 0);
        write(out, 16, paletteFormat);
        // Only palettes[0].length is written, so every palette must have that many colours.
        write(out, 8, palettes.length, palettes[0].length);
        for (int[] palette : palettes) {
            for (int colour : palette) {
                write(out, 16, colour);
                // A 0x8888 colour takes 32 bits, low half first; any other format, such as 0x5515,
                // writes only the low 16 bits.
                if (paletteFormat == 0x8888) {
                    write(out, 16, colour >> 16);
                }
            }
        }
        write(out, 16, pixelFormat);
        for (int[] frame : pixels) {
            // Each image's byte count comes before its bytes; with 0x5602 the count equals the
            // pixel count, one index per byte.
            write(out, 16, frame.length);
            write(out, 8, frame);
        }
        return out.toByteArray();
    }

    // Writes bytes or little-endian 16-bit values
    static void write(ByteArrayOutputStream out, int bits, int... values) {
        for (int value : values) {
            // ByteArrayOutputStream.write keeps the low 8 bits, so negative values and the shifted
            // upper half need no masking.
            out.write(value);
            if (bits == 16) {
                out.write(value >> 8);
            }
        }
    }

    static SpriteSheet load(int paletteFormat, int[][] palettes, int pixelFormat, int[][] pixels) {
        SpriteSheet sheet = new SpriteSheet();
        // Always uses the narrow parts from PARTS and keeps the whole sheet, as 0, 0, -1 asks.
        sheet.parseData(sheet(0, PARTS, paletteFormat, palettes, pixelFormat, pixels), 0, 0, -1);
        return sheet;
    }

    // The sheet most tests use, set up as a font too: 'A' and 'B' are glyphs 1 and 2
    static SpriteSheet standard() {
        // Palettes 0 and 1 are COLOURS and DARK, so picture() tells them apart by letter case.
        SpriteSheet sheet = load(0x8888, new int[][] {COLOURS, DARK}, 0x5602, PIXELS);
        // Two rows because GameCanvas.charMapIndex is 1; row 0 stays all zero.
        sheet.charMap = new byte[2][256];
        sheet.charMap[1]['A'] = 1;
        sheet.charMap[1]['B'] = 2;
        // Gap after a glyph, gap between lines, line height, space advance
        sheet.spacing = new short[] {1, 2, 3, 4};
        return sheet;
    }

    /**
     * A new mutable image is all white, so undrawn and transparent pixels read '.'; COLOURS entry
     * k reads 'A' + k - 1, the DARK entry the lower-case letter, and any other colour '?'. Rows
     * are joined with newlines, with none after the last.
     */
    static String picture(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < rgb.length; i++) {
            char c = rgb[i] == 0xFFFFFFFF ? '.' : '?';
            for (int k = 1; k < COLOURS.length; k++) {
                c = rgb[i] == COLOURS[k] ? (char) ('A' + k - 1) : rgb[i] == DARK[k] ? (char) ('a' + k - 1) : c;
            }
            rows.append(c).append((i + 1) % image.getWidth() == 0 && i + 1 < rgb.length ? "\n" : "");
        }
        return rows.toString();
    }

    // [left, top, right, bottom] of the pixels that are not the white background
    static int[] drawnBox(Image image) {
        // Right and bottom are exclusive, one past the last drawn pixel; if nothing is drawn, the
        // box keeps MAX_VALUE and MIN_VALUE.
        String[] rows = picture(image).split("\n");
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                if (rows[y].charAt(x) != '.') {
                    box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x + 1), Math.max(box[3], y + 1)};
                }
            }
        }
        return box;
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void decodesEachPixelAndPaletteFormat() {
        // Palette 1 is chosen so that a pixel decoded with palette 0 fails; both images get the
        // same bytes.
        for (int f = 0; f < FORMATS.length; f++) {
            SpriteSheet sheet = load(0x8888, new int[][] {COLOURS, DARK}, FORMATS[f], new int[][] {ENCODED[f], ENCODED[f]});
            sheet.currentPalette = 1;
            int[] pixels = sheet.decodeFrame(0, 0);
            for (int k = 0; k < 4; k++) {
                assertEquals("format " + Integer.toHexString(FORMATS[f]) + " pixel " + k, DARK[INDICES[f][k]], pixels[k]);
            }
        }

        // 0x5515: bit 15 opaque, then 5 bits of red, green and blue
        int[] pixels = load(0x5515, new int[][] {{0x7C00, 0xFFFF, 0x83E0, 0x801F}}, 0x5602, new int[][] {{0, 1, 2, 3}, {0, 0, 0}}).decodeFrame(0, 0);
        // 0x7C00 sets only the red bits and not bit 15, so red 31 becomes 0xF8 with alpha 0,
        // giving 0x00F80000; 0xFFFF sets every bit, so the pixel is opaque with each channel at
        // 0xF8.
        assertEquals(0x00F80000, pixels[0]);
        assertEquals(0xFFF8F8F8, pixels[1]);
        assertEquals(0xFF00F800, pixels[2]);
        assertEquals(0xFF0000F8, pixels[3]);

        // Keeping frame 1 alone
        SpriteSheet sheet = new SpriteSheet();
        // With 1, 1 only image 1 is expected to stay: image 0's offset is -1, and the data is
        // image 1's three bytes.
        sheet.parseData(sheet(0, PARTS, 0x8888, new int[][] {COLOURS}, 0x5602, PIXELS), 0, 1, 1);
        assertEquals(-1, sheet.pixelOffsets[0]);
        assertEquals(3, sheet.pixelData.length);
        // The first argument selects image 1, whose indices 5, 6, 6 make pixels 0 and 2 read
        // COLOURS[5] and COLOURS[6].
        pixels = sheet.decodeFrame(1, 0);
        assertEquals(COLOURS[5], pixels[0]);
        assertEquals(COLOURS[6], pixels[2]);
    }

    @Test
    public void decodesPaletteIndices() {
        for (int f = 0; f < FORMATS.length; f++) {
            SpriteSheet sheet = load(0x8888, new int[][] {COLOURS}, FORMATS[f], new int[][] {ENCODED[f], ENCODED[f]});
            int[] indices = sheet.decodeIndexedFrame(0, 0);
            for (int k = 0; k < 4; k++) {
                assertEquals("format " + Integer.toHexString(FORMATS[f]) + " pixel " + k, INDICES[f][k], indices[k]);
            }
        }
    }

    @Test
    public void drawsFramesAndEntriesFlippedOnBothPaths() {
        SpriteSheet sheet = standard();
        // Pass 0 draws from pixel data; cacheFrames runs at the end of that pass, so pass 1 checks
        // the same pictures through the image cache.
        for (int cached = 0; cached < 2; cached++) {
            for (int f = 0; f < 4; f++) {
                Image image = Image.createImage(10, 4);
                // Flip 1 mirrors the frame about the anchor, so its columns 5 to 9 land at 0 to 4;
                // flip 2 does the same for the rows.
                sheet.drawFrame(image.getGraphics(), 0, 5, 2, f);
                assertEquals("cached " + cached + " flags " + f, String.join("\n", FRAME0[f]), picture(image));
            }
            // Entry 0 moves frame 0 by (-2, 1) and flips it; a flipped entry moves it back
            Image image = Image.createImage(10, 4);
            sheet.drawBox(image.getGraphics(), 0, 0, 7, 1, 0);
            assertEquals(String.join("\n", FRAME0[1]), picture(image));
            image = Image.createImage(10, 4);
            // With flip 1 the entry's offset is mirrored, so (3, 1) becomes (5, 2); the entry's
            // flip and the caller's flip cancel, which gives FRAME0[0].
            sheet.drawBox(image.getGraphics(), 0, 0, 3, 1, 1);
            assertEquals(String.join("\n", FRAME0[0]), picture(image));
            sheet.cacheFrames(0, 0, -1, -1);
        }
    }

    @Test
    public void cachesPalettesAndTakesAlphaFromReferenceSheet() {
        SpriteSheet sheet = standard();
        sheet.cacheFrames(0, 0, -1, -1);
        // A last argument of 0 makes palette 1 share palette 0's images, as assertSame checks, so
        // drawing in palette 1 still shows the upper-case palette 0 colours.
        sheet.cacheFrames(1, 0, -1, 0);
        assertSame(sheet.imageCache[0][0], sheet.imageCache[1][0]);
        sheet.currentPalette = 1;
        Image image = Image.createImage(2, 2);
        // Frame 1 is part 0 alone: image 0 at (0, 0).
        sheet.drawFrame(image.getGraphics(), 1, 0, 0, 0);
        assertEquals("AB\nCD", picture(image));

        // The reference's palette 0 gives pixel 1 of image 0 a low byte, so alpha, of 0
        SpriteSheet.referenceSheet = load(0x8888, new int[][] {{0xFF, 0}}, 0x5602, new int[][] {{0, 1, 0, 0}, {0, 0, 0}});
        sheet = standard();
        sheet.cacheFrames(0, 0, -1, -1);
        image = Image.createImage(2, 2);
        sheet.drawFrame(image.getGraphics(), 1, 0, 0, 0);
        assertEquals("A.\nCD", picture(image));

        // Image 1 made 200 wide, its reference data past 32767 bytes; its last pixel gets alpha 0
        int[] alpha = new int[200];
        alpha[199] = 1;
        // alpha[199] = 1 picks the reference colour whose low byte is 0, so only the last pixel
        // should turn transparent.
        SpriteSheet.referenceSheet = load(0x8888, new int[][] {{0xFF, 0}}, 0x5602, new int[][] {new int[40000], alpha});
        // (byte) 200 stores -56; the expected 199 'E's followed by '.' show a full 200-wide frame.
        SpriteSheet.referenceSheet.frameWidth[1] = (byte) 200;
        int[] pixels = new int[200];
        Arrays.fill(pixels, 5);
        sheet = load(0x8888, new int[][] {COLOURS}, 0x5602, new int[][] {PIXELS[0], pixels});
        sheet.frameWidth[1] = (byte) 200;
        sheet.cacheFrames(0, 0, -1, -1);
        image = Image.createImage(200, 1);
        // Frame 2 is part 2 alone: image 1 at (0, 0).
        sheet.drawFrame(image.getGraphics(), 2, 0, 0, 0);
        assertTrue(picture(image).matches("E{199}\\."));
    }

    @Test
    public void releasedSheetDrawsOnlyCachedFrames() {
        SpriteSheet sheet = standard();
        sheet.cacheFrames(0, 0, -1, -1);
        // After the release, decodeFrame returns null, yet the cached images still draw frame 0 as
        // before.
        sheet.releaseData();
        assertNull(sheet.decodeFrame(0, 0));
        Image image = Image.createImage(10, 4);
        sheet.drawFrame(image.getGraphics(), 0, 5, 2, 0);
        assertEquals(String.join("\n", FRAME0[0]), picture(image));
    }

    @Test
    public void measuresWhatIsDrawn() {
        SpriteSheet sheet = standard();
        int[] box = new int[4];
        for (int f = 0; f < 4; f++) {
            Image image = Image.createImage(10, 4);
            sheet.drawFrame(image.getGraphics(), 0, 5, 2, f);
            // computeBounds takes the same frame, position and flip as drawFrame and must match
            // the drawn pixels for each flip.
            sheet.computeBounds(box, 0, 5, 2, f);
            assertArrayEquals("flags " + f, drawnBox(image), box);
        }
        // Without bit 5 the entry's offset is left out, its flip is not
        sheet.computeBox(box, 0, 0, 5, 2, 0);
        assertArrayEquals(new int[] {0, 2, 5, 4}, box);
        // Part 1 of frame 0 is image 1, which is 3 wide.
        assertEquals(3, sheet.getPartWidth(0, 1));
        assertEquals(2, sheet.getBoxType(0, 2));
        assertEquals(7, sheet.getFrameDelay(0));
    }

    @Test
    public void measuresEntriesWhereDrawBoxDrawsThem() {
        SpriteSheet sheet = standard();
        int[] box = new int[4];
        for (int f = 0; f < 4; f++) {
            Image image = Image.createImage(16, 8);
            sheet.drawBox(image.getGraphics(), 0, 0, 7, 4, f);
            // Bit 5 (32) adds the entry's offset, so computeBox then agrees with drawBox for each
            // flip.
            sheet.computeBox(box, 0, 0, 7, 4, f | 32);
            assertArrayEquals("flags " + f, drawnBox(image), box);
        }
    }

    @Test
    public void measuresWidePartsWithNegativeOffsets() {
        // Wide parts: image 0 at (-2, -1), then as the narrow ones
        SpriteSheet sheet = new SpriteSheet();
        // The first wide part is image 0 with x bytes 0xFE 0xFF and y bytes 0xFF 0xFF, that is -2
        // and -1, then flip 0.
        sheet.parseData(sheet(1024, new int[] {0, 0xFE, 0xFF, 0xFF, 0xFF, 0, 1, 2, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0}, 0x8888, new int[][] {COLOURS}, 0x5602, PIXELS), 0, 0, -1);
        Image image = Image.createImage(10, 10);
        sheet.drawFrame(image.getGraphics(), 0, 5, 5, 0);
        int[] box = new int[4];
        sheet.computeBounds(box, 0, 5, 5, 0);
        // At (5, 5), image 0 covers x 3 to 4 and y 4 to 5, and the flipped image 1 at (7, 6)
        // covers x 7 to 9, so the box is [3, 4, 10, 7].
        assertArrayEquals(new int[] {3, 4, 10, 7}, drawnBox(image));
        assertArrayEquals(drawnBox(image), box);
    }

    @Test
    public void laysOutText() {
        SpriteSheet sheet = standard();
        // A character outside the font advances 12 plus the gap
        sheet.layoutText("Ab \u00e9B\nA", 0, 7);
        assertEquals(27, SpriteSheet.textWidth);
        // Two lines of height 3 with a gap of 2 total 8, and the second line's y is 3 + 2 = 5.
        assertEquals(8, SpriteSheet.textHeight);
        assertArrayEquals(new int[] {0, 3, 11, 24, 0}, Arrays.copyOf(SpriteSheet.glyphX, 5));
        assertArrayEquals(new int[] {0, 0, 0, 0, 5}, Arrays.copyOf(SpriteSheet.glyphY, 5));
        assertArrayEquals(new byte[] {1, 2, 2, 2, 1}, Arrays.copyOf(SpriteSheet.glyphIndex, 5));

        // The range counts characters, not bytes
        sheet.layoutUtf8(utf8("\u00e9bA"), 1, 3);
        assertEquals(6, SpriteSheet.textWidth);
        assertArrayEquals(new byte[] {2, 1}, Arrays.copyOf(SpriteSheet.glyphIndex, 2));
    }

    @Test
    public void drawsAlignedAndColouredText() {
        SpriteSheet sheet = standard();
        Image image = Image.createImage(20, 10);
        // The two glyphs span 2 + 1 + 3 = 6, so a right edge at 10 starts them at 4; a bottom at
        // 5, less the line height of 3, puts the top at 2.
        sheet.drawUtf8Text(image.getGraphics(), utf8("AB"), 10, 5, Graphics.RIGHT | Graphics.BOTTOM);
        assertArrayEquals(new int[] {4, 2, 10, 4}, drawnBox(image));
        image = Image.createImage(20, 10);
        // Centring subtracts halves rounded down: 10 - 6 / 2 = 7 and 5 - 3 / 2 = 4.
        sheet.drawUtf8Text(image.getGraphics(), utf8("AB"), 10, 5, Graphics.HCENTER | Graphics.VCENTER);
        assertArrayEquals(new int[] {7, 4, 13, 6}, drawnBox(image));

        // '\f1' picks orange; the font does not hold the character, so CharRenderer draws it
        image = Image.createImage(20, 20);
        sheet.drawUtf8Text(image.getGraphics(), utf8("\f1\u00e9"), 2, 2, 0);
        int[] rgb = new int[400];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        String pixels = Arrays.toString(rgb);
        assertTrue(pixels, pixels.contains(String.valueOf(0xFF000000 | SpriteSheet.colorTable[1])));
        assertTrue(pixels, pixels.contains(String.valueOf(0xFF000000)));
    }

    @Test
    public void drawsLinesAsAlignedBlock() {
        SpriteSheet sheet = standard();
        // Two lines of height 3 with a gap of 2 make a block 8 high
        Image image = Image.createImage(10, 30);
        // A bottom at 20, less the 8-high block, puts A's top at 12; B sits at row 17, one line
        // height of 3 plus a gap of 2 lower, and its first pixel is 'E'.
        sheet.drawUtf8Lines(image.getGraphics(), utf8("A\nB"), 0, 20, Graphics.BOTTOM);
        assertArrayEquals(new int[] {0, 12, 3, 18}, drawnBox(image));
        assertEquals('E', picture(image).split("\n")[17].charAt(0));
        image = Image.createImage(10, 30);
        // VCENTER puts the block's top at 20 - 8 / 2 = 16, so B lands on row 21.
        sheet.drawTextLines(image.getGraphics(), "A\nB", 0, 20, Graphics.VCENTER);
        assertArrayEquals(new int[] {0, 16, 3, 22}, drawnBox(image));
        String[] rows = picture(image).split("\n");
        assertEquals('A', rows[16].charAt(0));
        assertEquals('E', rows[21].charAt(0));
    }
}
