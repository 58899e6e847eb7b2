// Stand-in for Minecraft's Activity (not the real class).
package net.minecraft.world.entity.schedule;

public class Activity {
}
