// Replacement for the player-animation library: only what lovsplayer calls.
package dev.kosmx.playerAnim.api;

/** Which part of a bone's transform a layer is asked for. */
public enum TransformType {
}
