// Stand-in for Minecraft's DimensionType (not the real class): a dimension's fixed time and vertical extent.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

public record DimensionType(OptionalLong f_63854_, boolean hasSkyLight, int minY, int height) {
}
