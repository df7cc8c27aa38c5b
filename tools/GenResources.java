/*
 * Generates all placeholder assets into one output directory, most of them through a single
 * serializer: box and font turn frames into palette-index pixel arrays and palettes, and ajo packs
 * those as deflated indexed-PNG data chunks with shared palette, header and trailer chunks,
 * followed by cell, animation and hit-box tables. levels writes one binary record per level whose
 * path comes from dense lines, arcs and curves that sample thins to roughly one point every 10
 * units. MIDI and PNG fills are written directly as bytes or through ImageIO. main creates the
 * directory first, and fonts needs langen.dat to be present there already.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources under src/main/resources/x/: sprites and fonts (.ajo, PNG-piece
 * form), levels, one-note MIDI files and plain PNG fills. langen.dat is written by hand and only
 * read here for the characters the fonts need. Run from the repository root:
 * java tools/GenResources.java
 */
public class GenResources {

    /**
     * Relative path, resolved against the working directory; every write and the langen.dat read
     * in fonts go through it.
     */
    static final File OUT = new File("src/main/resources/x");
    /**
     * fonts loads the face from this fixed absolute path; Font.createFont throws if the file
     * cannot be read, which ends the run before any font file is written.
     */
    static final String TTF = "/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf";

    /** Ball colours 0-5 (red, yellow, green, blue, purple, orange), 6 highlighted, 7 grey. */
    static final int[] BALL = {0xE02828, 0xF0D020, 0x30B040, 0x3070E8, 0xA040C8, 0xF08020, 0xFFFFFF, 0x808080};

    /**
     * Runs the generators in a fixed order; each one overwrites its files, so a rerun replaces the
     * whole set.
     */
    public static void main(String[] args) throws Exception {
        // Must come first: Files.write in write does not create missing parent directories.
        OUT.mkdirs();
        sprites();
        fonts();
        levels();
        String[] tunes = {"Enter", "m_music", "world13", "world24", "Win", "Lose"};
        for (int i = 0; i < tunes.length; i++) {
            // Pitch rises by two per tune: Enter gets note 60, m_music 62, and Lose 70.
            midi(tunes[i] + ".mid", 60 + i * 2);
        }
        png("zed.png", 126, 60, 0xF08020);
        png("splash.png", 240, 300, 0x203870);
        png("splash_bg.png", 240, 300, 0x2A6A7A);
        png("title.png", 240, 128, 0x6A3A8A);
        int[] bg = {0x1E4A28, 0x1E2E5A, 0x4A3420, 0x3E2250};
        for (int i = 0; i < bg.length; i++) {
            png("bg_" + (i + 1) + ".png", 240, 300, bg[i]);
        }
    }

    // ---------------------------------------------------------------- sprites

    /**
     * A frame: width, height, x and y of its top-left corner from the draw point, colour slot and
     * style (0 filled box, 1 border only, 2 no cells). Anchors: c centre, t top-left, T top-centre,
     * B bottom-centre, b bottom-left, L left-middle, R right-middle.
     */
    static int[] f(int w, int h, char anchor, int slot) {
        // Style 0: a filled box with a darker one-pixel border.
        return f(w, h, anchor, slot, 0);
    }

    /**
     * Turns an anchor into the offset of the box's top-left corner from the draw point; a 16x16
     * 'c' frame gets (-8, -8), a 12x8 'b' frame (0, -8). Integer division rounds toward zero, so a
     * 15-wide centred box starts at -7.
     */
    static int[] f(int w, int h, char anchor, int slot, int style) {
        int x = 0;
        int y = 0;
        switch (anchor) {
            case 'c': x = -w / 2; y = -h / 2; break;
            case 'T': x = -w / 2; break;
            case 'B': x = -w / 2; y = -h; break;
            case 'b': y = -h; break;
            case 'L': y = -h / 2; break;
            case 'R': x = -w; y = -h / 2; break;
            // 't' and any letter not listed keep the corner on the draw point.
            default: break;
        }
        return new int[] {w, h, x, y, slot, style};
    }

    /** 24 frames, each a copy of def except where set is given (index, frame pairs). */
    static int[][] frames(int[] def, Object... set) {
        // Always 24 entries, so every sprite built through frames has 24 tiles, frames and
        // animations.
        int[][] fr = new int[24][];
        for (int i = 0; i < fr.length; i++) {
            // Every unset entry holds the same def array object, so callers replace entries rather
            // than edit them in place, or the change would reach all default frames.
            fr[i] = def;
        }
        for (int i = 0; i < set.length; i += 2) {
            // set alternates an Integer index and an int[] frame; a wrong type throws
            // ClassCastException and an unpaired trailing index ArrayIndexOutOfBoundsException.
            fr[(Integer) set[i]] = (int[]) set[i + 1];
        }
        return fr;
    }

    /** One variant whose slots have the given colours. */
    static int[][] one(int... colours) {
        return new int[][] {colours};
    }

