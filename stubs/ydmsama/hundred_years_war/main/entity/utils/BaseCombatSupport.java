// Stand-in for the Hundred Years War mod's BaseCombatSupport (not the real class): what HYW units, horses and siege engines share: an owner, a home, supply and a recall scroll.
package ydmsama.hundred_years_war.main.entity.utils;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.item.Item;

public interface BaseCombatSupport extends OwnableEntity {
    /** Sets the owning player; null leaves the unit ownerless (a wild army). */
    void m_30586_(UUID owner);

    default LivingEntity asLivingEntity() {
        return (LivingEntity) this;
    }

    BlockPos getHomePosition();

    void setHomePosition(BlockPos homePosition);

    boolean requiresSupply();

    void setRequiresSupply(boolean requiresSupply);

    /** The equipment tier the unit was outfitted with. */
    int getEquipment();

    void setEquipment(int tier);

    /** The scroll item that recalls this unit, or null when it has none. */
    Item getScrollType();
}
