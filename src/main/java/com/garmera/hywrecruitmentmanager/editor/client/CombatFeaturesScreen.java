/*
 * Builds the client-side editor for a unit's automatic combat features. It has a top screen that
 * summarizes each category, a CategoryPage per category, and detail pages for single features,
 * Attack Point, death spawns and aura effects. Every subpage edits state held by the enclosing
 * CombatFeaturesScreen, either by reassigning its draft and skills fields or through Consumer
 * callbacks, and save and saveSkills are called only by the top screen's apply. Feature detail
 * pages keep numeric inputs as text and parse them only when a rule is built, so bad input becomes
 * a RuntimeException that fail reports. The skill-based rows (Spin, Dash, Slam, Parry,
 * Beastmaster, Attack Point) appear only when a SkillSpec was supplied.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.abilities.ProjectileCatalog;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec.Type;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.FeaturePresentation;
import com.garmera.hywrecruitmentmanager.editor.data.FeatureTuning;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Its fields are read and reassigned by the inner CategoryPage and PointAttackPage, so those pages
 * work on the same draft and skills.
 */
public final class CombatFeaturesScreen extends EditorFormScreen {
    /**
     * Skill configuration being edited. It stays null with the two shorter constructors, which
     * hides every skill row and skips skill counting and skill resets.
     */
    private SkillSpec skills;
    /**
     * Receives skills when the top screen applies, and is skipped when null.
     */
    private Consumer<SkillSpec> saveSkills;
    /**
     * Working copy of the feature rules. Each edit reassigns it with the result of with, so pages
     * always read the latest value through this field.
     */
    private CombatFeaturesSpec draft;
    private final Consumer<CombatFeaturesSpec> save;
    /**
     * Called each time a preview opens, so a preview uses whatever entity the supplier returns at
     * that moment.
     */
    private final Supplier<EntitySpec> previewSpec;

    /**
     * Previews use a default zombie EntitySpec, and no skills are edited.
     */
    public CombatFeaturesScreen(Screen parent, CombatFeaturesSpec initial,
                                Consumer<CombatFeaturesSpec> save) {
        this(parent, initial, () -> EntitySpec.defaults("minecraft:zombie"), save);
    }

    /**
     * A null initial falls back to CombatFeaturesSpec.DEFAULT, so draft is never null for
     * buildRows, reset and apply.
     */
    public CombatFeaturesScreen(Screen parent, CombatFeaturesSpec initial,
                                Supplier<EntitySpec> previewSpec, Consumer<CombatFeaturesSpec> save) {
        super(parent, "Automatic Combat Features");
        this.previewSpec = previewSpec;
        this.draft = initial == null ? CombatFeaturesSpec.DEFAULT : initial;
        this.save = save;
        this.message = "All features are optional. Enabled features run automatically without commands.";
    }

    /**
     * Only this constructor supplies skills and their consumer, which enables the skill rows on
     * the category pages.
     */
    public CombatFeaturesScreen(Screen parent, CombatFeaturesSpec initial,
            Supplier<EntitySpec> previewSpec, Consumer<CombatFeaturesSpec> save,
            SkillSpec skills, Consumer<SkillSpec> saveSkills) {
        this(parent, initial, previewSpec, save);
        this.skills = skills;
        this.saveSkills = saveSkills;
    }

    @Override protected String subtitle() {
        return "Choose a category, then open a feature's settings.";
    }

    /**
     * Adds one row per category with an "enabled / total" summary. total starts as the number of
     * Type constants in the category, and enabled as the enabled draft rules in it. When skills
     * exist, each skill kind mapped to the category, Beastmaster for SUMMONING and Attack Point
     * for ATTACK each add one to total, and one to enabled when on. For example, ATTACK gains two:
     * SPIN, through skillCategory's default, and Attack Point.
     */
    @Override protected void buildRows() {
        for (CombatFeaturesSpec.Category category : CombatFeaturesSpec.Category.values()) {
            long total = Arrays.stream(CombatFeaturesSpec.Type.values())
                    .filter(t -> t.category == category).count();
            long enabled = draft.rules().stream()
                    .filter(r -> r.type().category == category && r.enabled()).count();
            if (skills != null) {
                for (String kind : List.of("SPIN", "DASH", "SLAM", "PARRY")) {
                    if (skillCategory(kind) == category) {
                        total++;
                        if (skillEnabled(kind)) enabled++;
                    }
                }
                if (category == CombatFeaturesSpec.Category.SUMMONING) {
                    total++;
                    if (skills.beastmasterEnabled()) enabled++;
                }
                if (category == CombatFeaturesSpec.Category.ATTACK) {
                    total++;
                    if (skills.pointAttack()) enabled++;
                }
            }
            // The row opens a CategoryPage with this screen as parent, and that page writes its
            // edits straight into draft and skills.
            action(category.label, enabled + " / " + total + " enabled",
                    "Open the features in this category. Changes remain in the draft until Apply.",
                    () -> f_96541_.m_91152_(new CategoryPage(this, category)));
        }
    }

    /**
     * Commits the draft and, if a skill consumer was given, the skills, then calls m_7379_.
     * Subpage apply methods only write into these fields or lists, so this is the only place
     * either outer consumer runs.
     */
    @Override protected void apply() {
        save.accept(draft);
        if (saveSkills != null) saveSkills.accept(skills);
        m_7379_();
    }

    /**
     * Replaces every Type's rule with Rule.defaults one at a time and restores the whole SkillSpec
     * to DEFAULT. Nothing is saved until apply.
     */
    @Override protected void reset() {
        for (CombatFeaturesSpec.Type type : CombatFeaturesSpec.Type.values()) {
            draft = draft.with(CombatFeaturesSpec.Rule.defaults(type));
        }
        // The check keeps skills null when none were supplied, so skill rows stay hidden.
        if (skills != null) skills = SkillSpec.DEFAULT;
    }

