// Stand-in for Minecraft's ClientboundLevelParticlesPacket (not the real class): one particle burst: type, position, spread, speed, count.
package net.minecraft.network.protocol.game;

import io.netty.handler.codec.DecoderException;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundLevelParticlesPacket implements Packet<ClientGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float xDist;
    private final float yDist;
    private final float zDist;
    private final float maxSpeed;
    private final int count;
    private final boolean overrideLimiter;
    private final ParticleOptions particle;

    public ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z,
                                           float xDist, float yDist, float zDist, float maxSpeed, int count) {
        this.particle = particle;
        this.overrideLimiter = overrideLimiter;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xDist = xDist;
        this.yDist = yDist;
        this.zDist = zDist;
        this.maxSpeed = maxSpeed;
        this.count = count;
    }

    public ClientboundLevelParticlesPacket(FriendlyByteBuf buffer) {
        ParticleType<?> type = BuiltInRegistries.f_257034_.m_7745_(buffer.m_130281_());
        if (type == null) throw new DecoderException("Unknown particle type");
        this.overrideLimiter = buffer.readBoolean();
        this.x = buffer.readDouble();
        this.y = buffer.readDouble();
        this.z = buffer.readDouble();
        this.xDist = buffer.readFloat();
        this.yDist = buffer.readFloat();
        this.zDist = buffer.readFloat();
        this.maxSpeed = buffer.readFloat();
        this.count = buffer.readInt();
        this.particle = readParticle(buffer, type);
    }

    private static <T extends ParticleOptions> T readParticle(FriendlyByteBuf buffer, ParticleType<T> type) {
        return type.m_123743_().m_6507_(type, buffer);
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        // The particle type goes out as its resource location, unlike Minecraft, which writes the
        // type's numeric registry id.
        buffer.m_130085_(BuiltInRegistries.f_257034_.m_7981_(particle.m_6012_()));
        buffer.writeBoolean(overrideLimiter);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(xDist);
        buffer.writeFloat(yDist);
        buffer.writeFloat(zDist);
        buffer.writeFloat(maxSpeed);
        buffer.writeInt(count);
        particle.m_7711_(buffer);
    }

    public double m_132314_() {
        return x;
    }

    public double m_132315_() {
        return y;
    }

    public double m_132316_() {
        return z;
    }

    public float m_132317_() {
        return xDist;
    }

    public float m_132318_() {
        return yDist;
    }

    public float m_132319_() {
        return zDist;
    }

    public float m_132320_() {
        return maxSpeed;
    }

    public int m_132321_() {
        return count;
    }

    public ParticleOptions m_132322_() {
        return particle;
    }
}
