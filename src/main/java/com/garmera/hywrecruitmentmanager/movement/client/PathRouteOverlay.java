/*
 * Keeps the last route cells and dimension received through update in shared static fields, clears
 * them on logout, and draws each cell as a line box. Drawing happens after the translucent-block
 * stage, and only while the client level's dimension equals the stored one. update replaces both
 * fields together, so the cells always belong to the dimension stored with them.
 */
package com.garmera.hywrecruitmentmanager.movement.client;

import com.garmera.hywrecruitmentmanager.movement.network.MovementNetwork;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Debug preview of the route cells sent by the server. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class PathRouteOverlay {
    private static ResourceLocation dimension;
    private static List<MovementNetwork.RouteCell> nodes = List.of();

    private PathRouteOverlay() {}

    public static void update(ResourceLocation dimension,
                              List<MovementNetwork.RouteCell> nodes) {
        PathRouteOverlay.dimension = dimension;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // affect what is drawn.
        PathRouteOverlay.nodes = List.copyOf(nodes);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        dimension = null;
        nodes = List.of();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        final Minecraft minecraft = Minecraft.m_91087_();
        // A null dimension, before any update or after logout, never equals the level's id, so
        // nothing is drawn.
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().m_135782_().equals(dimension)
                || nodes.isEmpty()) {
            return;
        }
        final PoseStack pose = event.getPoseStack();
        final Vec3 camera = event.getCamera().m_90583_();
        pose.m_85836_();
        // Shifting by the negative camera position lets boxes be built in world coordinates; the
        // matching call at the end undoes this shift.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        final MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        final VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        for (MovementNetwork.RouteCell cell : nodes) {
            BlockPos pos = cell.position();
            // The box spans width blocks on x and z from the cell position, and from floor up to
            // floor + height. For example, position (10, y, 20) with floor 64, width 2 and height
            // 3 gives x 10–12, y 64–67, z 20–22; the block y is not used.
            final var box = new AABB(pos.m_123341_(), cell.floor(), pos.m_123343_(), pos.m_123341_() + cell.width(),
                    cell.floor() + cell.height(), pos.m_123343_() + cell.width()).m_82400_(0.002);
            LevelRenderer.m_109646_(pose, lines, box, 1.0F, 0.55F, 0.2F, 0.75F);
        }
        // Ends the batch for the same render type the line consumer came from, before the pose is
        // restored.
        buffers.m_109912_(RenderType.m_110504_());
        pose.m_85849_();
    }
}
