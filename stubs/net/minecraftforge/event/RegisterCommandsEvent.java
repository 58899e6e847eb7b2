// Stand-in for Forge's RegisterCommandsEvent (not the real class).
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
