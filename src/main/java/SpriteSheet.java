import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// SpriteSheet - frames built from parts, animations, palettes and pixel data,
// plus text layout and drawing with font frames
final class SpriteSheet {
    // Static buffers and tables
    static int[] transformOrder = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
    /**
     * Shared decode buffer for all sheets. It must hold outputOffset + width * height plus one
     * spare row for the vertical flip in drawRgbPixels, and up to 7 extra entries for packed
     * formats.
     */
    static int[] pixelBuffer;

    // Animation data
    int frameCount;                    // Total number of frames
    byte[] anchorX;                   // Anchor point X for each frame
    byte[] anchorY;                   // Anchor point Y for each frame
    byte[] frameWidth;                // Width of each frame
    byte[] frameHeight;               // Height of each frame
    byte[] partCounts;                // Number of parts in each frame
    short[] partStart;                // Start index of parts for each frame
    byte[] partData;                  // Part data (source frame, position, flags)
    byte[] frameDelays;               // One byte per animation
    short[] boxStart;                 // Start index of hitboxes for each animation
    byte[] boxData;                   // Hitbox data
    
    // Palette data
    int[][] palettes;                 // Color palettes
    int paletteCount;                 // Number of palettes
    int currentPalette;               // Currently selected palette
    boolean hasAlpha;                 // Whether palette has transparency
    static SpriteSheet referenceSheet; // Source of alpha values for cached frames
    
    // Pixel data
    short pixelFormat;                // 0x27f1 = run-length, 0x1600 = 4bpp, 0x0400 = 2bpp, 0x0200 = 1bpp, 0x5602 = 8bpp
    byte[] pixelData;                 // Encoded pixel data
    /**
     * Frames outside the range kept by parseData carry -1 and have no pixel data.
     */
    short[] pixelOffsets;             // Offset into pixelData for each frame
    
    // Image cache
    Image[][] imageCache;             // Cached images [palette][frame]
    boolean wideParts;                // Whether parts use 6-byte entries (vs 4-byte)

    // Text rendering buffer (100 glyphs max)
    static int textWidth;
    static int textHeight;
    static int[] glyphX = new int[100];
    static int[] glyphY = new int[100];
    static byte[] glyphIndex = new byte[100];
    /**
     * Indexed first by GameCanvas.charMapIndex, then by the low 8 bits of an uppercased character
     * code.
     */
    byte[][] charMap;                 // Character to glyph mapping
    /**
     * [0] gap after each glyph, [1] gap between lines, [2] line height, [3] advance for a space.
     */
    short[] spacing;                  // Text spacing values
    /**
     * lineStart and lineEnd hold -1 when the whole string is one range; the multi-line drawers set
     * them for each line and reset them afterwards.
     */
    static int lineStart = -1;        // Start position for line rendering
    static int lineEnd = -1;          // End position for line rendering

    public static int globalFlags;
    public static CharRenderer glyphRenderer;
    // Text colors, selected with '\f' followed by a digit
    // [0]=white, [1]=orange, [2]=red, [3]=yellow, [4]=pink, [5]=green, [6]=magenta
    public static int[] colorTable = {0xFFFFFF, 0xF8B038, 0xF80000, 0xFFFF00, 0xFF3456, 0x00FF00, 0xFF00FF};

    // Loads sprite sheet data from byte array
    // data: raw sprite sheet data
    // offset: start of the sheet in data
    // startFrame: first frame whose pixel data is kept
    // endFrame: last frame whose pixel data is kept (-1 for all)
    final void parseData(byte[] data, int offset, int startFrame, int endFrame) {
        // An exception from short or malformed data ends parsing silently, leaving any fields
        // already set in place.
        try {
            System.gc();
            // Skip two header bytes
            offset++;
            offset++;
            // All multi-byte fields in this format are little-endian.
            int flags = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16)
                    + ((data[offset++] & 255) << 24);

            // Parse flags: bit 10 = 6-byte parts, bits 1 and 5 = anchor points, bit 24 = palettes and pixels
            this.wideParts = (flags & 1024) != 0;
            this.frameCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
            if (endFrame == -1) {
                endFrame = this.frameCount - 1;
            }

            if (this.frameCount > 0) {
                // Read frame metadata (dimensions and anchor points)
                if ((flags & 34) != 0) {
                    // Allocated when bit 1 or bit 5 is set, but filled only when bit 1 is set;
                    // otherwise they stay 0.
                    this.anchorX = new byte[this.frameCount];
                    this.anchorY = new byte[this.frameCount];
                }
                this.frameWidth = new byte[this.frameCount];
                this.frameHeight = new byte[this.frameCount];
                for (int i = 0; i < this.frameCount; i++) {
                    if ((flags & 2) != 0) {
                        this.anchorX[i] = data[offset++];
                        this.anchorY[i] = data[offset++];
                    }
                    this.frameWidth[i] = data[offset++];
                    this.frameHeight[i] = data[offset++];
                }
            }

            // Read parts
            int entryCount;
            // Each part entry is 6 bytes when wideParts is set, else 4. For example, 10 parts take
            // 60 or 40 bytes.
            if ((entryCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8)) > 0) {
                this.partData = new byte[this.wideParts ? entryCount * 6 : entryCount << 2];
                System.arraycopy(data, offset, this.partData, 0, this.partData.length);
                offset += this.partData.length;
            }

            int count;
            // Per-frame records are 4 bytes each: part count, one ignored byte, and a 16-bit start
            // index into the part entries.
            if ((count = (data[offset++] & 255) + ((data[offset++] & 255) << 8)) > 0) {
                this.partCounts = new byte[count];
                this.partStart = new short[count];
                for (int j = 0; j < count; j++) {
                    this.partCounts[j] = data[offset++];
                    offset++;
                    // Stored as short, so start indices above 32767 read back negative.
                    this.partStart[j] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                }
                // A further 4 bytes per frame follow the records and are skipped. For example, 3
                // frames consume 12 bytes read and 12 skipped.
                offset += count << 2;
            }

