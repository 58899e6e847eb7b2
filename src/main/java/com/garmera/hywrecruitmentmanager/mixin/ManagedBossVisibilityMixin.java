/*
 * Lets UnitBossBars decide server boss bar visibility: setVisible uses whatever filterVisible
 * returns for this event and the requested value, instead of the caller's value.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.UnitBossBars;

import net.minecraft.server.level.ServerBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ServerBossEvent.class)
public abstract class ManagedBossVisibilityMixin {

    @ModifyVariable(method = "setVisible", at = @At("HEAD"), argsOnly = true)
    private boolean hyrm$visibility(boolean requested) {
        return UnitBossBars.filterVisible((ServerBossEvent) (Object) this, requested);
    }
}
