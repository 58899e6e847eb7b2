/*
 * Draws yellow wire boxes around the unload point of each selected entity that
 * CustomSiegeTransport supports, but only while Freecam is on and f_91073_ is non-null. It runs at
 * the AFTER_TRANSLUCENT_BLOCKS stage, takes the selection from ClientSelection and the points from
 * CarrierState.unload. All boxes go into one line buffer, which is drawn at the end.
 */
package com.garmera.hywrecruitmentmanager.mounts.client;

import com.garmera.hywrecruitmentmanager.mounts.siege.CustomSiegeTransport;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.freecam.Freecam;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class TransportUnloadOverlay {
    private TransportUnloadOverlay() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || !Freecam.isEnabled()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        // The push is matched by the pop at the end, and the translation by minus the camera
        // position lets the boxes below be given in world coordinates.
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        for (Entity entity : ClientSelection.selectedEntities()) {
            if (!CustomSiegeTransport.supports(entity)) continue;
            // A null point means this entity has no unload point, so it gets no boxes.
            Vec3 origin = CarrierState.unload(entity);
            if (origin == null) continue;
            // The inner box is 1 wide and 1 tall, centred on the point's x and z, with its base at
            // the point's y. For a point at (10, 64, 20) it spans 9.5–10.5, 64–65 and 19.5–20.5.
            // The arguments 1, 1, 0, 1 give an opaque yellow.
            LevelRenderer.m_109646_(pose, lines, new AABB(origin.f_82479_ - 0.5, origin.f_82480_, origin.f_82481_ - 0.5, origin.f_82479_ + 0.5, origin.f_82480_ + 1, origin.f_82481_ + 0.5),
                    1, 1, 0, 1);
            // The outer box is 3 wide (±1.5 on x and z) and the same height, outlining the area
            // around the point.
            LevelRenderer.m_109646_(pose, lines, new AABB(origin.f_82479_ - 1.5, origin.f_82480_, origin.f_82481_ - 1.5, origin.f_82479_ + 1.5, origin.f_82480_ + 1, origin.f_82481_ + 1.5),
                    1, 1, 0, 1);
        }
        // Ends the line batch here, so the lines gathered in the loop are drawn during this stage.
        buffers.m_109912_(RenderType.m_110504_());
        pose.m_85849_();
    }
}
