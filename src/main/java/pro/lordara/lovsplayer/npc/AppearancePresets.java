/*
 * Builds fixed appearance presets: a horn pair made of eight solid-colored head blocks, and a
 * switch between a neutral and a tilted breast pose. standardHorns sends every block through the
 * private block factory, which fills a HeadDecorationData and packs the three color channels into
 * one RGB int. breastPosition writes straight into the caller's BreastData and keeps no state of
 * its own.
 */
package pro.lordara.lovsplayer.npc;

import java.util.ArrayList;
import java.util.List;

public final class AppearancePresets {
    private AppearancePresets() {
    }

    /** Horn silhouette built from mirrored solid-colored blocks. */
    public static List<HeadDecorationData> standardHorns() {
        List<HeadDecorationData> parts = new ArrayList<>();
        // Blocks come in left/right pairs with x, yaw and roll sign-flipped. Later pairs sit
        // higher (y from -4.25 down to -7.25) and get smaller toward the tip.
        parts.add(block(-2.63f, -4.25f, -4.38f, 2.18f, 2.03f, 2.03f,
                -85.08f, -10.55f, -92.11f, 0, 101, 24, 70));
        parts.add(block(2.63f, -4.25f, -4.38f, 2.18f, 2.03f, 2.03f,
                -85.08f, 10.55f, 92.11f, 0, 101, 24, 70));
        parts.add(block(-2.50f, -4.75f, -5.13f, 1.47f, 2.09f, 1.62f,
                -156.80f, -9.84f, 2.81f, 8, 101, 24, 70));
        parts.add(block(2.50f, -4.75f, -5.13f, 1.47f, 2.09f, 1.62f,
                -156.80f, 9.84f, -2.81f, 8, 101, 24, 70));
        parts.add(block(-2.25f, -6.13f, -5.38f, 1.31f, 1.44f, 1.12f,
                1.41f, -104.06f, 3.52f, 8, 140, 20, 69));
        parts.add(block(2.25f, -6.13f, -5.38f, 1.31f, 1.44f, 1.12f,
                1.41f, 104.06f, -3.52f, 8, 140, 20, 69));
        parts.add(block(-2.13f, -7.25f, -5.13f, 0.63f, 1.16f, 0.97f,
                -8.44f, -14.77f, 15.47f, 8, 182, 10, 51));
        parts.add(block(2.13f, -7.25f, -5.13f, 0.63f, 1.16f, 0.97f,
                -8.44f, 14.77f, -15.47f, 8, 182, 10, 51));
        return parts;
    }

    /**
     * Only u varies per block; v is always 8 and every block is marked solid-colored, so the color
     * comes from rgb.
     */
    private static HeadDecorationData block(
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth,
            float pitch,
            float yaw,
            float roll,
            int u,
            int red,
            int green,
            int blue
    ) {
        HeadDecorationData d = new HeadDecorationData();
        d.x = x;
        d.y = y;
        d.z = z;
        d.width = width;
        d.height = height;
        d.depth = depth;
        d.pitch = pitch;
        d.yaw = yaw;
        d.roll = roll;
        d.u = u;
        d.v = 8;
        d.solidColor = true;
        // Packs the channels as 0xRRGGBB, so (101, 24, 70) becomes 0x651846; a channel above 255
        // would spill into the next byte.
        d.rgb = red << 16 | green << 8 | blue;
        return d;
    }

    /**
     * All seven fields are written in both branches, so calling with false fully undoes an earlier
     * call with true.
     */
    public static void breastPosition(BreastData b, boolean second) {
        // The first position is the neutral origin; the second applies a fixed tilt.
        b.leftPitch = second ? -7.03f : 0.0f;
        b.leftYaw = second ? -6.33f : 0.0f;
        b.leftRoll = second ? -9.14f : 0.0f;
        b.rightPitch = second ? -9.14f : 0.0f;
        b.rightYaw = second ? 3.52f : 0.0f;
        b.rightRoll = second ? 4.22f : 0.0f;
        b.separation = second ? -0.39f : 0.0f;
    }

}
