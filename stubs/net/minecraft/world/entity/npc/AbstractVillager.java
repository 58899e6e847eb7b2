// Stand-in for Minecraft's AbstractVillager (not the real class).
package net.minecraft.world.entity.npc;

public class AbstractVillager {
}
