// Stand-in for Minecraft's ParticleEngine (not the real class): makes plain moving particles in the client's current level.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    /** A particle for options at x, y, z moving by xd, yd, zd, in the client's level; none without a level. */
    private Particle makeParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? null : new PlainParticle(level, x, y, z, xd, yd, zd);
    }

    private static final class PlainParticle extends Particle {
        PlainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            super(level, x, y, z, xd, yd, zd);
        }

        @Override
        public void m_5744_(VertexConsumer consumer, Camera camera, float partialTick) {
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107430_;
        }
    }
}
