// Stand-in for Minecraft's SimpleParticleType (not the real class): a particle without arguments, its own options.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter, new ParticleOptions.Deserializer<>() {
            @Override
            public SimpleParticleType m_5739_(ParticleType<SimpleParticleType> type, StringReader reader) {
                return (SimpleParticleType) type;
            }

            @Override
            public SimpleParticleType m_6507_(ParticleType<SimpleParticleType> type, FriendlyByteBuf buffer) {
                return (SimpleParticleType) type;
            }
        });
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
    }

    @Override
    public SimpleParticleType m_6012_() {
        return this;
    }

    @Override
    public String m_5942_() {
        return String.valueOf(BuiltInRegistries.f_257034_.m_7981_(this));
    }
}
