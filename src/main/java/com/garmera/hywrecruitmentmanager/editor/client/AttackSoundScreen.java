/*
 * Edits an AttackSoundSpec with a toggle, a sound picker and two numeric fields. Volume and pitch
 * are held as raw strings until apply parses them, so bad input is reported through fail rather
 * than breaking the form while typing. load copies a spec into the four fields, both at
 * construction and on reset. apply builds a new spec, hands it to save and then calls m_7379_.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.data.AttackSoundSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SoundChoices;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

public final class AttackSoundScreen extends EditorFormScreen {
    private boolean enabled;
    private String sound;
    private String volume;
    private String pitch;
    private final Consumer<AttackSoundSpec> save;

    public AttackSoundScreen(Screen parent, AttackSoundSpec initial, Consumer<AttackSoundSpec> save) {
        super(parent, "Normal Attack Sound");
        this.save = save;
        load(initial);
    }

    private void load(AttackSoundSpec spec) {
        enabled = spec.enabled();
        sound = spec.sound();
        // Numbers are kept as their String.valueOf text so the field rows can edit them freely; a
        // volume of 1.0 shows as "1.0".
        volume = String.valueOf(spec.volume());
        pitch = String.valueOf(spec.pitch());
    }

    @Override protected void buildRows() {
        toggle("Normal attack sound", enabled,
                "Off by default. Play the chosen additional sound on normal melee contact or native ranged launch. Independent projectile, potion and spell rules have separate sound settings.",
                value -> enabled = value);
        // The second callback clears the sound to the empty string, which the help text describes
        // as silent even when enabled.
        selection("Sound", SoundChoices.label(sound),
                "Choose and listen to a registered sound. Empty is silent even when enabled.",
                () -> {
                    // The picker needs numeric volume and pitch for playback, so a non-numeric
                    // entry such as "abc" stops it from opening and is reported through fail.
                    try {
                        f_96541_.m_91152_(new SoundSelectionScreen(this, sound,
                                Double.parseDouble(volume), Double.parseDouble(pitch), value -> sound = value));
                    } catch (NumberFormatException bad) {
                        fail(bad);
                    }
                },
                () -> sound = "");
        field("Volume", volume, "0 to 4.", value -> volume = value);
        field("Pitch", pitch, "0.1 to 2.", value -> pitch = value);
    }

    @Override protected void apply() {
        try {
            // If parsing or building the spec throws a RuntimeException, save is never called and
            // m_7379_ is skipped, leaving the error with fail.
            save.accept(new AttackSoundSpec(enabled, sound,
                    Double.parseDouble(volume), Double.parseDouble(pitch)));
            m_7379_();
        } catch (RuntimeException bad) {
            fail(bad);
        }
    }

    @Override protected void reset() {
        // Only the local fields change here; nothing is saved until apply.
        load(AttackSoundSpec.DEFAULT);
    }
}
