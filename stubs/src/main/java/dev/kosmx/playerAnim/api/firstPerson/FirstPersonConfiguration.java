// Replacement for the player-animation library: only what lovsplayer calls.
package dev.kosmx.playerAnim.api.firstPerson;

/** What a THIRD_PERSON_MODEL first-person view shows; chained setters (nothing reads the flags back). */
public class FirstPersonConfiguration {
    public FirstPersonConfiguration setShowRightArm(boolean show) { return this; }
    public FirstPersonConfiguration setShowLeftArm(boolean show) { return this; }
    public FirstPersonConfiguration setShowRightItem(boolean show) { return this; }
    public FirstPersonConfiguration setShowLeftItem(boolean show) { return this; }
}
