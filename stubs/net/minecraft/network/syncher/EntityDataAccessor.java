// Stand-in for Minecraft's EntityDataAccessor (not the real class).
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
