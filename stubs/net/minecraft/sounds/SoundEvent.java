// Stand-in for Minecraft's SoundEvent (not the real class).
package net.minecraft.sounds;

public class SoundEvent {
}
