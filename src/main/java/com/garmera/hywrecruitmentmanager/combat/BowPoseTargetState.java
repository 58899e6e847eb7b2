/*
 * A getter and setter pair for one boolean flag, sharing one name.
 */
package com.garmera.hywrecruitmentmanager.combat;

public interface BowPoseTargetState {
    boolean hyrm$bowTarget();

    void hyrm$bowTarget(boolean value);
}
