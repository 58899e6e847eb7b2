// Stand-in for the Hundred Years War mod's HandgonneItem (not the real class): a short hand cannon.
package ydmsama.hundred_years_war.main.item;

import net.minecraft.world.item.Item;

public class HandgonneItem extends Item {
    public HandgonneItem(Item.Properties properties) {
        super(properties);
    }
}
