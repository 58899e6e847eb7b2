/*
 * Edits the Settings of one skill kind together with its enabled flag. Each value is held as text
 * and parsed in build, which both apply and the preview action use, so a preview runs the unsaved
 * values. The rows shown depend on kind ("PARRY", "SPIN" or any other) and on the current trigger
 * and continuous values. Hidden values are still loaded and parsed, so they survive a save
 * unchanged.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;

final class IndividualSkillScreen extends EditorFormScreen {

    /**
     * Compared against "PARRY" and "SPIN" below and passed to SkillSpec.with, forKind and
     * DEFAULT.settings.
     */
    private final String kind;
    /**
     * Read each time the preview opens, not once at construction.
     */
    private final Supplier<EntitySpec> caster;
    /**
     * The skill set this kind belongs to; the preview swaps in this screen's unsaved settings for
     * this kind.
     */
    private final SkillSpec source;
    private final BiConsumer<Boolean, SkillSpec.Settings> save;
    private boolean enabled;
    private boolean continuous;
    private SkillSpec.Trigger trigger;
    private SkillSpec.SpinAnimation spinAnimation;
    /**
     * Parsed with Integer.parseInt, so "3.0" fails here while the double fields accept it.
     */
    private String attacks;
    private String range;
    private String cooldown;
    private String prep;
    private String duration;
    private String interval;
    private String damage;
    private String speed;
    private String radius;
    private String reduction;

    IndividualSkillScreen(
            Screen parent,
            String kind,
            boolean enabled,
            SkillSpec.Settings initial,
            Supplier<EntitySpec> caster,
            SkillSpec source,
            BiConsumer<Boolean, SkillSpec.Settings> save) {
        // Only the first character keeps its case, so "SPIN" gives "Spin Settings"; an empty kind
        // throws from charAt.
        super(parent, kind.charAt(0) + kind.substring(1).toLowerCase(Locale.ROOT)
            + " Settings");
        this.kind = kind;
        this.enabled = enabled;
        this.caster = caster;
        this.source = source;
        this.save = save;
        load(initial);
    }

    /**
     * Every field is rewritten, including ones this kind hides, so build always gets text for all
     * of them.
     */
    private void load(SkillSpec.Settings s) {
        spinAnimation = s.spinAnimation();
        continuous = s.continuous();
        trigger = s.trigger();
        attacks = "" + s.attacks();
        range = "" + s.range();
        cooldown = "" + s.cooldown();
        prep = "" + s.preparation();
        duration = "" + s.duration();
        interval = "" + s.interval();
        damage = "" + s.damageMultiplier();
        speed = "" + s.speedMultiplier();
        radius = "" + s.hitRadius();
        reduction = "" + s.parryReduction();
    }

    @Override
    protected void buildRows() {
        toggle("Enabled", enabled, kind.equals("PARRY")
            ? "Automatic weapon parry on supported humanoids holding a melee weapon. AI Override is optional."
            : "Automatic combat skill on supported humanoids. Empty hands are supported; ranged weapons do not select a melee skill. AI Override is optional.",
            value -> enabled = value);
        action("Preview this skill", "Watch / Replay",
            "Only this skill runs in the scene. Other enabled skills remain saved.",
            () -> {
                // build throws on unparsable text; the failure is reported and no preview opens.
                try {
                    f_96541_.m_91152_(new SkillPreviewScreen(
                        this, caster.get(), source.with(kind, build()).forKind(kind)));
                } catch (RuntimeException invalid) {
                    fail(invalid);
                }
            });
        action("Trigger", trigger.name(), "Cooldown or successful direct attack count.",
            () -> {
                // Switches between COOLDOWN and ATTACK_COUNT; rebuild then adds or removes the hit
                // count row.
                trigger = trigger == SkillSpec.Trigger.COOLDOWN
                    ? SkillSpec.Trigger.ATTACK_COUNT : SkillSpec.Trigger.COOLDOWN;
                rebuild();
            });
        if (trigger == SkillSpec.Trigger.ATTACK_COUNT) {
            field("Successful hits", attacks, "Hits required by Attack count.",
                value -> attacks = value);
        }
        field("Activation range (blocks)", range,
            "Maximum distance before this skill begins. Physical requirements still apply.",
            value -> range = value);
        field("Cooldown (seconds)", cooldown,
            "Independent cooldown after this skill's preparation and active duration.",
            value -> cooldown = value);
        field("Preparation (seconds)", prep, "Delay before this skill is released.",
            value -> prep = value);
        field("Duration (seconds)", duration,
            "Maximum activation duration. Native motion phases can finish earlier.",
            value -> duration = value);
        // Parry shows damage reduction in place of the damage and radius rows, whose values still
        // go through build.
        if (kind.equals("PARRY")) {
            field("Damage reduction (%)", reduction,
                "-1 uses the native block attribute; 0 to 100 sets the reduction explicitly.",
                value -> reduction = value);
        } else {
            field("Attack damage multiplier", damage,
                "Multiplier of the mob's attack damage for this skill's hit. Spin defaults 1.2, Dash 0.475, Slam 4.",
                value -> damage = value);
            field("Hit radius (blocks)", radius,
                "Reach of this skill's damage, independent of activation range.",
                value -> radius = value);
        }
        if (kind.equals("SPIN")) {
            action("Spin animation", spinAnimation.label(),
                "Auto uses the weapon's Better Combat handedness. One-handed and Two-handed force "
                    + "the arm pose, independently of damage and Continuous spin.",
                () -> {
                    var choices = SkillSpec.SpinAnimation.values();
                    // Steps to the next constant and wraps from the last ordinal back to 0.
                    spinAnimation = choices[(spinAnimation.ordinal() + 1) % choices.length];
                    rebuild();
                });
            toggle("Continuous spin", continuous,
                "Off uses the native one-shot spin; On repeats damage pulses for the configured "
                    + "duration.",
                value -> continuous = value);
        }
        // The pulse interval row appears only for continuous spin, but the value is parsed in
        // every case.
        if (kind.equals("SPIN") && continuous) {
            field("Damage pulse interval", interval,
                "Seconds between continuous spin damage pulses.",
                value -> interval = value);
        }
        if (!kind.equals("PARRY")) {
            field("Movement speed multiplier", speed,
                "1 retains the skill speed; Hold and collision limits remain active.",
                value -> speed = value);
        }
    }

    /**
     * Argument order must match the Settings record components; every string is parsed even when
     * its row is hidden.
     */
    private SkillSpec.Settings build() {
        return new SkillSpec.Settings(trigger, Integer.parseInt(attacks), Double.parseDouble(range),
            Double.parseDouble(cooldown), Double.parseDouble(prep),
            Double.parseDouble(duration), Double.parseDouble(interval),
            Double.parseDouble(damage), Double.parseDouble(speed), Double.parseDouble(radius),
            Double.parseDouble(reduction), continuous, spinAnimation);
    }

    @Override
    protected void apply() {
        try {
            // The enabled flag is passed apart from the settings; the screen closes only if build
            // and save both succeed.
            save.accept(enabled, build());
            m_7379_();
        } catch (RuntimeException invalid) {
            fail(invalid);
        }
    }

    @Override
    protected void reset() {
        // Reset disables the skill and reloads this kind's defaults; nothing is saved until apply.
        enabled = false;
        load(SkillSpec.DEFAULT.settings(kind));
    }
}
