// Stand-in for Minecraft's TargetingConditions (not the real class).
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