    /**
     * Lists one category's features. As an inner class it reassigns the outer draft and skills, so
     * its toggles change the draft immediately.
     */
    private final class CategoryPage extends EditorFormScreen {
        private final CombatFeaturesSpec.Category category;

        CategoryPage(Screen parent, CombatFeaturesSpec.Category category) {
            super(parent, category.label);
            this.category = category;
        }

        @Override protected String subtitle() {
            return "Click a feature to open its activation and settings page.";
        }

        /**
         * Skill rows come first in SPIN, DASH, SLAM, PARRY order, then Beastmaster and Attack
         * Point, followed by every Type in this category in enum order. Each feature row gets a
         * toggle handler, a settings handler and a preview handler.
         */
        @Override protected void buildRows() {
            if (skills != null) {
                for (String kind : List.of("SPIN", "DASH", "SLAM", "PARRY")) {
                    if (skillCategory(kind) == category) {
                        // The settings page receives this kind's current flag and settings. Its
                        // callback writes both back together, settings through with first and then
                        // the flag through withEnabled.
                        feature(skillName(kind), skillEnabled(kind),
                                "Independent trigger, damage, range, duration, movement and cooldown. Original effects and animations on supported humanoids.",
                                on -> skills = skills.withEnabled(kind, on),
                                () -> f_96541_.m_91152_(new IndividualSkillScreen(
                                        this, kind, skillEnabled(kind), skills.settings(kind),
                                        CombatFeaturesScreen.this.previewSpec, skills,
                                        (on, next) -> skills = skills.with(kind, next).withEnabled(kind, on))),
                                () -> f_96541_.m_91152_(new SkillPreviewScreen(this,
                                        CombatFeaturesScreen.this.previewSpec.get(), skills.forKind(kind))));
                    }
                }
                // Beastmaster settings go through SkillEditorScreen, whose callback hands back a
                // whole SkillSpec that replaces skills.
                if (category == CombatFeaturesSpec.Category.SUMMONING) {
                    feature("Beastmaster", skills.beastmasterEnabled(),
                            "Automatically summon configured units during combat. Each entry retains its count, interval and lifetime while Off.",
                            on -> skills = skills.withBeastmasterEnabled(on),
                            () -> f_96541_.m_91152_(new SkillEditorScreen(
                                    this, skills, CombatFeaturesScreen.this.previewSpec,
                                    value -> skills = value)),
                            () -> f_96541_.m_91152_(new SkillPreviewScreen(
                                    this, CombatFeaturesScreen.this.previewSpec.get(),
                                    skills.forSummons())));
                }
                // Toggling rebuilds the spec through pointToggle so every other skill value is
                // kept. The preview uses pointPreview, which runs only the point attack.
                if (category == CombatFeaturesSpec.Category.ATTACK) {
                    feature("Attack Point", skills.pointAttack(),
                            "Enable the RTS command to approach a location and start the mob's own attack.",
                            on -> skills = pointToggle(skills, on),
                            () -> f_96541_.m_91152_(new PointAttackPage(this)),
                            () -> f_96541_.m_91152_(new SkillPreviewScreen(
                                    this, CombatFeaturesScreen.this.previewSpec.get(),
                                    pointPreview(skills))));
                }
            }
            // The settings page replaces the rule in the draft through draft.with. The preview
            // forces the rule on with withEnabled(true), so a disabled feature can still be
            // watched without changing the draft.
            for (CombatFeaturesSpec.Type type : CombatFeaturesSpec.Type.values()) {
                if (type.category != category) continue;
                feature(type.label, draft.enabled(type), type.description,
                        on -> draft = draft.with(draft.rule(type).withEnabled(on)),
                        () -> f_96541_.m_91152_(new FeaturePage(this, draft.rule(type),
                                CombatFeaturesScreen.this.previewSpec, next -> draft = draft.with(next))),
                        () -> f_96541_.m_91152_(new FeaturePreviewScreen(this,
                                CombatFeaturesScreen.this.previewSpec.get(),
                                draft.rule(type).withEnabled(true))));
            }
        }

        /**
         * Edits already live in the outer fields, so this only calls m_7379_. They are committed
         * only by the top screen's apply.
         */
        @Override protected void apply() {
            m_7379_();
        }

        /**
         * Resets only this category. Its Type rules go back to defaults, each skill kind in the
         * category gets SkillSpec.DEFAULT's settings and is switched off, SUMMONING restores the
         * summon defaults, and ATTACK turns Attack Point off.
         */
        @Override protected void reset() {
            for (CombatFeaturesSpec.Type type : CombatFeaturesSpec.Type.values()) {
                if (type.category == category) draft = draft.with(CombatFeaturesSpec.Rule.defaults(type));
            }
            // Without skills there are no skill rows to reset.
            if (skills == null) return;
            for (String kind : List.of("SPIN", "DASH", "SLAM", "PARRY")) {
                if (skillCategory(kind) == category) {
                    skills = skills.with(kind, SkillSpec.DEFAULT.settings(kind)).withEnabled(kind, false);
                }
            }
            if (category == CombatFeaturesSpec.Category.SUMMONING) {
                skills = skills.withSummonsDefaults();
            }
            if (category == CombatFeaturesSpec.Category.ATTACK) {
                skills = CombatFeaturesScreen.pointToggle(skills, false);
            }
        }
    }

    /**
     * Maps a skill kind to the category page that shows it: DASH and SLAM go to MOVEMENT, PARRY to
     * DEFENSE, and any other string, SPIN included, to ATTACK.
     */
    private static CombatFeaturesSpec.Category skillCategory(String kind) {
        return switch (kind) {
            case "DASH", "SLAM" -> CombatFeaturesSpec.Category.MOVEMENT;
            case "PARRY" -> CombatFeaturesSpec.Category.DEFENSE;
            default -> CombatFeaturesSpec.Category.ATTACK;
        };
    }

