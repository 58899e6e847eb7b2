// Stand-in for the Hundred Years War mod's CommandStaffItem (not the real class): a staff that names a team of units in its tag.
package ydmsama.hundred_years_war.main.item;

import java.util.UUID;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CommandStaffItem extends Item {
    public CommandStaffItem(Item.Properties properties) {
        super(properties);
    }

    /** The staff's own id ("ItemUUID"), made on first use. */
    public static UUID getItemUUID(ItemStack stack) {
        if (!stack.m_41784_().m_128403_("ItemUUID")) {
            stack.m_41784_().m_128362_("ItemUUID", UUID.randomUUID());
        }
        return stack.m_41784_().m_128342_("ItemUUID");
    }
}
