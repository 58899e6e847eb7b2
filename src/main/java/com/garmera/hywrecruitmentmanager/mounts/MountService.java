/*
 * Runs server-side army mounting: it validates player mount requests (board, dismount, seat
 * change, autonomy toggle), performs the ride, and records each rider's binding as an encoded
 * MountedPair in the rider's persistent data. The path from execute runs through board or
 * boardOrApproach, leaveVehicle, seat or toggleAutonomous. Each checks ownership, range and
 * collision clearance, then saves the pair, prepares the mount, registers a TrackedRider and
 * publishes seat and carrier state. Per-server state lives in RIDERS and APPROACHES, and decoded
 * tags are cached in PAIRS. tick must run every server tick to finish or expire approaches and to
 * drop riders whose binding no longer holds, and stop must run at shutdown to discard that
 * server's state. The many boolean queries classify riders, carriers, sieges and multi-seat mobs
 * so that other systems can redirect commands and movement.
 */
package com.garmera.hywrecruitmentmanager.mounts;

import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;
import com.garmera.hywrecruitmentmanager.compat.NativeHywEntities;
import com.garmera.hywrecruitmentmanager.compat.entity.HywEntityBridge;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedTaming;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.editor.runtime.SummonAlignment;
import com.garmera.hywrecruitmentmanager.mounts.client.CarrierState;
import com.garmera.hywrecruitmentmanager.mounts.data.MountedPair;
import com.garmera.hywrecruitmentmanager.mounts.data.MountedPairCodec;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.mounts.network.CarrierStateNetwork;
import com.garmera.hywrecruitmentmanager.mounts.network.MountNetwork;
import com.garmera.hywrecruitmentmanager.mounts.network.MountRequest;
import com.garmera.hywrecruitmentmanager.mounts.network.MountResponse;
import com.garmera.hywrecruitmentmanager.mounts.network.MountSeatNetwork;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.mounts.siege.NativeSiegeService;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.NativeCombatPassengers;
import com.garmera.hywrecruitmentmanager.movement.adapter.NativeMovementAdapter;
import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.unit.AcceptedCommand;
import com.garmera.hywrecruitmentmanager.unit.ArmyUnit;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.DistExecutor;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import ydmsama.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import ydmsama.hundred_years_war.main.network.ServerPacketHandler;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Static-only holder; every map it touches is keyed by server, rider or rider UUID, so several
 * servers in one JVM keep separate state.
 */
public final class MountService {

    /**
     * Persistent-data key whose compound holds the encoded MountedPair; its presence is the first
     * test in binding, passengerRemoved, riderDied and restore.
     */
    public static final String DATA_KEY = "hyw_recruitment_manager:mount";

    /**
     * Boolean flag written by prepareArmyMount; once set it makes playerRideable true and excludes
     * the mob from nativeHorseCarrier and nativeInteractions.
     */
    public static final String CARRIER_KEY = "hyw_recruitment_manager:trained_carrier";

    /**
     * Boolean flag on a carrier written by setSoldierAutonomous; soldierAutonomousWithPassengers
     * reads it, and passengerRemoved deletes it once the carrier has no passengers.
     */
    public static final String AUTONOMOUS_KEY = "hyw_recruitment_manager:autonomous_army_carrier";
    /**
     * Per-server map from rider UUID to TrackedRider, keyed by server identity; it is reached only
     * through riders(), which asserts the server thread, and its LinkedHashMap keeps tick's
     * iteration in insertion order.
     */
    private static final Map<MinecraftServer, Map<UUID, TrackedRider>> RIDERS =
        new IdentityHashMap<>();
    /**
     * Per-server pending approaches keyed by rider UUID; a new approach for the same rider
     * replaces the old entry, and tick removes an entry once it boards, fails or expires.
     */
    private static final Map<MinecraftServer, Map<UUID, Approach>> APPROACHES =
        new IdentityHashMap<>();
    /**
     * Cache from rider to the tag snapshot it was decoded from; weak keys let unloaded mobs drop
     * out, and stop locks the map explicitly because iterating a synchronized map's view needs the
     * lock held.
     */
    private static final Map<Mob, DecodedPair> PAIRS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private MountService() {
    }

    /**
     * Returns a pair only when the tag decodes, names this rider's UUID, and the rider's m_20202_
     * mob has the stored mount UUID, is neither a MultiSeatVehicle nor a siege, both entities pass
     * m_6084_, and sameOwner holds. Decode failures surface as IllegalArgumentException or
     * IllegalStateException and become an empty result.
     */
    public static Optional<MountedPair> binding(Mob rider) {
        // On a client level or without the tag, the cache entry is dropped so a later lookup
        // cannot reuse a pair for a tag that is gone.
        if (!(rider.m_9236_() instanceof ServerLevel)
                || !rider.getPersistentData().m_128441_(DATA_KEY)) {
            PAIRS.remove(rider);
            return Optional.empty();
        }
        try {
            CompoundTag data = rider.getPersistentData().m_128469_(DATA_KEY);
            DecodedPair cached = PAIRS.get(rider);
            MountedPair pair;
            // The whole stored compound is compared with the cached snapshot, so any edit to the
            // tag, such as a new seat, forces a fresh decode.
            if (cached != null && cached.snapshot().equals(data)) {
                pair = cached.pair();
            } else {
                PAIRS.remove(rider);
                pair = MountedPairCodec.decode(data);
                PAIRS.put(rider, new DecodedPair(data.m_6426_(), pair));
            }
            // A tag whose riderId names another entity does not bind this mob.
            if (!pair.riderId().equals(rider.m_20148_())) {
                return Optional.empty();
            }
            if (!(rider.m_20202_() instanceof Mob mount)
                    || !mount.m_20148_().equals(pair.mountId())
                    || mount instanceof MultiSeatVehicle || NativeSiegeService.isSiege(mount)
                    || !rider.m_6084_() || !mount.m_6084_() || !sameOwner(rider, mount)) {
                return Optional.empty();
            }
            return Optional.of(pair);
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return Optional.empty();
        }
    }

    public static boolean isManagedRider(Mob mob) {
        return binding(mob).isPresent();
    }

    public static boolean isControlledMount(Mob mob) {
        // True when commandUnit redirects the mob to another entity (a rider, a carrier or a first
        // seat) or when the mob is itself an autonomous carrier.
        return commandUnit(mob) != mob || soldierAutonomous(mob);
    }

    public static boolean isArmyCarrier(Mob mob) {
        // Java binds && tighter than ||, so any one passenger matching one of three cases is
        // enough: a bound Mob rider, a native horse pair on an autonomous carrier, or a Player on
        // a player-rideable mob.
        return mob.m_20197_().stream().anyMatch(passenger -> passenger instanceof Mob rider
            && binding(rider).isPresent()
            || passenger instanceof Mob nativeRider && soldierAutonomous(mob)
                && nativeHorsePair(nativeRider)
            || passenger instanceof Player && playerRideable(mob));
    }

    public static boolean usesNativeSteering(Mob carrier) {
        // Server side only: the first passenger must be an unbound Mob forming a native horse
        // pair, and the carrier must not be soldier-autonomous, which hands steering to the army
        // logic instead.
        return !carrier.m_9236_().f_46443_ && !carrier.m_20197_().isEmpty()
            && carrier.m_20197_().get(0) instanceof Mob rider
            && binding(rider).isEmpty() && nativeHorsePair(rider)
            && !soldierAutonomous(carrier);
    }

    public static boolean playerRideable(Mob mob) {
        return NativeTemplateSettings.rideable(mob)
                || mob.getPersistentData().m_128471_(CARRIER_KEY)
                || nativeHorseCarrier(mob);
    }

    public static boolean nativeHorseCarrier(Mob mob) {
        // A native horse stays a native carrier only while it has no CARRIER_KEY flag and is
        // either unmanaged by templates or a listed native entity whose template is not rideable;
        // prepareArmyMount ends this status by setting the flag.
        return mob instanceof AbstractHorse
                && mob instanceof BaseCombatSupport
                && (!NativeTemplateSettings.managed(mob)
                    || NativeHywEntities.contains(mob)
                        && !NativeTemplateSettings.rideable(mob))
                && !mob.getPersistentData().m_128471_(CARRIER_KEY);
    }

