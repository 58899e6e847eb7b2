/*
 * Accessors giving a staff UUID, a unit UUID and an adding flag.
 */
package com.garmera.hywrecruitmentmanager.command;

import java.util.UUID;

public interface StaffPacketFields {
    UUID hyrmStaff();
    UUID hyrmUnit();
    boolean hyrmAdding();
}
