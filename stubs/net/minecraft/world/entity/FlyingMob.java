// Stand-in for Minecraft's FlyingMob (not the real class).
package net.minecraft.world.entity;

public class FlyingMob {
}
