/*
 * Classifies blocks for mob block breaking and looks up the matching entry in a BlockBreakingSpec.
 * tier assigns 0 to 5 from hardness and tags, and passage recognises doors, fence gates and
 * trapdoors as wooden or iron. permits and seconds both prefer the passage entry over the tier
 * entry. Tier 0 always blocks permits and gives infinite time for non-passages.
 */
package com.garmera.hywrecruitmentmanager.breaking;

import com.garmera.hywrecruitmentmanager.editor.data.BlockBreakingSpec;
import com.garmera.hywrecruitmentmanager.editor.data.BlockBreakingSpec.Mode;
import com.garmera.hywrecruitmentmanager.editor.data.BlockBreakingSpec.Passage;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class BreakingRules {
    private BreakingRules(){}

    /**
     * For the upper half of a door standing on a matching lower half, returns the lower position,
     * so both halves resolve to one target.
     */
    public static BlockPos root(BlockGetter level,BlockPos pos){
        BlockState state=level.m_8055_(pos);
        return state.m_60734_() instanceof DoorBlock&&state.m_61143_(DoorBlock.f_52730_)==DoubleBlockHalf.UPPER&&level.m_8055_(pos.m_7495_()).m_60734_()==state.m_60734_()?pos.m_7495_():pos;
    }

    public static int tier(BlockGetter level,BlockPos pos){
        BlockState state=level.m_8055_(pos);
        float hardness=state.m_60800_(level,pos);
        // Tier 0 means unbreakable: air, liquids, and negative or non-finite hardness.
        if(state.m_60795_()||state.m_60734_() instanceof LiquidBlock||hardness<0f||!Float.isFinite(hardness))return 0;
        // Zero hardness, or any of these three tags, gives tier 1 before the hardness-20 check.
        if(hardness==0f||state.m_204336_(BlockTags.f_13041_)||state.m_204336_(BlockTags.f_13035_)||state.m_204336_(BlockTags.f_278394_))return 1;
        // A hardness of 20 or more yields tier 5 regardless of the remaining tags.
        if(hardness>=20f)return 5;
        if(state.m_204336_(BlockTags.f_144283_))return 2;
        if(state.m_204336_(BlockTags.f_144280_)||state.m_204336_(BlockTags.f_13106_)||state.m_204336_(BlockTags.f_13090_))return 3;
        if(state.m_204336_(BlockTags.f_144282_)||hardness>3f)return 4;
        // Falls back on hardness alone: for example, 0.5 gives tier 2 and 2.0 gives tier 3.
        return hardness<=.8?2:hardness<=3?3:4;
    }

    public static boolean permits(BlockBreakingSpec settings,BlockGetter level,BlockPos pos){
        int tier=tier(level,pos);
        Passage passage=passage(level.m_8055_(pos));
        // Mode OFF or tier 0 denies breaking, even for doors and gates that have their own passage
        // entry.
        return settings.mode()!=Mode.OFF&&tier>0&&(passage==null?settings.tier(tier):settings.passage(passage)).enabled();
    }

    public static double seconds(BlockBreakingSpec settings,BlockGetter level,BlockPos pos){
        Passage passage=passage(level.m_8055_(pos));
        int tier=tier(level,pos);
        // Does not check the mode. A non-passage block with tier 0 returns infinite seconds.
        return passage!=null?settings.passage(passage).seconds():tier>0?settings.tier(tier).seconds():Double.POSITIVE_INFINITY;
    }

    public static Passage passage(BlockState state){
        Block block=state.m_60734_();
        // A passage counts as wooden through these tags, or, when the excluding tag is absent,
        // through its default state's sound type. Any other passage is treated as iron.
        boolean wood=state.m_204336_(BlockTags.f_13095_)||state.m_204336_(BlockTags.f_13102_)||
                state.m_204336_(BlockTags.f_144280_)&&!state.m_204336_(BlockTags.f_144282_)||
                !state.m_204336_(BlockTags.f_144282_)&&(block.m_49966_().m_60827_()==SoundType.f_56736_||block.m_49966_().m_60827_()==SoundType.f_244244_);
        if(block instanceof DoorBlock)return wood?Passage.WOODEN_DOOR:Passage.IRON_DOOR;
        if(block instanceof FenceGateBlock)return wood?Passage.WOODEN_GATE:Passage.IRON_GATE;
        if(block instanceof TrapDoorBlock)return wood?Passage.WOODEN_TRAPDOOR:Passage.IRON_TRAPDOOR;
        return null;
    }
}
