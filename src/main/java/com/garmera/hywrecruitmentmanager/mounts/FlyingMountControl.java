/*
 * Moves a flying or water mount from its player rider's facing, movement and a separately sent
 * vertical input. input checks a vertical value of -1, 0 or 1 and stores it per player in a weak
 * map, along with the mount id and the level's m_46467_() time. vertical reads that value back
 * only for the same mount and only while it is at most 20 ticks old. travel turns the rider's yaw,
 * pitch and movement into the mob's rotation and velocity. flightEnabled, controlled and
 * authorizedRide gate each step, and authorizedRide also requires the resolved unit to grant
 * control to the player.
 */
package com.garmera.hywrecruitmentmanager.mounts;

import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.HybridLocomotion;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Authorized vanilla-rider movement bridge for native flying mounts. */
public final class FlyingMountControl {
    /**
     * mountId is compared with m_19879_() so input stored for one mount never drives another; tick
     * is the level's m_46467_() when the input was stored.
     */
    private record Input(int mountId, int vertical, long tick) {}

    /**
     * Weak keys let an entry go once its player is no longer referenced elsewhere, even without a
     * call to forget.
     */
    private static final Map<Player, Input> INPUTS = new WeakHashMap<>();

    private FlyingMountControl() {}

    /**
     * Any mob FlightAltitude supports qualifies, except a hybrid mob, which qualifies only while
     * HybridLocomotion reports it flying.
     */
    public static boolean flightEnabled(Mob mob) {
        return FlightAltitude.supports(mob)
                && (!HybridLocomotion.supports(mob) || HybridLocomotion.flying(mob));
    }

    /**
     * WaterDepth.active also satisfies this check, so input is accepted for water mounts even
     * though travel also requires flightEnabled.
     */
    public static boolean controlled(Mob mob) {
        return MountService.playerRideable(mob)
                && (flightEnabled(mob) || WaterDepth.active(mob))
                && mob.m_6688_() instanceof Player;
    }

    public static boolean protectedFlight(ServerPlayer player) {
        return player.m_20202_() instanceof Mob mob
                && flightEnabled(mob)
                && authorizedRide(player);
    }

    private static boolean authorizedRide(ServerPlayer player) {
        // Both m_20201_() and m_20202_() must be the same live mob, and the player must be its
        // m_6688_().
        if (!(player.m_20201_() instanceof Mob mob)
                || player.m_20202_() != mob
                || !mob.m_6084_()
                || mob.m_213877_()
                || !controlled(mob)
                || mob.m_6688_() != player) {
            return false;
        }
        // A unit that fails to resolve with either exception counts as not authorized rather than
        // propagating.
        try {
            return UnitService.resolve(mob).filter(
                    unit -> unit.canControl(player.m_20148_())).isPresent();
        } catch (IllegalArgumentException | IllegalStateException invalidUnit) {
            return false;
        }
    }

    public static void input(Player player, int mountId, int vertical) {
        if (!(player.m_20202_() instanceof Mob mob)
                || mob.m_19879_() != mountId
                || !controlled(mob)
                || mob.m_6688_() != player
                || vertical < -1
                || vertical > 1) {
            // Malformed or mismatched input is dropped here and leaves any stored entry alone, so
            // it ages out after 20 ticks.
            return;
        }
        // A dead or m_213877_ mount, or a ServerPlayer failing authorizedRide, clears the stored
        // entry; a level whose f_46443_ is set stores input without the unit check.
        if (!mob.m_6084_() || mob.m_213877_()
                || !(player.m_9236_().f_46443_ || player instanceof ServerPlayer serverPlayer
                        && authorizedRide(serverPlayer))) {
            INPUTS.remove(player);
            return;
        }
        INPUTS.put(player, new Input(mountId, vertical, player.m_9236_().m_46467_()));
    }

    /**
     * Example: input stored at tick 1000 is returned through tick 1020 and reads as 0 from tick
     * 1021.
     */
    public static int vertical(Player player, Mob mob) {
        Input input = INPUTS.get(player);
        return input != null && input.mountId == mob.m_19879_()
                && player.m_9236_().m_46467_() - input.tick <= 20
                ? input.vertical : 0;
    }

    /**
     * Returns false so the caller keeps its default movement; returns true after rotating even
     * when m_6109_() is false, skipping only the velocity update.
     */
    public static boolean travel(Mob mob) {
        if (!flightEnabled(mob) || !controlled(mob)) return false;

        Player player = (Player) mob.m_6688_();
        mob.m_146922_(player.m_146908_() + (mob instanceof EnderDragon ? 180.0F : 0.0F));
        mob.f_19859_ = mob.m_146908_();
        mob.m_146926_(player.m_146909_() * 0.5F);
        mob.f_20883_ = mob.m_146908_();
        mob.f_20885_ = mob.m_146908_();
        if (!mob.m_6109_()) return true;

        // Uses f_22280_ when the mob has that attribute, otherwise f_22279_, and clamps the value
        // to 0.10 to 1.50.
        Attribute speedAttribute = mob.m_21051_(Attributes.f_22280_) == null
                ? Attributes.f_22279_ : Attributes.f_22280_;
        double speed = Mth.m_14008_(mob.m_21133_(speedAttribute), 0.10, 1.50);
        // Backward input is cut to a quarter and sideways input to a half; for example, f_20902_
        // of -1 gives forward -0.25.
        double forward = player.f_20902_ < 0.0F ? player.f_20902_ * 0.25 : player.f_20902_;
        double side = player.f_20900_ * 0.5;
        double yaw = Math.toRadians(player.m_146908_());
        // At yaw 0, forward 1 gives (0, v, 1); at yaw 90 it gives (-1, v, 0).
        Vec3 input = new Vec3(
                side * Math.cos(yaw) - forward * Math.sin(yaw),
                vertical(player, mob),
                forward * Math.cos(yaw) + side * Math.sin(yaw));
        // Forward 1 with vertical 1 has squared length 2, so it is normalized to about 0.707 on
        // each axis.
        if (input.m_82556_() > 1.0) input = input.m_82541_();
        // m_165921_ with factor 0.5 combines the current motion with the speed-scaled input; after
        // the move, the motion is scaled by 0.85.
        Vec3 velocity = mob.m_20184_().m_165921_(input.m_82490_(speed), 0.5);
        mob.m_20256_(velocity);
        mob.m_6478_(MoverType.SELF, velocity);
        mob.m_20256_(mob.m_20184_().m_82490_(0.85));
        mob.m_183634_();
        mob.m_267651_(true);
        return true;
    }

    public static void forget(Player player) {
        INPUTS.remove(player);
    }
}