    public static boolean nativeInteractions(Mob mob) {
        // Native interactions apply to listed native entities that are claimed and are not army
        // carriers, rideable templates or custom siege transports; lockedInventory reads this
        // first.
        return NativeHywEntities.contains(mob)
            && !NaturalArmy.unclaimed(mob)
            && !mob.getPersistentData().m_128471_(CARRIER_KEY)
            && !NativeTemplateSettings.rideable(mob)
            && !CustomSiegeTransport.supports(mob);
    }

    public static boolean nativeVehicleCompanion(Mob parent, Mob child) {
        return parent instanceof BaseCombatEntity
                && parent instanceof TemplateVehicleAware
                && nativeHorseCarrier(child);
    }

    public static boolean multipleSeats(Entity entity) {
        // Multi-seat mobs are player-rideable mobs other than native horses, MultiSeatVehicle
        // entities and sieges; a null entity fails the instanceof test and yields false.
        return entity instanceof Mob mob && playerRideable(mob)
            && !nativeHorseCarrier(mob)
            && !(entity instanceof MultiSeatVehicle)
            && !NativeSiegeService.isSiege(entity);
    }

    public static int capacity(Mob mount) {
        // Multi-seat mobs take the template's transport capacity; every other mount holds exactly
        // one rider.
        return multipleSeats(mount)
            ? NativeTemplateSettings.behavior(mount).transport().capacity() : 1;
    }

    public static boolean secondaryPassenger(Mob rider) {
        // A passenger that is not its multi-seat carrier's m_146895_ entity; when the rider has no
        // m_20202_ entity, multipleSeats(null) is false and the second test is not reached.
        return multipleSeats(rider.m_20202_())
            && rider.m_20202_().m_146895_() != rider;
    }

    public static boolean stationaryPassenger(Mob rider) {
        // Stationary riders are secondary seats, siege passengers and passengers of an autonomous
        // carrier.
        return secondaryPassenger(rider) || NativeSiegeService.isPassenger(rider)
            || rider.m_20202_() instanceof Mob carrier
                && soldierAutonomous(carrier);
    }

    public static boolean passengerCanFight(Mob rider) {
        // Hidden siege passengers can never fight; otherwise secondary seats, riders of an
        // autonomous carrier and siege passengers the siege service allows may fight.
        return !hiddenPassenger(rider) && (secondaryPassenger(rider)
                || rider.m_20202_() instanceof Mob carrier
                    && soldierAutonomous(carrier)
                || NativeSiegeService.canPassengerFight(rider));
    }

    public static boolean hiddenPassenger(Entity passenger) {
        // Hidden only while the carrier is a live, non-removed siege whose template behaviour asks
        // to hide siege passengers.
        return passenger.m_20202_() instanceof Mob carrier
            && carrier.m_6084_() && !carrier.m_213877_()
            && NativeSiegeService.isSiege(carrier)
            && NativeTemplateSettings.behavior(carrier).hideSiegePassengers();
    }

    public static boolean soldierAutonomous(Mob carrier) {
        // The autonomy test is evaluated inside PlayerMountControl.actualPassengers, so the
        // passenger list it sees is the one that helper provides.
        return PlayerMountControl.actualPassengers(
            () -> soldierAutonomousWithPassengers(carrier));
    }

    private static boolean soldierAutonomousWithPassengers(Mob carrier) {
        // Client levels have no AUTONOMOUS_KEY to read, so the replicated CarrierState is queried
        // via DistExecutor; a null or non-client result counts as false through
        // Boolean.TRUE.equals.
        if (carrier.m_9236_().f_46443_) {
            return Boolean.TRUE.equals(DistExecutor.safeCallWhenOn(Dist.CLIENT,
                () -> {
                    ClientAutonomy autonomy = new ClientAutonomy(carrier);
                    return (DistExecutor.SafeCallable<Boolean> & Serializable)
                        () -> autonomy.get();
                }));
        }
        // On the server the flag alone is not enough: the carrier must not be a siege and its
        // first passenger must be a Mob that either forms a native horse army pair with it or
        // holds a binding.
        if (!carrier.getPersistentData().m_128471_(AUTONOMOUS_KEY)
                || NativeSiegeService.isSiege(carrier)
                || carrier.m_20197_().isEmpty()
                || !(carrier.m_20197_().get(0) instanceof Mob rider)) {
            return false;
        }
        return nativeHorseArmyPair(rider, carrier)
            || binding(rider).isPresent();
    }

    /**
     * Captures the carrier for the client-only callable so that CarrierState is referenced only on
     * the client.
     */
    private record ClientAutonomy(Mob carrier) {

        private Boolean get() {
            return CarrierState.autonomous(carrier);
        }
    }

    public static boolean autonomous(Mob carrier) {
        // Covers both soldier autonomy and the player-mount autonomy that PlayerMountControl
        // tracks.
        return soldierAutonomous(carrier)
            || PlayerMountControl.autonomous(carrier);
    }

    /**
     * Expands each command id to the unit, its carrier (the m_20202_ mob or the unit itself) and
     * every Mob passenger the player controls. For example, if commandIds keeps A, and A's carrier
     * C carries A and B, all owned, the result is [A, C, B], since the LinkedHashSet drops the
     * repeated A and keeps first-seen order. Ids that do not resolve to a Mob are skipped.
     */
    public static List<UUID> combatIds(ServerPlayer player, List<UUID> ids) {
        Set<UUID> result = new LinkedHashSet<>();
        for (UUID id : commandIds(player, ids)) {
            if (!(player.m_284548_().m_8791_(id) instanceof Mob unit)) {
                continue;
            }
            result.add(id);
            Mob carrier = unit.m_20202_() instanceof Mob mount ? mount : unit;
            if (owned(carrier, player.m_20148_())) {
                result.add(carrier.m_20148_());
            }
            for (Entity passenger : carrier.m_20197_()) {
                if (passenger instanceof Mob mob
                        && owned(mob, player.m_20148_())) {
                    result.add(mob.m_20148_());
                }
            }
        }
        return List.copyOf(result);
    }

    public static boolean lockedInventory(Mob mob) {
        // Native-interaction mobs keep their own inventory; other mobs lock it once they carry the
        // unit tag or are template-managed.
        if (nativeInteractions(mob)) {
            return false;
        }
        return mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
            || NativeTemplateSettings.managed(mob);
    }

    public static double boardingRadius(Mob rider, Mob mount) {
        // Three times the mount's m_20205_, raised to at least 2 and capped by MOUNT_BOARD_RANGE.
        // For example, 1.4 gives 4.2, then 3 if the config is 3, while 0.5 gives 1.5, raised to 2.
        return Math.min(Math.max(mount.m_20205_() * 3.0D, 2.0D), HyrmConfig.MOUNT_BOARD_RANGE.get());
    }

    public static boolean inBoardingRange(Mob rider, Mob mount) {
        double dx = rider.m_20185_() - mount.m_20185_();
        double dz = rider.m_20189_() - mount.m_20189_();
        double dy = rider.m_20186_() - mount.m_20186_();
        double height = mount.m_20206_();
        // The horizontal distance is compared squared against the squared radius; the vertical
        // offset must lie from minus half the mount's m_20206_ up to its full m_20206_, so a
        // height of 1.6 allows dy in [-0.8, 1.6].
        return dx * dx + dz * dz <= square(boardingRadius(rider, mount))
            && dy >= -0.5D * height && dy <= height;
    }

