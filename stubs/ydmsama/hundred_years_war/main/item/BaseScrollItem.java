// Stand-in for the Hundred Years War mod's BaseScrollItem (not the real class): a scroll that summons a unit, or releases the unit recalled into it.
package ydmsama.hundred_years_war.main.item;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;

public class BaseScrollItem<T extends LivingEntity> extends Item {
    private final Supplier<EntityType<T>> entityType;

    public BaseScrollItem(Supplier<EntityType<T>> entityType, Item.Properties properties) {
        super(properties);
        this.entityType = entityType;
    }

    public EntityType<T> getEntityType() {
        return entityType.get();
    }

    /**
     * Server side: builds the unit from the scroll's "EntityData" (a recalled unit) or fresh from the entity
     * type, places it at the player's feet, owns it to the player and uses up the scroll.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        LivingEntity entity = createEntity(level, stack);
        if (entity == null) {
            return InteractionResultHolder.m_19100_(stack);
        }
        BlockPos near = player.m_20183_();
        placeSummonedEntity(entity, near, player);
        if (entity instanceof BaseCombatSupport support) {
            if (support.m_21805_() == null) {
                support.m_30586_(player.m_20148_());
            }
            support.setHomePosition(near);
        }
        level.m_7967_(entity);
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    protected LivingEntity createEntity(Level level, ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_("EntityData", 10)) {
            Entity loaded = EntityType.m_20642_(tag.m_128469_("EntityData"), level).orElse(null);
            return loaded instanceof LivingEntity living ? living : null;
        }
        return getEntityType().m_20615_(level);
    }

    protected void placeSummonedEntity(LivingEntity entity, BlockPos near, Player player) {
        entity.m_7678_(near.m_123341_() + 0.5D, near.m_123342_(), near.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flags) {
        if (stack.m_41782_() && stack.m_41783_().m_128425_("EntityData", 10)) {
            lines.add(Component.m_237115_("tooltip.hundred_years_war.scroll.recalled"));
        }
    }
}
