// Stand-in for Minecraft's DamageTypes (not the real class).
package net.minecraft.world.damagesource;

public class DamageTypes {
}
