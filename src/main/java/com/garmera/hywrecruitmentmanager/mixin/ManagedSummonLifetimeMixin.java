/*
 * Replaces the Vex tick's read of hasLimitedLife so that managed helper vexes are not treated as
 * limited-life unless SummonedPersistence allows them to despawn. Unmanaged vexes and vexes that
 * are not helpers read f_33978_ unchanged.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.SummonedPersistence;
import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.monster.Vex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Vex.class)
public abstract class ManagedSummonLifetimeMixin {
    @Shadow private boolean f_33978_;

    @Redirect(method = "tick",
            at = @At(value = "FIELD",
                    target = "Lnet/minecraft/world/entity/monster/Vex;hasLimitedLife:Z"))
    private boolean hyrm$helperLifetime(Vex vex) {
        // The result is only ever narrowed: a false f_33978_ stays false, and a true one becomes
        // false only for a managed helper that may not despawn.
        return f_33978_ && (!UnitBehaviorRules.managed(vex)
                || !SummonedPersistence.helper(vex)
                || SummonedPersistence.allowsDespawn(vex));
    }
}
