/*
 * Holds one shared reaction body rig, created once when the class loads.
 */
package pro.lordara.lovsplayer;

import pro.lordara.lovsplayer.npc.BodyData;

public final class TouchProfile {

    public static final BodyData DATA = Appearance.reactionRig();

    private TouchProfile() {
    }
}
