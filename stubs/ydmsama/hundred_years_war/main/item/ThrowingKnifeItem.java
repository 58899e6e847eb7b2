// Stand-in for the Hundred Years War mod's ThrowingKnifeItem (not the real class): a stack of throwing knives.
package ydmsama.hundred_years_war.main.item;

import net.minecraft.world.item.Item;

public class ThrowingKnifeItem extends Item {
    public ThrowingKnifeItem(Item.Properties properties) {
        super(properties);
    }
}
