// Stand-in for Minecraft's Camel (not the real class).
package net.minecraft.world.entity.animal.camel;

public class Camel {
}