    /**
     * Picks the entity that should receive orders for a selected mob; the check order sets
     * precedence: an autonomous carrier first, then the mob's own autonomy, then a siege carrier,
     * then a multi-seat carrier, and only after those the mob's own bound or native-pair rider.
     */
    public static Mob commandUnit(Mob mob) {
        if (mob.m_20202_() instanceof Mob carrier
            && soldierAutonomous(carrier)) {
            return carrier;
        }
        if (soldierAutonomous(mob)) {
            return mob;
        }
        if (mob.m_20202_() instanceof Mob siegeCarrier
            && NativeSiegeService.isSiege(siegeCarrier)) {
            return siegeCarrier;
        }
        if (mob.m_20202_() instanceof Mob seatCarrier
            && multipleSeats(seatCarrier)) {
            // On a multi-seat carrier, orders go to its m_146895_ entity when that is a Mob;
            // otherwise, for example with a Player there, they go to the carrier.
            return seatCarrier.m_146895_() instanceof Mob first
                ? first : seatCarrier;
        }
        if (NativeSiegeService.isSiege(mob)) {
            return mob;
        }
        if (multipleSeats(mob) && mob.m_146895_() instanceof Player) {
            return mob;
        }
        // A plain mount hands command to its first passenger that is bound or forms a native horse
        // pair, so selecting the horse commands its rider.
        for (Entity passenger : mob.m_20197_()) {
            if (passenger instanceof Mob rider
                    && (binding(rider).isPresent() || nativeHorsePair(rider))) {
                return rider;
            }
        }
        return mob;
    }

    /**
     * Returns the entity that physically moves for a unit: riders of autonomous carriers and
     * secondary seats move themselves, while bound or native-pair riders delegate to their mount.
     */
    public static Mob drivingMob(Mob unit) {
        if (unit.m_20202_() instanceof Mob carrier
            && soldierAutonomous(carrier)) {
            return unit;
        }
        if (secondaryPassenger(unit)) {
            return unit;
        }
        return (binding(unit).isPresent() || nativeHorsePair(unit))
            && unit.m_20202_() instanceof Mob mount
                ? mount : unit;
    }

