/*
 * Lets UnitBossBars decide each boss bar's music flag: setPlayBossMusic stores whatever
 * filterMusic returns for this event and the requested value.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.UnitBossBars;

import net.minecraft.world.BossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(BossEvent.class)
public abstract class ManagedBossMusicPropertyMixin {

    @ModifyVariable(method = "setPlayBossMusic", at = @At("HEAD"), argsOnly = true)
    private boolean hyrm$music(boolean requested) {
        return UnitBossBars.filterMusic((BossEvent) (Object) this, requested);
    }
}
