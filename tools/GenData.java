import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and its plain one-colour placeholder images under
 * src/main/resources. Run from the repository root: java tools/GenData.java
 */
public class GenData {

    static final String OUT = "src/main/resources";

    /** StrDef.str, by id. Ids that nothing reads are empty. */
    static final String[] STRINGS = {
        /* 0 */ "Clear progress",
        /* 1 */ "Prizes",
        /* 2 */ "About",
        /* 3 */ "Buy",
        /* 4 */ "OK",
        /* 5 */ "Instructions",
        /* 6 */ "Bonus round!^Throw as many balls as you like before the time runs out.",
        /* 7 */ "",
        /* 8 */ "Back",
        /* 9 */ "Try this level again?",
        /* 10 */ "Loading...",
        /* 11 */ "Balls: ",
        /* 12 */ "New game",
        /* 13 */ "",
        /* 14 */ "Level",
        /* 15 */ "%",
        /* 16 */ "Reset",
        /* 17 */ "Resume",
        /* 18 */ "Bonus round",
        /* 19 */ "for more games.",
        /* 20 */ "Accuracy: ",
        /* 21 */ "Leave the round for the main menu?",
        /* 22 */ "no limit",
        /* 23 */ "Exit",
        /* 24 */ "Buy this prize?",
        /* 25 */ "Best",
        /* 26 */ " total: ",
        /* 27 */ "Total: ",
        /* 28 */ "Points prize",
        /* 29 */ "Time prize",
        /* 30 */ "Bonus round done! You earned a new prize.",
        /* 31 */ "Quit?",
        /* 32 */ "",
        /* 33 */ "New prize: ",
        /* 34 */ "Thanks for playing the demo!",
        /* 35 */ "Time up!",
        /* 36 */ "Visit ",
        /* 37 */ "Reach a level goal to win this prize.",
        /* 38 */ "Play",
        /* 39 */ "Aim: the pointer swings left and right.^Power: hold fire, the bar grows and"
                + " shrinks.^Throw: let go of fire.^Hit the targets before they hide. Some take two"
                + " or three hits.^Bonus targets double, triple or multiply your points by five,"
                + " freeze the time or knock every target down.^Reach the points and accuracy of a"
                + " level to go on and win tickets.^A game costs one ticket. Spend tickets on prizes.",
        /* 40 */ "Pause",
        /* 41 */ "Not enough tickets.",
        /* 42 */ "Bonus round done!",
        /* 43 */ "No balls left!",
        /* 44 */ "Tickets won: ",
        /* 45 */ "#Version %s^^A ball toss game. Throw balls at the targets, score points and win"
                + " prizes.",
        /* 46 */ "Clear all tickets, scores and prizes?",
        /* 47 */ "Main menu",
        /* 48 */ "Locked",
        /* 49 */ "goals",
        /* 50 */ "Goal missed",
        /* 51 */ "Press any key",
        /* 52 */ "Demo: play time is limited.",
        /* 53 */ "Bonus round over. No points this time.",
        /* 54 */ "Goal reached!",
        /* 55 */ "Points: ",
        /* 56 */ "Quit",
        /* 57 */ "Time: ",
        /* 58 */ "Paused",
        /* 59 */ "The demo time is over.",
        /* 60 */ "",
        /* 61 */ "Next",
    };

    /**
     * bonus.dat, indexed by bonus type: name, text shown when it fires ("no" for none), card
     * label, ticket cost, type (1 points, 2 time; the card tag), percent chance to show once owned.
     */
    static final Object[][] BONUSES = {
        {"Double points", "Double points!", "Every hit scores twice.", 5, 1, 30},
        {"Triple points", "Triple points!", "Every hit scores three times.", 10, 1, 25},
        {"Points x5", "Points x5!", "Every hit scores five times.", 20, 1, 20},
        {"Time freeze", "Time frozen!", "The clock stops for a while.", 8, 2, 30},
        {"Long freeze", "Long time freeze!", "The clock stops for longer.", 15, 2, 20},
        {"Clear all", "Clear all!", "Knocks every standing target down.", 25, 0, 15},
        {"Silver target", "no", "A target worth 300 points.", 12, 1, 30},
        {"Gold target", "no", "A target worth 500 points.", 18, 1, 20},
    };

