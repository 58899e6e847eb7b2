/*
 * Validates and carries out player commands that load units into siege vehicles, take them out and
 * toggle siege mode, and returns a short status string such as "boarded" or "not_owned" for each
 * outcome. Every command first passes validate, which checks the player, the level, control over
 * both entities and the selection range, before any vehicle-specific rule runs. Custom transports
 * are handed to CustomSiegeTransport, while native multi-seat vehicles are handled here.
 * Engineer-operated vehicles share state through the ENGINEER_KEY entry in a mob's persistent
 * data: it holds the UUID of the vehicle the mob may operate, is written on boarding, and is
 * cleared on failure, dismount and unload. The remaining predicates answer seat and boarding
 * checks, deciding from unit and army data on the server.
 */
package com.garmera.hywrecruitmentmanager.mounts.siege;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.adapter.NativeMovementAdapter;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.unit.AcceptedCommand;
import com.garmera.hywrecruitmentmanager.unit.ArmyUnit;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.CrewOperatedSiegeWeapon;
import ydmsama.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.SiegeMode;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import ydmsama.hundred_years_war.main.entity.utils.SiegeEngineer;

/**
 * Boarding, dismounting and operator checks for HYW siege vehicles and
 * custom siege transports.
 */
public final class NativeSiegeService {
    /**
     * Persistent-data key whose value is the UUID of the engineer-operated vehicle this mob has
     * been cleared to crew; authorizedEngineer accepts the mark only when the stored UUID equals
     * that vehicle's UUID.
     */
    public static final String ENGINEER_KEY =
            "hyw_recruitment_manager:engineer_vehicle";

    private NativeSiegeService() {
    }

    /**
     * Custom transports count on their own; a native vehicle must be both a MultiSeatVehicle and a
     * CrewOperatedSiegeWeapon, because && binds tighter than || here.
     */
    public static boolean isSiege(Entity vehicle) {
        return CustomSiegeTransport.supports(vehicle)
                || vehicle instanceof MultiSeatVehicle
                && vehicle instanceof CrewOperatedSiegeWeapon;
    }

    public static boolean isPassenger(Mob mob) {
        return isSiege(mob.m_20202_());
    }

    /** Custom transports always let passengers fight; native sieges only
     * from ranged seats whose passenger AI stays enabled. */
    public static boolean canPassengerFight(Mob mob) {
        // Hidden passengers are refused before any vehicle check, so this holds even on custom
        // transports.
        if (MountService.hiddenPassenger(mob)) {
            return false;
        }
        if (CustomSiegeTransport.supports(mob.m_20202_())) {
            return true;
        }
        Entity vehicle = mob.m_20202_();
        // The pattern binding supplies the seat API; a MultiSeatVehicle that is not also a crew
        // weapon is still rejected by isSiege.
        if (!(vehicle instanceof MultiSeatVehicle seats) || !isSiege(vehicle)) {
            return false;
        }
        // A mob riding the vehicle without an assigned seat gets an empty Optional and falls to
        // orElse(false).
        return seats.getSeatForEntity(mob)
                .map(seat -> seat.getType() == MultiSeatVehicle.SeatType.RANGED
                        && !seats.shouldDisablePassengerAi(mob, seat))
                .orElse(false);
    }

    /** Ranged if the entity is a ranged attacker or its unit category is ranged. */
    public static boolean rangedPassenger(Entity mob) {
        if (mob instanceof RangedAttackMob) {
            return true;
        }
        if (!(mob instanceof Mob actual)) {
            return false;
        }
        // When f_46443_ is set (client side), the category comes from ClientSelection; otherwise
        // it is read from the stored unit identity. A mob without an identity falls back to
        // GENERIC, which is not ranged.
        UnitCategory category = actual.m_9236_().f_46443_
                ? ClientSelection.category(actual)
                : UnitService.readIdentity(actual).map(UnitIdentity::category)
                        .orElse(UnitCategory.GENERIC);
        return category == UnitCategory.RANGED_INFANTRY
                || category == UnitCategory.RANGED_CAVALRY;
    }

