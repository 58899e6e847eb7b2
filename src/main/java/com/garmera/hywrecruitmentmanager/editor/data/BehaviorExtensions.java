package com.garmera.hywrecruitmentmanager.editor.data;

public final class BehaviorExtensions {
    public static final class BowPoseMode {
    }
}
