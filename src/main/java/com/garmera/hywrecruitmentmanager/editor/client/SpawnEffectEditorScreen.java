/*
 * Provides an editor for a draft list of spawn effects, either for a mount or for a unit, keyed by
 * mob-effect registry id. The draft is built from the initial list and changed by searching the
 * registered effects, picking one from the scrolling rows and pressing Add / Update or Remove.
 * Reset and Undo go through a DraftUndo that is told about the screen on every rebuild and
 * refresh. Only Done hands a copy of the draft to the save callback; Cancel and closing return to
 * the parent without saving.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.SpawnEffect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

public final class SpawnEffectEditorScreen extends Screen {
    private final Screen parent;
    private final Consumer<List<SpawnEffect>> save;
    /**
     * The key is the effect id, so each effect appears at most once. If the initial list repeats
     * an id, the later entry wins. Updating an existing key keeps its first position, so Done
     * saves effects in the order they were first added.
     */
    private final Map<String, SpawnEffect> values = new LinkedHashMap<>();
    private final List<MobEffect> choices;
    private List<MobEffect> filtered = List.of();
    private final List<Button> rows = new ArrayList<>();
    private EditBox level;
    private EditBox seconds;
    private Button durationMode;
    private String query = "";
    private String selected;
    private String message = "Choose an effect, set values, then Add / Update.";
    private int offset;
    private boolean infinite;
    private final DraftUndo undo = new DraftUndo("values", "infinite");

    public SpawnEffectEditorScreen(Screen parent, boolean mount, List<SpawnEffect> initial,
                                   Consumer<List<SpawnEffect>> save) {
        super(Component.m_237113_(mount ? "Mount Spawn Effects" : "Unit Spawn Effects"));
        this.parent = parent;
        this.save = save;
        initial.forEach(value -> this.values.put(value.effect(), value));
        // The choices are sorted by display name, which keeps the row order stable while the
        // search filter changes.
        this.choices = ForgeRegistries.MOB_EFFECTS.getValues().stream()
                .sorted(Comparator.comparing(effect -> effect.m_19482_().getString()))
                .toList();
    }

    @Override protected void m_7856_() {
        undo.observe(this);
        rows.clear();
        EditBox search = m_142416_(new EditBox(f_96547_, 12, 31, f_96543_ - 24, 20,
                Component.m_237113_("Search effects")));
        search.m_94144_(query);
        search.m_94151_(text -> {
            query = text;
            offset = 0;
            refresh();
        });
        // Fits as many 23-pixel rows as the height allows, with at least one. For example, a
        // height of 300 gives (300-176)/23 = 5 rows, and a height of 150 gives -1, which is
        // clamped to 1.
        int count = Math.max(1, (f_96544_ - 176) / 23);
        for (int i = 0; i < count; i++) {
            int row = i;
            rows.add(m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
                // Rows map to filtered entries through the scroll offset. Hidden rows past the end
                // of the list do nothing when clicked.
                int index = offset + row;
                if (index >= filtered.size()) return;
                selected = ForgeRegistries.MOB_EFFECTS.getKey(filtered.get(index)).toString();
                SpawnEffect effect = values.get(selected);
                // Loads the stored values for the chosen effect, or the defaults of level 1 and 60
                // seconds for an effect not yet in the draft.
                level.m_94144_(effect == null ? "1" : Integer.toString(effect.level()));
                seconds.m_94144_(effect == null ? "60" : Integer.toString(effect.durationSeconds()));
                infinite = effect != null && effect.infinite();
                refresh();
            }).m_252987_(35, 57 + i * 23, f_96543_ - 59, 20).m_253136_()));
        }
        m_142416_(new DragScrollBar(f_96543_ - 20, 57, count * 23,
                () -> filtered.size(), () -> rows.size(), () -> offset, value -> {
                    offset = value;
                    refresh();
                }));
        int y = f_96544_ - 108;
        level = m_142416_(new EditBox(f_96547_, 51, y, 42, 20, Component.m_237113_("Effect level")));
        level.m_94199_(3);
        level.m_94144_("1");
        seconds = m_142416_(new EditBox(f_96547_, 153, y, 76, 20,
                Component.m_237113_("Duration in seconds")));
        // With at most nine characters, any digit string stays within int range, so parseInt can
        // fail only on non-numeric text.
        seconds.m_94199_(9);
        seconds.m_94144_("60");
        durationMode = m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            infinite = !infinite;
            refresh();
        }).m_252987_(235, y, Math.max(65, f_96543_ - 247), 20).m_253136_());
        durationMode.m_257544_(Tooltip.m_257550_(Component.m_237113_("Infinite effects do not expire. Finite effects count down while the mob is loaded. Instant effects use their normal behavior.")));
        m_142416_(Button.m_253074_(Component.m_237113_("Add / Update"), button -> {
            try {
                if (selected == null) throw new IllegalArgumentException("Select an effect first.");
                SpawnEffect entry = new SpawnEffect(selected, Integer.parseInt(level.m_94155_()),
                        Integer.parseInt(seconds.m_94155_()), infinite);
                // Only new effects count toward the limit of 64, so an effect already in the draft
                // can still be updated when the limit is reached.
                if (!values.containsKey(selected) && values.size() >= 64)
                    throw new IllegalArgumentException("Select at most 64 different effects.");
                values.put(selected, entry);
                message = "Effect saved to this draft.";
                refresh();
            } catch (RuntimeException invalid) {
                // Any RuntimeException, including one thrown while building the SpawnEffect, is
                // shown as the message instead of changing the draft.
                message = invalid instanceof NumberFormatException
                        ? "Enter whole numbers for level and seconds." : invalid.getMessage();
            }
        }).m_252987_(12, f_96544_ - 82, 112, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Remove"), button -> {
            if (selected != null) values.remove(selected);
            refresh();
        }).m_252987_(130, f_96544_ - 82, 72, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> {
            // The callback receives a copy of the draft taken at the moment of the click, and the
            // screen then returns to its parent.
            save.accept(List.copyOf(values.values()));
            m_7379_();
        }).m_252987_(12, f_96544_ - 28, 70, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Reset"), button -> {
            // The clear is wrapped in undo.edit, so Reset can be reversed with Undo.
            undo.edit(this, () -> {
                values.clear();
                infinite = false;
                level.m_94144_("1");
                seconds.m_94144_("60");
                message = "Default empty spawn effects restored. Done applies this draft.";
            });
            refresh();
        })
                .m_252987_(f_96543_ / 2 - 35, f_96544_ - 28, 70, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Undo"), button -> {
            if (undo.undo(this)) {
                message = "Previous effects restored.";
                // Rebuilding the screen runs init again, so the rows and the selected effect's
                // fields are reloaded from the restored draft.
                m_232761_();
            }
        }).m_252987_(90, f_96544_ - 28, 60, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
                .m_252987_(f_96543_ - 82, f_96544_ - 28, 70, 20).m_253136_());
        // A rebuild creates new edit boxes with default text, so the selected effect's saved level
        // and seconds are copied back in.
        if (selected != null && values.containsKey(selected)) {
            SpawnEffect value = values.get(selected);
            level.m_94144_(Integer.toString(value.level()));
            seconds.m_94144_(Integer.toString(value.durationSeconds()));
        }
        refresh();
        m_264313_(search);
    }

    /**
     * The filter matches the lowercased search text against the display name and the registry id
     * together. The offset is then clamped so the last page stays full: with 30 matches and 5 rows
     * it stays in 0..25, and with 3 matches it is 0. Each visible row shows a "> " marker when
     * selected, followed by level and duration when the effect is in the draft.
     */
    private void refresh() {
        undo.observe(this);
        String needle = query.toLowerCase(Locale.ROOT);
        filtered = choices.stream().filter(candidate -> (candidate.m_19482_().getString()
                + " " + ForgeRegistries.MOB_EFFECTS.getKey(candidate)).toLowerCase(Locale.ROOT).contains(needle)).toList();
        offset = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - rows.size())));
        for (int i = 0; i < rows.size(); i++) {
            Button row = rows.get(i);
            int index = offset + i;
            row.f_93624_ = index < filtered.size();
            if (row.f_93624_) {
                MobEffect effect = filtered.get(index);
                String id = ForgeRegistries.MOB_EFFECTS.getKey(effect).toString();
                SpawnEffect value = values.get(id);
                String detail = value == null ? "" : "  |  " + value.level()
                        + "  |  " + (value.infinite() ? "Infinite" : value.durationSeconds() + " s");
                row.m_93666_(Component.m_237113_((id.equals(selected) ? "> " : "") + effect.m_19482_().getString() + detail));
                row.m_257544_(Tooltip.m_257550_(Component.m_237113_(id + "\nLevel 1–256. Applied once at spawn; normal mob immunities still apply.")));
            }
        }
        // The duration button and seconds box are created after the search box in init, so refresh
        // tolerates them being unset. The seconds box can only be edited in timed mode.
        if (durationMode != null) durationMode.m_93666_(Component.m_237113_(infinite ? "Infinite" : "Timed"));
        if (seconds != null) seconds.m_94186_(!infinite);
    }

    /**
     * Over the list area each wheel notch moves one row whatever its size, and refresh clamps the
     * result to the valid range.
     */
    @Override public boolean m_6050_(double x, double y, double delta) {
        if (y >= 57 && y < f_96544_ - 115) {
            offset += delta > 0 ? -1 : 1;
            refresh();
            return true;
        }
        return super.m_6050_(x, y, delta);
    }

    @Override public void m_86600_() {
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof EditBox edit) edit.m_94120_();
            else if (child instanceof Button button && button.m_6035_().getString().equals("Undo")) button.f_93623_ = undo.available();
        }
    }

    /**
     * Cancel and closing both come here and leave the draft unsaved.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 11, 0xFFE5BC);
        graphics.m_280488_(f_96547_, "Level", 12, f_96544_ - 102, 0xD6DCE5);
        graphics.m_280488_(f_96547_, "Seconds", 103, f_96544_ - 102, 0xD6DCE5);
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(message, f_96543_ - 24),
                12, f_96544_ - 55, 0xC4CBD3);
        graphics.m_280488_(f_96547_, values.size() + " / 64 effects", 12, f_96544_ - 42, 0xC4CBD3);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The icons are drawn after the widgets so they appear on top of the row buttons, and only
        // for rows that have a filtered entry.
        for (int i = 0; i < rows.size() && offset + i < filtered.size(); i++) {
            graphics.m_280159_(12, 59 + i * 23, 0, 18, 18, f_96541_.m_91306_().m_118732_(filtered.get(offset + i)));
        }
    }
}
