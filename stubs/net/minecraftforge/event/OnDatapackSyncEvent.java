// Stand-in for Forge's OnDatapackSyncEvent (not the real class).
package net.minecraftforge.event;

public class OnDatapackSyncEvent {
}
