/*
 * Reads a string as a 64x64 grid of '0'/'1' cells, stored row by row at index y * 64 + x.
 */
package pro.lordara.lovsplayer.npc;

import java.util.Arrays;

public final class SkinGlowMask {

    /**
     * Out-of-range coordinates and null or short masks read as unselected.
     */
    public static boolean selected(String mask, int x, int y) {
        int i = y * 64 + x;
        return x >= 0 && x < 64 && y >= 0 && y < 64
                && mask != null && i < mask.length() && mask.charAt(i) == '1';
    }

    public static String paint(String mask, int x, int y, boolean on) {
        if (x < 0 || x >= 64 || y < 0 || y >= 64) return mask;
        char[] cells = new char[64 * 64];
        Arrays.fill(cells, '0');
        // Only '1' cells are copied, so a short mask is padded and characters past 4096 are
        // dropped.
        for (int i = 0; i < cells.length; i++) if (mask != null && i < mask.length() && mask.charAt(i) == '1') cells[i] = '1';
        cells[y * 64 + x] = on ? '1' : '0';
        return new String(cells);
    }

    public static String normalize(String mask) {
        // Маска с выделением приводится к полным 64x64 символам, без выделения — "".
        if (mask != null && mask.indexOf('1') >= 0) return paint(mask, 0, 0, selected(mask, 0, 0));
        return "";
    }
}
