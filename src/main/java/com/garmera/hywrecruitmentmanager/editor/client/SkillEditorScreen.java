/*
 * Edits the Beastmaster part of a SkillSpec draft: whether automatic summons run, the trigger kind
 * and its numbers, the summon pose and a list of up to 32 summon entries. Numeric settings are
 * held as the strings typed into the form; buildSpec parses them and builds a SkillSpec, also
 * passing spin, dash, parry, slam and other values loaded from the initial spec that no row here
 * edits. apply hands the built spec to the save consumer and closes, while a parse or construction
 * error goes to fail and keeps the form open. The nested SummonScreen edits one entry and writes
 * it straight into this screen's summons list.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.registry.EntityRegistryCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

public final class SkillEditorScreen extends EditorFormScreen {
    /**
     * Receives the finished SkillSpec only when buildSpec succeeds in apply.
     */
    private final Consumer<SkillSpec> save;
    /**
     * Supplies the caster used by the Preview action; the shorter constructor falls back to zombie
     * defaults.
     */
    private final Supplier<EntitySpec> previewSpec;
    /**
     * Shared with SummonScreen, which appends, replaces and removes entries in it directly.
     */
    private final List<SkillSpec.Summon> summons = new ArrayList<>();
    private boolean spin;
    private boolean dash;
    private boolean parry;
    private boolean slam;
    private boolean pointAttack;
    private boolean continuousSpin;
    private boolean summonAnimation;
    private boolean beastmasterEnabled;
    private SkillSpec.Trigger trigger;
    private String attacks;
    private String range;
    private String cooldown;
    private String preparation;
    private String spinDuration;
    private String damageInterval;
    /**
     * Filled lazily by mobChoices() and null until its first call.
     */
    private List<ListPickerScreen.Choice> mobChoices;

    public SkillEditorScreen(
        Screen parent, SkillSpec initial, Consumer<SkillSpec> save) {
        this(parent, initial, () -> EntitySpec.defaults("minecraft:zombie"), save);
    }

    public SkillEditorScreen(Screen parent, SkillSpec initial,
                             Supplier<EntitySpec> previewSpec,
                             Consumer<SkillSpec> save) {
        super(parent, "Beastmaster Settings");
        this.save = save;
        this.previewSpec = previewSpec;
        load(initial);
        // After load, every one of SPIN, DASH, SLAM and PARRY has a Settings entry; putIfAbsent
        // keeps entries copied from initial.individual() and fills only missing kinds from
        // initial.settings(kind).
        for (String kind : List.of("SPIN", "DASH", "SLAM", "PARRY"))
            individual.putIfAbsent(kind, initial.settings(kind));
        this.message = "Hover a setting for its effect and requirements. "
            + "Apply here, then Save in the unit editor.";
    }

    private void load(SkillSpec s) {
        // Cleared first so kinds left from an earlier load never mix with the new spec's entries.
        individual.clear();
        individual.putAll(s.individual());
        spin = s.spin(); dash = s.dash(); parry = s.parry(); slam = s.slam();
        pointAttack = s.pointAttack(); beastmasterEnabled = s.beastmasterEnabled();
        continuousSpin = s.continuousSpin(); summonAnimation = s.summonAnimation();
        // Numbers become editable strings, for example 3 attacks becomes "3" and a 2.5 second
        // cooldown becomes "2.5".
        trigger = s.trigger(); attacks = Integer.toString(s.attacksBeforeSkill());
        range = Double.toString(s.triggerRange());
        cooldown = Double.toString(s.cooldownSeconds());
        preparation = Double.toString(s.preparationSeconds());
        spinDuration = Double.toString(s.spinSeconds());
        damageInterval = Double.toString(s.damageIntervalSeconds());
        summons.clear(); summons.addAll(s.summons());
    }

    @Override protected String subtitle() {
        return "Automatic reinforcements with independent entries, timing and lifetime.";
    }

    @Override
    protected void buildRows() {
        toggle("Enabled", beastmasterEnabled,
            "Automatically summon the configured units during combat. Off preserves every entry and its settings. No weapon or humanoid model is required.",
            v -> beastmasterEnabled = v);
        action("Preview", "Open preview",
            "Only Beastmaster runs. Add at least one summon entry to watch it call units into battle.",
            () -> {
                // Builds the spec from the current strings; a parse or validation error is
                // reported through fail instead of opening the preview, and only the forSummons
                // form of the spec is previewed.
                try {
                    f_96541_.m_91152_(new SkillPreviewScreen(this, previewSpec.get(), buildSpec().forSummons()));
                } catch (RuntimeException invalid) {
                    fail(invalid);
                }
            });
        action("Skill trigger", trigger == SkillSpec.Trigger.COOLDOWN ? "Cooldown" : "Attack count",
            "Cooldown: summon automatically when the timer is ready. Attack count: also "
                + "require the configured successful direct enemy hits. Misses, blocked hits "
                + "and projectiles do not count. A visible enemy must be within Trigger range. "
                + "These conditions apply only to Beastmaster; other features retain their own settings.",
            () -> {
                // Flips between the two triggers and rebuilds, so the Successful hits row appears
                // or disappears with the new choice.
                trigger = trigger == SkillSpec.Trigger.COOLDOWN
                    ? SkillSpec.Trigger.ATTACK_COUNT : SkillSpec.Trigger.COOLDOWN;
                rebuild();
            });
        // Only shown for ATTACK_COUNT, yet buildSpec parses attacks under either trigger, so the
        // hidden text must still be a whole number.
        if (trigger == SkillSpec.Trigger.ATTACK_COUNT)
            field("Successful hits", attacks,
                "Successful direct enemy hits required by the Attack count trigger, from 1 to 100. "
                    + "Skill damage does not count toward the next activation.",
                v -> attacks = v);
        field("Trigger range (blocks)", range,
            "The combat target must be within this distance, from 1 to 16 blocks, before a skill starts.",
            v -> range = v);
        field("Cooldown (seconds)", cooldown,
            "Wait this long after preparation and the longest summon burst before another activation. "
                + "From 0.05 to 86400 seconds.", v -> cooldown = v);
        field("Preparation (seconds)", preparation,
            "Wait before starting the summon burst. Zero releases immediately. From 0 to 60 seconds.",
            v -> preparation = v);
        toggle("Summon animation", summonAnimation,
            "Play a summoning pose on supported humanoid models. This is visual only: "
                + "turning it Off does not disable summons. Non-humanoid mobs can summon "
                + "without this pose. Starts Off.",
            v -> summonAnimation = v);
        action("Add summon", "+ Choose mob / saved unit",
            "Beastmaster-style ability: automatically call selected registered mobs or saved "
                + "Summon units during combat when the trigger is ready and a visible enemy "
                + "is within Trigger range. Saved units keep their configured equipment, attributes, "
                + "behaviors and mounts. Add multiple entries with separate counts, intervals and lifetimes. "
                + "New mobs join the summoner's army. This ability does not require a humanoid "
                + "model or AI Override.",
            () -> {
                // The cap is checked before any editor opens; at 32 entries only the error message
                // is set.
                if (summons.size() >= 32) {
                    error = true;
                    message = "Maximum 32 summon entries.";
                    return;
                }
                // Index -1 tells SummonScreen to append; the entry is prefilled with one zombie, a
                // 1 second interval and a finite 30 second lifetime.
                f_96541_.m_91152_(new SummonScreen(this, -1,
                    new SkillSpec.Summon("minecraft:zombie", 1, 1D, 30D, false)));
            });
        // Each row is numbered from 1, such as "2. Zombie" with "3 · 30.0 s" or "3 · Infinite";
        // index is copied into a final local so each click edits its own position.
        for (int i=0; i<summons.size(); i++) {
            final int index = i;
            SkillSpec.Summon summon = summons.get(i);
            action((i + 1) + ". " + mobName(summon.templateId()),
                summon.count() + " · " + (summon.infinite() ? "Infinite"
                : summon.lifetimeSeconds() + " s"),
                summon.templateId() + "\n" + summon.count() + " per activation · "
                    + summon.intervalSeconds() + " s interval\nClick to edit this summon.",
                () -> f_96541_.m_91152_(new SummonScreen(this, index, summon)));
        }
    }

    private boolean enabled(String kind) {
        // Maps a kind to its flag; any text other than SPIN, DASH or SLAM falls through to parry.
        return switch (kind) {
            case "SPIN" -> spin;
            case "DASH" -> dash;
            case "SLAM" -> slam;
            default -> parry;
        };
    }

    private void setEnabled(String kind, boolean value) {
        // Same mapping as enabled, so an unknown kind writes parry.
        switch (kind) {
            case "SPIN" -> spin = value;
            case "DASH" -> dash = value;
            case "SLAM" -> slam = value;
            default -> parry = value;
        }
    }

    /**
     * Per-kind settings keyed by the kind strings, passed as is into every SkillSpec that
     * buildSpec creates.
     */
    private final Map<String, SkillSpec.Settings> individual = new HashMap<>();

    private List<ListPickerScreen.Choice> mobChoices() {
        if (mobChoices == null) {
            // Built once from the captured recruitment candidates, pairing each registry id string
            // with its display name from mobName.
            mobChoices = EntityRegistryCatalog.capture()
                .recruitmentCandidates().stream()
                .map(e -> new ListPickerScreen.Choice(
                    e.id().toString(), mobName(e.id().toString())))
                .toList();
        }
        return mobChoices;
    }

    /**
     * A saved unit's name wins and is translated through I18n; otherwise the id is looked up in
     * the entity registry, and the raw id is returned when it does not parse to a key or is not
     * registered.
     */
    private static String mobName(String id) {
        UnitTemplate saved = SummonUnitPickerScreen.saved(id).orElse(null);
        if (saved != null) return I18n.m_118938_(saved.name(), new Object[0]);
        ResourceLocation key = ResourceLocation.m_135820_(id);
        EntityType<?> type = key == null
            || !ForgeRegistries.ENTITY_TYPES.containsKey(key)
            ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
        return type == null ? id : type.m_20676_().getString();
    }

    @Override protected void apply() {
        try {
            // If buildSpec throws, save is never called and the screen stays open with the error.
            save.accept(buildSpec());
            m_7379_();
        } catch (RuntimeException invalid) {
            fail(invalid);
        }
    }

    private SkillSpec buildSpec() {
        // Integer.parseInt and Double.parseDouble throw NumberFormatException, a RuntimeException,
        // for text such as "" or "1.5" in the hits field, which apply and the Preview action
        // catch.
        return new SkillSpec(spin, dash, parry, slam,
            pointAttack, trigger,
            Integer.parseInt(attacks), Double.parseDouble(range),
            Double.parseDouble(cooldown), Double.parseDouble(preparation),
            Double.parseDouble(spinDuration), Double.parseDouble(damageInterval), continuousSpin,
            summonAnimation, summons, individual, beastmasterEnabled);
    }

    @Override
    protected void reset() {
        // Resets only the Beastmaster values; spin, dash, parry, slam, point attack, spin
        // duration, damage interval and the per-kind settings keep their loaded values.
        SkillSpec def = SkillSpec.DEFAULT;
        beastmasterEnabled = false; trigger = def.trigger();
        attacks = Integer.toString(def.attacksBeforeSkill());
        range = Double.toString(def.triggerRange());
        cooldown = Double.toString(def.cooldownSeconds());
        preparation = Double.toString(def.preparationSeconds());
        summonAnimation = def.summonAnimation();
        summons.clear();
    }

    /**
     * Edits one summon entry for its owner; index -1 means a new entry to append, any other value
     * is the entry's position in owner.summons.
     */
    private static final class SummonScreen extends EditorFormScreen {
        private final SkillEditorScreen owner;
        private final int index;
        private String id;
        private String count;
        private String interval;
        private String lifetime;
        private boolean infinite;

        private SummonScreen(SkillEditorScreen owner, int index,
                             SkillSpec.Summon summon) {
            super(owner, index < 0 ? "New Summon" : "Summon Settings");
            this.owner = owner;
            this.index = index;
            load(summon);
        }

        private void load(SkillSpec.Summon summon) {
            id = summon.templateId();
            count = Integer.toString(summon.count());
            interval = Double.toString(summon.intervalSeconds());
            lifetime = Double.toString(summon.lifetimeSeconds());
            infinite = summon.infinite();
        }

        @Override protected void buildRows() {
            action("Summoned mob", SummonUnitPickerScreen.label(id),
                id + "\nChoose a saved unit marked for Summon, or a registered default mob. "
                    + "Saved units preserve their full settings and mount. Both inherit the caller's army.",
                () -> f_96541_.m_91152_(new SummonUnitPickerScreen(this, s -> id = s)));
            field("Mob / saved unit ID", id,
                "Registered mob ID or saved unit ID. Use the selection list to choose a configured summon unit.",
                256, true, v -> id = v);
            field("Count per activation", count,
                "Whole number from 1 to 64 summons in this entry.", v -> count = v);
            field("Summon interval (seconds)", interval,
                "Delay between summons in this entry, from 0.05 to 86400 seconds.",
                v -> interval = v);
            toggle("Infinite lifetime", infinite,
                "On: this rule does not expire its summons. Off: summons expire after the lifetime below.",
                v -> infinite = v);
            // Lifetime is still parsed in apply while Infinite lifetime is on, so its text must
            // remain a number.
            field("Lifetime (seconds)", lifetime,
                "Summon lifetime from 0.05 to 86400 seconds, ignored while Infinite lifetime is enabled.",
                32, !infinite, v -> lifetime = v);
            // Removal exists only for saved entries; it deletes by index straight from the owner's
            // list and closes without running apply.
            if (index >= 0) action("Remove summon", "Remove this summon entry",
                "Remove only this entry from the skill draft.", () -> {
                    owner.summons.remove(index);
                    m_7379_();
                });
        }

        @Override protected void apply() {
            try {
                // A saved unit must be marked for Summon; any other id must parse, be registered,
                // and pass type.m_20654_() before the numbers are read.
                UnitTemplate saved = SummonUnitPickerScreen.saved(id).orElse(null);
                if (saved != null) {
                    if (!saved.usedFor(TemplatePurpose.SUMMON))
                        throw new IllegalArgumentException("This saved unit is not marked for Summon.");
                } else {
                    ResourceLocation key = ResourceLocation.m_135820_(id);
                    EntityType<?> type = key == null
                        || !ForgeRegistries.ENTITY_TYPES.containsKey(key)
                        ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
                    if (type == null || !type.m_20654_())
                        throw new IllegalArgumentException(
                            "Choose a registered, summonable mob ID.");
                    // The extra check runs only when f_96541_.f_91073_ is not null: the value from
                    // type.m_20615_ must be a Mob.
                    if (f_96541_.f_91073_ != null) {
                        try {
                            if (!(type.m_20615_(f_96541_.f_91073_) instanceof Mob))
                                throw new IllegalArgumentException("The selected entity type is not a mob.");
                        } catch (LinkageError incompatible) {
                            // LinkageError is an Error, not a RuntimeException, so it is turned
                            // into an IllegalArgumentException to reach fail like other input
                            // errors.
                            throw new IllegalArgumentException("This mob's factory needs a compatible summon adapter.");
                        }
                    }
                }
                // Parsing happens after the id checks, so a bad count, interval or lifetime
                // reports a NumberFormatException through fail.
                SkillSpec.Summon summon = new SkillSpec.Summon(id,
                    Integer.parseInt(count), Double.parseDouble(interval),
                    Double.parseDouble(lifetime), infinite);
                // Appends a new entry or replaces the edited one in place, keeping the owner's
                // numbering.
                if (index < 0) owner.summons.add(summon);
                else owner.summons.set(index, summon);
                // Sets the owner's message and clears its error so the confirmation shows when
                // this screen closes.
                owner.message = "Summon updated in this draft.";
                owner.error = false;
                m_7379_();
            } catch (RuntimeException invalid) {
                fail(invalid);
            }
        }

        @Override protected void reset() {
            // Uses the same defaults as the owner's Add summon action.
            load(new SkillSpec.Summon("minecraft:zombie", 1, 1D, 30D, false));
        }
    }
}
