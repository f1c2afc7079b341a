// Replacement for the player-animation library: only what lovsplayer calls.
package dev.kosmx.playerAnim.core.util;

/** Immutable float triple a layer receives and returns for a bone. */
public record Vec3f(float x, float y, float z) {
}