    public static boolean nativeHorsePair(Mob rider) {
        // A native pair needs a BaseCombatEntity rider on a non-siege AbstractHorse in a
        // ServerLevel.
        if (!(rider instanceof BaseCombatEntity)
            || !(rider.m_20202_() instanceof AbstractHorse mount)
            || NativeSiegeService.isSiege(mount)
            || !(rider.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        if (nativeHorseArmyPair(rider, mount)) {
            return true;
        }
        // Without matching army identities the HYW owner UUIDs decide, and two empty Optionals are
        // equal, so an unowned rider on an unowned horse also counts as a pair.
        Optional<UUID> owner = HywEntityBridge.inspect(rider).ownerUUID();
        return owner.equals(HywEntityBridge.inspect(mount).ownerUUID());
    }

    /**
     * Stricter than nativeHorsePair: the carrier must be exactly the rider's m_20202_ entity and
     * both must carry unit identities with the same owner.
     */
    private static boolean nativeHorseArmyPair(Mob rider, Mob carrier) {
        if (!(rider instanceof BaseCombatEntity)
            || !(carrier instanceof AbstractHorse)
            || !(rider.m_9236_() instanceof ServerLevel)
            || rider.m_20202_() != carrier) {
            return false;
        }
        Optional<UnitIdentity> riderIdentity =
            UnitService.readIdentity(rider);
        Optional<UnitIdentity> carrierIdentity =
            UnitService.readIdentity(carrier);
        return riderIdentity.isPresent() && carrierIdentity.isPresent()
            && riderIdentity.get().ownerId().equals(carrierIdentity.get().ownerId());
    }

    public static List<UUID> commandIds(ServerPlayer player, List<UUID> ids) {
        // Maps each selected id to its commandUnit UUID; ids that do not resolve to a Mob pass
        // through unchanged, and duplicates collapse, so selecting a bound rider and its horse can
        // leave one entry.
        Set<UUID> normalized = new LinkedHashSet<>();
        for (UUID id : ids) {
            Entity entity = player.m_284548_().m_8791_(id);
            normalized.add(entity instanceof Mob mob
                ? commandUnit(mob).m_20148_() : id);
        }
        return List.copyOf(normalized);
    }

    /**
     * Runs one player request on the server thread. The player must be available, and the
     * request's dimension and selection revision must match the current snapshot; otherwise the
     * request is rejected without per-unit results. The response counts as accepted when any unit
     * reports a success code, and results follow selection order.
     */
    public static MountResponse execute(ServerPlayer player, MountRequest request) {
        HywCompatibility.requireServerThread(player.m_284548_().m_7654_());
        if (!available(player)) {
            return rejected(request, "player_unavailable");
        }
        SelectionSnapshot selection = SelectionService.snapshot(player);
        if (!selection.dimension().equals(request.dimension())) {
            return rejected(request, "wrong_dimension");
        }
        if (selection.state().revision() != request.selectionRevision()) {
            return rejected(request, "stale_selection");
        }
        // BOARD keeps the raw selection because commandIds could swap a chosen rider for its
        // carrier or for another seat's driver; the other actions act on the command units.
        List<UUID> ids = request.action() == MountRequest.Action.BOARD
            ? selection.state().selected()
            : commandIds(player, selection.state().selected());
        if (ids.isEmpty()) {
            return rejected(request, "no_selection");
        }
        // Several riders may board at once only when the target is a siege or a multi-seat mob.
        if (request.action() == MountRequest.Action.BOARD && ids.size() != 1
                && !NativeSiegeService.isSiege(player.m_284548_().m_8791_(request.mount()))
                && !multipleSeats(player.m_284548_().m_8791_(request.mount()))) {
            return rejected(request, "one_rider_required");
        }
        List<MountResponse.UnitResult> results = new ArrayList<>();
        boolean accepted = false;
        for (UUID id : ids) {
            Entity entity = player.m_284548_().m_8791_(id);
            // Ownership is checked per unit before the action; DISMOUNT goes through leaveVehicle,
            // which empties the unit's whole carrier rather than one seat.
            String result = entity instanceof Mob rider
                && owned(rider, player.m_20148_())
                ? switch (request.action()) {
                case BOARD -> player.m_284548_().m_8791_(request.mount())
                    instanceof Mob mount
                        ? boardOrApproach(player, rider, mount) : "invalid_mount";
                case DISMOUNT -> leaveVehicle(player, rider);
                case SEAT -> seat(player, rider, request.seat());
                case AUTONOMOUS -> toggleAutonomous(player, rider);
                } : "not_owned";
            accepted = accepted || Set.of("boarded", "approaching",
                "dismounted", "seat_changed", "autonomous_on",
                "autonomous_off").contains(result);
            results.add(new MountResponse.UnitResult(id, result));
        }
        return new MountResponse(request.requestId(), accepted,
            accepted ? "applied" : "rejected", results);
    }

    public static String board(ServerPlayer player, Mob rider, Mob mount) {
        return board(player, rider, mount, null);
    }

    /**
     * With accepted null, ownership is checked live with owned; during an approach, the
     * AcceptedCommand captured when the order was accepted decides whether rider and mount may
     * still be used. Checks run in two rounds because the enlist steps in the middle can give the
     * mount a new identity, and the second round rechecks authority and levels against that
     * result.
     */
    private static String board(ServerPlayer player, Mob rider, Mob mount,
            Approach accepted) {
        boolean riderAllowed = accepted == null
            ? owned(rider, player.m_20148_())
            : accepted.riderAuthority.mayContinue(player, rider);
        if (!available(player)
                || !riderAllowed) {
            return "not_owned";
        }
        if (rider == mount || rider.m_9236_() != player.m_9236_()
                || mount.m_9236_() != player.m_9236_() || !mount.m_6084_()
                || mount.m_213877_()) {
            return "invalid_mount";
        }
        // m_20280_ is compared with the squared MOVEMENT_RANGE, which avoids a square root.
        if (player.m_20280_(mount) > square(
                HyrmConfig.MOVEMENT_RANGE.get())) {
            return "out_of_range";
        }
        // Mounts enlisted as SPECIAL are accepted only when they are player-rideable or sieges.
        if (UnitService.readIdentity(mount)
                .map(identity -> identity.category() == UnitCategory.SPECIAL)
                .orElse(false)
                && !playerRideable(mount)
                && !NativeSiegeService.isSiege(mount)) {
            return "unsupported_mount";
        }
        // A neutral uncrewed siege weapon without the unit tag is enlisted under the player as a
        // SIEGE with the rider's faction; orElseThrow throws if the rider has no readable
        // identity.
        if (NativeSiegeService.isSiege(mount)
                && mount instanceof BaseCombatEntity siege
                && siege.isNeutralUncrewedSiegeWeapon()
                && owned(rider, player.m_20148_())
                && !mount.getPersistentData().m_128441_(
                    "hyw_recruitment_manager:unit")) {
            UnitService.enlist(mount, player.m_20148_(),
                UnitService.readIdentity(rider).orElseThrow().factionId(),
                UnitCategory.SIEGE, UnitRank.NORMAL);
        }
        // A mount the HYW side already lists as owned by this player, but which has no unit tag
        // yet, is enlisted as GENERIC with the rider's faction; the basic conditions are repeated
        // because the siege enlist above may have run.
        if (available(player) && rider != mount
                && rider.m_9236_() == player.m_9236_()
                && mount.m_9236_() == player.m_9236_()
                && owned(rider, player.m_20148_()) && mount.m_6084_()
                && !mount.m_213877_()
                && !mount.getPersistentData().m_128441_(
                    "hyw_recruitment_manager:unit")
                && HywEntityBridge.inspect(mount)
                    .ownerUUID().filter(player.m_20148_()::equals).isPresent()) {
            UnitService.enlist(mount, player.m_20148_(),
                UnitService.readIdentity(rider).orElseThrow().factionId(),
                UnitCategory.GENERIC, UnitRank.NORMAL);
        }
        // Computed after enlisting, so a mount that has only just been enlisted can pass owned.
        boolean mountAllowed = accepted == null
            ? owned(mount, player.m_20148_())
            : accepted.mountAuthority.mayContinue(player, mount);
        if (!available(player) || !riderAllowed || !mountAllowed) {
            return "not_owned";
        }
        if (rider.m_9236_() != player.m_9236_()
                || mount.m_9236_() != player.m_9236_() || rider == mount) {
            return "invalid_mount";
        }
        // An out_of_range result here is the one that lets boardOrApproach start walking the rider
        // to the mount.
        if (!inBoardingRange(rider, mount) || player.m_20280_(mount)
                > square(HyrmConfig.MOVEMENT_RANGE.get())) {
            return "out_of_range";
        }
        // Siege boarding is delegated entirely, choosing the continuation form when an approach
        // supplied its captured authorities.
        if (NativeSiegeService.isSiege(mount)) {
            return siegeResult(accepted == null
                ? NativeSiegeService.board(player, rider, mount)
                : NativeSiegeService.continueBoard(player, rider, mount,
                    accepted.riderAuthority, accepted.mountAuthority));
        }
        if (mount instanceof MultiSeatVehicle) {
            return "unsupported_mount";
        }
        // The rider may be neither m_20159_ nor m_20160_, and the mount may not be m_20159_.
        if (rider.m_20159_() || rider.m_20160_() || mount.m_20159_()) {
            return "occupied";
        }
        // A full multi-seat mob reports seat_full; a single mount, capacity 1, reports occupied.
        if (mount.m_20197_().size() >= capacity(mount)) {
            return multipleSeats(mount) ? "seat_full" : "occupied";
        }
        if (rider.m_5803_() || mount.m_5803_()) {
            return "unavailable";
        }
        Vec3 previousPosition = rider.m_20182_();
        // Clearance is tested at the mount's position raised by its m_6048_ plus the rider's
        // m_6049_ before any ride is attempted.
        if (!clear(rider, mount.m_20182_().m_82520_(0.0D,
                mount.m_6048_() + rider.m_6049_(), 0.0D))) {
            return "unsafe_seat";
        }
        // The ride runs inside ManagedMountPermission.spawning; a refused ride, or one that leaves
        // the rider on another entity, reports mount_rejected.
        if (!ManagedMountPermission.spawning(rider, mount,
            () -> rider.m_7998_(mount, true))) {
            return "mount_rejected";
        }
        if (rider.m_20202_() != mount) {
            return "mount_rejected";
        }
        MountedPair pair = new MountedPair(rider.m_20148_(),
            mount.m_20148_(), SeatSpec.AUTO);
        // The pair is saved and the mount prepared before mount.m_7332_(rider) runs, and clearance
        // is then rechecked at the resulting position. On failure the rider is put back via
        // m_8127_ and the previous position, and its tag is removed, which also makes binding drop
        // the cached entry.
        save(rider, pair);
        prepareArmyMount(mount);
        mount.m_7332_(rider);
        if (!clear(rider, rider.m_20182_())) {
            rider.m_8127_();
            rider.m_146884_(previousPosition);
            rider.getPersistentData().m_128473_(DATA_KEY);
            return "unsafe_seat";
        }
        // Old orders are cancelled on the rider, and on the mount only when the rider is its
        // m_146895_ entity, so a secondary seat does not stop the driver.
        cancel(rider);
        if (mount.m_146895_() == rider) {
            cancel(mount);
        }
        // Tracking lets tick clean up if the binding later breaks; forget followed by manage
        // restarts the rider's combat state for its new seat.
        riders(player.f_8924_).put(rider.m_20148_(),
            new TrackedRider(rider, pair.mountId()));
        CombatService.forget(rider);
        CombatService.manage(rider);
        MountSeatNetwork.publish(rider, pair);
        return "boarded";
    }

    /**
     * Only an out_of_range result from a rider and mount that are both free, with spare capacity
     * on non-siege mounts, starts an approach. If MovementService returns no lease, the original
     * result stands. The approach expires 1200 after the level's current m_46467_ value and keeps
     * the rider's and mount's AcceptedCommand authorities.
     */
    public static String boardOrApproach(ServerPlayer player, Mob rider, Mob mount) {
        String result = board(player, rider, mount);
        if (!result.equals("out_of_range") || rider.m_20159_()
                || rider.m_20160_() || mount.m_20159_()
                || !NativeSiegeService.isSiege(mount)
                && mount.m_20197_().size() >= capacity(mount)) {
            return result;
        }
        Object lease = MovementService.approachMount(player, rider, mount);
        if (lease == null) {
            return result;
        }
        APPROACHES.computeIfAbsent(player.f_8924_, ignored -> new HashMap<>())
            .put(rider.m_20148_(), new Approach(player, rider, mount, lease,
                player.m_284548_().m_46467_() + 1200L,
                AcceptedCommand.capture(player, rider),
                AcceptedCommand.capture(player, mount)));
        return "approaching";
    }

    public static boolean tryFollowMount(ServerPlayer player, Mob rider,
            Entity target) {
        // Follow-to-mount is accepted only for a distinct, unmounted rider and a target that is a
        // horse, a siege or a player-rideable mob; success means boarded or approaching.
        if (!(target instanceof Mob mount)
            || rider == mount || rider.m_20159_()) {
            return false;
        }
        if (!(mount instanceof AbstractHorse)
            && !NativeSiegeService.isSiege(mount)
            && !playerRideable(mount)) {
            return false;
        }
        String result = boardOrApproach(player, rider, mount);
        return result.equals("boarded") || result.equals("approaching");
    }

    public static boolean tryNativeFollowMount(BaseCombatEntity rider,
            Mob carrier) {
        Mob mob = rider;
        // Every guard must pass: same ServerLevel, both entities being the instances m_8791_
        // returns for their UUIDs, alive, rider unmounted and following exactly this carrier with
        // an empty goal queue, crew logic allowed, same army, a rideable or custom siege carrier,
        // and within boarding range.
        if (!(mob.m_9236_() instanceof ServerLevel level)
            || carrier.m_9236_() != level
            || level.m_8791_(mob.m_20148_()) != mob
            || level.m_8791_(carrier.m_20148_()) != carrier
            || !mob.m_6084_() || !carrier.m_6084_() || mob.m_20159_()
            || rider.getActiveFollowTargetEntity() != carrier
            || !rider.getGoalQueue().isEmpty()
            || !rider.canExecuteCrewDependentLogic()
            || !sameArmy(rider, carrier)
            || !playerRideable(carrier) && !CustomSiegeTransport.supports(carrier)
            || !inBoardingRange(rider, carrier)) {
            return false;
        }
        // The native rider is enrolled first so that the following bindSpawned ownership checks
        // can see an army identity.
        UnitService.enrollFollowingNative(rider, carrier);
        boolean boarded = CustomSiegeTransport.supports(carrier)
            ? "boarded".equals(CustomSiegeTransport.board(rider, carrier))
            : bindSpawned(rider, carrier, SeatSpec.AUTO);
        // After boarding, follow targets are cleared on the server and broadcast to every client
        // so the rider stops trying to follow.
        if (boarded) {
            rider.clearFollowTargets();
            ServerPacketHandler.sendClearFollowTargetToAll(mob.m_20148_());
        }
        return boarded;
    }

    public static void prepareArmyMount(Mob mount) {
        // Unmanaged mounts are marked with default EntitySpec settings keyed by their type's
        // registry string before the carrier flag is set.
        if (!NativeTemplateSettings.managed(mount)) {
            NativeTemplateSettings.mark(mount, EntitySpec.defaults(
                EntityType.m_20613_(mount.m_6095_()).toString()));
        }
        mount.getPersistentData().m_128379_(CARRIER_KEY, true);
        // Taming is applied only when the mount has a unit identity, using its owner and the
        // current m_146895_ entity when that is a LivingEntity.
        UnitService.readIdentity(mount).ifPresent(identity -> {
            UUID uuid = identity.ownerId();
            Entity driver = mount.m_146895_();
            ManagedTaming.apply(mount, uuid,
                driver instanceof LivingEntity rider ? rider : null);
        });
        CombatService.manage(mount);
        ScaleRuntime.publish(mount);
    }

    /**
     * Binds a rider to a mount without player checks, for spawning code. Beyond board's conditions
     * it also requires clearTravel for the mount with its passengers at the mount's position; any
     * failed clearance undoes the ride and removes the tag.
     */
    public static boolean bindSpawned(Mob rider, Mob mount, SeatSpec seat) {
        UnitService.requireServer(rider);
        if (rider == mount || rider.m_9236_() != mount.m_9236_()
                || !sameOwner(rider, mount) || rider.m_20159_()
                || rider.m_20160_() || mount.m_20159_()
                || mount.m_20197_().size() >= capacity(mount)
                || mount instanceof MultiSeatVehicle
                || NativeSiegeService.isSiege(mount)) {
            return false;
        }
        Vec3 previous = rider.m_20182_();
        if (!ManagedMountPermission.spawning(rider, mount,
            () -> rider.m_7998_(mount, true))) {
            return false;
        }
        MountedPair pair = new MountedPair(rider.m_20148_(),
            mount.m_20148_(), seat);
        save(rider, pair);
        prepareArmyMount(mount);
        mount.m_7332_(rider);
        if (!clear(rider, rider.m_20182_())
                || !clearTravel(mount, mount.m_20182_())) {
            rider.m_8127_();
            rider.m_146884_(previous);
            rider.getPersistentData().m_128473_(DATA_KEY);
            return false;
        }
        cancel(rider);
        if (mount.m_146895_() == rider) {
            cancel(mount);
        }
        riders(UnitService.requireServer(rider).m_7654_())
            .put(rider.m_20148_(), new TrackedRider(rider, pair.mountId()));
        CombatService.forget(rider);
        CombatService.manage(rider);
        MountSeatNetwork.publish(rider, pair);
        return true;
    }

    /**
     * Binds a rider already sitting on the mount. The size check uses > because the rider is
     * already counted, so with capacity 1 and this rider alone, size 1 passes.
     */
    public static boolean adoptExistingPair(Mob rider, Mob mount, SeatSpec seat) {
        UnitService.requireServer(rider);
        if (rider == mount || rider.m_9236_() != mount.m_9236_()
                || !sameOwner(rider, mount) || rider.m_20202_() != mount
                || mount.m_20159_() || rider.m_20160_()
                || mount.m_20197_().size() > capacity(mount)
                || mount instanceof MultiSeatVehicle
                || NativeSiegeService.isSiege(mount)) {
            return false;
        }
        MountedPair pair = new MountedPair(rider.m_20148_(),
            mount.m_20148_(), seat);
        save(rider, pair);
        prepareArmyMount(mount);
        cancel(rider);
        if (mount.m_146895_() == rider) {
            cancel(mount);
        }
        riders(UnitService.requireServer(rider).m_7654_())
            .put(rider.m_20148_(), new TrackedRider(rider, pair.mountId()));
        CombatService.forget(rider);
        CombatService.manage(rider);
        MountSeatNetwork.publish(rider, pair);
        return true;
    }

    public static void nativeBoarded(Entity passenger, Entity vehicle) {
        // Hook after a native ride: captured combat passengers and skill carries are ignored, as
        // are client levels, explicit boarding that board handles itself, riders that left again,
        // non-rideable mounts without companion-riding ownership, owner mismatches, existing
        // bindings, sieges and multi-seat vehicles.
        if (NativeCombatPassengers.captured(passenger, vehicle)
            || SkillRuntime.carries(passenger, vehicle)) {
            return;
        }
        if (!(passenger instanceof Mob rider)
                || !(vehicle instanceof Mob mount)
                || rider.m_9236_().f_46443_
                || ManagedMountPermission.explicitlyBoarding(rider, mount)
                || rider.m_20202_() != mount
                || !playerRideable(mount)
                    && !ManagedSpawnContext.ownsCompanionRiding(rider, mount)
                || !sameOwner(rider, mount)
                || binding(rider).isPresent()
                || NativeSiegeService.isSiege(mount)
                || mount instanceof MultiSeatVehicle) {
            return;
        }
        // A native horse pair on a mount not managed by templates is left to native behaviour and
        // is not adopted.
        if (nativeHorsePair(rider)
                && !NativeTemplateSettings.managed(mount)) {
            return;
        }
        adoptExistingPair(rider, mount, SeatSpec.AUTO);
    }

    /**
     * Toggles soldier autonomy on the unit's carrier, which is its m_20202_ mob or the unit
     * itself. For native horse pairs it first requires HYW control over the rider and equal HYW
     * owners, enrols the rider, and enlists a carrier that has no identity as SPECIAL with the
     * rider's owner and faction. Both must then be owned, and the rider bound or a native pair.
     */
    public static String toggleAutonomous(ServerPlayer owner, Mob unit) {
        Mob carrier = unit.m_20202_() instanceof Mob vehicle ? vehicle : unit;
        if (!available(owner) || NativeSiegeService.isSiege(carrier)
                || carrier.m_20197_().isEmpty()
            || !(carrier.m_20197_().get(0) instanceof Mob rider)) {
            return "not_mounted";
        }
        if (nativeHorsePair(rider)) {
            Optional<UUID> riderOwner = hywOwner(rider);
            Optional<UUID> carrierOwner = hywOwner(carrier);
            if (!ServerRelationHelper.hasControlOver(owner, rider)
                    || !carrierOwner.equals(riderOwner)) {
                return "not_mounted";
            }
            UnitService.enrollControllableNative(rider, owner);
            if (UnitService.readIdentity(carrier).isEmpty()) {
                // A rider without a HYW owner marks the newly enlisted carrier as a hostile
                // summon.
                if (riderOwner.isEmpty()) {
                    carrier.getPersistentData().m_128379_(
                        "hyw_recruitment_manager:hostile_summon", true);
                }
                UnitService.enlist(carrier,
                    UnitService.readIdentity(rider).orElseThrow().ownerId(),
                    UnitService.readIdentity(rider).orElseThrow().factionId(),
                    UnitCategory.SPECIAL, UnitRank.NORMAL);
            }
        }
        if (!owned(carrier, owner.m_20148_())
                || !owned(rider, owner.m_20148_())
                || binding(rider).isEmpty() && !nativeHorsePair(rider)) {
            return "not_mounted";
        }
        // The new state is the opposite of the current one, so repeated requests alternate between
        // autonomous_on and autonomous_off.
        boolean enabled = !soldierAutonomous(carrier);
        setSoldierAutonomous(carrier, enabled);
        return enabled ? "autonomous_on" : "autonomous_off";
    }

    public static void applySpawnAutonomy(Mob rider) {
        // Applies only on the server to a driver that is bound or a native pair on a non-siege
        // carrier with the same owner; either side's template extension can request autonomy at
        // spawn.
        if (rider.m_9236_().f_46443_
                || !(rider.m_20202_() instanceof Mob carrier)
                || carrier.m_146895_() != rider
                || NativeSiegeService.isSiege(carrier)
                || !sameOwner(rider, carrier)
                || binding(rider).isEmpty() && !nativeHorsePair(rider)) {
            return;
        }
        if (NativeTemplateSettings.behavior(rider).extensions()
                .spawnAutonomousCavalry()
                || NativeTemplateSettings.behavior(carrier).extensions()
                    .spawnAutonomousCavalry()) {
            setSoldierAutonomous(carrier, true);
        }
    }

    /**
     * Every passenger and the carrier lose their orders before the flag changes, so no order
     * issued under the old mode survives; then each restarts combat management with its home at
     * the carrier's current position, and clients receive the new carrier state.
     */
    private static void setSoldierAutonomous(Mob carrier, boolean enabled) {
        for (Entity passenger : carrier.m_20197_()) {
            if (passenger instanceof Mob mob) {
                cancel(mob);
            }
        }
        cancel(carrier);
        carrier.getPersistentData().m_128379_(AUTONOMOUS_KEY, enabled);
        for (Entity passenger : carrier.m_20197_()) {
            if (passenger instanceof Mob mob) {
                CombatService.forget(mob);
                CombatService.manage(mob);
                CombatService.setHome(mob, carrier.m_20182_());
            }
        }
        CombatService.forget(carrier);
        CombatService.manage(carrier);
        CombatService.setHome(carrier, carrier.m_20182_());
        CarrierStateNetwork.publish(carrier);
    }

    /**
     * Hook after a passenger leaves a vehicle. It returns early for skill carries, client levels
     * and riders still on this mount. Autonomy is cleared once the carrier is empty, even for
     * unbound riders. Only a binding that points at this mount is removed, after which rider and
     * mount lose their orders and live roster units are re-managed where they stand.
     */
    public static void passengerRemoved(Entity vehicle, Entity passenger,
            boolean wasDriver) {
        NativeCombatPassengers.released(passenger, vehicle);
        if (SkillRuntime.carries(passenger, vehicle)) {
            return;
        }
        if (!(passenger instanceof Mob rider) || !(vehicle instanceof Mob mount)
                || rider.m_9236_().f_46443_ || rider.m_20202_() == mount) {
            return;
        }
        if (mount.m_20197_().isEmpty()
                && mount.getPersistentData().m_128441_(AUTONOMOUS_KEY)) {
            mount.getPersistentData().m_128473_(AUTONOMOUS_KEY);
            CarrierStateNetwork.publish(mount);
        }
        if (!rider.getPersistentData().m_128441_(DATA_KEY)) {
            return;
        }
        // A tag without a mountId is treated as pointing at this mount, so it is still cleared.
        UUID old = rider.getPersistentData().m_128469_(DATA_KEY)
            .m_128403_("mountId")
                ? rider.getPersistentData().m_128469_(DATA_KEY).m_128342_("mountId")
                : mount.m_20148_();
        if (!old.equals(mount.m_20148_())) {
            return;
        }
        rider.getPersistentData().m_128473_(DATA_KEY);
        riders(UnitService.requireServer(rider).m_7654_()).remove(rider.m_20148_());
        MountSeatNetwork.remove(rider, old);
        if (mount.m_20197_().isEmpty()) {
            mount.getPersistentData().m_128473_(AUTONOMOUS_KEY);
            CarrierStateNetwork.publish(mount);
        }
        cancel(rider);
        // The mount is stopped and re-homed only when the leaving rider was its driver or it is
        // now empty, so a secondary seat leaving does not halt a driven mount.
        if ((wasDriver || mount.m_20197_().isEmpty())
                && mount.m_6084_() && !mount.m_213877_()) {
            cancel(mount);
            mount.m_21573_().m_26573_();
            CombatService.setHome(mount, mount.m_20182_());
            FlightAltitude.rebaseAfterRide(mount);
        }
        if (rider.m_6084_() && !rider.m_213877_()) {
            rider.m_21573_().m_26573_();
            CombatService.forget(rider);
            // Only units that have an identity and a roster entry are resolved again and
            // re-managed with home at their current position.
            if (UnitService.readIdentity(rider).isPresent()
                    && UnitRoster.get(UnitService.requireServer(rider).m_7654_())
                        .find(rider.m_20148_()).isPresent()) {
                UnitService.resolve(rider);
                CombatService.manage(rider);
                CombatService.setHome(rider, rider.m_20182_());
            }
        }
    }

    /**
     * Acts only for a bound driver whose tag names its live mount; both stop, and the mount is
     * re-homed and its flight altitude rebased. The binding tag is left for passengerRemoved to
     * handle.
     */
    public static void riderDied(Mob rider) {
        if (!(rider.m_20202_() instanceof Mob mount)
                || !rider.getPersistentData().m_128441_(DATA_KEY)
                || rider.m_9236_().f_46443_
                || mount.m_146895_() != rider
                || !mount.m_6084_() || mount.m_213877_()) {
            return;
        }
        CompoundTag tag = rider.getPersistentData().m_128469_(DATA_KEY);
        if (!tag.m_128403_("mountId")
                || !tag.m_128342_("mountId").equals(mount.m_20148_())) {
            return;
        }
        cancel(rider);
        cancel(mount);
        mount.m_21573_().m_26573_();
        CombatService.setHome(mount, mount.m_20182_());
        FlightAltitude.rebaseAfterRide(mount);
    }

    /**
     * Changing a seat needs a bound rider and a non-null spec. A non-automatic spec is first
     * checked at SeatMath.position from the mount's position and forward yaw. After m_7332_
     * repositions the rider, clearance is rechecked; on failure the previous pair and position are
     * restored.
     */
    public static String seat(ServerPlayer player, Mob rider, SeatSpec spec) {
        if (!available(player) || !owned(rider, player.m_20148_())) {
            return "not_owned";
        }
        Optional<MountedPair> pair = binding(rider);
        if (pair.isEmpty() || !(rider.m_20202_() instanceof Mob mount)) {
            return "not_mounted";
        }
        if (spec == null) {
            return "invalid_seat";
        }
        Vec3 before = rider.m_20182_();
        if (!spec.automatic()) {
            Vec3 target = SeatMath.position(mount.m_20182_(),
                CarrierFacing.forwardYaw(mount), spec);
            if (!clear(rider, target)) {
                return "unsafe_seat";
            }
        }
        MountedPair changed = new MountedPair(rider.m_20148_(),
            mount.m_20148_(), spec);
        save(rider, changed);
        mount.m_7332_(rider);
        if (!clear(rider, rider.m_20182_())) {
            save(rider, pair.get());
            rider.m_146884_(before);
            return "unsafe_seat";
        }
        cancel(rider);
        if (mount.m_146895_() == rider) {
            cancel(mount);
        }
        MountSeatNetwork.publish(rider, changed);
        return "seat_changed";
    }

    public static String dismount(ServerPlayer player, Mob rider) {
        if (!available(player) || !owned(rider, player.m_20148_())) {
            return "not_owned";
        }
        // Native riders with no binding and not on a siege leave through their own action; the
        // result depends on whether the rider is still m_20159_ afterwards.
        if (rider instanceof BaseCombatEntity nativeUnit && rider.m_20159_()
                && binding(rider).isEmpty()
                && !NativeSiegeService.isSiege(rider.m_20202_())) {
            cancel(rider);
            nativeUnit.leaveVehicleAction();
            return rider.m_20159_() ? "mount_rejected" : "dismounted";
        }
        if (!(rider.m_20202_() instanceof Mob mount)) {
            return "not_mounted";
        }
        if (NativeSiegeService.isSiege(mount)) {
            return siegeResult(NativeSiegeService.dismount(player, rider));
        }
        if (binding(rider).isEmpty()) {
            return "not_mounted";
        }
        // The pair and the driver status are taken before m_8127_, because leaving changes both
        // the tag checks and the mount's passenger list.
        Vec3 before = rider.m_20182_();
        MountedPair pair = binding(rider).orElseThrow();
        boolean wasDriver = mount.m_146895_() == rider;
        rider.m_8127_();
        // If the spot after leaving is blocked, the rider is put back on the mount through the
        // permission wrapper and its tag, tracking, seat publication and position are restored.
        if (!clear(rider, rider.m_20182_())) {
            ManagedMountPermission.spawning(rider, mount,
                () -> rider.m_7998_(mount, true));
            save(rider, pair);
            riders(player.f_8924_).put(rider.m_20148_(),
                new TrackedRider(rider, pair.mountId()));
            MountSeatNetwork.publish(rider, pair);
            rider.m_146884_(before);
            return "unsafe_dismount";
        }
        cancel(rider);
        if (wasDriver) {
            cancel(mount);
        }
        rider.getPersistentData().m_128473_(DATA_KEY);
        riders(player.f_8924_).remove(rider.m_20148_());
        CombatService.forget(rider);
        CombatService.manage(rider);
        MountSeatNetwork.remove(rider, pair.mountId());
        return "dismounted";
    }

    /**
     * Dismounts every passenger of the unit's carrier, iterating a copy because dismount changes
     * the list; the requesting player's own seat is released too, but other players stay. At least
     * one successful exit yields dismounted.
     */
    public static String leaveVehicle(ServerPlayer player, Mob unit) {
        if (!available(player) || !owned(unit, player.m_20148_())) {
            return "not_owned";
        }
        Mob carrier = unit.m_20202_() instanceof Mob vehicle ? vehicle : unit;
        if (!owned(carrier, player.m_20148_())) {
            return "not_owned";
        }
        if (carrier.m_20197_().isEmpty()) {
            return "not_mounted";
        }
        boolean changed = false;
        for (Entity passenger : List.copyOf(carrier.m_20197_())) {
            if (passenger instanceof Mob rider) {
                changed |= dismount(player, rider).equals("dismounted");
            } else if (passenger instanceof Player seated
                    && seated.m_20148_().equals(player.m_20148_())) {
                seated.m_8127_();
                changed |= !seated.m_20159_();
            }
        }
        return changed ? "dismounted" : "unsafe_dismount";
    }

    /**
     * Advances approaches, then audits tracked riders. An approach is dropped when its lease is
     * gone, the owner is unavailable, its time has passed, either entity died or changed level, or
     * an authority no longer holds; movement is cancelled only if the lease is still current.
     * Entries not yet in range stay for the next tick.
     */
    public static void tick(MinecraftServer server) {
        Map<UUID, Approach> approaches = APPROACHES.get(server);
        if (approaches != null) {
            Iterator<Approach> iterator = approaches.values().iterator();
            while (iterator.hasNext()) {
                Approach approach = iterator.next();
                boolean current = MovementService.hasLease(approach.rider,
                    approach.lease);
                if (!current || !available(approach.owner)
                        || approach.owner.m_284548_().m_46467_() > approach.expires
                        || !approach.rider.m_6084_()
                        || !approach.mount.m_6084_()
                        || approach.rider.m_9236_() != approach.owner.m_9236_()
                        || approach.mount.m_9236_() != approach.owner.m_9236_()
                        || !approach.riderAuthority.mayContinue(approach.owner, approach.rider)
                        || !approach.mountAuthority.mayContinue(approach.owner, approach.mount)) {
                    if (current) {
                        MovementService.cancelUnit(approach.rider);
                    }
                    iterator.remove();
                } else if (inBoardingRange(approach.rider, approach.mount)) {
                    // In range, boarding uses the captured authorities; a failure cancels any
                    // remaining movement, and the owner receives an unsolicited response with
                    // request id -1 before the entry is removed.
                    String result = board(approach.owner, approach.rider,
                        approach.mount, approach);
                    if (!result.equals("boarded")
                            && MovementService.hasLease(approach.rider,
                                approach.lease)) {
                        MovementService.cancelUnit(approach.rider);
                    }
                    MountNetwork.sendResponse(approach.owner,
                        new MountResponse(-1L, result.equals("boarded"),
                            result, List.of(new MountResponse.UnitResult(
                                approach.rider.m_20148_(), result))));
                    iterator.remove();
                }
            }
        }
        Map<UUID, TrackedRider> state = riders(server);
        Iterator<TrackedRider> iterator = state.values().iterator();
        while (iterator.hasNext()) {
            TrackedRider tracked = iterator.next();
            Mob rider = tracked.rider();
            // Dead or removed riders are dropped without publishing anything.
            if (!rider.m_6084_() || rider.m_213877_()) {
                iterator.remove();
                continue;
            }
            // A tracked rider whose binding no longer holds loses its orders and tag, and the
            // stored mountId lets the seat removal be published even though the tag is gone.
            if (binding(rider).isEmpty()) {
                UUID old = tracked.mountId();
                cancel(rider);
                if (rider.m_20202_() instanceof Mob mount) {
                    cancel(mount);
                }
                rider.getPersistentData().m_128473_(DATA_KEY);
                MountSeatNetwork.remove(rider, old);
                iterator.remove();
            }
        }
    }

    /**
     * Re-registers a rider that still carries a tag after loading, unless it is already tracked;
     * the mount is prepared again only while the binding still holds.
     */
    public static void restore(Mob rider) {
        if (!rider.getPersistentData().m_128441_(DATA_KEY)
                || riders(UnitService.requireServer(rider).m_7654_())
                    .containsKey(rider.m_20148_())) {
            return;
        }
        binding(rider).ifPresent(pair -> {
            Entity vehicle = rider.m_20202_();
            if (vehicle instanceof Mob mount) {
                prepareArmyMount(mount);
            }
            riders(UnitService.requireServer(rider).m_7654_())
                .put(rider.m_20148_(), new TrackedRider(rider, pair.mountId()));
            MountSeatNetwork.publish(rider, pair);
        });
    }

    public static void left(Mob rider) {
        // Forgets a rider leaving the level from both the decode cache and the tracker, without
        // touching its tag.
        PAIRS.remove(rider);
        riders(UnitService.requireServer(rider).m_7654_()).remove(rider.m_20148_());
    }

    public static void stop(MinecraftServer server) {
        RIDERS.remove(server);
        APPROACHES.remove(server);
        // Cache entries for mobs in this server's levels are removed while holding the map's lock.
        synchronized (PAIRS) {
            PAIRS.keySet().removeIf(rider -> rider.m_9236_() instanceof ServerLevel level
                && level.m_7654_() == server);
        }
    }

    /**
     * Reports bindings for the player's current selection after command redirection, skipping
     * units the player does not control.
     */
    public static List<MountedPair> status(ServerPlayer player) {
        List<MountedPair> result = new ArrayList<>();
        for (UUID id : commandIds(player, SelectionService.snapshot(player)
                .state().selected())) {
            if (player.m_284548_().m_8791_(id) instanceof Mob rider
                    && owned(rider, player.m_20148_())) {
                binding(rider).ifPresent(result::add);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Moves the driver's box so that its position sits at feet, then joins the passengers' boxes
     * shifted by the same offset.
     */
    public static AABB travelBounds(Mob driver, Vec3 feet) {
        AABB bounds = driver.m_20191_()
            .m_82383_(feet.m_82546_(driver.m_20182_()));
        if (!driver.m_20197_().isEmpty()) {
            for (Entity rider : driver.m_20197_()) {
                bounds = bounds.m_82367_(rider.m_20191_()
                    .m_82383_(feet.m_82546_(driver.m_20182_())));
            }
            // Widen to a square around the feet that covers the riders in any facing.
            double radius = Math.max(Math.max(feet.f_82479_ - bounds.f_82288_,
                    bounds.f_82291_ - feet.f_82479_),
                Math.max(feet.f_82481_ - bounds.f_82290_,
                    bounds.f_82293_ - feet.f_82481_));
            // Multiplying by the square root of 2 lets the square reach the corners in any facing:
            // a largest half-extent of 1.5 becomes about 2.12, while the vertical range is kept.
            radius *= Math.sqrt(2.0D);
            bounds = new AABB(feet.f_82479_ - radius, bounds.f_82289_,
                feet.f_82481_ - radius, feet.f_82479_ + radius,
                bounds.f_82292_, feet.f_82481_ + radius);
        }
        return bounds;
    }

    /**
     * Rejects boxes that are not finite or are too large, boxes that leave the level's m_141937_
     * to m_151558_ height range or the world border, and boxes touching any chunk column, with one
     * block of margin, that fails m_5563_. Clear only when the collision query on the adjusted box
     * finds nothing.
     */
    public static boolean clearTravel(Mob driver, Vec3 feet) {
        ServerLevel level = UnitService.requireServer(driver);
        AABB body = travelBounds(driver, feet);
        if (!bounded(body) || body.f_82289_ < level.m_141937_()
                || body.f_82292_ > level.m_151558_() || !insideBorder(level, body)) {
            return false;
        }
        for (int x = Mth.m_14107_(body.f_82288_ - 1.0D) >> 4;
                x <= Mth.m_14107_(body.f_82291_ + 1.0D) >> 4; ++x) {
            for (int z = Mth.m_14107_(body.f_82290_ - 1.0D) >> 4;
                    z <= Mth.m_14107_(body.f_82293_ + 1.0D) >> 4; ++z) {
                if (!level.m_7726_().m_5563_(x, z)) {
                    return false;
                }
            }
        }
        return !level.m_186434_(driver, body.m_82406_(1.0E-5D)).iterator().hasNext();
    }

    /**
     * Same test as clearTravel for a single mob's own box moved to position.
     */
    private static boolean clear(Mob mob, Vec3 position) {
        ServerLevel level = UnitService.requireServer(mob);
        AABB box = mob.m_20191_().m_82383_(position.m_82546_(mob.m_20182_()));
        if (!bounded(box) || box.f_82289_ < level.m_141937_()
                || box.f_82292_ > level.m_151558_() || !insideBorder(level, box)) {
            return false;
        }
        // The arithmetic shift by 4 is floor division by 16, which also works for negatives: a min
        // x of 31.5 gives floor(30.5)=30, then 1, and a min x of -1 gives floor(-2)=-2, then -1.
        int minimumX = Mth.m_14107_(box.f_82288_ - 1.0D) >> 4;
        int maximumX = Mth.m_14107_(box.f_82291_ + 1.0D) >> 4;
        int minimumZ = Mth.m_14107_(box.f_82290_ - 1.0D) >> 4;
        int maximumZ = Mth.m_14107_(box.f_82293_ + 1.0D) >> 4;
        for (int x = minimumX; x <= maximumX; ++x) {
            for (int z = minimumZ; z <= maximumZ; ++z) {
                if (!level.m_7726_().m_5563_(x, z)) {
                    return false;
                }
            }
        }
        return !level.m_186434_(mob, box.m_82406_(1.0E-5D)).iterator().hasNext();
    }

    /**
     * Clears combat orders and own movement; native movement is stopped only for a live entity
     * that is still the instance its level returns for its UUID.
     */
    private static void cancel(Mob mob) {
        CombatService.cancelOrders(mob);
        MovementService.cancelOwnUnit(mob);
        if (mob instanceof BaseCombatEntity nativeUnit
                && mob.m_6084_() && UnitService.requireServer(mob).m_8791_(mob.m_20148_()) == mob) {
            NativeMovementAdapter.stop(List.of(nativeUnit));
        }
    }

    /**
     * Writes the encoded tag and refreshes the cache from the stored tag, so the next binding call
     * is a cache hit.
     */
    private static void save(Mob rider, MountedPair pair) {
        CompoundTag tag = MountedPairCodec.encode(pair);
        rider.getPersistentData().m_128365_(DATA_KEY, tag);
        PAIRS.put(rider, new DecodedPair(tag.m_6426_(), pair));
    }

    private static boolean insideBorder(ServerLevel level, AABB box) {
        WorldBorder border = level.m_6857_();
        // The box's x and z bounds must all lie within the border's four limits; touching a limit
        // is allowed.
        return box.f_82288_ >= border.m_61955_() && box.f_82291_ <= border.m_61957_()
            && box.f_82290_ >= border.m_61956_()
            && box.f_82293_ <= border.m_61958_();
    }

    /**
     * Every coordinate must be finite and each of the three box sizes at most 64, so a box 65 wide
     * is refused outright.
     */
    private static boolean bounded(AABB box) {
        return Double.isFinite(box.f_82288_) && Double.isFinite(box.f_82289_)
            && Double.isFinite(box.f_82290_) && Double.isFinite(box.f_82291_)
            && Double.isFinite(box.f_82292_) && Double.isFinite(box.f_82293_)
            && box.m_82362_() <= 64.0D && box.m_82376_() <= 64.0D
            && box.m_82385_() <= 64.0D;
    }

    /**
     * Both mobs need validated identities in the same level. A hostile carrier with a hostile
     * rider matches whatever their owners; otherwise the rider's owner must equal the mount's
     * identity owner and both HYW owners. Identity errors give false.
     */
    private static boolean sameOwner(Mob rider, Mob mount) {
        try {
            UnitIdentity riderIdentity = UnitService.validatedIdentity(rider).orElse(null);
            UnitIdentity mountIdentity = UnitService.validatedIdentity(mount).orElse(null);
            if (riderIdentity == null || mountIdentity == null || rider.m_9236_() != mount.m_9236_()) {
                return false;
            }
            boolean hostileCarrier = SummonAlignment.hostile(mount);
            if (hostileCarrier && SummonAlignment.hostile(rider)) {
                return true;
            }
            UUID owner = riderIdentity.ownerId();
            return owner.equals(mountIdentity.ownerId())
                && hywOwner(rider).filter(owner::equals).isPresent()
                && hywOwner(mount).filter(owner::equals).isPresent();
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return false;
        }
    }

    private static Optional<UUID> hywOwner(Mob entity) {
        return HywEntityBridge.inspect(entity).ownerUUID();
    }

    /**
     * Fallback for a native rider that does not yet resolve as an army unit: the mount must
     * resolve, and then a hostile mount needs a rider with no m_21805_ owner, while any other
     * mount must be owned by that owner.
     */
    public static boolean sameArmy(Mob rider, Mob mount) {
        if (sameOwner(rider, mount)) {
            return true;
        }
        try {
            if (!(rider instanceof BaseCombatEntity nativeUnit)
                    || rider.m_9236_() != mount.m_9236_()
                    || UnitService.resolve(rider).isPresent()) {
                return false;
            }
            ArmyUnit carrier = UnitService.resolve(mount).orElse(null);
            if (carrier == null) {
                return false;
            }
            UUID owner = nativeUnit.m_21805_();
            return SummonAlignment.hostile(mount)
                ? owner == null
                : owner != null && carrier.isOwnedBy(owner);
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return false;
        }
    }

    /**
     * Control is decided by the resolved unit's canControl; identity errors give false rather than
     * propagating.
     */
    private static boolean owned(Mob mob, UUID owner) {
        try {
            return UnitService.resolve(mob)
                .filter(unit -> unit.canControl(owner)).isPresent();
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return false;
        }
    }

    private static boolean available(ServerPlayer player) {
        // Alive, not removed and not m_5833_, and either a FakePlayer or the exact instance the
        // player list returns for this UUID.
        return player.m_6084_() && !player.m_213877_() && !player.m_5833_()
            && (player instanceof FakePlayer || player.f_8924_.m_6846_()
                .m_11259_(player.m_20148_()) == player);
    }

    /**
     * Asserts the server thread before creating or returning the server's rider map.
     */
    private static Map<UUID, TrackedRider> riders(MinecraftServer server) {
        HywCompatibility.requireServerThread(server);
        return RIDERS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
    }

    private static double square(double number) { return number * number; }

    /**
     * Early rejections carry no per-unit results.
     */
    private static MountResponse rejected(MountRequest request, String reason) {
        return new MountResponse(request.requestId(), false, reason, List.of());
    }

    private static String siegeResult(String result) { return result; }

    /**
     * The lease is an opaque token that MovementService.hasLease checks against the rider's
     * current movement; expires is measured on the level's m_46467_ scale.
     */
    private record Approach(ServerPlayer owner, Mob rider, Mob mount,
            Object lease, long expires, AcceptedCommand riderAuthority,
            AcceptedCommand mountAuthority) {
    }

    /**
     * Keeps the mount UUID from the time of tracking, so cleanup can name it after the rider's tag
     * has changed or vanished.
     */
    private record TrackedRider(Mob rider, UUID mountId) {
    }

    /**
     * The snapshot is the stored tag that binding compares against to decide whether the cached
     * pair is still valid.
     */
    private record DecodedPair(CompoundTag snapshot, MountedPair pair) {
    }
}