    /** narrative.dat by id: percent chance, then its variants. */
    static final Object[][] NARRATIVES = {
        {100, "Welcome to the ring toss! Here are 15 tickets. A game costs one."},
        {100, "Welcome back! Ready for another game?", "Good to see you again!"},
        {100, "Play on? Start a new game when you are ready."},
        {100, "You are out of tickets. Here are 15 more to keep playing!"},
        {100, "Throw balls at the targets. Reach the goals to win!"},
        {100, "Good luck this time!", "Aim well!"},
        {100, "Goal reached. One star!"},
        {100, "Great throwing. Two stars!"},
        {100, "Perfect aim. Three stars!"},
        {100, "So close! Try again."},
        {100, "You beat every level! Back to the start."},
    };

    public static void main(String[] args) throws IOException {
        writeStrings();
        writeBonuses();
        writeNarratives();
        writeUiImages();
        writeUiAnimation();
        writeRingToss();
        writeLevels();
    }

    // ------------------------------------------------------------------ little-endian data

    /** Little-endian writer, as DataReader reads. */
    static final class LE extends ByteArrayOutputStream {
        LE b(int v) { write(v); return this; }
        LE s(int v) { write(v); write(v >> 8); return this; }
        LE i(int v) { s(v); s(v >> 16); return this; }
        LE str(String v) { byte[] d = v.getBytes(); s(d.length); write(d, 0, d.length); return this; }
    }

    static void writeStrings() throws IOException {
        LE out = new LE().b(STRINGS.length);
        for (String s : STRINGS) out.str(s);
        save("/data/StrDef.str", out.toByteArray());
    }

    static void writeBonuses() throws IOException {
        LE out = new LE().b(BONUSES.length);
        for (Object[] b : BONUSES) {
            out.str((String) b[0]).str((String) b[1]).str((String) b[2]).s((Integer) b[3]).b((Integer) b[4]);
            // Five parameter bytes; the second is the chance.
            out.b(0).b((Integer) b[5]).b(0).b(0).b(0);
        }
        save("/data/bonus.dat", out.toByteArray());
    }

    static void writeNarratives() throws IOException {
        LE entries = new LE();
        int[] offsets = new int[NARRATIVES.length];
        int tableEnd = 1 + 4 * NARRATIVES.length;
        for (int n = 0; n < NARRATIVES.length; n++) {
            offsets[n] = tableEnd + entries.size();
            Object[] e = NARRATIVES[n];
            entries.b(0).b((Integer) e[0]).b(e.length - 1);
            for (int v = 1; v < e.length; v++) entries.str((String) e[v]);
        }
        LE out = new LE().b(0);
        for (int o : offsets) out.i(o);
        out.write(entries.toByteArray());
        save("/data/narrative.dat", out.toByteArray());
    }

    // ------------------------------------------------------------------ images

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void writeUiImages() throws IOException {
        // Two 10x5 up arrows side by side, and two 5x10 left arrows, as GameScreen.iconRectsA/B cut them.
        save("/ui/softkey-a.png", png(20, 5, 0xFFFF00));
        save("/ui/softkey-b.png", png(10, 10, 0xFFFF00));
        save("/ui/balloon.png", png(6, 6, 0xFF0000));
        save("/ui/buzz.png", png(20, 24, 0x33CC33));
        save("/ui/disney.png", png(60, 40, 0x3355FF));
        save("/ui/enorbus.png", png(60, 40, 0xFF8800));
        save("/ui/title-0.png", png(100, 60, 0xCC2222));
    }

    // ------------------------------------------------------------------ SpriteSheet files

