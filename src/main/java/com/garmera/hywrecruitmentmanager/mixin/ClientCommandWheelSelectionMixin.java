/*
 * Extends the command wheel's selection actions to entities that ClientSelection accepts,
 * alongside the wheel's own BaseCombatEntity handling. The nearby actions run after the original
 * and add more entities to the selection. The same-type and looked-entity actions take over at the
 * start only for eligible references that are not BaseCombatEntity; a BaseCombatEntity reference
 * returns early, so the original method handles it. The reference helper resolves the entity under
 * the wheel's ray trace, or optionally the first selected entity, through
 * ClientMountSeats.commandUnit. The finish helper records the command time and closes the wheel
 * after a handled action. Previews merge the original list, the current selection and these
 * additions.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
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
public abstract class ClientCommandWheelSelectionMixin {
    /**
     * Runs after the original has added its own nearby entities. The target block position is
     * converted to a Vec3 and used as the centre of the radius search.
     */
    @Inject(method = "addNearbyEntities", at = @At("RETURN"))
    private void hyrm$nearby(BlockPos target, int radius, CallbackInfo callback) {
        ClientSelection.addEntities(ClientSelection.collectNearby(Vec3.m_82528_(target), radius));
    }

    @Inject(method = "selectEntitiesNearPosition", at = @At("RETURN"), cancellable = true)
    private void hyrm$nearAim(Vec3 position, int radius, CallbackInfoReturnable<Integer> callback) {
        // The selection count returned to the caller is replaced by the size of the whole
        // selection after these additions. Without this, the count would cover only what the
        // original method selected.
        ClientSelection.addEntities(ClientSelection.collectNearby(position, radius));
        callback.setReturnValue(SelectionHandler.getInstance().getSelectedEntities().size());
    }

    @Inject(method = "executeSelectSameTypeEntities", at = @At("HEAD"), cancellable = true)
    private void hyrm$sameType(CallbackInfo callback) {
        Entity reference = reference(true);
        // A null, BaseCombatEntity or ineligible reference returns without cancelling, which
        // leaves the action to the original method.
        if (reference == null || reference instanceof BaseCombatEntity || !ClientSelection.isEligible(reference)) return;
        SelectionHandler selection = SelectionHandler.getInstance();
        selection.selectAllEntitiesOfSameType(reference, false);
        // ClientSelection is told the selection is finished before the wheel is closed.
        ClientSelection.selectionFinished();
        finish();
        callback.cancel();
    }

    @Inject(method = "executeSelectLookedEntity", at = @At("HEAD"), cancellable = true)
    private void hyrm$atAim(CallbackInfo callback) {
        Entity reference = reference(false);
        if (reference == null || reference instanceof BaseCombatEntity || !ClientSelection.isEligible(reference)) return;
        ClientSelection.addEntities(List.of(reference));
        finish();
        callback.cancel();
    }

    /**
     * Runs after the original decides the state and overrides it for any eligible aimed entity,
     * BaseCombatEntity included. For such units the later select action still falls back to the
     * original handler.
     */
    @Inject(method = "determineLookNearbySelectionState", at = @At("RETURN"), cancellable = true)
    private void hyrm$lookState(CallbackInfoReturnable<String> callback) {
        Entity reference = reference(false);
        if (reference != null && ClientSelection.isEligible(reference)) callback.setReturnValue("select_entity");
    }

    @Inject(method = "getSelectionPreviewEntities", at = @At("RETURN"), cancellable = true)
    private void hyrm$preview(CommandWheelNode node, CallbackInfoReturnable<List<Entity>> callback) {
        // A null node keeps the original preview untouched.
        if (node == null) return;
        Minecraft mc = Minecraft.m_91087_();
        ArrayList<Entity> additions = new ArrayList<>();
        switch (node.getTitleKey()) {
            case "wheel.hundred_years_war.entity_manage" -> {
                // The add_nearby state previews entities within 20 blocks of the player's
                // position. If no player exists, nothing is added.
                if (mc.f_91074_ != null && "add_nearby".equals(node.getState()))
                    additions.addAll(ClientSelection.collectNearby(Vec3.m_82528_(mc.f_91074_.m_20183_()), 20.0D));
            }
            case "wheel.hundred_years_war.select_look_nearby" -> {
                Entity reference = reference(false);
                // If the state is select_entity and an eligible entity is aimed at, that entity is
                // the preview. Otherwise the preview is everything within 5 blocks of the hit
                // location.
                if ("select_entity".equals(node.getState()) && reference != null && ClientSelection.isEligible(reference))
                    additions.add(reference);
                else {
                    // The cached hit result is reused when present; a fresh wheel ray trace is
                    // done only when it is null. The reference helper uses the same order.
                    HitResult result = CommandWheelHandler.getInstance().getLastHitResult();
                    if (result == null) result = CommandWheelHandler.getInstance().performWheelRayTrace();
                    if (result != null) additions.addAll(ClientSelection.collectNearby(result.m_82450_(), 5.0D));
                }
            }
            case "wheel.hundred_years_war.select_same_type" -> {
                Entity reference = reference(true);
                // The predicate accepts every entity, so only ClientSelection's own rules limit
                // the same-type result.
                if (reference != null && ClientSelection.isEligible(reference))
                    additions.addAll(ClientSelection.collectSameType(reference, false, entity -> true));
            }
            default -> {
            }
        }
        // The list is rebuilt only when something was added. The LinkedHashSet keeps the original
        // entries first, then the selection, then the additions, and drops duplicates. For
        // example, original [A,B], selected [B,C] and additions [C,D] give [A,B,C,D].
        if (!additions.isEmpty()) {
            LinkedHashSet<Entity> merged = new LinkedHashSet<>(callback.getReturnValue());
            merged.addAll(ClientSelection.selectedEntities());
            merged.addAll(additions);
            callback.setReturnValue(new ArrayList<>(merged));
        }
    }

    /**
     * An entity hit always wins. A block hit or a miss yields null unless fallbackToSelection is
     * set, in which case the first selected entity is used, or null if the selection is empty.
     * Both results pass through ClientMountSeats.commandUnit.
     */
    private static Entity reference(boolean fallbackToSelection) {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        HitResult result = handler.getLastHitResult();
        if (result == null) result = handler.performWheelRayTrace();
        if (result instanceof EntityHitResult entity) return ClientMountSeats.commandUnit(entity.m_82443_());
        if (!fallbackToSelection) return null;
        List<Entity> selected = ClientSelection.selectedEntities();
        return selected.isEmpty() ? null : ClientMountSeats.commandUnit(selected.get(0));
    }

    /**
     * The command time is recorded before the wheel is closed.
     */
    private static void finish() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }
}
