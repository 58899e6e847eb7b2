// Stand-in for Minecraft's SynchedEntityData (not the real class).
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class DataItem {
    }
    public static class DataValue<T> {
    }
}