    /**
     * A SpriteSheet file. Images are single-frame PNGs; a frame is a list of parts {image, dx, dy};
     * a sequence is a list of frames with the delay of each step.
     */
    static final class Sheet {
        final java.util.List<byte[]> images = new java.util.ArrayList<>();
        final java.util.List<int[][]> frames = new java.util.ArrayList<>();
        final java.util.List<int[][]> sequences = new java.util.ArrayList<>();
        /** Frame 0 draws nothing. */
        final int empty = frame();

        int image(int w, int h, int rgb) throws IOException {
            images.add(png(w, h, rgb));
            return images.size() - 1;
        }

        /** parts: image, dx, dy, ... */
        int frame(int... parts) {
            int[][] f = new int[parts.length / 3][];
            for (int p = 0; p < f.length; p++) f[p] = new int[] {parts[3 * p], parts[3 * p + 1], parts[3 * p + 2]};
            frames.add(f);
            return frames.size() - 1;
        }

        /** Sets sequence id to the frames, each shown for delay + 1 ticks. */
        void sequence(int id, int delay, int... frameIds) {
            while (sequences.size() <= id) sequences.add(null);
            int[][] s = new int[frameIds.length][];
            for (int k = 0; k < s.length; k++) s[k] = new int[] {frameIds[k], delay};
            sequences.set(id, s);
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.write(new byte[8]);
            out.writeShort(frames.size());
            out.writeShort(sequences.size());
            out.writeShort(images.size());
            out.writeShort(0);
            for (int[][] f : frames) {
                out.writeShort(f.length);
                for (int[] p : f) {
                    // image, frame in it, transform, offset x, offset y
                    out.writeShort(p[0]);
                    out.writeByte(0);
                    out.writeByte(0);
                    out.writeShort(p[1]);
                    out.writeShort(p[2]);
                }
            }
            for (int[][] s : sequences) {
                // Ids that nothing plays show an empty frame.
                if (s == null) s = new int[][] {{empty, 0}};
                out.writeShort(s.length);
                for (int[] step : s) {
                    out.writeShort(step[0]);
                    out.writeShort(step[1]);
                }
            }
            out.write(new byte[4 * images.size()]);
            for (int k = 0; k < images.size(); k++) {
                // After an image without a frame table the header is 6 bytes, not 10.
                out.write(new byte[k == 0 ? 10 : 6]);
                out.writeShort(1);
                out.write(new byte[8]);
                out.writeInt(images.get(k).length);
                out.write(images.get(k));
                out.writeInt(1330007625);
            }
            return bos.toByteArray();
        }
    }

    /** ui.ani: sequence 0 holds the eight prize cards, then locked (8) and new (9). */
    static void writeUiAnimation() throws IOException {
        Sheet sheet = new Sheet();
        int[] colours = {0xE03030, 0xE08030, 0xE0E030, 0x30C0E0, 0x3060E0, 0xA040E0, 0xC0C0C0,
            0xFFD700, 0x555555, 0xFFFFFF};
        int[] cards = new int[colours.length];
        for (int c = 0; c < colours.length; c++) {
            cards[c] = sheet.frame(sheet.image(40, 50, colours[c]), -20, -25);
        }
        sheet.sequence(0, 0, cards);
        save("/ui/ui.ani", sheet.bytes());
    }

    // ------------------------------------------------------------------ the ring toss battle

    /** Sequence ids of ring_toss.ani. */
    static final int RISE_WAIT = 0, POLE = 1, FLASH = 2, STAR = 3, LOOP_HIT = 4, RISE = 5, STAND = 10,
        FALL = 15, BALL = 23, RING = 24, POWER = 25, BASE = 26, MISS = 35, GROUND = 43, LOOPS = 46;

    /** Target colour of each rt_object.dat row: 0 pop-up, 1 idle loops, 2 mirrored, 3 and 4 slide in. */
    static final int[] ROW_COLOURS = {0xE02020, 0x20B020, 0x2060E0, 0xFF8000, 0xC020C0};

