/*
 * Caches the seat bindings that the server syncs for riders, keyed by rider UUID, and uses them to
 * choose which entity receives orders for a selected one. accept() adds or removes entries from
 * SeatSync packets in the current dimension. binding() returns a pair only while the live entities
 * still match the packet, and refreshes its last-seen tick. The end-of-tick handler drops entries
 * whose ids now map to other UUIDs, or that have not been seen intact for 200 ticks. A level
 * change or logout empties the cache.
 */
package com.garmera.hywrecruitmentmanager.mounts.client;

import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.data.MountedPair;
import com.garmera.hywrecruitmentmanager.mounts.network.SeatSync;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.mounts.siege.NativeSiegeService;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;

/** Bounded client cache of synced rider/mount seat bindings. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ClientMountSeats {

    private static final int MAX_TRACKED_PAIRS = 4096;
    /**
     * Example: with the counter at 350 and lastSeen at 150, the difference is 200, so the entry is
     * evicted.
     */
    private static final int MISSING_TICKS = 200;

    private static final Map<UUID, Tracked> PAIRS = new LinkedHashMap<>();
    private static ClientLevel observedLevel;
    private static long ticks;

    private ClientMountSeats() {}

    public static void accept(SeatSync packet) {
        ClientLevel level = currentLevel();
        if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension())) return;
        // A seatless packet removes an entry only when the mount UUID and the rider entity id both
        // match it, so an outdated removal cannot delete a newer binding.
        if (packet.seat() == null) {
            Tracked previous = PAIRS.get(packet.riderId());
            if (previous != null
                    && previous.packet().mountId().equals(packet.mountId())
                    && previous.packet().riderEntityId() == packet.riderEntityId())
                PAIRS.remove(packet.riderId());
            return;
        }
        // Removing first moves a re-sent rider to the newest position. When 4096 entries remain,
        // the eviction then takes the oldest other entry.
        PAIRS.remove(packet.riderId());
        if (PAIRS.size() >= MAX_TRACKED_PAIRS) PAIRS.remove(PAIRS.keySet().iterator().next());
        PAIRS.put(packet.riderId(), new Tracked(packet, ticks));
    }

    public static Optional<MountedPair> binding(Entity rider) {
        ClientLevel level = currentLevel();
        if (!(rider instanceof Mob) || level == null || rider.m_9236_() != level
                || !rider.m_6084_()) return Optional.empty();
        Tracked tracked = PAIRS.get(rider.m_20148_());
        if (tracked == null) return Optional.empty();
        SeatSync packet = tracked.packet();
        Entity mount = level.m_6815_(packet.mountEntityId());
        // Validity is recomputed against the live level on every call. Ids must resolve to these
        // same entities with matching UUIDs, and the rider's m_20202_() must be the mount.
        // Multi-seat vehicles and custom siege transports never yield a binding.
        if (packet.riderEntityId() != rider.m_19879_()
                || level.m_6815_(packet.riderEntityId()) != rider
                || !(mount instanceof Mob)
                || !mount.m_6084_()
                || !packet.mountId().equals(mount.m_20148_())
                || rider.m_20202_() != mount || !mount.m_20363_(rider)
                || mount instanceof MultiSeatVehicle
                || CustomSiegeTransport.supports(mount)) return Optional.empty();
        PAIRS.put(rider.m_20148_(), new Tracked(packet, ticks));
        return Optional.of(packet.pair());
    }

    public static boolean isManagedRider(Entity rider) { return binding(rider).isPresent(); }

    /** Entity that receives orders on behalf of a selected entity. */
    public static Entity commandUnit(Entity entity) {
        // Autonomous carriers are commanded as a whole.
        if (entity.m_20202_() instanceof Mob carrier
                && CarrierState.autonomous(carrier)) return carrier;
        if (entity instanceof Mob mob && CarrierState.autonomous(mob)) return mob;
        // Native siege carriers are commanded through the vehicle.
        if (com.garmera.hywrecruitmentmanager.mounts.siege
                .NativeSiegeService.isSiege(entity.m_20202_())) return entity.m_20202_();
        if (com.garmera.hywrecruitmentmanager.mounts.siege
                .NativeSiegeService.isSiege(entity)) return entity;
        // Multi-seat vehicles are addressed by their first passenger when it is a mob.
        if (MountService.multipleSeats(entity.m_20202_())) {
            Entity vehicle = entity.m_20202_();
            return vehicle.m_146895_() instanceof Mob first ? first : vehicle;
        }
        // A multi-seat vehicle with a player in front stays its own unit.
        if (MountService.multipleSeats(entity)
                && entity.m_146895_() instanceof Player) return entity;
        // Otherwise the first passenger in m_20197_() order that is a bound rider or a native
        // horse pair takes the orders. With no such passenger, the entity commands itself.
        for (Entity passenger : entity.m_20197_()) {
            if (binding(passenger).isPresent() || nativeHorsePair(passenger)) return passenger;
        }
        return entity;
    }

    public static boolean isManagedPairMember(Entity entity) {
        // Also true for an entity that commandUnit routes elsewhere, such as a carrier whose
        // passenger is a bound rider.
        return isManagedRider(entity) || commandUnit(entity) != entity;
    }

    /** Mount ridden by a managed or native pair, otherwise the command unit itself. */
    public static Entity drivingEntity(Entity entity) {
        Entity unit = commandUnit(entity);
        return binding(unit).isPresent() || nativeHorsePair(unit) ? unit.m_20202_() : unit;
    }

    /** Eligible HYW unit riding a horse that is not a custom siege transport. */
    public static boolean nativeHorsePair(Entity rider) {
        return rider instanceof BaseCombatEntity
                && rider.m_20202_() instanceof AbstractHorse
                && !CustomSiegeTransport.supports(rider.m_20202_())
                && ClientSelection.isEligible(rider);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = currentLevel();
        if (level == null) return;

        ++ticks;
        // An id now resolving to a different UUID removes the entry at once. An intact, live pair
        // refreshes lastSeen. Anything else survives until MISSING_TICKS elapse, which tolerates
        // entities that are temporarily unresolved.
        PAIRS.entrySet().removeIf(entry -> {
            SeatSync packet = entry.getValue().packet();
            Entity rider = level.m_6815_(packet.riderEntityId());
            Entity mount = level.m_6815_(packet.mountEntityId());
            if (rider != null && !rider.m_20148_().equals(packet.riderId())) return true;
            if (mount != null && !mount.m_20148_().equals(packet.mountId())) return true;
            if (rider != null && mount != null && rider.m_6084_() && mount.m_6084_()
                    && rider.m_20202_() == mount) {
                entry.setValue(new Tracked(packet, ticks));
                return false;
            }
            return ticks - entry.getValue().lastSeen() >= MISSING_TICKS;
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    public static void clear() {
        PAIRS.clear(); observedLevel = null; ticks = 0L;
    }

    /**
     * accept, binding and tick all route through here, so a level change clears the cache and
     * restarts the counter before they read it.
     */
    private static ClientLevel currentLevel() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != observedLevel) {
            PAIRS.clear(); ticks = 0L; observedLevel = level;
        }
        return level;
    }

    private record Tracked(SeatSync packet, long lastSeen) {}
}
