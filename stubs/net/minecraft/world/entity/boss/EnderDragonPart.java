// Stand-in for Minecraft's EnderDragonPart (not the real class).
package net.minecraft.world.entity.boss;

public class EnderDragonPart {
}
