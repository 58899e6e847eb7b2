/*
 * Holds per-mob rider-control state for multi-seat carriers in weak synchronized maps, so entries
 * drop with the mob. The maps track which player switched a mob to autonomous (AI-driven) mode,
 * buffered jump input and the time of the last jump. toggle and jumpInput take a mount id and pass
 * through authorized before changing anything. Two thread-locals coordinate nested queries:
 * CONTROLLER_DEPTH marks enterController scopes, and RESOLVING_CONTROLLER makes
 * nativeControllerMode answer 0 while passengers are being resolved. riddenFacing steers the mob
 * from the player's view and then runs tickRidden to fire a buffered jump. driverChanged clears
 * this state and, on the server, resets a registered unit's orders and home.
 */
package com.garmera.hywrecruitmentmanager.mounts;

import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mixin.ManagedJumpAccess;
import com.garmera.hywrecruitmentmanager.mounts.network.CarrierStateNetwork;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class PlayerMountControl {
    /**
     * The stored UUID is the player who enabled autonomy. It is only honoured while that player is
     * still the first passenger.
     */
    private static final Map<Mob, UUID> AUTONOMOUS = Collections.synchronizedMap(new WeakHashMap<>());
    private record Jump(UUID player, long time, boolean held) {}
    private static final Map<Mob, Jump> JUMPS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Mob, Long> LAST_JUMP = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ThreadLocal<Integer> CONTROLLER_DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Boolean> RESOLVING_CONTROLLER = ThreadLocal.withInitial(() -> false);
    private PlayerMountControl() {}

    public static Player manualDriver(Object entity) {
        if (entity instanceof Mob mob && MountService.multipleSeats(mob)
                && !CustomSiegeTransport.supports(mob) && !autonomous(mob)) {
            // Running inside actualPassengers makes any nativeControllerMode call triggered by the
            // passenger lookup answer 0, which means native behavior.
            return actualPassengers(() -> mob.m_146895_() instanceof Player player ? player : null);
        }
        return null;
    }

    public static boolean ownsManualRide(Object entity, Player player) {
        return player != null && manualDriver(entity) == player;
    }

    public static boolean unlimitedNativeRide(Object entity) {
        return entity instanceof Mob mob && mob.m_6084_() && !mob.m_213877_()
                && MountService.multipleSeats(mob)
                && NativeTemplateSettings.behavior(mob).tameMode() != EntityBehavior.TameMode.UNTAMED
                && actualPassengers(() -> !mob.m_20197_().isEmpty());
    }

    public static Vec3 riddenInput(Object entity, Player player, Vec3 unused) {
        // The first input is halved to give x. The second gives z unchanged when forward and
        // quartered when negative: -1 becomes -0.25, while 0.8 stays 0.8. y is always 0 and the
        // passed vector is ignored.
        return new Vec3(player.f_20900_ * .5D, 0,
                player.f_20902_ < 0 ? player.f_20902_ * .25D : player.f_20902_);
    }

    public static float riddenSpeed(Object entity, Player player) {
        Mob mob = (Mob) entity;
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        // A missing speed attribute gives 0, and a negative value is clamped to 0.
        return speed == null ? 0 : (float) Math.max(0, speed.m_22135_());
    }

    public static void riddenFacing(Object entity, Player player, Vec3 input) {
        Mob mob = (Mob) entity;
        // The carrier turns with the rider's view.
        mob.m_146922_(player.m_146908_());
        mob.f_19859_ = mob.m_146908_();
        // The mob's pitch is half the player's.
        mob.m_146926_(player.m_146909_() * .5f);
        mob.f_20883_ = mob.f_20885_ = mob.m_146908_();
        mob.m_274367_(1f);
        tickRidden(mob, player);
    }

    public static void emptyVehicle(Mob mob) {
        AUTONOMOUS.remove(mob);
    }

    public static boolean autonomous(Mob mob) {
        return actualPassengers(() -> autonomousWithPassengers(mob));
    }

    public static <T> T actualPassengers(Supplier<T> query) {
        boolean previous = RESOLVING_CONTROLLER.get();
        RESOLVING_CONTROLLER.set(true);
        // The previous value is restored rather than false, so a nested call leaves an outer
        // scope's flag set.
        try { return query.get(); } finally { RESOLVING_CONTROLLER.set(previous); }
    }

    private static boolean autonomousWithPassengers(Mob mob) {
        UUID player = AUTONOMOUS.get(mob);
        if (player == null) return false;
        if (mob.m_6084_() && !mob.m_20197_().isEmpty()
                && mob.m_20197_().get(0) instanceof Player rider
                && rider.m_20148_().equals(player)) return true;
        // A stale entry (dead mob, no passengers, or a different first passenger) is dropped, so
        // autonomy does not carry over to the next rider.
        AUTONOMOUS.remove(mob);
        return false;
    }

    public static boolean nativeControllerQuery(Mob mob) { return nativeControllerMode(mob) == 1; }

    /** Enters a thread-local controller scope and returns the previous depth. */
    public static int enterController() {
        int depth = CONTROLLER_DEPTH.get();
        CONTROLLER_DEPTH.set(depth + 1);
        return depth;
    }

    public static void leaveController(int previous) {
        // Depth is reset to the saved value rather than decremented. Callers must pass back what
        // enterController returned, innermost scope first.
        CONTROLLER_DEPTH.set(previous);
    }

    /** 1 suppresses input and lets AI drive; 2 leaves the real player in charge. 0 uses native behavior. */
    public static int nativeControllerMode(Mob mob) {
        // The flag is false on entry past this check, so setting it back to false in finally
        // restores it.
        if (CONTROLLER_DEPTH.get() == 0 || RESOLVING_CONTROLLER.get()) return 0;
        RESOLVING_CONTROLLER.set(true);
        try {
            // Siege transports, soldier-autonomous mobs and player-toggled mobs all give mode 1.
            // The containsKey test skips the autonomy lookup for mobs that were never toggled.
            if (CustomSiegeTransport.supports(mob) || MountService.soldierAutonomous(mob)
                    || AUTONOMOUS.containsKey(mob) && autonomous(mob)) return 1;
            return MountService.multipleSeats(mob) ? 2 : 0;
        } finally { RESOLVING_CONTROLLER.set(false); }
    }

    public static void driverChanged(Mob mob, Entity previous) {
        // When SkillRuntime reports the previous entity as carried by this mob, the change is
        // ignored and no state is reset.
        if (SkillRuntime.carries(previous, mob)) return;
        emptyVehicle(mob); JUMPS.remove(mob); LAST_JUMP.remove(mob);
        if (previous instanceof Player player) FlyingMountControl.forget(player);
        // Only registered multi-seat carriers on the server are reset here.
        if (mob.m_9236_().f_46443_ || !mob.m_6084_() || !MountService.multipleSeats(mob)) return;
        if (!registeredDriver(mob)) return;
        Entity promoted = mob.m_146895_();
        // If the new first passenger is not a mob (a player or nobody), the persistent
        // autonomous-carrier tag is removed.
        if (!(promoted instanceof Mob)) {
            mob.getPersistentData().m_128473_("hyw_recruitment_manager:autonomous_army_carrier");
        }
        // Orders, navigation and combat memory are cleared before the mob is handed back to
        // CombatService management.
        MovementService.cancelOwnUnit(mob); mob.m_21573_().m_26573_(); CombatService.forget(mob);
        CombatService.manage(mob);
        // The vehicle's current position becomes its new home.
        CombatService.setHome(mob, mob.m_20182_());
        if (promoted instanceof Mob rider && registeredDriver(rider)) {
            // The new mob driver is reset too and homed at the carrier's position.
            MovementService.cancelOwnUnit(rider); CombatService.forget(rider);
            CombatService.manage(rider); CombatService.setHome(rider, mob.m_20182_());
        }
        CarrierStateNetwork.publish(mob);
    }

    private static boolean registeredDriver(Mob mob) {
        // A driver counts as registered only if it is not removed and the server level's UUID
        // lookup returns this very instance. The roster entry for its UUID must also equal the
        // identity stored on the mob.
        if (mob.m_213877_() || !(mob.m_9236_() instanceof ServerLevel level)
                || level.m_8791_(mob.m_20148_()) != mob) return false;
        Optional<UnitIdentity> identity = UnitService.readIdentity(mob);
        return identity.isPresent() && UnitRoster.get(level.m_7654_()).find(mob.m_20148_()).equals(identity);
    }

    private static Mob authorized(Player player, int mountId) {
        // The player must be the mob's m_146895_ passenger and the id must match. The mob must
        // also be live, not removed and player-rideable, and custom siege transports are refused.
        if (!(player.m_20202_() instanceof Mob mob) || mob.m_19879_() != mountId
                || !mob.m_6084_() || mob.m_213877_() || mob.m_146895_() != player
                || !MountService.playerRideable(mob)) return null;
        if (CustomSiegeTransport.supports(mob)) return null;
        // Only the server checks that the player may control the unit.
        if (!player.m_9236_().f_46443_ && (!(player instanceof ServerPlayer)
                || UnitService.resolve(mob).filter(unit -> unit.canControl(player.m_20148_())).isEmpty()))
            return null;
        return mob;
    }

    public static boolean toggle(Player player, int mountId) {
        Mob mob = authorized(player, mountId);
        if (mob == null) return false;
        // The toggle flips autonomy. Clearing JUMPS stops a buffered jump from firing after the
        // switch.
        if (autonomous(mob)) AUTONOMOUS.remove(mob); else AUTONOMOUS.put(mob, player.m_20148_());
        JUMPS.remove(mob);
        // The server also cancels movement and combat orders and homes the mob where it stands.
        if (!mob.m_9236_().f_46443_) {
            MovementService.cancelUnit(mob); CombatService.cancelOrders(mob);
            CombatService.setHome(mob, mob.m_20182_());
        }
        return true;
    }

    public static void accept(Mob mob, Player player, boolean accepted) {
        // Autonomy is recorded only when the player is the mob's m_146895_ passenger. Every other
        // call, including an accepted one from another player, clears it.
        if (accepted && mob.m_146895_() == player) AUTONOMOUS.put(mob, player.m_20148_());
        else AUTONOMOUS.remove(mob);
    }

    public static void jumpInput(Player player, int mountId, boolean held) {
        Mob mob = authorized(player, mountId);
        if (mob != null) JUMPS.put(mob, new Jump(player.m_20148_(),
                mob.m_9236_().m_46467_(), held));
    }

    public static void tickRidden(Mob mob, Player player) {
        // No jump happens when the template disables mounted jumps, the mob is autonomous, the
        // player is not m_6688_, m_20096_ is false, or m_6109_ is false. Mobs with their own
        // PlayerRideableJumping or with flight enabled are also skipped.
        if (!NativeTemplateSettings.behavior(mob).mountedJump() || autonomous(mob)
                || mob.m_6688_() != player || !mob.m_20096_()
                || mob instanceof PlayerRideableJumping || FlyingMountControl.flightEnabled(mob)
                || !mob.m_6109_()) return;
        Jump input = JUMPS.get(mob);
        long now = mob.m_9236_().m_46467_();
        // The input must be held, from the same player, at most 20 game-time units old, and at
        // least 8 after the last jump. For example, input at 100 with now 115 is fresh, but a last
        // jump at 110 leaves a gap of 5, so it is skipped. The very negative default lets the
        // first jump pass without overflowing.
        if (input == null || !input.held || !input.player.equals(player.m_20148_())
                || now - input.time > 20
                || now - LAST_JUMP.getOrDefault(mob, -4611686018427387904L) < 8) return;
        ((ManagedJumpAccess) mob).hyrm$jumpFromGround();
        LAST_JUMP.put(mob, now);
    }
}
