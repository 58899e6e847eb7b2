// Stand-in for Minecraft's ExperienceOrb (not the real class).
package net.minecraft.world.entity;

public class ExperienceOrb extends Entity {
}
