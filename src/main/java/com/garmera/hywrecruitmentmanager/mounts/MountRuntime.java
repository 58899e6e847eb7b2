/*
 * Handles damage, tick and mount events for managed units. meleeContact reports hits dealt
 * directly by a mob. For mobs on levels without f_46443_ set, tick re-checks same-army riders
 * against ManagedMountPermission, clears targeting for hidden passengers, freezes mobs whose
 * combat movement is locked, and switches off idle behaviour for units suppressIdle matches.
 * riding and playerDismounted clean up after a player leaves a locked-inventory mount;
 * playerDismounted also hands the mount back to combat management with its home at its current
 * position.
 */
package com.garmera.hywrecruitmentmanager.mounts;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/** Mount combat and runtime event handling. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class MountRuntime {
    private MountRuntime() {}

    /// Reports melee hits where the attacking mob dealt the damage directly.
    @SubscribeEvent
    public static void meleeContact(LivingDamageEvent event) {
        // Reported only when m_7640_() and m_7639_() are the same Mob and the amount is positive,
        // so zero-damage events are ignored.
        if (event.getAmount() > 0.0F
                && event.getSource().m_7640_() instanceof Mob attacker
                && event.getSource().m_7639_() == attacker) {
            CombatService.meleeContact(attacker, event.getEntity());
        }
    }

    /// Managed units under AI override, navigation control or a player rider skip vanilla idle behaviour.
    public static boolean suppressIdle(Mob actor) {
        // Requires the unit tag plus any one of the three conditions.
        return actor.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                && (NativeTemplateSettings.aiOverride(actor)
                || NavigationController.isControlled(actor)
                || actor.m_6688_() instanceof Player);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob actor) || actor.m_9236_().f_46443_) return;

        // Re-check same-army riders against boarding permission.
        if (actor.m_20202_() instanceof Mob carrier
                && MountService.sameArmy(actor, carrier)) {
            // Runs every tick, so a rider who loses permission gets m_8127_(), and an allowed
            // rider is passed to nativeBoarded again each tick.
            if (ManagedMountPermission.reject(actor, carrier)) actor.m_8127_();
            else MountService.nativeBoarded(actor, carrier);
        }
        // Hidden passengers have every target source cleared each tick, including the native HYW
        // target.
        if (MountService.hiddenPassenger(actor)) {
            actor.m_6710_(null);
            actor.m_21573_().m_26573_();
            if (actor instanceof BaseCombatEntity nativeActor) nativeActor.setHywTarget(null);
        }

        // Skipped while NavigationController or a player controls the mob; otherwise the move
        // target is set to the mob's own position with speed 0, and flight-capable mobs also get
        // zero velocity.
        if (CombatService.locksCombatMovement(actor)
                && !NavigationController.isControlled(actor)
                && !(actor.m_6688_() instanceof Player)) {
            actor.m_21566_().m_6849_(actor.m_20185_(), actor.m_20186_(),
                    actor.m_20189_(), 0.0);
            actor.m_21564_(0.0F);
            actor.m_21570_(0.0F);
            if (FlightAltitude.supports(actor)) {
                actor.m_20256_(Vec3.f_82478_);
            }
        }

        // The resets below run only for units suppressIdle matches.
        if (!suppressIdle(actor)) return;

        if (actor instanceof AbstractHorse horse) {
            horse.m_30661_(false);
            horse.m_30665_(false);
        }
        // m_247328_() is called only when either camel flag is set.
        if (actor instanceof Camel camel
                && (camel.m_264103_() || camel.m_245346_())) {
            camel.m_247328_();
        }
        if (actor instanceof TamableAnimal tamed) tamed.m_21839_(false);
    }

    /// Forgets flight input when a player leaves a mount with a locked inventory.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void riding(EntityMountEvent event) {
        // LOWEST priority means handlers at other priorities run first, and any dismount they
        // cancel is skipped.
        if (event.isMounting() || event.isCanceled()) return;
        if (event.getEntityMounting().m_9236_().f_46443_) return;
        if (event.getEntityMounting() instanceof Player rider
                && event.getEntityBeingMounted() instanceof Mob mount
                && MountService.lockedInventory(mount)) {
            FlyingMountControl.forget(rider);
        }
    }

    public static void playerDismounted(Entity vehicle, Entity passenger) {
        if (!(vehicle instanceof Mob mount)
                || !(passenger instanceof Player rider)
                || mount.m_9236_().f_46443_
                || !mount.m_6084_()) {
            return;
        }
        // A mount that has no locked inventory, has m_20363_(rider) true, or is a siege transport
        // is left as is.
        if (MountService.lockedInventory(mount) && !mount.m_20363_(rider)
                && !CustomSiegeTransport.supports(mount)) {
            MovementService.cancelUnit(mount);
            CombatService.cancelOrders(mount);
            mount.m_21573_().m_26573_();
            CombatService.manage(mount);
            CombatService.setHome(mount, mount.m_20182_());
            FlightAltitude.rebaseAfterRide(mount);
            FlyingMountControl.forget(rider);
        }
    }
}
