package com.garmera.hywrecruitmentmanager.combat;

/** Exposes a ranged goal's original squared range. */
public interface NativeRangedGoalRange {
    /**
     * Squared range; compare it against squared distance.
     */
    float hyrm$originalRangeSqr();
}
