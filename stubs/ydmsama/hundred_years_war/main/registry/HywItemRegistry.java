// Stand-in for the Hundred Years War mod's HywItemRegistry (not the real class): the HYW items the mod looks up (ammunition, weapons, staff, recall scrolls).
package ydmsama.hundred_years_war.main.registry;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import ydmsama.hundred_years_war.main.item.BaseScrollItem;
import ydmsama.hundred_years_war.main.item.CommandStaffItem;
import ydmsama.hundred_years_war.main.item.HandgonneItem;
import ydmsama.hundred_years_war.main.item.MatchlockItem;
import ydmsama.hundred_years_war.main.item.ThrowingKnifeItem;

public final class HywItemRegistry {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "hundred_years_war");

    public static final RegistryObject<Item> BULLET = ITEMS.register("bullet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MATCHLOCK = ITEMS.register("matchlock",
            () -> new MatchlockItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> HANDGONNE = ITEMS.register("handgonne",
            () -> new HandgonneItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> THROWING_KNIFE = ITEMS.register("throwing_knife",
            () -> new ThrowingKnifeItem(new Item.Properties()));
    public static final RegistryObject<Item> COMMAND_STAFF = ITEMS.register("command_staff",
            () -> new CommandStaffItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> SCROLL_MILITIA = scroll("scroll_militia", HywEntityRegistry.MILITIA);
    public static final RegistryObject<Item> SCROLL_ARCHER = scroll("scroll_archer", HywEntityRegistry.ARCHER);
    public static final RegistryObject<Item> SCROLL_CROSSBOWMAN = scroll("scroll_crossbowman", HywEntityRegistry.CROSSBOWMAN);
    public static final RegistryObject<Item> SCROLL_DUAL_FORM_ARCHER =
            scroll("scroll_dual_form_archer", HywEntityRegistry.DUAL_FORM_ARCHER);
    public static final RegistryObject<Item> SCROLL_MOUNTED_LIGHT_LANCER =
            scroll("scroll_mounted_light_lancer", HywEntityRegistry.MOUNTED_LANCER_RIDER);
    public static final RegistryObject<Item> SCROLL_MOUNTED_ARCHER =
            scroll("scroll_mounted_archer", HywEntityRegistry.MOUNTED_ARCHER_RIDER);
    public static final RegistryObject<Item> SCROLL_MOUNTED_MATCHLOCK_MAN =
            scroll("scroll_mounted_matchlock_man", HywEntityRegistry.MOUNTED_MATCHLOCK_MAN);
    public static final RegistryObject<Item> SCROLL_SIEGE_ENGINEER =
            scroll("scroll_siege_engineer", HywEntityRegistry.SIEGE_ENGINEER);
    public static final RegistryObject<Item> SCROLL_HORSE = scroll("scroll_horse", HywEntityRegistry.HYW_HORSE);
    public static final RegistryObject<Item> SCROLL_BATTERING_RAM =
            scroll("scroll_battering_ram", HywEntityRegistry.BATTERING_RAM);
    public static final RegistryObject<Item> SCROLL_SIEGE_TOWER = scroll("scroll_siege_tower", HywEntityRegistry.SIEGE_TOWER);

    private HywItemRegistry() {
    }

    private static <T extends LivingEntity> RegistryObject<Item> scroll(String name, RegistryObject<EntityType<T>> type) {
        return ITEMS.register(name, () -> new BaseScrollItem<T>(type::get, new Item.Properties().m_41487_(1)));
    }

    /** What HYW's own mod constructor does with its mod event bus. */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
