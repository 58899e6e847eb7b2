/*
 * Edits a draft of projectile and potion ability rules, plus optional combat-feature projectile
 * settings, and hands the finished spec to caller-supplied consumers. The main screen keeps
 * mutable copies of both rule lists; each row passes a ProjectileRuleScreen or PotionRuleScreen to
 * f_96541_.m_91152_, along with a list index (-1 for a new rule). A rule screen holds its numeric
 * settings as text, parses them only when previewing or applying, and then writes the built rule
 * back into the owner's list. Nothing reaches the save consumers until the owner's apply runs, so
 * rule-screen edits and removals stay inside the draft. EffectPickerScreen is a searchable,
 * scrollable list of registered effects that reports the chosen registry ID through a callback.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.abilities.ProjectileCatalog;
import com.garmera.hywrecruitmentmanager.abilities.SafePotionAbilities;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.FeaturePresentation;
import com.garmera.hywrecruitmentmanager.editor.data.ImpactSpec;
import com.garmera.hywrecruitmentmanager.editor.data.LaunchEffectsSpec;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Compound projectile and potion ability editor using the standard editor layout.
 */
public final class AbilityEditorScreen extends EditorFormScreen {
    /**
     * Receives the finished AbilitySpec in apply, and is called only after every row of the draft
     * has been built.
     */
    private final Consumer<AbilitySpec> save;
    /**
     * Supplies the entity used by the projectile, potion and feature preview scenes; it is read
     * each time a preview is requested, not once at construction.
     */
    private final Supplier<EntitySpec> previewSpec;
    /**
     * Mutable draft lists, filled by copying the initial spec's rules, so adding, replacing or
     * removing entries here never alters the lists held by the initial spec.
     */
    private final List<AbilitySpec.ProjectileRule> projectiles = new ArrayList<>();
    private final List<AbilitySpec.PotionRule> potions = new ArrayList<>();
    /**
     * potionTab picks which category buildRows shows; it is not part of the saved spec and is not
     * changed by reset.
     */
    private boolean projectilesEnabled, potionsEnabled, potionTab;
    /**
     * Lazily built cache of projectile picker entries; see projectileChoices().
     */
    private List<ListPickerScreen.Choice> projectileChoices;
    /**
     * Only set by the six-argument constructor; with the other constructors both fields stay null,
     * and apply then skips saving features.
     */
    private CombatFeaturesSpec features;
    private Consumer<CombatFeaturesSpec> saveFeatures;
    private static final String PROJECTILE_HELP = "Launch the selected registered projectile without requiring a weapon. Each rule has "
            + "its own cooldown. Types with private factories, custom owner contracts or native spell setup need a compatible "
            + "adapter; choosing an ID alone cannot supply those contracts.";

    public AbilityEditorScreen(Screen parent, AbilitySpec initial, Consumer<AbilitySpec> save) {
        // Falls back to a default zombie spec for previews when the caller has no entity to
        // preview against.
        this(parent, initial, () -> EntitySpec.defaults("minecraft:zombie"), save);
    }

    public AbilityEditorScreen(Screen parent, AbilitySpec initial, Supplier<EntitySpec> previewSpec,
            Consumer<AbilitySpec> save) {
        super(parent, "Abilities");
        this.save = save;
        this.previewSpec = previewSpec;
        projectilesEnabled = initial.projectilesEnabled();
        potionsEnabled = initial.potionsEnabled();
        projectiles.addAll(initial.projectiles());
        potions.addAll(initial.potions());
        // Initial status text; rule screens later overwrite owner.message and clear owner.error
        // after a successful apply.
        message = "Click an ability to edit its own settings.";
    }

    public AbilityEditorScreen(Screen parent, AbilitySpec initial, Supplier<EntitySpec> previewSpec,
            Consumer<AbilitySpec> save, CombatFeaturesSpec features, Consumer<CombatFeaturesSpec> saveFeatures) {
        this(parent, initial, previewSpec, save);
        this.features = features;
        this.saveFeatures = saveFeatures;
    }

    @Override protected String subtitle() {
        return "Projectiles and potions are optional. Each rule keeps its own cooldown."; }

