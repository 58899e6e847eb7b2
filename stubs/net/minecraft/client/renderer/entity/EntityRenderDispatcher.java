// Stand-in for Minecraft's EntityRenderDispatcher (not the real class): finds each entity's renderer and hands it the draw call.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EntityRenderDispatcher {
    public Camera f_114358_;
    private final EntityRendererProvider.Context context;
    private final NoopRenderer<Entity> fallback;
    private Map<EntityType<?>, EntityRenderer<?>> renderers;
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.context = new EntityRendererProvider.Context(this, new ItemRenderer(), new ModelManager(), new EntityModelSet());
        this.fallback = new NoopRenderer<>(context);
    }

    /** The renderer registered for the entity's type (made on first use); a drawing-free one for types without. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // Renderers are made on first lookup here, while Minecraft builds them on resource reload
        // and picks player renderers by skin model rather than by entity type.
        if (renderers == null) {
            renderers = EntityRenderers.m_174049_(context);
        }
        EntityRenderer<?> renderer = renderers.get(entity.m_6095_());
        return renderer == null ? fallback : (EntityRenderer<? super T>) renderer;
    }

    public void m_114408_(Level level, Camera camera, Entity crosshairPickEntity) {
        this.f_114358_ = camera;
        this.cameraOrientation = camera == null ? new Quaternionf() : new Quaternionf(camera.m_253121_());
    }

    public void m_252923_(Quaternionf orientation) {
        this.cameraOrientation = orientation;
    }

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    public void m_114468_(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    /** Moves pose to x, y, z (camera-relative) and lets the entity's renderer draw it. */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        pose.m_85836_();
        // Only the translation and the renderer's own draw happen here; Minecraft's dispatcher
        // also applies the renderer's offset and draws shadows, flames and debug hitboxes.
        pose.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }
}
