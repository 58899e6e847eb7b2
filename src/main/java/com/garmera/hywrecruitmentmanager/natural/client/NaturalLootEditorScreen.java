/*
 * Edits a draft of one natural-spawn member's loot settings and hands the finished
 * NaturalLootSettings to the save consumer when Done succeeds. The constructor copies the incoming
 * settings into mutable text drafts through load. m_7856_ then turns the current state into an
 * ordered list of Row entries and places widgets only for the rows on the current page. Button
 * handlers change the shared fields (enabled, mode, equipmentMode, item, slot, page) and call
 * m_232761_, while edit boxes write straight into the selected draft. Done runs build, and any
 * RuntimeException from it is shown as the message instead of closing the screen.
 */
package com.garmera.hywrecruitmentmanager.natural.client;

import com.garmera.hywrecruitmentmanager.editor.client.DragScrollBar;
import com.garmera.hywrecruitmentmanager.editor.client.ItemIconGrid;
import com.garmera.hywrecruitmentmanager.editor.client.ItemPickerScreen;
import com.garmera.hywrecruitmentmanager.editor.client.ListPickerScreen;
import com.garmera.hywrecruitmentmanager.natural.NaturalLootSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.registries.ForgeRegistries;

/** Editor for a natural-spawn member's loot: normal/custom mob loot and equipment slot drops. */
public final class NaturalLootEditorScreen extends Screen {
    /**
     * SLOTS and SLOT_NAMES are parallel lists indexed by slot: the first gives the key used in the
     * equipment map, the second the label shown. Their order is also the order the slot button
     * cycles through.
     */
    private static final List<String> SLOTS = List.of(
            "mainhand", "offhand", "head", "chest", "legs", "feet", "saddle", "body");
    private static final List<String> SLOT_NAMES = List.of(
            "Main hand", "Off hand", "Head", "Chest", "Legs", "Feet", "Saddle", "Body");

    private final Screen parent;
    private final String memberName;
    private final Consumer<NaturalLootSettings> save;
    /**
     * Built once in the constructor from the item registry, skipping minecraft:air; each choice
     * pairs the registry id with the item's display name and is shared by both item pickers.
     */
    private final List<ListPickerScreen.Choice> items;
    /**
     * Custom loot rows in display order; they are kept even while mode is NORMAL.
     */
    private final List<ItemDraft> drops = new ArrayList<>();
    /**
     * Slot key to draft. A slot appears here once it is loaded or first shown in equipmentRows,
     * and build keeps this insertion order.
     */
    private final Map<String, EquipmentDraft> equipment = new LinkedHashMap<>();
    /**
     * Refilled on every m_7856_ and read by rendering and scrolling to work out pages, so all
     * three use the same row count.
     */
    private final List<Row> rows = new ArrayList<>();

    private boolean enabled;
    /**
     * Set when equipment mode is CUSTOM at load or is cycled to CUSTOM, and left set when cycling
     * on to NATIVE. While set, build fills in every slot.
     */
    private boolean equipmentEdited;
    private NaturalLootSettings.Mode mode;
    private NaturalLootSettings.EquipmentMode equipmentMode;
    /**
     * Index of the custom row being edited; clamped in customRows because rows can be removed.
     */
    private int item;
    private int slot;
    /**
     * page is the current page of rows; visible is rows per page, computed in m_7856_.
     */
    private int page;
    private int visible;
    private String message = "Loot is independent for each group member. Done keeps these settings in the rule draft.";

    public NaturalLootEditorScreen(Screen parent, String memberName,
                                   NaturalLootSettings settings, Consumer<NaturalLootSettings> save) {
        super(Component.m_237113_("Natural Spawn Loot"));
        this.parent = parent;
        this.memberName = memberName;
        this.save = save;
        items = ForgeRegistries.ITEMS.getEntries().stream()
                .filter(entry -> !entry.getKey().m_135782_().toString().equals("minecraft:air"))
                .map(entry -> new ListPickerScreen.Choice(
                        entry.getKey().m_135782_().toString(),
                        entry.getValue().m_41466_().getString()))
                .toList();
        load(settings);
    }