    /** Clears the orders of a unit set down from a siege vehicle and makes
     * its current position its new home. */
    public static void unloaded(Entity passengerEntity) {
        // Returns early unless the passenger is a live server mob that is no longer riding, is not
        // removed, is still the instance the level resolves for its UUID, and carries the unit
        // tag. This keeps a stale reference from being given a new home.
        if (!(passengerEntity instanceof Mob passenger)
                || !(passenger.m_9236_() instanceof ServerLevel level)
                || passenger.m_20159_() || !passenger.m_6084_()
                || passenger.m_213877_() || level.m_8791_(passenger.m_20148_()) != passenger
                || !passenger.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) {
            return;
        }
        // Orders, the engineer mark and the current path are all cleared before the home is set,
        // so no earlier target carries over past the unload spot.
        MovementService.cancelUnit(passenger);
        CombatService.cancelOrders(passenger);
        passenger.getPersistentData().m_128473_(ENGINEER_KEY);
        passenger.m_21573_().m_26573_();
        // Native combat entities are also stopped through NativeMovementAdapter, on top of the
        // navigation stop above.
        if (passenger instanceof BaseCombatEntity nativeRider) {
            NativeMovementAdapter.stop(List.of(nativeRider));
        }
        // The current position becomes the home before manage runs, so management starts from the
        // unload point.
        CombatService.setHome(passenger, passenger.m_20182_());
        CombatService.manage(passenger);
    }

    /**
     * Boarding without carried authority, so validate falls back to canControl for both mobs.
     */
    public static String board(ServerPlayer player, Mob passenger, Mob vehicle) {
        return continueBoard(player, passenger, vehicle, null, null);
    }

    /** A non-null authority replaces the direct ownership check for its entity. */
    public static String continueBoard(ServerPlayer player, Mob passenger, Mob vehicle,
            AcceptedCommand passengerAuthority, AcceptedCommand vehicleAuthority) {
        // The check order decides which status a caller sees: permission and range first, then
        // vehicle type, mount state and boarding range, and only then the seat logic.
        String invalid = validate(player, passenger, vehicle,
                passengerAuthority, vehicleAuthority);
        if (invalid != null) {
            return invalid;
        }
        if (!isSiege(vehicle)) {
            return "unsupported_vehicle";
        }
        // Rejects boarding a mob onto itself, a passenger that already carries riders or rides
        // something, and a vehicle that is itself riding.
        if (passenger == vehicle || passenger.m_20160_() || passenger.m_20159_()
                || vehicle.m_20159_()) {
            return "already_mounted";
        }
        if (!MountService.inBoardingRange(passenger, vehicle)) {
            return "too_far";
        }
        if (CustomSiegeTransport.supports(vehicle)) {
            return CustomSiegeTransport.board(passenger, vehicle);
        }
        // Only a non-native mob boarding an engineer-operated vehicle needs the worker check and
        // the ENGINEER_KEY mark; a SiegeEngineer skips both.
        boolean genericEngineer = vehicle instanceof EngineerOperatedSiegeEntity
                && !(passenger instanceof SiegeEngineer);
        if (genericEngineer && !operatorCapable(passenger)) {
            return "requires_worker";
        }
        MultiSeatVehicle seats = (MultiSeatVehicle) vehicle;
        // Capacity is checked before any data is written, so returning here needs no cleanup.
        if (seats.getPassengerCount() >= seats.getMaxPassengers()) {
            return "seat_full";
        }
        if (genericEngineer) {
            // Marked before mounting so the seat checks during mounting accept it.
            passenger.getPersistentData().m_128362_(ENGINEER_KEY, vehicle.m_20148_());
        }
        // The finally block reads mounted: any exit while it is false releases the seat and, for
        // generic engineers, removes the mark. A failed attempt therefore leaves no reserved seat
        // and no stale key.
        boolean mounted = false;
        try {
            if (!seats.canEntityMount(passenger)) {
                return "seat_full";
            }
            mounted = passenger.m_20329_(vehicle);
            // A mount that succeeds without giving the passenger a seat is undone. Example:
            // m_20329_ returns true but getSeatForEntity is empty, so the passenger is dismounted,
            // mounted is reset to false, and finally releases the seat and the mark.
            if (!mounted || seats.getSeatForEntity(passenger).isEmpty()) {
                if (mounted) {
                    passenger.m_8127_();
                }
                mounted = false;
                return "mount_failed";
            }
            // Once the passenger is seated, its own unit orders, target and path are cleared so
            // that no earlier order carries over into the ride.
            MovementService.cancelOwnUnit(passenger);
            CombatService.cancelOrders(passenger);
            passenger.m_6710_(null);
            passenger.m_21573_().m_26573_();
            if (passenger instanceof BaseCombatEntity nativeRider) {
                NativeMovementAdapter.stop(List.of(nativeRider));
            }
            return "boarded";
        } finally {
            if (!mounted) {
                seats.releaseSeat(passenger);
                if (genericEngineer) {
                    passenger.getPersistentData().m_128473_(ENGINEER_KEY);
                }
            }
        }
    }

