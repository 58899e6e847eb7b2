// Stand-in for Minecraft's Saddleable (not the real class).
package net.minecraft.world.entity;

import net.minecraft.sounds.SoundSource;

public interface Saddleable {
    void m_5853_(SoundSource source);

    boolean m_6254_();
}
