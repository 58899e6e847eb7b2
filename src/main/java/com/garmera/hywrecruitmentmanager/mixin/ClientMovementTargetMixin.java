/*
 * Changes how the freecam target renderer draws orders for selected units. Formation targets
 * (types "formTarget" and "formAttackTarget") are removed from the renderer's per-entity pass and
 * drawn later in one grouped pass. Before the per-entity pass runs, the targets are reordered by
 * ClientWaypointOrder. After renderEntityTargets returns, a second pass draws these markers in
 * turn: bombard markers for units carried by selected mounts, bombard, patrol and movement markers
 * for managed units, shared formation targets once per formation, and the break-through preview.
 * The static flag hyrm$insideManagedTargets marks the renderer calls made by this mixin, so the
 * deferral hook lets them through unchanged.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.abilities.PointAttack;
import com.garmera.hywrecruitmentmanager.breaking.client.ClientDigging;
import com.garmera.hywrecruitmentmanager.combat.client.ClientCombatPointMarkers;
import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats;
import com.garmera.hywrecruitmentmanager.movement.client.ClientWaypointOrder;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.freecam.selection.TargetInfo;
import ydmsama.hundred_years_war.client.renderer.FreecamTargetRenderer;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Defers formation targets to one grouped pass and renders movement, patrol and
 * bombard markers for selected managed units and their mount passengers.
 */
@Mixin(value = FreecamTargetRenderer.class, remap = false)
public abstract class ClientMovementTargetMixin {
    /**
     * True only while this mixin is calling renderTargetPositions itself. The deferral hook
     * returns early while it is set, so a nested call draws its targets instead of being split and
     * cancelled again. Every place that sets it clears it in a finally block, so an exception
     * while drawing cannot leave later frames stuck in pass-through mode.
     */
    @Unique
    private static boolean hyrm$insideManagedTargets;

    /**
     * Swaps the target set passed to renderTargetPositions for the order that ClientWaypointOrder
     * returns for the representative entity. The remaining parameters mirror the target method's
     * arguments, and only the entity is read from them.
     */
    @ModifyVariable(method = "renderTargetPositions(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/entity/Entity;Ljava/util/concurrent/CopyOnWriteArraySet;Lnet/minecraft/world/phys/Vec3;Ljava/util/Set;Ljava/util/List;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static CopyOnWriteArraySet<TargetInfo> hyrm$clickOrderedTargets(
            CopyOnWriteArraySet<TargetInfo> targets,
            PoseStack pose, Entity representative, CopyOnWriteArraySet<TargetInfo> ignored,
            Vec3 ignoredAnchor, Set<BlockPos> seen, List<Entity> ignoredGroup) {
        return ClientWaypointOrder.ordered(representative, targets);
    }

    /**
     * Only turns a false answer into true, and never hides lines the renderer already allowed. It
     * does this for a BaseCombatEntity that has a mount binding and is its own command unit, so
     * that unit's target lines are drawn.
     */
    @Inject(method = "shouldRenderEntityTargetLines(Lnet/minecraft/world/entity/Entity;)Z", at = @At("RETURN"), cancellable = true)
    private static void hyrm$boundNativeRiderTargets(Entity entity, CallbackInfoReturnable<Boolean> result) {
        if (!result.getReturnValue() && entity instanceof BaseCombatEntity
                && ClientMountSeats.binding(entity).isPresent()
                && ClientMountSeats.commandUnit(entity) == entity) {
            result.setReturnValue(true);
        }
    }

    /**
     * Shadow stubs bound to the renderer's private static methods. At runtime calls go to the real
     * methods, and the throw only gives the stub a body.
     */
    @Shadow
    private static void renderPatrolPositions(
            PoseStack poseStack,
            Entity entity,
            CopyOnWriteArrayList<BlockPos> patrolPoints) {
        throw new AssertionError("Mixin shadow");
    }

    @Shadow
    private static void renderBombardTarget(
            PoseStack poseStack,
            Entity entity,
            BlockPos target) {
        throw new AssertionError("Mixin shadow");
    }

