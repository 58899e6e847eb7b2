// Stand-in for Minecraft's ShieldItem (not the real class): an off-hand item that blocks.
package net.minecraft.world.item;

import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public class ShieldItem extends Item {
    public ShieldItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        return action == ToolActions.SHIELD_BLOCK;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }
}