    @Override protected void buildRows() {
        // Flipping potionTab and calling rebuild swaps the whole row set between the two
        // categories; the draft lists themselves are untouched.
        action("Ability category", potionTab ? "Potions / effects" : "Projectiles",
                "Switch between projectile abilities and potion usage rules.",
                () -> {
                    potionTab = !potionTab;
                    rebuild();
                });

        if (potionTab) {
            toggle("Potion abilities", potionsEnabled,
                    "Enable the potion rules below. Enemy, ally and self roles use army relations. Existing "
                            + "mob effects and original AI are preserved.",
                    value -> potionsEnabled = value);
            action("Add potion rule", "+ Choose an effect",
                    "Add a separate rule. The same effect can be configured for several roles with separate cooldowns.",
                    () -> {
                        // Rules are capped at 64 per list; the check happens before the rule
                        // screen is created, so a full list never gets a "new" screen.
                        if (potions.size() >= 64) {
                            message = "Maximum 64 potion rules."; error = true; return;
                        }
                        // Index -1 marks a brand-new rule, so the rule screen's apply appends
                        // instead of replacing; the rule starts from poison defaults.
                        f_96541_.m_91152_(new PotionRuleScreen(this, -1, AbilitySpec.PotionRule.defaults("minecraft:poison")));
                    });
            for (int i = 0; i < potions.size(); i++) {
                // A copy of the loop variable, because the lambda below needs an effectively final
                // index to reopen this exact list position.
                int index = i;
                AbilitySpec.PotionRule rule = potions.get(i);
                MobEffect effect = effect(rule.effectId());
                // Role names are listed in Role declaration order, not set iteration order; for
                // example, roles {SELF_BUFF, ENEMY} show as "Enemy, Self buff".
                String roles = Arrays.stream(AbilitySpec.Role.values()).filter(rule.roles()::contains)
                        .map(AbilityEditorScreen::roleLabel).collect(Collectors.joining(", "));
                // Row titles are numbered from 1. An ID that is not registered shows its raw text,
                // and effect may be null, giving a row without an effect.
                action(i + 1 + ". " + effectName(rule.effectId()),
                        (rule.enabled() ? "On · " : "Off · ") + roles,
                        rule.effectId() + "\n" + roles + " · Level " + rule.level() + " · "
                                + rule.cooldownSeconds() + " s cooldown per role\nClick to edit this rule.",
                        effect,
                        () -> f_96541_.m_91152_(new PotionRuleScreen(this, index, rule)));
            }
        } else {
            toggle("Projectile abilities", projectilesEnabled, PROJECTILE_HELP, value -> projectilesEnabled = value);
            action("Add projectile", "+ Choose a projectile", PROJECTILE_HELP, () -> {
                if (projectiles.size() >= 64) {
                    message = "Maximum 64 projectile abilities."; error = true; return;
                }
                // New projectile rules start from the arrow defaults and use index -1, so the rule
                // screen appends them to the list.
                f_96541_.m_91152_(new ProjectileRuleScreen(this, -1, AbilitySpec.ProjectileRule.defaults("minecraft:arrow")));
            });
            for (int i = 0; i < projectiles.size(); i++) {
                int index = i;
                AbilitySpec.ProjectileRule rule = projectiles.get(i);
                // When the rule throws a held item, the row is titled by the throw style rather
                // than by the stored entity ID, which is kept but unused for naming.
                action(i + 1 + ". " + (rule.impact().heldItem().enabled()
                                ? rule.impact().heldItem().style().label()
                                : projectileName(rule.entityId())),
                        (rule.enabled() ? "On · " : "Off · ") + rule.count() + " / "
                                + rule.cooldownSeconds() + " s",
                        rule.entityId() + "\n" + PROJECTILE_HELP + "\nClick to edit this ability.",
                        () -> f_96541_.m_91152_(new ProjectileRuleScreen(this, index, rule)));
            }
        }
    }



    /**
     * Builds the picker entries once, from the IDs ProjectileCatalog reports for the current
     * level. If f_91073_ is null at the first call, the empty list is cached and returned from
     * then on.
     */
    private List<ListPickerScreen.Choice> projectileChoices() {
        if (projectileChoices == null) {
            projectileChoices = f_96541_.f_91073_ == null ? List.of() : ProjectileCatalog.ids(f_96541_.f_91073_)
                    .stream().map(id -> new ListPickerScreen.Choice(id, projectileName(id))).toList();
        }
        return projectileChoices;
    }