    @Shadow
    private static void renderTargetPositions(
            PoseStack poseStack,
            Entity entity,
            CopyOnWriteArraySet<TargetInfo> targetPositions,
            Vec3 entityPos,
            Set<BlockPos> renderedPositions,
            List<Entity> selectedEntities) {
        throw new AssertionError("Mixin shadow");
    }
    /**
     * Leaves the call alone in three cases: it was made by this mixin, the entity has no formation
     * group, or no formation target is present. Otherwise the non-formation targets go through the
     * original method, with the flag set so this hook skips that nested call, and the original
     * call is cancelled. For example, {target A, formTarget B} draws A here, and B is drawn later
     * in the grouped pass.
     */
    @Inject(method = "renderTargetPositions(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/entity/Entity;Ljava/util/concurrent/CopyOnWriteArraySet;Lnet/minecraft/world/phys/Vec3;Ljava/util/Set;Ljava/util/List;)V", at = @At("HEAD"), cancellable = true)
    private static void hyrm$deferFormationTargets(
            PoseStack poseStack, Entity entity, CopyOnWriteArraySet<TargetInfo> targetPositions,
            Vec3 entityPos, Set<BlockPos> renderedPositions, List<Entity> selectedEntities,
            CallbackInfo callback) {
        if (hyrm$insideManagedTargets || FormationNetwork.group(entity) == null
                || targetPositions.stream().noneMatch(ClientMovementTargetMixin::hyrm$isFormationTarget)) return;
        CopyOnWriteArraySet<TargetInfo> individual = new CopyOnWriteArraySet<>(targetPositions.stream()
                .filter(target -> !hyrm$isFormationTarget(target)).toList());
        if (!individual.isEmpty()) {
            hyrm$insideManagedTargets = true;
            try {
                renderTargetPositions(poseStack, entity, individual, entityPos, renderedPositions, selectedEntities);
            } finally { hyrm$insideManagedTargets = false; }
        }
        callback.cancel();
    }

    /**
     * Decides which targets are held back for the grouped formation pass. The check matches on the
     * type string alone.
     */
    @Unique private static boolean hyrm$isFormationTarget(TargetInfo target) {
        return "formTarget".equals(target.getType()) || "formAttackTarget".equals(target.getType());
    }

