/*
 * Edits an ImpactTuning for one impact type through form rows. load splits the record into flags
 * and text fields, buildRows shows only the rows that apply to the type, and apply parses the text
 * back into a new ImpactTuning for the save callback. Numbers stay as strings while being edited,
 * so parse errors appear only in apply or when the sound chooser is opened, and both report them
 * through fail. The secondary impact is edited by a nested ImpactEditorScreen one depth level
 * deeper, and its result replaces the secondary field.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.ImpactSpec;
import com.garmera.hywrecruitmentmanager.editor.data.ImpactTuning;
import com.garmera.hywrecruitmentmanager.editor.data.SoundChoices;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.TagParser;
import net.minecraftforge.registries.ForgeRegistries;

final class ImpactTuningScreen extends EditorFormScreen {

    /**
     * Called only when apply parses every field; a failed parse never reaches it.
     */
    private final Consumer<ImpactTuning> save;
    private final ImpactSpec.Type type;
    /**
     * Nesting level of this editor; the nested secondary editor is created with depth + 1.
     */
    private final int depth;
    private boolean indicator;
    private boolean activation;
    private String particle;
    private String color;
    /**
     * refresh through lifetime hold raw user text that apply parses with Double.parseDouble, so an
     * entry such as "1,5" throws NumberFormatException and is reported through fail.
     */
    private String refresh;
    private String shape;
    private String sound;
    private String volume;
    private String pitch;
    private String delay;
    private String interval;
    private String speed;
    private String spread;
    private String lifetime;
    private String nbt;
    /**
     * Kept as an ImpactSpec object rather than text; the nested editor's callback replaces it
     * whole.
     */
    private ImpactSpec secondary;

    ImpactTuningScreen(
            Screen parent,
            ImpactSpec.Type type,
            ImpactTuning initial,
            int depth,
            Consumer<ImpactTuning> save) {
        super(parent, "Advanced Impact Settings");
        this.type = type;
        this.depth = depth;
        this.save = save;
        // Fills every editable field before buildRows first reads them.
        load(initial);
    }

    /**
     * Numbers become text by string concatenation, so 0.5 gives "0.5" and 2.0 gives "2.0". reset
     * also calls this with ImpactTuning.DEFAULT, which overwrites every edit, including the
     * secondary impact.
     */
    private void load(ImpactTuning t) {
        var v = t.visual();
        indicator = v.indicator();
        activation = v.activationParticles();
        particle = v.particle();
        color = v.color();
        refresh = "" + v.refreshSeconds();
        shape = v.shape();
        sound = v.sound();
        volume = "" + v.volume();
        pitch = "" + v.pitch();
        delay = "" + t.initialDelaySeconds();
        interval = "" + t.spawnIntervalSeconds();
        var s = t.secondary();
        speed = "" + s.speed();
        spread = "" + s.inaccuracy();
        lifetime = "" + s.lifetimeSeconds();
        nbt = s.entityData();
        secondary = s.impact();
    }

    @Override
    protected void buildRows() {
        // Indicator rows appear only for these six area and sequence types; for other types the
        // loaded indicator, shape and refresh values still pass through apply unchanged.
        if (type == ImpactSpec.Type.DELAYED_EXPLOSION
            || type == ImpactSpec.Type.DAMAGE_ZONE
            || type == ImpactSpec.Type.EFFECT_CLOUD
            || type == ImpactSpec.Type.SUMMON
            || type == ImpactSpec.Type.TEMPORARY_SUMMON
            || type == ImpactSpec.Type.SECONDARY_PROJECTILES) {
            toggle("Area indicator", indicator,
                "Renew the boundary during preparation or the lifetime of an active area/sequence. "
                    + "Visual shape does not change the spherical effect query.",
                value -> indicator = value);
            action("Indicator shape", shape,
                "Display only: Ring, Sphere or Square.",
                () -> {
                    // Cycles RING to SPHERE to SQUARE to RING, and any other stored value restarts
                    // at RING. rebuild is needed so the button label shows the new shape.
                    shape = shape.equals("RING") ? "SPHERE"
                        : shape.equals("SPHERE") ? "SQUARE" : "RING";
                    rebuild();
                });
            field("Indicator renewal (seconds)", refresh,
                "Independent from damage/effect pulses. 0.1–5 seconds. Sparse visual work is bounded per server tick.",
                value -> refresh = value);
        }

        toggle("Custom activation particles", activation,
            "Add the chosen particles when this result executes. Native result visuals remain.",
            value -> activation = value);
        field("Particle type", particle,
            "Registered simple particle or minecraft:dust. Parameterized particles without data fall back to end_rod.",
            256, true, value -> particle = value);
        // The picker lists the SimpleParticleType entries plus ParticleTypes.f_123805_, passing
        // each registry key's text as both Choice values; the picked value overwrites particle.
        action("Choose particle", particle,
            "Choose a registered simple particle or configurable dust.",
            () -> f_96541_.m_91152_(new ListPickerScreen(this, "Impact Particle",
                ForgeRegistries.PARTICLE_TYPES.getEntries().stream()
                    .filter(entry -> entry.getValue() instanceof SimpleParticleType
                        || entry.getValue() == ParticleTypes.f_123805_)
                    .map(entry -> new ListPickerScreen.Choice(
                        entry.getKey().m_135782_().toString(),
                        entry.getKey().m_135782_().toString()))
                    .toList(), value -> particle = value)));
        field("Indicator RGB color", color,
            "Six hexadecimal digits. Applies to minecraft:dust; other particles retain their native colors.",
            6, true, value -> color = value);
        // The last callback clears the selection by setting sound to an empty string.
        selection("Activation sound", SoundChoices.label(sound),
            "Choose one sound or a random pool. Independent of particles.",
            () -> {
                // volume and pitch are parsed here to seed the sound chooser, so unparsable text
                // in either field stops the chooser from opening and is reported through fail.
                try {
                    f_96541_.m_91152_(new SoundSelectionScreen(
                        this, sound, Double.parseDouble(volume), Double.parseDouble(pitch),
                        value -> sound = value));
                } catch (RuntimeException invalid) {
                    fail(invalid);
                }
            },
            () -> sound = "");
        field("Sound volume", volume, "0–2.", value -> volume = value);
        field("Sound pitch", pitch, "0.1–4.", value -> pitch = value);

        // Delay and interval rows appear only for the spawning types; for the others the loaded
        // values pass through apply unchanged.
        if (type == ImpactSpec.Type.SUMMON
            || type == ImpactSpec.Type.TEMPORARY_SUMMON
            || type == ImpactSpec.Type.SECONDARY_PROJECTILES) {
            field("Initial spawn delay (seconds)", delay,
                "0–300 seconds after impact. Old records keep their immediate timing.",
                value -> delay = value);
            field("Spawn interval (seconds)", interval,
                "0 emits the whole group together; a positive value spaces summons or secondary "
                    + "projectiles. Lifetime is counted from each individual spawn.",
                value -> interval = value);
        }

        if (type == ImpactSpec.Type.SECONDARY_PROJECTILES) {
            field("Secondary speed", speed, "0.1–10.", value -> speed = value);
            field("Secondary inaccuracy", spread, "0–20; zero aims at the selected target.",
                value -> spread = value);
            field("Secondary lifetime (seconds)", lifetime,
                "0.05–3600 seconds from launch; expiry is retained on save/reload.",
                value -> lifetime = value);
            field("Secondary entity data (SNBT)", nbt,
                "Optional type-specific data. UUID, owner, position and passenger fields cannot "
                    + "replace authoritative ownership.", 16 * 1024, true,
                value -> nbt = value);
            // At depth 3 or more the row is hidden, so no further secondary generation can be
            // opened from this screen.
            if (depth < 3) {
                action("Secondary impact results", secondary.results().size() + " results",
                    "Configure its own trigger and the same 27 outcomes. At most three secondary generations; emission work is bounded.",
                    () -> f_96541_.m_91152_(new ImpactEditorScreen(
                        this, secondary, value -> secondary = value, depth + 1)));
            }
        }
    }

    @Override
    protected void apply() {
        // The SNBT is checked first, then the numbers are parsed while the record is built; any
        // failure skips both save and closing.
        try {
            // Blank entity data skips validation and is saved as an empty string.
            if (!nbt.isEmpty()) {
                try {
                    TagParser.m_129359_(nbt);
                } catch (CommandSyntaxException invalid) {
                    // Turns the parser's checked exception into a RuntimeException so the single
                    // handler below reports it.
                    throw new IllegalArgumentException("Invalid secondary projectile SNBT");
                }
            }
            save.accept(new ImpactTuning(
                new ImpactTuning.Visual(indicator, particle, color,
                    Double.parseDouble(refresh), shape, activation, sound,
                    Double.parseDouble(volume), Double.parseDouble(pitch)),
                Double.parseDouble(delay), Double.parseDouble(interval),
                new ImpactTuning.Secondary(Double.parseDouble(speed),
                    Double.parseDouble(spread), Double.parseDouble(lifetime), nbt,
                    secondary)));
            // Reached only after save has accepted the record.
            m_7379_();
        } catch (RuntimeException invalid) {
            fail(invalid);
        }
    }

    @Override
    protected void reset() {
        // Changes only local state; nothing is saved until apply.
        load(ImpactTuning.DEFAULT);
    }
}
