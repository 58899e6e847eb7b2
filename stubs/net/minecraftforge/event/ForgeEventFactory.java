// Stand-in for Forge's ForgeEventFactory (not the real class).
package net.minecraftforge.event;

public class ForgeEventFactory {
}