    static void sprites() throws IOException {
        // Eight variants of one slot each: variant v draws the same frames in BALL[v], including
        // the highlight and grey entries.
        int[][] balls = new int[8][];
        for (int v = 0; v < 8; v++) {
            balls[v] = new int[] {BALL[v]};
        }
        box("Ball_aubergine.ajo", frames(f(16, 16, 'c', 0)), balls, 10);
        box("hero.ajo", frames(f(16, 16, 'c', 0)), balls, 10);

        // Menu: 1-6 row highlights, 7 the main menu panel under the 128-pixel title.
        int[][] menu = frames(f(220, 22, 't', 0), 7, f(200, 152, 'T', 6));
        // Runs after frame 7 is set; frames 0 and 8 to 23 keep the default row in slot 0.
        for (int i = 1; i <= 6; i++) {
            menu[i] = f(220, 22, 't', i - 1);
        }
        // Seven colours: slots 0 to 5 for the six row highlights and slot 6 for the panel.
        box("UI_menu.ajo", menu, one(0x2060A0, 0x208060, 0x806020, 0x802060, 0x602080, 0x207080, 0x1C4E63), 10);
        box("achievement_bg.ajo", frames(f(240, 44, 'T', 0)), one(0x303068), 10);

        int[][] bonus = frames(f(8, 8, 'c', 0));
        // Frames 0 to 9 each get their own slot, matching the ten colours below; frames 10 to 23
        // stay in slot 0.
        for (int i = 0; i < 10; i++) {
            bonus[i] = f(8, 8, 'c', i);
        }
        // Bonus 0-8: freeze, life, reverse, joker, x2, x3, x4, bomb, colour bomb.
        box("Bonus_items.ajo", bonus, one(0x90D8FF, 0xFF80C0, 0x40E060, 0xFFFFFF, 0xFFFF40, 0xFFA020,
                0xFF2020, 0x202020, 0x8020A0, 0xA0A0A0), 10);

        // Arrows: 0 down (drawn above the soft keys, so bottom-anchored), 1 up, 2 right, 3 left.
        box("Arrow.ajo", frames(f(12, 8, 't', 0), 0, f(12, 8, 'b', 0), 2, f(8, 12, 't', 0), 3, f(8, 12, 't', 0)),
                one(0xFFE040), 10);

        int[][] map = new int[24][];
        for (int i = 0; i < map.length; i++) {
            // Frames cycle through the four colours: frames 0, 4, 8 and so on use the first,
            // frames 3, 7, 11 the last.
            map[i] = f(160, 64, 'c', i % 4);
        }
        box("UI_flat.ajo", map, one(0x3A8A40, 0x3A5AA0, 0x9A6A3A, 0x7A4A9A), 10);

        box("Obs_fire.ajo", frames(f(20, 20, 'c', 0)), one(0xFF5010), 10);
        int[][] flower = frames(f(20, 20, 'c', 0));
        // Frames 0 to 11 use slots 0 to 11; the rest keep slot 0.
        for (int i = 0; i < 12; i++) {
            flower[i] = f(20, 20, 'c', i);
        }
        int[] flowerColours = new int[12];
        for (int i = 0; i < 6; i++) {
            flowerColours[i] = BALL[i];
            // Slots 6 to 11 repeat ball colours 0 to 5 lightened, so frame i + 6 is a paler frame
            // i.
            flowerColours[i + 6] = lighter(BALL[i]);
        }
        box("CC_flower.ajo", flower, one(flowerColours), 10);
        box("Speeder_Ice.ajo", frames(f(20, 20, 'c', 0)), one(0xA0F0FF), 10);
        // Frame k for k 0 to 3 uses slot k, the remaining frames slot 0; each frame lasts 50
        // rather than 10.
        box("switch.ajo", frames(f(16, 16, 'c', 0), 1, f(16, 16, 'c', 1), 2, f(16, 16, 'c', 2), 3, f(16, 16, 'c', 3)),
                one(0xFFF060, 0x807020, 0x606060, 0xB0B0B0), 50);
        box("Fade.ajo", frames(f(32, 32, 'c', 0)), one(0x5A6A8A), 10);
        box("Teleport.ajo", frames(f(20, 20, 'c', 0)), one(0xE040E0), 10);

        // Story pages: stills 0, 2, 4, 6 and the grey transitions 1, 3, 5 between them; frame.ajo
        // is the backdrop (0) and an empty overlay (1).
        int[][] story = frames(f(200, 110, 'c', 4));
        // Even frames 0 to 6 get slots 0 to 3; odd frames and frames 7 to 23 keep the grey slot 4
        // from the default.
        for (int i = 0; i <= 6; i += 2) {
            story[i] = f(200, 110, 'c', i / 2);
        }
        box("cg1.ajo", story, one(0x3A6AA0, 0x4A8A4A, 0xA07A3A, 0x8A4A8A, 0x505050), 30);
        box("cg2.ajo", story, one(0xA05A3A, 0x3A8A8A, 0x8A8A3A, 0x4A4AA0, 0x505050), 30);
        // Frames 1 to 23 have style 2: no cells, all-transparent pixels and a zero hit box; only
        // frame 0 is a 240x300 box.
        box("frame.ajo", frames(f(1, 1, 't', 0, 2), 0, f(240, 300, 'c', 0)), one(0x101828), 10);

        box("Arrow_1.ajo", frames(f(10, 14, 't', 0)), one(0xFFE040), 10);
        // Style 1 keeps only a 3-pixel rim, so the inside of the 200x150 box is transparent.
        box("Dialog.ajo", frames(f(200, 150, 't', 0, 1)), one(0xE8C90F), 10);
        int[] worlds = {0x60C060, 0x6080E0, 0xD09050, 0xB070D0};
        for (int i = 0; i < 4; i++) {
            box("flat_" + (i + 1) + ".ajo", frames(f(20, 20, 't', 0)), one(worlds[i]), 10);
        }
        box("waycoins.ajo", frames(f(4, 4, 'c', 0)), one(0xD8C8A0), 10);
        int[][] items = frames(f(14, 14, 'c', 0));
        for (int i = 0; i < 5; i++) {
            items[i] = f(14, 14, 'c', i);
        }
        box("items.ajo", items, one(0xFFD700, 0xC0C0C0, 0xCD7F32, 0x60E080, 0x60E0E0), 10);
        box("effect_break.ajo", frames(f(16, 16, 'c', 0)), one(0xFFFFFF), 30);
        box("effect_freeze.ajo", frames(f(18, 18, 'c', 0)), one(0x90D8FF), 30);
        box("effect_explosion.ajo", frames(f(48, 48, 'c', 0)), one(0xFF9020), 40);
        box("effect_star.ajo", frames(f(6, 6, 'c', 0)), one(0xFFFF80), 20);
        box("Leaves.ajo", frames(f(6, 6, 'c', 0)), one(0x70C030), 20);
        box("Ball_C_Changer.ajo", frames(f(16, 16, 'c', 0)), one(0xF0F0F0), 10);
        box("Ball_C_Bomb.ajo", frames(f(16, 16, 'c', 0)), one(0x602070), 10);
        box("Ball_Bomb.ajo", frames(f(16, 16, 'c', 0)), one(0x303030), 10);

        // HUD: 0 and 20-22 mark the shooter's edge, 1-9 and 23 are the goal icons at (5, 0),
        // 10-18 the objective card icon, 19 the corner mark.
        int[][] ui = frames(f(20, 20, 't', 0));
        // Frame 1 is left at the default 20x20 box in slot 0.
        ui[0] = f(48, 6, 'T', 1);
        for (int i = 2; i <= 7; i++) {
            // Slot equals frame index here, so frames 2 to 7 show ball colours 0 to 5 through
            // uiColours 2 to 7.
            ui[i] = f(20, 20, 't', 2 + i - 2);
        }
        ui[8] = f(20, 20, 't', 8);
        ui[9] = f(20, 20, 't', 9);
        ui[10] = f(40, 40, 't', 10);
        // Built by hand rather than with f: the top-left corner is 8 pixels right of and below the
        // draw point, an offset no anchor gives.
        ui[11] = new int[] {24, 24, 8, 8, 8, 0};
        ui[12] = new int[] {24, 24, 8, 8, 0, 0};
        for (int i = 13; i <= 18; i++) {
            // Frames 13 to 18 use slots 2 to 7, the ball colours, at the same offset as frames 11
            // and 12.
            ui[i] = new int[] {24, 24, 8, 8, 2 + i - 13, 0};
        }
        ui[19] = f(6, 48, 't', 1);
        ui[20] = f(6, 48, 'L', 1);
        ui[21] = f(6, 48, 'R', 1);
        ui[22] = f(48, 6, 'B', 1);
        ui[23] = f(20, 20, 't', 11);
        // Twelve slots, since slot 11 is the highest any ui frame uses.
        int[] uiColours = new int[12];
        uiColours[0] = 0xA0A0A0;
        uiColours[1] = 0xE8C90F;
        for (int i = 0; i < 6; i++) {
            uiColours[2 + i] = BALL[i];
        }
        uiColours[8] = 0xF0F0F0;
        uiColours[9] = 0xFFD700;
        uiColours[10] = 0x1C4E63;
        uiColours[11] = 0xC060FF;
        box("UI.ajo", ui, one(uiColours), 10);
    }