    /**
     * The AbilitySpec constructor may reject the draft with a RuntimeException; fail then reports
     * it and nothing is saved. Features are saved only after the ability consumer accepts, and
     * m_7379_ runs last, so a failing consumer leaves this screen in place.
     */
    @Override protected void apply() {
        try {
            save.accept(new AbilitySpec(projectilesEnabled, projectiles, potionsEnabled, potions));
            if (saveFeatures != null) saveFeatures.accept(features);
            m_7379_();
        } catch (RuntimeException invalid) { fail(invalid); }
    }
    /**
     * Clears only the ability draft; potionTab and the combat features are left as they are.
     */
    @Override protected void reset() { projectilesEnabled = false; potionsEnabled = false; projectiles.clear(); potions.clear(); }

    /**
     * Second page for combat features that have projectile-related settings. Every change replaces
     * the owner's features field with a new value from features.with(...) instead of mutating it.
     */
    private final class ProjectileFeaturePage extends EditorFormScreen {
        ProjectileFeaturePage(Screen parent) { super(parent, "Projectile Combat Features"); }
        @Override protected void buildRows() {
            // First pass adds feature rows only for types that FeaturePresentation puts in the
            // projectile section. Each row offers an enable toggle, a settings page and a preview
            // that forces the rule on.
            for (CombatFeaturesSpec.Type type : CombatFeaturesSpec.Type.values()) {
                if (FeaturePresentation.projectileSection(type)) {
                    feature(type.label, features.enabled(type), type.description,
                        v -> features = features.with(features.rule(type).withEnabled(v)),
                        () -> f_96541_.m_91152_(new CombatFeaturesScreen.FeaturePage(this, features.rule(type),
                            previewSpec, r -> features = features.with(r))),
                        () -> f_96541_.m_91152_(new FeaturePreviewScreen(this, previewSpec.get(), features.rule(type).withEnabled(true))));
                }
            }
            // Second pass adds an outcome-settings row for each type that
            // FeaturePresentation.outcomes accepts. A type can appear in both passes.
            for (CombatFeaturesSpec.Type type : CombatFeaturesSpec.Type.values()) {
                if (FeaturePresentation.outcomes(type)) {
                    action(type.label + " projectiles", "Settings / impact",
                        "Configure the projectile outcome for this combat feature. Enable the feature and select its "
                            + "Projectiles activation result in Combat Features.",
                        () -> f_96541_.m_91152_(new FeatureProjectileSettingsScreen(this, features.rule(type), previewSpec,
                            r -> features = features.with(r))));
                }
            }
        }
        /**
         * The feature changes are already written to the owner's features field as they happen, so
         * apply only calls m_7379_.
         */
        @Override protected void apply() { m_7379_(); }
        /**
         * Restores defaults only for projectile-section types; types that appear only in the
         * outcomes pass keep their current rules.
         */
        @Override protected void reset() {
            for (CombatFeaturesSpec.Type type : CombatFeaturesSpec.Type.values()) {
                if (FeaturePresentation.projectileSection(type)) features = features.with(CombatFeaturesSpec.Rule.defaults(type));
            }
        }
    }


    /**
     * Turns a registry ID into a display name, falling back to the ID text when it does not parse
     * or is not registered. The containsKey guard stops an unknown ID from being named after
     * whatever getValue returns for a missing key.
     */
    private static String projectileName(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        EntityType<?> type = key != null && ForgeRegistries.ENTITY_TYPES.containsKey(key)
                ? ForgeRegistries.ENTITY_TYPES.getValue(key) : null;
        return type == null ? id : type.m_20676_().getString();
    }

    /**
     * Returns null for an ID that does not parse; otherwise it returns the registry's getValue
     * result unchanged. Callers treat null as "not a registered effect".
     */
    private static MobEffect effect(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(key);
    }

    /**
     * Falls back to the raw ID so rows still show something readable when the effect cannot be
     * resolved.
     */
    private static String effectName(String id) {
        MobEffect value = effect(id);
        return value == null ? id : value.m_19482_().getString();
    }

    /**
     * An exhaustive switch expression with no default, so adding a Role constant without a
     * matching case stops compilation here.
     */
    private static String roleLabel(AbilitySpec.Role role) {
        return switch (role) {
            case ENEMY -> "Enemy";
            case ALLY_HEAL -> "Ally healing";
            case ALLY_BUFF -> "Ally buff";
            case SELF_HEAL -> "Self healing";
            case SELF_BUFF -> "Self buff";
        };
    }

