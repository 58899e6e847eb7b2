/*
 * Gives the boss goal handler the ManagedBossActivation interface, whose activation method aggroes
 * the boss and adds its goals at most once.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.compat.ManagedBossActivation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/** Aggroes BOMD's Gauntlet and adds its goals when the army activates it. */
@Pseudo
@Mixin(targets = "com.cerbon.bosses_of_mass_destruction.entity.custom.gauntlet.GauntletGoalHandler", remap = false)
public abstract class ManagedGauntletActivationMixin implements ManagedBossActivation {
    @Shadow private boolean isAggroed;
    /**
     * The body never runs; Mixin binds calls to the target class's own addGoals.
     */
    @Shadow private void addGoals() {
        throw new AssertionError();
    }

    @Override
    public void hyrm$activateArmyBoss() {
        // The isAggroed guard makes repeated activation do nothing, so goals are not added twice.
        if (!isAggroed) {
            isAggroed = true;
            addGoals();
        }
    }
}
