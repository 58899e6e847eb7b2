// Stand-in for Forge's PlaySoundEvent (not the real class).
package net.minecraftforge.client.event.sound;

public class PlaySoundEvent {
}