    static int lighter(int rgb) {
        // Moves each channel halfway to 255: red 0xE02828 becomes 0xEF9393. Addition binds tighter
        // than the shift, so the sum is halved, and the mask binds looser than the shift, so each
        // channel is extracted first.
        int r = (rgb >> 16 & 255) + 255 >> 1;
        int g = (rgb >> 8 & 255) + 255 >> 1;
        int b = (rgb & 255) + 255 >> 1;
        return r << 16 | g << 8 | b;
    }

    static int darker(int rgb) {
        // Scales each channel to 3/5 with integer division: 0x3A8A40 becomes 0x225226.
        return (rgb >> 16 & 255) * 3 / 5 << 16 | (rgb >> 8 & 255) * 3 / 5 << 8 | (rgb & 255) * 3 / 5;
    }

    /**
     * A sprite of plain boxes: tile i is frame i is animation i. Palette entry 0 is transparent,
     * 1 + 2s the fill and 2 + 2s the 1-pixel border of slot s; each variant recolours the slots.
     */
    static void box(String name, int[][] fr, int[][] variants, int duration) throws IOException {
        // One byte per pixel holding a palette index, rows top to bottom.
        byte[][] pix = new byte[fr.length][];
        for (int t = 0; t < fr.length; t++) {
            int w = fr[t][0];
            int h = fr[t][1];
            int s = fr[t][4];
            pix[t] = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    // rim is the band within 3 pixels of any side; style 1 keeps only that band.
                    boolean rim = x < 3 || y < 3 || x >= w - 3 || y >= h - 3;
                    // Slot s owns two consecutive entries, so s must be below the colour count of
                    // every variant for its indices to fall inside the palette built below.
                    int index = edge ? 2 + 2 * s : 1 + 2 * s;
                    // && binds tighter than ||: style 1 clears the inside, style 2 clears every
                    // pixel.
                    if (fr[t][5] == 1 && !rim || fr[t][5] == 2) {
                        index = 0;
                    }
                    pix[t][y * w + x] = (byte) index;
                }
            }
        }
        int[][] palettes = new int[variants.length][];
        for (int v = 0; v < variants.length; v++) {
            // Entry 0 stays 0, fully transparent; 1 + 2s is the opaque slot colour and 2 + 2s its
            // darker shade for the border.
            palettes[v] = new int[1 + 2 * variants[v].length];
            for (int s = 0; s < variants[v].length; s++) {
                palettes[v][1 + 2 * s] = 0xFF000000 | variants[v][s];
                palettes[v][2 + 2 * s] = 0xFF000000 | darker(variants[v][s]);
            }
        }
        // null: no font header, so the flag byte is written false.
        write(name, ajo(fr, pix, palettes, duration, null));
    }

    /** The .ajo bytes in the PNG-piece form (format byte -1), with a hit box per frame. */
    static byte[] ajo(int[][] fr, byte[][] pix, int[][] palettes, int duration, byte[] fontHeader) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two constant bytes around the format byte -1, then the font-header flag.
        out.writeByte(0);
        out.writeByte(-1);
        out.writeByte(1);
        out.writeBoolean(fontHeader != null);
        if (fontHeader != null) {
            out.write(fontHeader);
        }
        out.writeShort(fr.length);
        for (int[] t : fr) {
            // Widths and heights up to 4095: their bits 8 to 11 share one byte as two nibbles,
            // then the low bytes follow; 240x300 gives 0x01, 240, 44.
            out.writeByte((t[0] >> 8) << 4 | (t[1] >> 8));
            out.writeByte(t[0]);
            out.writeByte(t[1]);
        }
        // Palette count in one byte; each palette is stored as a PLTE chunk of RGB triples
        // followed by a tRNS chunk of alphas.
        out.writeByte(palettes.length);
        byte[][] chunks = new byte[palettes.length][];
        for (int v = 0; v < palettes.length; v++) {
            int[] p = palettes[v];
            byte[] rgb = new byte[p.length * 3];
            byte[] alpha = new byte[p.length];
            for (int i = 0; i < p.length; i++) {
                rgb[i * 3] = (byte) (p[i] >> 16);
                rgb[i * 3 + 1] = (byte) (p[i] >> 8);
                rgb[i * 3 + 2] = (byte) p[i];
                alpha[i] = (byte) (p[i] >>> 24);
            }
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            c.write(chunk("PLTE", rgb));
            c.write(chunk("tRNS", alpha));
            chunks[v] = c.toByteArray();
        }
        // Only the first palette's byte length is written, so every variant must produce a palette
        // of the same length; box and font each build equal-sized palettes.
        out.writeInt(chunks[0].length);
        for (byte[] c : chunks) {
            out.write(c);
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Shared PNG head: the signature and an IHDR for a 1x1, 8-bit, colour-type-3 (indexed)
        // image without interlace; its length is written first.
        head.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        head.write(chunk("IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0}));
        out.writeInt(head.size());
        head.writeTo(out);
        // Empty IEND chunk, likewise stored once with its length.
        byte[] tail = chunk("IEND", new byte[0]);
        out.writeInt(tail.length);
        out.write(tail);
        byte[][] data = new byte[fr.length][];
        int max = 0;
        for (int t = 0; t < fr.length; t++) {
            int w = fr[t][0];
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < fr[t][1]; y++) {
                // Each scanline starts with filter byte 0 (None), as PNG image data requires, then
                // the row's palette indices.
                raw.write(0);
                raw.write(pix[t], y * w, w);
            }
            // Level 9 deflate in the zlib wrapper that PNG's IDAT expects; the buffer allows 64
            // bytes beyond the raw size for the growth deflate adds to data it cannot shrink.
            Deflater deflater = new Deflater(9);
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            byte[] buffer = new byte[raw.size() + 64];
            int length = deflater.deflate(buffer);
            byte[] zip = new byte[length];
            System.arraycopy(buffer, 0, zip, 0, length);
            data[t] = chunk("IDAT", zip);
            // Largest IDAT chunk size, written ahead of the chunk list.
            max = Math.max(max, data[t].length);
        }
        out.writeInt(max);
        for (byte[] d : data) {
            out.writeInt(d.length);
            out.write(d);
        }
        // Cell table: after each frame the running count of cells so far, so frame t's cells end
        // at that total; frame.ajo writes 1 and then 1 again for each empty frame.
        out.writeShort(fr.length);
        int cells = 0;
        for (int[] t : fr) {
            cells += t[5] == 2 ? 0 : 1;
            out.writeShort(cells);
        }
        for (int t = 0; t < fr.length; t++) {
            if (fr[t][5] != 2) {
                // Offsets are kept as 10-bit two's complement: -8 becomes 0x3F8, whose bits 8 and
                // 9 go into the flag byte and 0xF8 into the low byte.
                int x = fr[t][2] & 0x3FF;
                int y = fr[t][3] & 0x3FF;
                // Flag byte: bit 7 holds tile index bit 8, bits 5-6 the x high bits, bits 3-4 the
                // y high bits.
                out.writeByte((t >> 8) << 7 | (x >> 8) << 5 | (y >> 8) << 3);
                out.writeByte(t);
                out.writeByte(x);
                out.writeByte(y);
            }
        }
        // Animation a is one frame long: the table holds running end indices 1, 2, 3 and so on,
        // then each entry gives frame a and the shared duration.
        out.writeShort(fr.length);
        for (int a = 0; a < fr.length; a++) {
            out.writeShort(a + 1);
        }
        for (int a = 0; a < fr.length; a++) {
            out.writeByte(a);
            out.writeByte(duration);
        }
        // Hit box per frame as x, y, width, height, the same offset and size as its cell; all zero
        // for style-2 frames.
        for (int[] t : fr) {
            boolean empty = t[5] == 2;
            out.writeShort(empty ? 0 : t[2]);
            out.writeShort(empty ? 0 : t[3]);
            out.writeShort(empty ? 0 : t[0]);
            out.writeShort(empty ? 0 : t[1]);
        }
        return bytes.toByteArray();
    }

    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Standard PNG chunk layout: data length, the type and data, then the CRC-32 of type plus
        // data.
        out.writeInt(data.length);
        byte[] body = new byte[4 + data.length];
        // type must be exactly four ASCII characters to fill the type field.
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, body, 0, 4);
        System.arraycopy(data, 0, body, 4, data.length);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(body);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- fonts

    static void fonts() throws Exception {
        TreeSet<Character> chars = new TreeSet<Character>();
        // Printable ASCII 33 to 126 is always included; the TreeSet sorts and de-duplicates, and
        // its order fixes each character's glyph index.
        for (char c = 33; c < 127; c++) {
            chars.add(c);
        }
        String text = new String(Files.readAllBytes(new File(OUT, "langen.dat").toPath()), StandardCharsets.UTF_8);
        for (char c : text.toCharArray()) {
            // Space and control characters get no glyph, since space's width goes into the header
            // instead; '^' is left out too.
            if (c > 32 && c != '^') {
                chars.add(c);
            }
        }
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File(TTF));
        // Style 1 (second variant) is the dimmer colour for locked or unachieved rows.
        // The title font is no taller than the big one: the objective card fits its title into
        // the big font's height.
        font("BBC2_bigfont240.ajo", base, 13f, chars, 0xFFFFFF, 0x8A8A8A);
        font("BBC2_smallfont240.ajo", base, 11f, chars, 0xFFFFFF, 0x8A8A8A);
        font("BBC2_Sbigfont240.ajo", base, 13f, chars, 0xFFE860, 0x8A8A8A);
        font("UI_font_big.ajo", base, 14f, chars, 0xFFE860, 0x8A8A8A);
        font("UI_font_small.ajo", base, 11f, chars, 0xFFFFFF, 0x8A8A8A);
    }

    /**
     * A font: glyph k is tile, frame and animation k, a box as tall as the line that sits on the
     * baseline (cell y = -height). Each glyph has a 1-pixel dark outline; palette entry a * 8 + m
     * has alpha a/7 and mixes the outline and text colours by m/7.
     */
    static void font(String name, Font base, float size, TreeSet<Character> chars, int... colours) throws IOException {
        // Metrics from a 1x1 scratch image give the ascent and line height used for every glyph
        // canvas.
        Font font = base.deriveFont(size);
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = scratch.createGraphics().getFontMetrics(font);
        int ascent = metrics.getAscent();
        int lineH = ascent + metrics.getDescent();
        List<int[]> glyphs = new ArrayList<int[]>();
        int top = lineH;
        int bottom = 0;
        for (char c : chars) {
            int w = metrics.charWidth(c) + 1;
            // Canvas one pixel wider than the advance and two taller than the line; drawing at (1,
            // ascent + 1) leaves a 1-pixel margin left and above for the outline.
            BufferedImage img = new BufferedImage(w, lineH + 2, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf(c), 1, ascent + 1);
            g.dispose();
            // Alpha of each pixel as 0 to 255, with the canvas width kept in the last element so
            // the second pass can recover it.
            int[] a = new int[w * (lineH + 2) + 1];
            a[a.length - 1] = w;
            for (int y = 0; y < lineH + 2; y++) {
                for (int x = 0; x < w; x++) {
                    a[y * w + x] = img.getRGB(x, y) >>> 24;
                    // top and bottom track the highest and lowest inked rows over all glyphs, so
                    // every glyph shares one height.
                    if (a[y * w + x] > 0) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            glyphs.add(a);
        }
        // Rows with ink in some glyph, plus one for the outline on each side.
        top = Math.max(0, top - 1);
        bottom = Math.min(lineH + 1, bottom + 1);
        int h = bottom - top + 1;
        int[][] fr = new int[glyphs.size()][];
        byte[][] pix = new byte[glyphs.size()][];
        for (int k = 0; k < fr.length; k++) {
            int[] a = glyphs.get(k);
            int w = a[a.length - 1];
            // Cell at (0, -h): the glyph's bottom row sits just above the draw point and it
            // extends right from it.
            fr[k] = new int[] {w, h, 0, -h, 0, 0};
            pix[k] = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int sy = y + top;
                    double cover = a[sy * w + x] / 255.0;
                    double outline = 0;
                    // Outline strength is the strongest coverage in the 3x3 neighbourhood, the
                    // pixel itself included, so ink spreads one pixel in every direction.
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int nx = x + dx;
                            int ny = sy + dy;
                            if (nx >= 0 && nx < w && ny >= 0 && ny < lineH + 2) {
                                outline = Math.max(outline, a[ny * w + nx] / 255.0);
                            }
                        }
                    }
                    // Text composited over the outline; qm is the text's share of that alpha. A
                    // blank pixel beside full ink gets alpha 1, qm 0, index 56; full ink gets
                    // index 63; half ink beside full ink gets qm round(3.5) = 4, index 60.
                    double alpha = cover + (1 - cover) * outline;
                    int qa = (int) Math.round(alpha * 7);
                    int qm = alpha == 0 ? 0 : (int) Math.round(cover / alpha * 7);
                    // qa 0 maps to index 0 whatever qm is, so indices 1 to 7 are never used.
                    pix[k][y * w + x] = (byte) (qa == 0 ? 0 : qa * 8 + qm);
                }
            }
        }
        // One 64-entry palette per colour argument; entries 0 to 7 stay 0, transparent.
        int[][] palettes = new int[colours.length][64];
        for (int v = 0; v < colours.length; v++) {
            for (int i = 8; i < 64; i++) {
                int qa = i / 8;
                int qm = i % 8;
                int rgb = 0;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int fg = colours[v] >> shift & 255;
                    int outlineColour = 0x10;
                    // Each channel moves from the outline grey 0x10 toward the text colour by qm/7
                    // in integer steps; for white, qm 4 gives 16 + 239 × 4 / 7 = 152.
                    rgb |= (outlineColour + (fg - outlineColour) * qm / 7) << shift;
                }
                // Alpha is qa × 255 / 7, so qa 7 is opaque and qa 3 gives 109.
                palettes[v][i] = (qa * 255 / 7) << 24 | rgb;
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        // Font header: height h, two constant bytes, space width, then the character count and
        // each character as UTF-16 with its glyph index in sorted order.
        out.writeByte(h);
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(metrics.charWidth(' '));
        out.writeShort(chars.size());
        int k = 0;
        for (char c : chars) {
            out.writeChar(c);
            out.writeShort(k++);
        }
        write(name, ajo(fr, pix, palettes, 10, header.toByteArray()));
    }

    // ---------------------------------------------------------------- levels

    /**
     * Level n: background n / 10; goal type (n + 1) % 4 with small goals, so level 1 is timed; a
     * path in the 176x208 design space (y 24..207) with a point about every 10 units; teleports,
     * pickup spots and obstacles.
     */
    static void levels() throws IOException {
        // Forty records, level0.dat to level39.dat.
        for (int n = 0; n < 40; n++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Background 0 to 3, changing every ten levels.
            out.writeByte(n / 10);
            int type = (n + 1) % 4;
            out.writeByte(type);
            // Colour count: 4 for n 0 to 2, 5 for 3 to 5, 6 from 6 on; it only bounds the goal
            // colour written for type 0.
            int colours = n <= 2 ? 4 : n <= 5 ? 5 : 6;
            switch (type) {
                // Only type 0 writes a colour byte before its int. n = 3 gives type 0, colour 3
                // and 5; n = 2 gives type 3 and 30.
                case 0: out.writeByte(n % colours); out.writeInt(5 + n / 4); break;
                case 1: out.writeInt(20 + n); break;
                case 2: out.writeInt(10 + n / 2); break;
                default: out.writeInt(20 + n * 5); break;
            }
            List<int[]> path = new ArrayList<int[]>();
            int jump = path(n, path);
            out.writeShort(path.size());
            for (int[] p : path) {
                out.writeShort(p[0]);
                out.writeShort(p[1]);
            }
            // A teleport is written as a count of 1 and the jump point index doubled; levels
            // without one write 0.
            if (jump >= 0) {
                out.writeShort(1);
                out.writeShort(jump * 2);
            } else {
                out.writeShort(0);
            }
            // No pickups for n = 0, then 1, 2 or 3 as n % 3 is 0, 1 or 2, taken in order from the
            // three fixed spots.
            int pickups = n == 0 ? 0 : 1 + n % 3;
            out.writeShort(pickups);
            int[][] spots = {{88, 80}, {40, 170}, {136, 170}};
            for (int i = 0; i < pickups; i++) {
                out.writeShort(spots[i][0]);
                out.writeShort(spots[i][1]);
            }
            List<int[]> obstacles = obstacles(n);
            out.writeShort(obstacles.size());
            for (int[] o : obstacles) {
                for (int v : o) {
                    out.writeShort(v);
                }
            }
            write("level" + n + ".dat", bytes.toByteArray());
        }
    }

    /**
     * Obstacles: kind, start, turn point, shuttle point, then speed (1/1000 px a step) or, for
     * kind 4, the steps a moving obstacle waits in it. Level 8 brings fire (moving through the
     * pause zone where both are), later levels the pause zone, flower, ice, light switch and fade.
     */
    static List<int[]> obstacles(int n) {
        List<int[]> list = new ArrayList<int[]>();
        // Kind 1 shuttles between x 30 and 146 on y 120 at 1500, 1.5 px a step, at n 7, 10, 13 and
        // every third after.
        if (n >= 7 && n % 3 == 1) {
            list.add(new int[] {1, 30, 120, 146, 120, 30, 120, 1500});
        }
        // Kind 4 appears at n 12, 16, 20 and so on; its start, turn and shuttle points coincide,
        // so it stays put.
        if (n >= 12 && n % 4 == 0) {
            list.add(new int[] {4, 88, 120, 88, 120, 88, 120, 30});
        }
        // Kinds 8 to 11 likewise stand still with speed 0: kind 8 at n 15, 20, 25, kind 9 from 17
        // every fifth, kind 10 at 22, 28, 34, kind 11 at 26, 31, 36. n = 22 gets kinds 1, 9 and
        // 10.
        if (n >= 15 && n % 5 == 0) {
            list.add(new int[] {8, 60, 110, 60, 110, 60, 110, 0});
        }
        if (n >= 17 && n % 5 == 2) {
            list.add(new int[] {9, 116, 110, 116, 110, 116, 110, 0});
        }
        if (n >= 22 && n % 6 == 4) {
            list.add(new int[] {10, 150, 190, 150, 190, 150, 190, 0});
        }
        if (n >= 25 && n % 5 == 1) {
            list.add(new int[] {11, 88, 130, 88, 130, 88, 130, 0});
        }
        return list;
    }

    /**
     * Adds the path of level n and returns the index of the point before its teleport jump, or
     * -1. Shapes: serpentine rows, spiral, wave, columns, and every 10th level from 10 on a
     * serpentine with a tunnel between its rows.
     */
    static int path(int n, List<int[]> path) {
        List<double[]> raw = new ArrayList<double[]>();
        int jump = -1;
        // shape cycles every level; d steps 0, 4, 8 every five levels and repeats after fifteen,
        // shifting rows or shrinking radii and amplitude.
        int shape = n % 5;
        double d = (n / 5) % 3 * 4;
        // Levels 10, 20, 30 override the shape. The first row ends at (160, 60) and the next line
        // starts at (160, 110) with no joining segment; before marks that raw index, 201, so
        // sample restarts there and reports the jump.
        if (n >= 10 && n % 10 == 0) {
            line(raw, 0, 60, 160, 60);
            int before = raw.size();
            line(raw, 160, 110, 16, 110);
            line(raw, 16, 110, 16, 160);
            line(raw, 16, 160, 150, 160);
            jump = sample(raw, path, before);
            return jump;
        }
        switch (shape) {
            case 0: {
                // Four rows joined by half-circles alternating right (x 150) and left (x 26); d =
                // 4 gives rows 60, 104, 144, 180 and radii 22, 20, 18.
                double[] rows = {60, 100 + d, 140 + d, 180};
                line(raw, 0, rows[0], 150, rows[0]);
                for (int r = 1; r < rows.length; r++) {
                    boolean right = r % 2 == 1;
                    double x = right ? 150 : 26;
                    // Both arcs start at the top of their circle (-90 and 270 degrees) and sweep
                    // 180; clockwise on the right bulges right, counter-clockwise on the left
                    // bulges left.
                    arc(raw, x, (rows[r - 1] + rows[r]) / 2, (rows[r] - rows[r - 1]) / 2, right ? -90 : 270, 180, right);
                    if (r < rows.length - 1) {
                        line(raw, x, rows[r], right ? 26 : 150, rows[r]);
                    } else {
                        // The last row stops at the middle, x 88.
                        line(raw, x, rows[r], 88, rows[r]);
                    }
                }
                break;
            }
            case 1:
                // About a thousand points; the angle runs from π to 6π, two and a half turns
                // starting at the left, while the radius shrinks from 82 - d to 30 - d around (88,
                // 125), flattened slightly vertically.
                for (double t = 0; t <= 1.0; t += 0.001) {
                    double angle = Math.PI * (1 + 5 * t);
                    double radius = 82 - 52 * t - d;
                    raw.add(new double[] {88 + radius * Math.cos(angle), 125 + radius * 0.95 * Math.sin(angle)});
                }
                break;
            case 2:
                for (double t = 0; t <= 1.0; t += 0.001) {
                    // Sine wave of amplitude 70 - d around x 88, two and a quarter periods while y
                    // runs from 45 to 195.
                    raw.add(new double[] {88 + (70 - d) * Math.sin(t * Math.PI * 4.5), 45 + 150 * t});
                }
                break;
            case 3: {
                // Down the first column from y 24 to 180, then arcs of radius 22 centred between
                // columns alternate below at y 180 and above at 60 + d; the last column rises only
                // to y 80.
                double[] cols = {16, 60, 104, 148};
                line(raw, cols[0], 24, cols[0], 180);
                for (int c = 1; c < cols.length; c++) {
                    boolean down = c % 2 == 0;
                    double y = down ? 60 + d : 180;
                    // From 180 degrees, counter-clockwise passes 90 (below, as y grows downward)
                    // and clockwise passes 270 (above).
                    arc(raw, (cols[c - 1] + cols[c]) / 2, y, (cols[c] - cols[c - 1]) / 2, 180, 180, down);
                    line(raw, cols[c], y, cols[c], c == cols.length - 1 ? 80 : down ? 180 : 60 + d);
                }
                break;
            }
            default:
                // Rectangular inward spiral; it starts at x 176, which add clamps to 175.
                line(raw, 176, 50, 20, 50);
                line(raw, 20, 50, 20, 190);
                line(raw, 20, 190, 156, 190);
                line(raw, 156, 190, 156, 84 + d);
                line(raw, 156, 84 + d, 54, 84 + d);
                line(raw, 54, 84 + d, 54, 156);
                line(raw, 54, 156, 120, 156);
                break;
        }
        sample(raw, path, -1);
        return jump;
    }

    static void line(List<double[]> raw, double x1, double y1, double x2, double y2) {
        // 201 evenly spaced points including both ends; consecutive segments repeat their shared
        // endpoint, which adds zero distance in sample.
        for (int i = 0; i <= 200; i++) {
            raw.add(new double[] {x1 + (x2 - x1) * i / 200, y1 + (y2 - y1) * i / 200});
        }
    }

    /** Arc around (cx, cy) from start degrees over sweep degrees, clockwise on screen when cw. */
    static void arc(List<double[]> raw, double cx, double cy, double r, double start, double sweep, boolean cw) {
        for (int i = 0; i <= 200; i++) {
            double angle = Math.toRadians(start + (cw ? sweep : -sweep) * i / 200);
            raw.add(new double[] {cx + r * Math.cos(angle), cy + r * Math.sin(angle)});
        }
    }

    /**
     * Keeps a point every 10 units along the dense line raw. From raw index jumpAt on, the line
     * starts anew after a jump; returns the index of the last point before the jump, or -1.
     */
    static int sample(List<double[]> raw, List<int[]> path, int jumpAt) {
        int jump = -1;
        double[] last = null;
        double run = 0;
        for (int i = 0; i < raw.size(); i++) {
            double[] p = raw.get(i);
            // The segment before the jump is closed with its last raw point unless that lies
            // within 3 units of the last kept point, jump records the index of the last kept
            // point, and the new start is kept without measuring the gap.
            if (i == jumpAt) {
                if (run > 3) {
                    add(path, last);
                }
                jump = path.size() - 1;
                add(path, p);
                last = p;
                run = 0;
                continue;
            }
            if (last == null) {
                add(path, p);
            } else {
                run += Math.hypot(p[0] - last[0], p[1] - last[1]);
                // run restarts at 0 instead of keeping the overshoot; on a 160-unit line each step
                // is 0.8, so points land about every 10.4 units.
                if (run >= 10) {
                    add(path, p);
                    run = 0;
                }
            }
            last = p;
        }
        // The end point is kept unless within 3 units of the last kept point, which avoids a
        // near-duplicate.
        if (run > 3) {
            add(path, last);
        }
        return jump;
    }

    static void add(List<int[]> path, double[] p) {
        // Rounds and clamps into x 0 to 175 and y 24 to 207.
        int x = (int) Math.round(Math.max(0, Math.min(175, p[0])));
        int y = (int) Math.round(Math.max(24, Math.min(207, p[1])));
        path.add(new int[] {x, y});
    }

    // ---------------------------------------------------------------- music and images

    /** Format 0, one track, 96 ticks a quarter: one note of the given pitch. */
    static void midi(String name, int note) throws IOException {
        // MThd of length 6: format 0, one track, division 0x60; the 12-byte track is note-on at
        // velocity 0x40, note-off after 96 ticks (one quarter), then end-of-track.
        byte[] bytes = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
                'M', 'T', 'r', 'k', 0, 0, 0, 12,
                0, (byte) 0x90, (byte) note, 0x40, 0x60, (byte) 0x80, (byte) note, 0x40, 0, (byte) 0xFF, 0x2F, 0};
        write(name, bytes);
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Opaque fill with a one-pixel border in the darker shade.
                img.setRGB(x, y, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? darker(rgb) : rgb);
            }
        }
        ImageIO.write(img, "png", new File(OUT, name));
    }

    static void write(String name, byte[] data) throws IOException {
        // Files.write creates or truncates the file, so reruns replace old output.
        Files.write(new File(OUT, name).toPath(), data);
    }
}
