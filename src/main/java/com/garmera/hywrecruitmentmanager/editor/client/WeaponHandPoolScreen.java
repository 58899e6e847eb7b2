/*
 * Edits a weighted list of item choices for one hand, working on a copy of the given values until
 * apply passes an immutable copy to the save callback. Items are picked from every registered item
 * and added with weight 1.0, and each row opens a WeightPage that replaces that entry's weight in
 * place by list index.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.RandomSpawnSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.registries.ForgeRegistries;

final class WeaponHandPoolScreen extends EditorFormScreen {
    private final List<RandomSpawnSpec.Weighted<String>> choices = new ArrayList<>(); private final
            Consumer<List<RandomSpawnSpec.Weighted<String>>> save;
    WeaponHandPoolScreen(Screen parent, String hand, List<RandomSpawnSpec.Weighted<String>> values,
                         Consumer<List<RandomSpawnSpec.Weighted<String>>> save) {
        super(parent, "Random " + hand); choices.addAll(values); this.save = save; }
    @Override protected void buildRows() { action("Add item", "Choose variant",
            "Selected item data and enchantments are preserved. Maximum 64 choices.", () -> {
        // Adding does nothing once 64 choices exist.
        if (choices.size() >= 64) return;
        // Offers every registered item, keyed by its registry id and labelled with its description
        // name.
        List<ListPickerScreen.Choice> items = ForgeRegistries.ITEMS.getValues().stream().map(item ->
                new ListPickerScreen.Choice(ForgeRegistries.ITEMS.getKey(item).toString(),
                item.m_41466_().getString())).toList();
        this.f_96541_.m_91152_(new ItemPickerScreen(this, "Pool item", items, "",
                v -> choices.add(new RandomSpawnSpec.Weighted<>(v, 1.0)), true)); });
        for (int i = 0; i < choices.size(); i++) { int at = i;
            // An empty stored value is labelled "Empty"; any other is decoded back into a stack to
            // show its hover name.
            RandomSpawnSpec.Weighted<String> value = choices.get(i); String label = value.value().isEmpty()
                    ? "Empty" : ItemStackSelection.decode(value.value()).m_41786_().getString();
            selection(label, "Weight: " + value.weight(),
                    "Relative chance. A choice with weight 2 is twice as likely as weight 1.",
                    () -> this.f_96541_.m_91152_(new WeightPage(this, at)), () -> choices.remove(at)); } }
    /**
     * Refers to its entry by index, reading and replacing the outer screen's choice at that
     * position.
     */
    private final class WeightPage extends EditorFormScreen { private final int at; private String weight;
        WeightPage(Screen parent, int at) { super(parent, "Choice weight"); this.at = at;
            weight = WeaponHandPoolScreen.this.choices.get(at).weight() + ""; }
        @Override protected void buildRows() { field("Weight", weight, "Greater than 0, at most 1000000.",
                v -> weight = v); }
        /**
         * Keeps the item value and swaps in the parsed weight; a parse or construction error goes
         * to fail and the page stays open.
         */
        @Override protected void apply() { try { WeaponHandPoolScreen.this.choices.set(at,
                new RandomSpawnSpec.Weighted<>(WeaponHandPoolScreen.this.choices.get(at)
                .value(), Double.parseDouble(weight))); this.m_7379_(); } catch (RuntimeException invalid) {
            fail(invalid); } }
        @Override protected void reset() { weight = "1"; } }
    /**
     * Saves an immutable copy, so later edits on this screen do not change the saved list.
     */
    @Override protected void apply() { save.accept(List.copyOf(choices)); this.m_7379_(); }
    @Override protected void reset() { choices.clear(); }
}