    /**
     * The vehicle is read from the passenger itself, so a mob not riding a siege reports
     * not_mounted before any permission check.
     */
    public static String dismount(ServerPlayer player, Mob passenger) {
        Entity vehicle = passenger.m_20202_();
        if (!(vehicle instanceof Mob actual) || !isSiege(actual)) {
            return "not_mounted";
        }
        String invalid = validate(player, passenger, actual);
        if (invalid != null) {
            return invalid;
        }
        // Custom transports get the transport's own position as the disembark point and may
        // refuse; a refusal is reported as unsafe_seat.
        if (CustomSiegeTransport.supports(actual)) {
            return CustomSiegeTransport.disembark(actual, passenger, actual.m_20182_())
                    ? "dismounted" : "unsafe_seat";
        }
        // Clearing ENGINEER_KEY here means the mob can operate that vehicle again only through
        // commandedNativeEngineer or a new boarding.
        passenger.m_8127_();
        ((MultiSeatVehicle) actual).releaseSeat(passenger);
        passenger.getPersistentData().m_128473_(ENGINEER_KEY);
        MovementService.cancelUnit(passenger);
        CombatService.cancelOrders(passenger);
        return "dismounted";
    }

    public static String mode(ServerPlayer player, Mob vehicle, boolean active) {
        // The vehicle is validated as both passenger and vehicle, so the player needs control over
        // that one entity only.
        String invalid = validate(player, vehicle, vehicle);
        if (invalid != null) {
            return invalid;
        }
        if (!isSiege(vehicle) || !(vehicle instanceof SiegeMode mode)) {
            return "unsupported_siege_mode";
        }
        // Only enabling needs an operational crew; past this point, disabling is always allowed.
        if (active && !((CrewOperatedSiegeWeapon) vehicle).hasOperationalCrew()) {
            return "crew_required";
        }
        // Pending movement and orders are dropped before the mode flips.
        MovementService.cancelUnit(vehicle);
        CombatService.cancelOrders(vehicle);
        if (vehicle instanceof BaseCombatEntity nativeSiege) {
            NativeMovementAdapter.stop(List.of(nativeSiege));
        }
        mode.setSiegeModeEnabled(active);
        return "siege_mode_changed";
    }