    static void writeRingToss() throws IOException {
        Sheet sheet = new Sheet();
        int star = sheet.image(6, 6, 0xFFFFFF);
        int flash = sheet.image(20, 20, 0xFFFF66);
        sheet.sequence(RISE_WAIT, 0, sheet.empty, sheet.empty, sheet.empty);
        sheet.sequence(POLE, 0, sheet.frame(sheet.image(4, 4, 0x8B5A2B), -2, 0));
        sheet.sequence(FLASH, 0, sheet.frame(flash, -10, -18), sheet.frame(flash, -10, -18), sheet.frame(flash, -10, -18));
        sheet.sequence(STAR, 0, sheet.frame(star, -3, -22), sheet.frame(star, -3, -26), sheet.frame(star, -3, -30));
        for (int row = 0; row < ROW_COLOURS.length; row++) {
            int target = sheet.image(16, 16, ROW_COLOURS[row]);
            // A target rises out from below its line (the unit clips it there), stands, and falls.
            sheet.sequence(RISE + row, 0, sheet.frame(target, -8, 0), sheet.frame(target, -8, -6),
                sheet.frame(target, -8, -12), sheet.frame(target, -8, -16));
            sheet.sequence(STAND + row, 0, sheet.frame(target, -8, -16));
            sheet.sequence(FALL + row, 0, sheet.frame(target, -8, -16), sheet.frame(target, -8, -14));
            if (row == 1) {
                sheet.sequence(LOOP_HIT, 0, sheet.frame(target, -8, -14), sheet.frame(target, -8, -12));
                for (int loop = 0; loop < 4; loop++) {
                    int dx = loop % 2 == 0 ? 2 : 0, dy = loop < 2 ? 0 : 2;
                    sheet.sequence(LOOPS + loop, 1, sheet.frame(target, -8 - dx, -16 - dy), sheet.frame(target, -8, -16),
                        sheet.frame(target, -8 + dx, -16 + dy), sheet.frame(target, -8, -16));
                }
            }
        }
        sheet.sequence(BALL, 0, sheet.frame(star, -3, -3));
        sheet.sequence(RING, 0, sheet.frame(sheet.image(20, 4, 0xFFFF00), -10, -2));
        // Thrower.paint clips the bar to grow left from 20 px left of the ring.
        sheet.sequence(POWER, 0, sheet.frame(sheet.image(95, 5, 0xFF3030), -115, 0));
        sheet.sequence(BASE, 0, sheet.frame(sheet.image(30, 8, 0x606060), -15, 0));
        int miss = sheet.image(8, 8, 0xA0A0A0);
        sheet.sequence(MISS, 0, sheet.frame(miss, -4, -4), sheet.frame(miss, -4, -6), sheet.frame(miss, -4, -8));
        sheet.sequence(GROUND, 0, sheet.frame(sheet.image(128, 10, 0x2E7D32), 0, 118));
        save("/animation/ring_toss.ani", sheet.bytes());
    }

    /** rt_back.dat group (a spec's type): the anchor of each unit slot, x then y. */
    static final int[][] GROUPS = {
        {0, 0, 26, 0, 52, 0, 78, 0},
        {0, 0, 50, 0},
        {0, 0, 40, 0, 80, 0},
        {0, 0},
    };

    /** Object specs: type, row (-1 none), x, y, wave pause s, stand s, most up, fewest up. */
    static final int[] POP = {0, 0, 25, 80, 1, 3, 2, 1}, IDLE = {1, 1, 39, 52, 2, 4, -1, -1},
        MIRRORED = {2, 2, 24, 58, 1, 3, 2, 1}, ABOVE = {3, 3, 64, 40, 2, 6, -1, -1},
        LEFT_IN = {3, 4, 18, 62, 2, 4, -1, -1}, RIGHT_IN = {3, 4, 110, 62, 2, 4, -1, -1};

