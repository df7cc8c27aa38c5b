/*
 * Loads a sprite animation from a byte array and draws it with MIDP Graphics. For every format
 * except 5, the data holds tiles, frames built from positioned tiles (4-byte cells) and timed
 * sequences of frames. Tiles come in two forms: with a negative format they are assembled into
 * Images, and otherwise they are run-length decoded into one shared int cache, flipped or rotated
 * as needed, and drawn with drawRGB. Format 5 builds each frame from frames of other Animation
 * instances loaded by name. Drawing runs paintFrame, then selectElement to pick an entry by time,
 * then drawFrame to place each cell, then drawElement, drawCached with buildCache, and drawBuffer.
 * The field frame selects the active color set or image set, and cache offsets are kept per color
 * set and tile.
 */
package app.quiz;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {

    /**
     * Selects which color set (non-negative format) or image set (negative format) tiles are drawn
     * with. The constructor sets it, and readPixelData resets it to 0 through setFrame.
     */
    public byte frame = 0;
    /**
     * Number of high bits in each index byte that hold a run length. The remaining 8 - bitShift
     * low bits hold the color index.
     */
    public int bitShift;
    public int blockCount;
    /**
     * How many times each color is stored in a row in pixels. It is 1 when unscaled is set, and
     * 2^bitShift otherwise.
     */
    public int repeatFactor;
    public byte frameCount;
    /**
     * Decoded colors laid out as frameCount sets of blockCount colors. Each color is repeated
     * repeatFactor times.
     */
    public int[] pixels;
    /**
     * Run-length bytes for all tiles, one after another. frameOffsets gives where each tile's run
     * starts.
     */
    public byte[] indices;
    /**
     * Start of each tile's runs in indices, plus a final entry equal to indices.length. Tile i
     * spans frameOffsets[i] up to but not including frameOffsets[i+1], and equal values mean the
     * tile is empty.
     */
    public int[] frameOffsets;
    public int indexMask;
    public byte indexShift;
    private static int[] crcTable;
    public int cacheCapacity;
    /**
     * Shared pixel buffer for decoded tiles. Its size is at least the area of the largest tile, so
     * any single tile fits once the cache has been cleared.
     */
    public int[] cache = null;
    public int[] renderBuffer;
    /**
     * Width at 2*i and height at 2*i+1 for tile i. Values are read as unsigned through unsignedAt.
     */
    public short[] frameSizes = null;
    public int entryCount;
    public Image[][] frameImages;
    /**
     * Start offset in cache of each tile's untransformed pixels, indexed by entryCount * frame +
     * tile. The value -1 means the tile is not cached.
     */
    public int[] cacheOffsets;
    /**
     * Cache offset of the one transformed copy kept per slot. transformFlags records which
     * transform that copy holds.
     */
    public int[] transformCacheOffsets;
    public byte[] transformFlags;
    /**
     * Byte offsets into cellData. Frame f's cells run from frameStarts[f] to frameStarts[f+1] in
     * steps of 4.
     */
    public short[] frameStarts;
    /**
     * Width at 2*f and height at 2*f+1 of the box around all cells of frame f.
     */
    public short[] frameBounds;
    /**
     * Step chosen by the last selectElement call. For format 5 it is an absolute pair index;
     * otherwise it counts from the start of the sequence.
     */
    public int lastElement;
    public byte[] cellData;
    public short[][] hitBoxes;
    public short[][] collisionBoxes;
    private Animation[] subSprites;
    private String[] names;
    private byte nameCount;
    private byte[] subCounts;
    private byte[] subIndices;
    private short[] subPositions;
    private byte subGroupCount;
    private byte[] groupSizes;
    private short[] groupPairs;
    private byte[] groupStarts;
    private byte[] subStarts;
    /**
     * Sequences of 2-byte entries, each a frame index followed by an unsigned duration in ticks.
     * elementStarts marks where each sequence begins.
     */
    public byte[] elementData;
    /**
     * Total ticks per sequence. A total of 0 makes selectElement return -1 for that sequence.
     */
    public int[] sequenceDurations;
    public short elementCount;
    public short[] elementStarts;
    /**
     * Set by selectElement when a non-looping sequence has run past its end.
     */
    public boolean clamped;
    private byte flags;
    private int format;
    public int cacheUsed;
    private boolean debugDraw;
    public long cacheMillis;
    public long copyMillis;
    public long blitMillis;
    public boolean unscaled = false;
    /**
     * Running sum of the memory estimates of every Animation loaded. It is static, so it is shared
     * by all instances.
     */
    public static int totalMemory = 0;
    private int memoryBytes;
    public int colorMask;
    private int scaledWidth;
    private int scaledHeight;

    /**
     * Loads with a capacity of -1 and keepUnscaled true. repeatFactor is therefore 1, and the
     * cache ends up sized to the largest tile.
     */
    public Animation(byte[] data, int frameIndex, boolean flag) {
        this(data, frameIndex, -1, true);
    }

    private Animation(byte[] data, int frameIndex, int capacity, boolean keepUnscaled) {
        unscaled = keepUnscaled;
        // Any exception during loading is printed, and the object keeps whatever fields were
        // filled before the failure.
        try {
            frame = (byte) frameIndex;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, data.length);
            DataInputStream stream = new DataInputStream(byteStream);
            // The first header byte is skipped. The second gives the format, and the third gives
            // flags (bit 0 for hit boxes, bit 1 for collision boxes).
            stream.readByte();
            format = stream.readByte();
            flags = stream.readByte();
            if (format == 5) {
                loadCompound(stream);
                return;
            }
            loadFrames(capacity, stream);
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return;
    }

    private void loadFrames(int capacity, DataInputStream stream)
            throws IOException {
        if (stream.readBoolean()) {
            // The optional header is 4 bytes, then a short count, then count pairs of shorts, all
            // skipped.
            skipHeader(stream);
        }
        entryCount = stream.readShort();
        cacheCapacity = capacity;
        // Tile sizes and pixel data must be read before the frames, because the bounds loop below
        // reads tile widths and heights.
        readPixelData(stream, entryCount);
        stream.available();
        short count = stream.readShort();
        frameStarts = new short[count + 1];
        frameStarts[0] = 0;
        int idx;
        for (idx = 0; idx < count; idx++) {
            // Each short is the absolute end of a frame counted in cells, not a per-frame count.
            // For example, ends 2 and 5 give frameStarts 0, 8, 20.
            frameStarts[idx + 1] = (short) (stream.readShort() * 4);
        }

        cellData = new byte[frameStarts[idx]];
        stream.read(cellData);
        frameBounds = new short[count * 2];
        for (int f = 0; f < count; f++) {
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            // Width is the span from the leftmost cell edge to the rightmost cell's x plus its
            // tile width. For example, cells at x -4 (width 10) and x 2 (width 3) give 6 - (-4) =
            // 10.
            for (int p = frameStarts[f]; p < frameStarts[f + 1]; p += 4) {
                byte[] cell;
                short x = unpackX(cell = readCell(p));
                int w = getFrameWidth(unpackIndex(cell));
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x + w);
            }
            frameBounds[f * 2] = (short) (maxX - minX);
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int p = frameStarts[f]; p < frameStarts[f + 1]; p += 4) {
                byte[] cell;
                short y = unpackY(cell = readCell(p));
                int h = getFrameHeight(unpackIndex(cell));
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y + h);
            }
            frameBounds[f * 2 + 1] = (short) (maxY - minY);
        }

        elementCount = stream.readShort();
        elementStarts = new short[elementCount + 1];
        elementStarts[0] = 0;
        int e;
        for (e = 0; e < elementCount; e++) {
            // Each sequence entry is 2 bytes, so the counts read here are doubled into byte
            // offsets.
            elementStarts[e + 1] = (short) (stream.readShort() * 2);
        }

        elementData = new byte[elementStarts[e]];
        stream.read(elementData);
        sequenceDurations = new int[elementStarts.length - 1];
        for (int a = 0; a < sequenceDurations.length; a++) {
            sequenceDurations[a] = 0;
            int pairCount = (elementStarts[a + 1] - elementStarts[a]) / 2;
            for (int k = 0; k < pairCount; k++) {
                // Durations are read as unsigned bytes, so 0xC8 adds 200 ticks rather than a
                // negative value.
                sequenceDurations[a] += 0xff & elementData[elementStarts[a] + k * 2 + 1];
            }
        }

        // One box per frame, stored as four shorts: x and y relative to the draw point, then width
        // and height.
        if (hasHitBoxes()) {
            hitBoxes = new short[count][4];
            for (int l = 0; l < count; l++) {
                hitBoxes[l][0] = stream.readShort();
                hitBoxes[l][1] = stream.readShort();
                hitBoxes[l][2] = stream.readShort();
                hitBoxes[l][3] = stream.readShort();
            }
        }

        if (hasCollisionBoxes()) {
            collisionBoxes = new short[count][4];
            for (int o = 0; o < count; o++) {
                collisionBoxes[o][0] = stream.readShort();
                collisionBoxes[o][1] = stream.readShort();
                collisionBoxes[o][2] = stream.readShort();
                collisionBoxes[o][3] = stream.readShort();
            }
        }
        System.gc();
    }

    private void drawDebugBoxes(Graphics g, int element, int x, int y) {
        // element is an offset into elementData, and its first byte is the frame index that picks
        // the box.
        int box = elementData[element] & 0xff;
        if (hasHitBoxes()) {
            g.setColor(0xffff00);
            g.drawRect(hitBoxes[box][0] + x, hitBoxes[box][1] + y, hitBoxes[box][2], hitBoxes[box][3]);
        }
        if (hasCollisionBoxes()) {
            g.setColor(0xff0000);
            g.drawRect(collisionBoxes[box][0] + x, collisionBoxes[box][1] + y, collisionBoxes[box][2], collisionBoxes[box][3]);
        }
    }

    /**
     * Indexes at or above frameCount are ignored, which keeps the previous selection.
     */
    public final void setFrame(int i) {
        if (i >= frameCount) {
            return;
        }
        frame = (byte) i;
    }

    private int getFrameWidth(int i) {
        return unsignedAt(frameSizes, i << 1);
    }

    /**
     * Returns the precomputed width from loadFrames. It is not recomputed per call.
     */
    public final int getBoundsWidth(int i) {
        return frameBounds[i * 2];
    }

    public final int getBoundsHeight(int i) {
        return frameBounds[i * 2 + 1];
    }

    /**
     * Top of frame i's bounds: the smallest cell offset on y (from unpackY, as in drawFrame).
     */
    public final int getBoundsY(int i) {
        // A frame with no cells returns Integer.MAX_VALUE.
        int minY = Integer.MAX_VALUE;
        for (int p = frameStarts[i]; p < frameStarts[i + 1]; p += 4) {
            minY = Math.min(minY, unpackY(readCell(p)));
        }
        return minY;
    }

    private static void skipHeader(DataInputStream stream)
            throws IOException {
        // Reads the same header layout that loadFrames checks for. Only the short count is needed,
        // to know how many bytes to skip.
        stream.skipBytes(4);
        int count = stream.readShort();
        stream.skipBytes(count * 2 * 2);
    }

    private static short readShortAt(byte[] data, int offset) {
        // Combines two bytes big-endian into 16 bits. For example, 0x01, 0x34 gives 0x0134 = 308.
        return (short) ((0xff & data[offset]) << 8 | 0xff & data[offset + 1]);
    }

    private static short readPackedValue(byte[] data, int offset) {
        // data[offset] is the low byte and data[offset+1] holds two high bits, forming a signed
        // 10-bit value. If bit 1 is set, XOR with 0xfc fills bits 2 to 7 to sign-extend it. For
        // example, high 3 and low 0xff give 0xffff = -1, and high 2 and low 0 give -512.
        int mask = (data[offset + 1] & 2) == 0 ? 0 : -1;
        return (short) ((data[offset + 1] ^ mask & 0xfc) << 8 & 0xff00 | 0xff & data[offset]);
    }

    private void readFrameSize(DataInputStream reader, int slot)
            throws IOException {
        byte[] bs = new byte[3];
        reader.read(bs, 0, 3);
        // Three bytes pack two 12-bit sizes: the first byte's high nibble tops the width and its
        // low nibble tops the height. For example, 0x12, 0x34, 0x56 gives width 0x134 = 308 and
        // height 0x256 = 598.
        byte hi = (byte) (bs[0] >> 4 & 0xf);
        byte lo = (byte) (bs[0] & 0xf);
        short w = readShortAt(new byte[]{hi, bs[1]}, 0);
        short h = readShortAt(new byte[]{lo, bs[2]}, 0);
        frameSizes[slot << 1] = w;
        frameSizes[(slot << 1) + 1] = h;
    }

    private static void writeInt(int value, byte[] bs, int offset) {
        // Writes value big-endian into four bytes starting at offset.
        bs[offset] = (byte) ((value & -16777216) >> 24);
        bs[offset + 1] = (byte) ((value & 16711680) >> 16);
        bs[offset + 2] = (byte) ((value & 65280) >> 8);
        bs[offset + 3] = (byte) (value & 255);
    }

    /**
     * Standard CRC-32 with the reflected polynomial 0xedb88320. The 256-entry table is built on
     * first use and shared by all instances.
     */
    private static long crc32(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                int bit = 8;
                while (--bit >= 0) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        // The register starts at all ones and is complemented at the end, then masked to an
        // unsigned 32-bit value in a long.
        int crc = -1;
        while (true) {
            int prev = crc;
            if (--length < 0) {
                return ~prev & 0xffffffffL;
            }
            crc = crcTable[(prev ^ data[offset++]) & 0xff] ^ prev >>> 8;
        }
    }

    private void loadCompound(DataInputStream stream) {
        try {
            // The byte read here is the number of sub-sprites. Each one is loaded in full while
            // this constructor runs.
            nameCount = stream.readByte();
            byte count = nameCount;
            names = new String[count];
            subSprites = new Animation[count];
            for (int i = 0; i < nameCount; i++) {
                byte length;
                // Each name is a byte length followed by that many 2-byte chars, and names the
                // resource that the sub-sprite is loaded from.
                char chars[] = new char[length = stream.readByte()];
                for (int c = 0; c < length; c++) {
                    chars[c] = stream.readChar();
                }

                names[i] = new String(chars);
                // Each sub-sprite is built from the bytes GameContext.readAssetBytes returns for
                // its name, using this object's frame value.
                subSprites[i] = new Animation(GameContext.readAssetBytes(names[i]), frame, true);
            }

            // One group per compound frame. subCounts[j] gives how many sub-sprite parts that
            // frame draws.
            subGroupCount = stream.readByte();
            subCounts = new byte[subGroupCount];
            stream.read(subCounts);
            int total = 0;
            for (int j = 0; j < subGroupCount; j++) {
                total += subCounts[j];
            }

            subIndices = new byte[total];
            subPositions = new short[total];
            for (int k = 0; k < total; k++) {
                // Each part is a sub-sprite index byte followed by a short that drawFrame passes
                // as that sub-sprite's frame index.
                subIndices[k] = stream.readByte();
                subPositions[k] = stream.readShort();
            }

            // Number of sequences. groupSizes gives each sequence's count of pairs.
            elementCount = (short) stream.readByte();
            groupSizes = new byte[elementCount];
            stream.read(groupSizes);
            int pairCount = 0;
            for (int g = 0; g < elementCount; g++) {
                pairCount += groupSizes[g];
            }

            groupPairs = new short[pairCount * 2];
            for (int p = 0; p < pairCount; p++) {
                // Each pair is a duration (even slots) then a compound frame index (odd slots), as
                // selectElement reads them.
                groupPairs[p * 2] = stream.readShort();
                groupPairs[p * 2 + 1] = stream.readShort();
            }

            subStarts = new byte[subGroupCount];
            for (int s = 0; s < subGroupCount; s++) {
                // Prefix sums of subCounts in a byte, so a frame's parts start at
                // subStarts[frame]. The total must stay below 128 to index correctly.
                subStarts[s] = (byte) (s == 0 ? 0 : subStarts[s - 1] + subCounts[s - 1]);
            }

            sequenceDurations = new int[elementCount];
            groupStarts = new byte[elementCount];
            int pair = 0;
            for (int g = 0; g < elementCount; g++) {
                int weight = 0;
                for (int p = 0; p < groupSizes[g]; p++) {
                    weight += groupPairs[pair++ * 2];
                }

                sequenceDurations[g] = weight;
                // Prefix sums of groupSizes, so sequence g's pairs start at groupStarts[g]. For
                // example, sizes 3, 2, 4 give starts 0, 3, 5.
                groupStarts[g] = (g == 0 ? 0 : (byte) (groupSizes[g - 1] + groupStarts[g - 1]));
            }
            System.gc();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final int paintFrame(Graphics g, int seqIndex, long time, int x, int y, int transform, boolean loop) {
        // These reset on every call, so drawBuffer only uses its mask or scaling path when
        // drawFrame is called directly with them set.
        colorMask = 0;
        scaledWidth = 0;
        scaledHeight = 0;
        int element;
        // element is a compound frame index for format 5. For other formats it is a byte offset
        // into elementData whose first byte is the frame index.
        if ((element = selectElement(seqIndex, time, loop)) < 0) {
            return -1;
        }
        if (format == 5) {
            drawFrame(g, element, x, y, transform);
        } else {
            drawFrame(g, elementData[element] & 0xff, x, y, transform);
            if (GameContext.keyRepeat) {
                drawDebugBoxes(g, element, x, y);
            }
        }
        // Returns -1 when a non-looping sequence has finished; otherwise returns the step index so
        // callers can follow progress.
        if (clamped) {
            return -1;
        } else {
            return lastElement;
        }
    }

    private int selectElement(int animIndex, long time, boolean loop) {
        clamped = false;
        // Ten time units make one tick. For example, time 65 gives 6 ticks.
        long ticks = time / 10L;
        if (sequenceDurations[animIndex] == 0) {
            return -1;
        }
        if (loop) {
            // Looping wraps with a modulus. Non-looping play holds at the total, which lands on
            // the last entry.
            ticks %= sequenceDurations[animIndex];
        } else if (ticks >= sequenceDurations[animIndex]) {
            clamped = true;
            ticks = sequenceDurations[animIndex];
        }
        int weight = 0;
        int step = 0;
        if (format == 5) {
            step = groupStarts[animIndex];
        }
        // Adds entry durations until the sum reaches ticks, moving to the next entry only while
        // the sum is still below ticks. With durations 3, 5, 2 and ticks 6, the loop stops at step
        // 1. Ticks 3 also gives step 0, because a boundary tick belongs to the earlier entry, and
        // ticks 0 skips the loop.
        while (weight < ticks) {
            if (format == 5) {
                weight += groupPairs[step * 2];
            } else {
                weight += elementData[elementStarts[animIndex] + step * 2 + 1] & 0xff;
            }
            if (weight < ticks) {
                step++;
            }
        }

        lastElement = step;
        if (format == 5) {
            return groupPairs[step * 2 + 1];
        } else {
            return elementStarts[animIndex] + step * 2;
        }

    }

    public final int frameIndex(int seqIndex, long time, boolean loop) {
        int element;
        if ((element = selectElement(seqIndex, time, loop)) < 0) {
            return -1;
        }
        // The result is only a frame index for non-compound formats, where element is an offset
        // into elementData.
        return 0xff & elementData[element];
    }

    public final void drawFrame(Graphics g, int frameIndex, int x, int y, int transform) {
        if (format == 5) {
            // A compound frame draws each of its parts at the same x, y and transform, using the
            // sub-sprite's own frame.
            byte subStart = subStarts[frameIndex];
            for (int k = 0; k < subCounts[frameIndex]; k++) {
                short pos = subPositions[subStart + k];
                byte sub = subIndices[subStart + k];
                subSprites[sub].drawFrame(g, pos, x, y, transform);
            }
        } else {
            System.currentTimeMillis();
            for (int p = frameStarts[frameIndex]; p < frameStarts[frameIndex + 1]; p += 4) {

                byte[] cell;
                short idx = unpackIndex(cell = readCell(p));
                short offsetX = unpackX(cell);
                short offsetY = unpackY(cell);

                int width = getFrameWidth(idx);
                // Cell offsets are mirrored first by the whole-sprite transform. Transforms 4 to 7
                // then swap the axes.
                int dx = mirrorX(transform, width, offsetX);
                int height = getFrameHeight(idx);
                int dy = mirrorY(transform, height, offsetY);
                byte cellFlip = getTransform(p);

                if (transform == 5 || transform == 6 || transform == 7 || transform == 4) {
                    int tmp = dx;
                    dx = dy;
                    dy = tmp;
                }

                // A cell that is itself rotated is re-anchored so it turns about its own center.
                // For example, a 10 by 4 tile at 0, 0 has center 5, 2 and moves to 3, -3.
                if (cellFlip == 5 || cellFlip == 6 || cellFlip == 7 || cellFlip == 4) {
                    int cx = dx + width / 2;
                    int cy = dy + height / 2;
                    dx = cx - height / 2;
                    dy = cy - width / 2;
                } else if (cellFlip == 3) {
                    if (width % 2 != 0) {
                        dx--;
                    }
                    if (height % 2 != 0) {
                        dy--;
                    }
                }
                // The whole-sprite and per-cell transform codes are combined with XOR.
                drawElement(g, idx, x + dx, y + dy, transform ^ cellFlip);
            }
            System.currentTimeMillis();
        }
    }

    /**
     * A cell is 4 bytes. Byte 0 holds bit 7 = index high bit, bits 6-5 = X high bits, bits 4-3 = Y
     * high bits, and bits 2-0 = cell transform. Byte 1 is the index low byte, byte 2 the X low
     * byte, and byte 3 the Y low byte.
     */
    private byte[] readCell(int i) {
        byte[] bs = new byte[4];
        System.arraycopy(cellData, i, bs, 0, 4);
        return bs;
    }

    private static short unpackY(byte[] bs) {
        byte hi = (byte) (3 & bs[0] >> 3);
        return readPackedValue(new byte[]{bs[3], hi}, 0);
    }

    private static short unpackX(byte[] bs) {
        byte hi = (byte) (3 & bs[0] >> 5);
        return readPackedValue(new byte[]{bs[2], hi}, 0);
    }

    private byte getTransform(int i) {
        return (byte) (7 & cellData[i]);
    }

    private static short unpackIndex(byte[] bs) {
        byte hi = (byte) (bs[0] >>> 7 & 1);
        return readShortAt(new byte[]{hi, bs[1]}, 0);
    }

    private static int mirrorY(int mode, int size, int pos) {
        int r = pos;
        if (mode == 1 || mode == 3 || mode == 5 || mode == 7) {
            r = -pos - size;
        }
        return r;
    }

    private static int mirrorX(int mode, int size, int pos) {
        int r = pos;
        if (mode == 2 || mode == 3 || mode == 6 || mode == 7) {
            r = -pos - size;
        }
        return r;
    }

    private void drawElement(Graphics g, int elementIdx, int x, int y, int transform) {
        // Negative formats draw prebuilt Images; other formats draw decoded pixels from the cache.
        if (format < 0) {
            drawImageElement(g, elementIdx, x, y, transform);
        } else {
            drawCached(g, elementIdx, x, y, transform);
        }
        if (!debugDraw) {
            return;
        }
        g.setColor(0xff);
        int boxX = 130;
        int boxY = 160;
        if (transform == 5 || transform == 2) {
            boxX = 100;
        } else if (transform == 3 || transform == 7) {
            boxX = 100;
            boxY = 130;
        } else if (transform == 6 || transform == 1) {
            boxY = 130;
        }
        g.drawRect(boxX, boxY, 20, 20);
        g.setClip(boxX, boxY, 20, 20);
        if (format < 0) {
            drawImageElement(g, elementIdx, x, y, transform);
            return;
        } else {
            drawCached(g, elementIdx, x, y, (byte) transform);
            return;
        }
    }

    private void drawImageElement(Graphics g, int elementIdx, int x, int y, int transform) {
        Image image = frameImages[frame][elementIdx];
        try {
            if (transform != 0) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. The transform is handed to drawRegion
                // unchanged.
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20);
            } else {
                g.drawImage(image, x, y, 20);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void drawCached(Graphics g, int elementIdx, int x, int y, int transform) {
        // Tiles with no run-length data draw nothing.
        if (frameOffsets[elementIdx] == frameOffsets[elementIdx + 1]) {
            return;
        }
        long start = System.currentTimeMillis();
        int sizeIndex = elementIdx << 1;
        int width = frameSizes[sizeIndex];
        int h = frameSizes[sizeIndex + 1];
        int index = 0;
        // Each color set keeps its own cache entries, so changing frame means decoding again.
        int cacheIdx = entryCount * this.frame + elementIdx;
        if (transform == 0) {
            index = cacheOffsets[cacheIdx];
        } else {
            index = transformCacheOffsets[cacheIdx];
        }
        int transformed = 0;
        if (transform == 0) {
            transformed = 0;
        } else {
            transformed = transformFlags[cacheIdx];
        }
        // A missing entry, or a transformed copy holding a different transform, is decoded again.
        // When an offset already exists it is reused, and since a tile's area does not change, the
        // new copy overwrites the old one in place.
        if (index == -1 || transformed != transform) {
            index = buildCache(elementIdx, width, h, transform, index);
        }
        cacheMillis += System.currentTimeMillis() - start;
        long copyStart = System.currentTimeMillis();
        renderBuffer = cache;
        copyMillis += System.currentTimeMillis() - copyStart;
        long blitStart = System.currentTimeMillis();
        // Transforms 4 to 7 turn a w by h tile into an h by w tile before drawing.
        if (transform == 7 || transform == 4 || transform == 5 || transform == 6) {
            short s = (short) width;
            width = h;
            h = s;
        }
        drawBuffer(g, index, x, y, width, h);
        blitMillis += System.currentTimeMillis() - blitStart;
    }

    private int buildCache(int tileIndex, int tileW, int tileH, int transform, int cacheIdx) {
        // A new tile is placed after the last used cache position. If it would not fit, every
        // cached offset is cleared and it goes at 0, so other tiles decode again on their next
        // draw.
        int pos = cacheIdx != -1 ? cacheIdx : cacheUsed;
        if (cacheCapacity - (pos + tileW * tileH) < 0) {
            clearCache();
            pos = 0;
        }
        int slot = entryCount * frame + tileIndex;
        if (transform == 0) {
            cacheOffsets[slot] = pos;
        } else {
            transformCacheOffsets[slot] = pos;
            transformFlags[slot] = (byte) transform;
        }
        int allocated = pos;
        for (int p = frameOffsets[tileIndex]; p < frameOffsets[tileIndex + 1]; p++) {
            // The low (8 - bitShift) bits are the color index and the high bits are the run length
            // minus one. For example, with bitShift 2 the byte 0xC5 gives color 5 repeated 4
            // times. With bitShift 0, every byte is a single pixel.
            int colorIdx = indexMask & indices[p];
            int reps = ((0xff & indices[p]) >>> indexShift) + 1;
            // Picks the first stored copy of the color within the active color set.
            int color = pixels[frame * repeatFactor * blockCount + colorIdx * repeatFactor];
            for (int r = 0; r < reps; r++) {
                // Pixels are written in source order but placed at their transformed positions, so
                // the cached block is already flipped or rotated.
                int target = transformIndex(allocated, pos, tileW, tileH, transform);
                cache[target] = color;
                pos++;
            }
        }

        // cacheUsed only grows until the next clearCache, so rewriting an earlier slot does not
        // shrink it.
        if (pos > cacheUsed) {
            cacheUsed = pos;
        }
        return allocated;
    }

    private void drawBuffer(Graphics g, int cacheIdx, int x, int y, int width, int height) {
        int[] buffer;
        int w;
        Graphics target;
        int[] rgb;
        int offset;
        int drawW;
        int dx;
        int dy;
        int w2;
        int h;
        if (colorMask != 0) {
            // The mask path copies the tile and ANDs each ARGB pixel with colorMask before drawing
            // at x, y.
            buffer = new int[width * height];
            for (int p = cacheIdx; p < cacheIdx + buffer.length; p++) {
                buffer[p - cacheIdx] = renderBuffer[p] & colorMask;
            }
            target = g;
            rgb = buffer;
            offset = 0;
        } else if (scaledWidth != 0 && scaledHeight != 0) {
            w = scaledWidth;
            buffer = new int[w * scaledHeight];
            int src[] = new int[width * height];
            System.arraycopy(renderBuffer, cacheIdx, src, 0, src.length);
            for (int y2 = 0; y2 < scaledHeight; y2++) {
                for (int x2 = 0; x2 < scaledWidth; x2++) {
                    // Each destination pixel takes the source pixel at the proportional position.
                    int u = x2 * width / scaledWidth;
                    int v = y2 * height / scaledHeight;
                    buffer[x2 + y2 * scaledWidth] = src[u + v * width];
                }
            }
            target = g;
            rgb = buffer;
            offset = 0;
            drawW = w;
            // Scaling is nearest-neighbor and keeps the center. For example, width 10 scaled to 20
            // starts 5 pixels left of x.
            dx = x - (w - width >> 1);
            dy = y - (scaledHeight - height >> 1);
            w2 = w;
            h = scaledHeight;
            target.drawRGB(rgb, offset, drawW, dx, dy, w2, h, true);
            return;
        } else {
            target = g;
            // The default path draws straight from the cache, using the tile's offset and width as
            // the scan length.
            rgb = renderBuffer;
            offset = cacheIdx;
        }

        drawW = width;
        dx = x;
        dy = y;
        w2 = width;
        h = height;
        target.drawRGB(rgb, offset, drawW, dx, dy, w2, h, true);

    }

    // Maps a position in the untransformed tile to its index in the transformed tile.
    private static int transformIndex(int base, int pos, int w, int h, int transform) {
        if (transform == 0) {
            return pos;
        }
        int rel;
        // col and row are the pixel's position in the w-wide source tile. Transforms 4 to 7 swap
        // axes, so the output is h wide and stride becomes h.
        int col = (rel = pos - base) % w;
        int row = rel / w;
        int x = 0;
        int y = 0;
        int stride = w;
        // The codes match those Graphics.drawRegion accepts: 1 flips rows, 2 flips columns, 3
        // flips both, and 4 to 7 transpose with flips. For example, with w 3, h 2 and transform 4,
        // rel 4 is col 1, row 1, which maps to base + 1 * 2 + 1 = base + 3.
        switch ((byte) transform) {
            case 1:
                x = col;
                y = h - row - 1;
                break;

            case 2:
                x = w - col - 1;
                y = row;
                break;

            case 3:
                x = w - col - 1;
                y = h - row - 1;
                break;

            case 4:
                x = row;
                y = col;
                stride = h;
                break;

            case 5:
                x = h - row - 1;
                y = col;
                stride = h;
                break;

            case 6:
                x = row;
                y = w - col - 1;
                stride = h;
                break;

            case 7:
                x = h - row - 1;
                y = w - col - 1;
                stride = h;
                break;

            default:
                System.err.println("unknown tranform");
                break;

        }
        return base + y * stride + x;
    }

    public final int getFrameHeight(int l) {
        return unsignedAt(frameSizes, (l << 1) + 1);
    }

    private static int unsignedAt(short[] values, int index) {
        // Masks to 16 bits, so sizes up to 0xffff read as positive.
        return 0xffff & values[index];
    }

    private static int unpackColor(byte[] data, int offset) {
        // Expands two bytes of 4-bit channels to ARGB, multiplying each nibble by 17 so 0xF
        // becomes 0xFF. For example, 0xF8, 0x0F gives 0xFF8800FF.
        return (0xf0 & data[offset]) * 17 << 20 | (0xf & data[offset]) * 17 << 16 | (0xf0 & data[offset + 1]) * 17 << 4 | (0xf & data[offset + 1]) * 17;
    }

    private void clearCache() {
        // Marks every slot as not cached, including transformed copies. New tiles then fill the
        // cache from 0.
        int length = cacheOffsets.length;
        for (int i = 0; i < length; i++) {
            cacheOffsets[i] = -1;
            transformCacheOffsets[i] = -1;
            transformFlags[i] = -1;
        }

        cacheUsed = 0;
    }

    private boolean hasHitBoxes() {
        if ((flags & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasCollisionBoxes() {
        if ((flags & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private void readPixelData(DataInputStream reader, int slotCount)
            throws IOException {
        memoryBytes = 0;
        if (format < 0) {
            // In the image path, frameSizes is filled by readFrameSize like the other path, and
            // frameImages replaces the cache.
            frameSizes = new short[slotCount << 2];
            int maxArea = 0;
            for (int i = 0; i < slotCount; i++) {
                readFrameSize(reader, i);
            }

            frameCount = (byte) reader.read();
            int chunkSize = reader.readInt();
            byte[][] frameData = new byte[frameCount][chunkSize];
            for (int i = 0; i < frameCount; i++) {
                // When frame is not -1, only that set's chunk is read and the rest are skipped; -1
                // reads every set.
                if (frame != -1) {
                    if (i == frame) {
                        reader.read(frameData[i]);
                        reader.skip((frameCount - i - 1) * chunkSize);
                        break;
                    }
                    reader.skip(chunkSize);
                } else {
                    reader.read(frameData[i]);
                }
            }
            byte[] header = new byte[reader.readInt()];
            reader.read(header);
            byte[] trailer = new byte[reader.readInt()];
            reader.read(trailer);
            // Each slot buffer holds the header, one set's chunk, the slot's own bytes and the
            // trailer. The first readInt is the largest slot length.
            byte[][] images = new byte[slotCount][reader.readInt() + header.length + chunkSize + trailer.length];
            int dataStart = header.length + chunkSize;
            frameImages = new Image[frameCount][slotCount];
            for (int slot = 0; slot < slotCount; slot++) {
                int chunkLength = reader.readInt();
                // The slot's own bytes go after the header and set chunk, so each image can be
                // assembled in a single buffer.
                reader.read(images[slot], dataStart, chunkLength);
                int sizeIndex = slot << 1;

                for (int f = 0; f < frameCount; f++) {
                    if (frame == -1 || f == frame) {
                        buildFrameImage(sizeIndex, chunkSize, frameData, header, trailer, images, dataStart, slot, chunkLength, f);
                    }
                }

                // The slot buffer is released once its images are built.
                images[slot] = null;
            }

            setFrame(0);
        } else {
            frameSizes = new short[slotCount << 1];
            memoryBytes += frameSizes.length * 2;
            int maxArea = 0;
            for (int i = 0; i < slotCount; i++) {
                readFrameSize(reader, i);
                // The largest tile area sets the minimum cache capacity.
                int area = unsignedAt(frameSizes, i << 1) * unsignedAt(frameSizes, (i << 1) + 1);
                maxArea = area <= maxArea ? maxArea : area;
            }

            frameCount = reader.readByte();
            blockCount = 0xff & reader.readByte();
            bitShift = 0xff & reader.readByte();
            // 2 << (bitShift - 1) equals 2^bitShift. For example, bitShift 3 stores each color 8
            // times.
            repeatFactor = unscaled ? 1 : (bitShift != 0 ? 2 << bitShift - 1 : 1);
            byte[] packed = new byte[frameCount * blockCount * 2];
            reader.read(packed);
            memoryBytes += packed.length;
            pixels = new int[frameCount * blockCount * repeatFactor];
            memoryBytes += pixels.length * 4;
            for (int f = 0; f < frameCount; f++) {
                int offset = f * blockCount * 2;
                for (int block = 0; block < blockCount; block++) {
                    int col = unpackColor(packed, offset);
                    for (int r = 0; r < repeatFactor; r++) {
                        pixels[repeatFactor * blockCount * f + (repeatFactor * block + r)] = col;
                    }

                    offset += 2;
                }
            }
            int indexCount = reader.readInt();
            frameOffsets = new int[slotCount + 1];
            memoryBytes += frameOffsets.length * 4;
            for (int i = 0; i < slotCount; i++) {
                frameOffsets[i] = reader.readInt();
            }

            // The final entry closes the last tile's span.
            frameOffsets[slotCount] = indexCount;
            indices = new byte[indexCount];
            memoryBytes += indices.length;
            for (int i = 0; i < indexCount; i++) {
                indices[i] = reader.readByte();
            }
            indexShift = (byte) (8 - bitShift);
            // For example, bitShift 2 gives indexShift 6 and indexMask 63.
            indexMask = 255 >>> bitShift;
            cacheCapacity = maxArea > cacheCapacity ? maxArea : cacheCapacity;
            cache = new int[cacheCapacity];
            memoryBytes += cacheCapacity * 4;
            // These tables are indexed by entryCount * frame + tile, as drawCached and buildCache
            // compute.
            cacheOffsets = new int[slotCount * frameCount << 1];
            transformCacheOffsets = new int[slotCount * frameCount << 1];
            transformFlags = new byte[slotCount * frameCount << 1];
            memoryBytes += (cacheOffsets.length + transformCacheOffsets.length) * 4 + transformFlags.length;
            // All cache slots must start at -1 so the first draw of each tile decodes it.
            clearCache();
            setFrame(0);
            System.gc();
        }
        // Memory figures are estimates summed from array sizes, not measured.
        totalMemory += memoryBytes;
        System.out.println((new StringBuffer()).append("").append(memoryBytes).append(" Total memory:").append(totalMemory).toString());
    }

    private void buildFrameImage(int sizeIndex, int chunkSize, byte[][] frameChunks, byte[] hdr, byte[] tail, byte[][] assembledData, int assembledDataOffset, int slotIndex, int imageLen, int frameNumber) {
        // The image bytes are assembled as header, then the set's chunk, then the slot bytes, then
        // the trailer.
        System.arraycopy(hdr, 0, assembledData[slotIndex], 0, hdr.length);
        System.arraycopy(frameChunks[frameNumber], 0, assembledData[slotIndex], hdr.length, chunkSize);
        System.arraycopy(tail, 0, assembledData[slotIndex], assembledDataOffset + imageLen, tail.length);
        // Width and height go in big-endian at offsets 16 and 20. A CRC-32 over bytes 12 to 28 is
        // written at 29, so it must be computed after both sizes are written.
        writeInt(unsignedAt(frameSizes, sizeIndex), assembledData[slotIndex], 16);
        writeInt(unsignedAt(frameSizes, sizeIndex + 1), assembledData[slotIndex], 20);
        writeInt((int) crc32(assembledData[slotIndex], 12, 17), assembledData[slotIndex], 29);
        frameImages[frameNumber][slotIndex] = Image.createImage(assembledData[slotIndex], 0, imageLen + assembledDataOffset + tail.length);
        // Counts two bytes per image pixel plus 32 bytes per image in the memory estimate.
        memoryBytes += frameImages[frameNumber][slotIndex].getWidth() * frameImages[frameNumber][slotIndex].getHeight() * 2;
        memoryBytes += 32;
    }

}
