// Stand-in for Minecraft's LightningBolt (not the real class).
package net.minecraft.world.entity;

public class LightningBolt extends Entity {
}
