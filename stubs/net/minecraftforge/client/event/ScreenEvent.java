// Stand-in for Forge's ScreenEvent (not the real class): events about a screen; Init.Post lets mods add widgets.
package net.minecraftforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    private final Screen screen;

    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public static class Init extends ScreenEvent {
        private final List<GuiEventListener> listeners;
        private final Consumer<GuiEventListener> add;
        private final Consumer<GuiEventListener> remove;

        public Init(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> add,
                Consumer<GuiEventListener> remove) {
            super(screen);
            this.listeners = listeners;
            this.add = add;
            this.remove = remove;
        }

        public List<GuiEventListener> getListenersList() {
            // Returns a snapshot, so later adds and removes don't show in it. Forge returns an
            // unmodifiable view of the live list.
            return List.copyOf(listeners);
        }

        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        public void removeListener(GuiEventListener listener) {
            remove.accept(listener);
        }

        // Posted after the screen made its own widgets.
        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> add,
                    Consumer<GuiEventListener> remove) {
                super(screen, listeners, add, remove);
            }
        }
    }
}
