/*
 * Adjusts where a non-native mob looks after each LookControl.setLookAt call, so a mob in use
 * toward a target it can arc at faces the arc's aim point instead of the spot it was given. It
 * runs at TAIL and overwrites the three shadowed look coordinates that the call just stored; the
 * yaw and pitch arguments are left as they were. Client-side mobs, BaseCombatEntity types, and
 * mobs that fail the use check or ArrowVolley.canArcAt keep the coordinates the call set.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ArrowVolley;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(LookControl.class)
public abstract class ManagedArrowVolleyLookMixin {

    @Shadow @Final protected Mob f_24937_;
    @Shadow protected double f_24941_;
    @Shadow protected double f_24942_;
    @Shadow protected double f_24943_;

    @Inject(method = "setLookAt(DDDFF)V", at = @At("TAIL"))
    private void hyrm$drawUpward(double x, double y, double z, float yaw, float pitch, CallbackInfo callback) {
        if (f_24937_.m_9236_().f_46443_ || f_24937_ instanceof BaseCombatEntity || !f_24937_.m_6117_()
                || !ArrowVolley.canArcAt(f_24937_, f_24937_.m_5448_())) return;
        LivingEntity target = f_24937_.m_5448_();
        Vec3 aim = ArrowVolley.lookTarget(
                f_24937_, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.333, 0.0));
        // These shadowed fields are the coordinates LookControl turns toward, so replacing them
        // redirects the mob for this call.
        f_24941_ = aim.f_82479_;
        f_24942_ = aim.f_82480_;
        f_24943_ = aim.f_82481_;
    }
}
