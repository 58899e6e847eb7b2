// Stand-in for the Hundred Years War mod's FreecamTargetRenderer (not the real class): draws the order markers of selected units in the RTS view; drawing does nothing here.
package ydmsama.hundred_years_war.client.renderer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.freecam.selection.TargetInfo;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class FreecamTargetRenderer {
    private FreecamTargetRenderer() {
    }

    /** Goes over the markers of every selected unit that shows target lines. */
    public static void renderEntityTargets(PoseStack poseStack, Camera camera, Minecraft mc) {
        if (!Freecam.isEnabled()) {
            return;
        }
        SelectionHandler handler = SelectionHandler.getInstance();
        Set<BlockPos> rendered = new HashSet<>();
        for (Entity entity : handler.getSelectedEntities()) {
            if (!shouldRenderEntityTargetLines(entity)) {
                continue;
            }
            BlockPos bombard = handler.getBombardTarget(entity);
            if (bombard != null) {
                renderBombardTarget(poseStack, entity, bombard);
            }
            CopyOnWriteArrayList<BlockPos> patrol = handler.getPatrolPointsMap().get(entity);
            if (patrol != null) {
                renderPatrolPositions(poseStack, entity, patrol);
            }
            CopyOnWriteArraySet<TargetInfo> targets = handler.getCombinedTargetMap().get(entity);
            if (targets != null) {
                renderTargetPositions(poseStack, entity, targets, entity.m_20182_(), rendered, List.of(entity));
            }
        }
    }

    public static boolean shouldRenderEntityTargetLines(Entity entity) {
        return entity instanceof BaseCombatEntity && entity.m_6084_();
    }

    private static void renderTargetPositions(PoseStack poseStack, Entity entity,
            CopyOnWriteArraySet<TargetInfo> targetPositions, Vec3 entityPos, Set<BlockPos> renderedPositions,
            List<Entity> selectedEntities) {
        for (TargetInfo target : targetPositions) {
            if (target.getPosition() != null) {
                renderedPositions.add(target.getPosition());
            }
        }
    }

    private static void renderPatrolPositions(PoseStack poseStack, Entity entity, CopyOnWriteArrayList<BlockPos> patrolPoints) {
    }

    private static void renderBombardTarget(PoseStack poseStack, Entity entity, BlockPos target) {
    }
}
