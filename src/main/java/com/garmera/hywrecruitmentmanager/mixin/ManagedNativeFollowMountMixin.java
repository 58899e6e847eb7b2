/*
 * Lets a native FollowEntityGoal treat a same-army carrier it follows as something to ride. After
 * canUse or canContinueToUse returns, a qualifying carrier forces the result to true and sets the
 * goal's tryRiding flag. At the head of tick, MountService.tryNativeFollowMount is tried, and on
 * success the native tick is skipped. Both paths act only on a ServerLevel and only while m_20159_
 * is false for the rider.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.goals.FollowEntityGoal;

@Mixin(value = FollowEntityGoal.class, remap = false)
public abstract class ManagedNativeFollowMountMixin {
    @Shadow
    @Final
    private BaseCombatEntity mob;

    /**
     * Not final, so the canUse hook can set it to true.
     */
    @Shadow
    private boolean tryRiding;

    @Unique
    private boolean hyrm$configuredCarrier() {
        Mob rider = mob;
        // Short-circuits in order: crew-dependent logic must be allowed and the goal queue empty
        // before the follow target is fetched. The carrier must be player-rideable or a supported
        // siege transport, pass m_6084_ and fail m_213877_, share the rider's level, and be in the
        // same army.
        return rider.m_9236_() instanceof ServerLevel
                && !rider.m_20159_()
                && mob.canExecuteCrewDependentLogic()
                && mob.getGoalQueue().isEmpty()
                && mob.getActiveFollowTargetEntity() instanceof Mob carrier
                && (MountService.playerRideable(carrier)
                        || CustomSiegeTransport.supports(carrier))
                && carrier.m_6084_()
                && !carrier.m_213877_()
                && carrier.m_9236_() == rider.m_9236_()
                && MountService.sameArmy(rider, carrier);
    }

    @Inject(method = {"canUse", "canContinueToUse"},
            at = @At("RETURN"), cancellable = true, remap = true)
    private void hyrm$nearbyConfiguredCarrier(
            CallbackInfoReturnable<Boolean> callback) {
        if (!hyrm$configuredCarrier()) {
            return;
        }
        // Applies to both canUse and canContinueToUse, so while the carrier qualifies the goal
        // starts and keeps running whatever its native answer was.
        tryRiding = true;
        callback.setReturnValue(true);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = true)
    private void hyrm$followConfiguredCarrier(CallbackInfo callback) {
        Mob rider = mob;
        // Unlike the canUse gate, this skips the crew, goal-queue, carrier liveness and army
        // checks. Instead it excludes AbstractHorse carriers that are not managed, leaving them to
        // the native tick.
        if (!(rider.m_9236_() instanceof ServerLevel)
                || rider.m_20159_()
                || !(mob.getActiveFollowTargetEntity() instanceof Mob carrier)
                || !(MountService.playerRideable(carrier)
                        || CustomSiegeTransport.supports(carrier))
                || carrier instanceof AbstractHorse
                        && !NativeTemplateSettings.managed(carrier)) {
            return;
        }
        // When tryNativeFollowMount returns false, the native tick still runs this tick.
        if (MountService.tryNativeFollowMount(mob, carrier)) {
            callback.cancel();
        }
    }
}
