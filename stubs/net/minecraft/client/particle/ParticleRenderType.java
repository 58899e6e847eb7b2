// Stand-in for Minecraft's ParticleRenderType (not the real class): how a batch of particles is drawn; begin and end draw nothing.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    ParticleRenderType f_107430_ = new Named("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType f_107434_ = new Named("NO_RENDER");

    void m_6505_(BufferBuilder builder, TextureManager textures);

    void m_6294_(Tesselator tesselator);

    final class Named implements ParticleRenderType {
        private final String name;

        private Named(String name) {
            this.name = name;
        }

        @Override
        public void m_6505_(BufferBuilder builder, TextureManager textures) {
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