            // Read hitboxes
            if ((entryCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8)) > 0) {
                // Hitbox entries are 5 bytes: frame index, one byte not read here, signed X
                // offset, signed Y offset, and flip flags in the low 4 bits.
                this.boxData = new byte[entryCount * 5];
                System.arraycopy(data, offset, this.boxData, 0, this.boxData.length);
                offset += this.boxData.length;
            }

            // Per-animation records are 4 bytes: one stored byte, one ignored byte, and a 16-bit
            // start index into the hitbox entries. No trailing block is skipped here.
            if ((count = (data[offset++] & 255) + ((data[offset++] & 255) << 8)) > 0) {
                this.frameDelays = new byte[count];
                this.boxStart = new short[count];
                for (int j = 0; j < count; j++) {
                    this.frameDelays[j] = data[offset++];
                    offset++;
                    this.boxStart[j] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                }
            }

            // With no frames, the palette and pixel sections are never read.
            if (this.frameCount <= 0) {
                System.gc();
                return;
            }

            // Read palette data
            if ((flags & 16777216) != 0) {
                // The cast to short makes 0x8888 negative, which is why it is compared against
                // (short) 0x8888 below.
                int paletteFormat = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                this.paletteCount = data[offset++] & 255;
                int colorCount;
                // The count is stored in one byte, so 0 stands for 256 colours.
                if ((colorCount = data[offset++] & 255) == 0) {
                    colorCount = 256;
                }

                // Room for at most 16 palettes; slots from paletteCount upwards stay null.
                this.palettes = new int[16][];

                for (int p= 0; p < this.paletteCount; p++) {
                    this.palettes[p] = new int[colorCount];

                    // Any other palette format leaves this palette's entries at 0.
                    if(paletteFormat == (short) 0x8888) {
                        // 32-bit colors, little-endian
                        for (int i = 0; i < colorCount; i++) {
                            int b = data[offset++] & 255;
                            int g = data[offset++] & 255;
                            int r = data[offset++] & 255;
                            int a = data[offset++] & 255;
                            // The first byte lands in bits 0-7 and the fourth in bits 24-31, the
                            // bits ARGB users read as alpha. Any entry not fully opaque marks the
                            // sheet as hasAlpha.
                            int c = b | (g << 8) | (r << 16) | (a << 24);
                            if ((c & 0xff000000) != 0xff000000) hasAlpha = true;
                            this.palettes[p][i] = c;
                        }
                    } else if(paletteFormat == 0x5515) {
                        // 16-bit colors: 1 bit opacity, 5 bits per channel
                        for (int i = 0; i < colorCount; i++) {
                            int c16 = data[offset++] & 255;
                            c16 |= (data[offset++] & 255) << 8;
                            int alpha = 0xFF000000;
                            // Bit 15 clear gives a fully transparent colour; there are no partial
                            // alpha levels.
                            if ((c16 & 0x8000) != 0x8000) {
                                alpha = 0x00000000;
                                hasAlpha = true;
                            }
                            // Each 5-bit channel moves to the top of an 8-bit channel, so 0xFFFF
                            // becomes 0xFFF8F8F8.
                            int colorRGB = ((c16 & 0x7C00) << 9) | ((c16 & 0x03E0) << 6) | ((c16 & 0x001F) << 3);
                            this.palettes[p][i] = alpha | colorRGB;
                        }
                    }
                }

                this.pixelFormat = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                if (this.frameCount > 0) {
                    this.pixelOffsets = new short[this.frameCount];
                    int totalSize = 0;
                    int frameId = 0;
                    // The first pass only scans, to size pixelData and assign offsets. Each frame
                    // record is a 16-bit size followed by that many bytes.
                    int scanPos = offset;

                    while (frameId < startFrame) {
                        int size = (data[scanPos] & 255) + ((data[scanPos + 1] & 255) << 8);
                        scanPos += 2;
                        scanPos += size;
                        this.pixelOffsets[frameId++] = -1;
                    }

                    while (frameId <= endFrame) {
                        int size = (data[scanPos] & 255) + ((data[scanPos + 1] & 255) << 8);
                        scanPos += 2;
                        // Offsets are read back with & 0xFFFF, so the kept data must stay below
                        // 0xFFFF bytes; an offset of 0xFFFF would read as the -1 skip marker.
                        this.pixelOffsets[frameId++] = (short) totalSize;
                        scanPos += size;
                        totalSize += size;
                    }

                    while (frameId < this.frameCount) {
                        this.pixelOffsets[frameId++] = -1;
                    }

                    this.pixelData = new byte[totalSize];

                    // The second pass copies only the kept frames, but it advances past every
                    // frame record.
                    for (frameId = 0; frameId < this.frameCount; frameId++) {
                        int size = (data[offset] & 255) + ((data[offset + 1] & 255) << 8);
                        offset += 2;
                        if (this.pixelOffsets[frameId] != -1) {
                            System.arraycopy(data, offset, this.pixelData, this.pixelOffsets[frameId] & 0xFFFF, size);
                        }

                        offset += size;
                    }
                }
            }

            System.gc();
        } catch (Exception ignored) {
        }
    }

    // Applies alpha channel from reference sprite sheet to a frame
    // frame: frame index
    // pixels: RGB pixel buffer (ARGB format)
    private void applyPaletteAlpha(int frame, int[] pixels) {
        int width = this.frameWidth[frame] & 255;
        int height = this.frameHeight[frame] & 255;
        int totalPixels = width * height;

        // Alpha is applied only when the reference sheet has the same frame count and the same
        // size for this frame, and stores one byte per pixel (0x5602). Otherwise the pixels are
        // left unchanged.
        if (this.frameCount != referenceSheet.frameCount || width != (referenceSheet.frameWidth[frame] & 255) || height != (referenceSheet.frameHeight[frame] & 255) || referenceSheet.pixelFormat != 0x5602) {
            return;
        }

        // Read alpha from reference pixel data
        int pos = referenceSheet.pixelOffsets[frame] & 0xFFFF;

        for (int j = 0; j < totalPixels; j++) {
            // Valid because format 0x5602 stores exactly one palette index per pixel, with no
            // packing.
            int idx = referenceSheet.pixelData[pos + j] & 255;
            int c = referenceSheet.palettes[0][idx];
            // The low 8 bits of the reference palette entry become this pixel's alpha; the RGB
            // bits are kept.
            int a = c & 255;
            pixels[j] = (pixels[j] & 0x00FFFFFF) | (a << 24);
        }
    }

    // Pre-caches frames of a palette as images
    // Decodes pixel data, applies alpha if needed, and creates RGB images
    final void cacheFrames(int paletteIndex, int startFrame, int endFrame, int sourcePalette) {
        if (this.frameCount == 0) {
            return;
        }
        if (endFrame == -1) {
            endFrame = this.frameCount - 1;
        }
        if (this.imageCache == null) {
            // Sized by paletteCount, so paletteIndex and sourcePalette must both be below it.
            this.imageCache = new Image[this.paletteCount][];
        }
        if (this.imageCache[paletteIndex] == null) {
            this.imageCache[paletteIndex] = new Image[this.frameCount];
        }
        // Shares Image references from a palette that must already be cached for these frames;
        // nothing is decoded.
        if (sourcePalette >= 0) {
            // Cache frames from another palette
            for (int j = startFrame; j <= endFrame; j++) {
                this.imageCache[paletteIndex][j] = this.imageCache[sourcePalette][j];
            }
        } else {
            // decodeFrame reads currentPalette, so the palette is switched for the loop and
            // restored afterwards.
            int previousPalette = this.currentPalette;
            this.currentPalette = paletteIndex;

            System.gc();

            for (int k = startFrame; k <= endFrame; k++) {
                // A stored width byte of -1 (255) marks an empty frame, as in drawPartImage.
                if (frameWidth[k] == -1) continue;
                int width = frameWidth[k] & 255;
                int height = frameHeight[k] & 255;
                if (width != 0 && height != 0) {
                    // Returns the shared pixelBuffer, which the next frame's decode overwrites.
                    int[] frameData = this.decodeFrame(k, 0);

                    if(referenceSheet != null) {
                        applyPaletteAlpha(k, frameData);
                    }

                    if (frameData != null) {
                        // Decided per frame from the decoded pixels. For example, one pixel below
                        // 0xFF000000 in the top byte is enough to create the image with alpha.
                        boolean hasAlpha = false;
                        int pixelCount = width * height;

                        for (int i = 0; i < pixelCount; i++) {
                            if ((frameData[i] & 0xFF000000) != 0xFF000000) {
                                hasAlpha = true;
                                break;
                            }
                        }
                        this.imageCache[paletteIndex][k] = Image.createRGBImage(frameData, width, height, hasAlpha);
                    }
                }
            }

            System.gc();
            this.currentPalette = previousPalette;
        }

        System.gc();
    }

    // Releases all pixel data and palettes to free memory
    // Sets references to null and runs garbage collection
    final void releaseData() {
        // After this call decodeFrame returns null, so only frames already in imageCache can still
        // be drawn.
        this.palettes = null;
        this.pixelData = null;
        this.pixelOffsets = null;
        System.gc();
    }

    // Gets the stored byte for an animation
    // frame: animation index
    // Returns value (0-255)
    final int getFrameDelay(int frame) {
        return this.frameDelays[frame] & 255;
    }

    // Reads part X offset
    // Parts can use either 4-byte or 6-byte entries based on 'wideParts' flag
    // partIndex: part index within the frame
    // Returns X offset
    private int getPartX(int frame, int partIndex) {
        if (this.wideParts) {
            int offset = (this.partStart[frame] + partIndex) * 6;
            // Wide entries give a signed 16-bit offset, as in drawPart; narrow entries give a
            // signed byte, -128 to 127.
            return (this.partData[offset + 1] & 255) + (this.partData[offset + 2] << 8);
        }
        // + binds tighter than <<, so this is (partStart + partIndex) * 4.
        int offset = this.partStart[frame] + partIndex << 2;
        return this.partData[offset + 1];
    }

    // Reads part Y offset
    // partIndex: part index within the frame
    // Returns Y offset
    private int getPartY(int frame, int partIndex) {
        if (this.wideParts) {
            int offset = (this.partStart[frame] + partIndex) * 6;
            return (this.partData[offset + 3] & 255) + (this.partData[offset + 4] << 8);
        }
        int offset = this.partStart[frame] + partIndex << 2;
        return this.partData[offset + 2];
    }

    // Gets the source frame width for a part
    // Reads frame index from part data, then returns that frame's width
    // partIndex: part index within the frame
    // Returns width in pixels
    final int getPartWidth(int frame, int partIndex) {
        int offset = this.wideParts ? (this.partStart[frame] + partIndex) * 6 : this.partStart[frame] + partIndex << 2;
        // Byte 0 of a part entry is the source frame index, so parts can only refer to frames
        // 0-255.
        return this.frameWidth[this.partData[offset] & 255] & 255;
    }

    // Gets the source frame height for a part
    // Reads frame index from part data, then returns that frame's height
    // partIndex: part index within the frame
    // Returns height in pixels
    private int getPartHeight(int frame, int partIndex) {
        int offset = this.wideParts ? (this.partStart[frame] + partIndex) * 6 : this.partStart[frame] + partIndex << 2;
        return this.frameHeight[this.partData[offset] & 255] & 255;
    }

    // Gets the frame index for a hitbox
    // animation: animation index
    // hitboxIndex: hitbox index within the animation
    // Returns frame index for this hitbox
    final int getBoxType(int animation, int hitboxIndex) {
        int offset = (this.boxStart[animation] + hitboxIndex) * 5;
        return this.boxData[offset] & 255;
    }

    // Computes bounding box for a hitbox
    // bounds: output [left, top, right, bottom]
    // animation: animation index
    // hitboxIndex: hitbox index within the animation
    // x: base X coordinate
    // y: base Y coordinate
    // flipFlags: flip flags (bit 0=H, bit 1=V) + relative flag (bit 5)
    final void computeBox(int[] bounds, int animation, int hitboxIndex, int x, int y, int flipFlags) {
        int offset = (this.boxStart[animation] + hitboxIndex) * 5;
        int frameIdx = this.boxData[offset] & 255;
        
        // If relative flag is set, add offset to base position
        if ((flipFlags & 32) != 0) {
            // As in drawBox: added when not flipped, subtracted when flipped.
            x = (flipFlags & 1) != 0 ? x - this.boxData[offset + 2] : x + this.boxData[offset + 2];
            y = (flipFlags & 2) != 0 ? y - this.boxData[offset + 3] : y + this.boxData[offset + 3];
        }
        
        // & binds tighter than ^, so only the entry's low 4 bits toggle the caller's flags. Bit 5
        // passes through and computeBounds ignores it.
        this.computeBounds(bounds, frameIdx, x, y, flipFlags ^ this.boxData[offset + 4] & 15);
    }

    // Computes bounding box for an entire frame
    // Encompasses all parts in the frame
    // bounds: output [left, top, right, bottom]
    // frameIndex: frame to compute bounds for
    // baseX: base X coordinate
    // baseY: base Y coordinate
    // flags: bit 0 = horizontal flip, bit 1 = vertical flip
    final void computeBounds(int[] bounds, int frameIndex, int baseX, int baseY, int flags) {
        fillPartRect(bounds, frameIndex, 0);
        
        // Expand bounds to include all parts
        int partCount = this.partCounts[frameIndex] & 255;
        // Tracks left/top plus size instead of right/bottom. For example, parts spanning 0..10 and
        // -4..6 give minX -4 and width 14.
        int minX = bounds[0];
        int minY = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];

        for (int partIdx = 1; partIdx < partCount; partIdx++) {
            this.fillPartRect(bounds, frameIndex, partIdx);
            if (bounds[0] < minX) {
                width += minX - bounds[0];
                minX = bounds[0];
            }
            if (bounds[1] < minY) {
                height += minY - bounds[1];
                minY = bounds[1];
            }
            if (bounds[2] > minX + width) {
                width = bounds[2] - minX;
            }
            if (bounds[3] > minY + height) {
                height = bounds[3] - minY;
            }
        }

        // A flip mirrors the box around the base point. For example, with minX 2, width 10 and
        // base 100, the box spans 102..112 unflipped and 88..98 flipped.
        baseX = (flags & 1) != 0 ? baseX - (minX + width) : baseX + minX;
        baseY = (flags & 2) != 0 ? baseY - (minY + height) : baseY + minY;
        bounds[0] = baseX;
        bounds[1] = baseY;
        bounds[2] = bounds[0] + width;
        bounds[3] = bounds[1] + height;
    }

    // Fills rectangle with part bounding box
    // rect: output [left, top, right, bottom]
    // frameIndex: frame index
    // partIndex: part index
    private void fillPartRect(int[] rect, int frameIndex, int partIndex) {
        rect[0] = this.getPartX(frameIndex, partIndex);
        rect[1] = this.getPartY(frameIndex, partIndex);
        rect[2] = rect[0] + this.getPartWidth(frameIndex, partIndex);
        rect[3] = rect[1] + this.getPartHeight(frameIndex, partIndex);
    }

    // Draws the frame referenced by a hitbox entry at its offset
    // g: Graphics context
    // animation: animation index
    // hitboxIndex: hitbox index within the animation
    // x: base X coordinate
    // y: base Y coordinate
    // flipFlags: flip flags (bit 0=H, bit 1=V)
    final void drawBox(Graphics g, int animation, int hitboxIndex, int x, int y, int flipFlags) {
        final int offset = (this.boxStart[animation] + hitboxIndex) * 5;
        
        // Entry bytes 2 and 3 are signed offsets, mirrored when the matching flip bit is set.
        x = (flipFlags & 1) != 0 ? x - this.boxData[offset + 2] : x + this.boxData[offset + 2];
        y = (flipFlags & 2) != 0 ? y - this.boxData[offset + 3] : y + this.boxData[offset + 3];
        
        this.drawFrame(g, this.boxData[offset] & 255, x, y, flipFlags ^ this.boxData[offset + 4] & 15);
    }

    // Draws an entire frame
    // Renders all parts that make up the frame
    // g: Graphics context
    // frameIndex: frame index to draw
    // x: base X coordinate
    // y: base Y coordinate
    // flipFlags: flip flags (bit 0=H, bit 1=V)
    final void drawFrame(Graphics g, int frameIndex, int x, int y, int flipFlags) {
        int partCount = this.partCounts[frameIndex] & 255;

        for (int i = 0; i < partCount; i++) {
            this.drawPart(g, frameIndex, i, x, y, flipFlags);
        }
    }

    // Draws a single part
    // Handles positioning, dimensions, and transformations
    // g: Graphics context
    // frameIndex: frame index
    // partIndex: part index within the frame
    // x: base X coordinate
    // y: base Y coordinate
    // flipFlags: flip flags (bit 0=H, bit 1=V)
    private void drawPart(Graphics g, int frameIndex, int partIndex, int x, int y, int flipFlags) {
        int offset;
        if (this.wideParts) {
            offset = (this.partStart[frameIndex] + partIndex) * 6;
        } else {
            offset = this.partStart[frameIndex] + partIndex << 2;
        }

        // The part's own flip bits are in byte 5 of wide entries and byte 3 of narrow ones.
        int transform = this.partData[offset + (this.wideParts ? 5 : 3)] & 255;
        int refFrame = this.partData[offset] & 255;
        
        // Calculate absolute X position, mirrored when flipped horizontally
        if ((flipFlags & 1) != 0) {
            // In wide entries the high byte is not masked, so the 16-bit offset is signed. For
            // example, bytes 0xFE, 0xFF give -2.
            x = this.wideParts ? x - ((this.partData[offset + 1] & 255) + (this.partData[offset + 2] << 8)) : x - this.partData[offset + 1];
        } else {
            x = this.wideParts ? x + ((this.partData[offset + 1] & 255) + (this.partData[offset + 2] << 8)) : x + this.partData[offset + 1];
        }
        
        // Calculate absolute Y position, mirrored when flipped vertically
        if ((flipFlags & 2) != 0) {
            y = this.wideParts ? y - ((this.partData[offset + 3] & 255) + (this.partData[offset + 4] << 8)) : y - this.partData[offset + 2];
        } else {
            y = this.wideParts ? y + ((this.partData[offset + 3] & 255) + (this.partData[offset + 4] << 8)) : y + this.partData[offset + 2];
        }
        
        // If flipping, adjust position by source frame dimensions
        if ((flipFlags & 1) != 0) {
            // Subtracting the source width puts the part's right edge where its left edge was. For
            // example, with x 100, offset 5 and width 8, the part spans 105..113 unflipped and
            // 87..95 flipped.
            x -= this.frameWidth[refFrame] & 255;
        }
        if ((flipFlags & 2) != 0) {
            y -= this.frameHeight[refFrame] & 255;
        }
        
        // XOR part's own flags with global flags to handle nested transforms
        this.drawPartImage(g, refFrame, x, y, flipFlags ^ transform & 15);
    }

    // Draws part image (cached or decoded)
    // g: Graphics context
    // frameIndex: frame to draw
    // x: X position
    // y: Y position
    // flags: transform flags
    private void drawPartImage(Graphics g, int frameIndex, int x, int y, int flags) {
        // flags must be 0..3 here, because it indexes the four-entry transformOrder table.
        int width = this.frameWidth[frameIndex] & 255;
        int height = this.frameHeight[frameIndex] & 255;
        // A width of 255 marks an empty frame
        if (width == 255) {
            return;
        }
        Image image = null;

        // Uses the image cache only when the current palette has been cached; a null entry falls
        // back to decoding.
        if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
            image = this.imageCache[this.currentPalette][frameIndex];
        }
        if (image == null) {
            // Uncached frames are decoded into pixelBuffer, flipped there in place, and drawn with
            // the sheet-wide hasAlpha flag.
            int[] rgbData = this.decodeFrame(frameIndex, 0);
            if (rgbData == null) {
                return;
            }

            // Use direct drawRGB for parts that are not cached
            drawRgbPixels(g, rgbData, x, y, width, height, flags, hasAlpha);
            return;
        }
        // Use cached image
        GameCanvas.drawRegion(g, image, 0, 0, width, height, transformOrder[flags], x, y, 0);
    }

    // Decodes pixel data for a frame into an ARGB buffer
    // frameIndex: frame to decode
    // outputOffset: offset in output buffer
    // Returns RGB pixel data as int array (ARGB format), or null if data unavailable
    final int[] decodeFrame(int frameIndex, int outputOffset) {
        // Returns null after releaseData. The frame must lie in the range kept by parseData.
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        int width = this.frameWidth[frameIndex] & 255;
        int height = this.frameHeight[frameIndex] & 255;
        // Use shared pixel buffer
        int[] output = pixelBuffer;
        // Use selected palette
        int[] palette = this.palettes[this.currentPalette];
        // Palettes past paletteCount are null, so an out-of-range currentPalette ends here.
        if (palette == null) {
            return null;
        }
        byte[] data = this.pixelData;
        int pos = this.pixelOffsets[frameIndex] & 0xFFFF;
        int out = outputOffset;
        // Packed formats write whole bytes, so out can pass end. For example, a 3x3 frame at 1bpp
        // writes 16 entries for 9 pixels.
        int end = outputOffset + width * height;

        if (this.pixelFormat == 0x27f1) {
            // Run-length encoded palette indices
            while (out < end) {
                // A byte of 0x80 or above starts a run of (byte - 0x80) copies of the next byte's
                // colour, so 0x83 0x05 gives three pixels of palette[5]. Smaller bytes are single
                // pixels, so a literal reaches only indices 0-127.
                int b1 = data[pos++] & 255;
                if (b1 > 127) {
                    // Run: repeat next byte (b1-0x80) times
                    int color = palette[data[pos++] & 255];
                    int length = b1 - 128;
                    while (length-- > 0) {
                        output[out++] = color;
                    }
                } else {
                    // Literal
                    output[out++] = palette[b1];
                }
            }
        } else if(this.pixelFormat == 0x1600) {
            // Unpack 4bpp: each byte contains 2 pixels
            while (out < end) {
                // & 0xF removes the sign extension that >> applies to bytes of 0x80 and above.
                output[out++] = palette[(data[pos] >> 4) & 0xF];
                output[out++] = palette[data[pos] & 0xF];
                pos++;
            }
        } else if(this.pixelFormat == 0x0400) {
            // Unpack 2bpp: each byte contains 4 pixels
            while (out < end) {
                output[out++] = palette[(data[pos] >> 6) & 0x3];
                output[out++] = palette[(data[pos] >> 4) & 0x3];
                output[out++] = palette[(data[pos] >> 2) & 0x3];
                output[out++] = palette[data[pos] & 0x3];
                pos++;
            }
        } else if (this.pixelFormat == 0x0200) {
            // Unpack 1bpp: each byte contains 8 pixels (MSB first)
            while (out < end) {
                output[out++] = palette[(data[pos] >> 7) & 0x1];
                output[out++] = palette[(data[pos] >> 6) & 0x1];
                output[out++] = palette[(data[pos] >> 5) & 0x1];
                output[out++] = palette[(data[pos] >> 4) & 0x1];
                output[out++] = palette[(data[pos] >> 3) & 0x1];
                output[out++] = palette[(data[pos] >> 2) & 0x1];
                output[out++] = palette[(data[pos] >> 1) & 0x1];
                output[out++] = palette[data[pos] & 0x1];
                pos++;
            }
        } else if (this.pixelFormat == 0x5602) {

            // 8-bit indices: one byte per pixel
            while (out < end) {
                output[out++] = palette[data[pos++] & 255];
            }
        }
        // The result is the shared buffer, not a copy. An unknown pixelFormat returns it
        // unchanged.
        return output;
    }

    // Decodes pixel data and returns raw palette indices
    // Returns an array of palette indices (0-255), not RGB colors
    final int[] decodeIndexedFrame(int frameIndex, int outputOffset) {
        // Same layout as decodeFrame but needs no palette; it yields indices 0-255 into the shared
        // pixelBuffer.
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }

        int width = this.frameWidth[frameIndex] & 255;
        int height = this.frameHeight[frameIndex] & 255;
        int[] output = pixelBuffer;
        byte[] data = this.pixelData;
        int pos = this.pixelOffsets[frameIndex] & 0xFFFF;
        int out = outputOffset;
        int end = outputOffset + width * height;

        if (this.pixelFormat == 0x27f1) {
            // RLE decompression
            while (out < end) {
                int b1 = data[pos++] & 255;
                if (b1 > 127) {
                    int color = data[pos++] & 255;
                    int length = b1 - 128;
                    while (length-- > 0) {
                        output[out++] = color;
                    }
                } else {
                    output[out++] = b1;
                }
            }
        } else if(this.pixelFormat == 0x1600) {
            while (out < end) {
                output[out++] = (data[pos] >> 4) & 0xF;
                output[out++] = data[pos] & 0xF;
                pos++;
            }
        } else if(this.pixelFormat == 0x0400) {
            while (out < end) {
                output[out++] = (data[pos] >> 6) & 0x3;
                output[out++] = (data[pos] >> 4) & 0x3;
                output[out++] = (data[pos] >> 2) & 0x3;
                output[out++] = data[pos] & 0x3;
                pos++;
            }
        } else if (this.pixelFormat == 0x0200) {
            while (out < end) {
                output[out++] = (data[pos] >> 7) & 0x1;
                output[out++] = (data[pos] >> 6) & 0x1;
                output[out++] = (data[pos] >> 5) & 0x1;
                output[out++] = (data[pos] >> 4) & 0x1;
                output[out++] = (data[pos] >> 3) & 0x1;
                output[out++] = (data[pos] >> 2) & 0x1;
                output[out++] = (data[pos] >> 1) & 0x1;
                output[out++] = data[pos] & 0x1;
                pos++;
            }
        } else if (this.pixelFormat == 0x5602) {
            // Direct copy
            while (out < end) {
                output[out++] = data[pos++] & 255;
            }
        }

        return output;
    }

    // Draws RGB pixel data with transformations (V flip, H flip)
    // Modifies pixels array in place for transformations
    // g: Graphics context
    // pixels: RGB pixel array (ARGB format)
    // x: destination X position
    // y: destination Y position
    // width: image width
    // height: image height
    // flags: bit 0 = horizontal flip, bit 1 = vertical flip
    private static void drawRgbPixels(Graphics g, int[] pixels, int x, int y, int width, int height, int flags, boolean hasAlpha) {
        // Vertical flip (flag bit 1)
        if ((flags & 2) != 0) {
            int row = 0;
            int rowStart = 0;
            int total = width * height;
            int half = height / 2;

            // The row just past the image serves as swap space
            while (row < half) {
                // The row just past the image is scratch space, so pixels must be at least width *
                // (height + 1) long. For a 4x3 image only rows 0 and 2 swap.
                System.arraycopy(pixels, rowStart, pixels, total, width);
                System.arraycopy(pixels, total - (row + 1) * width, pixels, rowStart, width);
                System.arraycopy(pixels, total, pixels, total - (row + 1) * width, width);
                row++;
                rowStart += width;
            }
        }

        // Horizontal flip (flag bit 0)
        if ((flags & 1) != 0) {
            int left = 0;
            int right = width - 1;
            int half = width / 2;

            for (int row = 0; row < height; row++) {
                for (int k = 0; k < half; k++) {
                    final int tmp = pixels[left];
                    pixels[left] = pixels[right];
                    pixels[right] = tmp;
                    left++;
                    right--;
                }
                // After half swaps, left sits half past the row start, so this moves it to the
                // next row's start. For example, with width 5, left goes 2 to 5.
                left += width - half;
                right = left + width - 1;
            }
        }

        // Vertical flip runs before horizontal; both work on the same array, which holds the
        // flipped image afterwards.
        GameCanvas.drawRgb(g, pixels, 0, width, x, y, width, height, hasAlpha);
    }

    // Lays out UTF-8 encoded text; see layoutText
    // textBytes: UTF-8 encoded string bytes
    // startIndex: first character
    // endIndex: end of the character range
    final void layoutUtf8(byte[] textBytes, int startIndex, int endIndex) {
        // startIndex and endIndex count characters of the decoded string, not bytes. A decoding
        // failure draws nothing.
        try {
            String text = new String(textBytes, "UTF-8");
            layoutText(text, startIndex, endIndex);
        } catch (Exception e) {
        }
    }

    // Computes glyph positions and indices and the text size
    final void layoutText(String str, int startIndex, int endIndex) {
        // Results go into static fields and glyph arrays shared by all sheets. At most 100 glyphs
        // fit.
        try {
            textWidth = 0;
            textHeight = 0;

            int curX = 0;
            int[] tempBox = new int[4];

            byte glyph = 0;

            int glyphCount = 0;

            for (int i = startIndex; i < endIndex; i++) {
                char c = str.charAt(i);
                // © and @ are treated as sprite glyphs. Codes from 127 up keep the previous glyph
                // index, and the drawer renders them with CharRenderer; codes below 33 store no
                // glyph, as the drawer skips them.
                if ((c <= 32 || c >= 127) && c != '\u00a9' && c != '@') {
                    if (c == 32) {
                        // A space advances without storing a glyph, and the drawer skips it the
                        // same way.
                        curX += spacing[3];
                        continue;
                    } else if (c == 10) {
                        if (curX > textWidth) {
                            textWidth = curX;
                        }
                        curX = 0;
                        // Each line break adds line gap plus line height; the last line's height
                        // is added at the end.
                        textHeight += spacing[1] + spacing[2];
                        continue;
                    } else if (c == 12) {
                        // '\f' and the colour digit after it take no space and store no glyph.
                        i++; // skip color
                        continue;
                    } else if (c < 32) {
                        continue;
                    }
                } else if (c == '\u00a9') {
                    // Copyright symbol - character index 31
                    glyph = 31;
                } else if (c == '@') {
                    // At sign - character index 30
                    glyph = 30;
                } else {
                    // Handle lowercase, uppercase, or special characters
                    int chCode = c;
                    // Lowercase a-z maps onto the uppercase glyphs.
                    if (chCode > 96 && chCode < 123) {
                        // Lowercase
                        chCode -= 32;
                    }
                    glyph = this.charMap[GameCanvas.charMapIndex][chCode & 255];
                    // These three overrides are set before the shift below, so 26-28 stay
                    // unchanged.
                    if (c == '\'') {
                        glyph = 26;
                    } else if (c == '<') {
                        glyph = 27;
                    } else if (c == '>') {
                        glyph = 28;
                    }
                    // Indices from 35 up are shifted down by 7
                    if (glyph >= 35) {
                        // For example, a mapped index of 40 becomes 33.
                        glyph -= 7;
                    }
                    // These overrides come after the shift, so they are exactly 88, 89 and 90.
                    if (c == '"') {
                        glyph = 88;
                    } else if (c == '(') {
                        glyph = 89;
                    } else if (c == ')') {
                        glyph = 90;
                    }
                }

                // Store character position and index
                glyphX[glyphCount] = curX;
                glyphY[glyphCount] = textHeight;
                glyphIndex[glyphCount] = glyph;
                // The advance depends on the code alone: above 127 (© included) adds a fixed 12
                // plus spacing[0], codes up to 32 add nothing, and the rest use the glyph's
                // measured width.
                glyphCount++;

                // Get character width from hitbox
                if (c > 127) {
                    // Character drawn by the font renderer - use default width
                    curX += 12 + spacing[0];
                } else if (c <= 32) {
                    // Control character - no advance
                    continue;
                } else {
                    // Get actual width from sprite bounds
                    computeBox(tempBox, 0, glyph, 0, 0, 0);
                    // A glyph index is a hitbox entry of animation 0; its frame bounds give the
                    // glyph width.
                    curX += (tempBox[2] - tempBox[0]) + spacing[0];
                }
            }

            // Update text width and height
            if (curX > textWidth) {
                textWidth = curX;
            }
            if (textWidth > 0) {
                // Drops the gap after the last glyph. For example, two 8-pixel glyphs with spacing
                // 1 measure 17, not 18.
                textWidth -= spacing[0];
            }
            // For example, two lines with gap 2 and height 10 measure 22.
            textHeight += spacing[2];
        } catch (Exception e) {
        }
    }

    // Draws UTF-8 encoded text using font sprite frames
    // g: Graphics context
    // textBytes: UTF-8 encoded string bytes
    // x: X position
    // y: Y position
    // flags: text alignment flags
    final void drawUtf8Text(Graphics g, byte[] textBytes, int x, int y, int flags) {
        try {
            // The whole byte array is decoded on every call; lineStart and lineEnd pick the range
            // in characters.
            String text = new String(textBytes, "UTF-8");
            drawLaidOutText(g, text, x, y, flags);
        } catch (Exception e) {
        }
    }

    private void drawLaidOutText(Graphics g, String text, int x, int y, int flags) {
        try {
            // Lay out the current line range first
            int startIndex = lineStart >= 0 ? lineStart : 0;
            // -1 in lineStart or lineEnd means the start or end of the string.
            int endIndex = lineEnd >= 0 ? lineEnd : text.length();
            // Fills textWidth and textHeight for the alignment below. The bits match the Graphics
            // anchors: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER.
            layoutText(text, startIndex, endIndex);

            // Adjust X position for horizontal alignment
            if ((flags & Graphics.RIGHT) != 0) {
                // Right aligned
                x -= textWidth;
            } else if ((flags & Graphics.HCENTER) != 0) {
                // Center aligned
                x -= textWidth >> 1;
            }

            // Adjust Y position for vertical alignment
            if ((flags & Graphics.BOTTOM) != 0) {
                // Bottom aligned
                y -= textHeight;
            } else if ((flags & Graphics.VCENTER) != 0) {
                // Center aligned
                y -= textHeight >> 1;
            }

            // This loop must skip exactly the characters layoutText skipped, so charsDrawn stays
            // in step with the glyph arrays.
            int charsDrawn = 0;

            // Draw each character
            for (int i = startIndex; i < endIndex; i++) {
                char c = text.charAt(i);

                // Expects a digit 0-6 after '\f', indexing colorTable.
                if (c == 12) {
                    // Color change marker - next char is color index
                    currentPalette = text.charAt(i + 1) - '0';
                    // currentPalette also selects the image cache in drawPartImage, so a colour
                    // code changes sprite glyphs too, and it stays set after the call.
                    i++;
                } else if (c > 32) {
                    int glyphIdx = glyphIndex[charsDrawn] & 255;
                    // Regular character - draw it
                    if (c <= 32 || c >= 127) {
                        if (c == '\u00a9' || c == '@') {
                            // Draw using sprite frame
                            drawBox(g, 0, glyphIdx, x + glyphX[charsDrawn], y + glyphY[charsDrawn], 0);
                        } else {

                            // Draw black outline (1px in each direction)
                            g.setColor(0x000000);
                            // Four black copies offset by one pixel form the outline before the
                            // coloured centre is drawn.
                            CharRenderer.drawChar(g, text.charAt(i), x + glyphX[charsDrawn] + 1, y + glyphY[charsDrawn]);
                            CharRenderer.drawChar(g, text.charAt(i), x + glyphX[charsDrawn] - 1, y + glyphY[charsDrawn]);
                            CharRenderer.drawChar(g, text.charAt(i), x + glyphX[charsDrawn], y + glyphY[charsDrawn] + 1);
                            CharRenderer.drawChar(g, text.charAt(i), x + glyphX[charsDrawn], y + glyphY[charsDrawn] - 1);

                            // Draw colored center
                            g.setColor(colorTable[currentPalette]);
                            CharRenderer.drawChar(g, text.charAt(i), x + glyphX[charsDrawn], y + glyphY[charsDrawn]);
                        }
                    } else {
                        // Draw using sprite frame
                        drawBox(g, 0, glyphIdx, x + glyphX[charsDrawn], y + glyphY[charsDrawn], 0);
                    }

                    charsDrawn++;
                }
            }
        } catch (Exception e) {
        }
    }

    // Draws multi-line UTF-8 text line by line
    // Aligns the whole block vertically, then draws each line
    final void drawUtf8Lines(Graphics g, byte[] textBytes, int x, int y, int flags) {
        try {
            String text = new String(textBytes, "UTF-8");
            int lineCount = 0;
            int textLength = text.length();
            // Holds at most 99 line breaks plus the final end.
            int[] lineEnds = new int[100]; // Maximum 100 lines

            // Find all newline characters
            for (int i = 0; i < textLength; i++) {
                if (text.charAt(i) == '\n') {
                    lineEnds[lineCount++] = i;
                }
            }
            // The text end closes the last line, so text without newlines is one line.
            lineEnds[lineCount++] = textLength;

            // Calculate total multi-line text height
            short lineHeight = spacing[2];
            short lineGap = spacing[1];        // Gap between lines
            // Matches layoutText's height. For example, 3 lines of height 10 with gap 2 give 34.
            int totalHeight = lineHeight * lineCount + lineGap * (lineCount - 1);

            // Adjust Y position based on vertical alignment
            if ((flags & Graphics.BOTTOM) != 0) {
                // Bottom aligned
                y -= totalHeight;
            } else if ((flags & Graphics.VCENTER) != 0) {
                // Center aligned
                y -= totalHeight >> 1;
            }

            // Modify flags for individual line rendering
            int lineFlags = Graphics.TOP | (flags & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));

            // Draw each line
            for (int i = 0; i < lineCount; i++) {
                // Lines pass their range through the static lineStart and lineEnd. Their flags
                // keep only the horizontal bits 1, 4 and 8 and add TOP (16), since the block is
                // already aligned vertically.
                lineStart = i > 0 ? lineEnds[i - 1] + 1 : 0;
                lineEnd = lineEnds[i];
                drawUtf8Text(g, textBytes, x, y + i * (lineHeight + lineGap), lineFlags);
            }

            // Reset line context
            lineStart = -1;
            lineEnd = -1;
        } catch (Exception e) {
        }
    }

    final void drawTextLines(Graphics g, String text, int x, int y, int flags) {
        try {
            int lineCount = 0;
            int textLength = text.length();
            // Same line splitting and vertical block alignment as drawUtf8Lines, applied to a
            // String.
            int[] lineEnds = new int[100];
            for (int i = 0; i < textLength; i++) {
                if (text.charAt(i) == '\n') {
                    lineEnds[lineCount++] = i;
                }
            }
            lineEnds[lineCount++] = textLength;
            short lineHeight = spacing[2];
            short lineGap = spacing[1];
            int totalHeight = lineHeight * lineCount + lineGap * (lineCount - 1);
            if ((flags & Graphics.BOTTOM) != 0) {
                y -= totalHeight;
            } else if ((flags & Graphics.VCENTER) != 0) {
                y -= totalHeight >> 1;
            }
            int lineFlags = Graphics.TOP | (flags & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));
            for (int i = 0; i < lineCount; i++) {
                lineStart = i > 0 ? lineEnds[i - 1] + 1 : 0;
                lineEnd = lineEnds[i];
                drawLaidOutText(g, text, x, y + i * (lineHeight + lineGap), lineFlags);
            }
            lineStart = -1;
            lineEnd = -1;
        } catch (Exception e) {
        }
    }

}