    /**
     * Replaces all draft state from value. Both collections are cleared first, so Defaults
     * replaces rows instead of appending to them, and the selection and page indices restart at
     * zero.
     */
    private void load(NaturalLootSettings value) {
        enabled = value.enabled();
        mode = value.mode();
        equipmentMode = value.equipmentMode();
        drops.clear();
        value.items().forEach(drop -> drops.add(new ItemDraft(drop)));
        equipment.clear();
        value.equipment().forEach((key, drop) -> equipment.put(key, new EquipmentDraft(drop)));
        // Derived from the loaded mode, so loading NATIVE or NONE settings also clears the flag.
        equipmentEdited = equipmentMode == NaturalLootSettings.EquipmentMode.CUSTOM;
        page = 0; slot = 0; item = 0;
    }

    /**
     * The widget column starts at two fifths of the width but never before 128 px; w() fills the
     * rest minus a 26 px margin. Width 400 gives x 160 and w 214; width 200 gives x 128 and w 46.
     */
    private int x() { return Math.max(128, f_96543_ * 2 / 5); }
    private int w() { return Math.max(40, f_96543_ - x() - 26); }

    /**
     * Shorthand for a button row with no icon that is always active.
     */
    private void action(String label, String text, Runnable run, String help) {
        action(label, text, run, help, null, true);
    }

    private void action(String label, String text, Runnable run, String help,
                        String icon, boolean active) {
        // The widget is created only when m_7856_ calls the callback with a y, which happens only
        // for rows on the current page.
        rows.add(new Row(label, y -> {
            // With an icon the button is moved 24 px right, leaving room for the item icon drawn
            // at x()+2 during render.
            int inset = icon == null ? 0 : 24;
            Button button = m_142416_(Button.m_253074_(Component.m_237113_(text), b -> run.run())
                    .m_252987_(x() + inset, y, w() - inset, 20).m_253136_());
            // Inactive buttons are used for Add at the row limit and Remove with no rows.
            button.f_93623_ = active;
            if (help != null) button.m_257544_(Tooltip.m_257550_(Component.m_237113_(help)));
        }, icon));
    }

    private void field(String label, String value, Consumer<String> change, String help) {
        rows.add(new Row(label, y -> {
            EditBox box = m_142416_(new EditBox(f_96547_, x(), y, w(), 20, Component.m_237113_(label)));
            // Text is limited to 12 characters, and every edit is stored as raw text in the draft;
            // nothing is parsed until build.
            box.m_94199_(12); box.m_94144_(value); box.m_94151_(change);
            if (help != null) box.m_257544_(Tooltip.m_257550_(Component.m_237113_(help)));
        }, null));
    }

