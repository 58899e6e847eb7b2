// Stand-in for Minecraft's EditBox (not the real class): a text field with value, cursor, filter and responder; drawing does nothing.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget implements Renderable {
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private int cursorPos;
    private int highlightPos;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /**
     * Empty in this stub; Minecraft's tick advances the counter that makes the cursor blink.
     */
    public void m_94120_() {
    }

    public void m_94144_(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        m_94196_(value.length());
        m_94208_(cursorPos);
        changed();
    }

    public String m_94155_() {
        return value;
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94196_(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
        highlightPos = cursorPos;
    }

    public void m_94208_(int position) {
        highlightPos = Math.max(0, Math.min(value.length(), position));
    }

    /** Replaces the selection with text, as typing does. */
    public void m_94164_(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String insert = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String next = value.substring(0, start) + insert + value.substring(end);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        m_94196_(start + insert.length());
        changed();
    }

    private void deleteChars(int amount) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            m_94164_("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + amount));
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start == end) {
            return;
        }
        String next = value.substring(0, start) + value.substring(end);
        if (filter.test(next)) {
            value = next;
            m_94196_(start);
            changed();
        }
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && editable;
    }

    /**
     * Handles only delete, arrows, Home, End and Ctrl+A; unlike Minecraft there is no clipboard
     * copy, cut or paste, no Shift selection and no word-wise movement.
     */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (key) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> m_94196_(cursorPos + 1);
            case 263 -> m_94196_(cursorPos - 1);
            case 268 -> m_94196_(0);
            case 269 -> m_94196_(value.length());
            default -> {
                if (key == 65 && (modifiers & 2) != 0) {
                    m_94196_(value.length());
                    m_94208_(0);
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (!canConsumeInput() || character < ' ' || character == 127 || character == '§') {
            return false;
        }
        m_94164_(Character.toString(character));
        return true;
    }

    /**
     * A click inside always puts the cursor at the end, where Minecraft places it at the clicked
     * character.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_) {
            return false;
        }
        boolean inside = mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_
                && mouseY >= m_252907_() && mouseY < m_252907_() + f_93619_;
        m_93692_(inside);
        if (inside && button == 0) {
            m_94196_(value.length());
            return true;
        }
        return false;
    }

    /**
     * Draws nothing here (no box, text, cursor or hint), unlike Minecraft.
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}
