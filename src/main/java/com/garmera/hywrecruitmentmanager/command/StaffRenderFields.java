/*
 * Accessors giving a staff UUID plus an optional target, point and priority, which default to
 * null, null and zero.
 */
package com.garmera.hywrecruitmentmanager.command;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public interface StaffRenderFields {
    UUID hyrmStaff();

    default UUID hyrmTarget() {
        return null;
    }

    default BlockPos hyrmPoint() {
        return null;
    }

    default int hyrmPriority() {
        return 0;
    }
}