    /**
     * Editor for one projectile rule. Fields stay as strings until buildRule parses them, so
     * invalid text can be typed freely and is only rejected on preview or apply.
     */
    private static final class ProjectileRuleScreen extends EditorFormScreen {
        private final AbilityEditorScreen owner;
        /**
         * The original rule's key is carried through unchanged, so an edited rule keeps its
         * identity when it replaces the list entry.
         */
        private final int index; private final String key;
        private String id, cooldown, count, interval, range, speed, inaccuracy, damage, entityData, pierce;
        private boolean enabled, simultaneous; private LaunchEffectsSpec launch;
        private ImpactSpec impact;

        private ProjectileRuleScreen(AbilityEditorScreen owner, int index, AbilitySpec.ProjectileRule rule) {
            super(owner, index < 0 ? "New Projectile Ability" : "Projectile Ability");
            // Index is the rule's position in owner.projectiles, or -1 when the rule is new.
            this.owner = owner; this.index = index; key = rule.key(); load(rule);
            message = "Private projectile factories and native spell data may need an adapter.";
        }

        /**
         * Copies every rule value into editable state; reset reuses it with arrow defaults, which
         * keeps this screen's key but replaces all other settings.
         */
        private void load(AbilitySpec.ProjectileRule rule) {
            id = rule.entityId(); enabled = rule.enabled(); cooldown = Double.toString(rule.cooldownSeconds());
            count = Integer.toString(rule.count()); interval = Integer.toString(rule.intervalTicks());
            range = Double.toString(rule.range()); speed = Double.toString(rule.speed());
            inaccuracy = Double.toString(rule.inaccuracy()); damage = Double.toString(rule.damage());
            entityData = rule.entityData(); launch = rule.launchEffects(); impact = rule.impact(); simultaneous = rule.simultaneous(); pierce = Integer.toString(rule.pierceCount());
        }

        @Override protected void buildRows() {
            action("Projectile source", impact.heldItem().style().label(),
                "Use the registered projectile below, or throw the current equipment item like an arrow, trident or snowball.",
                () -> f_96541_.m_91152_(new HeldItemThrowScreen(this, impact.heldItem(), v -> impact = impact.withHeldItem(v))));
            // Type selection rows are hidden while a held item is thrown. The stored id is still
            // kept and still validated by apply.
            if (!impact.heldItem().enabled()) {
                action("Projectile type", projectileName(id), id + "\n" + PROJECTILE_HELP,
                        () -> f_96541_.m_91152_(new ListPickerScreen(this, "Choose Registered Projectile",
                                owner.projectileChoices(), selected -> id = selected)));
                field("Projectile registry ID", id,
                        "Registered projectile entity ID. The picker lists types whose normal factory creates a projectile. "
                                + "Unsupported private factories still require an adapter.",
                        256, true, value -> id = value);
            }
            toggle("Enabled", enabled, "Turn only this projectile rule on or off.", value -> enabled = value);
            action("Launch sound / particles", "Settings", "Separate sound and particle settings for this firing rule.",
                    () -> f_96541_.m_91152_(new LaunchEffectsScreen(this, launch, v -> launch = v)));
            action("Impact results / pose", impact.results().size() + " configured results",
                    "Configure block/entity impact outcomes and optional Bow or Trident arm pose.",
                    () -> f_96541_.m_91152_(new ImpactEditorScreen(this, impact, value -> impact = value)));
            // Preview builds the rule from the current text without the registry or instance
            // checks in apply, so a preview can be attempted for an unverified type. Parse errors
            // go to fail instead of opening the preview.
            action("Preview projectile", "Open preview", "Watch this draft's projectile flight, burst and impact results in an isolated scene. This does not Apply or Save changes. No spell mod is required.", () -> {
                try { f_96541_.m_91152_(new ProjectilePreviewScreen(this, owner.previewSpec.get(), buildRule())); }
                catch (RuntimeException invalid) { fail(invalid); }
            });
            field("Pierce count", pierce, "0: native behavior or one held-item hit. 1–127: pass through this many additional targets. Supported by held-item throws and arrow-family projectiles; other types may not support piercing. Every pierced target controls impact results.", v -> pierce = v);
            field("Cooldown (seconds)", cooldown,
                    "Time between bursts, from 0.05 to 86400 seconds. Every projectile rule has a separate cooldown.",
                    value -> cooldown = value);
            field("Projectiles per burst", count,
                    "Whole number from 1 to 64. Each projectile uses this rule's speed, spread and damage.",
                    value -> count = value);
            toggle("Simultaneous salvo", simultaneous,
                    "On: launch every projectile in the same tick, like a shotgun. Off: fire sequentially using Burst interval. Inaccuracy controls spread in either mode.",
                    v -> simultaneous = v);
            // Editable only when the salvo is sequential; the value is still parsed by buildRule
            // either way, so it must remain a whole number.
            field("Burst interval (ticks)", interval,
                    "Whole number from 1 to 1200 ticks between sequential shots. Ignored for a simultaneous salvo. "
                            + "20 ticks equal one second.",
                    32, !simultaneous, value -> interval = value);
            field("Target range (blocks)", range,
                    "Maximum firing range from 1 to 128 blocks.", value -> range = value);
            field("Projectile speed", speed,
                    "Launch speed from 0.1 to 10. Projectile types may also apply their native acceleration or drag.",
                    value -> speed = value);
            field("Inaccuracy", inaccuracy,
                    "Spread from 0 to 20. Zero aims directly at the target.", value -> inaccuracy = value);
            field("Damage override", damage,
                    "-1 keeps native projectile damage. 0 to 1000000 replaces supported damage attributed to this projectile.",
                    value -> damage = value);
            field("Entity data (SNBT)", entityData,
                    "Optional compound SNBT, up to 16384 characters. Example: {NoGravity:1b}. Custom projectile setup "
                            + "still needs a factory compatible with a mob shooter.",
                    16_384, true, value -> entityData = value);
            // Only existing rules can be removed. Removal edits the owner's draft list at once and
            // calls m_7379_; the owner must still apply for the removal to be saved.
            if (index >= 0) action("Remove ability", "Remove this projectile rule",
                    "Remove only this rule from the ability draft.",
                    () -> { owner.projectiles.remove(index); m_7379_(); });
        }

