/*
 * Simulates and draws particles for the mage preview scene in its own list, apart from the game's
 * particle engine. Particles come from the `PreviewParticleFactory` mixin, created within
 * `scene.inside`, either directly or by replaying serialized level-particle packets in `accept`.
 * They are collected by `capture`, up to 2048 in all. Each client tick advances them within the
 * scene, routing particles spawned meanwhile through `PENDING`. `draw` renders them per render
 * type with the caller's pose and camera rotation. Everything is cleared when there is no client
 * level or no scene.
 */
package com.garmera.hywrecruitmentmanager.mage.client;

import com.garmera.hywrecruitmentmanager.mixin.PreviewParticleFactory;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client-side particles simulated and drawn for the mage preview scene.
 */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class MagePreviewParticles {

    /**
     * Live particles. They are ticked, drawn and capped at 2048 together with `PENDING`.
     */
    private static final List<Particle> PARTICLES = new ArrayList<>();
    /**
     * Holds particles captured while `PARTICLES.removeIf` is running, so the list is not changed
     * during iteration. They are merged once the tick ends.
     */
    private static final List<Particle> PENDING = new ArrayList<>();
    /**
     * True only inside `tick`'s `removeIf` pass; `capture` reads it to pick the target list.
     */
    private static boolean ticking;
    private static long created;

    /** Total particles captured since the last clear. */
    public static long createdCount() {
        return created;
    }
    private static final Random RANDOM = new Random();
    /**
     * Only its rotation is ever set, from the quaternion passed to `draw`. It is then handed to
     * each particle's `m_5744_`.
     */
    private static final Camera CAMERA = new Camera();

    private MagePreviewParticles() {
    }

    /**
     * Also resets the created counter, so `createdCount` is measured from the last clear.
     */
    public static void clear() {
        PARTICLES.clear();
        PENDING.clear();
        created = 0;
    }

    public static void capture(Particle particle) {
        // The cap counts both lists, so pending particles use up room too. A null particle is
        // neither stored nor counted.
        if (particle != null && PARTICLES.size() + PENDING.size() < 2048) {
            (ticking ? PENDING : PARTICLES).add(particle);
            created++;
        }
    }

    public static void add(MagePreviewScene scene, ParticleOptions options, double x, double y, double z,
                           double velocityX, double velocityY, double velocityZ) {
        // This early check sees only `PARTICLES`; `capture` applies the full cap afterwards.
        if (PARTICLES.size() >= 2048) return;
        // The factory call runs within `scene.inside`. Its result may be null, which `capture`
        // ignores.
        scene.inside(() -> capture(((PreviewParticleFactory) Minecraft.m_91087_().f_91061_)
                .hyrm$previewParticle(options, x, y, z, velocityX, velocityY, velocityZ)));
    }

    /** Tinted preview particle with a random brightness. */
    public static void colored(MagePreviewScene scene, ParticleOptions options, double x, double y, double z,
                               double velocityX, double velocityY, double velocityZ,
                               float red, float green, float blue, double scale) {
        scene.inside(() -> {
            var particle = ((PreviewParticleFactory) Minecraft.m_91087_().f_91061_)
                    .hyrm$previewParticle(options, x, y, z, velocityX, velocityY, velocityZ);
            if (particle != null) {
                // Brightness is 0.75 plus a quarter of `m_188501_`. A value of 0.4 gives 0.85, so
                // a red of 1.0 becomes 0.85.
                float brightness = 0.75F + scene.f_46441_.m_188501_() * 0.25F;
                particle.m_107253_(red * brightness, green * brightness, blue * brightness);
                particle.m_107268_((float) scale);
                capture(particle);
            }
        });
    }

    /**
     * Each payload is decoded as one level-particles packet. Without a client level, the whole
     * batch is ignored.
     */
    public static void accept(List<byte[]> packets) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        for (byte[] payload : packets) {
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
            try {
                ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(buffer);
                // A count of 0 still yields one particle, and 5 yields five. The loop stops early
                // once `PARTICLES` reaches 2048.
                for (int i = 0; i < Math.max(1, packet.m_132321_()) && PARTICLES.size() < 2048; i++) {
                    double x = packet.m_132314_();
                    double y = packet.m_132315_();
                    double z = packet.m_132316_();
                    double vx;
                    double vy;
                    double vz;
                    // With count 0 the position is exact, and `m_132317_`, `m_132318_` and
                    // `m_132319_` times `m_132320_` become the velocity. Values (1, 0, 0) with 0.5
                    // give velocity (0.5, 0, 0).
                    if (packet.m_132321_() == 0) {
                        vx = packet.m_132317_() * packet.m_132320_();
                        vy = packet.m_132318_() * packet.m_132320_();
                        vz = packet.m_132319_() * packet.m_132320_();
                    } else {
                        // With a nonzero count, those same values scale a Gaussian position
                        // spread. Velocity is Gaussian times `m_132320_`.
                        x += RANDOM.nextGaussian() * packet.m_132317_();
                        y += RANDOM.nextGaussian() * packet.m_132318_();
                        z += RANDOM.nextGaussian() * packet.m_132319_();
                        vx = RANDOM.nextGaussian() * packet.m_132320_();
                        vy = RANDOM.nextGaussian() * packet.m_132320_();
                        vz = RANDOM.nextGaussian() * packet.m_132320_();
                    }
                    // Looked up for each particle; with no scene, the particle is dropped.
                    MagePreviewScene scene = MagePreviewClient.scene();
                    if (scene != null) {
                        add(scene, packet.m_132322_(), x, y, z, vx, vy, vz);
                    }
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Malformed packet data is skipped.
            } finally {
                // Releases the wrapper of this payload whether decoding succeeded or not.
                buffer.release();
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Advances once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        if (Minecraft.m_91087_().f_91073_ == null) {
            clear();
            return;
        }
        MagePreviewScene scene = MagePreviewClient.scene();
        if (scene == null) {
            clear();
            return;
        }
        // While paused, particles are kept but frozen; they are neither aged nor removed.
        if (MagePreviewClient.paused()) {
            return;
        }
        // Tick inside the preview level; particles captured meanwhile wait in PENDING.
        ticking = true;
        try {
            // Each particle runs `m_5989_` and is removed once `m_107276_` is false. A particle
            // that throws is removed alone, without stopping the pass.
            scene.inside(() -> PARTICLES.removeIf(particle -> {
                try {
                    particle.m_5989_();
                    return !particle.m_107276_();
                } catch (RuntimeException | LinkageError unsupported) {
                    return true;
                }
            }));
        } finally {
            // Runs even if the pass throws, so pending particles are never lost and `ticking`
            // never stays set.
            ticking = false;
            PARTICLES.addAll(PENDING);
            PENDING.clear();
        }
    }

    public static void draw(PoseStack poseStack, Quaternionf cameraRotation) {
        // Uses `m_91296_` from the client as the partial tick.
        draw(poseStack, cameraRotation, Minecraft.m_91087_().m_91296_());
    }

    public static void draw(PoseStack poseStack, Quaternionf cameraRotation, float partialTick) {
        // Returns before touching any render state when there is nothing to draw.
        if (PARTICLES.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        Tesselator tesselator = Tesselator.m_85913_();
        CAMERA.m_253121_().set(cameraRotation);
        // Insertion order keeps each render type once, in first-seen order, so every batch is
        // begun and ended a single time.
        LinkedHashSet<ParticleRenderType> types = new LinkedHashSet<>();
        PARTICLES.forEach(particle -> types.add(particle.m_7556_()));
        // The shader and fog bounds are saved here and restored in the outer finally. Fog start
        // and end are both pushed to `Float.MAX_VALUE` for the draw.
        ShaderInstance previousShader = RenderSystem.getShader();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        // Paired with `m_109891_` in the outer finally.
        minecraft.f_91063_.m_109154_().m_109896_();
        RenderSystem.disableCull();
        try {
            for (ParticleRenderType type : types) {
                // Particles of `f_107434_` type are never drawn here.
                if (type == ParticleRenderType.f_107434_) continue;
                // Every preview batch is drawn with the particle shader.
                RenderSystem.setShader(GameRenderer::m_172829_);
                // `m_6505_` begins the type's batch on the tesselator builder. The inner finally
                // calls `m_6294_`, so every begun batch is ended even if a particle throws.
                type.m_6505_(tesselator.m_85915_(), minecraft.m_91097_());
                // Wraps the builder so vertex positions go through the caller's current pose
                // matrix.
                Transformed vertices = new Transformed(tesselator.m_85915_(), poseStack.m_85850_().m_252922_());
                try {
                    // Every type scans the whole list, so the work grows with types times
                    // particles.
                    for (Particle particle : PARTICLES) {
                        if (particle.m_7556_() == type) {
                            particle.m_5744_(vertices, CAMERA, partialTick);
                        }
                    }
                } finally {
                    type.m_6294_(tesselator);
                }
            }
        } finally {
            // Depth mask, blend and cull are set to fixed values, not to the states saved before
            // the draw.
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            minecraft.f_91063_.m_109154_().m_109891_();
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    /**
     * A `VertexConsumer` that passes every call to the builder except two. Positions are sent
     * through `m_252986_` with the pose matrix, and `m_7120_` always sends 240, 240.
     */
    private record Transformed(VertexConsumer delegate, Matrix4f matrix)
            implements VertexConsumer {

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_252986_(matrix, (float) x, (float) y, (float) z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            delegate.m_6122_(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            // Both arguments are ignored; every vertex gets 240, 240 whatever the particle passes.
            delegate.m_7120_(240, 240);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }
}
