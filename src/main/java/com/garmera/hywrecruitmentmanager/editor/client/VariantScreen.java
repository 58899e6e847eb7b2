/*
 * Edits the variant part of a RandomSpawnSpec in one of three modes: the mob's default appearance,
 * one fixed variant, or a weighted random pool. The constructor derives the mode, fixed id and
 * weight map from the initial spec, buildRows shows only the rows for the current mode, and each
 * change calls rebuild. apply checks every chosen id against the offered choices and passes the
 * result of configure to the save callback. WeightScreen edits one weight and reports it back
 * through its own callback.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.RandomSpawnSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.random.NaturalVariants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

public final class VariantScreen extends EditorFormScreen {
    private enum Mode { DEFAULT, FIXED, RANDOM }
    private final RandomSpawnSpec initial; private final List<NaturalVariants.Choice> choices; private final
            Consumer<RandomSpawnSpec> save; private Mode mode; private String fixed;
    /**
     * Insertion-ordered map from variant id to weight; ids are unique, so the saved pool has one
     * entry per id.
     */
    private final Map<String, Double> weights = new LinkedHashMap<>();
    public VariantScreen(Screen parent, String title, RandomSpawnSpec initial,
                         List<NaturalVariants.Choice> choices, Consumer<RandomSpawnSpec> save) {
        super(parent, title); this.initial = initial; this.choices = List.copyOf(choices); this.save = save;
        // An enabled random pool wins; otherwise an empty chosen variant means DEFAULT and any
        // other value means FIXED.
        mode = initial.variantsEnabled() ? Mode.RANDOM : initial.chosenVariant().isEmpty() ? Mode.DEFAULT
                : Mode.FIXED;
        fixed = initial.chosenVariant();
        // Duplicate ids in the initial pool are merged by summing, so entries a:1.0 and a:2.0
        // become a single a:3.0.
        for (RandomSpawnSpec.Weighted<String> entry : initial.variants()) weights.merge(entry.value(),
                entry.weight(), Double::sum); }
    @Override protected String subtitle() { return "Choose a fixed variant or a weighted pool. HYW paid "
            + "appearances are not used."; }
    /**
     * Falls back to the raw id when it is not among the choices, or to "Choose variant" when the
     * id is empty.
     */
    private String label(String id) { return choices.stream().filter(c -> c.id().equals(id)).map(
            NaturalVariants.Choice::label).findFirst().orElse(id.isEmpty() ? "Choose variant" : id); }
    private List<ListPickerScreen.Choice> picker() { return choices.stream().map(c -> new ListPickerScreen
            .Choice(c.id(), c.label())).toList(); }
    @Override protected void buildRows() {
        action("Mode", switch (mode) { case DEFAULT -> "Mob default"; case FIXED -> "Fixed variant";
            case RANDOM -> "Random variants"; }, "Default retains the mob's native appearance. Fixed always "
                + "uses one choice. Random draws once per new unit and preserves the result across recall.",
                () -> { mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
            if (mode == Mode.FIXED && fixed.isEmpty() && !choices.isEmpty()) fixed = choices.get(0).id(); rebuild(); });
        if (mode == Mode.FIXED) action("Variant", label(fixed),
                "Only supported public variant choices are listed.", () ->
                this.f_96541_.m_91152_(new ListPickerScreen(this, "Choose variant", picker(),
                    v -> { fixed = v; rebuild(); })));
        if (mode == Mode.RANDOM) { action("Add variant", "Choose variant", "Weights control relative "
                    + "probability; this does not change any other random setting.", () ->
                    this.f_96541_.m_91152_(new ListPickerScreen(this, "Choose variant", picker(),
                        v -> { weights.putIfAbsent(v, 1.0); rebuild(); })));
            // Each row captures its own id; a weight edit replaces that id's value in the map and
            // the remove action drops the id.
            for (var pair : new ArrayList<>(weights.entrySet())) selection(label(pair.getKey()), "Weight: "
                        + pair.getValue(), "Higher weight means this variant is selected more often.",
                        () -> this.f_96541_.m_91152_(new WeightScreen(this, pair.getValue(),
                        v -> weights.put(pair.getKey(), v))), () -> weights.remove(pair.getKey())); } }
    public static RandomSpawnSpec configure(RandomSpawnSpec initial, String fixed, boolean random,
                                            List<RandomSpawnSpec.Weighted<String>> pool) { return
            initial.withVariants(fixed, random, pool); }
    /**
     * Fixed mode needs an id from choices; random mode needs a non-empty pool of offered ids only.
     * Failures go to fail instead of saving. The pool is passed in every mode with the random flag
     * set only for RANDOM, and the fixed id is empty unless the mode is FIXED.
     */
    @Override protected void apply() { try { if (mode == Mode.FIXED && choices.stream().noneMatch(
                c -> c.id().equals(fixed))) throw new IllegalArgumentException("Choose a supported variant.");
        if (mode == Mode.RANDOM && (weights.isEmpty() || weights.keySet().stream().anyMatch(id ->
                choices.stream().noneMatch(c -> c.id().equals(id)))))
            throw new IllegalArgumentException("Choose supported variants for the random pool.");
        save.accept(configure(initial, mode == Mode.FIXED ? fixed : "", mode == Mode.RANDOM,
                weights.entrySet().stream().map(e -> new RandomSpawnSpec.Weighted<>(e.getKey(),
                e.getValue())).toList())); this.m_7379_(); } catch (RuntimeException invalid) { fail(invalid); } }
    /**
     * Returns to the mob default with no fixed id and an empty pool.
     */
    @Override protected void reset() { mode = Mode.DEFAULT; fixed = ""; weights.clear(); }
    private static final class WeightScreen extends EditorFormScreen {
        private String weight; private final java.util.function.Consumer<Double> save;
        /**
         * The weight is kept as text and only parsed in apply.
         */
        WeightScreen(Screen parent, double value, java.util.function.Consumer<Double> save) {
            super(parent, "Variant weight"); weight = value + ""; this.save = save; }
        @Override protected void buildRows() { field("Weight", weight, "Greater than 0, up to 1000000.", v -> weight = v); }
        /**
         * Non-numeric text throws from parseDouble; the Weighted built here is discarded, so only
         * whether its construction throws decides if the value is saved. Any error is shown
         * through fail and the screen stays open.
         */
        @Override protected void apply() { try { double value = Double.parseDouble(weight);
            new RandomSpawnSpec.Weighted<>("variant", value); save.accept(value); this.m_7379_(); }
        catch (RuntimeException bad) { fail(bad); } }
        @Override protected void reset() { weight = "1"; } }
}
