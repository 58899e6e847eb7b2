/*
 * Edits a level-progression spec: an enable toggle, the maximum level, the XP factor and a list of
 * per-attribute growth entries. The growth list is held here and changed in place by the nested
 * growth editor through callbacks, which append new entries and set or remove existing ones by
 * index. Apply parses the two integer fields and passes the flags, the numbers and the current
 * list to the save callback.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.LevelProgressionSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.registries.ForgeRegistries;

/** Editor for mob level progression and per-level attribute growth. */
public final class LevelProgressionScreen extends EditorFormScreen {
    private boolean enabled;
    private String cap, threshold;
    /**
     * Changed by the GrowthScreen callbacks; this same list object is handed to the spec on apply.
     */
    private final List<LevelProgressionSpec.Growth> growth = new ArrayList<>();
    private final Consumer<LevelProgressionSpec> save;

    public LevelProgressionScreen(Screen parent, LevelProgressionSpec initial, Consumer<LevelProgressionSpec> save) {
        super(parent, "Level Progression");
        this.save = save;
        load(initial);
    }

    private void load(LevelProgressionSpec spec) {
        enabled = spec.enabled(); cap = spec.maxLevel() + ""; threshold = spec.xpPerLevel() + "";
        // Clears before copying, so reset replaces the entries instead of adding to them.
        growth.clear(); growth.addAll(spec.attributes());
    }

    @Override protected String subtitle() { return "Enemy kills grant XP equal to their maximum health. Original HYW soldiers keep native leveling."; }

    @Override protected void buildRows() {
        toggle("Enable level progression", enabled, "Off by default. Custom units and mounts level independently. AI Override is not required.", v -> { enabled = v; rebuild(); });
        field("Maximum level", cap, "1 to 512. Reaching the cap stops further level growth.", v -> cap = v);
        field("XP per level factor", threshold, "Next level costs current level × this value. Default 20 matches HYW.", v -> threshold = v);
        action("Add attribute growth", "+ Choose attribute", "Only attributes present on this mob can change. Choose additions or a per-level multiplier for each one.", () -> {
            // At 64 entries the add action silently does nothing.
            if (growth.size() >= 64) return;
            Set<String> used = growth.stream().map(LevelProgressionSpec.Growth::attribute).collect(Collectors.toSet());
            // Offers only registry attributes not already in the list, sorted by key, so this
            // picker cannot give one attribute two entries.
            List<ListPickerScreen.Choice> choices = ForgeRegistries.ATTRIBUTES.getKeys().stream().filter(id -> !used.contains(id.toString())).sorted()
                    .map(id -> new ListPickerScreen.Choice(id.toString(), id.toString())).toList();
            // A picked attribute opens the growth editor preset to an addition of 1. Its save
            // appends to the list, and the null remove callback hides the Remove row for this
            // unsaved entry.
            f_96541_.m_91152_(new ListPickerScreen(this, "Choose Level Attribute", choices, id ->
                    f_96541_.m_91152_(new GrowthScreen(this, new LevelProgressionSpec.Growth(id, LevelProgressionSpec.Operation.ADD, 1), growth::add, null))));
        });
        for (int i = 0; i < growth.size(); i++) {
            // The index is captured per row, and set and remove target that position, so they rely
            // on the list not being reordered between building the rows and running the callback.
            int index = i; LevelProgressionSpec.Growth value = growth.get(i);
            // Since the amount is a double, this shows, for example, "+1.0 / level" for addition
            // or "×1.05 / level" for multiplication.
            action(value.attribute(), (value.operation() == LevelProgressionSpec.Operation.ADD ? "+" : "×") + value.amount() + " / level",
                    "Edit this attribute's per-level amount and operation.", () -> f_96541_.m_91152_(new GrowthScreen(this, value, v -> growth.set(index, v), () -> growth.remove(index))));
        }
    }

    @Override protected void apply() {
        try {
            // A non-integer cap or factor throws NumberFormatException, which fail reports while
            // the screen stays open.
            save.accept(new LevelProgressionSpec(enabled, Integer.parseInt(cap), Integer.parseInt(threshold), growth));
            m_7379_();
        } catch (RuntimeException invalid) { fail(invalid); }
    }

    @Override protected void reset() { load(LevelProgressionSpec.DEFAULT); }

    /**
     * Edits one growth entry for a fixed attribute; the attribute itself cannot be changed here,
     * only its operation and amount.
     */
    private static final class GrowthScreen extends EditorFormScreen {
        private final String attribute;
        private String amount;
        private LevelProgressionSpec.Operation operation;
        private final Consumer<LevelProgressionSpec.Growth> save;
        private final Runnable remove;

        private GrowthScreen(Screen parent, LevelProgressionSpec.Growth initial, Consumer<LevelProgressionSpec.Growth> save, Runnable remove) {
            super(parent, "Per-Level Attribute");
            this.attribute = initial.attribute(); this.amount = initial.amount() + "";
            this.operation = initial.operation(); this.save = save; this.remove = remove;
        }

        @Override protected String subtitle() { return attribute; }

        @Override protected void buildRows() {
            action("Operation", operation == LevelProgressionSpec.Operation.ADD ? "Addition" : "Multiplication",
                    "Addition: base + amount per earned level. Multiplication: base × factor per earned level. Growth never compounds every tick.", () -> {
                operation = operation == LevelProgressionSpec.Operation.ADD ? LevelProgressionSpec.Operation.MULTIPLY : LevelProgressionSpec.Operation.ADD;
                // Switching the operation replaces the amount with that operation's default
                // instead of converting it: "1" for addition, "1.05" for multiplication.
                amount = operation == LevelProgressionSpec.Operation.ADD ? "1" : "1.05"; rebuild();
            });
            field(operation == LevelProgressionSpec.Operation.ADD ? "Added each level" : "Multiplier each level", amount,
                    operation == LevelProgressionSpec.Operation.ADD ? "0 to 1000000. Example: +1 maximum health each earned level." : "0.001 to 100. Example: 1.05 increases by 5% per earned level; 1 leaves it unchanged.", v -> amount = v);
            // Removes the entry from the parent's list and closes without saving.
            if (remove != null) action("Remove attribute", "Remove", "Remove this attribute's level growth.", () -> { remove.run(); m_7379_(); });
        }

        @Override protected void apply() {
            try { save.accept(new LevelProgressionSpec.Growth(attribute, operation, Double.parseDouble(amount))); m_7379_(); }
            catch (RuntimeException invalid) { fail(invalid); }
        }

        @Override protected void reset() {
            // Restores the STANDARD entry for this attribute when one exists; otherwise it falls
            // back to an addition of 1.
            LevelProgressionSpec.Growth original = LevelProgressionSpec.STANDARD.stream().filter(v -> v.attribute().equals(attribute)).findFirst()
                    .orElse(new LevelProgressionSpec.Growth(attribute, LevelProgressionSpec.Operation.ADD, 1));
            operation = original.operation(); amount = original.amount() + "";
        }
    }
}
