// Stand-in for Minecraft's ItemSupplier (not the real class).
package net.minecraft.world.entity.projectile;

public interface ItemSupplier {
}
