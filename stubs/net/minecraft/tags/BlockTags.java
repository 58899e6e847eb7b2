// Stand-in for Minecraft's BlockTags (not the real class): the block tag keys the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13090_ = create("planks");
    public static final TagKey<Block> f_13095_ = create("wooden_doors");
    public static final TagKey<Block> f_13102_ = create("wooden_trapdoors");
    public static final TagKey<Block> f_13106_ = create("logs");
    public static final TagKey<Block> f_13035_ = create("leaves");
    public static final TagKey<Block> f_13041_ = create("flowers");
    public static final TagKey<Block> f_13076_ = create("fire");
    public static final TagKey<Block> f_13082_ = create("climbable");
    public static final TagKey<Block> f_278394_ = create("replaceable");
    public static final TagKey<Block> f_144280_ = create("mineable/axe");
    public static final TagKey<Block> f_144282_ = create("mineable/pickaxe");
    public static final TagKey<Block> f_144283_ = create("mineable/shovel");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name));
    }
}
