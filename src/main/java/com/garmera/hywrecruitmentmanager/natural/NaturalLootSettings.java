/*
 * An immutable loot settings record that checks its own limits on construction: item row count,
 * item counts, drop chances, durability percentages and equipment slot names. The nested records
 * check their own ranges and throw IllegalArgumentException with a user-facing message on bad
 * input. equipment(slot) supplies a default rule for slots with no entry.
 */
package com.garmera.hywrecruitmentmanager.natural;

import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Natural loot settings stored on a mob. */
public record NaturalLootSettings(boolean enabled, Mode mode,
                                  List<ItemDrop> items,
                                  EquipmentMode equipmentMode,
                                  Map<String, EquipmentDrop> equipment) {
    public static final int MAX_ROWS = 64;
    public static final int MAX_COUNT = 4096;

    public enum Mode { NORMAL, CUSTOM }

    public enum EquipmentMode { NATIVE, NONE, CUSTOM }

    /**
     * A null mode throws with a message. Items and equipment are copied, so later changes to the
     * passed collections do not reach the record. More than MAX_ROWS item rows, or any equipment
     * key outside EntitySpec.SLOTS, is rejected.
     */
    public NaturalLootSettings {
        Objects.requireNonNull(mode, "Choose a loot mode.");
        Objects.requireNonNull(equipmentMode,
            "Choose an equipment drop mode.");
        items = List.copyOf(items);
        equipment = Map.copyOf(equipment);
        if (items.size() > MAX_ROWS
            || !EntitySpec.SLOTS.containsAll(equipment.keySet()))
            throw new IllegalArgumentException(
                "Invalid natural loot settings.");
    }
    public record ItemDrop(String itemId, double chance, int minimum,
                           int maximum) {
        public ItemDrop {
            // The id is passed through EntitySpec.resource first, so the air check compares the
            // resulting form.
            itemId = EntitySpec.resource(itemId); probability(chance);
            if (itemId.equals("minecraft:air") || minimum < 1 || maximum < minimum
                || maximum > MAX_COUNT) throw new IllegalArgumentException
                ("Loot amount must be 1–4096, with minimum <= maximum.");
        }
    }
    public record EquipmentDrop(double chance, int minDurability,
                                int maxDurability) {
        public EquipmentDrop {
            // Bounds are percentages of remaining durability, from 1 to 100, with minimum not
            // above maximum.
            probability(chance); if (minDurability < 1
            || maxDurability < minDurability || maxDurability > 100) throw
                new IllegalArgumentException
                ("Remaining durability must be 1–100%, with minimum <= maximum.");
        }
    }
    private static void probability(double value) {
        // NaN and infinities are rejected as well as values outside 0 to 1.
        if (!Double.isFinite(value) || value < 0 || value > 1)
            throw new IllegalArgumentException("Drop chance must be 0–100%.");
    }
    public static NaturalLootSettings defaults() {
        return new NaturalLootSettings(true, Mode.NORMAL, List.of(),
            EquipmentMode.NATIVE, Map.of());
    }
    /**
     * Slots without a rule fall back to an 8.5% chance with 25–100% durability remaining.
     */
    public EquipmentDrop equipment(String slot) {
        return equipment.getOrDefault(slot,
            new EquipmentDrop(.085, 25, 100));
    }

    /** Keeps the enabled flag but uses normal loot and native equipment drops. */
    public NaturalLootSettings helper() {
        return new NaturalLootSettings(enabled, Mode.NORMAL,
            List.of(), EquipmentMode.NATIVE, Map.of());
    }
}
