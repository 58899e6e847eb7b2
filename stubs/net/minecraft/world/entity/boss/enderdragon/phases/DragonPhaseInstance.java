// Stand-in for Minecraft's DragonPhaseInstance (not the real class).
package net.minecraft.world.entity.boss.enderdragon.phases;

public class DragonPhaseInstance {
}