    /** Server-side check whether a mob may operate an engineer-operated siege
     * entity: it must be marked for this vehicle or be a commanded native
     * engineer, and both must be units of the same army. */
    public static boolean authorizedEngineer(Entity vehicle, Entity candidate) {
        // Client-side calls and cross-level pairs are refused early, and operatorCapable is
        // required up front so that neither the mark nor the follow rule can admit a mob that may
        // not operate.
        if (!(vehicle instanceof EngineerOperatedSiegeEntity)
                || !(candidate instanceof Mob engineer)
                || !(vehicle.m_9236_() instanceof ServerLevel)
                || candidate.m_9236_() != vehicle.m_9236_()
                || !operatorCapable(engineer)) {
            return false;
        }
        // A stored ENGINEER_KEY UUID that matches this vehicle is enough; otherwise the mob must
        // satisfy commandedNativeEngineer.
        boolean commandedNative = engineer.getPersistentData()
                .m_128403_(ENGINEER_KEY)
                && engineer.getPersistentData().m_128342_(ENGINEER_KEY)
                        .equals(vehicle.m_20148_());
        if (!commandedNative && !commandedNativeEngineer(vehicle, engineer)) {
            return false;
        }
        try {
            if (!commandedNative && engineer instanceof BaseCombatEntity
                    && vehicle instanceof Mob vehicleMob) {
                // An unmarked native engineer following the vehicle is enrolled as a unit.
                UnitService.enrollFollowingNative(engineer, vehicleMob);
            }
            // Both entities must resolve to units; an IllegalArgumentException or
            // IllegalStateException raised while resolving or enrolling is turned into a refusal
            // by the catch.
            ArmyUnit vehicleUnit = UnitService.resolve(vehicle).orElse(null);
            ArmyUnit engineerUnit = UnitService.resolve(engineer).orElse(null);
            return vehicleUnit != null && engineerUnit != null
                    && vehicle instanceof Mob mob
                    && MountService.sameArmy(engineer, mob);
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return false;
        }
    }

    /** A native worker that follows this vehicle with no queued goals, can run
     * crew logic and belongs to the vehicle's army. */
    public static boolean commandedNativeEngineer(Entity vehicle, Entity candidate) {
        // Every condition must hold, so a single queued goal, or following any entity other than
        // this vehicle, disqualifies the worker.
        return candidate instanceof BaseCombatEntity nativeRider
                && vehicle instanceof Mob mob
                && nativeRider.getActiveFollowTargetEntity() == vehicle
                && nativeRider.getGoalQueue().isEmpty()
                && nativeRider.canExecuteCrewDependentLogic()
                && operatorCapable(nativeRider)
                && MountService.sameArmy(nativeRider, mob);
    }

    /** Marks an authorized engineer that is now riding the vehicle. */
    public static void mountedNativeEngineer(Entity vehicle, Entity candidate) {
        // SiegeEngineers are skipped because they need no mark; other mobs are marked only if they
        // already ride this vehicle and pass authorizedEngineer, whose enrolment side effect
        // applies here too.
        if (candidate instanceof Mob engineer
                && !(candidate instanceof SiegeEngineer)
                && candidate.m_20202_() == vehicle
                && authorizedEngineer(vehicle, candidate)) {
            engineer.getPersistentData().m_128362_(ENGINEER_KEY, vehicle.m_20148_());
        }
    }

    public static boolean engineerSeatAllowed(Entity vehicle, Entity candidate) {
        // Clients only predict from the template; the server decides through
        // authorizedEngineer.
        return vehicle.m_9236_().f_46443_
                ? candidate instanceof Mob engineer
                        && (!(candidate instanceof BaseCombatEntity)
                                || NativeTemplateSettings.siegeOperator(engineer))
                        && candidate.m_20202_() == vehicle
                : authorizedEngineer(vehicle, candidate);
    }

    /**
     * A mob qualifies in one of three ways: it is a SiegeEngineer, it has the siegeOperator
     * template flag, or it is a non-native mob whose resolved unit has the WORKER category. A
     * native combat entity without the flag never qualifies.
     */
    public static boolean operatorCapable(Mob candidate) {
        return candidate instanceof SiegeEngineer
                || NativeTemplateSettings.siegeOperator(candidate)
                || !(candidate instanceof BaseCombatEntity)
                && UnitService.resolve(candidate)
                        .filter(unit -> unit.identity().category()
                                == UnitCategory.WORKER).isPresent();
    }

