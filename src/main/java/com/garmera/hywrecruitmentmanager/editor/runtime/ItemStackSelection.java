/*
 * Converts item stacks to and from a text selection and checks that text before use. The text
 * before the first '|' is the item id; any text after it is an NBT snapshot that must name the
 * same id with a Count of 1. Decoding validates first, then builds the stack from the snapshot or
 * from the registered item alone.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Item selections encoded as an item id, optionally followed by '|' and a single-item NBT snapshot. */
public final class ItemStackSelection {
    public static final int MAX_LENGTH = 32_768;

    private ItemStackSelection() {
    }

    public static String itemId(String selection) {
        if (selection == null) throw new IllegalArgumentException("Missing item selection");
        int separator = selection.indexOf('|');
        // With no separator, the whole string is the id.
        return separator < 0 ? selection : selection.substring(0, separator);
    }

    public static void validate(String selection) {
        String id = itemId(selection);
        // The colon check rejects ids without an explicit namespace even when they would otherwise
        // parse.
        if (selection.length() > MAX_LENGTH || id.length() > 160 || !id.contains(":")
                || ResourceLocation.m_135820_(id) == null) {
            throw new IllegalArgumentException("Invalid item selection");
        }
        int separator = selection.indexOf('|');
        if (separator >= 0) {
            try {
                CompoundTag snapshot = TagParser.m_129359_(selection.substring(separator + 1));
                // A snapshot naming another item or a Count other than 1 is refused, as is
                // "minecraft:stone|{id:\"minecraft:stone\",Count:2b}".
                if (!id.equals(snapshot.m_128461_("id")) || snapshot.m_128445_("Count") != 1) {
                    throw new IllegalArgumentException("Item snapshot must match its identifier and contain one item");
                }
            } catch (CommandSyntaxException invalid) {
                // Parse errors are rethrown as IllegalArgumentException, so callers handle one
                // exception type.
                throw new IllegalArgumentException("Invalid item snapshot", invalid);
            }
        }
    }

    public static String encode(ItemStack stack) {
        // An empty stack always encodes as the plain id minecraft:air.
        if (stack.m_41619_()) return "minecraft:air";
        ItemStack single = stack.m_255036_(1);
        String id = ForgeRegistries.ITEMS.getKey(single.m_41720_()).toString();
        // The plain id is used only when there is no tag and the serialized form has no ForgeCaps
        // entry; otherwise the snapshot is appended so that data survives the round trip.
        return !single.m_41782_() && !single.serializeNBT().m_128441_("ForgeCaps")
                ? id : id + "|" + single.m_41739_(new CompoundTag());
    }

    public static ItemStack decode(String selection) {
        validate(selection);
        int separator = selection.indexOf('|');
        ResourceLocation id = new ResourceLocation(itemId(selection));
        // Validation only checks the id's syntax, so an unregistered item is refused here.
        if (!ForgeRegistries.ITEMS.containsKey(id)) throw new IllegalArgumentException("Unknown item: " + id);
        if (separator >= 0) {
            try {
                return ItemStack.m_41712_(TagParser.m_129359_(selection.substring(separator + 1)));
            } catch (CommandSyntaxException invalid) {
                throw new IllegalArgumentException(invalid);
            }
        }
        return new ItemStack(ForgeRegistries.ITEMS.getValue(id));
    }
}
