/*
 * Takes over Projectile.shoot for server-side arrows fired by mobs holding a bow in either hand
 * whose ArrowVolley setting is enabled. It re-issues the shot with a planned velocity or spread
 * and cancels the original call. Native BaseCombatEntity archers only get their inaccuracy
 * replaced, and only on a high shot when the template's volleySpread is not exactly 1.0. Other
 * mobs need a live target: ArrowVolley chooses a high or direct arc and plans a velocity toward a
 * point a third of the way up the target. The hyrm$solvingVolley flag marks the nested shoot call
 * so that it passes straight through.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ArrowVolley;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.entities.ArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.DualFormArcherEntity;

/** Let arcing override native arrow inaccuracy, not just vanilla mobs' aim. */
@Mixin(Projectile.class)
public abstract class ManagedArrowVolleyMixin {

    /**
     * Per-projectile flag that is true while this mixin calls shoot on the same projectile;
     * without it the nested call would be intercepted again and recurse. The finally blocks clear
     * it even if the nested call throws.
     */
    @Unique private boolean hyrm$solvingVolley;

    @Inject(method = "shoot", at = @At("HEAD"), cancellable = true)
    private void hyrm$volley(double x, double y, double z, float velocity, float inaccuracy, CallbackInfo callback) {
        Projectile shot = (Projectile) (Object) this;
        if (hyrm$solvingVolley || shot.m_9236_().f_46443_ || !(shot instanceof AbstractArrow)
                || !(shot.m_19749_() instanceof Mob mob)
                || (!(mob.m_21205_().m_41720_() instanceof BowItem)
                    && !(mob.m_21206_().m_41720_() instanceof BowItem))
                || !ArrowVolley.enabled(mob)) return;
        if (mob instanceof BaseCombatEntity) {
            // A use angle of exactly 0 on either archer type counts as the high shot; any other
            // angle leaves the native shot as it was fired.
            boolean high = (mob instanceof ArcherEntity archer && archer.getUseAngle() == 0)
                    || (mob instanceof DualFormArcherEntity dual && dual.getUseAngle() == 0);
            // A volleySpread of exactly 1.0 keeps the native inaccuracy, so nothing is replaced.
            if (!high || NativeTemplateSettings.behavior(mob).extensions().volleySpread() == 1.0) return;
            hyrm$solvingVolley = true;
            try {
                // The direction and velocity arguments are passed through unchanged, so only the
                // inaccuracy differs from the native shot.
                shot.m_6686_(x, y, z, velocity, ArrowVolley.highInaccuracy(mob));
                callback.cancel();
            } finally { hyrm$solvingVolley = false; }
            return;
        }
        LivingEntity target = mob.m_5448_(); if (target == null || !target.m_6084_()) return;
        // If a high arc is wanted but canArcAt refuses, the method returns and the original shot
        // stands; it does not fall back to a direct shot.
        boolean high = ArrowVolley.usesHighArc(mob, target); if (high && !ArrowVolley.canArcAt(mob, target)) return;
        Vec3 point = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.333, 0.0);
        Vec3 plannedVelocity = high ? ArrowVolley.plannedVelocity(mob, shot.m_20182_(), point)
                : ArrowVolley.plannedDirectVelocity(mob, shot.m_20182_(), point);
        // When neither planner can produce a velocity, the original shoot call runs unchanged.
        if (plannedVelocity == null) return;
        hyrm$solvingVolley = true;
        try {
            // The speed argument is the planned vector's own length, so the arrow leaves with that
            // planned speed. Direct shots cap inaccuracy at 3.0: a requested 10.0 becomes 3.0, and
            // 1.5 stays 1.5.
            shot.m_6686_(plannedVelocity.f_82479_, plannedVelocity.f_82480_, plannedVelocity.f_82481_, (float) plannedVelocity.m_82553_(),
                    high ? ArrowVolley.highInaccuracy(mob) : Math.min(inaccuracy, 3.0F));
            callback.cancel();
        } finally { hyrm$solvingVolley = false; }
    }
}