    @Override
    protected void m_7856_() {
        rows.clear();
        action("Drop loot", enabled ? "On" : "Off", () -> {
            enabled = !enabled; m_232761_();
        }, "On: this natural-spawn member can drop loot even when its unit template disables Drop loot. Off: suppress both normal/custom loot and equipped-item drops. Default On.");

        // Switching mode resets the page because the number of rows changes; custom rows stay in
        // drops either way.
        action("Mob loot", mode == NaturalLootSettings.Mode.NORMAL ? "Normal mob loot" : "Custom loot", () -> {
            mode = mode == NaturalLootSettings.Mode.NORMAL
                    ? NaturalLootSettings.Mode.CUSTOM : NaturalLootSettings.Mode.NORMAL;
            page = 0; m_232761_();
        }, "Normal mob loot keeps this mob's own loot table and native drops. Custom loot replaces them with the item rows below. Equipped-item drops are configured separately; your custom rows remain saved when you switch modes.");
        if (mode == NaturalLootSettings.Mode.CUSTOM) customRows();

        String equipmentText = switch (equipmentMode) {
            case NATIVE -> "Native equipment";
            case NONE -> "No equipment";
            case CUSTOM -> "Custom equipment";
        };
        action("Equipment drops", equipmentText, () -> {
            // Cycles NATIVE, then NONE, then CUSTOM, then back to NATIVE.
            equipmentMode = switch (equipmentMode) {
                case NATIVE -> NaturalLootSettings.EquipmentMode.NONE;
                case NONE -> NaturalLootSettings.EquipmentMode.CUSTOM;
                case CUSTOM -> NaturalLootSettings.EquipmentMode.NATIVE;
            };
            if (equipmentMode == NaturalLootSettings.EquipmentMode.CUSTOM) equipmentEdited = true;
            m_232761_();
        }, "Native equipment uses the mob's normal held-item and armor drop chances. No equipment suppresses equipped drops. Custom equipment lets you set each slot's chance and remaining durability independently.");
        if (equipmentMode == NaturalLootSettings.EquipmentMode.CUSTOM) equipmentRows();

        // Rows that fit between the header and footer, at least one. Height 270 gives (270 - 126)
        // / 24 = 6 rows. The page count is a ceiling division: 14 rows at 6 per page gives (14 +
        // 5) / 6 = 3 pages.
        visible = Math.max(1, (f_96544_ - 126) / 24);
        int pages = Math.max(1, (rows.size() + visible - 1) / visible);
        // Clamped because a smaller screen or fewer rows can leave the old page past the end.
        page = Math.max(0, Math.min(page, pages - 1));
        for (int index = page * visible; index < Math.min(rows.size(), (page + 1) * visible); index++) {
            // The first row sits at y 62 and each later row 24 px lower; render uses the same
            // formula so labels line up with widgets.
            rows.get(index).widget().accept(62 + (index - page * visible) * 24);
        }
        // The scroll bar on the right spans the visible rows and gets the page count and current
        // page through suppliers; a drag sets page.
        m_142416_(new DragScrollBar(f_96543_ - 20, 62, visible * 24,
                () -> pages, () -> 1, () -> page, value -> {
            page = value;
            m_232761_();
        }));

        // Cancel leaves through m_7379_ without calling save.
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(12, f_96544_ - 28, 60, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Defaults"), b -> {
            // Defaults only reload the draft; nothing reaches save until Done succeeds.
            load(NaturalLootSettings.defaults());
            message = "Default loot settings restored in this draft. Done applies them.";
            m_232761_();
        }).m_252987_(78, f_96544_ - 28, 74, 20).m_253136_());
        // Wraps around: on page 3 of 3 the next click returns to page 1.
        m_142416_(Button.m_253074_(
                        Component.m_237113_((page + 1) + "/" + pages + " >"),
                        b -> { page = (page + 1) % pages; m_232761_(); })
                .m_252987_(f_96543_ - 144, f_96544_ - 28, 60, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> {
            // If build throws, for example a NumberFormatException from text such as "abc" in a
            // count field, the screen stays open and shows the exception text, or a fixed message
            // when that text is null.
            try { save.accept(build()); m_7379_(); }
            catch (RuntimeException invalid) {
                message = Objects.toString(invalid.getMessage(), "Invalid loot value.");
                m_232761_();
            }
        }).m_252987_(f_96543_ - 78, f_96544_ - 28, 66, 20).m_253136_());
    }

    private void customRows() {
        // With no rows this becomes max(0, min(item, -1)) = 0, and the editing rows below are
        // skipped.
        item = Math.max(0, Math.min(item, drops.size() - 1));
        if (!drops.isEmpty()) {
            ItemDraft selected = drops.get(item);
            String name = ItemIconGrid.stack(selected.id).m_41786_().getString();
            // Clicking steps to the next row and wraps; with 3 rows, row 3 goes back to row 1.
            action("Loot item", (item + 1) + " / " + drops.size() + "  " + name,
                    () -> { item = (item + 1) % drops.size(); m_232761_(); },
                    selected.id + "\nClick to switch the row being edited. Each item row has its own roll, chance and count range.",
                    selected.id, true);
            // The picker callback writes into the captured selected draft, so the new id lands on
            // the row that was selected when the picker opened.
            action("Change item", "Choose item", () -> f_96541_.m_91152_(new ItemPickerScreen(
                    this, "Choose loot item", items, selected.id, value -> selected.id = value)),
                    "Use the creative-tab item order, item icons and @mod search to choose any registered item.");
            field("Drop chance (%)", selected.chance, value -> selected.chance = value,
                    "Each death rolls this row independently: 0 never drops it, 100 always drops it. Decimal percentages are supported.");
            field("Minimum count", selected.minimum, value -> selected.minimum = value,
                    "Smallest total item count on a successful drop, from 1 to 4096. Counts larger than a stack are split into stacks.");
            field("Maximum count", selected.maximum, value -> selected.maximum = value,
                    "Largest total item count, from the minimum to 4096. A range such as 2 to 4 chooses a random whole count; equal values always give that count.");
        }
        action("Add loot item", "Choose item", () -> f_96541_.m_91152_(new ItemPickerScreen(
                this, "Add loot item", items, null, value -> {
            // A new row starts at chance 1.0, shown as 100.0 percent, with a count of 1 to 1, and
            // becomes the selected row. The button is active only below MAX_ROWS.
            drops.add(new ItemDraft(new NaturalLootSettings.ItemDrop(value, 1.0, 1, 1)));
            item = drops.size() - 1;
        })), "Add an independent drop row. Up to 64 rows; the same item may appear in more than one row.",
                null, drops.size() < NaturalLootSettings.MAX_ROWS);
        action("Remove loot item", drops.isEmpty() ? "No items" : "Remove selected",
                () -> {
                    if (!drops.isEmpty()) {
                        // After removing the last row the index moves to the new last row: with 3
                        // rows, removing index 2 selects index 1.
                        drops.remove(item); item = Math.max(0, Math.min(item, drops.size() - 1));
                        m_232761_();
                    }
                },
                "Remove only the selected custom loot row. An empty Custom loot list drops no normal items; equipped-item settings still apply.",
                null, !drops.isEmpty());
    }

    private void equipmentRows() {
        String key = SLOTS.get(slot);
        // The first time a slot is shown it gets a draft built from the default settings, and from
        // then on build includes that slot.
        EquipmentDraft selected = equipment.computeIfAbsent(key,
                ignored -> new EquipmentDraft(NaturalLootSettings.defaults().equipment(key)));
        action("Equipment slot", SLOT_NAMES.get(slot), () -> {
            slot = (slot + 1) % SLOTS.size(); m_232761_();
        }, "Choose the held item, armor, saddle or body slot to edit. Empty slots never drop an item. Only equipment actually present when the unit dies is considered.");
        field("Equipped item chance (%)", selected.chance, value -> selected.chance = value,
                "Drop chance for this slot only, from 0 to 100 percent. Decimal values are supported. A successful equipped drop keeps the item's enchantments and other data.");
        field("Min durability (%)", selected.minimum, value -> selected.minimum = value,
                "Lowest remaining durability on the dropped item, 1–100 percent. This is durability left, not damage taken. Non-damageable items ignore this range.");
        field("Max durability (%)", selected.maximum, value -> selected.maximum = value,
                "Highest remaining durability, from the minimum to 100 percent. Equal values give a fixed remaining durability.");
    }

    /**
     * Parses every draft and throws on text that is not a number. The equipment map holds each
     * drafted slot plus, once equipmentEdited is set, the defaults for any remaining slot. Custom
     * rows are included whatever the mode.
     */
    public NaturalLootSettings build() {
        LinkedHashMap<String, NaturalLootSettings.EquipmentDrop> configured = new LinkedHashMap<>();
        equipment.forEach((key, value) -> configured.put(key, value.build()));
        if (equipmentEdited) {
            for (String key : SLOTS) {
                configured.computeIfAbsent(key, ignored -> NaturalLootSettings.defaults().equipment(key));
            }
        }
        return new NaturalLootSettings(enabled, mode,
                drops.stream().map(ItemDraft::build).toList(),
                equipmentMode, configured);
    }

    /**
     * Converts between stored fractions and percent text: 0.25 becomes "25.0", and "25" becomes
     * 0.25. Double parsing accepts decimal input.
     */
    private static String percent(double chance) { return Double.toString(chance * 100.0); }
    private static double percentage(String value) { return Double.parseDouble(value) / 100.0; }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // A positive delta moves back a page and any other delta moves forward. The result is
        // clamped, so unlike the next-page button this does not wrap.
        int pages = Math.max(1, (rows.size() + visible - 1) / visible);
        page = Math.max(0, Math.min(pages - 1, page + (delta > 0.0D ? -1 : 1)));
        m_232761_();
        return true;
    }

    @Override public void m_86600_() { for (var child : m_6702_()) if (child instanceof EditBox box) box.m_94120_(); }
    /**
     * Closing always returns to the parent screen without saving, and Cancel and a successful Done
     * both use this path.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFE5BC);
        graphics.m_280653_(f_96547_, Component.m_237113_(f_96547_.m_92834_(memberName, f_96543_ - 24)),
                f_96543_ / 2, 32, 0xB6C9D5);
        for (int index = page * visible; index < Math.min(rows.size(), (page + 1) * visible); index++) {
            Row row = rows.get(index);
            int y = 62 + (index - page * visible) * 24;
            graphics.m_280488_(f_96547_, f_96547_.m_92834_(row.label(), x() - 20), 12, y + 6, 0xDDDDDD);
            if (row.icon() != null) graphics.m_280480_(ItemIconGrid.stack(row.icon()), x() + 2, y + 2);
        }
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(message, f_96543_ - 24), 12, f_96544_ - 48, 0xDDDDDD);
        super.m_88315_(graphics, mouseX, mouseY, partial);
    }

    /**
     * Label text, the callback that places the row's widget at a given y, and an optional item id
     * whose icon is drawn beside the widget.
     */
    private record Row(String label, IntConsumer widget, String icon) {}

    /**
     * Keeps one loot row as the text the user typed, so invalid input is only rejected when Done
     * calls build.
     */
    private static final class ItemDraft {
        String id;
        String chance;
        String minimum;
        String maximum;

        ItemDraft(NaturalLootSettings.ItemDrop value) {
            this.id = value.itemId();
            this.chance = NaturalLootEditorScreen.percent(value.chance());
            this.minimum = Integer.toString(value.minimum());
            this.maximum = Integer.toString(value.maximum());
        }

        /**
         * Turns the percent text back into a fraction and parses both counts; any parse failure is
         * thrown to Done.
         */
        NaturalLootSettings.ItemDrop build() {
            return new NaturalLootSettings.ItemDrop(id, NaturalLootEditorScreen.percentage(chance),
                    Integer.parseInt(minimum), Integer.parseInt(maximum));
        }
    }

    /**
     * Keeps one slot's chance as percent text and its durability range as whole-number text until
     * build parses them.
     */
    private static final class EquipmentDraft {
        String chance;
        String minimum;
        String maximum;

        EquipmentDraft(NaturalLootSettings.EquipmentDrop value) {
            this.chance = NaturalLootEditorScreen.percent(value.chance());
            this.minimum = Integer.toString(value.minDurability());
            this.maximum = Integer.toString(value.maxDurability());
        }

        NaturalLootSettings.EquipmentDrop build() {
            return new NaturalLootSettings.EquipmentDrop(NaturalLootEditorScreen.percentage(chance),
                    Integer.parseInt(minimum), Integer.parseInt(maximum));
        }
    }
}
