/*
 * Registers a player-only "hyrmselect" command that shows or changes the player's unit selection.
 * The bare command changes nothing and republishes the current snapshot. "clear" is REPLACE with
 * no candidates, "all" is REPLACE with the eligible units up to a configured cap, and each
 * SelectionMode adds a subcommand that takes one unit UUID, with tab-completion. Every path ends
 * in execute, which applies the change through SelectionService.select, publishes the result and
 * reports selected and eligible counts.
 */
package com.garmera.hywrecruitmentmanager.command;

import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.selection.SelectionLifecycle;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.selection.state.SelectionMode;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class SelectionCommands {
    private SelectionCommands() {}

    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.<CommandSourceStack>m_82127_("hyrmselect")
                .requires(s -> s.m_81373_() instanceof ServerPlayer)
                .executes(c -> execute(c, null, false))
                .then(Commands.m_82127_("clear").executes(c -> execute(c, SelectionMode.REPLACE, false)))
                .then(Commands.m_82127_("all").executes(c -> execute(c, SelectionMode.REPLACE, true)));
        // Each mode's id becomes a literal subcommand name. Suggestions list only the eligible
        // entity UUIDs that start with the typed prefix, and a non-player source gets none.
        for (SelectionMode mode : SelectionMode.values()) {
            root.then(Commands.m_82127_(mode.id()).then(Commands.m_82129_("unit", StringArgumentType.word())
                    .suggests((context, builder) -> {
                        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
                            for (SelectionSnapshot.Entry entry : SelectionService.snapshot(player).eligible()) {
                                String id = entry.entityUuid().toString();
                                if (id.startsWith(builder.getRemaining())) builder.suggest(id);
                            }
                        }
                        return builder.buildFuture();
                    })
                    .executes(c -> execute(c, mode, false))));
        }
        event.getDispatcher().register(root);
    }

    /**
     * A null mode means no change, so the snapshot is published as it is. Returns the number of
     * selected units. An IllegalArgumentException or IllegalStateException is shown with its
     * message under the rejected key and returns 0.
     */
    private static int execute(CommandContext<CommandSourceStack> context, SelectionMode mode, boolean all) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        try {
            var before = SelectionService.snapshot(player);
            var after = before;
            if (mode != null) {
                // A unit is only picked when the command ended on the "unit" argument
                List<UUID> candidates = all ? before.eligible().stream().limit(HyrmConfig.MAX_SELECTED_UNITS.get()).map(SelectionSnapshot.Entry::entityUuid).toList()
                        : java.util.Objects.equals(context.getNodes().get(context.getNodes().size() - 1).getNode().getName(), "unit") ? List.of(UUID.fromString(StringArgumentType.getString(context, "unit"))) : List.of();
                // The change is checked against the dimension and revision of the snapshot read at
                // the start of this call.
                after = SelectionService.select(player, before.dimension(), before.state().revision(), mode, candidates);
            }
            // Publishing also happens when nothing was changed.
            SelectionLifecycle.publish(player, after);
            var result = after;
            context.getSource().m_288197_(() -> Component.m_237110_("command.hyw_recruitment_manager.selection_status",
                    result.state().selected().size(), result.eligible().size()), false);
            return result.state().selected().size();
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().m_81352_(Component.m_237110_("command.hyw_recruitment_manager.selection_rejected", exception.getMessage()));
            return 0;
        }
    }
}
