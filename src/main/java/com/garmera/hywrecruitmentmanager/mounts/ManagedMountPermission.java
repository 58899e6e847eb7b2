/*
 * Decides whether a rider is refused boarding a vehicle, testing rules in a fixed order where the
 * first match wins. Carried skills come first, then non-mob vehicles and levels with f_46443_ set,
 * an explicit grant, native interactions and seat capacity. After those come companion riding,
 * same-army managed mobs, and players, who are checked against unit control. spawning installs a
 * per-thread grant for one exact rider and vehicle pair while a boarding callback runs, and
 * restores the previous grant afterward so nested calls unwind correctly.
 */
package com.garmera.hywrecruitmentmanager.mounts;

import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.siege.NativeSiegeService;
import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/** Decides whether a rider may board a managed vehicle. */
public final class ManagedMountPermission {
    /// Exact rider + vehicle pair currently allowed to board.
    private record Grant(Entity rider, Entity vehicle) {}

    /**
     * Only code on the thread running spawning sees the grant.
     */
    private static final ThreadLocal<Grant> SPAWNING = new ThreadLocal<>();

    private ManagedMountPermission() {}

    /// Returns true when the rider must not board the vehicle.
    public static boolean reject(Entity rider, Entity vehicle) {
        if (SkillRuntime.carries(rider, vehicle)) return false;
        if (!(vehicle instanceof Mob mount) || vehicle.m_9236_().f_46443_) return false;

        Grant explicit = SPAWNING.get();
        // Identity comparison: only the exact entity instances granted pass.
        if (explicit != null && explicit.rider == rider && explicit.vehicle == vehicle) return false;
        if (MountService.nativeInteractions(mount)) return false;
        // Only newcomers are counted against capacity; an entity whose m_20202_() is already this
        // vehicle is never refused here. For example, capacity 2 with two passengers refuses a
        // third.
        if (MountService.multipleSeats(vehicle) && rider.m_20202_() != vehicle
                && vehicle.m_20197_().size() >= MountService.capacity(mount)) return true;

        if (ManagedSpawnContext.ownsCompanionRiding(rider, vehicle)) return false;
        // A same-army mob rider on a template-managed or unit-tagged mount is allowed only if the
        // mount is player-rideable or a siege.
        if (rider instanceof Mob managedRider && (MountService.sameArmy(managedRider, mount)
                && (NativeTemplateSettings.managed(mount)
                || mount.getPersistentData().m_128441_("hyw_recruitment_manager:unit")))) {
            return !MountService.playerRideable(mount) && !NativeSiegeService.isSiege(mount);
        }
        // Non-player riders that reach this point are always allowed.
        if (!(rider instanceof Player)) return false;

        // Players may board mounts that are not template-managed and either have no unit tag or
        // are BaseCombatEntity instances.
        if (!NativeTemplateSettings.managed(mount)
                && (!mount.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                || mount instanceof BaseCombatEntity)) return false;
        if (NaturalArmy.unclaimed(mount)) return true;

        // Refused when no resolved unit grants the rider control, or when the mount is neither
        // player-rideable nor a siege.
        return UnitService.resolve(mount)
                .filter(unit -> unit.canControl(rider.m_20148_()))
                .isEmpty() || (!MountService.playerRideable(mount) && !NativeSiegeService.isSiege(mount));
    }

    static boolean explicitlyBoarding(Entity rider, Entity vehicle) {
        Grant explicit = SPAWNING.get();
        return explicit != null && explicit.rider == rider && explicit.vehicle == vehicle;
    }

    static boolean spawning(Entity rider, Entity vehicle, BooleanSupplier board) {
        Grant previous = SPAWNING.get();
        SPAWNING.set(new Grant(rider, vehicle));
        try {
            return board.getAsBoolean();
        } finally {
            if (previous == null) SPAWNING.remove();
            else SPAWNING.set(previous);
        }
    }
}
