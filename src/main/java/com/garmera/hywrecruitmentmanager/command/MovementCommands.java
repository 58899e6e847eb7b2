/*
 * Registers a player-only "hyrmmove" command offering status, stop, move to a position and follow
 * a target. Move and follow each exist in an immediate form ("to", "follow") and a queued form
 * ("queue", "queue_follow"). Every order goes through run, which wraps the order, the queue flag
 * and the current selection's dimension and revision in a MovementRequest for
 * MovementService.execute, then reports accepted, failed and skipped counts. Follow first resolves
 * its one-word argument to a UUID.
 */
package com.garmera.hywrecruitmentmanager.command;

import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.data.MovementOrder;
import com.garmera.hywrecruitmentmanager.movement.network.MovementRequest;
import com.garmera.hywrecruitmentmanager.movement.network.MovementResponse;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class MovementCommands {
    private MovementCommands() {}

    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.<CommandSourceStack>m_82127_("hyrmmove")
                .requires(s -> s.m_81373_() instanceof ServerPlayer)
                .executes(MovementCommands::status)
                .then(Commands.m_82127_("status").executes(MovementCommands::status))
                .then(Commands.m_82127_("stop").executes(c -> run(c, MovementOrder.stop(), false)));
        // Registers both the immediate and the queued variant of each order
        for (boolean queue : new boolean[]{false, true}) {
            // In an enhanced for loop, queue is effectively final for each pass, so each lambda
            // registered here keeps the flag of its own pass.
            root.then(Commands.m_82127_(queue ? "queue" : "to").then(Commands.m_82129_("position", Vec3Argument.m_120841_())
                    .executes(c -> run(c, MovementOrder.move(Vec3Argument.m_120844_(c, "position")), queue))));
            root.then(Commands.m_82127_(queue ? "queue_follow" : "follow").then(Commands.m_82129_("target", StringArgumentType.word())
                    .executes(c -> follow(c, queue))));
        }
        event.getDispatcher().register(root);
    }

    /**
     * The target is resolved in this order: the literal "self" gives the issuing player's UUID,
     * then an online player matched by that name, then the text parsed as a UUID. A word that
     * matches no online player and is not a UUID makes UUID.fromString throw
     * IllegalArgumentException, so the usage message is shown and 0 is returned. The by-name
     * lookup runs even when the argument is "self".
     */
    private static int follow(CommandContext<CommandSourceStack> context, boolean queue) throws CommandSyntaxException {
        String raw = StringArgumentType.getString(context, "target");
        ServerPlayer byName = context.getSource().m_81377_().m_6846_().m_11255_(raw);
        try {
            UUID target = raw.equals("self") ? context.getSource().m_81375_().m_20148_() : byName != null ? byName.m_20148_() : UUID.fromString(raw);
            return run(context, MovementOrder.follow(target), queue);
        } catch (IllegalArgumentException e) {
            context.getSource().m_81352_(Component.m_237115_("movement.hyw_recruitment_manager.follow_usage"));
            return 0;
        }
    }

    /**
     * The summary line is always sent first. If the response lists no units, its result id is
     * reported as an error key. Otherwise up to 10 non-accepted units are listed and accepted ones
     * are not. Returns acceptedCount narrowed to int.
     */
    private static int run(CommandContext<CommandSourceStack> context, MovementOrder order, boolean queue) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        try {
            SelectionSnapshot selected = SelectionService.snapshot(player);
            MovementResponse result = MovementService.execute(player, new MovementRequest(selected.dimension(), selected.state().revision(), 0L, queue, order), true);
            context.getSource().m_288197_(() -> Component.m_237110_("movement.hyw_recruitment_manager.summary", result.acceptedCount(), result.failedCount(), result.skippedCount()), false);
            if (result.units().isEmpty()) context.getSource().m_81352_(Component.m_237115_("movement.hyw_recruitment_manager.result." + result.result().id()));
            result.units().stream().filter(u -> !u.status().accepted()).limit(10).forEach(u -> context.getSource().m_81352_(Component.m_237113_(u.entityId() + ": ").m_7220_(Component.m_237115_("movement.hyw_recruitment_manager.status." + u.status().id()))));
            return (int) result.acceptedCount();
        } catch (IllegalArgumentException | IllegalStateException e) {
            context.getSource().m_81352_(Component.m_237110_("movement.hyw_recruitment_manager.rejected", e.getMessage()));
            return 0;
        }
    }

    /**
     * Each line shows a unit's status key and its order count, with at most 20 lines printed. The
     * full row count is returned. An empty list reuses the no_selection result key.
     */
    private static int status(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        List<MovementService.OrderView> rows = MovementService.status(context.getSource().m_81375_());
        rows.stream().limit(20).forEach(r -> context.getSource().m_288197_(() -> Component.m_237113_(r.entityId() + ": ").m_7220_(Component.m_237115_("movement.hyw_recruitment_manager.status." + r.status().id())).m_7220_(Component.m_237110_("movement.hyw_recruitment_manager.order_count", r.orders().size())), false));
        if (rows.isEmpty()) context.getSource().m_81352_(Component.m_237115_("movement.hyw_recruitment_manager.result.no_selection"));
        return rows.size();
    }
}
