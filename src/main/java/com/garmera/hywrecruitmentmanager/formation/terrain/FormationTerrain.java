/*
 * Chooses a world position for a unit near an ideal formation point by testing candidate heights
 * and returning the first one that passes. Both resolve and preview follow the same pipeline.
 * First they snap ground-mode hybrids onto the floor and adjust the target for water depth or
 * flight altitude. Then they build a list of heights and check each for world limits, free space,
 * the right medium and, for walkers, support underneath. resolve also checks the owner's level,
 * the configured movement range and overlap with reserved footprints, while preview always
 * searches the full ten-block range. Most failures give an empty Optional; a vertical range
 * outside 0 to 10 throws.
 */
package com.garmera.hywrecruitmentmanager.formation.terrain;

import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.HybridLocomotion;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Finds a safe body position near a formation slot. */
public final class FormationTerrain {
    /**
     * Tolerance for shrinking boxes and block ranges, so faces that only touch do not count as
     * overlap or reach into a neighbouring block.
     */
    private static final double EPSILON = 1.0E-5;
    /**
     * Largest vertical search distance in blocks; resolve rejects anything larger and preview
     * always uses it.
     */
    private static final int MAX_VERTICAL_RANGE = 10;
    /**
     * Largest body size allowed on any axis; boundedBody rejects bigger boxes.
     */
    private static final int MAX_BODY_EXTENT = 64;

    private FormationTerrain() {
    }

