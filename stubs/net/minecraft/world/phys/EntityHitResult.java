// Stand-in for Minecraft's EntityHitResult (not the real class).
package net.minecraft.world.phys;

public class EntityHitResult {
}
