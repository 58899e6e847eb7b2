/*
 * Sets how often a pursuing actor re-plans and how much movement counts as movement, both in three
 * bands of squared distance. It also answers whether a short, level ground segment straight to a
 * target can be walked. LocalProbe screens cheap conditions on every call. It reruns the sampled
 * segment check only when its cached answer is five or more units of the supplied clock old, the
 * clock ran backwards, or either endpoint has shifted.
 */
package com.garmera.hywrecruitmentmanager.movement.navigation;

import com.garmera.hywrecruitmentmanager.mounts.MountService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.phys.Vec3;

/** Derives pursuit cadence and whether a short, level ground segment to the target is clear. */
public final class CombatPursuit {
    private CombatPursuit() {}

    /**
     * Up to 64 the result is 5 plus floorMod(actorId, 6), so it stays between 5 and 10 even for
     * negative ids, which staggers nearby actors. For example, id 13 gives 6 and id -1 gives 10.
     * Up to 1024 it is 20, and beyond that 40.
     */
    public static int interval(double distanceSquared, int actorId) {
        if (distanceSquared <= 64.0) return 5 + Math.floorMod(actorId, 6);
        return distanceSquared <= 1024.0 ? 20 : 40;
    }

    /**
     * Uses the same 64 and 1024 bands as interval; 0.0625, 1.0 and 4.0 are 0.25, 1 and 2 squared.
     */
    public static double movementThresholdSquared(double distanceSquared) {
        return distanceSquared <= 64.0 ? 0.0625 : distanceSquared <= 1024.0 ? 1.0 : 4.0;
    }

    /** Caches a local ground clearance check, redoing it when it is stale or either endpoint has moved. */
    public static final class LocalProbe {
        private Vec3 origin, destination;
        /**
         * origin == null is tested before now - checkedAt, so this sentinel never reaches the
         * subtraction.
         */
        private long checkedAt = Long.MIN_VALUE;
        private boolean clear;

        public boolean clear(Mob mob, Vec3 target, long now) {
            // These guards return false without reading or updating the cache, so a rejected call
            // leaves the last cached answer in place.
            if (mob.m_20182_().m_82557_(target) > 36.0 || Math.abs(mob.m_20186_() - target.f_82480_) > 0.125
                    || !(mob.m_21573_() instanceof GroundPathNavigation)
                    || NavigationController.usesDirectFlight(mob) || mob.m_20072_() || !mob.m_20096_()) {
                return false;
            }
            if (origin == null || now < checkedAt || now - checkedAt >= 5L
                    || origin.m_82557_(mob.m_20182_()) > 1.0 || destination.m_82557_(target) > 1.0) {
                origin = mob.m_20182_();
                destination = target;
                checkedAt = now;
                clear = clearGroundSegment(mob, target);
            }
            return clear;
        }
    }

    /**
     * Samples points at i/samples along the segment for i from 1, about two per unit of length and
     * at least one; a length of 2.3 gives ceil(4.6) = 5 samples. The start point itself is never
     * tested, and the first failing test at any sample rejects the whole segment.
     */
    private static boolean clearGroundSegment(Mob mob, Vec3 target) {
        Vec3 origin = mob.m_20182_();
        Vec3 delta = target.m_82546_(origin);
        int samples = Math.max(1, (int) Math.ceil(delta.m_82553_() * 2.0));
        for (int i = 1; i <= samples; i++) {
            Vec3 point = origin.m_82549_(delta.m_82490_(i / (double) samples));
            BlockPos pos = BlockPos.m_274446_(point);
            if (!mob.m_9236_().m_46805_(pos) || !mob.m_9236_().m_6857_().m_61937_(pos)) return false;
            net.minecraft.world.phys.AABB body = mob.m_20191_()
                    .m_82383_(point.m_82546_(origin)).m_82406_(0.001);
            if (mob.m_9236_().m_186434_(mob, body).iterator().hasNext()) return false;
            if (MountService.isControlledMount(mob) && !MountService.clearTravel(mob, point)) return false;
            // A slab 0.15 deep directly under the shifted body box must hit something; an empty
            // result means no footing at that sample.
            if (!mob.m_9236_().m_186434_(mob, new net.minecraft.world.phys.AABB(
                    body.f_82288_, body.f_82289_ - 0.15, body.f_82290_,
                    body.f_82291_, body.f_82289_, body.f_82293_)).iterator().hasNext()) return false;
            var type = net.minecraft.world.level.pathfinder.WalkNodeEvaluator.m_77604_(
                    mob.m_9236_(), pos.m_122032_());
            if (type != net.minecraft.world.level.pathfinder.BlockPathTypes.WALKABLE
                    && type != net.minecraft.world.level.pathfinder.BlockPathTypes.OPEN) return false;
            if (mob.m_21439_(type) != 0.0F
                    || !mob.m_9236_().m_6425_(pos).m_76178_()
                    || !mob.m_9236_().m_6425_(pos.m_7495_()).m_76178_()) return false;
        }
        return true;
    }
}
