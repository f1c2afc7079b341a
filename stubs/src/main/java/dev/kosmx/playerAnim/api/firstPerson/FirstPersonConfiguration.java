// Replacement for the player-animation library: only what lovsplayer calls.
package dev.kosmx.playerAnim.api.firstPerson;

/** What a THIRD_PERSON_MODEL first-person view shows; plain flags with chained setters. */
public class FirstPersonConfiguration {
    private boolean showRightArm, showLeftArm, showRightItem = true, showLeftItem = true;

    public FirstPersonConfiguration setShowRightArm(boolean show) { showRightArm = show; return this; }
    public FirstPersonConfiguration setShowLeftArm(boolean show) { showLeftArm = show; return this; }
    public FirstPersonConfiguration setShowRightItem(boolean show) { showRightItem = show; return this; }
    public FirstPersonConfiguration setShowLeftItem(boolean show) { showLeftItem = show; return this; }

    public boolean isShowRightArm() { return showRightArm; }
    public boolean isShowLeftArm() { return showLeftArm; }
    public boolean isShowRightItem() { return showRightItem; }
    public boolean isShowLeftItem() { return showLeftItem; }
}