    /**
     * Tries heights within vertical blocks of the adjusted target at the ideal x and z. The unit
     * gives the collision box, and its driving mob decides the movement mode and the support test.
     */
    public static Optional<Vec3> resolve(
            ServerPlayer owner,
            Mob unit,
            Vec3 ideal,
            List<AABB> reserved,
            int vertical
    ) {
        ServerLevel level = UnitService.requireServer(unit);
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(reserved, "reservedFootprints");
        if (vertical < 0 || vertical > MAX_VERTICAL_RANGE) {
            throw new IllegalArgumentException("Formation terrain search must be in [0, 10]");
        }
        // A different level, or an ideal that is non-finite or too far out, returns empty instead
        // of throwing.
        if (owner.m_9236_() != level || !finite(ideal)) {
            return Optional.empty();
        }

        // Movement checks follow the mob that actually moves (the mount when ridden).
        Mob body = MountService.drivingMob(unit);
        // Ground-mode hybrids first move to the highest supported floor at or below the ideal; if
        // none is found the ideal stays as it was.
        boolean walkFly = groundHybrid(body);
        if (walkFly) {
            ideal = groundProjection(body, ideal).orElse(ideal);
        }
        boolean swimming = WaterDepth.active(body);
        ideal = swimming ? WaterDepth.target(body, ideal) : FlightAltitude.target(body, ideal);

        AABB idealBounds = bounds(unit, ideal);
        // Footprints are compared only on x and z, so slots stacked in one column still clash. A
        // clash rejects the slot outright, and no other heights are tried.
        if (!(boundedBody(idealBounds) && reserved.stream().noneMatch(box -> overlapsHorizontally(idealBounds, box)))) {
            return Optional.empty();
        }

        // Every chunk under this widened area must be loaded before any collision or fluid query
        // runs.
        AABB verticalArea = idealBounds.m_82377_(1.0, vertical + 2, 1.0);
        if (!loaded(level, verticalArea)) {
            return Optional.empty();
        }

        boolean directFlight = body.m_21573_() instanceof FlyingPathNavigation
                || NavigationController.usesDirectFlight(body);
        boolean vanillaSwimming = body.m_21573_() instanceof WaterBoundPathNavigation;
        swimming = swimming || vanillaSwimming;
        // Direct flyers and fixed-depth swimmers try only the adjusted height. Other swimmers
        // alternate down and up, so vertical 2 gives y, y-1, y+1, y-2, y+2, and walkers use
        // surface tops ordered by distance.
        boolean fixedHeight = directFlight || (swimming && WaterDepth.fixed(body));
        List<Double> heights;
        if (fixedHeight) {
            heights = List.of(ideal.f_82480_);
        } else if (swimming) {
            heights = new ArrayList<>();
            heights.add(ideal.f_82480_);
            for (int offset = 1; offset <= vertical; offset++) {
                heights.add(ideal.f_82480_ - offset);
                heights.add(ideal.f_82480_ + offset);
            }
        } else {
            heights = groundHeights(level, unit, idealBounds, ideal.f_82480_, vertical);
        }
        for (double height : heights) {
            Vec3 candidate = new Vec3(ideal.f_82479_, height, ideal.f_82481_);
            AABB candidateBounds = bounds(unit, candidate);
            // A candidate outside the owner's range or the world limits, or one that collides, is
            // skipped and the loop moves on to the next height.
            if (!withinLimits(owner, candidate, candidateBounds) || !clearBody(level, unit, candidateBounds)) {
                continue;
            }
            // The medium test uses the driving mob's own box moved to the candidate, because the
            // unit's travel bounds can differ from it.
            AABB driving = body.m_20191_().m_82383_(
                    candidate.m_82546_(body.m_20182_())
            );
            boolean mediumValid = swimming
                    ? fullyInWater(level, driving.m_82406_(0.02D))
                    : !hasFluid(level, candidateBounds);
            if (!mediumValid) {
                continue;
            }
            // Flyers and swimmers need no floor, but walkers need a collision shape just below
            // them.
            if (directFlight || swimming || supported(level, body, candidateBounds)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * Measures the driving mob's travel bounds at its current position and passes them to the full
     * preview.
     */
    public static Optional<Vec3> preview(Mob unit, Vec3 ideal) {
        Mob body = MountService.drivingMob(unit);
        return preview(body, ideal, bounds(body, body.m_20182_()));
    }

    /**
     * Works like resolve but needs no owner, so it skips the movement-range and reserved-footprint
     * checks. Candidate boxes are currentBounds shifted by the offset from the body's position to
     * the candidate.
     */
    public static Optional<Vec3> preview(Mob body, Vec3 ideal, AABB currentBounds) {
        Level level = body.m_9236_();
        if (!finite(ideal)) {
            return Optional.empty();
        }
        boolean walkFly = groundHybrid(body);
        if (walkFly) {
            ideal = groundProjection(body, ideal).orElse(ideal);
        }
        boolean swimming = WaterDepth.active(body);
        ideal = swimming ? WaterDepth.target(body, ideal) : FlightAltitude.target(body, ideal);
        AABB collision = currentBounds.m_82383_(
                ideal.m_82546_(body.m_20182_())
        );
        // The 12-block vertical margin is MAX_VERTICAL_RANGE plus two, the same margin resolve
        // adds.
        if (!boundedBody(collision) || !loaded(level, collision.m_82377_(1.0, 12.0, 1.0))) {
            return Optional.empty();
        }

        boolean directFlight = body.m_21573_() instanceof FlyingPathNavigation
                || NavigationController.usesDirectFlight(body);
        boolean vanillaSwimming = body.m_21573_() instanceof WaterBoundPathNavigation;
        swimming = swimming || vanillaSwimming;
        boolean fixedHeight = directFlight || (swimming && WaterDepth.fixed(body));
        List<Double> heights;
        if (fixedHeight) {
            heights = List.of(ideal.f_82480_);
        } else if (swimming) {
            heights = new ArrayList<>();
            heights.add(ideal.f_82480_);
            for (int offset = 1; offset <= MAX_VERTICAL_RANGE; offset++) {
                heights.add(ideal.f_82480_ - offset);
                heights.add(ideal.f_82480_ + offset);
            }
        } else {
            heights = groundHeights(level, body, collision, ideal.f_82480_, MAX_VERTICAL_RANGE);
        }
        for (double height : heights) {
            Vec3 candidate = new Vec3(ideal.f_82479_, height, ideal.f_82481_);
            AABB candidateBounds = currentBounds.m_82383_(
                    candidate.m_82546_(body.m_20182_())
            );
            // With no owner there is no range limit, so only world height and border limits apply.
            if (!withinWorldLimits(level, candidateBounds) || !clearBody(level, body, candidateBounds)) {
                continue;
            }
            AABB driving = body.m_20191_().m_82383_(
                    candidate.m_82546_(body.m_20182_())
            );
            boolean mediumValid = swimming
                    ? fullyInWater(level, driving.m_82406_(0.02D))
                    : !hasFluid(level, candidateBounds);
            if (!mediumValid) {
                continue;
            }
            if (directFlight || swimming || supported(level, body, candidateBounds)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    public static AABB bounds(Mob unit, Vec3 position) {
        return MountService.travelBounds(unit, position);
    }

    /**
     * Scans down from the block holding ideal.y, at most 132 layers and never below the level's
     * lowest height. It returns the highest collision top inside the body's footprint and not
     * above ideal.y where the body is clear, dry and supported.
     */
    public static Optional<Vec3> groundProjection(Mob unit, Vec3 ideal) {
        if (ideal == null || !finite(ideal)) {
            return Optional.empty();
        }
        Level level = unit.m_9236_();
        AABB currentBody = bounds(unit, ideal);
        if (!boundedBody(currentBody) || !loaded(level, currentBody.m_82400_(1.0))) {
            return Optional.empty();
        }
        // Clamped one below the upper bound so each slice of y0 to y0 + 1 stays inside the world.
        int start = Math.min(
                level.m_151558_() - 1,
                Mth.m_14107_(ideal.f_82480_)
        );
        int end = Math.max(
                level.m_141937_(),
                start - 132
        );
        // For ideal.y 70.5 the first layer is 70, and tops above 70.501 are refused there. A
        // half-height top at 70.5 qualifies, but a full-block top at 71 does not.
        for (int y0 = start; y0 >= end; y0--) {
            AABB slice = new AABB(
                    currentBody.f_82288_,
                    y0,
                    currentBody.f_82290_,
                    currentBody.f_82291_,
                    y0 + 1.0,
                    currentBody.f_82293_
            ).m_82406_(EPSILON);
            // The set drops repeated tops from boxes at the same height, and the tops in a layer
            // are tried highest first.
            Set<Double> candidates = new HashSet<>();
            for (VoxelShape collision : level.m_186434_(unit, slice)) {
                for (AABB box : collision.m_83299_()) {
                    double top = box.f_82292_;
                    // Each top must fall within this layer, so higher layers, which are scanned
                    // first, win.
                    if (top <= ideal.f_82480_ + 0.001D
                            && top >= y0
                            && top <= y0 + 1.001D) {
                        candidates.add(top);
                    }
                }
            }
            for (double height : candidates.stream()
                    .sorted(Comparator.reverseOrder())
                    .toList()) {
                Vec3 position = new Vec3(ideal.f_82479_, height, ideal.f_82481_);
                AABB body = bounds(unit, position);
                if (withinWorldLimits(level, body)
                        && clearBody(level, unit, body)
                        && !hasFluid(level, body)
                        && supported(level, unit, body)) {
                    return Optional.of(position);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * True only when hybrid locomotion applies to the mob and its current mode is GROUND.
     */
    private static boolean groundHybrid(Mob unit) {
        return HybridLocomotion.supports(unit)
                && HybridLocomotion.get(unit) == HybridLocomotion.Mode.GROUND;
    }

    /**
     * Collects the tops of block collision shapes under the body within vertical of the ideal and
     * sorts them nearest first, lower first on ties. With ideal 64 and vertical 2, blocks 60 to 66
     * are scanned; tops 63 and 65 are both 1 away, so 63 comes first.
     */
    private static List<Double> groundHeights(
            Level level,
            Mob unit,
            AABB body,
            double ideal,
            int vertical
    ) {
        Set<Double> tops = new HashSet<>();
        CollisionContext context = CollisionContext.m_82750_(unit);
        // Starting two blocks lower catches shapes taller than one block whose base lies below the
        // range but whose top falls inside it.
        int y0 = Math.max(
                level.m_141937_(),
                Mth.m_14107_(ideal - vertical) - 2
        );
        int y1 = Math.min(
                level.m_151558_() - 1,
                Mth.m_14107_(ideal + vertical)
        );
        // EPSILON stops a body edge that lies exactly on a block boundary from pulling in the next
        // column.
        for (int x = Mth.m_14107_(body.f_82288_ + EPSILON);
             x <= Mth.m_14107_(body.f_82291_ - EPSILON);
             x++) {
            for (int z = Mth.m_14107_(body.f_82290_ + EPSILON);
                 z <= Mth.m_14107_(body.f_82293_ - EPSILON);
                 z++) {
                for (int y = y0; y <= y1; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape collision = level.m_8055_(pos).m_60742_(level, pos, context);
                    for (AABB box : collision.m_83299_()) {
                        double top = y + box.f_82292_;
                        if (Math.abs(top - ideal) <= vertical + EPSILON
                                && overlapsHorizontally(body, box.m_82386_(x, y, z))) {
                            tops.add(top);
                        }
                    }
                }
            }
        }
        return tops.stream()
                .sorted(Comparator.comparingDouble(
                                (Double top) -> Math.abs(top - ideal)
                        )
                        .thenComparingDouble(Double::doubleValue))
                .toList();
    }

    /**
     * The body is shrunk by EPSILON so that standing exactly on a floor does not count as a
     * collision.
     */
    private static boolean clearBody(Level level, Mob unit, AABB body) {
        return !level.m_186434_(unit, body.m_82406_(EPSILON)).iterator().hasNext();
    }

    private static boolean supported(Level level, Mob unit, AABB body) {
        // Any collision shape within about 0.2 below the feet counts as support.
        AABB below = body.m_82406_(EPSILON).m_82386_(0.0, -0.2, 0.0);
        return level.m_186434_(unit, below).iterator().hasNext();
    }

    /**
     * Each cell the box covers must hold water whose surface reaches the box top or the cell top,
     * whichever is lower. A box top of 62.5 in the cell at y 62 needs a surface of at least 62.5.
     */
    private static boolean fullyInWater(Level level, AABB body) {
        for (BlockPos pos : BlockPos.m_121976_(
                Mth.m_14107_(body.f_82288_ + EPSILON),
                Mth.m_14107_(body.f_82289_ + EPSILON),
                Mth.m_14107_(body.f_82290_ + EPSILON),
                Mth.m_14107_(body.f_82291_ - EPSILON),
                Mth.m_14107_(body.f_82292_ - EPSILON),
                Mth.m_14107_(body.f_82293_ - EPSILON)
        )) {
            var fluid = level.m_6425_(pos);
            if (!fluid.m_205070_(FluidTags.f_13131_)) {
                return false;
            }
            double surface = pos.m_123342_() + fluid.m_76155_(level, pos);
            if (surface + EPSILON < Math.min(body.f_82292_, pos.m_123342_() + 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any fluid counts if its surface rises above the body's bottom; a shallow layer at or below
     * the feet is ignored.
     */
    private static boolean hasFluid(Level level, AABB body) {
        for (BlockPos pos : BlockPos.m_121976_(
                Mth.m_14107_(body.f_82288_ + EPSILON),
                Mth.m_14107_(body.f_82289_ + EPSILON),
                Mth.m_14107_(body.f_82290_ + EPSILON),
                Mth.m_14107_(body.f_82291_ - EPSILON),
                Mth.m_14107_(body.f_82292_ - EPSILON),
                Mth.m_14107_(body.f_82293_ - EPSILON)
        )) {
            var fluid = level.m_6425_(pos);
            if (fluid.m_76178_()) {
                continue;
            }
            double surface = pos.m_123342_() + fluid.m_76155_(level, pos);
            if (surface > body.f_82289_ + EPSILON) {
                return true;
            }
        }
        return false;
    }

    private static boolean withinLimits(ServerPlayer owner, Vec3 position, AABB body) {
        ServerLevel level = owner.m_284548_();
        int range = HyrmConfig.MOVEMENT_RANGE.get();
        // Compares squared distances, so a range of 32 allows a squared distance up to 1024.
        return owner.m_20182_().m_82557_(position) <= (double) range * range
                && withinWorldLimits(level, body);
    }

    /**
     * The whole box must lie between the level's lower and upper height bounds and inside the
     * world border on x and z.
     */
    private static boolean withinWorldLimits(Level level, AABB body) {
        WorldBorder border = level.m_6857_();
        return body.f_82289_ >= level.m_141937_()
                && body.f_82292_ <= level.m_151558_()
                && body.f_82288_ >= border.m_61955_()
                && body.f_82291_ <= border.m_61957_()
                && body.f_82290_ >= border.m_61956_()
                && body.f_82293_ <= border.m_61958_();
    }

    private static boolean loaded(Level level, AABB area) {
        // Shifting right by four turns block coordinates into 16-block chunk columns; x from -1 to
        // 17 covers chunk columns -1 through 1.
        for (int x = Mth.m_14107_(area.f_82288_) >> 4;
             x <= Mth.m_14107_(area.f_82291_) >> 4;
             x++) {
            for (int z = Mth.m_14107_(area.f_82290_) >> 4;
                 z <= Mth.m_14107_(area.f_82293_) >> 4;
                 z++) {
                if (!level.m_7726_().m_5563_(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Overlap must be strict on x and z with EPSILON margins, so boxes that only share a face do
     * not overlap; height is ignored.
     */
    private static boolean overlapsHorizontally(AABB first, AABB second) {
        return first.f_82291_ > second.f_82288_ + EPSILON
                && first.f_82288_ < second.f_82291_ - EPSILON
                && first.f_82293_ > second.f_82290_ + EPSILON
                && first.f_82290_ < second.f_82293_ - EPSILON;
    }

    /**
     * Rejects non-finite, flat or oversized boxes before any world scan loops across them.
     */
    private static boolean boundedBody(AABB body) {
        return Double.isFinite(body.f_82288_)
                && Double.isFinite(body.f_82289_)
                && Double.isFinite(body.f_82290_)
                && Double.isFinite(body.f_82291_)
                && Double.isFinite(body.f_82292_)
                && Double.isFinite(body.f_82293_)
                && body.m_82362_() > 0.00002D
                && body.m_82376_() > 0.00002D
                && body.m_82385_() > 0.00002D
                && body.m_82362_() <= MAX_BODY_EXTENT
                && body.m_82376_() <= MAX_BODY_EXTENT
                && body.m_82385_() <= MAX_BODY_EXTENT;
    }

    /**
     * Also caps each coordinate at 30,000,000 in magnitude, so later floors and block positions
     * stay within int range.
     */
    private static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_)
                && Math.abs(value.f_82479_) <= 30_000_000.0D
                && Math.abs(value.f_82480_) <= 30_000_000.0D
                && Math.abs(value.f_82481_) <= 30_000_000.0D;
    }
}
