// Stand-in for Minecraft's Horse (not the real class).
package net.minecraft.world.entity.animal.horse;

public class Horse {
}
