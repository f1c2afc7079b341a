// Replacement for the player-animation library: only what lovsplayer calls.
package dev.kosmx.playerAnim.api.firstPerson;

/** How a layer wants the first-person view drawn; NONE leaves it to lower layers (or vanilla). */
public enum FirstPersonMode {
    NONE, THIRD_PERSON_MODEL;

    private static boolean firstPersonPass;

    /** True while the renderer draws the camera's own player in first person. */
    public static boolean isFirstPersonPass() {
        return firstPersonPass;
    }

    public static void setFirstPersonPass(boolean pass) {
        firstPersonPass = pass;
    }
}
