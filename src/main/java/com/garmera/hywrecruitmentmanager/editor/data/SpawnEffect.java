package com.garmera.hywrecruitmentmanager.editor.data;

/** A validated status effect that may be applied when an entity is spawned. */
public record SpawnEffect(String effect,int level,int durationSeconds,boolean infinite) {
    /**
     * Keeps durationSeconds × 20 within int range: 107,374,182 × 20 = 2,147,483,640.
     */
    public static final int MAX_SECONDS = Integer.MAX_VALUE / 20;
    public SpawnEffect { effect=EntitySpec.resource(effect);
        if(level<1||level>256)throw new IllegalArgumentException("Effect level must be 1–256");
        // The duration is checked even when infinite is true.
        if(durationSeconds<1||durationSeconds>MAX_SECONDS)throw new IllegalArgumentException("Effect duration must be 1–"+MAX_SECONDS+" seconds");}
    /** Duration in ticks at 20 per second, or -1 when infinite. */
    public int ticks(){return infinite?-1:durationSeconds*20;}
}