    /** rt_level.dat: target points, accuracy %, seconds, prize unlocked, bonus type, balls, specs. */
    static final Object[][] LEVELS = {
        {800, 30, 45, 0, 0, 20, new int[][] {POP}},
        {1200, 35, 45, 3, 3, 20, new int[][] {POP, IDLE}},
        {1500, 40, 50, 6, 6, 22, new int[][] {POP, MIRRORED}},
        {1800, 40, 50, 1, 1, 22, new int[][] {POP, ABOVE}},
        {2000, 45, 50, 4, 4, 24, new int[][] {POP, LEFT_IN, RIGHT_IN}},
        {1500, 0, 30, 5, 5, 9999, new int[][] {POP, IDLE, ABOVE}},
        {2500, 45, 55, 7, 7, 24, new int[][] {POP, IDLE, MIRRORED}},
        {2800, 50, 55, 2, 2, 25, new int[][] {POP, MIRRORED, ABOVE}},
        {3000, 50, 60, -1, 0, 25, new int[][] {POP, IDLE, LEFT_IN, RIGHT_IN}},
        {3300, 55, 60, -1, 1, 25, new int[][] {POP, MIRRORED, ABOVE, IDLE}},
        {3600, 55, 60, -1, 2, 25, new int[][] {POP, IDLE, MIRRORED, ABOVE, LEFT_IN}},
        {2500, 0, 30, -1, 5, 9999, new int[][] {POP, IDLE, MIRRORED, ABOVE}},
    };

    static void writeLevels() throws IOException {
        // rt_object.dat: a row per unit zone, its cells (six sequences per slot: strike, rise,
        // stand, fall, two hit effects) and the values a unit may show: plain scores first, then
        // markers (10 + bonus type). Only a pop-up row may hold the clear-all marker.
        LE rows = new LE().b(ROW_COLOURS.length);
        for (int row = 0; row < ROW_COLOURS.length; row++) {
            rows.b(row).s(0).s(0).s(0).s(8);
            boolean slides = row >= 3;
            rows.b(4 * 6);
            for (int slot = 0; slot < 4; slot++) {
                rows.b(RISE_WAIT).b(slides ? STAND + row : RISE + row).b(STAND + row).b(FALL + row).b(FLASH).b(STAR);
            }
            int[] values = {row % 3, row % 3, 1 + row % 3, 2 + row % 3, 10, 11, 12, 13, 14, 15, 16, 17};
            rows.b(row == 0 ? values.length : values.length - 1);
            for (int v : values) {
                if (row == 0 || v != 15) rows.b(v);
            }
            rows.b(0);
        }
        save("/data/rt_object.dat", rows.toByteArray());

        LE back = new LE().b(GROUPS.length);
        for (int[] anchors : GROUPS) {
            back.b(0).b(anchors.length / 2);
            for (int a : anchors) back.s(a);
            back.b(0).s(0).b(anchors.length / 2);
            // Each slot's own sprite sequence.
            for (int a = 0; a < anchors.length / 2; a++) back.b(POLE);
            back.s(0);
        }
        save("/data/rt_back.dat", back.toByteArray());

        LE levels = new LE().b(LEVELS.length);
        for (Object[] l : LEVELS) {
            levels.i((Integer) l[0]).b((Integer) l[1]).s((Integer) l[2]).b((Integer) l[3]).b((Integer) l[4]).i((Integer) l[5]);
            int[][] specs = (int[][]) l[6];
            levels.b(specs.length);
            for (int[] o : specs) {
                // type, row, x, y, entry count 0 (spawns), spawn rate, wave pause, stand time,
                // most and fewest units up, six unread bytes, no wake event, no finish event, no extras
                levels.b(o[0]).b(o[1]).s(o[2]).s(o[3]).b(0).b(0).s(o[4]).s(o[5]).b(o[6]).b(o[7]);
                levels.i(0).s(0).b(-1).b(-1).b(0);
            }
        }
        save("/data/rt_level.dat", levels.toByteArray());
    }

    static void save(String path, byte[] data) throws IOException {
        File f = new File(OUT + path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