    /**
     * Keeps the first character and lower-cases the rest, so "PARRY" becomes "Parry". It expects a
     * non-empty kind, since substring(0, 1) throws on an empty one.
     */
    private static String skillName(String kind) {
        return kind.substring(0, 1) + kind.substring(1).toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Reads the per-kind flag from skills, which must be non-null. Any kind other than SPIN, DASH
     * or SLAM reads parry.
     */
    private boolean skillEnabled(String kind) {
        return switch (kind) {
            case "SPIN" -> skills.spin();
            case "DASH" -> skills.dash();
            case "SLAM" -> skills.slam();
            default -> skills.parry();
        };
    }

    /**
     * Copies every SkillSpec component by position and replaces only the fifth, the point-attack
     * flag, with on. The arguments must stay in the constructor's order, including spin, dash,
     * parry, slam as written here.
     */
    private static SkillSpec pointToggle(SkillSpec spec, boolean on) {
        return new SkillSpec(spec.spin(), spec.dash(), spec.parry(), spec.slam(), on,
                spec.trigger(), spec.attacksBeforeSkill(), spec.triggerRange(), spec.cooldownSeconds(),
                spec.preparationSeconds(), spec.spinSeconds(), spec.damageIntervalSeconds(),
                spec.continuousSpin(), spec.summonAnimation(), spec.summons(),
                spec.individual(), spec.beastmasterEnabled());
    }

    /**
     * Builds a spec only for previews. The four skill flags, continuous spin, summon animation and
     * Beastmaster are off, the summons list and per-kind map are empty, and Attack Point is on.
     * Trigger and timing values are copied from spec, so the preview shows the point attack alone.
     */
    private static SkillSpec pointPreview(SkillSpec spec) {
        return new SkillSpec(false, false, false, false, true, spec.trigger(),
                spec.attacksBeforeSkill(), spec.triggerRange(), spec.cooldownSeconds(),
                spec.preparationSeconds(), spec.spinSeconds(), spec.damageIntervalSeconds(),
                false, false, List.of(), java.util.Map.of(), false);
    }

    /**
     * Holds the Attack Point flag locally and writes it into the outer skills only on apply,
     * unlike CategoryPage's toggle, which writes at once.
     */
    private final class PointAttackPage extends EditorFormScreen {
        /**
         * Set from skills when the page is built. skills must be non-null here, which holds
         * because the page is opened only from CategoryPage's skills branch.
         */
        private boolean enabled = skills.pointAttack();

        PointAttackPage(Screen parent) {
            super(parent, "Attack Point Settings");
        }

        @Override protected void buildRows() {
            toggle("Enabled", enabled,
                    "Enable the RTS Attack Point command. The unit approaches the point and starts its own supported attack; an empty point does not invent damage or explosions.",
                    value -> enabled = value);
            // The preview reads the outer skills, not the local flag, but pointPreview forces
            // Attack Point on anyway.
            action("Preview", "Open preview",
                    "Watch the selected unit approach a point and engage its enemy.",
                    () -> f_96541_.m_91152_(new SkillPreviewScreen(
                            this, previewSpec.get(), pointPreview(skills))));
        }

        @Override protected void apply() {
            // Goes through pointToggle so all other skill settings are kept.
            skills = pointToggle(skills, enabled);
            m_7379_();
        }

        /**
         * Resets only the local flag. The outer skills change only if apply follows.
         */
        @Override protected void reset() {
            enabled = false;
        }
    }

    /**
     * Types whose outcome is picked with the Activation result button. The same six types get
     * result-dependent power labels and may show the duration field.
     */
    private static final Set<Type> RESULTS = Set.of(Type.COMBO, Type.MARKS,
            Type.ENERGY, Type.SOULS, Type.DEATH_ABILITY, Type.COUNTER);
    /**
     * Types that show the health threshold field; PHASES shows it only while no explicit phases
     * are configured.
     */
    private static final Set<Type> HEALTH = Set.of(Type.FURY, Type.WAR_CRY,
            Type.RESCUE_ALLY, Type.EXECUTE, Type.ALLY_BARRIER, Type.DAMAGE_BOND,
            Type.PHASES, Type.ALLY_SWAP, Type.CLEANSE);
    /**
     * Types that show the count or limit field; SUMMONS shows it only while it has no Advanced
     * spawn entries.
     */
    private static final Set<Type> COUNTS = Set.of(Type.COMBO, Type.MARKS,
            Type.CHAIN, Type.ADAPTIVE_DEFENSE, Type.ENERGY, Type.BOUNCE, Type.SOULS,
            Type.PACK, Type.KILL_STREAK, Type.SUMMONS, Type.PROJECTILE_BLOCK,
            Type.REFLECT, Type.PROJECTILE_RAIN, Type.ORBIT, Type.CROSSFIRE, Type.CHANNEL);
    /**
     * Types that hide both the range field and the formation tuning fields.
     */
    private static final Set<Type> NO_RANGE = Set.of(Type.FURY, Type.ADAPTIVE_DEFENSE,
            Type.BOUNCE, Type.RETURN, Type.EXECUTE, Type.LAST_STAND, Type.ARMOR_BREAK,
            Type.KILL_STREAK, Type.LIFESTEAL, Type.BLEED, Type.MOVEMENT_PENALTY,
            Type.ABSORB_DAMAGE, Type.DIRECTIONAL_GUARD, Type.PHASES,
            Type.CHARGED_NEXT_ATTACK);
    /**
     * Types that hide the cooldown field.
     */
    private static final Set<Type> NO_COOLDOWN = Set.of(Type.ADAPTIVE_DEFENSE,
            Type.BOUNCE, Type.RETURN, Type.KILL_STREAK, Type.DAMAGE_BOND,
            Type.ABSORB_DAMAGE, Type.DIRECTIONAL_GUARD, Type.DEATH_ABILITY,
            Type.TRAPS, Type.SLOW_TRAIL);
    /**
     * Types that may show the duration field, still subject to
     * FeaturePresentation.fallbackDuration.
     */
    private static final Set<Type> DURATION = Set.of(Type.FURY, Type.ADAPTIVE_DEFENSE,
            Type.TERRITORY,
            Type.TRAPS, Type.GRAB, Type.PACK, Type.LAST_STAND, Type.CHANNEL,
            Type.ALLY_BARRIER, Type.ARMOR_BREAK, Type.KILL_STREAK, Type.PHASES,
            Type.SUMMONS, Type.DECOY, Type.BLEED, Type.MOVEMENT_PENALTY, Type.SLOW_TRAIL,
            Type.SILENCE);
    /**
     * Types that show the interval field; DELAYED_STRIKE and DELAYED_ECHO label it as a damage
     * delay.
     */
    private static final Set<Type> INTERVAL = Set.of(Type.DELAYED_STRIKE,
            Type.RETURN, Type.TRAPS, Type.CHANNEL, Type.BLEED, Type.MOVEMENT_PENALTY,
            Type.SLOW_TRAIL, Type.ORBIT, Type.DELAYED_ECHO, Type.CHARGED_NEXT_ATTACK);

    /**
     * Edits one rule. load copies it into local text and list fields, buildRows shows them, and
     * buildRule turns them back into a Rule that the save callback receives on apply.
     */
    static final class FeaturePage extends EditorFormScreen {
        private final Type type;
        private final Consumer<CombatFeaturesSpec.Rule> save;
        private boolean enabled;
        private boolean showRadius;
        private CombatFeaturesSpec.Result result;
        /**
         * Numeric inputs stay as text and are parsed only in buildRule, so a field may hold
         * invalid text until then.
         */
        private String range, power, cooldown, duration, health, count, interval,
                projectile, mob, effect, level;
        /**
         * Working copies filled from the rule in load. buildRule passes these lists into the new
         * Rule.
         */
        private final List<CombatFeaturesSpec.AuraRule> aura = new ArrayList<>();
        private final List<CombatFeaturesSpec.DeathSpawn> deathSpawns = new ArrayList<>();
        private FeatureTuning tuning;
        /**
         * Text typed into formation tuning fields, keyed by setting key. Rows show it instead of
         * the tuning value while it is pending, and buildRule merges it into tuning in insertion
         * order.
         */
        private final Map<String, String> formationFields = new java.util.LinkedHashMap<>();
        private final Supplier<EntitySpec> previewSpec;

        FeaturePage(Screen parent, CombatFeaturesSpec.Rule rule,
                    Supplier<EntitySpec> previewSpec, Consumer<CombatFeaturesSpec.Rule> save) {
            super(parent, rule.type().label);
            this.type = rule.type();
            this.previewSpec = previewSpec;
            this.save = save;
            load(rule);
            this.message = type.description;
        }

        /**
         * Replaces every editable field from r. formationFields is cleared first so pending
         * formation text cannot override the loaded tuning after a reset. The final aura and
         * deathSpawns lists are cleared and refilled rather than reassigned.
         */
        private void load(CombatFeaturesSpec.Rule r) {
            formationFields.clear();
            tuning = r.tuning();
            enabled = r.enabled();
            showRadius = r.showRadius();
            result = r.result();
            range = "" + r.range();
            power = "" + r.power();
            cooldown = "" + r.cooldownSeconds();
            duration = "" + r.durationSeconds();
            health = "" + r.healthPercent();
            count = "" + r.count();
            interval = "" + r.intervalSeconds();
            projectile = r.projectileId();
            mob = r.mobId();
            effect = r.effectId();
            level = "" + r.level();
            aura.clear(); aura.addAll(r.auraRules());
            deathSpawns.clear(); deathSpawns.addAll(r.deathSpawns());
        }

        @Override protected String subtitle() {
            return "Automatic activation. Hover settings for limits and behavior.";
        }

        /**
         * Rows come in this order: the enable toggle, advanced settings, preview and optional
         * projectile settings. After those come either the DEATH_SPLIT rows, which return early,
         * or the range, formation, numeric, result, projectile, mob, effect and aura rows picked
         * by the type sets and FeaturePresentation checks. The cycling buttons call rebuild so
         * rows that depend on result or tuning appear or disappear at once.
         */
        @Override protected void buildRows() {
            toggle("Enable feature", enabled, type.description
                    + (type == CombatFeaturesSpec.Type.DEATH_SPLIT
                    ? "\nDisabled by default. Runs once on death, including during Cease Fire. Children retain their native AI. Recursive splitting is disabled unless explicitly enabled in Advanced Settings."
                    : "\nDisabled by default. Attacks obey cease fire and friendly protection."), value -> enabled = value);
            // FeatureTuningScreen gets the current tuning and result, and its callback replaces
            // tuning.
            action("Advanced feature settings", "Visuals / mechanics / results",
                    "Independent area size, preparation indicators, timing, motion, resource rules and outcomes for this feature.",
                    () -> f_96541_.m_91152_(new FeatureTuningScreen(
                            this, type, tuning, result, value -> tuning = value)));
            // Building the rule throws when a number field does not parse, so the failure goes to
            // fail instead of opening the preview.
            action("Preview feature", "Open isolated preview",
                    "Watch this feature in a private real-world scene using the current draft. No changes are saved.",
                    () -> {
                        try {
                            f_96541_.m_91152_(new FeaturePreviewScreen(
                                    this, previewSpec.get(), buildRule().withEnabled(true)));
                        } catch (RuntimeException e) {
                            fail(e);
                        }
                    });
            // Shown for projectile types and for types that FeaturePresentation.outcomes accepts.
            // The callback copies back only projectileId, tuning and power from the returned rule.
            if (type.projectile() || FeaturePresentation.outcomes(type)) {
                action("Projectile settings", "Flight / impact / pose",
                        "Configure this feature's projectile independently of its activation settings.",
                        () -> {
                            try {
                                f_96541_.m_91152_(new FeatureProjectileSettingsScreen(
                                        this, buildRule(), previewSpec, next -> {
                                            projectile = next.projectileId();
                                            tuning = next.tuning();
                                            power = "" + next.power();
                                        }));
                            } catch (RuntimeException e) {
                                fail(e);
                            }
                        });
            }

            // DEATH_SPLIT has its own layout and returns before the generic rows, so range, power,
            // cooldown and the rest are never shown for it.
            if (type == CombatFeaturesSpec.Type.DEATH_SPLIT) {
                toggle("Spawn at death position", tuning.flag("deathAtPosition"),
                        "Try the body's position first. If a child cannot safely fit there, use a nearby safe position.",
                        value -> tuning = tuning.with("deathAtPosition", "" + value));
                // When Advanced spawn entries exist they replace the basic list. Only a link to
                // them is shown, and the method returns before the basic entries.
                if (!tuning.spawns().isEmpty()) {
                    action("Death summon entries", tuning.spawns().size() + " configured entries",
                            "These Advanced summon entries replace the basic death-spawn list and retain their own timing and lifetime.",
                            () -> f_96541_.m_91152_(new FeatureTuningScreen(
                                    this, type, tuning, result, value -> tuning = value)));
                    return;
                }
                action("Add death spawn", "+ Choose mob",
                        "At most 16 entries and 64 mobs in total. Spawns inherit army alignment; blocked or unavailable mob types are skipped.",
                        () -> {
                            // At 16 entries the button does nothing. A new entry starts as one
                            // zombie and passes a null remove, so its page has no delete row.
                            if (deathSpawns.size() < 16) {
                                f_96541_.m_91152_(new DeathSpawnPage(this,
                                        new CombatFeaturesSpec.DeathSpawn("minecraft:zombie", 1),
                                        item -> deathSpawns.add(item), null));
                            }
                        });
                // Each row captures its own index for set and remove. index is an int, so
                // remove(index) removes by position.
                for (int i = 0; i < deathSpawns.size(); i++) {
                    int index = i;
                    CombatFeaturesSpec.DeathSpawn spawn = deathSpawns.get(i);
                    action((i + 1) + ". " + SummonUnitPickerScreen.label(spawn.mobId()),
                            spawn.count() + " mobs · Settings",
                            spawn.mobId() + "\nEdit this mob or saved unit and count.",
                            () -> f_96541_.m_91152_(new DeathSpawnPage(this, spawn,
                                    next -> deathSpawns.set(index, next), () -> deathSpawns.remove(index))));
                }
                return;
            }

            // For recipient-radius types with a positive tuning area, the field shows the area.
            // Typing stores range and sets area to "0", so range then governs. For example, area 6
            // and range 10 show 6; entering 8 stores range "8" and area "0", and the next build
            // shows 8.
            if (!NO_RANGE.contains(type)) {
                field(FeaturePresentation.rangeLabel(type),
                        FeaturePresentation.recipientRadius(type)
                                && tuning.number("area") > 0 ? "" + tuning.number("area") : range,
                        FeaturePresentation.rangeHelp(type) + " From 0.25 to 64 blocks.",
                        value -> { range = value; if (FeaturePresentation.recipientRadius(type))
                                tuning = tuning.with("area", "0"); });
            }

            // Only the listed formation keys get rows, and area is skipped when the range field
            // above already stands for it. Because && binds tighter than ||, the skip test reads
            // as: not a formation key, or area on a recipient-radius type.
            if (!NO_RANGE.contains(type))
            for (FeatureTuning.Setting setting : FeatureTuning.fields(type)) {
                if (!Set.of("area", "rainHeight", "rainSpread", "orbitRadius",
                        "orbitHeight", "orbitCenter", "orbitSpeed").contains(setting.key())
                        || setting.key().equals("area")
                        && FeaturePresentation.recipientRadius(type)) {
                    continue;
                }
                // A choice setting moves to the next option on each click, wrapping with the
                // modulo. With two choices, the second goes to (1 + 1) % 2 = 0, the first. A value
                // missing from the list gives indexOf -1, so the first choice is picked.
                if (setting.kind() == FeatureTuning.Kind.CHOICE) {
                    action(setting.label(), tuning.value(setting.key()),
                            "Caster forms around the unit; Target forms around the current enemy before firing inward.",
                            () -> {
                                List<String> choices = setting.choices();
                                tuning = tuning.with(setting.key(), choices.get((choices.indexOf(
                                        tuning.value(setting.key())) + 1) % choices.size()));
                                rebuild();
                            });
                } else field(setting.label(), formationFields.getOrDefault(
                                setting.key(), tuning.value(setting.key())),
                        "Independent from target acquisition range. "
                                + setting.min() + " to " + setting.max() + ".",
                        value -> formationFields.put(setting.key(), value));
            }

            // Aura types skip power, cooldown and duration, because each of their effect rules
            // below carries its own level and timing.
            if (!type.aura()) {
                // For RESULTS types with configured outcome entries the label is generic;
                // otherwise powerLabel picks it from the type and result.
                if (FeaturePresentation.power(type, result, tuning)) field(RESULTS.contains(type)
                        && !tuning.results().isEmpty() ? "Outcome damage / healing"
                        : powerLabel(type, result), power,
                        powerHelp(type), value -> power = value);
                if (!NO_COOLDOWN.contains(type))
                field("Cooldown (seconds)", cooldown,
                        "Activation cooldown from 0.05 to 86400 seconds. Saved across unload and recall.",
                        value -> cooldown = value);
                // Duration shows for DURATION and RESULTS types only when fallbackDuration allows
                // it. SLOW_TRAIL gets help text that separates the zone lifetime from the slowing
                // effect.
                if ((DURATION.contains(type) || RESULTS.contains(type))
                        && FeaturePresentation.fallbackDuration(type, result, tuning)) field("Duration (seconds)", duration,
                        type == CombatFeaturesSpec.Type.SLOW_TRAIL
                                ? "Lifetime of each slowing zone. The slowing effect duration is configured separately in Advanced Settings."
                                : "Active effect, zone or summoned lifetime from 0.05 to 86400 seconds. Explicit effect or summon entries use their own durations.",
                        value -> duration = value);
            }
            // PHASES hides the threshold once explicit phases exist in tuning.
            if (HEALTH.contains(type) && (type != CombatFeaturesSpec.Type.PHASES
                    || tuning.phases().isEmpty())) field("Health threshold (%)", health,
                    "Activate below this health percentage. Damage bond instead requires its protector above this threshold.",
                    value -> health = value);
            // Shown for COUNTS types, with SUMMONS only while it has no Advanced spawns. It is
            // also shown for DEATH_ABILITY when its result is SUMMON and there are no spawn
            // entries.
            if (COUNTS.contains(type) && (type != CombatFeaturesSpec.Type.SUMMONS
                    || tuning.spawns().isEmpty()) || type == CombatFeaturesSpec.Type.DEATH_ABILITY
                    && FeaturePresentation.result(type, result, tuning, CombatFeaturesSpec.Result.SUMMON)
                    && tuning.spawns().isEmpty()) field("Required count / limit", count,
                    "Required hits, souls or allies, maximum stacks, projectile count or summons; 1 to 64.",
                    value -> count = value);
            if (INTERVAL.contains(type))
                field(type == CombatFeaturesSpec.Type.DELAYED_STRIKE
                        || type == CombatFeaturesSpec.Type.DELAYED_ECHO
                        ? "Damage delay (seconds)" : "Interval (seconds)", interval,
                        "Preparation, repeat, return or charge interval from 0.05 to 86400 seconds.",
                        value -> interval = value);
            if (FeaturePresentation.effectLevel(type, result, tuning)) field("Effect level", level,
                    "Displayed effect level from 1 to 255.", value -> level = value);
            // A click moves result to the next Result constant, wrapping from the last to the
            // first, then rebuilds so result-dependent rows update.
            if (RESULTS.contains(type)) action("Activation result", result.name(),
                    "Choose damage, healing, projectiles, summons, knockback or an effect. Configure flight and impact in this feature's Projectile settings.",
                    () -> {
                        result = CombatFeaturesSpec.Result.values()[(result.ordinal() + 1)
                                % CombatFeaturesSpec.Result.values().length];
                        rebuild();
                    });
            // The button label shows the current projectile id, and pickProjectile replaces it.
            if (type.projectile()) action("Projectile", projectile,
                    "Registered Projectile types with a constructible native projectile are supported. Native-only entities may require an adapter.",
                    this::pickProjectile);
            // The single mob picker appears only while there are no Advanced spawn entries.
            if (tuning.spawns().isEmpty() && (type == CombatFeaturesSpec.Type.SUMMONS
                    || type == CombatFeaturesSpec.Type.DECOY
                    || FeaturePresentation.result(type, result, tuning, CombatFeaturesSpec.Result.SUMMON))) action("Summoned mob", SummonUnitPickerScreen.label(mob),
                    "Choose a saved summon unit or registered mob. Saved equipment, attributes, behavior and mount are retained. "
                            + "Reinforcements inherit the caller's army; decoys cannot attack.",
                    this::pickMob);
            // Only DEATH_ABILITY with a SUMMON result gets the death-position toggle here, stored
            // as a tuning flag.
            if (type == CombatFeaturesSpec.Type.DEATH_ABILITY
                    && FeaturePresentation.result(type, result, tuning, CombatFeaturesSpec.Result.SUMMON)) {
                toggle("Spawn at death position", tuning.flag("deathAtPosition"),
                        "Try the body's position first. Children that cannot fit are placed at a nearby safe position.",
                        value -> tuning = tuning.with("deathAtPosition", "" + value));
            }
            // The effect picker appears for EFFECT results without bonus entries, for CLEANSE
            // unless cleanseAll is set or cleanseEffects has text, and always for SLOW_TRAIL and
            // GRAB.
            if (FeaturePresentation.result(type, result, tuning, CombatFeaturesSpec.Result.EFFECT)
                    && tuning.bonuses().isEmpty()
                    || (type == CombatFeaturesSpec.Type.CLEANSE && !tuning.flag("cleanseAll")
                    && tuning.value("cleanseEffects").isBlank())
                    || type == CombatFeaturesSpec.Type.SLOW_TRAIL || type == CombatFeaturesSpec.Type.GRAB) action("Effect", effect,
                    "Choose a registered effect. Harmful effects never apply to protected allies.", this::pickEffect);
            // Aura types manage a list of at most 16 effect rules, and adding beyond 16 does
            // nothing. DEBUFF_AURA passes weakening true, which picks the defaults used for new
            // rules and for resets.
            if (type.aura()) {
                toggle("Show aura radius", showRadius,
                        "Show the configured radius with sparse server particles. Hiding the indicator does not disable the aura.",
                        value -> showRadius = value);
                action("Add aura effect", "+ Choose effect", "At most 16 independent effect rules.", () -> {
                    if (aura.size() < 16) f_96541_.m_91152_(new AuraPage(this,
                            CombatFeaturesSpec.AuraRule.defaults(type == Type.DEBUFF_AURA),
                            type == Type.DEBUFF_AURA, rule -> aura.add(rule)));
                });
                // Each row captures its index so its page can set or remove that entry. The row
                // text shows sides and duration.
                for (int i = 0; i < aura.size(); i++) {
                    int index = i;
                    CombatFeaturesSpec.AuraRule r = aura.get(i);
                    // If m_135820_ yields null the row gets no icon; otherwise the icon comes from
                    // the MOB_EFFECTS registry lookup.
                    ResourceLocation id = ResourceLocation.m_135820_(r.effectId());
                    MobEffect icon = id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
                    action((i + 1) + ". " + r.effectId(),
                            "Level " + r.level() + " · Settings",
                            r.sides() + " · " + r.durationSeconds() + " seconds", icon,
                            () -> f_96541_.m_91152_(new AuraPage(this, r,
                                    type == Type.DEBUFF_AURA, next -> aura.set(index, next),
                                    () -> aura.remove(index))));
                }
            }
        }

        /**
         * Offers each id from ProjectileCatalog for f_96541_.f_91073_, using the id as both value
         * and label.
         */
        private void pickProjectile() {
            List<ListPickerScreen.Choice> entries = ProjectileCatalog
                    .ids(f_96541_.f_91073_).stream()
                    .map(e -> new ListPickerScreen.Choice(e, e)).toList();
            f_96541_.m_91152_(new ListPickerScreen(this, "Choose Projectile",
                    entries, value -> projectile = value));
        }

        /**
         * The picked value, a saved unit or mob id, replaces mob.
         */
        private void pickMob() {
            f_96541_.m_91152_(new SummonUnitPickerScreen(this, value -> mob = value));
        }

        /**
         * Uses the shared label-sorted list from effects().
         */
        private void pickEffect() {
            f_96541_.m_91152_(new ListPickerScreen(this, "Choose Effect",
                    effects(), value -> effect = value));
        }

        /**
         * Any parse or construction failure goes to fail and the page stays; save and m_7379_ run
         * only for a valid rule.
         */
        @Override protected void apply() {
            try {
                save.accept(buildRule());
                m_7379_();
            } catch (RuntimeException invalid) {
                fail(invalid);
            }
        }

        /**
         * Merges pending formation text into tuning first. This reassigns the tuning field, so the
         * merge persists even if a later parse throws, and it also happens for previews and
         * projectile settings. Decimals use Double.parseDouble, while count and level use
         * Integer.parseInt, so "2.5" in count throws NumberFormatException.
         */
        private CombatFeaturesSpec.Rule buildRule() {
            for (Map.Entry<String, String> entry : formationFields.entrySet()) {
                tuning = tuning.with(entry.getKey(), entry.getValue());
            }
            return new CombatFeaturesSpec.Rule(type, enabled,
                    Double.parseDouble(range), Double.parseDouble(power),
                    Double.parseDouble(cooldown), Double.parseDouble(duration),
                    Double.parseDouble(health), Integer.parseInt(count),
                    Double.parseDouble(interval), projectile, mob, effect,
                    Integer.parseInt(level), result, showRadius, aura, deathSpawns, tuning);
        }

        /**
         * Reloads the type's default rule into the fields; nothing is saved until apply.
         */
        @Override protected void reset() {
            load(CombatFeaturesSpec.Rule.defaults(type));
        }
    }

    /**
     * Edits one basic death-spawn entry as a mob id and count text; the count is parsed on apply.
     */
    private static final class DeathSpawnPage extends EditorFormScreen {
        private String mob, count;
        private final Consumer<CombatFeaturesSpec.DeathSpawn> save;
        private final Runnable remove;
        DeathSpawnPage(Screen parent, CombatFeaturesSpec.DeathSpawn initial,
                Consumer<CombatFeaturesSpec.DeathSpawn> save, Runnable remove) {
            super(parent, "Death Spawn Settings");
            this.mob = initial.mobId(); this.count = "" + initial.count();
            this.save = save; this.remove = remove;
        }
        @Override protected void buildRows() {
            action("Mob type", SummonUnitPickerScreen.label(mob),
                    "Choose a saved summon unit or registered mob. Saved equipment, attributes and mount are retained. Children inherit the caller's side; recursive splitting is off by default and remains bounded when enabled.",
                    () -> f_96541_.m_91152_(
                            new SummonUnitPickerScreen(this, value -> mob = value)));
            field("Mob count", count, "1 to 32 for this entry; at most 64 mobs across the feature.",
                    value -> count = value);
            // remove is null for new entries, so the delete row appears only when editing an
            // existing one. Deleting runs the callback and then calls m_7379_ without saving.
            if (remove != null) action("Delete entry", "Remove", "Remove this entry from the feature draft.", () -> { remove.run(); m_7379_(); });
        }
        @Override protected void apply() {
            // A non-integer count goes to fail and the page stays open.
            try { save.accept(new CombatFeaturesSpec.DeathSpawn(mob, Integer.parseInt(count))); m_7379_(); }
            catch (RuntimeException invalid) { fail(invalid); }
        }
        /**
         * Resets to one zombie locally; the entry changes only if apply follows.
         */
        @Override protected void reset() { mob = "minecraft:zombie"; count = "1"; }
    }

    /**
     * Picks the power field label for each type. The six RESULTS types also depend on the chosen
     * result: HEAL and PROJECTILES get their own labels and every other result reads "Activation
     * damage". Types not listed read "Hit damage".
     */
    private static String powerLabel(Type type, CombatFeaturesSpec.Result result) {
        return switch (type) {
            case WAR_CRY -> "Cooldown reduction (%)";
            case PROJECTILE_BLOCK, REFLECT -> "Interception chance (%)";
            case LIFESTEAL -> "Damage healed (%)";
            case DAMAGE_BOND -> "Damage shared (%)";
            case ADAPTIVE_DEFENSE -> "Damage reduction (%)";
            case DIRECTIONAL_GUARD -> "Frontal damage reduction (%)";
            case KILL_STREAK -> "Attack speed per stack (%)";
            case EXECUTE -> "Finishing hit damage multiplier";
            case ARMOR_BREAK -> "Armor reduction";
            case LAST_STAND, ALLY_BARRIER -> "Absorption health";
            case RESCUE_ALLY -> "Health restored";
            case BLEED, MOVEMENT_PENALTY -> "Damage per pulse";
            case DELAYED_STRIKE, DELAYED_ECHO -> "Delayed damage";
            case ABSORB_DAMAGE -> "Maximum stored damage";
            case CHANNEL, PROJECTILE_RAIN, ORBIT, CROSSFIRE -> "Projectile damage";
            case CHARGED_NEXT_ATTACK -> "Extra damage / multiplier";
            case COMBO, MARKS, ENERGY, SOULS, DEATH_ABILITY, COUNTER ->
                    switch (result) {
                        case HEAL -> "Health restored";
                        case PROJECTILES -> "Projectile damage";
                        default -> "Activation damage";
                    };
            default -> "Hit damage";
        };
    }

    /**
     * Percent types are checked first, then EXECUTE's multiplier wording, and every other type
     * gets the general text.
     */
    private static String powerHelp(Type type) {
        return type.percentPower()
                ? "Percentage from 0 to 100. War cry reduces remaining cooldown; life steal and damage bond use actual damage; intercept/reflect use chance."
                : type == Type.EXECUTE
                ? "Damage multiplier for the eligible direct hit. 2 means twice the original damage."
                : "Damage, healing, barrier amount or strength used by this feature. No changes apply while disabled.";
    }

    /**
     * Builds the choices from every registered MobEffect. The value is the registry key as a
     * string, the label comes from m_19482_().getString(), and the list is sorted by label. It is
     * static and package-visible, and both FeaturePage and AuraPage use it.
     */
    static List<ListPickerScreen.Choice> effects() {
        return ForgeRegistries.MOB_EFFECTS.getValues().stream()
                .map(e -> new ListPickerScreen.Choice(
                        ForgeRegistries.MOB_EFFECTS.getKey(e).toString(),
                        e.m_19482_().getString()))
                .sorted(Comparator.comparing(ListPickerScreen.Choice::label)).toList();
    }

    /**
     * Edits one aura effect rule. The key from the incoming rule stays the same through edits and
     * resets and is passed into the saved rule.
     */
    static final class AuraPage extends EditorFormScreen {
        private final Consumer<CombatFeaturesSpec.AuraRule> save;
        private final Runnable remove;
        private final String key;
        private final boolean weakening;
        private String effect, level, duration, refresh;
        private boolean exit, infinite;
        /**
         * The sides the effect targets, toggled one at a time below and passed into the rule on
         * apply.
         */
        private final EnumSet<CombatFeaturesSpec.Side> sides =
                EnumSet.noneOf(CombatFeaturesSpec.Side.class);

        /**
         * Without a remove callback, as for a new rule, the page has no delete row.
         */
        AuraPage(Screen parent, CombatFeaturesSpec.AuraRule r, boolean weakening,
                 Consumer<CombatFeaturesSpec.AuraRule> save) {
            this(parent, r, weakening, save, null);
        }

        AuraPage(Screen parent, CombatFeaturesSpec.AuraRule r, boolean weakening,
                 Consumer<CombatFeaturesSpec.AuraRule> save, Runnable remove) {
            super(parent, "Aura Effect Settings");
            this.key = r.key(); this.weakening = weakening; this.save = save;
            this.remove = remove;
            load(r);
        }

        /**
         * Copies all editable values from r. The final sides set is cleared and refilled.
         */
        private void load(CombatFeaturesSpec.AuraRule r) {
            this.effect = r.effectId(); this.level = "" + r.level();
            this.duration = "" + r.durationSeconds();
            this.refresh = "" + r.refreshSeconds(); this.exit = r.removeOnExit();
            this.infinite = r.infinite();
            this.sides.clear(); this.sides.addAll(r.sides());
        }

        @Override protected void buildRows() {
            ResourceLocation id = ResourceLocation.m_135820_(effect);
            MobEffect icon = id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
            action("Effect", effect, "Choose a registered effect.", icon, () ->
                    f_96541_.m_91152_(new ListPickerScreen(this,
                            "Choose Aura Effect", CombatFeaturesScreen.effects(), value -> effect = value)));
            field("Effect level", level, "Displayed level from 1 to 255.", value -> level = value);
            toggle("Infinite duration", infinite, "Effect duration is unlimited. Remove on exit can still withdraw this source's aura grant.", value -> infinite = value);
            field("Effect duration (seconds)", duration, "Duration of each applied effect. Leaving the aura retains the remaining duration unless Remove on exit is enabled.",
                    value -> duration = value);
            field("Refresh interval (seconds)", refresh,
                    "How often this source refreshes the effect. Actual entity queries are staggered and run at most every half second.",
                    value -> refresh = value);
            // One toggle per Side constant, each adding its side to sides or removing it.
            for (CombatFeaturesSpec.Side side : CombatFeaturesSpec.Side.values()) {
                toggle("Affect " + side.name().toLowerCase(java.util.Locale.ROOT), sides.contains(side),
                        "Friendly protection always applies. Harmful effects cannot target self or allies.",
                        value -> {
                            if (value) sides.add(side); else sides.remove(side);
                        });
            }
            toggle("Remove on exit", exit,
                    "Remove only this source's matching grant when the recipient leaves. Pre-existing or other aura grants are preserved.",
                    value -> exit = value);
            if (remove != null) action("Delete rule", "Remove", "Remove this effect rule from the draft.", () -> { remove.run(); m_7379_(); });
        }

        /**
         * Level, duration and refresh are parsed here; invalid text goes to fail and the page
         * stays open.
         */
        @Override protected void apply() {
            try {
                save.accept(new CombatFeaturesSpec.AuraRule(key, effect,
                        Integer.parseInt(level), Double.parseDouble(duration),
                        Double.parseDouble(refresh), sides, exit, infinite));
                m_7379_();
            } catch (RuntimeException invalid) { fail(invalid); }
        }

        /**
         * Takes the defaults for weakening but keeps this rule's key, so only the editable values
         * reset.
         */
        @Override protected void reset() {
            CombatFeaturesSpec.AuraRule defaults =
                    CombatFeaturesSpec.AuraRule.defaults(weakening);
            load(new CombatFeaturesSpec.AuraRule(key, defaults.effectId(), defaults.level(),
                    defaults.durationSeconds(), defaults.refreshSeconds(), defaults.sides(),
                    defaults.removeOnExit(), defaults.infinite()));
        }
    }
}
