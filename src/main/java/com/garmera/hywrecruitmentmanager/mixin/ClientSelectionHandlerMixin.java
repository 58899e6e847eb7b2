/*
 * Extends the freecam SelectionHandler so that ClientSelection takes part in every selection step.
 * These steps are control checks, box drags, clicks, select-all, formation expansion, same-type
 * collection and snapshots. Most hooks run at RETURN and add to or replace the original result.
 * Two helpers give ClientSelection a line-of-sight test and an on-screen test, and both reuse the
 * handler's private box and block checks.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.selection.client.NativeRtsActions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;

@Mixin(value = SelectionHandler.class, remap = false)
public abstract class ClientSelectionHandlerMixin {
    /**
     * Corners of the handler's drag box. hyrm$onScreen overwrites them briefly and then restores
     * them.
     */
    @Shadow private double startX, startY, endX, endY;
    @Invoker("isEntityInSelectionBox") protected abstract boolean hyrm$inSelectionBox(Entity entity, Minecraft mc);
    @Invoker("isBlockedBySolidExceptFoliage") protected abstract boolean hyrm$blocked(Minecraft mc, Vec3 from, Vec3 to, Entity ignored);

    /**
     * For entities ClientSelection knows as managed, eligibility replaces the handler's own
     * control answer. Other entities fall through to the original check.
     */
    @Inject(method = "hasControl", at = @At("HEAD"), cancellable = true)
    private void hyrm$control(Entity entity, CallbackInfoReturnable<Boolean> result) {
        if (ClientSelection.isKnownManaged(entity)) result.setReturnValue(ClientSelection.isEligible(entity));
    }

    @Inject(method = "startSelection", at = @At("HEAD"))
    private void hyrm$start(double x, double y, CallbackInfo callback) { ClientSelection.beginDrag(); }

    @Inject(method = "updateSelectedEntities", at = @At("RETURN"))
    private void hyrm$box(CallbackInfo callback) {
        ClientSelection.updateBox(entity -> hyrm$inSelectionBox(entity, Minecraft.m_91087_()), this::hyrm$visible);
    }

    /**
     * A left release taken by NativeRtsActions cancels endSelection completely. This skips the
     * click selection and also the RETURN hook, so selectionFinished is not called for that
     * release.
     */
    @Inject(method = "endSelection", at = @At("HEAD"), cancellable = true)
    private void hyrm$click(CallbackInfo callback) {
        if (NativeRtsActions.consumeLeftRelease()) {
            callback.cancel();
            return;
        }
        ClientSelection.finishClick(this::hyrm$onScreen, this::hyrm$visible);
    }

    @Inject(method = "endSelection", at = @At("RETURN"))
    private void hyrm$finish(CallbackInfo callback) { ClientSelection.selectionFinished(); }

    @Inject(method = "selectAllControllableEntities", at = @At("RETURN"), cancellable = true)
    private void hyrm$all(CallbackInfoReturnable<Integer> result) {
        // The returned count becomes the original count plus the number of entities
        // ClientSelection adds.
        result.setReturnValue(result.getReturnValue() + ClientSelection.addAllVisible(this::hyrm$onScreen));
    }

    @Inject(method = "collectSelectionExpandedByFormation", at = @At("RETURN"), cancellable = true)
    private void hyrm$preserve(Collection<? extends Entity> selected, CallbackInfoReturnable<List<Entity>> result) {
        // A null selection leaves the original expanded list unchanged.
        if (selected != null) result.setReturnValue(ClientSelection.preserveManagedSeeds(selected, result.getReturnValue()));
    }

    @Inject(method = "collectEntitiesOfSameType", at = @At("RETURN"), cancellable = true)
    private void hyrm$sameType(Entity reference, boolean requireOnScreen, CallbackInfoReturnable<List<Entity>> result) {
        if (reference == null) return;
        // Copies the original list before appending ClientSelection's matches, and returns the
        // combined list.
        ArrayList<Entity> entities = new ArrayList<>(result.getReturnValue());
        entities.addAll(ClientSelection.collectSameType(reference, requireOnScreen, this::hyrm$onScreen));
        result.setReturnValue(entities);
    }

    @Inject(method = "saveSelectionSnapshot", at = @At("HEAD"))
    private void hyrm$save(CallbackInfo callback) { ClientSelection.saveSnapshot(); }

    @Inject(method = "restoreSelectionSnapshot", at = @At("RETURN"))
    private void hyrm$restore(CallbackInfo callback) { ClientSelection.restoreSnapshot(); }

    /**
     * Counts an entity as visible when there is no free camera. Otherwise the block test from the
     * render camera's position to the entity must find nothing in the way, with the free camera
     * entity ignored.
     */
    @Unique private boolean hyrm$visible(Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        return Freecam.getFreeCamera() == null || !hyrm$blocked(mc,
                mc.f_91063_.m_109153_().m_90583_(), entity.m_146892_(),
                Freecam.getFreeCamera());
    }

    /**
     * Temporarily stretches the selection box from 0,0 to the window's size values and runs the
     * handler's box test. The finally block restores the saved corners, so a drag in progress
     * keeps its box even if the test throws.
     */
    @Unique private boolean hyrm$onScreen(Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        double left = startX, top = startY, right = endX, bottom = endY;
        try {
            startX = 0.0; startY = 0.0;
            endX = mc.m_91268_().m_85443_();
            endY = mc.m_91268_().m_85444_();
            return hyrm$inSelectionBox(entity, mc);
        } finally { startX = left; startY = top; endX = right; endY = bottom; }
    }
}
