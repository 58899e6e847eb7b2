/*
 * Pairs an optional combat preset ID with a mode, turning null into an empty ID or VISUAL_ONLY;
 * custom() is true only for a non-empty ID.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

public record BetterCombatPresetSpec(String preset, Mode mode) {
    public enum Mode {
        VISUAL_ONLY,
        FULL_PROFILE;
        public String label() { return this == VISUAL_ONLY ? "Animation and stance only" : "Full attack profile"; }
    }
    public static final BetterCombatPresetSpec DEFAULT = new BetterCombatPresetSpec("", Mode.VISUAL_ONLY);
    public BetterCombatPresetSpec {
        preset = preset == null ? "" : preset;
        if (!preset.isEmpty()) {
            // A 257-character ID fails here, before EntitySpec.resource is called.
            if (preset.length() > 256) throw new IllegalArgumentException("Preset ID is too long");
            EntitySpec.resource(preset);
        }
        mode = mode == null ? Mode.VISUAL_ONLY : mode;
    }
    public boolean custom() { return !preset.isEmpty(); }
}