        /**
         * Validation order is registry lookup, then an instance check (only when f_91073_ is
         * non-null), then SNBT syntax, then number parsing in buildRule. The first failure is
         * reported through fail and leaves the owner's list unchanged.
         */
        @Override protected void apply() {
            try {
                ResourceLocation registryId = ResourceLocation.m_135820_(id);
                EntityType<?> type = registryId != null && ForgeRegistries.ENTITY_TYPES.containsKey(registryId)
                        ? ForgeRegistries.ENTITY_TYPES.getValue(registryId) : null;
                if (type == null) throw new IllegalArgumentException("Choose a registered projectile entity ID.");
                if (f_96541_.f_91073_ != null) {
                    Object created;
                    try {
                        // Creating a throwaway instance catches factories that throw, or cannot
                        // link, in this environment; both are reported as needing an adapter
                        // rather than crashing the screen.
                        created = type.m_20615_(f_96541_.f_91073_);
                    } catch (RuntimeException | LinkageError incompatible) {
                        throw new IllegalArgumentException("This factory cannot create a projectile. A private "
                                + "projectile factory needs a compatible adapter.");
                    }
                    // A registered entity that is not a Projectile, such as a mob ID typed into
                    // the field, is rejected here.
                    if (!(created instanceof Projectile)) {
                        throw new IllegalArgumentException("This type is not a projectile.");
                    }
                }
                if (!entityData.isBlank()) {
                    // The SNBT is parsed only to check it; the stored entityData string is the raw
                    // text, not the parsed tag.
                    try { TagParser.m_129359_(entityData); } catch (CommandSyntaxException invalid) {
                        throw new IllegalArgumentException("Entity data must be valid compound SNBT: " + invalid.getRawMessage().getString());
                    }
                }
                AbilitySpec.ProjectileRule rule = buildRule();
                // The index decides between appending a new rule and replacing the edited one in
                // place.
                if (index < 0) owner.projectiles.add(rule); else owner.projectiles.set(index, rule);
                owner.message = "Projectile ability updated in this draft."; owner.error = false; m_7379_();
            } catch (RuntimeException invalid) { fail(invalid); }
        }
        /**
         * Shared by preview and apply. It re-checks the SNBT because preview skips apply's checks.
         * Any field that is not a number throws NumberFormatException; for example, count "1.5"
         * fails Integer.parseInt.
         */
        private AbilitySpec.ProjectileRule buildRule() {
            if (!entityData.isBlank()) { try { TagParser.m_129359_(entityData); } catch (CommandSyntaxException invalid) { throw new IllegalArgumentException("Entity data must be valid compound SNBT."); } }
            return new AbilitySpec.ProjectileRule(key, id, enabled, Double.parseDouble(cooldown), Integer.parseInt(count), Integer.parseInt(interval), Double.parseDouble(range), Double.parseDouble(speed), Double.parseDouble(inaccuracy), Double.parseDouble(damage), entityData, impact, simultaneous, Integer.parseInt(pierce), launch);
        }
        @Override protected void reset() { load(AbilitySpec.ProjectileRule.defaults("minecraft:arrow")); }
    }

