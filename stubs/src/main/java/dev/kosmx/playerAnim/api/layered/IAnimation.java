// Replacement for the player-animation library: only what lovsplayer calls.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** One animation layer: asked each frame whether it is active, then for its bone transforms. */
public interface IAnimation {
    boolean isActive();

    void setupAnim(float partial);

    /** Returns the bone's transform of the given type, starting from what lower layers gave. */
    Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f base);

    default FirstPersonMode getFirstPersonMode(float partial) {
        return FirstPersonMode.NONE;
    }

    default FirstPersonConfiguration getFirstPersonConfiguration(float partial) {
        return new FirstPersonConfiguration();
    }
}
