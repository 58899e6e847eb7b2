/*
 * Places a passenger relative to its mount each time apply runs. It tries a fixed sequence of
 * cases and stops at the first one that handles the passenger: a dragon-turning pre-step, then
 * custom siege transports, multi-seat carriers, player riders and finally mob riders.
 * Non-automatic seats are turned into world positions by SeatMath using CarrierFacing's forward
 * yaw, and automatic seats are left to native placement. For mob riders, the binding comes from
 * ClientMountSeats on the client and from MountService on the server. applyPair only moves the
 * rider when that binding names this exact rider and mount.
 */
package com.garmera.hywrecruitmentmanager.mounts;

import com.garmera.hywrecruitmentmanager.editor.data.TransportSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.mounts.data.MountedPair;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public final class MountSeatRuntime {
    private MountSeatRuntime() {}

    public static void apply(Entity mount, Entity passenger) {
        // An EnderDragon mount turns a riding Mob that has no m_5448_ value to the carrier's
        // forward yaw. Placement then continues with the cases below.
        if (mount instanceof EnderDragon && passenger instanceof Mob actor
                && actor.m_20202_() == mount && actor.m_5448_() == null) {
            float yaw = CarrierFacing.forwardYaw(mount);
            actor.m_146922_(yaw);
            actor.m_5618_(yaw);
            actor.m_5616_(yaw);
        }
        // A true result means the siege transport placed the passenger itself, so none of the
        // later cases run.
        if (CustomSiegeTransport.position(mount, passenger)) return;
        if (MountService.multipleSeats(mount) && passenger.m_20202_() == mount) {
            int index = mount.m_20197_().indexOf(passenger);
            TransportSpec settings = NativeTemplateSettings.behavior((Mob) mount).transport();
            // Every passenger after the first takes an authored seat from settings.seat. The first
            // passenger (index 0) does so only when the seat list is non-empty and its first entry
            // is not automatic; otherwise it falls through to the player and mob cases. indexOf
            // gives -1 for a non-passenger, which matches neither branch.
            if (index > 0 || index == 0 && !settings.seats().isEmpty() && !settings.seats().get(0).automatic()) {
                SeatSpec seat = settings.seat(index, mount.m_20205_(), mount.m_20206_());
                passenger.m_146884_(SeatMath.position(mount.m_20182_(), CarrierFacing.forwardYaw(mount), seat));
                return;
            }
        }
        if (mount instanceof Mob carrier && passenger instanceof Player
                && passenger.m_20202_() == mount && MountService.playerRideable(carrier)) {
            SeatSpec seat = NativeTemplateSettings.behavior(carrier).playerSeat();
            if (!seat.automatic()) {
                Vec3 position = SeatMath.position(mount.m_20182_(), CarrierFacing.forwardYaw(mount), seat);
                passenger.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
            }
            // This returns even when the player seat is automatic, so a player rider never reaches
            // the mob-binding logic below.
            return;
        }
        if (!(mount instanceof Mob) || !(passenger instanceof Mob rider)
                || rider.m_20202_() != mount || !mount.m_20363_(rider)
                || !rider.m_6084_() || !mount.m_6084_()) return;
        SeatSpec seat = NativeTemplateSettings.behavior((Mob) mount).mobSeat();
        if (!seat.automatic()) rider.m_146884_(SeatMath.position(
                mount.m_20182_(), CarrierFacing.forwardYaw(mount), seat));
        // On the client, DistExecutor runs the placement only on the client dist, where
        // ClientMountSeats holds the binding.
        if (mount.m_9236_().f_46443_) DistExecutor.safeRunWhenOn(Dist.CLIENT,
                () -> new ClientPlacement(mount, rider)::run);
        else MountService.binding(rider).ifPresent(pair -> applyPair(mount, rider, pair));
    }

    private static void applyPair(Entity mount, Mob rider, MountedPair pair) {
        // Stale bindings are ignored: both stored UUIDs must equal the current rider's and
        // mount's. An automatic seat is left to native placement.
        if (pair.seat().automatic() || !pair.riderId().equals(rider.m_20148_())
                || !pair.mountId().equals(mount.m_20148_())) return;
        Vec3 position = SeatMath.position(mount.m_20182_(), CarrierFacing.forwardYaw(mount), pair.seat());
        rider.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    private record ClientPlacement(Entity mount, Mob rider) {
        private void run() {
            ClientMountSeats.binding(rider).ifPresent(pair -> applyPair(mount, rider, pair));
        }
    }
}
