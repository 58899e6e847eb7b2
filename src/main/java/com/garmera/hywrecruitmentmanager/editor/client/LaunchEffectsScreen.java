/*
 * Edits a launch-effects spec through form rows whose values are kept as strings and parsed only
 * on apply. Which rows appear depends on the sound mode and the particles toggle, so the rows are
 * rebuilt when the mode changes. The sound and particle pickers write back into this screen's
 * fields through callbacks. Apply builds the spec and checks the particle settings, and only then
 * passes the spec to the save callback and closes.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.combat.features.FeatureParticles;
import com.garmera.hywrecruitmentmanager.editor.data.LaunchEffectsSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SoundChoices;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

/** Editor for a rule's launch sound and launch particles. */
public final class LaunchEffectsScreen extends EditorFormScreen {
    private final Consumer<LaunchEffectsSpec> save;
    private LaunchEffectsSpec.SoundMode mode;
    private String sound, volume, pitch, particle, arguments, count, spread, speed;
    private boolean particles;

    public LaunchEffectsScreen(Screen parent, LaunchEffectsSpec initial, Consumer<LaunchEffectsSpec> save) {
        super(parent, "Launch Sound and Particles");
        this.save = save;
        load(initial);
    }

    private void load(LaunchEffectsSpec s) {
        // Numbers become strings by concatenation; for example, a volume of 1.0 shows as "1.0".
        mode = s.soundMode(); sound = s.sound(); volume = s.volume() + ""; pitch = s.pitch() + "";
        particles = s.particles(); particle = s.particle(); arguments = s.arguments(); count = s.count() + "";
        spread = s.spread() + ""; speed = s.speed() + "";
    }

    @Override
    protected void buildRows() {
        String soundLabel = switch (mode) {
            case DEFAULT -> "Original sound";
            case CUSTOM -> "Custom sound";
            case SILENT -> "Silent";
        };
        action("Launch sound", soundLabel, "Original preserves existing sound (potions: witch throw; independent projectiles: no added sound). A salvo plays once per rule per tick.",
                () -> { mode = LaunchEffectsSpec.SoundMode.values()[(mode.ordinal() + 1) % 3]; rebuild(); });
        if (mode == LaunchEffectsSpec.SoundMode.CUSTOM) {
            selection("Sound", SoundChoices.label(sound), "Choose and listen to a registered sound. Empty plays no sound.",
                    () -> { try { f_96541_.m_91152_(new SoundSelectionScreen(this, sound, Double.parseDouble(volume), Double.parseDouble(pitch), v -> sound = v)); }
                        catch (NumberFormatException bad) { fail(bad); } }, () -> sound = "");
            field("Volume", volume, "0 to 4.", v -> volume = v);
            field("Pitch", pitch, "0.1 to 2.", v -> pitch = v);
        }
        toggle("Launch particles", particles, "Show a particle burst at the caster when this rule successfully fires. Independent of impact particles.", v -> particles = v);
        if (particles) {
            action("Particle", particle, "Choose a native or modded particle, edit its parameters and preview it.", () ->
                    f_96541_.m_91152_(new ParticleSelectionScreen(this, particle, arguments, v -> { particle = v.id(); arguments = v.arguments(); })));
            field("Particle count", count, "0 to 128 per successful rule per tick; a simultaneous salvo emits one burst.", v -> count = v);
            field("Particle spread", spread, "0 to 4 blocks of random spread from the hand / face area.", v -> spread = v);
            field("Particle speed", speed, "0 to 2; native particle types interpret speed differently.", v -> speed = v);
        }
    }

    @Override
    protected void apply() {
        try {
            // Any exception from parsing, from building the spec or from parsing the particle is
            // shown as the message and marks the form as in error; save is not called and the
            // screen stays open.
            LaunchEffectsSpec s = new LaunchEffectsSpec(mode, sound, Double.parseDouble(volume), Double.parseDouble(pitch),
                    particles, particle, arguments, Integer.parseInt(count), Double.parseDouble(spread), Double.parseDouble(speed));
            // The particle is validated only when particles are on, so a particle left over from
            // an earlier setting does not block saving while particles are off.
            if (particles) FeatureParticles.parse(particle, arguments);
            save.accept(s);
            m_7379_();
        } catch (Exception bad) { message = bad.getMessage(); error = true; }
    }

    @Override protected void reset() { load(LaunchEffectsSpec.DEFAULT); }
}
