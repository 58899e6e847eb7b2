// Stand-in for Minecraft's FeatureFlagSet (not the real class): the enabled experimental features; the stand-in enables none.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
}
