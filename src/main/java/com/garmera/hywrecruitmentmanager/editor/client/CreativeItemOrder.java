/*
 * Reorders item choices so they follow the items of the category creative tabs, falling back to
 * plain deduplication when the client has no level or player. Air, if present, goes first, then
 * choices in tab order, then any leftover choices sorted by id, and the whole list passes through
 * ItemChoiceDedup.distinct. With variants set, stacks whose encoding differs from their plain id
 * are added as extra choices labelled with the stack's display name.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.CreativeModeTabRegistry;
import net.minecraftforge.registries.ForgeRegistries;

/** Orders registry choices like the vanilla/modded creative inventory while keeping every valid ID selectable. */
public final class CreativeItemOrder {
    private CreativeItemOrder() {
    }

    public static List<ListPickerScreen.Choice> order(List<ListPickerScreen.Choice> items) {
        // Plain-id ordering without variant entries.
        return order(items, false);
    }

    public static List<ListPickerScreen.Choice> order(List<ListPickerScreen.Choice> items, boolean variants) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The tab rebuild below reads both f_91073_ and f_91074_, so without them the input order
        // is kept and only deduplicated.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return ItemChoiceDedup.distinct(items);

        LinkedHashMap<String, ListPickerScreen.Choice> remaining = new LinkedHashMap<>();
        // A repeated id keeps its first position but the later Choice object replaces the earlier
        // one.
        items.forEach(choice -> remaining.put(choice.id(), choice));
        ArrayList<ListPickerScreen.Choice> result = new ArrayList<>();
        // A snapshot taken before removals, so an id still counts as allowed for later variant
        // stacks after its base choice has been placed.
        HashSet<String> allowed = new HashSet<>(remaining.keySet());
        HashSet<String> seen = new HashSet<>();

        // Air is pulled out first so it leads the result regardless of tab contents.
        ListPickerScreen.Choice empty = remaining.remove("minecraft:air");
        if (empty != null) result.add(empty);

        CreativeModeTabs.m_269226_(minecraft.f_91073_.m_246046_(),
                minecraft.f_91074_.m_20310_(2), minecraft.f_91073_.m_9598_());
        for (CreativeModeTab tab : CreativeModeTabRegistry.getSortedCreativeModeTabs()) {
            // Only CATEGORY tabs contribute ordering; other tab types are skipped.
            if (tab.m_257962_() != CreativeModeTab.Type.CATEGORY) continue;
            for (ItemStack stack : tab.m_260957_()) {
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                // Stacks whose item is unregistered or not among the caller's choices are skipped,
                // even when a tab lists them.
                if (key == null || !allowed.contains(key.toString())) continue;
                ListPickerScreen.Choice item = remaining.remove(key.toString());
                // remove returns null on later sightings, so each base choice is placed once, at
                // its first tab position.
                if (item != null) result.add(item);
                if (variants) {
                    String encoded = ItemStackSelection.encode(stack);
                    // seen stops the same encoded variant being added twice when several tabs list
                    // it.
                    if (!encoded.equals(key.toString()) && seen.add(encoded)) {
                        result.add(new ListPickerScreen.Choice(encoded, stack.m_41786_().getString()));
                    }
                }
            }
        }
        // Choices never met in a category tab, e.g. items left out of every tab, follow in id
        // order.
        remaining.values().stream()
                .sorted(Comparator.comparing(ListPickerScreen.Choice::id))
                .forEach(result::add);
        return ItemChoiceDedup.distinct(result);
    }
}
