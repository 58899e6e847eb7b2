/*
 * Finds spawn positions near an anchor for a given medium. For AIR it offers a spot 10 blocks
 * above the anchor, provided the vertical corridor is loaded and free of collisions. For WATER it
 * scans columns ring by ring out to 16 blocks for a water surface the mob fits under and can be
 * seen from the anchor. defaultWater uses the same rings but lets WaterDepth.target pick each
 * column's depth. Every candidate must also pass the caller's fits predicate, and null means
 * nothing qualified.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.movement.HybridLocomotion;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Finds air or water spawn positions near an anchor that stay in sight of it. */
public final class PreferredSpawnPlacement {
    private PreferredSpawnPlacement() {
    }

    /**
     * Mobs that WaterDepth does not support, that can use ground locomotion, or that have
     * amphibious navigation never require water.
     */
    public static boolean requiresWater(Mob mob) {
        if (!WaterDepth.supports(mob)) return false;
        if (HybridLocomotion.capabilities(mob).ground()
                || mob.m_21573_() instanceof AmphibiousPathNavigation) return false;
        try {
            // Mobs declaring boolean shouldEnterWater and shouldLeaveWater can move between water and land.
            var enter = mob.getClass().getMethod("shouldEnterWater");
            var leave = mob.getClass().getMethod("shouldLeaveWater");
            // Both methods must exist and return boolean for the mob to count as able to leave
            // water; any other return type keeps it water-bound.
            return enter.getReturnType() != boolean.class || leave.getReturnType() != boolean.class;
        } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
            // Without those methods the mob is treated as bound to water.
            return true;
        }
    }

    public static EntityBehavior.SpawnMedium preference(Mob rider, Mob carrier) {
        var selected = NativeTemplateSettings.behavior(rider).spawnMedium();
        // A rider left on DEFAULT inherits the carrier's medium; any explicit rider choice wins.
        return selected == EntityBehavior.SpawnMedium.DEFAULT && carrier != null
                ? NativeTemplateSettings.behavior(carrier).spawnMedium() : selected;
    }

    public static Vec3 find(Mob driver, Vec3 near, EntityBehavior.SpawnMedium medium,
                            Predicate<Vec3> fits) {
        if (medium == EntityBehavior.SpawnMedium.AIR) {
            // The candidate feet position is the anchor raised by 10 blocks.
            Vec3 feet = near.m_82520_(0.0D, 10.0D, 0.0D);
            // The mob's box is moved so its feet sit at the anchor, stretched 10 blocks upward to
            // cover the whole climb, and shrunk by 0.001 so merely touching faces do not count as
            // collisions.
            var box = driver.m_20191_().m_82383_(near.m_82546_(driver.m_20182_()));
            var corridor = box.m_82363_(0.0D, 10.0D, 0.0D).m_82406_(0.001D);
            // Needs every covered chunk loaded and an empty collision iteration before fits is
            // asked.
            if (loaded(driver, corridor)
                    && !driver.m_9236_().m_186434_(driver, corridor).iterator().hasNext()
                    && fits.test(feet)) {
                return feet;
            }
        } else if (medium == EntityBehavior.SpawnMedium.WATER) {
            for (int radius = 0; radius <= 16; radius++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        // Only cells on the ring's edge are visited: radius 0 is the centre alone
                        // and radius 1 gives 8 cells.
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                        // Heights run from 8 above down to 16 below, so the highest surface in a
                        // column is tried first.
                        for (int dy = 8; dy >= -16; dy--) {
                            var seed = BlockPos.m_274446_(near).m_7918_(x, dy, z);
                            // The seed must be water with no water directly above it, making it
                            // the surface block of its column.
                            if (!water(driver, seed)
                                    || water(driver, seed.m_7494_())) continue;
                            // The surface height is the block y plus the fluid height; the feet
                            // are set so the top of the mob sits 0.025 below it, so a surface at
                            // 62.9 with a 0.5-high mob gives feet at 62.375.
                            double top = seed.m_123342_()
                                    + driver.m_9236_().m_6425_(seed).m_76155_(driver.m_9236_(), seed);
                            Vec3 feet = new Vec3(
                                    seed.m_123341_() + 0.5D,
                                    top - driver.m_20206_() - 0.025D,
                                    seed.m_123343_() + 0.5D);
                            if (WaterDepth.canOccupy(driver, feet)
                                    && waterVisibleFromAnchor(driver, feet, near)
                                    && fits.test(feet)) {
                                return feet;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public static Vec3 defaultWater(Mob driver, Vec3 near,
                                    Predicate<Vec3> fits) {
        for (int radius = 0; radius <= 16; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                    // WaterDepth.target chooses the depth for each column centre, starting from
                    // the anchor's own height.
                    Vec3 feet = WaterDepth.target(driver, new Vec3(
                            Math.floor(near.f_82479_) + x + 0.5D, near.f_82480_,
                            Math.floor(near.f_82481_) + z + 0.5D));
                    if (WaterDepth.canOccupy(driver, feet)
                            && waterVisibleFromAnchor(driver, feet, near) && fits.test(feet)) {
                        return feet;
                    }
                }
            }
        }
        return null;
    }

    private static boolean water(Mob mob, BlockPos pos) {
        // Requires a position inside build height, a loaded block, and a fluid in the water tag.
        return !mob.m_9236_().m_151570_(pos)
                && mob.m_9236_().m_46805_(pos)
                && mob.m_9236_().m_6425_(pos).m_205070_(FluidTags.f_13131_);
    }

    public static boolean visibleFromAnchor(Mob mob, Vec3 feet, Vec3 anchor) {
        // The eye height is capped at one block and applied at both ends of the ray.
        double eye = Math.min(1.0D, mob.m_20192_());
        return clearRay(mob, feet.m_82520_(0.0D, eye, 0.0D), anchor.m_82520_(0.0D, eye, 0.0D));
    }

    private static boolean clearRay(Mob mob, Vec3 start, Vec3 end) {
        // Only block colliders stop the ray and fluids are ignored, so water itself never blocks
        // sight.
        return mob.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).m_6662_()
                == HitResult.Type.MISS;
    }

    private static boolean waterVisibleFromAnchor(Mob mob, Vec3 feet, Vec3 anchor) {
        // Without direct sight, the path is split at the surface above the feet: the ray from the
        // feet to that entrance and the ray from the entrance to the anchor must both be clear.
        if (visibleFromAnchor(mob, feet, anchor)) return true;
        var top = BlockPos.m_274446_(feet);
        // Feet outside water have no surface to route through, so they fail.
        if (!water(mob, top)) return false;
        while (water(mob, top.m_7494_())) top = top.m_7494_();
        Vec3 entrance = new Vec3(feet.f_82479_,
                top.m_123342_() + mob.m_9236_().m_6425_(top).m_76155_(
                        mob.m_9236_(), top) + 0.05D, feet.f_82481_);
        double eye = Math.min(1.0D, mob.m_20192_());
        return clearRay(mob, feet.m_82520_(0.0D, eye, 0.0D), entrance)
                && clearRay(mob, entrance, anchor.m_82520_(0.0D, eye, 0.0D));
    }

    private static boolean loaded(Mob mob, AABB box) {
        // A box reaching below the minimum or above the maximum build height, or outside the world
        // border, is rejected.
        if (box.f_82289_ < mob.m_9236_().m_141937_()
                || box.f_82292_ > mob.m_9236_().m_151558_()
                || !mob.m_9236_().m_6857_().m_61935_(box)) return false;
        // Shifting right by 4 turns block coordinates into chunk coordinates; for example, x 33
        // becomes chunk 2.
        for (int x = Mth.m_14107_(box.f_82288_) >> 4;
             x <= Mth.m_14107_(box.f_82291_) >> 4; x++) {
            for (int z = Mth.m_14107_(box.f_82290_) >> 4;
                 z <= Mth.m_14107_(box.f_82293_) >> 4; z++) {
                // A single unloaded chunk under the box rejects the whole corridor.
                if (!mob.m_9236_().m_7232_(x, z)) return false;
            }
        }
        return true;
    }
}