    /**
     * Editor for one potion usage rule, which may cover several roles. Like the projectile screen,
     * it keeps numbers as text until buildPotion parses them.
     */
    private static final class PotionRuleScreen extends EditorFormScreen {
        private final AbilityEditorScreen owner; private final int index; private final String key;
        private String id, level, duration, cooldown, range, health, count, inaccuracy;
        /**
         * Roles edited here live in this screen's own EnumSet; load clears it and copies in the
         * rule's roles.
         */
        private final EnumSet<AbilitySpec.Role> roles = EnumSet.noneOf(AbilitySpec.Role.class);
        private boolean enabled, infinite; private LaunchEffectsSpec launch;

        private PotionRuleScreen(AbilityEditorScreen owner, int index, AbilitySpec.PotionRule rule) {
            super(owner, index < 0 ? "New Potion Usage Rule" : "Potion Usage Rule");
            this.owner = owner; this.index = index; key = rule.key(); load(rule);
        }

        private void load(AbilitySpec.PotionRule rule) {
            // Clearing before adding matters because reset calls load again on the same set, and
            // leftover roles would otherwise survive.
            id = rule.effectId(); roles.clear(); roles.addAll(rule.roles()); enabled = rule.enabled(); infinite = rule.infinite();
            level = Integer.toString(rule.level()); duration = Double.toString(rule.durationSeconds());
            cooldown = Double.toString(rule.cooldownSeconds()); range = Double.toString(rule.range());
            health = Double.toString(rule.healthPercent()); count = Integer.toString(rule.count()); inaccuracy = Double.toString(rule.inaccuracy()); launch = rule.launchEffects();
        }

        @Override protected void buildRows() {
            action("Potion effect", effectName(id), id + "\nChoose from all registered effects, including effects supplied by other mods.",
                effect(id), () -> f_96541_.m_91152_(new EffectPickerScreen(this, id, selected -> id = selected)));
            field("Effect registry ID", id, "Registry ID of the effect applied by this rule.", 256, true, value -> id = value);
            toggle("Enabled", enabled, "Turn only this usage rule on or off.", value -> enabled = value);
            action("Launch sound / particles", "Settings", "Separate presentation for this potion rule, including self application.",
                    () -> f_96541_.m_91152_(new LaunchEffectsScreen(this, launch, v -> launch = v)));
            // One toggle per Role constant, so every role defined in the enum gets a row
            // automatically.
            for (AbilitySpec.Role role : AbilitySpec.Role.values()) {
                toggle("Use " + roleLabel(role), roles.contains(role),
                    "Select several roles for this effect. Each role has an independent cooldown and chooses its own eligible target. Support roles reject harmful effects. Instant Health / Damage adapt to living and undead recipients in Enemy and Healing roles.",
                    value -> { if (value) roles.add(role); else roles.remove(role); });
            }
            field("Effect level", level,
                "Whole number from 1 to 255. Level 1 means amplifier 0. Instant Health / Damage heal in Healing roles and damage in Enemy roles, including undead recipients.",
                value -> level = value);
            toggle("Infinite duration", infinite,
                "On: persistent effects have no expiry. Instant effects still use their normal one-time behavior.",
                value -> infinite = value);
            // Editable only while infinite duration is off, but buildPotion still parses it, so it
            // must stay numeric.
            field("Duration (seconds)", duration,
                "Timed duration from 0.05 to 86400 seconds; 0.05 seconds is one tick. Splash distance scales finite duration, with at least one tick. Ignored for instant effects and while infinite duration is enabled.",
                32, !infinite, value -> duration = value);
            field("Cooldown (seconds)", cooldown,
                "Time between uses of this rule, from 0.05 to 86400 seconds.",
                value -> cooldown = value);
            field("Potions per salvo", count,
                "Throw 1 to 64 potions in the same tick for each selected enemy or ally role. Self roles apply once to the caster.",
                v -> count = v);
            field("Potion inaccuracy", inaccuracy,
                "Spread from 0 to 20. Zero sends all potions toward the same point; increase it for a shotgun-style spread.",
                v -> inaccuracy = v);
            field("Target range (blocks)", range,
                "Maximum distance from 1 to 128 blocks. Self rules target the caster.", value -> range = value);
            // Editable only when at least one selected role has heal() true. Because the editable
            // flag is fixed when the rows are built, it updates only after the rows are rebuilt.
            field("Heal below health (%)", health,
                "Healing roles activate below this percentage of maximum health, from 1 to 100. Buff and enemy roles "
                        + "do not use this threshold.",
                32, roles.stream().anyMatch(AbilitySpec.Role::heal), value -> health = value);
            action("Preview potion", "Open preview",
                "Choose a selected usage role and preview real potion flight, splash, health and effects. No changes are saved.",
                () -> {
                    // Preview requires a non-empty role set, via buildPotion, but skips the
                    // registry and role-safety checks that apply performs.
                    try { f_96541_.m_91152_(new PotionPreviewScreen(this, owner.previewSpec.get(), buildPotion())); }
                    catch (RuntimeException invalid) { fail(invalid); }
                });
            // Only existing rules can be removed; the removal lands in the owner's draft list
            // immediately.
            if (index >= 0) action("Remove rule", "Remove this potion rule",
                "Remove only this usage rule from the ability draft.",
                () -> { owner.potions.remove(index); m_7379_(); });
        }

