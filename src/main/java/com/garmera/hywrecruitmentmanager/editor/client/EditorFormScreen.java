/*
 * Shared base for the editor's scrolling forms. A subclass adds rows in buildRows through the row
 * helpers below, and each row keeps a callback that creates its controls at a given y. rebuild
 * clears everything and regenerates every row from the current draft. It then places only the rows
 * inside the window set by offset and shown, and adds the scrollbar and footer buttons. Button
 * clicks other than Undo, and edit-box changes, run through DraftUndo.edit. Scrolling by wheel or
 * scrollbar only changes offset and calls rebuild again. Rendering reuses the same row grid to
 * draw labels, icons and hover help.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;

/**
 * Shared form layout: labelled rows with hover help, scrolling by mouse wheel or a draggable
 * scrollbar, optional mob effect icons beside labels, and a footer with apply, back, undo and reset.
 */
abstract class EditorFormScreen extends Screen {
    /**
     * Row slot i in the window sits at ROW_TOP + i * ROW_HEIGHT. Widget placement, the label
     * drawing and the hover hit test all rely on this same grid.
     */
    private static final int ROW_TOP = 56;
    private static final int ROW_HEIGHT = 25;

    protected final Screen parent;
    protected String message = "";
    protected boolean error;
    /**
     * rows holds every row from the last buildRows, and visible holds only the slice that has
     * widgets. Render indexes visible by mouse position.
     */
    private final List<FormRow> rows = new ArrayList<>();
    private final List<FormRow> visible = new ArrayList<>();
    /**
     * offset is the index in rows of the first visible row, and shown is the number of row slots
     * that fit on screen.
     */
    private int offset, shown;
    private DragScrollBar scrollbar;
    private final DraftUndo undo = new DraftUndo();
    private Button undoButton;

    protected EditorFormScreen(Screen parent, String title) {
        super(Component.m_237113_(title));
        this.parent = parent;
    }

    protected String subtitle() {
        return "Scroll for all settings. Hover labels for details.";
    }

    @Override
    protected final void m_7856_() {
        rebuild();
    }

    /**
     * A row's controls capture their values when they are built, so every setter, scroll, undo and
     * reset must end with a rebuild for labels like On or Off to show the new state.
     */
    protected final void rebuild() {
        undo.observe(this);
        m_169413_();
        rows.clear();
        visible.clear();
        buildRows();
        // 73 pixels stay free below the rows for the message, counter and footer. For example,
        // f_96544_ = 240 gives (240 - 56 - 73) / 25 = 4 slots, and the minimum is one slot.
        shown = Math.max(1, (this.f_96544_ - ROW_TOP - 73) / ROW_HEIGHT);
        // Clamps offset to 0..rows.size() - shown. With 10 rows and 4 slots the largest offset is
        // 6, and if the form shrinks to 3 rows it drops to 0.
        offset = Math.max(0, Math.min(offset, Math.max(0, rows.size() - shown)));
        // Only rows inside the window run their widget callback, so rows scrolled out of view have
        // no controls at all.
        for (int i = offset; i < Math.min(rows.size(), offset + shown); i++) {
            FormRow row = rows.get(i);
            visible.add(row);
            row.widget.accept(ROW_TOP + ((i - offset) * ROW_HEIGHT));
        }
        // The scrollbar is replaced only when its x or height no longer match what this layout
        // would build. Its suppliers read rows, shown and offset live, so a reused bar stays
        // current.
        if (scrollbar == null || scrollbar.m_252754_() != f_96543_ - 17 || scrollbar.m_93694_() != shown * ROW_HEIGHT) {
            scrollbar = new DragScrollBar(f_96543_ - 17, ROW_TOP, shown * ROW_HEIGHT, () -> rows.size(), () -> shown, () -> offset, next -> {
                // This skips the rebuild when the bar reports the offset it already has.
                if (next != offset) {
                    offset = next;
                    rebuild();
                }
            });
        }
        // The scrollbar must be re-added on every pass because the widgets were cleared above.
        m_142416_(scrollbar);
        // footerWidth is clamped to 40..70. For example, width 320 gives (320 - 42) / 4 = 69 and
        // footerStep 74, so Undo sits at x 86, Reset at x 160 and the right-hand button at x 239.
        int footerWidth = Math.min(70, Math.max(40, (f_96543_ - 42) / 4));
        int footerStep = (f_96543_ - 24) / 4;
        button(swapFooterActions() ? "Apply" : "Back", 12, f_96544_ - 28, footerWidth, swapFooterActions() ? this::apply : this::m_7379_);
        if (hasReset()) {
            // This button is labelled "Undo", so button() runs its action directly instead of
            // wrapping it in undo.edit.
            undoButton = button("Undo", 12 + footerStep, f_96544_ - 28, footerWidth, () -> {
                if (undo.undo(this)) {
                    message = "Previous draft settings restored.";
                    error = false;
                    rebuild();
                }
            });
            undoButton.f_93623_ = undo.available();
            // Reset goes through undo.edit like other buttons, so it can be undone, and it returns
            // the view to the first row.
            button("Reset", 12 + footerStep * 2, f_96544_ - 28, footerWidth, () -> {
                reset();
                message = "Defaults restored in this draft.";
                error = false;
                offset = 0;
                rebuild();
            });
        }
        button(swapFooterActions() ? "Back" : "Apply", f_96543_ - 12 - footerWidth, f_96544_ - 28, footerWidth, swapFooterActions() ? this::m_7379_ : this::apply);
    }

