package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.breaking.DigService;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.movement.MovementService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Native HYW goal-removal and follow-command paths make the unit yield from
 * Manager digging, combat control and formations.
 */
@Mixin(value = BaseCombatEntity.class, remap = false)
public abstract class NativeFormationCommandMixin {
    // Cancel any digging whenever native commanded goals are cleared.
    @Inject(method = {"clearCommandedGoals", "clearNonPatrolCommandedGoals"},
        at = @At("HEAD"))
    private void hyrm$replaceDigging(CallbackInfo ci) {
        DigService.cancel((Mob) (Object) this);
    }

    // A native command takes the unit out of Manager combat control and
    // releases it from its formation.
    @Inject(
        method = {"clearCommandedGoals", "clearNonPatrolCommandedGoals",
            "addCustomGoal"},
        at = @At("HEAD"))
    private void hyrm$releaseFormation(CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        CombatService.nativeCommand(entity);
        // Formation release needs a ServerLevel, so off the server only the combat handoff runs.
        if (entity.m_9236_() instanceof ServerLevel level) {
            MovementService.releaseFormationUnit(level, entity.m_20148_(), null);
        }
    }

    /**
     * Follow commands release the formation and combat control but, unlike goal clearing, do not
     * cancel digging.
     */
    @Inject(method = "setFollowTarget", at = @At("HEAD"))
    private void hyrm$releaseForFollow(LivingEntity target, CallbackInfo ci) {
        // Only a non-null follow target counts as a native command; a null call leaves combat
        // control and formation untouched.
        if (target != null) {
            hyrm$releaseFormation(ci);
        }
    }

    @Inject(method = "setFollowVehicleTarget", at = @At("HEAD"))
    private void hyrm$releaseForVehicleFollow(Entity target, CallbackInfo ci) {
        // Same rule for vehicle follow: a null target changes nothing.
        if (target != null) {
            hyrm$releaseFormation(ci);
        }
    }
}
