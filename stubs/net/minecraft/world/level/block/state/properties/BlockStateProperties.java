// Stand-in for Minecraft's BlockStateProperties (not the real class).
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
