/*
 * Mixin accessor that writes the private long supportCooldownUntil field of the coordinator's
 * nested AlertState class.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "ydmsama.hundred_years_war.main.entity.utils.CombatAlertCoordinator$AlertState", remap = false)
public interface ManagedCombatAlertStateAccess {
    @Accessor("supportCooldownUntil") void hyrm$cooldownUntil(long until);
}
