/*
 * Registers the hyrmform tree, which only accepts sources whose m_81373_ value is a ServerPlayer.
 * place and queue each get one child per FormationShape; each child takes a position and then
 * optional columns, gap and yaw. clear releases the formation, and status lists current groups.
 * Every order path goes through execute. execute fills in omitted options, builds a
 * FormationRequest from the caller's selection snapshot and relays the FormationService response
 * as a translated reason.
 */
package com.garmera.hywrecruitmentmanager.command;

import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.formation.FormationService;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationShape;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationSpec;
import com.garmera.hywrecruitmentmanager.formation.network.FormationRequest;
import com.garmera.hywrecruitmentmanager.formation.network.FormationResponse;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class FormationCommands {
    private FormationCommands() {}

    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("hyrmform")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(FormationCommands::status)
                .then(Commands.m_82127_("status").executes(FormationCommands::status))
                .then(Commands.m_82127_("clear").executes(context -> execute(context, null, false, 0)));
        // The queued flag picks the literal: place when false and queue when true. Both share the
        // same shape subtrees.
        for (boolean queued : new boolean[] {false, true}) {
            LiteralArgumentBuilder<CommandSourceStack> action = Commands.m_82127_(queued ? "queue" : "place");
            for (FormationShape shape : FormationShape.values()) {
                // Optional arguments are nested, so they can only be given in order, as a prefix.
                // The final integer tells execute how many were parsed. For example, place <shape>
                // 0 64 0 4 passes 1, so columns is read while gap and yaw take their defaults.
                // Brigadier enforces the ranges 1..MAX_COLUMNS, 0..MAX_GAP and -180..180 before
                // execute runs.
                action.then(Commands.m_82127_(shape.id()).then(Commands.m_82129_("position", Vec3Argument.m_120841_())
                        .executes(context -> execute(context, shape, queued, 0))
                        .then(Commands.m_82129_("columns", IntegerArgumentType.integer(1, FormationSpec.MAX_COLUMNS))
                                .executes(context -> execute(context, shape, queued, 1))
                                .then(Commands.m_82129_("gap", DoubleArgumentType.doubleArg(0.0D, FormationSpec.MAX_GAP))
                                        .executes(context -> execute(context, shape, queued, 2))
                                        .then(Commands.m_82129_("yaw", FloatArgumentType.floatArg(-180.0F, 180.0F))
                                                .executes(context -> execute(context, shape, queued, 3)))))));
            }
            root.then(action);
        }
        event.getDispatcher().register(root);
    }

    private static int execute(CommandContext<CommandSourceStack> context, FormationShape shape,
                               boolean queued, int parsedOptions) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        SelectionSnapshot selected = SelectionService.snapshot(player);
        // The default column count is the ceiling of the square root of the selection size, with a
        // minimum of 1. Ten selected units give ceil(3.16) = 4, and an empty selection gives 1.
        int columns = parsedOptions >= 1 ? IntegerArgumentType.getInteger(context, "columns")
                : Math.max(1, (int) Math.ceil(Math.sqrt(selected.state().selected().size())));
        double gap = parsedOptions >= 2 ? DoubleArgumentType.getDouble(context, "gap")
                : HyrmConfig.FORMATION_GAP.get();
        // Without a yaw argument, the player's m_146908_ value is used.
        float yaw = parsedOptions >= 3 ? FloatArgumentType.getFloat(context, "yaw") : player.m_146908_();
        // The position is read only for PLACE requests, because the clear node has no position
        // argument to read.
        try {
            FormationRequest request = new FormationRequest(selected.dimension(), selected.state().revision(), 0L,
                    shape == null ? FormationRequest.Action.RELEASE : FormationRequest.Action.PLACE,
                    shape == null ? null : Vec3Argument.m_120844_(context, "position"),
                    shape == null ? null : new FormationSpec(shape, columns, gap, yaw), queued);
            FormationResponse response = FormationService.execute(player, request);
            var message = Component.m_237115_("formation.hyw_recruitment_manager.reason." + response.reason());
            if (response.accepted()) {
                context.getSource().m_288197_(() -> message, false);
            } else {
                context.getSource().m_81352_(message);
            }
            return response.accepted() ? 1 : 0;
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            // An IllegalArgumentException or IllegalStateException from building or executing the
            // request is reported as unavailable.
            context.getSource().m_81352_(Component.m_237115_("formation.hyw_recruitment_manager.reason.unavailable"));
            return 0;
        }
    }

    /**
     * Prints at most 20 groups, each with its shape id, slot count, queued value and a holding or
     * moving label. Returns the full group count; when there are no groups it returns 0 and sends
     * no_formation.
     */
    private static int status(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var groups = FormationService.status(context.getSource().m_81375_());
        for (var group : groups.stream().limit(20).toList()) {
            context.getSource().m_288197_(() -> Component.m_237110_(
                    "formation.hyw_recruitment_manager.status", group.spec().shape().id(),
                    group.slots().size(), group.queued(),
                    Component.m_237115_("formation.hyw_recruitment_manager.reason."
                            + (group.holding() ? "holding" : "moving"))), false);
        }
        if (groups.isEmpty()) {
            context.getSource().m_81352_(Component.m_237115_("formation.hyw_recruitment_manager.reason.no_formation"));
        }
        return groups.size();
    }
}