    @Inject(method = "renderEntityTargets(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/Camera;Lnet/minecraft/client/Minecraft;)V", at = @At("RETURN"))
    private static void hyrm$genericMovementTargets(
            PoseStack poseStack, Camera camera, Minecraft mc, CallbackInfo callback) {
        // Skips the whole pass while either of these client fields is null, so nothing below has
        // to check them again.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        SelectionHandler handler = SelectionHandler.getInstance();
        // Shared by every renderTargetPositions call in this pass, across all entities, formations
        // and the preview.
        Set<BlockPos> renderedPositions = new HashSet<>();
        // Set whenever a marker is drawn, so the line batch is flushed only if something was
        // queued.
        boolean rendered = false;

        // For each selected seat, checks each entity in its command unit's m_20197_ list. A
        // bombard marker is drawn only for an entity that is not selected itself and is a Mob that
        // PointAttack supports. ClientCombatPointMarkers is told about each entity drawn.
        for (Entity seat : ClientSelection.selectedEntities()) {
            for (Entity rider : ClientMountSeats.commandUnit(seat).m_20197_()) {
                BlockPos bombard = handler.getBombardTarget(rider);
                if (bombard != null && !ClientSelection.selectedEntities().contains(rider)
                        && rider instanceof Mob mob && PointAttack.supports(mob)) {
                    renderBombardTarget(poseStack, rider, bombard);
                    rendered = true;
                    ClientCombatPointMarkers.rendered(rider);
                }
            }
        }

        for (Entity entity : ClientSelection.selectedEntities()) {
            // BaseCombatEntity instances and ineligible selections are skipped. Each remaining
            // entity can draw a bombard marker, a patrol route and movement targets, in that
            // order.
            if (entity instanceof BaseCombatEntity || !ClientSelection.isEligible(entity)) continue;
            BlockPos bombard = handler.getBombardTarget(entity);
            if (bombard != null && entity instanceof Mob mob && PointAttack.supports(mob)) {
                renderBombardTarget(poseStack, entity, bombard);
                rendered = true;
                ClientCombatPointMarkers.rendered(entity);
            }

            // A missing or empty patrol list draws nothing.
            CopyOnWriteArrayList<BlockPos> patrol = handler.getPatrolPointsMap().get(entity);
            if (patrol != null && !patrol.isEmpty()) {
                renderPatrolPositions(poseStack, entity, patrol);
                rendered = true;
            }

            // No stored targets means there is nothing more to draw for this entity, so the loop
            // moves on.
            CopyOnWriteArraySet<TargetInfo> stored = handler.getCombinedTargetMap().get(entity);
            if (stored == null || stored.isEmpty()) continue;
            // Render only real movement waypoints: positional targets and live entity targets.
            CopyOnWriteArraySet<TargetInfo> movementTargets = new CopyOnWriteArraySet<>(stored.stream()
                    .filter(target -> (("target".equals(target.getType()) || "attackTarget".equals(target.getType()))
                                    && target.getPosition() != null)
                            || (("followTarget".equals(target.getType()) || "entityTarget".equals(target.getType()))
                                    && target.getHywTarget() != null && target.getHywTarget().m_6084_()))
                    .toList());
            // The filter can remove every stored target, for example when each entity target is no
            // longer alive.
            if (movementTargets.isEmpty()) continue;
            // Anchored at the entity's own position, with only that entity as the selected group.
            renderTargetPositions(poseStack, entity, movementTargets, entity.m_20182_(), renderedPositions, List.of(entity));
            rendered = true;
        }

        // Group selected formation members and render each formation target
        // once per group, deduplicated by type and position.
        LinkedHashMap<UUID, List<Entity>> formations = new LinkedHashMap<>();
        // LinkedHashMap keeps the formations in the order their first selected member appears.
        // Members whose group is null, or who are not eligible, are left out.
        for (Entity entity : ClientSelection.selectedEntities()) {
            UUID formation = FormationNetwork.group(entity);
            if (formation != null && ClientSelection.isEligible(entity)) {
                formations.computeIfAbsent(formation, ignored -> new ArrayList<>()).add(entity);
            }
        }
        // Collects formation targets that have a position from all members of one group. The key
        // is the type, a colon and the packed block position, so duplicates are dropped. For
        // example, two members that both store a formTarget at the same block add one entry.
        for (List<Entity> entities : formations.values()) {
            CopyOnWriteArraySet<TargetInfo> targets = new CopyOnWriteArraySet<>();
            Set<String> seenTargets = new HashSet<>();
            for (Entity entity : entities) {
                CopyOnWriteArraySet<TargetInfo> stored = handler.getCombinedTargetMap().get(entity);
                if (stored == null) continue;
                for (TargetInfo target : stored) {
                    if (hyrm$isFormationTarget(target) && target.getPosition() != null
                            && seenTargets.add(target.getType() + ":" + target.getPosition().m_121878_())) {
                        targets.add(target);
                    }
                }
            }
            if (targets.isEmpty()) continue;
            // The flag lets these calls keep their formation targets past the deferral hook. Each
            // member draws the shared set from its own position, with the whole group passed as
            // the selected list.
            hyrm$insideManagedTargets = true;
            try {
                for (Entity entity : entities) {
                    renderTargetPositions(poseStack, entity, targets, entity.m_20182_(), renderedPositions, entities);
                }
            } finally { hyrm$insideManagedTargets = false; }
            rendered = true;
        }

        // Show the break-through preview once per selected command unit.
        BlockPos breachPreview = ClientDigging.breakThroughPreview();
        // The preview is a single "target" entry at the preview block. seenEntities holds
        // command-unit UUIDs, so selected entities that share a command unit draw it once, from
        // the first eligible one. Because the eligibility check runs first, an ineligible entity
        // never claims that command unit.
        if (breachPreview != null) {
            CopyOnWriteArraySet<TargetInfo> previewTargets = new CopyOnWriteArraySet<>();
            previewTargets.add(new TargetInfo("target", breachPreview, null));
            Set<UUID> seenEntities = new HashSet<>();
            for (Entity entity : ClientSelection.selectedEntities()) {
                Entity commandUnit = ClientMountSeats.commandUnit(entity);
                if (!ClientSelection.isEligible(entity) || !seenEntities.add(commandUnit.m_20148_())) continue;
                renderTargetPositions(poseStack, entity, previewTargets, entity.m_20182_(), renderedPositions, List.of(entity));
                rendered = true;
            }
        }

        // Flush the line batch after drawing.
        if (rendered) {
            mc.m_91269_().m_110104_().m_109912_(RenderType.m_110504_());
        }
    }
}
