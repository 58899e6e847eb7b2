/*
 * Rewrites the boolean argument of setVisible on an optional external boss bar class, so the
 * visibility actually applied is whatever UnitBossBars returns. Because of @Pseudo, the target
 * class does not have to exist.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.UnitBossBars;

import net.minecraft.world.BossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Passes visibility requests of Iron's Spells' extended server boss bar through
 * UnitBossBars.
 */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.entity.mobs.wizards.fire_boss.ExtendedServerBossEvent",
        remap = false)
public abstract class ManagedExtendedBossVisibilityMixin {
    @ModifyVariable(method = "setVisible", at = @At("HEAD"), argsOnly = true, remap = false)
    private boolean hyrm$visibility(boolean requested) {
        // The cast through Object is needed because the mixin class does not extend BossEvent at
        // compile time.
        return UnitBossBars.filterVisible((BossEvent) (Object) this, requested);
    }
}
