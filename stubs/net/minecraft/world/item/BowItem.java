// Stand-in for Minecraft's BowItem (not the real class): a drawn bow that shoots arrows.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.entity.projectile.AbstractArrow;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    public AbstractArrow customArrow(AbstractArrow arrow) {
        return arrow;
    }

    @Override
    public Predicate<ItemStack> m_6437_() {
        return stack -> stack.m_41720_() instanceof ArrowItem;
    }

    @Override
    public int m_6615_() {
        return 15;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }
}
