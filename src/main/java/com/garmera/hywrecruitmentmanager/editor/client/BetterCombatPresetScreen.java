/*
 * Edits a BetterCombatPresetSpec by choosing a preset id and toggling between visual-only and
 * full-profile modes. It can also launch a battle preview of the draft with the pending preset.
 * value is replaced by a new spec on every change. apply hands it to save and calls m_7379_, while
 * reset restores DEFAULT without saving. The preview grafts the spec into a JSON copy of the
 * draft, leaving the draft object untouched.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.google.gson.JsonObject;
import com.garmera.hywrecruitmentmanager.combat.compat.BetterCombatApi;
import com.garmera.hywrecruitmentmanager.combat.compat.BetterCombatPresets;
import com.garmera.hywrecruitmentmanager.editor.data.BetterCombatPresetSpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;

public final class BetterCombatPresetScreen extends EditorFormScreen {
    private BetterCombatPresetSpec value;
    private final Consumer<BetterCombatPresetSpec> save;
    /**
     * Read only when Preview is pressed, so the preview uses whatever the draft holds at that
     * moment.
     */
    private final Supplier<EntitySpec> draft;

    public BetterCombatPresetScreen(Screen parent, BetterCombatPresetSpec initial,
            Consumer<BetterCombatPresetSpec> save, Supplier<EntitySpec> draft) {
        super(parent, "Better Combat Preset");
        value = initial;
        this.save = save;
        this.draft = draft;
    }

    @Override protected void buildRows() {
        // When the mod is not loaded, a no-op row reports it, but the remaining rows are still
        // built.
        if (!BetterCombatApi.loaded()) {
            action("Better Combat", "Not installed",
                    "This integration is optional. Install Better Combat to select and preview presets.", () -> {});
        }
        // Shows the preset id only for a custom spec and Weapon default otherwise; picking an id
        // keeps the current mode.
        action("Attack preset", value.custom() ? value.preset() : "Weapon default",
                "Select a resolved Better Combat profile, including installed addon presets. Missing profiles safely keep weapon defaults.",
                () -> f_96541_.m_91152_(new ListPickerScreen(this, "Weapon Presets",
                        BetterCombatPresets.choices().stream().map(id -> new ListPickerScreen.Choice(id, id)).toList(),
                        id -> value = new BetterCombatPresetSpec(id, value.mode()))));
        action("Apply preset to", value.mode().label(),
                "Animation and stance only keeps real weapon damage, speed, reach and hit shape. Full attack profile also uses preset combo damage multipliers, reach, hit shape and wind-up. Base damage, enchantments and attack speed still come from actual equipment and unit attributes. Native projectile/spell AI is not replaced.",
                () -> {
                    // VISUAL_ONLY becomes FULL_PROFILE and any other mode becomes VISUAL_ONLY;
                    // rebuild refreshes the row label.
                    value = new BetterCombatPresetSpec(value.preset(),
                            value.mode()
                                    == BetterCombatPresetSpec.Mode.VISUAL_ONLY
                                    ? BetterCombatPresetSpec.Mode.FULL_PROFILE
                                    : BetterCombatPresetSpec.Mode.VISUAL_ONLY);
                    rebuild();
                });
        action("Weapon default", "Restore weapon default",
                "Clear the override without changing equipment.", () -> {
                    // reset only replaces value with DEFAULT; nothing is saved until apply.
                    reset();
                    rebuild();
                });
        action("Preview", "Watch preset in battle",
                "Preview the current draft with this preset. A custom preset enables its idle stance on supported humanoid models. AI Override may be needed for mobs without a native melee attack.",
                () -> {
                    // The draft is serialized with TemplateCodec.GSON and the spec is added as
                    // behavior.extensions.combatPreset. The tree is then read back as a new
                    // EntitySpec for the preview.
                    JsonObject json = TemplateCodec.GSON.toJsonTree(draft.get()).getAsJsonObject();
                    json.getAsJsonObject("behavior").getAsJsonObject("extensions")
                            .add("combatPreset", TemplateCodec.GSON.toJsonTree(value));
                    // This form is the preview's parent, so leaving the preview returns to the
                    // same instance with value intact.
                    f_96541_.m_91152_(new BattlePreviewScreen(this,
                            TemplateCodec.GSON.fromJson(json, EntitySpec.class)));
                });
    }

    /**
     * The pending value is saved as it stands; unlike the other forms here, nothing is parsed that
     * could fail.
     */
    @Override protected void apply() { save.accept(value); m_7379_(); }
    @Override protected void reset() { value = BetterCombatPresetSpec.DEFAULT; }
}
