/*
 * Edits the enchantment levels for one equipment item. The constructor copies the incoming levels
 * and fixes the list of enchantments EquipmentEnchantments.supports accepts for the item, sorted
 * by their level 1 name. Layout builds a search box, a fixed set of row buttons, a scrollbar and a
 * level box. refresh relabels those buttons from the filtered list and offset. Apply validates the
 * level, tries it on a copy of the item and only then commits it to values. Done passes an
 * immutable copy to save, while Cancel leaves without calling it.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.runtime.EquipmentEnchantments;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;

/** Searchable list of all enchantments valid for the selected equipment item. Levels use the
 * editor-enforced 0–255 range and are tried on a copy of the item before they are accepted. */
public final class EnchantmentEditorScreen extends Screen {
    private final Screen parent;
    private final ItemStack item;
    /**
     * Levels are keyed by enchantment registry id; ids without an entry count as level 0.
     */
    private final Map<String, Integer> values = new LinkedHashMap<>();
    private final Consumer<Map<String, Integer>> save;
    private final List<Enchantment> choices;
    /**
     * query and message are fields so they survive a re-layout.
     */
    private String query = "", message = "Level 0 removes an enchantment. Levels 1–255 are supported.";
    private List<Enchantment> filtered = List.of();
    private final List<Button> rows = new ArrayList<>();
    private int offset;
    /**
     * Registry id of the chosen enchantment; it stays null until a row is clicked.
     */
    private String selected;
    private EditBox level;

    public EnchantmentEditorScreen(Screen parent, String itemId, Map<String, Integer> values,
            Consumer<Map<String, Integer>> save) {
        super(Component.m_237113_("Equipment Enchantments"));
        this.parent = parent;
        this.item = ItemIconGrid.stack(itemId);
        this.values.putAll(values);
        this.save = save;
        this.choices = ForgeRegistries.ENCHANTMENTS.getValues().stream()
                .filter(enchantment -> EquipmentEnchantments.supports(item, enchantment))
                .sorted(Comparator.comparing(enchantment -> enchantment.m_44700_(1).getString()))
                .toList();
    }

    @Override
    protected void m_7856_() {
        // Row buttons are recreated on each layout, while query, offset, selected and values carry
        // over.
        rows.clear();
        EditBox search = m_142416_(new EditBox(f_96547_, 12, 32, f_96543_ - 24, 20, Component.m_237113_("Search enchantments")));
        search.m_94144_(query);
        // Any change to the search jumps back to the first match.
        search.m_94151_(next -> {
            query = next;
            offset = 0;
            refresh();
        });
        // For example, f_96544_ = 280 gives (280 - 142) / 23 = 6 row buttons.
        int visible = Math.max(1, (f_96544_ - 142) / 23);
        for (int i = 0; i < visible; i++) {
            int row = i;
            // Buttons start blank and refresh fills them. A click maps slot plus offset to an
            // index in filtered and ignores empty slots.
            rows.add(m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
                int target = offset + row;
                if (target < filtered.size()) {
                    selected = ForgeRegistries.ENCHANTMENTS.getKey(filtered.get(target)).toString();
                    // level is assigned further down this method, but this lambda runs only on a
                    // click, after layout has finished.
                    level.m_94144_(Integer.toString(values.getOrDefault(selected, 0)));
                    refresh();
                }
            }).m_252987_(12, 58 + i * 23, f_96543_ - 36, 20).m_253136_()));
        }
        // The scrollbar uses the match count as its total and the number of row buttons as its
        // window.
        m_142416_(new DragScrollBar(f_96543_ - 20, 58, visible * 23, () -> filtered.size(),
                () -> rows.size(), () -> offset, next -> { offset = next; refresh(); }));
        level = m_142416_(new EditBox(f_96547_, 60, f_96544_ - 76, 65, 20,
                Component.m_237113_("Enchantment level")));
        // Three characters are enough for 255.
        level.m_94199_(3);
        level.m_94144_(selected == null ? "1" : Integer.toString(values.getOrDefault(selected, 0)));
        // Any RuntimeException in this handler, including a failed parse, leaves values unchanged
        // and shows its message.
        m_142416_(Button.m_253074_(Component.m_237113_("Apply"), button -> {
            try {
                if (selected == null) throw new IllegalArgumentException("Select an enchantment first.");
                int parsed = Integer.parseInt(level.m_94155_());
                if (parsed < 0 || parsed > 255) throw new IllegalArgumentException("Enter a level from 0 to 255.");
                LinkedHashMap<String, Integer> future = new LinkedHashMap<>(values);
                // Level 0 deletes the entry instead of storing 0.
                if (parsed == 0) future.remove(selected);
                else future.put(selected, parsed);
                // Try the new levels on a copy first so a rejected combination leaves the current values untouched.
                EquipmentEnchantments.apply(item.m_41777_(), future);
                // This line is reached only if applying to the copy did not throw.
                values.clear();
                values.putAll(future);
                message = "Enchantment updated.";
                refresh();
            } catch (RuntimeException invalid) {
                message = invalid.getMessage();
            }
        }).m_252987_(132, f_96544_ - 76, 60, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> {
            // Map.copyOf gives save an unmodifiable snapshot whose iteration order is not kept.
            save.accept(Map.copyOf(values));
            m_7379_();
        }).m_252987_(f_96543_ - 82, f_96544_ - 28, 70, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
                .m_252987_(12, f_96544_ - 28, 70, 20).m_253136_());
        refresh();
        m_264313_(search);
    }

    private void refresh() {
        // Matches the query case-insensitively against the level 1 name and the registry id
        // together, so an empty query keeps everything.
        filtered = choices.stream().filter(enchantment -> (enchantment.m_44700_(1).getString() + " "
                + ForgeRegistries.ENCHANTMENTS.getKey(enchantment)).toLowerCase(Locale.ROOT)
                .contains(query.toLowerCase(Locale.ROOT))).toList();
        // For example, 20 matches and 6 buttons cap offset at 14. Fewer matches than buttons pin
        // it to 0.
        offset = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - rows.size())));
        for (int i = 0; i < rows.size(); i++) {
            Button row = rows.get(i);
            int target = offset + i;
            // Slots past the end of filtered get f_93624_ false, and only filled slots get a new
            // label and tooltip.
            row.f_93624_ = target < filtered.size();
            if (row.f_93624_) {
                Enchantment enchantment = filtered.get(target);
                String key = ForgeRegistries.ENCHANTMENTS.getKey(enchantment).toString();
                row.m_93666_(Component.m_237113_(enchantment.m_44700_(1).getString() + " · "
                        + values.getOrDefault(key, 0)));
                row.m_257544_(Tooltip.m_257550_(Component.m_237113_(key + '\n'
                        + "Natural maximum: " + enchantment.m_6586_() + ". Editor maximum: 255. "
                        + "Incompatible combinations cannot be applied.")));
            }
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel works anywhere on the screen and moves one row per notch; refresh clamps the
        // result.
        offset += delta > 0 ? -1 : 1;
        refresh();
        return true;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof EditBox editor) editor.m_94120_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 11, 0xFFE5BC);
        graphics.m_280488_(f_96547_, "Level", 12, f_96544_ - 70, 0xD6DCE5);
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(message, f_96543_ - 24), 12, f_96544_ - 46, 0xC4CBD3);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
