/*
 * Edits the projectile part of one combat feature rule: the projectile source, the projectile id,
 * the damage, the projectile-only tuning fields and the impact results. Values are held as
 * editable strings and state, then rebuilt into a new rule from the source rule, so every other
 * rule field is carried over unchanged. Apply checks the optional entity SNBT, hands the rebuilt
 * rule to the save callback and closes the screen. Reset reloads the type's defaults, and Preview
 * opens a preview screen with a rule forced into projectile form.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.abilities.ProjectileCatalog;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.FeaturePresentation;
import com.garmera.hywrecruitmentmanager.editor.data.FeatureTuning;
import com.garmera.hywrecruitmentmanager.editor.data.ImpactSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.TagParser;

final class FeatureProjectileSettingsScreen extends EditorFormScreen {
    private final CombatFeaturesSpec.Rule source;
    private final Supplier<EntitySpec> caster;
    private final Consumer<CombatFeaturesSpec.Rule> save;
    /**
     * Power is kept as text and parsed only when a rule is built; non-numeric text makes the build
     * fail.
     */
    private String projectile, power;
    private ImpactSpec impact;
    /**
     * Insertion order follows FeatureTuning.fields, so rows and the later tuning updates keep the
     * same setting order.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    FeatureProjectileSettingsScreen(Screen parent, CombatFeaturesSpec.Rule source,
                                    Supplier<EntitySpec> caster, Consumer<CombatFeaturesSpec.Rule> save) {
        super(parent, source.type().label + " · Projectile Settings");
        this.source = source;
        this.caster = caster;
        this.save = save;
        load(source);
    }

    /**
     * Filters by the source rule's type, not the loaded rule's type; the two match because reset
     * loads defaults for source.type().
     */
    private void load(CombatFeaturesSpec.Rule rule) {
        projectile = rule.projectileId();
        power = rule.power() + "";
        impact = rule.tuning().impact();
        // Cleared first, so keys from an earlier load cannot survive a reset.
        values.clear();
        for (FeatureTuning.Setting setting : FeatureTuning.fields(source.type())) {
            if (FeaturePresentation.projectileField(setting.key()))
                values.put(setting.key(), rule.tuning().value(setting.key()));
        }
    }

    @Override protected void buildRows() {
        action("Projectile source", impact.heldItem().style().label(),
                "Use a registered projectile or the current equipment stack as an arrow, trident or snowball-style projectile.",
                () -> f_96541_.m_91152_(new HeldItemThrowScreen(this, impact.heldItem(), v -> impact = impact.withHeldItem(v))));
        // The registered projectile picker is offered only when the held-item source is off;
        // otherwise the equipment stack supplies the projectile.
        if (!impact.heldItem().enabled()) {
            action("Projectile type", projectile,
                    "Choose a constructible registered projectile. Private factories may require a compatible adapter.",
                    () -> f_96541_.m_91152_(new ListPickerScreen(this, "Choose Projectile",
                            ProjectileCatalog.ids(f_96541_.f_91073_).stream()
                                    .map(id -> new ListPickerScreen.Choice(id, id)).toList(), id -> projectile = id)));
        }
        field("Projectile damage", power,
                "Configured projectile damage. Outcome features share their power value with the selected damage or healing result.",
                v -> power = v);
        for (FeatureTuning.Setting setting : FeatureTuning.fields(source.type())) {
            if (FeaturePresentation.projectileField(setting.key()))
                field(setting.label(), values.get(setting.key()),
                        "Default: " + setting.initial() + ". " +
                                (setting.kind() == FeatureTuning.Kind.NUMBER
                                        ? "Range: " + setting.min() + " to " + setting.max() + "."
                                        : "Optional compound SNBT for this projectile."),
                        setting.kind() == FeatureTuning.Kind.TEXT ? 16_384 : 32, true,
                        v -> values.put(setting.key(), v));
        }
        action("Impact results / pose", impact.results().size() + " configured results",
                "Choose block and entity impact results and an optional Bow or Trident arm pose.",
                () -> f_96541_.m_91152_(new ImpactEditorScreen(this, impact, v -> impact = v)));
        action("Preview", "Open preview", "Preview this feature's projectile outcome. No change to the saved activation result.", () -> {
            try {
                CombatFeaturesSpec.Rule r = build();
                // For a type that is not itself a projectile, the preview rule has PROJECTILES set
                // as both its result and its tuning's only result, so the preview shows the
                // projectile outcome; the draft being edited is not changed.
                if (!r.type().projectile()) {
                    r = new CombatFeaturesSpec.Rule(r.type(), true, r.range(), r.power(), r.cooldownSeconds(),
                            r.durationSeconds(), r.healthPercent(), r.count(), r.intervalSeconds(),
                            r.projectileId(), r.mobId(), r.effectId(), r.level(), CombatFeaturesSpec.Result.PROJECTILES,
                            r.showRadius(), r.auraRules(), r.deathSpawns(),
                            new FeatureTuning(r.tuning().values(), r.tuning().impact(), r.tuning().bonuses(),
                                    r.tuning().spawns(), List.of(CombatFeaturesSpec.Result.PROJECTILES),
                                    r.tuning().phases(), r.tuning().attributes()));
                }
                f_96541_.m_91152_(new FeaturePreviewScreen(this, caster.get(), r.withEnabled(true)));
            } catch (RuntimeException e) { fail(e); }
        });
    }

    private CombatFeaturesSpec.Rule build() {
        FeatureTuning tuning = source.tuning();
        // Each edited value replaces the source tuning's entry, one key at a time.
        for (var value : values.entrySet()) tuning = tuning.with(value.getKey(), value.getValue());
        tuning = new FeatureTuning(tuning.values(), impact, tuning.bonuses(), tuning.spawns(),
                tuning.results(), tuning.phases(), tuning.attributes()).compact(source.type());
        // Only projectile, power and tuning come from this screen; every other argument is copied
        // from the source rule.
        return new CombatFeaturesSpec.Rule(source.type(), source.enabled(), source.range(),
                Double.parseDouble(power), source.cooldownSeconds(), source.durationSeconds(),
                source.healthPercent(), source.count(), source.intervalSeconds(), projectile, source.mobId(),
                source.effectId(), source.level(), source.result(), source.showRadius(), source.auraRules(),
                source.deathSpawns(), tuning);
    }

    @Override protected void apply() {
        try {
            // A missing or blank entityData value skips the check.
            if (!values.getOrDefault("entityData", "").isBlank()) {
                // The parsed tag is discarded; parsing only rejects malformed SNBT before anything
                // is saved.
                TagParser.m_129359_(values.get("entityData"));
            }
            save.accept(build());
            m_7379_();
        } catch (Exception e) { message = Objects.toString(e.getMessage(), "Invalid projectile settings"); error = true; }
    }

    @Override protected void reset() { load(CombatFeaturesSpec.Rule.defaults(source.type())); }
}
