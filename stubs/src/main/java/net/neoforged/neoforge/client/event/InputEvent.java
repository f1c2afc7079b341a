// Stand-in for NeoForge's InputEvent: only what lovsplayer calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public abstract static class MouseButton extends InputEvent {
        private final int button, action;

        /**
         * Discards the modifiers, which NeoForge's event exposes through getModifiers.
         */
        protected MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
        }

        public int getButton() { return button; }
        public int getAction() { return action; }

        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action, int modifiers) { super(button, action, modifiers); }
        }

        public static class Post extends MouseButton {
            public Post(int button, int action, int modifiers) { super(button, action, modifiers); }
        }
    }

    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        /**
         * Keeps only the vertical delta and drops the horizontal delta and mouse position that
         * NeoForge's event exposes.
         */
        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY, double mouseX, double mouseY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }

    /** Posted by the host after each key press or release (the project does not listen to it). */
    public static class Key extends InputEvent {
        /**
         * Ignores every argument, while NeoForge's event exposes the key, scan code, action and
         * modifiers.
         */
        public Key(int key, int scanCode, int action, int modifiers) {
        }
    }
}
