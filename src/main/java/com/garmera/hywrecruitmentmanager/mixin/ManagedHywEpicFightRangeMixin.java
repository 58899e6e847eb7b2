package com.garmera.hywrecruitmentmanager.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Optional target for the Epic Fight integration class; it adds no members.
 */
@Pseudo
@Mixin(targets = "ydmsama.hundred_years_war.main.utils.EpicFightIntegration",
        remap = false)
public abstract class ManagedHywEpicFightRangeMixin {
}