    /**
     * Returns the first passenger, in m_20197_ order, that passes engineerSeatAllowed and holds a
     * seat, or null if none does. The vehicle must be a MultiSeatVehicle, or the cast throws
     * ClassCastException.
     */
    public static Mob genericOperator(Entity vehicle) {
        for (Entity passenger : vehicle.m_20197_()) {
            if (passenger instanceof Mob engineer
                    && engineerSeatAllowed(vehicle, engineer)
                    && ((MultiSeatVehicle) vehicle).getSeatForEntity(passenger)
                            .isPresent()) {
                return engineer;
            }
        }
        return null;
    }

    /** On the server, a unit vehicle only takes its owner or mobs of its army. */
    public static boolean boardingAllowed(Entity vehicle, Entity candidate) {
        // On the client, for non-mob vehicles and for vehicles without the unit tag, this check
        // imposes no restriction.
        if (vehicle.m_9236_().f_46443_
                || !(vehicle instanceof Mob vehicleMob)
                || !vehicleMob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) {
            return true;
        }
        try {
            ArmyUnit vehicleUnit = UnitService.resolve(vehicleMob).orElse(null);
            // A tagged vehicle whose unit cannot be resolved admits nobody.
            if (vehicleUnit == null) {
                return false;
            }
            UUID owner = vehicleUnit.identity().ownerId();
            // A player may board only if its UUID equals the unit's owner id.
            if (candidate instanceof Player player) {
                return vehicleUnit.isOwnedBy(owner) && player.m_20148_().equals(owner);
            }
            if (!(candidate instanceof Mob passengerMob)) {
                return false;
            }
            // A native mob of the same army is enrolled first so that the resolve below can find
            // it as a unit.
            if (passengerMob instanceof BaseCombatEntity
                    && MountService.sameArmy(passengerMob, vehicleMob)) {
                UnitService.enrollFollowingNative(passengerMob, vehicleMob);
            }
            return UnitService.resolve(passengerMob).isPresent()
                    && MountService.sameArmy(passengerMob, vehicleMob);
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return false;
        }
    }

    private static String validate(ServerPlayer player, Mob passenger, Mob vehicle) {
        return validate(player, passenger, vehicle, null, null);
    }

    private static String validate(ServerPlayer player, Mob passenger, Mob vehicle,
            AcceptedCommand passengerAuthority, AcceptedCommand vehicleAuthority) {
        // The player's own state is checked first, then that both mobs are in the player's level.
        if (!player.m_6084_() || player.m_5833_()) {
            return "unavailable";
        }
        if (passenger.m_9236_() != player.m_284548_() || vehicle.m_9236_() != player.m_284548_()) {
            return "wrong_dimension";
        }
        try {
            ArmyUnit unit = UnitService.resolve(passenger).orElse(null);
            ArmyUnit vehicleUnit = UnitService.resolve(vehicle).orElse(null);
            // A carried AcceptedCommand replaces canControl for its own entity only, and each side
            // is checked separately. Example: with passengerAuthority set and vehicleAuthority
            // null, the passenger goes through mayContinue while the vehicle still needs
            // canControl.
            if (unit == null || vehicleUnit == null
                    || (passengerAuthority == null
                    ? !unit.canControl(player.m_20148_())
                    : !passengerAuthority.mayContinue(player, passenger))
                    || (vehicleAuthority == null
                    ? !vehicleUnit.canControl(player.m_20148_())
                    : !vehicleAuthority.mayContinue(player, vehicle))) {
                return "not_owned";
            }
            // The limit is squared before the comparison, so m_20280_ is compared as a squared
            // distance. With a limit of 32, either mob beyond 32 blocks (1024 squared) is out of
            // range.
            double limit = HyrmConfig.SELECTION_RANGE.get();
            if (passenger.m_20280_(player) > limit * limit
                    || vehicle.m_20280_(player) > limit * limit) {
                return "out_of_range";
            }
            // Null means the command may proceed; callers return any non-null value as the status.
            return null;
        } catch (IllegalArgumentException | IllegalStateException invalidCommand) {
            return "unavailable";
        }
    }
}
