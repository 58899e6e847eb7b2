// Stand-in for Minecraft's Items (not the real class): the vanilla items the mod names, registered with their tags.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41837_ = register("oak_log", new Item(new Item.Properties()), ItemTags.f_13182_);
    public static final Item f_42412_ = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item f_42450_ = register("saddle", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42452_ = register("snowball", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42521_ = register("egg", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties()));
    public static final Item f_42688_ = register("firework_rocket", new Item(new Item.Properties()));
    public static final Item f_42713_ = register("trident", new Item(new Item.Properties().m_41503_(250)));
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42740_ = register("shield", new ShieldItem(new Item.Properties().m_41503_(336)));

    static {
        // Vanilla items the mod reaches only by id (HYW recruitment costs name them).
        register("iron_ingot", new Item(new Item.Properties()));
    }

    private Items() {
    }

    @SafeVarargs
    private static Item register(String name, Item item, TagKey<Item>... tags) {
        // Forge's item registry is the game's: the item is named in both.
        ForgeRegistries.ITEMS.register(new ResourceLocation(name), item);
        item.m_204114_().m_205769_(List.of(tags));
        return item;
    }
}
