/*
 * Routes player clicks on mobs and their parts into mount handling, and sends seat data when a
 * player starts tracking a mob. Both interaction events resolve the target to a Mob and then
 * handle three cases. Sneaking on a locked-inventory mount is cancelled; a main-hand click with an
 * item on a part entity is replayed on the part and then on the mount; an empty main-hand click
 * tries tryBoard. tryBoard checks rideability, capacity, reach and unit control before mounting.
 * On a non-siege mount's first rider, it clears the mount's movement and combat orders.
 * PART_INTERACTION keeps the replayed part interaction from being handled again.
 */
package com.garmera.hywrecruitmentmanager.mounts;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.EntityInteractionTargets;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.network.MountSeatNetwork;
import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** Player interaction and tracking hooks for mounts; rules stay in MountService. */
public final class MountLifecycle {
    /**
     * Set only during a part replay and removed afterward, so it reads false otherwise.
     */
    private static final ThreadLocal<Boolean> PART_INTERACTION = ThreadLocal.withInitial(() -> false);

    private MountLifecycle() {}

    public static void interact(PlayerInteractEvent.EntityInteract event) {
        interact(event, event.getTarget());
    }

    public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
        interact(event, event.getTarget());
    }

    private static void interact(PlayerInteractEvent event, Entity target) {
        // Events raised while a part interaction is being replayed are ignored, so the replay is
        // not handled twice.
        if (PART_INTERACTION.get()) return;
        Mob mount = EntityInteractionTargets.mob(target);
        if (mount == null) return;
        // Mounts using native interactions are left entirely to their own handling.
        if (MountService.nativeInteractions(mount)) return;

        // The cancellation result comes from InteractionResult.m_19078_ with the level's f_46443_
        // flag.
        if (MountService.lockedInventory(mount) && event.getEntity().m_36341_()) {
            event.setCancellationResult(InteractionResult.m_19078_(mount.m_9236_().f_46443_));
            event.setCanceled(true);
            return;
        }
        // Applies only to a PartEntity distinct from its mount, a main-hand click with a non-empty
        // stack, and a rideable mount or siege transport.
        if (target != mount && target instanceof PartEntity
                && event.getHand() == InteractionHand.MAIN_HAND
                && !event.getItemStack().m_41619_()
                && (MountService.playerRideable(mount) || CustomSiegeTransport.supports(mount))) {
            PART_INTERACTION.set(true);
            try {
                // The specific event passes its local position to m_7111_; the plain event uses
                // m_6096_.
                InteractionResult result = event instanceof PlayerInteractEvent.EntityInteractSpecific specific
                        ? target.m_7111_(event.getEntity(), specific.getLocalPos(), event.getHand())
                        : target.m_6096_(event.getEntity(), event.getHand());
                // If the part returns PASS, the same click is offered to the mount itself.
                if (result == InteractionResult.PASS) {
                    result = mount.m_6096_(event.getEntity(), event.getHand());
                }
                event.setCancellationResult(result);
                event.setCanceled(true);
            } finally {
                PART_INTERACTION.remove();
            }
            return;
        }
        // An empty main hand is the only click that boards, and on success the event is cancelled.
        if (event.getItemStack().m_41619_() && event.getHand() == InteractionHand.MAIN_HAND
                && tryBoard(event.getEntity(), mount)) {
            event.setCancellationResult(InteractionResult.m_19078_(mount.m_9236_().f_46443_));
            event.setCanceled(true);
        }
    }

    /** Server-authoritative right-click boarding. */
    public static boolean tryBoard(Player rider, Mob mount) {
        if (MountService.nativeInteractions(mount)) return false;
        boolean siegeTransport = CustomSiegeTransport.supports(mount);
        if ((!siegeTransport && !MountService.playerRideable(mount)) || !mount.m_6084_()
                || mount.m_20159_() || rider.m_20159_() || rider.m_36341_()
                || NaturalArmy.unclaimed(mount)) return false;
        // Siege transports use the template transport capacity; for example, capacity 1 with one
        // passenger returns false.
        int capacity = siegeTransport
                ? NativeTemplateSettings.behavior(mount).transport().capacity()
                : MountService.capacity(mount);
        if (mount.m_20197_().size() >= capacity) return false;
        // When f_46443_ is set, it returns true after the shared checks without mounting; reach
        // and unit control are checked only past this line.
        if (mount.m_9236_().f_46443_) return true;
        if (!(rider instanceof ServerPlayer player) || !EntityInteractionTargets.withinReach(player, mount)
                || UnitService.resolve(mount).filter(unit -> unit.canControl(player.m_20148_())).isEmpty()) {
            return false;
        }
        // Captured before mounting, so orders are reset only for a non-siege mount's first rider
        // and not for each later passenger.
        boolean hadRider = !mount.m_20197_().isEmpty();
        // If m_7998_ fails, nothing is reset and false is returned.
        if (!player.m_7998_(mount, true)) return false;
        if (!siegeTransport && !hadRider) {
            MovementService.cancelUnit(mount);
            CombatService.cancelOrders(mount);
            MountService.prepareArmyMount(mount);
        }
        mount.m_7332_(player);
        return true;
    }

    /**
     * Sends seat data for the target if it is a Mob, and for each Mob riding it, so a newly
     * tracking player also learns its passengers' seats.
     */
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getTarget() instanceof Mob mount) MountSeatNetwork.sendTracking(player, mount);
        for (Entity passenger : event.getTarget().m_20197_()) {
            if (passenger instanceof Mob mount) MountSeatNetwork.sendTracking(player, mount);
        }
    }

}
