/*
 * Runs drop-off orders for siege-category units that carry other units. It decides which mobs
 * qualify, boards riders up to a configured capacity and places each rider on its seat. Each order
 * is stored per vehicle in a weak map and handed to MovementService for travel, then checked on
 * every living tick. Near the point the vehicle stops, waits, and unloads one rider per interval
 * onto nearby safe ground. Automatic airborne orders then send the empty vehicle back up to its
 * configured altitude, and CarrierStateNetwork.publish runs when orders are stored, cleared or
 * begin unloading.
 */
package com.garmera.hywrecruitmentmanager.mounts.siege;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.mounts.CarrierFacing;
import com.garmera.hywrecruitmentmanager.mounts.SeatMath;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.mounts.network.CarrierStateNetwork;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.adapter.NativeMovementAdapter;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class CustomSiegeTransport {
    /**
     * Active order per vehicle; the weak keys let a vehicle that is no longer referenced drop its
     * entry without an explicit cancel.
     */
    private static final Map<Mob, Destination> DESTINATIONS = new WeakHashMap<>();
    private CustomSiegeTransport() {}

    /**
     * When the mob has a render scope, the result is cached in scope.siege and never recomputed
     * here once set; without a scope, readSupports runs on every call.
     */
    public static boolean supports(Entity entity) {
        if (entity instanceof Mob mob) {
            var scope = NativeTemplateSettings.renderScope(mob);
            if (scope != null) {
                if (scope.siege == null) scope.siege = readSupports(entity);
                return scope.siege;
            }
        }
        return readSupports(entity);
    }

    private static boolean readSupports(Entity entity) {
        // Unmanaged mobs, native multi-seat vehicles and siege operators are excluded before the
        // category is examined.
        if (!(entity instanceof Mob mob) || !NativeTemplateSettings.managed(mob)
                || entity instanceof MultiSeatVehicle
                || NativeTemplateSettings.siegeOperator(mob)) return false;
        // When the level flag is true, the category comes from ClientSelection; otherwise it comes
        // from the stored unit identity, and a missing identity counts as GENERIC, which does not
        // qualify.
        UnitCategory category = mob.m_9236_().f_46443_
                ? ClientSelection.category(mob)
                : UnitService.readIdentity(mob).map(id -> id.category()).orElse(UnitCategory.GENERIC);
        return category == UnitCategory.SIEGE;
    }

    public static String board(Mob rider, Mob vehicle) {
        // Rejects when the rider count already meets capacity; e.g. capacity 4 with 4 riders
        // returns seat_full. The returned strings are status keys for the caller.
        if (vehicle.m_20197_().size() >= NativeTemplateSettings.behavior(vehicle).transport().capacity()) return "seat_full";
        // A failed mount returns before anything else changes, so the rider keeps its orders.
        if (!rider.m_7998_(vehicle, true)) return "mount_failed";
        // Only after mounting succeeds are the rider's own movement, combat orders, target and
        // navigation cleared, and then the vehicle repositions it.
        MovementService.cancelOwnUnit(rider);
        CombatService.cancelOrders(rider);
        rider.m_6710_(null);
        rider.m_21573_().m_26573_();
        vehicle.m_7332_(rider);
        if (rider instanceof BaseCombatEntity nativeRider) NativeMovementAdapter.stop(List.of(nativeRider));
        CombatService.manage(rider);
        return "boarded";
    }
    /**
     * Seat choice follows the rider's index in the vehicle's rider list, sized from the vehicle's
     * two dimensions and turned by its forward yaw; returns false when the vehicle does not
     * qualify or is not this rider's mount.
     */
    public static boolean position(Entity vehicle, Entity rider) {
        if (!supports(vehicle) || rider.m_20202_() != vehicle) return false;
        int index = vehicle.m_20197_().indexOf(rider);
        if (index < 0) return false;
        SeatSpec seat = NativeTemplateSettings.behavior((Mob) vehicle).transport()
                .seat(index, vehicle.m_20205_(), vehicle.m_20206_());
        rider.m_146884_(SeatMath.position(vehicle.m_20182_(), CarrierFacing.forwardYaw(vehicle), seat));
        return true;
    }

    /**
     * Reports only the outbound point; with no order, or during the return leg, it yields null.
     */
    public static Vec3 destination(Mob mob) {
        Destination order = DESTINATIONS.get(mob);
        return order == null || order.returning ? null : order.point;
    }

    /**
     * Only automatic orders give an override: the drop point outbound and returnPoint while
     * returning, so a manual order yields null throughout.
     */
    public static Vec3 altitudeOverride(Mob mob) {
        Destination job = DESTINATIONS.get(mob);
        return job != null && job.automatic ? (job.returning ? job.returnPoint : job.point) : null;
    }
    /**
     * Publishes only when an order really existed, so repeated cancels send nothing.
     */
    public static void cancel(Mob mob) {
        if (DESTINATIONS.remove(mob) != null) CarrierStateNetwork.publish(mob);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof Mob vehicle && vehicle.m_9236_() instanceof ServerLevel && supports(vehicle)) {
            cancel(vehicle);
            unload(vehicle, vehicle.m_20182_());
        }
    }

    /**
     * Fails unless owner and vehicle are alive and share a level, the owner passes the m_5833_
     * check, the vehicle qualifies and the owner may control its unit. A null point clears the
     * order.
     */
    public static boolean command(ServerPlayer owner, Mob vehicle, Vec3 point) {
        if (!owner.m_6084_() || owner.m_5833_() || vehicle.m_9236_() != owner.m_284548_()
                || !vehicle.m_6084_() || !supports(vehicle)
                || !UnitService.resolve(vehicle).map(u -> u.canControl(owner.m_20148_())).orElse(false)) return false;
        if (point == null) {
            Destination previous = DESTINATIONS.remove(vehicle);
            // Movement is stopped only if the current sequence is still the one this order
            // started, so a newer movement from elsewhere is left running.
            if (previous != null && MovementService.currentSequence(vehicle) == previous.sequence)
                MovementService.cancelUnit(vehicle);
            CarrierStateNetwork.publish(vehicle);
            return true;
        }
        // A new order needs at least one rider and finite coordinates; NaN or infinite input fails
        // before any state changes.
        if (vehicle.m_20197_().isEmpty() || !Double.isFinite(point.f_82479_) || !Double.isFinite(point.f_82480_)
                || !Double.isFinite(point.f_82481_)) return false;
        point = destinationFeet(owner.m_284548_(), point);
        if (point == null) return false;
        // Sequence starts at 0 and is filled in once movement starts; expiry is 2400 units of
        // world time from now.
        Destination job = new Destination(point, 0L, vehicle.m_9236_().m_46467_() + 2_400L);
        job.owner = owner.m_20148_();
        job.automatic = NativeTemplateSettings.behavior(vehicle).extensions().automaticAirUnload()
                && FlightAltitude.active(vehicle);
        if (job.automatic) {
            // Airborne drop-off needs a safe landing spot with room for the vehicle's hitbox
            if (!safeSurface(owner.m_284548_(), point) || !owner.m_284548_().m_45756_(vehicle,
                    vehicle.m_20191_().m_82383_(point.m_82546_(vehicle.m_20182_())).m_82406_(1.0E-3D))) return false;
            // Only the height of this target is kept later, when tick builds the return point.
            job.returnPoint = FlightAltitude.configuredTarget(vehicle, point);
        }
        // The job is stored before transportTo and again after it, so it is the mapped order
        // whatever that call did to the map.
        cancel(vehicle);
        DESTINATIONS.put(vehicle, job);
        Object lease = MovementService.transportTo(owner, vehicle, point);
        // A null lease means travel could not start; the order is removed and the command fails.
        if (lease == null) {
            cancel(vehicle);
            return false;
        }
        DESTINATIONS.put(vehicle, job);
        // The sequence lets tick tell when some other movement has replaced this one.
        job.sequence = MovementService.currentSequence(vehicle);
        CarrierStateNetwork.publish(vehicle);
        return true;
    }

    /**
     * The floor block fails when its collision shape is empty, it holds fluid, it is in tag
     * f_13076_, it is block f_50450_ or it matches the campfire test; then the path type of the
     * body block must not be fire, other damage, lava or powder snow.
     */
    private static boolean safeSurface(net.minecraft.server.level.ServerLevel level, Vec3 feet) {
        // Sampling 0.01 below the feet picks the block stood on even at an exact boundary; e.g.
        // feet y 64.0 gives block 63.
        net.minecraft.core.BlockPos floor = net.minecraft.core.BlockPos.m_274446_(feet.m_82520_(0,-0.01D,0));
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(floor);
        if (state.m_60812_(level, floor).m_83281_() || !state.m_60819_().m_76178_()
                || state.m_204336_(net.minecraft.tags.BlockTags.f_13076_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50450_)
                || net.minecraft.world.level.block.CampfireBlock.m_51319_(state)) return false;
        // Sampling 0.01 above picks the block the body occupies; feet y 64.0 gives block 64.
        net.minecraft.core.BlockPos bodyBlock = net.minecraft.core.BlockPos.m_274446_(feet.m_82520_(0,0.01D,0));
        net.minecraft.world.level.pathfinder.BlockPathTypes type =
                net.minecraft.world.level.pathfinder.WalkNodeEvaluator.m_77604_(level, bodyBlock.m_122032_());
        return type != net.minecraft.world.level.pathfinder.BlockPathTypes.DAMAGE_FIRE
                && type != net.minecraft.world.level.pathfinder.BlockPathTypes.DAMAGE_OTHER
                && type != net.minecraft.world.level.pathfinder.BlockPathTypes.LAVA
                && type != net.minecraft.world.level.pathfinder.BlockPathTypes.POWDER_SNOW;
    }

    /**
     * Returns null when either level check fails for the block holding the point, and returns the
     * point unchanged when that block's shape is empty. Otherwise y is raised to the top of the
     * shape; e.g. block y 70 with a shape top of 0.5 gives 70.5.
     */
    private static Vec3 destinationFeet(net.minecraft.server.level.ServerLevel level, Vec3 point) {
        net.minecraft.core.BlockPos support = net.minecraft.core.BlockPos.m_274446_(point);
        if (!level.m_46805_(support) || !level.m_6857_().m_61937_(support)) return null;
        var shape = level.m_8055_(support).m_60812_(level, support);
        return shape.m_83281_() ? point : new Vec3(point.f_82479_,
                support.m_123342_() + shape.m_83297_(Direction.Axis.Y), point.f_82481_);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob vehicle) || !(vehicle.m_9236_() instanceof net.minecraft.server.level.ServerLevel)) return;
        // Passengers of a siege carrier stay still while riding
        if (vehicle.m_20202_() instanceof Mob carrier && supports(carrier)) {
            // Repeated every tick rather than once at boarding, so navigation the seated rider
            // picks up later is dropped too.
            vehicle.m_21573_().m_26573_();
            vehicle.m_20256_(Vec3.f_82478_);
        }
        Destination pending = DESTINATIONS.get(vehicle);
        if (pending == null) return;
        // An empty vehicle ends an outbound order, but not a returning one, since it is empty by
        // design then.
        if (!vehicle.m_6084_() || !supports(vehicle) || (!pending.returning && vehicle.m_20197_().isEmpty())
                || vehicle.m_9236_().m_46467_() > pending.expires) {
            cancel(vehicle);
            return;
        }
        // A different active sequence means another movement replaced this transport, so the
        // drop-off is abandoned.
        if (MovementService.isActive(vehicle) && MovementService.currentSequence(vehicle) != pending.sequence) {
            cancel(vehicle);
            return;
        }
        if (pending.returning) {
            // 2.25 is a squared distance, so the return leg ends within 1.5 blocks of returnPoint,
            // or whenever movement stops.
            if (vehicle.m_20182_().m_82557_(pending.returnPoint) < 2.25D) cancel(vehicle);
            else if (!MovementService.isActive(vehicle)) cancel(vehicle);
            return;
        }
        Vec3 delta = vehicle.m_20182_().m_82546_(pending.point);
        double multiplier = SiegeUnloadScaling.multiplier(vehicle);
        // Dividing by the scale removes it from the width term; the multiplier is the only other
        // factor in the radius.
        double baseWidth = vehicle.m_20205_() / ScaleRuntime.get(vehicle);
        // Arrival uses horizontal squared distance; e.g. width 3 at scale 1.5 gives baseWidth 2,
        // and with multiplier 1 the limit is 4. The vertical gap allowed is 1.25 for automatic
        // orders and 2 times the multiplier otherwise.
        if (delta.m_165925_() > Math.pow(Math.max(2.0D, baseWidth) * multiplier, 2.0D)
                || Math.abs(delta.f_82480_) > (pending.automatic ? 1.25D : 2.0D * multiplier)) {
            // Out of range after unloading has begun cancels; before that, the order waits while
            // movement is still active.
            if (pending.nextUnload >= 0L || !MovementService.isActive(vehicle)) cancel(vehicle);
            return;
        }
        // First tick in range: movement stops, the order is re-stored, the first drop waits 20
        // units of world time, and the combat home moves to the stop point.
        if (pending.nextUnload < 0L) {
            MovementService.cancelUnit(vehicle);
            vehicle.m_21573_().m_26573_();
            DESTINATIONS.put(vehicle, pending);
            pending.nextUnload = vehicle.m_9236_().m_46467_() + 20L;
            CombatService.setHome(vehicle, vehicle.m_20182_());
            CarrierStateNetwork.publish(vehicle);
            return;
        }
        if (vehicle.m_9236_().m_46467_() < pending.nextUnload) return;
        // Unload one passenger per interval
        for (Entity passenger : List.copyOf(vehicle.m_20197_()))
            if (disembark(vehicle, passenger, pending.point)) break;
        // The loop stops after the first success, so at most one rider leaves per 15-unit
        // interval; riders with no spot are retried until expiry.
        pending.nextUnload = vehicle.m_9236_().m_46467_() + 15L;
        if (!vehicle.m_20197_().isEmpty()) return;
        if (!pending.automatic) {
            cancel(vehicle);
            return;
        }
        var level = (net.minecraft.server.level.ServerLevel) vehicle.m_9236_();
        // Looks up the owner in the server player list, then in the level by UUID; with no owner
        // found, the order ends instead of returning.
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(pending.owner);
        if (owner == null && vehicle.m_9236_().m_46003_(pending.owner) instanceof ServerPlayer local) owner = local;
        pending.returning = true;
        // Height comes from the configured target and the other two coordinates from the vehicle,
        // so it climbs straight up over the drop site.
        pending.returnPoint = new Vec3(vehicle.m_20185_(), pending.returnPoint.f_82480_, vehicle.m_20189_());
        if (owner == null ||
                MovementService.transportTo(owner, vehicle, pending.returnPoint) == null) {
            cancel(vehicle);
            return;
        }
        // Because returning is already set, destination now gives null; the order is re-stored and
        // its sequence refreshed for the checks above.
        DESTINATIONS.put(vehicle, pending);
        pending.sequence = MovementService.currentSequence(vehicle);
        CarrierStateNetwork.publish(vehicle);
    }

    /**
     * Works on a copy because disembarking changes the rider list; returns how many riders were
     * placed, or 0 off the server.
     */
    public static int unload(Mob vehicle, Vec3 destination) {
        if (!(vehicle.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return 0;
        int count = 0;
        for (Entity passenger : List.copyOf(vehicle.m_20197_()))
            if (disembark(vehicle, passenger, destination)) count++;
        return count;
    }
    /**
     * Dismounts only once a spot is found, so a failed search leaves the rider seated; the rider
     * is then moved there with zero velocity.
     */
    public static boolean disembark(Mob vehicle, Entity rider, Vec3 target) {
        if (!(vehicle.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) || rider.m_20202_() != vehicle)
            return false;
        Vec3 feet = safeGround(level, vehicle, rider, target);
        if (feet == null) return false;
        rider.m_8127_();
        rider.m_6021_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
        rider.m_20256_(Vec3.f_82478_);
        if (rider instanceof Mob mob) NativeSiegeService.unloaded(mob);
        return true;
    }

    // Searches square rings outward from the target for a free, reachable, safe standing spot
    private static Vec3 safeGround(net.minecraft.server.level.ServerLevel level, Mob vehicle, Entity rider, Vec3 target) {
        // Ring count is ceil(6 × multiplier) capped at 64; e.g. multiplier 1.2 gives ceil(7.2) = 8
        // rings.
        int maxRadius = Math.min(64, (int) Math.ceil(6.0D * SiegeUnloadScaling.multiplier(vehicle)));
        int checks = 0;
        for (int radius = 1; radius <= maxRadius; radius++) {
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                // Only cells on the ring's edge are kept, 8 × radius per ring; the target cell
                // itself is never tried.
                if (Math.abs(x) != radius && Math.abs(z) != radius) continue;
                // Widening the vehicle box by half the rider's width plus 0.01 skips cell centres
                // too close for the rider to stand beside it.
                net.minecraft.world.phys.AABB occupied = vehicle.m_20191_()
                        .m_82377_(rider.m_20205_() * 0.5D + 0.01D, 0.0D, rider.m_20205_() * 0.5D + 0.01D);
                double cx = Math.floor(target.f_82479_) + x + 0.5D;
                double cz = Math.floor(target.f_82481_) + z + 0.5D;
                // Skip columns covered by the vehicle itself
                if (target.f_82480_ >= occupied.f_82289_ - 0.1D && target.f_82480_ < occupied.f_82292_
                        && cx > occupied.f_82288_ && cx < occupied.f_82291_
                        && cz > occupied.f_82290_ && cz < occupied.f_82293_) continue;
                // Each column is scanned from the top down, so the highest acceptable floor wins;
                // the range is ceil(3 × multiplier) capped at 64 each way.
                int vertical = Math.min(64, (int) Math.ceil(3.0D * SiegeUnloadScaling.multiplier(vehicle)));
                for (int dy = vertical; dy >= -vertical; dy--) {
                    // A shared budget of 4096 checks bounds the cost; once it runs out the search
                    // returns null even if farther rings might fit.
                    if (++checks > 4_096) return null;
                    // The dy - 1 offset puts the candidate floor one block under the feet level
                    // being tried.
                    net.minecraft.core.BlockPos ground = net.minecraft.core.BlockPos.m_274446_(target).m_7918_(x, dy - 1, z);
                    if (!level.m_46805_(ground) || !level.m_6857_().m_61937_(ground)) continue;
                    var shape = level.m_8055_(ground).m_60812_(level, ground);
                    if (shape.m_83281_()) continue;
                Vec3 feet = new Vec3(ground.m_123341_() + 0.5, ground.m_123342_()
                        + shape.m_83297_(Direction.Axis.Y), ground.m_123343_() + 0.5);
                if (!safeSurface(level, feet)) continue;
                net.minecraft.world.phys.AABB body = rider.m_20191_()
                        .m_82383_(feet.m_82546_(rider.m_20182_())).m_82406_(1.0E-3D);
                // Accepted only if a collider ray from the vehicle to half a block above the feet
                // is clear, and the rider's box moved there and shrunk by 0.001 meets no block
                // collisions and no live entities.
                if (level.m_45547_(new net.minecraft.world.level.ClipContext(vehicle.m_146892_(),
                        feet.m_82520_(0,0.5D,0), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, vehicle)).m_6662_()
                        == net.minecraft.world.phys.HitResult.Type.MISS
                        && !level.m_186434_(rider, body).iterator().hasNext()
                        && level.m_6249_(rider, body, Entity::m_6084_).isEmpty()) return feet;
                }
            }
        }
        return null;
    }

    /**
     * Order state shared by command and tick: point and expires stay fixed, while sequence,
     * nextUnload, returnPoint and returning change as the order advances.
     */
    private static final class Destination {
        final Vec3 point;
        long sequence;
        final long expires;
        /**
         * -1 means the vehicle has not yet stopped at the point; any other value is the world time
         * of the next unload attempt.
         */
        long nextUnload = -1L;
        java.util.UUID owner; Vec3 returnPoint; boolean automatic; boolean returning;
        Destination(Vec3 point, long sequence, long expires) {
            this.point = point; this.sequence = sequence; this.expires = expires;
        }
    }
}
