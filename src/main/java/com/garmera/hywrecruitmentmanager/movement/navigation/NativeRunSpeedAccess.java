package com.garmera.hywrecruitmentmanager.movement.navigation;

/** Supplies the native run speed. */
public interface NativeRunSpeedAccess {
    /**
     * Run speed of the implementing object. No unit or range is fixed by this interface.
     */
    double hyrm$runSpeed();
}
