// Stand-in for Minecraft's ProjectileWeaponItem (not the real class): a weapon that fires ammunition items.
package net.minecraft.world.item;

import java.util.function.Predicate;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    public Predicate<ItemStack> m_6442_() {
        return m_6437_();
    }

    public abstract Predicate<ItemStack> m_6437_();

    public abstract int m_6615_();
}
