package com.garmera.hywrecruitmentmanager.unit;

/** Access to a mob's own native sleeping state. */
public interface NativeSleepAccess {
    /**
     * KeepAwake.apply reads this and sets it to false to wake the mob.
     */
    boolean hyrm$nativeSleeping();
    void hyrm$nativeSleeping(boolean sleeping);
}
