/*
 * Extends the command wheel's entity selection so that units accepted by ClientSelection are
 * picked up alongside the wheel's own results. After the wheel gathers entities near a point,
 * hooks add the results of ClientSelection.collectNearby. For the look-at and same-type actions,
 * hyrm$genericReference resolves a reference entity; when one exists, the mixin performs the
 * action itself, finishes the wheel and cancels the original. The preview hook makes the same
 * choices, so the highlighted entities match what each action would add, and BaseCombatEntity
 * instances are left to the wheel's own code.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import ydmsama.hundred_years_war.client.freecam.ui.wheel.CommandWheelNode;
import ydmsama.hundred_years_war.client.freecam.ui.wheel.CommandWheelTree;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(value = CommandWheelTree.class, remap = false)
public abstract class ClientSelectionWheelMixin {
    /**
     * Runs after the wheel's own nearby pass, so ClientSelection's additions go on top of what it
     * already selected; the block position is turned into a Vec3 with m_82528_ for collectNearby.
     */
    @Inject(method = "addNearbyEntities", at = @At("RETURN"))
    private void hyrm$nearby(BlockPos center, int radius, CallbackInfo callback) {
        ClientSelection.addEntities(ClientSelection.collectNearby(Vec3.m_82528_(center), radius));
    }

    /**
     * The returned count is replaced with the size of the whole merged selection, so callers see
     * the total after the additions rather than only the wheel's own count.
     */
    @Inject(method = "selectEntitiesNearPosition", at = @At("RETURN"), cancellable = true)
    private void hyrm$atAim(Vec3 center, int radius, CallbackInfoReturnable<Integer> callback) {
        ClientSelection.addEntities(ClientSelection.collectNearby(center, radius));
        callback.setReturnValue(SelectionHandler.getInstance().getSelectedEntities().size());
    }

    /**
     * Forces the state to select_entity whenever a reference entity exists and skips the wheel's
     * own logic; with no reference the original method decides.
     */
    @Inject(method = "determineLookNearbySelectionState", at = @At("HEAD"), cancellable = true)
    private void hyrm$lookState(CallbackInfoReturnable<String> callback) {
        if (hyrm$genericReference(false) != null) callback.setReturnValue("select_entity");
    }

    /**
     * Takes over only when a reference exists; with none it returns early and the wheel's own
     * action runs.
     */
    @Inject(method = "executeSelectLookedEntity", at = @At("HEAD"), cancellable = true)
    private void hyrm$look(CallbackInfo callback) {
        var reference = hyrm$genericReference(false);
        if (reference == null) return;
        ClientSelection.addEntities(List.of(reference));
        // The original method is cancelled next, so hyrm$finish stands in for recording the
        // command and closing the wheel.
        hyrm$finish();
        callback.cancel();
    }

    @Inject(method = "executeSelectSameTypeEntities", at = @At("HEAD"), cancellable = true)
    private void hyrm$sameType(CallbackInfo callback) {
        // Passing true forces a new ray trace instead of the cached hit, so the same-type set is
        // built from the entity aimed at right now.
        var reference = hyrm$genericReference(true);
        if (reference == null) return;
        ClientSelection.addEntities(SelectionHandler.getInstance().collectEntitiesOfSameType(reference, false));
        hyrm$finish();
        callback.cancel();
    }

    /**
     * Picks the additions by the node's title key and state; a null node, an unmatched key, or a
     * branch that finds nothing leaves the original preview list untouched.
     */
    @Inject(method = "getSelectionPreviewEntities", at = @At("RETURN"), cancellable = true)
    private void hyrm$preview(CommandWheelNode node, CallbackInfoReturnable<List<Entity>> callback) {
        if (node == null) return;
        List<Entity> additions = List.of();
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        String key = node.getTitleKey();
        if (key.equals("wheel.hundred_years_war.entity_manage")
                && node.getState().equals("add_nearby")) {
            var player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                // Previews the add_nearby action as everything within 20.0 of the player's block
                // position, matching the radius used here.
                additions = ClientSelection.collectNearby(Vec3.m_82528_(player.m_20183_()), 20.0);
            }
        } else if (key.equals("wheel.hundred_years_war.select_look_nearby")) {
            var reference = hyrm$genericReference(false);
            if (node.getState().equals("select_entity") && reference != null) {
                additions = List.of(reference);
            } else if (!node.getState().equals("select_entity")) {
                // Uses the cached hit, or a fresh ray trace if none is cached, and previews
                // entities within 5.0 of the hit location.
                var hit = handler.getLastHitResult();
                if (hit == null) hit = handler.performWheelRayTrace();
                if (hit != null) additions = ClientSelection.collectNearby(hit.m_82450_(), 5.0);
            }
        } else if (key.equals("wheel.hundred_years_war.select_same_type")) {
            var reference = hyrm$genericReference(true);
            if (reference != null) {
                additions = SelectionHandler.getInstance().collectEntitiesOfSameType(reference, false);
            }
        }
        if (additions.isEmpty()) return;
        List<Entity> result = new ArrayList<>(callback.getReturnValue());
        // An empty original preview is seeded with the current selection, so the preview still
        // shows what is already chosen; for example two selected units plus one new addition gives
        // three entries.
        if (result.isEmpty()) result.addAll(ClientSelection.selectedEntities());
        for (Entity entity : additions) {
            // The contains check skips duplicates while keeping the first order in which entities
            // were seen.
            if (!result.contains(entity)) result.add(entity);
        }
        callback.setReturnValue(result);
    }

    /**
     * Resolves the aimed-at entity: the cached hit unless fresh is set, with a new ray trace when
     * nothing is cached. Only an EntityHitResult counts; its entity is mapped through
     * ClientMountSeats.commandUnit, and null comes back for a BaseCombatEntity or for any entity
     * that ClientSelection.isEligible rejects.
     */
    @Unique
    private static Entity hyrm$genericReference(boolean fresh) {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        var hit = fresh ? handler.performWheelRayTrace() : handler.getLastHitResult();
        if (hit == null) hit = handler.performWheelRayTrace();
        if (!(hit instanceof EntityHitResult entityHit)) return null;
        Entity entity = ClientMountSeats.commandUnit(entityHit.m_82443_());
        return entity instanceof BaseCombatEntity || !ClientSelection.isEligible(entity)
            ? null : entity;
    }

    /**
     * Shared ending for actions this mixin performs itself: records the command time, then closes
     * the wheel.
     */
    @Unique
    private static void hyrm$finish() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }
}
