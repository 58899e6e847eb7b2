/*
 * Before each serverAiStep of a Mob, calls m_25360_ with true for the MOVE, LOOK and JUMP goal
 * flags on its f_21345_ selector, but only for mobs that MountService counts as army carriers or
 * that CustomSiegeTransport supports.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class ManagedMountGoalFlagsMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"))
    private void hyrm$carrierGoals(CallbackInfo callback) {
        Mob mob = (Mob) (Object) this;
        // Returns early when the level's f_46443_ flag is set. Because && binds tighter than ||, a
        // mob qualifies if it is either a carrier or a supported siege transport.
        if (mob.m_9236_().f_46443_
                || !MountService.isArmyCarrier(mob) && !CustomSiegeTransport.supports(mob)) {
            return;
        }
        mob.f_21345_.m_25360_(Goal.Flag.MOVE, true);
        mob.f_21345_.m_25360_(Goal.Flag.LOOK, true);
        mob.f_21345_.m_25360_(Goal.Flag.JUMP, true);
    }
}
