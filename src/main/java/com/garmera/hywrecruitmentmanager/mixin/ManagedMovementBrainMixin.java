/*
 * Changes Brain behaviour for managed mobs in two places: it trims the candidate list before
 * setActiveActivityToFirstValid picks an activity, and it skips the whole Brain.tick when
 * navigation or combat code has taken over. The trimming acts only when the mob from
 * ManagedSpawnContext.current() has this same Brain as its m_6274_.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.schedule.Activity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Brain.class)
public abstract class ManagedMovementBrainMixin {
    @ModifyVariable(
            method = "setActiveActivityToFirstValid",
            at = @At("HEAD"),
            argsOnly = true)
    private List<Activity> hyrm$armyActivity(List<Activity> choices) {
        // The list is returned unchanged when there is no context mob, when the context mob owns a
        // different brain, or when it is not fighting.
        Mob source = ManagedSpawnContext.current();
        if (source == null
                || source.m_6274_() != (Object) this
                || !CombatService.isFighting(source)) {
            return choices;
        }
        // Removes Activity.f_37991_ and Activity.f_37984_ while keeping order, so the first valid
        // remaining activity wins. toList builds a new unmodifiable list and leaves the caller's
        // list as it was.
        return choices.stream()
                .filter(activity -> activity != Activity.f_37991_
                        && activity != Activity.f_37984_)
                .toList();
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void hyrm$movementBrain(
            ServerLevel level,
            LivingEntity entity,
            CallbackInfo callback) {
        // Precedence reads as (controlled and not stationary combat) or shouldOverrideBrain. For
        // example, a controlled mob in stationary combat still ticks its brain unless
        // CombatService overrides it.
        if (entity instanceof Mob mob
                && (NavigationController.isControlled(mob)
                && !NavigationController.isStationaryCombat(mob)
                || CombatService.shouldOverrideBrain(mob))) {
            callback.cancel();
        }
    }
}
