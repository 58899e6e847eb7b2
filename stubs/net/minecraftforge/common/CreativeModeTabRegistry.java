// Stand-in for Forge's CreativeModeTabRegistry (not the real class).
package net.minecraftforge.common;

public class CreativeModeTabRegistry {
}
