/*
 * Generates read accessors for a queued recruitment batch's private queuedUnits list and
 * nextUnitIndex counter, with the element type left as a wildcard.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "ydmsama.hundred_years_war.main.recruitment.RecruitmentOrderManager$QueuedBatch", remap = false)
public interface ManagedRecruitmentBatchAccess {
    @Accessor("queuedUnits")
    List<?> hyrm$units();

    @Accessor("nextUnitIndex")
    int hyrm$next();
}
