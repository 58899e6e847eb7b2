/*
 * Reads and writes an integer shield mode id stored on a mob.
 */
package com.garmera.hywrecruitmentmanager.combat.compat;

public interface ManagedShieldModeData {
    int hyrm$getShieldMode();

    void hyrm$setShieldMode(int value);
}
