/*
 * Stores a per-mob swimming-height setting in the mob's persistent data and turns movement targets
 * into heights inside a water column that respect it. The setting is an int from NORMAL (-2) to
 * 128: NORMAL keeps the requested height, clamped into the water; other negative values mean just
 * under the surface; 0..128 means that many blocks above the column bottom. set measures the
 * column at the mob, stores everything through applySync and broadcasts it with WaterDepthNetwork,
 * and the tracking handler resends it to each new tracker. target, steeringTarget, canOccupy,
 * canTravel and findSpawnPosition then read the stored values.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.movement.network.WaterDepthNetwork;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.level.pathfinder.SwimNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class WaterDepth {
    public static final int NORMAL = -2;
    public static final String KEY = "hyw_recruitment_manager:water_depth";
    private static final String FIXED_KEY = "hyw_recruitment_manager:water_depth_fixed";
    private static final String LEVEL_KEY = "hyw_recruitment_manager:water_depth_level";

    private WaterDepth() {
    }

    /**
     * A mob counts as a swimmer if any one of the six checks passes: a swimming capability, a
     * water or guardian class, a water-bound navigation or swim node evaluator, or a smooth
     * swimming move control.
     */
    public static boolean supports(Mob mob) {
        return HybridLocomotion.capabilities(mob).swimming()
                || mob instanceof WaterAnimal || mob instanceof Guardian
                || mob.m_21573_() instanceof WaterBoundPathNavigation
                || mob.m_21573_().m_26575_() instanceof SwimNodeEvaluator
                || mob.m_21566_() instanceof SmoothSwimmingMoveControl;
    }

    /**
     * Swimmers that also have hybrid locomotion only count while HybridLocomotion reports them as
     * swimming.
     */
    public static boolean active(Mob mob) {
        return supports(mob) && (!HybridLocomotion.supports(mob) || HybridLocomotion.swimming(mob));
    }

    /**
     * Beyond active, both entity-state checks must pass and the mob must carry the unit tag or be
     * managed through NativeTemplateSettings.
     */
    public static boolean managed(Mob mob) {
        return active(mob) && mob.m_6084_() && !mob.m_213877_()
                && (mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                || NativeTemplateSettings.managed(mob));
    }

    /**
     * Stored values are clamped, so 200 reads as 128 and -5 as NORMAL; a mob without the key reads
     * -1, which columnLevel treats as surface mode rather than NORMAL.
     */
    public static int get(Mob mob) {
        return mob.getPersistentData().m_128441_(KEY)
                ? Mth.m_14045_(mob.getPersistentData().m_128451_(KEY), NORMAL, 128) : -1;
    }

    public static void set(Mob mob, int blocks) {
        set(mob, blocks, false);
    }

    /**
     * The fixed flag is ignored for NORMAL, so a NORMAL mob never uses a stored level.
     */
    public static boolean fixed(Mob mob) {
        return get(mob) != NORMAL && mob.getPersistentData().m_128471_(FIXED_KEY);
    }

    /**
     * Without a fixed level the mob's current height is returned, so callers always get a usable
     * altitude.
     */
    public static double level(Mob mob) {
        return fixed(mob) ? mob.getPersistentData().m_128459_(LEVEL_KEY) : mob.m_20186_();
    }

    /**
     * The level is computed from the water column at the mob's current position; with no water
     * within reach the current height is kept instead.
     */
    public static void set(Mob mob, int blocks, boolean fixed) {
        if (blocks < NORMAL || blocks > 128)
            throw new IllegalArgumentException("Swimming height must be Normal, Surface or 0–128 blocks above the bottom");
        mob.getPersistentData().m_128405_(KEY, blocks);
        mob.getPersistentData().m_128379_(FIXED_KEY, false);
        Column column = column(mob, mob.m_20182_());
        double level = column == null ? mob.m_20186_() : columnLevel(mob, column, mob.m_20182_(), blocks);
        applySync(mob, blocks, fixed, level);
        // Only the non-client side broadcasts; a null player sends to every tracker.
        if (!mob.m_9236_().f_46443_) WaterDepthNetwork.sync(mob, null);
    }

    /**
     * Writes all three keys as given, without measuring any water, which lets copyTo and incoming
     * syncs restore an exact state. Non-finite levels are rejected, and NORMAL never stays fixed.
     */
    public static void applySync(Mob mob, int blocks, boolean fixed, double level) {
        if (blocks < NORMAL || blocks > 128 || !Double.isFinite(level))
            throw new IllegalArgumentException("Invalid swimming altitude");
        mob.getPersistentData().m_128405_(KEY, blocks);
        mob.getPersistentData().m_128379_(FIXED_KEY, fixed && blocks != NORMAL);
        mob.getPersistentData().m_128347_(LEVEL_KEY, level);
    }

    /**
     * Copies only an explicit setting, so a replacement is left untouched when the previous mob
     * never had one.
     */
    public static void copyTo(Mob previous, Mob replacement) {
        if (previous.getPersistentData().m_128441_(KEY))
            applySync(replacement, get(previous), fixed(previous), level(previous));
    }

    /**
     * bottom is the y of the lowest water block; surface is the top water block's y plus the fluid
     * height inside it.
     */
    private record Column(int bottom, double surface) {
    }

    /**
     * A position counts only if it passes both level checks and holds fluid tagged as water.
     */
    private static boolean water(Mob mob, BlockPos pos) {
        return !mob.m_9236_().m_151570_(pos) && mob.m_9236_().m_46805_(pos)
                && mob.m_9236_().m_6425_(pos).m_205070_(FluidTags.f_13131_);
    }

    /**
     * Searches at growing distance d, down first and then up: from y=70 the order is 70, 69, 71,
     * 68, 72 and so on, and the first water block wins. It then extends through contiguous water
     * in both directions, so a bottom block at 40 and a top block at 62 with fluid height 0.89
     * give Column(40, 62.89).
     */
    private static Column column(Mob mob, Vec3 point) {
        BlockPos start = BlockPos.m_274446_(point);
        if (!mob.m_9236_().m_46805_(start))
            return null;
        // Look up to 64 blocks below, then above, for a water block to start from
        BlockPos seed = null;
        for (int d = 0; d <= 64 && seed == null; d++) {
            if (water(mob, start.m_6625_(d))) seed = start.m_6625_(d);
            else if (d > 0 && water(mob, start.m_6630_(d))) seed = start.m_6630_(d);
        }
        if (seed == null) return null;
        BlockPos bottom = seed, top = seed;
        while (water(mob, bottom.m_7495_())) bottom = bottom.m_7495_();
        while (water(mob, top.m_7494_())) top = top.m_7494_();
        return new Column(bottom.m_123342_(), top.m_123342_() + mob.m_9236_().m_6425_(top).m_76155_(mob.m_9236_(), top));
    }

    /**
     * Ground-mode hybrids and non-swimmers pass through unchanged; a fixed depth applies the
     * stored level at any x and z.
     */
    public static Vec3 target(Mob mob, Vec3 point) {
        if (!supports(mob) || (HybridLocomotion.supports(mob)
                && HybridLocomotion.get(mob) == HybridLocomotion.Mode.GROUND))
            return point;
        if (fixed(mob))
            return new Vec3(point.f_82479_, level(mob), point.f_82481_);
        Column water = column(mob, point);
        if (water == null) return point;
        return new Vec3(point.f_82479_, columnLevel(mob, water, point, get(mob)), point.f_82481_);
    }

    /**
     * The upper bound keeps the whole body under the surface. For bottom 40, surface 62.89 and
     * height 0.8, the bounds are 40.025 and 62.065: mode 10 gives 50, surface mode gives 62.065,
     * and NORMAL with y 30 gives 40.025. If the water is shallower than the body, the point's own
     * y is kept.
     */
    private static double columnLevel(Mob mob, Column water, Vec3 point, int mode) {
        double lower = water.bottom + .025D;
        double upper = water.surface - mob.m_20206_() - .025D;
        if (upper < lower) return point.f_82480_;
        return mode == NORMAL ? Mth.m_14008_(point.f_82480_, lower, upper)
                : mode < 0 ? upper : Mth.m_14008_(water.bottom + mode, lower, upper);
    }

    /**
     * For explicit depths, aims 1.5 blocks ahead whenever the destination is more than 1.5 blocks
     * away horizontally (2.25 squared). If that point's level is more than 0.75 from the mob's
     * height, it returns the mob's own x and z at that level, so the mob rises or sinks in place
     * first.
     */
    public static Vec3 steeringTarget(Mob mob, Vec3 destination) {
        if (get(mob) == NORMAL)
            return target(mob, destination);
        Vec3 horizontal = new Vec3(destination.f_82479_ - mob.m_20185_(), 0.0D, destination.f_82481_ - mob.m_20189_());
        if (horizontal.m_82556_() < 2.25D)
            return target(mob, destination);
        Vec3 ahead = mob.m_20182_().m_82549_(horizontal.m_82541_().m_82490_(1.5D));
        Vec3 wanted = target(mob, ahead);
        if (Math.abs(wanted.f_82480_ - mob.m_20186_()) > .75D)
            return new Vec3(mob.m_20185_(), wanted.f_82480_, mob.m_20189_());
        return wanted;
    }

    /**
     * Moves the bounding box to feet and grows it by 0.015. After the height-limit and border
     * checks, it samples 27 points (the corners, the edge and face midpoints and the centre), and
     * each must be water lying below its block's fluid surface plus 0.005. Finally the box must
     * have no block collisions.
     */
    public static boolean canOccupy(Mob mob, Vec3 feet) {
        AABB body = mob.m_20191_().m_82383_(feet.m_82546_(mob.m_20182_())).m_82406_(.015D);
        if (body.f_82289_ < mob.m_9236_().m_141937_() || body.f_82292_ >= mob.m_9236_().m_151558_()
                || !mob.m_9236_().m_6857_().m_61935_(body))
            return false;
        for (double x : new double[]{body.f_82288_, (body.f_82288_ + body.f_82291_) / 2D, body.f_82291_})
            for (double z : new double[]{body.f_82290_, (body.f_82290_ + body.f_82293_) / 2D, body.f_82293_})
                for (double y : new double[]{body.f_82289_, (body.f_82289_ + body.f_82292_) / 2D, body.f_82292_}) {
                    BlockPos pos = BlockPos.m_274561_(x, y, z);
                    if (!water(mob, pos) || y > pos.m_123342_() + mob.m_9236_().m_6425_(pos)
                            .m_76155_(mob.m_9236_(), pos) + .005D) return false;
                }
        return !mob.m_9236_().m_186434_(mob, body).iterator().hasNext();
    }

    /**
     * Tests the block just under the top of the box at the mob's x and z, so a mob with its head
     * above the surface reads as not immersed even when its in-water flag is set.
     */
    public static boolean immersed(Mob mob) {
        AABB body = mob.m_20191_();
        BlockPos top = BlockPos.m_274561_(mob.m_20185_(), body.f_82292_ - .015D, mob.m_20189_());
        return mob.m_20072_() && water(mob, top) && body.f_82292_ - .015D <= top.m_123342_()
                + mob.m_9236_().m_6425_(top).m_76155_(mob.m_9236_(), top) + .005D;
    }

    /**
     * When a mob in swimming mode is not fully under water, a move still counts as travel if the
     * feet block is water, the target is no higher than 0.05 above the mob, and the box is inside
     * the border and free of collisions. This lets it sink back down but not climb.
     */
    public static boolean canTravel(Mob mob, Vec3 feet) {
        if (canOccupy(mob, feet))
            return true;
        if (!immersed(mob) && HybridLocomotion.get(mob) == HybridLocomotion.Mode.SWIMMING) {
            AABB body = mob.m_20191_().m_82383_(feet.m_82546_(mob.m_20182_())).m_82406_(.015D);
            BlockPos bottom = BlockPos.m_274561_(feet.f_82479_, feet.f_82480_ + .05D, feet.f_82481_);
            return water(mob, bottom) && feet.f_82480_ <= mob.m_20186_() + .05D
                    && mob.m_9236_().m_6857_().m_61935_(body)
                    && !mob.m_9236_().m_186434_(mob, body).iterator().hasNext();
        }
        return false;
    }

    /**
     * Scans square rings of radius 0 to 16 around the block containing near; radius 1 covers 8
     * cells and radius 2 covers 16. Each cell centre is levelled through target, and the first one
     * canOccupy accepts is returned.
     */
    public static Optional<Vec3> findSpawnPosition(Mob mob, Vec3 near) {
        if (!supports(mob)) return Optional.empty();
        for (int radius = 0; radius <= 16; radius++)
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++) {
                    // Skips inner cells, which an earlier ring already tested.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    Vec3 point = target(mob, new Vec3(Math.floor(near.f_82479_) + dx + .5D, near.f_82480_,
                            Math.floor(near.f_82481_) + dz + .5D));
                    if (canOccupy(mob, point)) return Optional.of(point);
                }
        return Optional.empty();
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof Mob mob
                && supports(mob) && mob.getPersistentData().m_128441_(KEY))
            WaterDepthNetwork.sync(mob, player);
    }
}
