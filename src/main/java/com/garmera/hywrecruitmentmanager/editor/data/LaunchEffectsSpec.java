/*
 * Holds the sound and particle settings for a launch; null text fields become defaults and numeric
 * ranges are enforced at construction.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

public record LaunchEffectsSpec(SoundMode soundMode, String sound, double volume, double pitch,
        boolean particles, String particle, String arguments, int count, double spread, double speed) {
    public enum SoundMode { DEFAULT, CUSTOM, SILENT }

    public static final LaunchEffectsSpec DEFAULT = new LaunchEffectsSpec(
            SoundMode.DEFAULT, "", 1, 1, false, "minecraft:poof", "", 8, .15, .03);

    public LaunchEffectsSpec {
        soundMode = soundMode == null ? SoundMode.DEFAULT : soundMode;
        sound = sound == null ? "" : sound;
        SoundChoices.entries(sound);
        // A null particle takes the default id directly; only a supplied id goes through
        // EntitySpec.resource.
        particle = particle == null ? "minecraft:poof" : EntitySpec.resource(particle);
        arguments = arguments == null ? "" : arguments;
        // Count may be zero; volume runs 0–4, pitch 0.1–2, spread 0–4, speed 0–2, and arguments
        // may be up to 16,384 characters.
        if (!bound(volume,0,4)||!bound(pitch,.1,2)||count<0||count>128||!bound(spread,0,4)
                ||!bound(speed,0,2)||arguments.length()>16_384)
            throw new IllegalArgumentException("Invalid launch sound / particle settings");
    }
    private static boolean bound(double v,double a,double b){return Double.isFinite(v)&&v>=a&&v<=b;}
}
