// Stand-in for Minecraft's ArmorStand (not the real class).
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
