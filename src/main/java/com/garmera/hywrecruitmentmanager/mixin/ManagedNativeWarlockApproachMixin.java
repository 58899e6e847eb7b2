/*
 * Implements NativeMeleeGoalRange on the spell library's WarlockAttackGoal by squaring the goal's
 * own meleeRange. Before each doMovement it also forces melee for an actor that has no attack
 * spells, is explicitly attacking, and has no AI override. It reads the actor and spell list
 * through NativeSpellGoalState, which the wizard spell goal mixin provides.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.NativeMeleeGoalRange;
import com.garmera.hywrecruitmentmanager.combat.NativeSpellGoalState;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Exposes the warlock goal's squared melee range and forces melee when no attack spells exist. */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.entity.mobs.goals.WarlockAttackGoal", remap = false)
public abstract class ManagedNativeWarlockApproachMixin implements NativeMeleeGoalRange {
    @Shadow protected boolean wantsToMelee;
    @Shadow public abstract float meleeRange();

    @Override
    public double hyrm$nativeMeleeRangeSqr(LivingEntity target) {
        double range = meleeRange();
        // Squared so callers can compare against squared distances without a square root. For
        // example, a range of 3 gives 9.
        return range * range;
    }

    /** Explicitly ordered attacks without attack spells switch to melee unless the AI is overridden. */
    @Inject(method = "doMovement", at = @At("HEAD"))
    private void hyrm$noUnavailableRangedAttack(double distanceSquared, CallbackInfo ci) {
        // The cast works only if this goal also carries NativeSpellGoalState; otherwise a
        // ClassCastException is thrown.
        NativeSpellGoalState state = (NativeSpellGoalState) this;
        Mob actor = state.hyrm$spellActor();
        if (!state.hyrm$hasAttackSpells() && CombatService.explicitlyAttacking(actor, actor.m_5448_())
                && !NativeTemplateSettings.aiOverride(actor)) {
            // Only ever sets the flag, never clears it. Running at HEAD lets this same doMovement
            // call see it.
            wantsToMelee = true;
        }
    }
}
