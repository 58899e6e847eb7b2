// Stand-in for Minecraft's client's SoundInstance (not the real class).
package net.minecraft.client.resources.sounds;

public class SoundInstance {
    public static class Attenuation {
    }
}