    /**
     * For example, width 400 gives controls at x 160 with width 400 - 160 - 28 = 212; narrow
     * screens keep x at 115 and width at least 40.
     */
    protected final int controlX() {
        return Math.max(115, f_96543_ * 2 / 5);
    }

    protected final int controlWidth() {
        return Math.max(40, f_96543_ - controlX() - 28);
    }

    /**
     * Any button whose text equals "Undo" runs its action directly. Every other button runs its
     * action inside undo.edit, so the text label decides which path a click takes.
     */
    protected final Button button(String text, int x, int y, int width, Runnable action) {
        return m_142416_(Button.m_253074_(Component.m_237113_(text), button -> {
            if (text.equals("Undo")) {
                action.run();
            } else {
                undo.edit(this, action);
            }
        })
                .m_252987_(x, y, width, 20)
                .m_253136_());
    }

    protected final void action(String label, String value, String tooltip, Runnable action) {
        action(label, value, tooltip, null, action);
    }

    protected final void action(String label, String value, String tooltip, MobEffect icon, Runnable action) {
        // The value text is cut to 12 pixels less than the control width so it fits inside the
        // button.
        rows.add(new FormRow(label, tooltip, icon, rowY -> button(f_96547_.m_92834_(value, controlWidth() - 12), controlX(), rowY, controlWidth(), action)
                .m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip)))));
    }

    /**
     * The choose button is 24 pixels narrower than the control, leaving a 2 pixel gap before the
     * 22 pixel clear button at the right end.
     */
    protected final void selection(String label, String value, String tooltip, Runnable choose, Runnable clear) {
        rows.add(new FormRow(label, tooltip, null, rowY -> {
            button(f_96547_.m_92834_(value, controlWidth() - 36), controlX(), rowY, controlWidth() - 24, choose)
                    .m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip)));
            button("×", controlX() + controlWidth() - 22, rowY, 22, () -> {
                clear.run();
                rebuild();
            }).m_257544_(Tooltip.m_257550_(Component.m_237113_("Clear this selection")));
        }));
    }

    protected final void feature(String label, boolean enabled, String help, Consumer<Boolean> setter,
            Runnable settings, Runnable preview) {
        rows.add(new FormRow(label, help, null, rowY -> {
            // The toggle takes a fifth of the width, at least 28. The rest is split between
            // Settings and Preview with 2 pixel gaps, and Preview takes the remainder. For
            // example, width 212 gives 42, 83 and 83.
            int x = controlX(), width = controlWidth(), toggleWidth = Math.max(28, width / 5);
            int sideWidth = (width - toggleWidth - 4) / 2;
            button(enabled ? "On" : "Off", x, rowY, toggleWidth, () -> {
                // This flips the value captured at build time, which is why a rebuild must follow.
                setter.accept(!enabled);
                rebuild();
            }).m_257544_(Tooltip.m_257550_(Component.m_237113_("Enable or disable this feature without clearing its settings.")));
            button("Settings", x + toggleWidth + 2, rowY, sideWidth, settings).m_257544_(Tooltip.m_257550_(Component.m_237113_(help)));
            button("Preview", x + toggleWidth + sideWidth + 4, rowY, width - toggleWidth - sideWidth - 4, preview)
                    .m_257544_(Tooltip.m_257550_(Component.m_237113_("Preview only this feature using the current draft.")));
        }));
    }

    protected final void toggle(String label, boolean value, String help, Consumer<Boolean> setter) {
        action(label, value ? "On" : "Off", help, () -> {
            setter.accept(!value);
            rebuild();
        });
    }

    protected final void field(String label, String value, String tooltip, Consumer<String> setter) {
        // Defaults to a 32 character limit and an editable box.
        field(label, value, tooltip, 32, true, setter);
    }

    protected final void field(String label, String value, String tooltip, int max, boolean active, Consumer<String> setter) {
        rows.add(new FormRow(label, tooltip, null, rowY -> {
            EditBox box = m_142416_(new EditBox(f_96547_, controlX(), rowY, controlWidth(), 20, Component.m_237113_(label)));
            box.m_94199_(max);
            box.m_94144_(value);
            // Every text change is passed to the setter inside undo.edit, one call per change.
            box.m_94151_(next -> undo.edit(this, () -> setter.accept(next)));
            box.m_94186_(active);
            box.m_257544_(Tooltip.m_257550_(Component.m_237113_(tooltip)));
        }));
    }

    /**
     * error makes render draw the message in red. A NumberFormatException gets a fixed hint, and
     * any other exception shows its own message or a generic fallback when that is null.
     */
    protected final void fail(RuntimeException exception) {
        error = true;
        message = exception instanceof NumberFormatException
                ? "Enter valid numbers. Counts and ticks must be whole numbers."
                : exception.getMessage() == null ? "These settings are invalid." : exception.getMessage();
    }

    protected abstract void buildRows();

    protected abstract void apply();

    protected abstract void reset();

    protected boolean hasReset() {
        return true;
    }

    /** When true, Apply sits at the left end of the footer and Back at the right end. */
    protected boolean swapFooterActions() {
        return true;
    }

    @Override
    public final void m_86600_() {
        // Every edit box on the screen is ticked here.
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof EditBox input) {
                input.m_94120_();
            }
        }
        // undo.available() can change without a rebuild, so the Undo button's f_93623_ is
        // refreshed every tick.
        if (undoButton != null) {
            undoButton.f_93623_ = undo.available();
        }
    }

    @Override
    public final boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel works only over the band from ROW_TOP to 68 pixels above the bottom. Each
        // notch moves one row (positive delta moves up), and the event is consumed even when
        // already at a limit.
        if (mouseY >= ROW_TOP && mouseY < f_96544_ - 68) {
            int next = Math.max(0, Math.min(Math.max(0, rows.size() - shown), offset + (delta > 0.0d ? -1 : 1)));
            if (next != offset) {
                offset = next;
                rebuild();
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public final boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 11, 0xFFE5BC);
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(subtitle(), f_96543_ - 24), 12, 34, 0xB6C9D5, false);
        // The dark frame covers all slots, even when fewer rows are visible.
        int frameBottom = ROW_TOP + shown * ROW_HEIGHT;
        graphics.m_280509_(7, ROW_TOP - 4, f_96543_ - 7, frameBottom, 0xCF171D25);
        for (int i = 0; i < visible.size(); i++) {
            FormRow row = visible.get(i);
            int rowY = ROW_TOP + i * ROW_HEIGHT;
            // An icon takes 23 pixels (18 for the icon, 5 for the gap), and the label is shortened
            // by the same amount so it stays clear of the controls.
            int iconOffset = row.icon == null ? 0 : 23;
            if (row.icon != null) {
                graphics.m_280159_(12, rowY + 1, 0, 18, 18,
                        f_96541_.m_91306_().m_118732_(row.icon));
            }
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(row.label, controlX() - 12 - iconOffset - 8), 12 + iconOffset, rowY + 6,
                    0xD6DCE5, false);
        }
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(message, f_96543_ - 24), 12, f_96544_ - 57,
                error ? 0xFF9B8C : 0xB6C9D5, false);
        // The counter appears only when rows overflow. For example, offset 6, 4 slots and 10 rows
        // show "7–10 / 10".
        if (rows.size() > shown) {
            graphics.m_280056_(f_96547_, (offset + 1) + "–" + Math.min(rows.size(), offset + shown) + " / " + rows.size(),
                    12, f_96544_ - 43, 0x879BAD, false);
        }
        // Widgets are drawn after the labels and before the help tooltip, so the tooltip stays on
        // top.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Help shows only over the label column. The y check is bounded by visible.size(), so the
        // index is always valid; for example, mouseY 90 gives (90 - 56) / 25 = 1, the second
        // visible row.
        if (mouseX >= 8 && mouseX < controlX() - 4 && mouseY >= ROW_TOP && mouseY < ROW_TOP + visible.size() * ROW_HEIGHT) {
            FormRow row = visible.get((mouseY - ROW_TOP) / ROW_HEIGHT);
            graphics.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(row.help), Math.max(160, f_96543_ / 2)), mouseX, mouseY);
        }
    }

    /**
     * widget receives the row's y and adds that row's controls at it.
     */
    private record FormRow(String label, String help, MobEffect icon, Consumer<Integer> widget) {}
}
