// Stand-in for Minecraft's ParticleType (not the real class): a kind of particle and how its arguments are read.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

public abstract class ParticleType<T extends ParticleOptions> {
    private final ParticleOptions.Deserializer<T> deserializer;

    protected ParticleType(boolean overrideLimiter, ParticleOptions.Deserializer<T> deserializer) {
        this.deserializer = deserializer;
    }

    public ParticleOptions.Deserializer<T> m_123743_() {
        return deserializer;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_257034_.m_7981_(this));
    }
}
