/*
 * Moves a commanded, managed mob across water by hand for templates that float on water. travel
 * returns true only when it performed the move, and it returns false from any guard so the
 * caller's normal travel runs instead. It steers horizontally toward the commanded path target or
 * commanded target. The vertical speed comes from surfaceVertical, or is a gentle sink when a
 * swimming mob is in automatic mode. After moving, it adds an upward push when f_19862_ is set and
 * the raised spot is clear.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Manual water travel for commanded units whose template floats on water. */
public final class SurfaceWaterMovement {
    private SurfaceWaterMovement() {
    }

    public static boolean travel(Mob mob) {
        // Any failing guard hands the tick back to normal travel, including a WaterDepth-handled
        // mob, direct flight, a missing command or a Player in m_6688_().
        if (mob.m_9236_().f_46443_ || !UnitBehaviorRules.managed(mob) || mob.m_20159_()
                || !mob.m_20072_() || WaterDepth.active(mob)
                || NavigationController.usesDirectFlight(mob)
                || !NavigationController.isControlled(mob) || !NativeTemplateSettings.behavior(mob).floatOnWater()
                || mob.m_6688_() instanceof Player) return false;
        Vec3 target = NavigationController.commandedPathTarget(mob);
        // The path target is preferred, and the commanded target is used when there is none. If
        // both are null, the mob is not moved.
        if (target == null) target = NavigationController.commandedTarget(mob);
        if (target == null) return false;
        // Scaling by (1, 0, 1) zeroes the vertical part, so steering is purely horizontal.
        Vec3 direction = target.m_82546_(mob.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // Travel in water a bit slower than on land.
        double speed = NavigationController.formationTravelSpeed(mob) * 0.65
                * NavigationController.commandedSpeed(mob)
                * NativeTemplateSettings.behavior(mob).extensions().effectiveSwimmingSpeedMultiplier();
        // The step is capped at the remaining distance. With a target 0.1 away and a speed of
        // 0.195, the step is 0.1, so the mob does not overshoot.
        Vec3 horizontal = direction.m_82541_().m_82490_(Math.min(speed, direction.m_82553_()));
        // A swimming-capable mob in automatic mode sinks gently; others are held at the surface.
        boolean enteringSwimming = HybridLocomotion.capabilities(mob).swimming()
                && HybridLocomotion.get(mob) == HybridLocomotion.Mode.AUTO;
        // Sinking moves at least 0.04 downward, and faster if the mob is already falling faster
        // than that.
        double vertical = enteringSwimming ? Math.min(-0.04, mob.m_20184_().f_82480_) : surfaceVertical(mob);
        Vec3 motion = new Vec3(horizontal.f_82479_, vertical, horizontal.f_82481_);
        double startY = mob.m_20186_();
        mob.m_20256_(motion);
        mob.m_6478_(MoverType.SELF, motion);
        // Push height is 0.6 plus the planned vertical, minus how far the move actually raised the
        // mob. For example, vertical 0.05 with a rise of 0.05 gives 0.6.
        double jump = vertical + 0.6 - mob.m_20186_() + startY;
        if (!enteringSwimming && mob.f_19862_ && horizontal.m_165925_() > 0.0
                && mob.m_20229_(horizontal.f_82479_, jump, horizontal.f_82481_)
                && MountService.clearTravel(mob, mob.m_20182_().m_82520_(horizontal.f_82479_, jump, horizontal.f_82481_))) {
            Vec3 current = mob.m_20184_();
            // Only the vertical velocity is replaced with 0.30, and the horizontal velocity from
            // the move is kept.
            mob.m_20334_(current.f_82479_, 0.30, current.f_82481_);
        }
        mob.m_183634_();
        mob.m_267651_(true);
        return true;
    }

    private static double surfaceVertical(Mob mob) {
        // Falling is limited to 0.02 per tick, while any upward velocity is kept.
        double vertical = Math.max(-0.02, mob.m_20184_().f_82480_);
        BlockPos bodyPos = mob.m_20183_();
        // If the fluid at the body block is not in FluidTags.f_13131_, only the limited fall is
        // returned.
        if (!mob.m_9236_().m_6425_(bodyPos).m_205070_(FluidTags.f_13131_)) return vertical;
        BlockPos cursor = bodyPos;
        int inspected = 0;
        // Climbs at most 32 blocks, and only through positions where m_46805_ holds and the fluid
        // above matches the tag, so the top fluid block is found.
        while (inspected < 32 && mob.m_9236_().m_46805_(cursor.m_7494_())
                && mob.m_9236_().m_6425_(cursor.m_7494_()).m_205070_(FluidTags.f_13131_)) {
            cursor = cursor.m_7494_();
            inspected++;
        }
        double surfaceY = cursor.m_123342_() + mob.m_9236_().m_6425_(cursor).m_76155_(mob.m_9236_(), cursor);
        // The rise is (surfaceY − 0.35 − y) × 0.12, clamped to 0..0.12. With surfaceY 64.9 and y
        // 64.0 it is 0.066. With y 64.6 it is negative and becomes 0.
        double desired = Math.min(0.12, Math.max(0.0, (surfaceY - 0.35 - mob.m_20186_()) * 0.12));
        // The mob rises only when MountService reports the upward step clear, and the rise never
        // lowers an existing upward velocity.
        if (desired > 0.0 && MountService.clearTravel(mob, mob.m_20182_().m_82520_(0.0, desired, 0.0))) {
            vertical = Math.max(vertical, desired);
        }
        return vertical;
    }
}
