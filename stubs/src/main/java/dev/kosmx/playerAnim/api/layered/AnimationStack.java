// Replacement for the player-animation library: only what lovsplayer calls.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;

/**
 * A player's layers by priority. Transforms pass through the active layers from low to high
 * priority; the first-person mode and configuration come from the highest active layer that names
 * a mode other than NONE.
 */
public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {
    }

    private final List<Layer> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Layer(priority, layer));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    @Override
    public boolean isActive() {
        for (Layer l : layers) if (l.animation().isActive()) return true;
        return false;
    }

    @Override
    public void setupAnim(float partial) {
        for (Layer l : layers) if (l.animation().isActive()) l.animation().setupAnim(partial);
    }

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f base) {
        for (Layer l : layers) {
            if (l.animation().isActive()) base = l.animation().get3DTransform(bone, type, partial, base);
        }
        return base;
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float partial) {
        IAnimation top = top(partial);
        return top == null ? FirstPersonMode.NONE : top.getFirstPersonMode(partial);
    }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float partial) {
        IAnimation top = top(partial);
        return top == null ? new FirstPersonConfiguration() : top.getFirstPersonConfiguration(partial);
    }

    private IAnimation top(float partial) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            IAnimation a = layers.get(i).animation();
            if (a.isActive() && a.getFirstPersonMode(partial) != FirstPersonMode.NONE) return a;
        }
        return null;
    }
}
