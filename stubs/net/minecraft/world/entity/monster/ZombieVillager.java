// Stand-in for Minecraft's ZombieVillager (not the real class).
package net.minecraft.world.entity.monster;

public class ZombieVillager {
}
