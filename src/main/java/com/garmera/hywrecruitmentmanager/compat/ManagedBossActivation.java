package com.garmera.hywrecruitmentmanager.compat;

/**
 * Activation hook for managed HYW army bosses.
 */
public interface ManagedBossActivation {
    /**
     * Activates a managed army boss; no return value reports whether it worked.
     */
    void hyrm$activateArmyBoss();
}
