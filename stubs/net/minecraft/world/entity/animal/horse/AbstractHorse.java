// Stand-in for Minecraft's AbstractHorse (not the real class).
package net.minecraft.world.entity.animal.horse;

public class AbstractHorse {
}
