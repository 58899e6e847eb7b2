// Stand-in for the Hundred Years War mod's MatchlockItem (not the real class): a matchlock gun.
package ydmsama.hundred_years_war.main.item;

import net.minecraft.world.item.Item;

public class MatchlockItem extends Item {
    public MatchlockItem(Item.Properties properties) {
        super(properties);
    }
}
