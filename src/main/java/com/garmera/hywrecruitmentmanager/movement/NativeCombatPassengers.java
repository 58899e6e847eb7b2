/*
 * Records which passengers a managed unit took on during a native attack or skill, so captives can
 * be told apart from ordinary riders. mounting calls preparing before a mount goes through and
 * boarded when the mount was canceled. preparing stores the vehicle's m_20148_() UUID against the
 * passenger. captured and onlyCaptives compare that record with the current vehicle, released
 * drops it once the passenger has left, and the map is emptied when the server stops.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks entities taken on as passengers by managed units during native attacks or skills. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class NativeCombatPassengers {
    /**
     * Weak keys let a passenger's entry disappear once the entity is no longer referenced. Storing
     * the vehicle's UUID means a record for one vehicle never matches another.
     */
    private static final Map<Entity, UUID> CAPTURED = new WeakHashMap<>();

    private NativeCombatPassengers() {
    }

    public static void preparing(Entity passenger, Entity vehicle) {
        if (passenger.m_9236_().f_46443_ || !(passenger instanceof LivingEntity victim)
                || !(vehicle instanceof Mob attacker) || passenger.m_20202_() == vehicle
                || !attacker.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) return;
        // A skill carry is always recorded. Otherwise the attacker must be in a native action
        // window and the victim must be its current target or allowed by CombatRules.
        boolean skill = SkillRuntime.carries(passenger, vehicle);
        if (skill || NativeActionWindow.active(attacker)
                && (CombatService.currentTarget(attacker) == victim || CombatRules.allowed(attacker, victim))) {
            CAPTURED.put(passenger, vehicle.m_20148_());
        }
    }

    public static void boarded(Entity passenger, Entity vehicle, boolean success) {
        // The record is dropped only when the mount failed, the passenger is not on this vehicle,
        // and the record names this vehicle, so a failed attempt on another vehicle keeps it.
        if (!passenger.m_9236_().f_46443_ && !success && passenger.m_20202_() != vehicle
                && vehicle.m_20148_().equals(CAPTURED.get(passenger))) CAPTURED.remove(passenger);
    }

    public static boolean captured(Entity passenger, Entity vehicle) {
        return !passenger.m_9236_().f_46443_
                && passenger.m_20202_() == vehicle
                && vehicle.m_20148_().equals(CAPTURED.get(passenger));
    }

    public static boolean onlyCaptives(Mob mob) {
        // The emptiness check is needed because allMatch on an empty stream is true, which would
        // report a mob with no passengers as carrying only captives.
        return !mob.m_20197_().isEmpty()
                && mob.m_20197_().stream().allMatch(passenger -> captured(passenger, mob));
    }

    public static void released(Entity passenger, Entity vehicle) {
        if (!passenger.m_9236_().f_46443_ && passenger.m_20202_() != vehicle
                && vehicle.m_20148_().equals(CAPTURED.get(passenger))) CAPTURED.remove(passenger);
    }

    /**
     * Lowest priority with canceled events received means the handler sees the final cancel state
     * set by other listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void mounting(EntityMountEvent event) {
        // Dismounts are ignored here and are handled through released.
        if (!event.isMounting()) return;
        if (event.isCanceled()) boarded(event.getEntityMounting(), event.getEntityBeingMounted(), false);
        else preparing(event.getEntityMounting(), event.getEntityBeingMounted());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        CAPTURED.clear();
    }
}
