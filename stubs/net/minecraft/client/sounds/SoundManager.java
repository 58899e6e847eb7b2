// Stand-in for Minecraft's SoundManager (not the real class): tracks which sounds are playing (after Forge's PlaySoundEvent); no audio is made.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getSound() != null) {
            playing.add(event.getSound());
        }
    }

    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    /**
     * Active until stopped; Minecraft also drops finished sounds.
     */
    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }
}
