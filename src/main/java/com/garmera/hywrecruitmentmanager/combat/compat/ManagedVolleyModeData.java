/*
 * Reads and writes an integer volley mode stored on the implementing object.
 */
package com.garmera.hywrecruitmentmanager.combat.compat;

public interface ManagedVolleyModeData {
    int hyrm$getVolleyMode();

    void hyrm$setVolleyMode(int mode);
}
