/*
 * Keeps each flying mob's altitude setting in its persistent data: a height in blocks (-1 for off,
 * 0–128 above terrain), a fixed flag and an anchor level used when fixed. set checks and writes
 * the values and, on the server, sends them out through MovementNetwork; applySync only writes,
 * for values that were received or copied. target and steeringTarget lift points to the configured
 * height, with siege unloading taking over on the server, and players who start tracking a mob
 * receive its stored setting.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.compat.NativeBossActivation;
import com.garmera.hywrecruitmentmanager.compat.NativeNavigationCapabilities;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.movement.network.MovementNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Per-mob flight altitude above terrain or at a fixed level, kept in persistent data. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class FlightAltitude {
    public static final String KEY = "hyw_recruitment_manager:flight_altitude";
    private static final String FIXED_KEY = KEY + "_fixed";
    private static final String LEVEL_KEY = KEY + "_level";

    private FlightAltitude() {
    }

    /**
     * Any flight capability, flying type, flying navigation or flying move control counts; this
     * alone doesn't turn altitude control on.
     */
    public static boolean supports(Mob mob) {
        return HybridLocomotion.capabilities(mob).flight()
                || NativeNavigationCapabilities.flying(mob)
                || NativeBossActivation.directFlight(mob)
                || mob instanceof FlyingMob
                || mob instanceof Vex
                || mob instanceof Bat
                || mob instanceof WitherBoss
                || mob instanceof EnderDragon
                || mob.m_21573_() instanceof FlyingPathNavigation
                || mob.m_21566_() instanceof FlyingMoveControl;
    }

    /**
     * A missing key gives -1, and stored values are clamped into -1..128.
     */
    public static int get(Mob mob) {
        return mob.getPersistentData().m_128441_(KEY)
                ? Mth.m_14045_(mob.getPersistentData().m_128451_(KEY), -1, 128)
                : -1;
    }

    public static boolean active(Mob mob) {
        // Mobs with hybrid locomotion count only while they are flying.
        return supports(mob)
                && get(mob) >= 0
                && (!HybridLocomotion.supports(mob) || HybridLocomotion.flying(mob));
    }

    public static void set(Mob mob, int blocks) {
        set(mob, blocks, false);
    }

    public static boolean fixed(Mob mob) {
        return get(mob) >= 0 && mob.getPersistentData().m_128471_(FIXED_KEY);
    }

    public static double level(Mob mob) {
        // Without fixed mode the level follows the mob's current Y.
        return fixed(mob) ? mob.getPersistentData().m_128459_(LEVEL_KEY) : mob.m_20186_();
    }

    public static void set(Mob mob, int blocks, boolean fixed) {
        if (blocks < -1 || blocks > 128) {
            throw new IllegalArgumentException("Flight height must be -1 or 0–128 blocks");
        }
        // KEY is written before the level is computed because terrainLevel reads the height
        // through get; for example, ground 64 and blocks 10 give 74.
        mob.getPersistentData().m_128405_(KEY, blocks);
        mob.getPersistentData().m_128379_(FIXED_KEY, false);
        double level = blocks < 0 ? mob.m_20186_() : terrainLevel(mob, mob.m_20182_());
        applySync(mob, blocks, fixed, level);
        if (!mob.m_9236_().f_46443_) {
            MovementNetwork.syncAltitude(mob, null);
        }
    }

    public static void applySync(Mob mob, int blocks, boolean fixed, double level) {
        if (blocks < -1 || blocks > 128 || !Double.isFinite(level)) {
            throw new IllegalArgumentException("Invalid flight altitude");
        }
        mob.getPersistentData().m_128405_(KEY, blocks);
        // Fixed is stored only with an enabled height, so -1 always clears it.
        mob.getPersistentData().m_128379_(FIXED_KEY, fixed && blocks >= 0);
        mob.getPersistentData().m_128347_(LEVEL_KEY, level);
    }

    /** Re-anchors a fixed altitude at the mob's current height after a ride. */
    public static void rebaseAfterRide(Mob mob) {
        if (!mob.m_9236_().f_46443_ && active(mob) && fixed(mob)) {
            // Only the anchor changes to the current Y; the stored height and fixed mode stay as
            // they are.
            applySync(mob, get(mob), true, mob.m_20186_());
            MovementNetwork.syncAltitude(mob, null);
        }
    }

    /** Siege transport unloading may override the configured altitude on the server. */
    public static Vec3 target(Mob mob, Vec3 point) {
        if (!mob.m_9236_().f_46443_) {
            Vec3 unload = CustomSiegeTransport.altitudeOverride(mob);
            if (unload != null) {
                return new Vec3(point.f_82479_, unload.f_82480_, point.f_82481_);
            }
        }
        return configuredTarget(mob, point);
    }

    public static Vec3 configuredTarget(Mob mob, Vec3 point) {
        // For inactive mobs or positions that aren't loaded, the point comes back unchanged.
        if (!active(mob) || !mob.m_9236_().m_46749_(BlockPos.m_274446_(point))) {
            return point;
        }
        if (fixed(mob)) {
            return new Vec3(point.f_82479_, level(mob), point.f_82481_);
        }
        return new Vec3(point.f_82479_, terrainLevel(mob, point), point.f_82481_);
    }

    private static double terrainLevel(Mob mob, Vec3 point) {
        if (!mob.m_9236_().m_46749_(BlockPos.m_274446_(point))) {
            return mob.m_20186_();
        }
        int ground = mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(point.f_82479_), Mth.m_14107_(point.f_82481_));
        // Ground from the heightmap, ignoring leaves, plus the height, capped so the mob's top
        // stays under the build limit: build limit 320, mob height 2, ground 310 and height 20
        // give 317.99.
        return Math.min(mob.m_9236_().m_151558_() - mob.m_20206_() - 0.01, ground + get(mob));
    }

    public static void copyTo(Mob previous, Mob replacement) {
        // Mobs with no stored height copy nothing, so the replacement keeps its own data.
        if (previous.getPersistentData().m_128441_(KEY)) {
            applySync(replacement, get(previous), fixed(previous), level(previous));
        }
    }

    /** Climbs in place first when the altitude needed here or just ahead is well above the mob. */
    public static Vec3 steeringTarget(Mob mob, Vec3 destination) {
        if (!active(mob)) {
            return destination;
        }
        Vec3 horizontal = new Vec3(destination.f_82479_ - mob.m_20185_(), 0.0, destination.f_82481_ - mob.m_20189_());
        // Probes up to 2 blocks ahead; when the destination is closer (squared distance under 4)
        // it is probed itself.
        Vec3 ahead = mob.m_20182_().m_82549_(horizontal.m_82556_() < 4.0 ? horizontal : horizontal.m_82541_().m_82490_(2.0));
        Vec3 desired = target(mob, ahead);
        double required = Math.max(target(mob, mob.m_20182_()).f_82480_, desired.f_82480_);
        // If the higher of the altitudes here and ahead is more than 0.75 above the mob, the mob
        // climbs in place at its own X and Z before moving on; at Y 70 with 72 required it climbs
        // first.
        if (required > mob.m_20186_() + 0.75) {
            return new Vec3(mob.m_20185_(), required, mob.m_20189_());
        }
        return desired;
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Only mobs with a stored height are sent, and only to the player who started tracking.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof Mob mob
                && mob.getPersistentData().m_128441_(KEY)) {
            MovementNetwork.syncAltitude(mob, player);
        }
    }
}
