// Stand-in for Forge's IEventBus (not the real class).
package net.minecraftforge.eventbus.api;

public class IEventBus {
}
