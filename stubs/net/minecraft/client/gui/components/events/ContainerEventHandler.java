// Stand-in for Minecraft's ContainerEventHandler (not the real class): routes input to children and the focused child.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> m_6702_();

    boolean m_7282_();

    void m_7897_(boolean dragging);

    GuiEventListener m_7222_();

    void m_7522_(GuiEventListener focused);

    default Optional<GuiEventListener> m_94729_(double mouseX, double mouseY) {
        for (GuiEventListener child : m_6702_()) {
            if (child.m_5953_(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        // Walks a copy of the children, unlike Minecraft, which walks the live list; List.copyOf
        // also throws on a null child.
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) {
                    m_7897_(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        return m_94729_(mouseX, mouseY).filter(child -> child.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    @Override
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        GuiEventListener focused = m_7222_();
        return focused != null && m_7282_() && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return m_94729_(mouseX, mouseY).filter(child -> child.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    @Override
    default boolean m_7933_(int key, int scanCode, int modifiers) {
        GuiEventListener focused = m_7222_();
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }

    @Override
    default boolean m_7920_(int key, int scanCode, int modifiers) {
        GuiEventListener focused = m_7222_();
        return focused != null && focused.m_7920_(key, scanCode, modifiers);
    }

    @Override
    default boolean m_5534_(char character, int modifiers) {
        GuiEventListener focused = m_7222_();
        return focused != null && focused.m_5534_(character, modifiers);
    }

    @Override
    default void m_93692_(boolean focused) {
    }

    @Override
    default boolean m_93696_() {
        return m_7222_() != null;
    }
}
