/*
 * Shows a searchable grid of item choices and passes the id the user left-clicks to a callback
 * before going back to the parent screen. The constructor builds the choice list once: in creative
 * order, with the current value kept and duplicates removed. Each widget build recreates the
 * search box and grid, and every search edit reruns filter, which replaces the grid's entries. The
 * query lives in a field, so text typed before a rebuild is put back into the new search box.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Search-first item picker. Typing an exact item id narrows the grid to it; the grid provides hover/scroll discovery. */
public final class ItemPickerScreen extends Screen {
    private final Screen parent;
    private final List<ListPickerScreen.Choice> items;
    private final Consumer<String> selected;
    private final String current;
    /**
     * Set during each widget build and written by filter, so filter must not run before the grid
     * exists.
     */
    private ItemIconGrid grid;
    private String query = "";

    public ItemPickerScreen(Screen parent, String title, List<ListPickerScreen.Choice> items, String current, Consumer<String> selected) {
        this(parent, title, items, current, selected, false);
    }

    public ItemPickerScreen(Screen parent, String title, List<ListPickerScreen.Choice> items, String current, Consumer<String> selected, boolean variants) {
        super(Component.m_237113_(title));
        this.parent = parent;
        this.items = retainedChoice(items, current, variants);
        this.current = current;
        this.selected = selected;
    }

    /**
     * Returns the ordered, deduplicated choices. When current is non-blank and no choice matches
     * it by ItemChoiceDedup.same, it is decoded and inserted at the front, labelled with the
     * stack's name, unless m_41619_ rejects the stack. This keeps the existing selection visible
     * even when the supplied list lacks it.
     */
    private static List<ListPickerScreen.Choice> retainedChoice(List<ListPickerScreen.Choice> items, String current, boolean variants) {
        ArrayList<ListPickerScreen.Choice> ordered = new ArrayList<>(CreativeItemOrder.order(items, variants));
        if (current != null && !current.isBlank() && ordered.stream().noneMatch(choice -> ItemChoiceDedup.same(choice.id(), current))) {
            try {
                ItemStack stack = ItemStackSelection.decode(current);
                if (!stack.m_41619_()) ordered.add(0, new ListPickerScreen.Choice(current, stack.m_41786_().getString()));
            } catch (RuntimeException ignored) {
                // A current value that cannot be decoded is simply not added to the list.
            }
        }
        return ItemChoiceDedup.distinct(ordered);
    }

    @Override
    protected void m_7856_() {
        EditBox search = m_142416_(new EditBox(f_96547_, 12, 30, f_96543_ - 24, 20, Component.m_237113_("Search items")));
        search.m_94199_(160);
        search.m_94144_(query);
        search.m_257771_(Component.m_237113_("Search items or @mod name…"));
        // Only button 0 selects; other buttons on an entry do nothing. The id goes to the callback
        // first, then control returns to the parent.
        grid = m_142416_(new ItemIconGrid(12, 58, f_96543_ - 24, f_96544_ - 104, (id, button) -> {
            if (button == 0) {
                selected.accept(id);
                f_96541_.m_91152_(parent);
            }
        }));
        grid.selected(current);
        search.m_94151_(value -> {
            query = value;
            filter();
        });
        // Runs once here so the grid is filled for the restored query before the user types
        // anything.
        filter();
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 - 40, f_96544_ - 27, 80, 20)
                .m_253136_());
        m_264313_(search);
    }

    private void filter() {
        String needle = query.toLowerCase(Locale.ROOT);
        // Exact mode starts only when the lowercased query equals a full choice id; the query is
        // not stripped here, unlike in ItemSearch.
        boolean exact = this.items.stream().anyMatch(item -> item.id().equals(needle));
        // In exact mode, a query containing '|' keeps just that one id, while a plain id keeps
        // every choice whose base item id equals it, so typing an id that is itself a choice shows
        // that item together with its variants. Otherwise ItemSearch decides, which also handles
        // '@' mod filters.
        grid.entries(items.stream()
                .filter(item -> exact
                        ? (needle.contains("|") ? item.id().equals(needle) : ItemStackSelection.itemId(item.id()).equals(needle))
                        : ItemSearch.matches(item.id(), item.label(), needle))
                .map(item -> new ItemIconGrid.Entry(item.id())).toList());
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
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 11, 0xFFFFE5BC);
        graphics.m_280056_(f_96547_, grid.size() + " items · hover for details · scroll for more", 12, f_96544_ - 41, 0xFFB6C9D5, false);
        super.m_88315_(graphics, mouseX, mouseY, partial);
    }
}
