/*
 * Registers "hyw_path debug <enabled>" through the Forge event bus, using the
 * Mod.EventBusSubscriber annotation so register is called on the command event. The command turns
 * path debugging on or off for the calling player in the GroupPathingManager of that player's
 * level.
 */
package com.garmera.hywrecruitmentmanager.command;

import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.pathing.GroupPathingManager;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class PathDebugCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.<CommandSourceStack>m_82127_("hyw_path")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("debug")
                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                .executes(c -> {
                                    ServerPlayer player = c.getSource().m_81375_();
                                    boolean enabled = BoolArgumentType.getBool(c, "enabled");
                                    GroupPathingManager.get(player.m_284548_()).setDebugPathsEnabled(player, enabled);
                                    // The return value shows the requested state, 1 for on and 0
                                    // for off, not whether anything changed.
                                    return enabled ? 1 : 0;
                                }))));
    }
}