        /**
         * Checks, in order, a resolvable effect, at least one role, and every selected role being
         * supported for that effect by SafePotionAbilities. Any failure leaves the owner's list
         * unchanged.
         */
        @Override protected void apply() {
            try {
                MobEffect selectedEffect = effect(id);
                if (selectedEffect == null) throw new IllegalArgumentException("Choose a registered potion effect ID.");
                if (roles.isEmpty()) throw new IllegalArgumentException("Choose at least one potion usage role.");
                // A single unsupported role rejects the whole rule, even when the other selected
                // roles are acceptable.
                if (roles.stream().anyMatch(role -> !SafePotionAbilities.supportsRole(selectedEffect, role))) {
                    throw new IllegalArgumentException("This effect cannot be used safely for this support role. "
                            + "Choose a beneficial effect, or use a Healing role for Instant Health / Damage.");
                }
                AbilitySpec.PotionRule rule = buildPotion();
                if (index < 0) owner.potions.add(rule); else owner.potions.set(index, rule);
                owner.message = "Potion usage rule updated in this draft."; owner.error = false; m_7379_();
            } catch (RuntimeException invalid) { fail(invalid); }
        }
        /**
         * The primary role is the first selected role in Role declaration order; for example,
         * {SELF_HEAL, ALLY_BUFF} gives ALLY_BUFF. The empty-set check above is what makes
         * orElseThrow unreachable.
         */
        private AbilitySpec.PotionRule buildPotion() {
            if (roles.isEmpty()) throw new IllegalArgumentException("Choose at least one potion usage role.");
            AbilitySpec.Role primary = Arrays.stream(AbilitySpec.Role.values()).filter(roles::contains).findFirst().orElseThrow();
            return new AbilitySpec.PotionRule(key, enabled, id, primary, Integer.parseInt(level), Double.parseDouble(duration), infinite, Double.parseDouble(cooldown), Double.parseDouble(range), Double.parseDouble(health), roles, Integer.parseInt(count), Double.parseDouble(inaccuracy), launch);
        }
        @Override protected void reset() { load(AbilitySpec.PotionRule.defaults("minecraft:poison")); }
    }

    /**
     * Search-and-pick list of registered effects that passes the chosen registry ID to the
     * callback, then calls m_7379_, which hands parent back to f_96541_.m_91152_.
     */
    static final class EffectPickerScreen extends Screen {
        private final Screen parent; private final Consumer<String> selected; private final String current;
        /**
         * Taken once when the screen is created and sorted by display name, so filtering keeps
         * that alphabetical order.
         */
        private final List<MobEffect> effects = ForgeRegistries.MOB_EFFECTS.getValues().stream()
                .sorted(Comparator.comparing(value -> value.m_19482_().getString())).toList();
        /**
         * offset is the index of the first filtered effect shown in the top button row.
         */
        private List<MobEffect> filtered = List.of(); private final List<Button> rows = new ArrayList<>(); private String query = ""; private int offset;

        EffectPickerScreen(Screen parent, String current, Consumer<String> selected) {
            super(Component.m_237113_("Choose Potion Effect")); this.parent = parent; this.current = current; this.selected = selected;
        }

