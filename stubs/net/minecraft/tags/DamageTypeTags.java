// Stand-in for Minecraft's DamageTypeTags (not the real class).
package net.minecraft.tags;

public class DamageTypeTags {
}
