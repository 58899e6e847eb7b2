package com.garmera.hywrecruitmentmanager.editor.data;

/** Optional sound for normal attacks. */
public record AttackSoundSpec(boolean enabled, String sound, double volume, double pitch) {
    public static final AttackSoundSpec DEFAULT =
            new AttackSoundSpec(false, "", 1, 1);

    public AttackSoundSpec {
        // Null becomes empty before the sound choice is validated.
        sound = sound == null ? "" : sound;
        // Called only to validate the sound choice; the result is unused.
        SoundChoices.entries(sound);
        // Volume must be 0–4 and pitch 0.1–2. NaN and infinities are rejected.
        if (!Double.isFinite(volume) || volume < 0 || volume > 4
                || !Double.isFinite(pitch) || pitch < 0.1 || pitch > 2) {
            throw new IllegalArgumentException("Invalid normal attack sound");
        }
    }
}
