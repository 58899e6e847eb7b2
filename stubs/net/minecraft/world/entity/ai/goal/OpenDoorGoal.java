// Stand-in for Minecraft's OpenDoorGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class OpenDoorGoal {
}
