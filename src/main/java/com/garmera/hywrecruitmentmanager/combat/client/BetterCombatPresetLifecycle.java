/*
 * Tells BetterCombatPresets that the session ended, through its disconnected hook, each time the
 * client player logs out. The handler is registered on the Forge event bus for the client side
 * only.
 */
package com.garmera.hywrecruitmentmanager.combat.client;

import com.garmera.hywrecruitmentmanager.combat.compat.BetterCombatPresets;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class BetterCombatPresetLifecycle {
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        BetterCombatPresets.disconnected();
    }
}
