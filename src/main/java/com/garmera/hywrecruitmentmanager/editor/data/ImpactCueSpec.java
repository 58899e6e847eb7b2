/*
 * Holds a particle and sound cue for impacts: null strings become empty, a non-blank particle goes
 * through EntitySpec.resource, the sound through SoundChoices.entries, and bad lengths or ranges
 * throw.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

public record ImpactCueSpec(String particle, String arguments, String sound, double volume, double pitch) {
    public ImpactCueSpec {
        particle = particle == null ? "" : particle;
        arguments = arguments == null ? "" : arguments;
        sound = sound == null ? "" : sound;
        if (!particle.isBlank()) EntitySpec.resource(particle);
        SoundChoices.entries(sound);
        // NaN or infinite volume and pitch fail the isFinite tests.
        if (arguments.length() > 16_384 || !Double.isFinite(volume) || volume < 0 || volume > 4
                || !Double.isFinite(pitch) || pitch < 0.1 || pitch > 2)
            throw new IllegalArgumentException("Invalid impact sound / particle settings");
    }
}
