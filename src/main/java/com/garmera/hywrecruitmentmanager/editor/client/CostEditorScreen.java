/*
 * Edits a list of recruitment cost options, where each option is a name plus item-id/count pairs,
 * by picking items from a searchable icon grid on the left and collecting them in a cost grid on
 * the right. Only one option is unpacked at a time: loadOption copies it into optionName and
 * chosen, and storeOption packs them back into options, so storeOption must run before option
 * changes or the list is saved. m_7856_ creates every widget from the screen's fields, and
 * handlers change those fields and then call m_232761_. Done passes an immutable copy to save,
 * while Cancel only goes back to parent.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.CostOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CostEditorScreen extends Screen {
    private final Screen parent;
    private final List<ListPickerScreen.Choice> items;
    private final Consumer<List<CostOption>> save;
    private final List<CostOption> options;
    /**
     * LinkedHashMap keeps the cost grid in insertion order; putting an id that is already present
     * updates its count without moving it.
     */
    private final LinkedHashMap<String, Integer> chosen = new LinkedHashMap<>();
    private ItemIconGrid registryGrid;
    private ItemIconGrid costGrid;
    private String selected;
    /**
     * Held as raw text and parsed only when Add is pressed, so invalid input survives until then.
     */
    private String quantity = "1";
    private String search = "";
    private String optionName;
    private String message = "Select an item, enter its quantity, then Add.";
    /**
     * Index into options of the option currently unpacked into chosen and optionName.
     */
    private int option;

    public CostEditorScreen(Screen parent, List<ListPickerScreen.Choice> items,
                            List<CostOption> costs, Consumer<List<CostOption>> save) {
        super(Component.m_237113_("Recruitment Costs"));
        this.parent = parent;
        // The picker grid shows items in CreativeItemOrder order rather than in the caller's
        // order.
        this.items = CreativeItemOrder.order(items);
        this.save = save;
        // A separate ArrayList, so adding, removing and replacing options leaves the caller's list
        // alone until Done hands a copy to save.
        this.options = new ArrayList<>(costs);
        // option starts at 0, so costs must not be empty or options.get(0) throws here.
        loadOption();
    }

    private void loadOption() {
        chosen.clear();
        CostOption cost = options.get(option);
        optionName = cost.name();
        // If a stored option lists the same item id twice, the entries collapse into one and the
        // later count wins.
        cost.items().forEach(item -> chosen.put(item.itemId(), item.count()));
    }

    private void storeOption() {
        // Callers wrap this in a RuntimeException catch and show the exception's message, so a
        // CostOption that cannot be built leaves option unchanged.
        options.set(option, new CostOption(optionName, chosen.entrySet().stream()
                .map(entry -> new CostOption.ItemCost(entry.getKey(), entry.getValue())).toList()));
    }

    @Override
    protected void m_7856_() {
        // Left half holds search and registry grid; the right column starts 5 pixels past it and
        // keeps an 8-pixel right margin, e.g. width 400 gives leftWidth 200, rightX 205,
        // rightWidth 187.
        int leftWidth = f_96543_ / 2;
        int rightX = leftWidth + 5;
        int rightWidth = f_96543_ - rightX - 8;

        EditBox searchBox = m_142416_(new EditBox(
                f_96547_, 8, 36, leftWidth - 16, 20, Component.m_237113_("Search items")));
        searchBox.m_94144_(search);
        searchBox.m_257771_(Component.m_237113_("Search items or @mod name\u2026"));
        // Clicking a registry icon selects it and pre-fills the quantity with its current count in
        // chosen, or 1 if it is not a cost yet.
        registryGrid = m_142416_(new ItemIconGrid(8, 61, leftWidth - 16, f_96544_ - 104, (id, button) -> {
            selected = id;
            quantity = Integer.toString(chosen.getOrDefault(id, 1));
            m_232761_();
        }));
        // The responder is attached only after registryGrid exists, because filter writes into
        // that grid.
        searchBox.m_94151_(value -> {
            search = value;
            filter();
        });
        filter();
        registryGrid.selected(selected);

        m_142416_(Button
                .m_253074_(Component.m_237113_("Option " + (option + 1) + "/" + options.size()), button -> {
                    try {
                        storeOption();
                        // Cycles with wrap-around, e.g. with 3 options index 2 goes to 0; if
                        // storeOption throws, option stays put.
                        option = (option + 1) % options.size();
                        loadOption();
                        m_232761_();
                    } catch (RuntimeException invalid) {
                        message = invalid.getMessage();
                    }
                })
                .m_252987_(rightX, 36, Math.max(55, rightWidth - 48), 20).m_253136_());
        m_142416_(Button
                .m_253074_(Component.m_237113_("+"), button -> {
                    try {
                        storeOption();
                        // At most 8 options; f_93623_ on this button is set from the same limit
                        // below.
                        if (options.size() < 8) {
                            // New options are named by their 1-based position, e.g. the fourth
                            // becomes "Option 4", and become the current option.
                            options.add(new CostOption("Option " + (options.size() + 1), List.of()));
                            option = options.size() - 1;
                            loadOption();
                            m_232761_();
                        }
                    } catch (RuntimeException invalid) {
                        message = invalid.getMessage();
                    }
                })
                .m_252987_(rightX + rightWidth - 44, 36, 20, 20).m_253136_()).f_93623_ = options.size() < 8;
        m_142416_(Button
                .m_253074_(Component.m_237113_("\u2212"), button -> {
                    // The current option is the one removed, so its unsaved edits need no
                    // storeOption; the view then returns to the first option.
                    if (options.size() > 1) {
                        options.remove(option);
                        option = 0;
                        loadOption();
                        m_232761_();
                    }
                })
                .m_252987_(rightX + rightWidth - 22, 36, 20, 20).m_253136_()).f_93623_ = options.size() > 1;
        EditBox name = m_142416_(new EditBox(f_96547_, rightX, 62, rightWidth, 20,
                Component.m_237113_("Option name")));
        name.m_94199_(128);
        name.m_94144_(optionName);
        name.m_94151_(value -> optionName = value);
        EditBox count = m_142416_(new EditBox(f_96547_, rightX + 24, 88, Math.max(35, rightWidth - 70), 20,
                Component.m_237113_("Quantity")));
        count.m_94199_(5);
        count.m_94144_(quantity);
        count.m_94151_(value -> quantity = value);
        m_142416_(Button
                .m_253074_(Component.m_237113_("Add"), button -> {
                    try {
                        // The air id is rejected like an empty selection.
                        if (selected == null || selected.equals("minecraft:air")) {
                            throw new IllegalArgumentException("Select an item first.");
                        }
                        int amount = Integer.parseInt(quantity);
                        // The constructed ItemCost is discarded; only an exception it may throw
                        // matters, and the catch below turns that into the quantity hint.
                        new CostOption.ItemCost(selected, amount);
                        // Caps an option at 32 distinct items, but changing the count of an item
                        // already present is allowed even at the cap.
                        if (!chosen.containsKey(selected) && chosen.size() >= 32) {
                            throw new IllegalArgumentException("A payment option can contain up to 32 items.");
                        }
                        chosen.put(selected, amount);
                        refreshCosts();
                        message = "Cost updated. Right-click a cost icon to remove it.";
                    } catch (RuntimeException invalid) {
                        // Every failure here, including non-numeric text from parseInt, shows this
                        // fixed hint instead of the exception's message.
                        message = "Enter a quantity from 1 to 65536 and select an item.";
                    }
                })
                .m_252987_(rightX + rightWidth - 42, 88, 42, 20).m_253136_());
        costGrid = m_142416_(new ItemIconGrid(
                rightX, 126, rightWidth, Math.max(22, f_96544_ - 169), (id, button) -> {
                    // Button 1 (right mouse) removes the cost; any other button selects it and
                    // loads its count, and chosen.get cannot miss because the grid is built from
                    // chosen.
                    if (button == 1) {
                        chosen.remove(id);
                        refreshCosts();
                    } else {
                        selected = id;
                        quantity = Integer.toString(chosen.get(id));
                        m_232761_();
                    }
                }));
        // Needs costGrid assigned just above, since refreshCosts writes into it.
        refreshCosts();

        m_142416_(Button
                .m_253074_(Component.m_237113_("Done"), button -> {
                    try {
                        storeOption();
                        // List.copyOf gives save an unmodifiable snapshot that later edits on this
                        // screen cannot change.
                        save.accept(List.copyOf(options));
                        m_7379_();
                    } catch (RuntimeException invalid) {
                        message = invalid.getMessage();
                    }
                })
                .m_252987_(f_96543_ - 78, f_96544_ - 28, 70, 20).m_253136_());
        m_142416_(Button
                .m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
                .m_252987_(8, f_96544_ - 28, 70, 20).m_253136_());
    }

    private void filter() {
        String query = search.toLowerCase(Locale.ROOT);
        // If the query equals some id exactly, only that id is shown, e.g. "minecraft:stone" shows
        // stone alone rather than every id containing it; otherwise ItemSearch.matches decides per
        // id and label.
        boolean exact = items.stream().anyMatch(item -> item.id().equals(query));
        registryGrid.entries(items.stream()
                .filter(item -> !item.id().equals("minecraft:air")
                        && (exact ? item.id().equals(query)
                        : ItemSearch.matches(item.id(), item.label(), query)))
                .map(item -> new ItemIconGrid.Entry(item.id())).toList());
    }

    private void refreshCosts() {
        // Each cost icon carries its count as label text, e.g. an entry with count 12 shows "12".
        costGrid.entries(chosen.entrySet().stream()
                .map(entry -> new ItemIconGrid.Entry(entry.getKey(), entry.getValue().toString())).toList());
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
            if (child instanceof EditBox field) {
                field.m_94120_();
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFE5BC);
        if (selected != null) {
            // f_96543_ / 2 + 7 equals rightX + 2, placing the selected item's icon inside the
            // 24-pixel gap left before the quantity box at y 88.
            graphics.m_280480_(ItemIconGrid.stack(selected), f_96543_ / 2 + 7, 90);
        }
        graphics.m_280056_(f_96547_, "Selected costs", f_96543_ / 2 + 5, 115, 0xC4CBD3, false);
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(message, f_96543_ - 20), 8, f_96544_ - 40, 0xB6C9D5, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
