/*
 * Draws HeldItemProjectile entities on the client and registers itself as their renderer during
 * the mod-bus renderer event. Each frame scales the pose by the shot's visual scale and then takes
 * one of three paths. SNOWBALL style billboards the held item toward the camera, one specific item
 * is drawn with the trident model and thrown-trident texture, and every other item is drawn along
 * the shot's interpolated yaw and pitch. A push and pop surround all of this, so the base renderer
 * runs without these transforms.
 */
package com.garmera.hywrecruitmentmanager.abilities.client;

import com.garmera.hywrecruitmentmanager.abilities.HeldItemProjectile;
import com.garmera.hywrecruitmentmanager.abilities.HeldItemProjectiles;
import com.garmera.hywrecruitmentmanager.editor.data.HeldItemThrowSpec;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.TridentModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.ThrownTridentRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HeldItemProjectileRenderer extends EntityRenderer<HeldItemProjectile> {
    /**
     * The item renderer and trident model are taken from the context once at construction and
     * reused every frame.
     */
    private final ItemRenderer items;
    private final TridentModel trident;

    public HeldItemProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.m_174025_();
        this.trident = new TridentModel(context.m_174023_(ModelLayers.f_171255_));
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Binds the projectile entity type to this constructor; the subscriber annotation limits
        // this to the client.
        event.registerEntityRenderer(HeldItemProjectiles.TYPE.get(), HeldItemProjectileRenderer::new);
    }

    @Override
    public void m_7392_(HeldItemProjectile shot, float yaw, float partial,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        // Every transform below is undone by the matching pop before the base render call.
        pose.m_85836_();
        final float visualScale = shot.visualScale();
        // This uniform scale applies on every path and multiplies with later scales; for example,
        // visualScale 2 with ARROW style gives 2 × 0.75 = 1.5 overall.
        pose.m_85841_(visualScale, visualScale, visualScale);
        if (shot.style() == HeldItemThrowSpec.Style.SNOWBALL) {
            // Billboard the item toward the camera.
            pose.m_252781_(f_114476_.m_253208_());
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            items.m_269128_(shot.m_7846_(), ItemDisplayContext.GROUND,
                    light, OverlayTexture.f_118083_, pose, buffers,
                    shot.m_9236_(), shot.m_19879_());
        } else {
            // Yaw and pitch are blended between the previous and current tick by partial, so the
            // shot turns smoothly between ticks.
            pose.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14189_(partial, shot.f_19859_, shot.m_146908_()) - 90.0F));
            final float pitch = Mth.m_14179_(partial, shot.f_19860_, shot.m_146909_());
            // The item checked here skips the item renderer and draws the trident model; its pitch
            // offset is +90 rather than the -45 used for other items.
            if (shot.m_7846_().m_150930_(Items.f_42713_)) {
                pose.m_252781_(Axis.f_252403_.m_252977_(pitch + 90.0F));
                // The vertex buffer uses the texture from ThrownTridentRenderer, so the shot looks
                // like a thrown trident whatever the stack holds beyond its item.
                final VertexConsumer consumer = ItemRenderer.m_115222_(buffers,
                        trident.m_103119_(ThrownTridentRenderer.f_116094_),
                        false, shot.m_7846_().m_41790_());
                trident.m_7695_(pose, consumer, light,
                        OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            } else {
                pose.m_252781_(Axis.f_252403_.m_252977_(pitch - 45.0F));
                // ARROW shrinks the item to 0.75, and every other non-snowball style enlarges it
                // to 1.15, on top of visualScale.
                final float itemScale = shot.style() == HeldItemThrowSpec.Style.ARROW
                        ? 0.75F : 1.15F;
                pose.m_85841_(itemScale, itemScale, itemScale);
                items.m_269128_(shot.m_7846_(), ItemDisplayContext.NONE,
                        light, OverlayTexture.f_118083_, pose, buffers,
                        shot.m_9236_(), shot.m_19879_());
            }
        }
        pose.m_85849_();
        // Called after the pop, so base rendering is unaffected by this method's scale and
        // rotations.
        super.m_7392_(shot, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(HeldItemProjectile shot) {
        // Only the atlas location is returned here; the paths in the render method choose their
        // own buffers.
        return TextureAtlas.f_118259_;
    }
}
