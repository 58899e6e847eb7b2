// Stand-in for Forge's RegisterKeyMappingsEvent (not the real class).
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent {
}
