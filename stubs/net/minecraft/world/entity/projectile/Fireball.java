// Stand-in for Minecraft's Fireball (not the real class): a hurting projectile drawn as an item.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class Fireball extends AbstractHurtingProjectile implements ItemSupplier {
    private ItemStack item = ItemStack.f_41583_;

    protected Fireball(EntityType<? extends Fireball> type, Level level) {
        super(type, level);
    }

    protected Fireball(EntityType<? extends Fireball> type, LivingEntity shooter, double powerX, double powerY,
            double powerZ, Level level) {
        super(type, shooter, powerX, powerY, powerZ, level);
    }

    public void m_37010_(ItemStack stack) {
        // The whole stack is kept with its count; Minecraft keeps a one-item copy, and ignores a
        // plain fire charge that has no tag.
        item = stack.m_41777_();
    }

    @Override
    public ItemStack m_7846_() {
        return item.m_41619_() ? new ItemStack(Items.f_42613_) : item;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        item = tag.m_128441_("Item") ? ItemStack.m_41712_(tag.m_128469_("Item")) : ItemStack.f_41583_;
    }
}
