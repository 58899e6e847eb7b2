/*
 * Decides when two item selection strings describe the same stack by comparing fingerprint values.
 * A string containing '|' is validated and then reduced to the tag parsed from the text after its
 * first '|'. Any other string is decoded through ItemStackSelection and written into a new
 * CompoundTag. Any failure falls back to the raw string, so a selection that cannot be parsed
 * matches only itself.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/** Treats item choices as duplicates when their parsed stack NBT is equal. */
public final class ItemChoiceDedup {

    private ItemChoiceDedup() {
    }

    public static Object fingerprint(String selection) {
        try {
            if (selection.contains("|")) {
                ItemStackSelection.validate(selection);
                return TagParser.m_129359_(selection.substring(selection.indexOf('|') + 1));
            }
            ItemStack stack = ItemStackSelection.decode(selection);
            return stack.m_255036_(1).m_41739_(new CompoundTag());
        } catch (RuntimeException | CommandSyntaxException unavailable) {
            return selection;
        }
    }

    public static List<ListPickerScreen.Choice> distinct(
            List<ListPickerScreen.Choice> choices) {
        var result = new LinkedHashMap<Object, ListPickerScreen.Choice>();
        for (var choice : choices) {
            // putIfAbsent keeps the first choice for each fingerprint, and LinkedHashMap keeps the
            // input order.
            result.putIfAbsent(fingerprint(choice.id()), choice);
        }
        return List.copyOf(result.values());
    }

    public static boolean same(String first, String second) {
        // Null equals only null; fingerprints are computed only when both strings are non-null.
        return Objects.equals(first, second)
            || (first != null && second != null
                && fingerprint(first).equals(fingerprint(second)));
    }
}