        @Override protected void m_7856_() {
            rows.clear(); EditBox search = m_142416_(new EditBox(f_96547_, 12, 31, f_96543_ - 24, 20,
                    Component.m_237113_("Search effects"))); search.m_94199_(160); search.m_94144_(query);
            search.m_257771_(Component.m_237113_("Search names or registry IDs"));
            search.m_94151_(value -> { query = value; offset = 0; refresh(); });
            // Fits as many 24-pixel rows as the height allows, minus the header and footer, with
            // at least one. For example, f_96544_ 240 gives (240 - 95) / 24 = 6 rows.
            int count = Math.max(1, (f_96544_ - 95) / 24);
            for (int i = 0; i < count; i++) {
                int row = i;
                // Buttons are fixed slots whose labels change on refresh; a click on a slot past
                // the end of the filtered list does nothing.
                rows.add(m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
                    if (offset + row >= filtered.size()) return;
                    this.selected.accept(ForgeRegistries.MOB_EFFECTS.getKey(filtered.get(offset + row)).toString());
                    m_7379_();
                }).m_252987_(35, 58 + i * 24, f_96543_ - 61, 20).m_253136_()));
            }
            // The scroll bar reads the match count, slot count and offset through suppliers, so it
            // follows every refresh without being rebuilt.
            m_142416_(new DragScrollBar(f_96543_ - 19, 58, count * 24, () -> filtered.size(), rows::size, () -> offset, value -> { offset = value; refresh(); }));
            m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> m_7379_()).m_252987_(f_96543_ / 2 - 35, f_96544_ - 28, 70, 20).m_253136_());
            // Both the row buttons and the scroll bar must exist before the first refresh, which
            // sizes its clamp and labels from rows.
            refresh(); m_264313_(search);
        }

        /**
         * Matches the lowercased query against the display name and registry ID together. For
         * example, "regen" matches an effect whose text is "Regeneration minecraft:regeneration",
         * and an empty query matches every effect.
         */
        private void refresh() {
            String needle = query.toLowerCase(Locale.ROOT);
            filtered = effects.stream().filter(candidate -> (candidate.m_19482_().getString() + " " + ForgeRegistries.MOB_EFFECTS.getKey(candidate)).toLowerCase(Locale.ROOT).contains(needle)).toList();
            // Keeps offset within [0, matches - slots]; for example, with 30 matches and 6 slots
            // it stays between 0 and 24.
            offset = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - rows.size())));
            for (int i = 0; i < rows.size(); i++) {
                // Only slots that have an effect get a label and a tooltip; the remaining slots
                // have f_93624_ set to false.
                Button row = rows.get(i); row.f_93624_ = offset + i < filtered.size();
                if (row.f_93624_) {
                    MobEffect value = filtered.get(offset + i);
                    String id = ForgeRegistries.MOB_EFFECTS.getKey(value).toString();
                    // A check mark prefixes the effect whose ID equals the one the picker was
                    // opened with.
                    row.m_93666_(Component.m_237113_(f_96547_.m_92834_((current.equals(id) ? "✓ " : "")
                            + value.m_19482_().getString(), f_96543_ - 78)));
                    row.m_257544_(Tooltip.m_257550_(Component.m_237113_(value.m_19482_().getString() + "\n" + id)));
                }
            }
        }
        /**
         * Calls m_94120_ on each EditBox child every time m_86600_ runs.
         */
        @Override public void m_86600_() { for (GuiEventListener child : m_6702_()) if (child instanceof EditBox edit) edit.m_94120_(); }
        @Override public boolean m_6050_(double x, double y, double delta) {
            // Wheel input over the list area moves by one row per notch, up for a positive delta.
            // refresh then clamps the new offset, so scrolling past either end has no effect.
            if (y >= 58 && y < f_96544_ - 34) { offset += delta > 0 ? -1 : 1; refresh(); return true; }
            return super.m_6050_(x, y, delta);
        }
        /**
         * Returns to the parent screen instead of closing; both the Back button and a row
         * selection end up here.
         */
        @Override public void m_7379_() { f_96541_.m_91152_(parent); }
        @Override public boolean m_7043_() { return false; }
        @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            m_280273_(graphics); graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 11, 0xFFE5BC);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            // Draws each visible row's effect icon at x 12, one pixel below its button, stopping
            // at whichever is smaller: the slot count or the number of matches.
            for (int i = 0; i < rows.size() && offset + i < filtered.size(); i++) {
                graphics.m_280159_(12, 59 + i * 24, 0, 18, 18, f_96541_.m_91306_().m_118732_(filtered.get(offset + i)));
            }
        }
    }
}
