// Stand-in for the Hundred Years War mod's main class (not the real class): what HYW does when FML constructs it (registries, network, client keys).
package ydmsama.hundred_years_war;

import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import ydmsama.hundred_years_war.main.network.ServerPacketHandler;
import ydmsama.hundred_years_war.main.registry.HywAttributes;
import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;
import ydmsama.hundred_years_war.main.registry.HywItemRegistry;

@Mod(HundredYearsWar.MOD_ID)
public class HundredYearsWar {
    public static final String MOD_ID = "hundred_years_war";
    public static final String VERSION = "0.7.1r-fix1-1.20.1-forge";

    public HundredYearsWar(IEventBus modBus) {
        HywAttributes.register(modBus);
        HywEntityRegistry.register(modBus);
        HywItemRegistry.register(modBus);
        ServerPacketHandler.register();
        modBus.addListener((RegisterKeyMappingsEvent event) -> HotKeyManager.registerKeyMappings(event));
    }
}
