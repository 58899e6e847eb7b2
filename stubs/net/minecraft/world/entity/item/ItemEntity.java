// Stand-in for Minecraft's ItemEntity (not the real class): a dropped item stack with a pickup delay and an age.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_146922_(m_217043_().m_188501_() * 360.0F);
        m_20334_(m_217043_().m_188500_() * 0.2D - 0.1D, 0.2D, m_217043_().m_188500_() * 0.2D - 0.1D);
        this.item = stack;
    }

    @Override
    protected void m_8097_() {
    }

    public void m_32060_() {
        pickupDelay = 10;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        // Minecraft's item also moves and merges, never ages at the value meaning unlimited life,
        // and asks Forge's expire event before despawning; this stub only counts ticks, and ages
        // only on the server.
        if (!m_9236_().f_46443_ && ++age >= 6000) m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        if (tag.m_128441_("PickupDelay")) pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128403_("Thrower")) thrower = tag.m_128342_("Thrower");
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        if (item.m_41619_()) m_146870_();
    }
}
