/*
 * Maps item ids to prefixed cost ids and back: encode turns the namespace colon into a slash after
 * PREFIX, and resolve splits it again and looks the item up in the Forge registry, falling back to
 * Items.f_41852_.
 */
package com.garmera.hywrecruitmentmanager.editor.recruitment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** Encodes and resolves exact item costs; the any-log cost is passed through unchanged. */
public final class ExactRecruitmentCost {

    public static final String PREFIX = "hyw_recruitment_manager:cost/";
    public static final String ANY_LOG = "hundred_years_war:any_log";

    private ExactRecruitmentCost() {}

    public static String encode(String itemId) {
        // Example: "minecraft:oak_log" becomes PREFIX + "minecraft/oak_log".
        return ANY_LOG.equals(itemId) ? ANY_LOG : PREFIX + itemId.replace(':', '/');
    }

    public static Item resolve(String id) {
        if (id == null || !id.startsWith(PREFIX)) return Items.f_41852_;
        String value = id.substring(PREFIX.length());
        int slash = value.indexOf('/');
        // slash < 1 rejects a missing slash or an empty namespace; only the first slash splits, so
        // later slashes stay in the path.
        if (slash < 1) return Items.f_41852_;
        ResourceLocation resource = ResourceLocation.m_135820_(value.substring(0, slash) + ":"
                + value.substring(slash + 1));
        return resource == null || !ForgeRegistries.ITEMS.containsKey(resource)
                ? Items.f_41852_
                : ForgeRegistries.ITEMS.getValue(resource);
    }
}
