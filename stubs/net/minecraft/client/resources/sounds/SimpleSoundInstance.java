// Stand-in for Minecraft's client's SimpleSoundInstance (not the real class).
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
