// Stand-in for Minecraft's SoundInstance (not the real class): a sound to play; nothing is heard.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation m_7904_();

    SoundSource m_8070_();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
