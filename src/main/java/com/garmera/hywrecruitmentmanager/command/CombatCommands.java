/*
 * Registers the hyrmcombat command tree, which only accepts sources whose m_81373_ value is a
 * ServerPlayer. Each order subcommand becomes a CombatRequest built from the caller's current
 * selection snapshot and is passed to CombatService.execute. The response's reason and per-unit
 * statuses are shown through translation keys. The status and relation subcommands only read:
 * status prints the CombatService.status rows, and relation classifies one entity with
 * ServerRelationHelper. The target helper is shared by attack, queue_attack and relation; it looks
 * up an online player name first and then tries a UUID string.
 */
package com.garmera.hywrecruitmentmanager.command;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.combat.network.CombatRequest;
import com.garmera.hywrecruitmentmanager.combat.network.CombatResponse;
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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;

import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class CombatCommands {
    private CombatCommands() {}

    public static void register(RegisterCommandsEvent event) {
        // The bare root and the status literal both run status. The stop literal sends STOP with
        // no target, position or stance, and never as a queued order.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("hyrmcombat")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(CombatCommands::status)
                .then(Commands.m_82127_("status").executes(CombatCommands::status))
                .then(Commands.m_82127_("stop").executes(context -> run(context, CombatRequest.Action.STOP, null, null, null, false)));
        // Each pass registers one plain and one queued variant, so attack and queue_attack, and
        // move and queue_move, differ only in the queued flag handed to run. For example,
        // queue_move 10 64 10 sends ATTACK_MOVE with queued set to true.
        for (boolean queued : new boolean[] {false, true}) {
            root.then(Commands.m_82127_(queued ? "queue_attack" : "attack")
                    .then(Commands.m_82129_("target", StringArgumentType.word())
                            .executes(context -> run(context, CombatRequest.Action.ATTACK, target(context), null, null, queued))));
            root.then(Commands.m_82127_(queued ? "queue_move" : "move")
                    .then(Commands.m_82129_("position", Vec3Argument.m_120841_())
                            .executes(context -> run(context, CombatRequest.Action.ATTACK_MOVE, null, Vec3Argument.m_120844_(context, "position"), null, queued))));
        }
        // One literal child is added per CombatStance, keyed by its id. Stance changes are always
        // sent unqueued.
        var stance = Commands.m_82127_("stance");
        for (CombatStance value : CombatStance.values()) {
            stance.then(Commands.m_82127_(value.id()).executes(context -> run(context, CombatRequest.Action.STANCE, null, null, value, false)));
        }
        root.then(stance);
        root.then(Commands.m_82127_("relation").then(Commands.m_82129_("target", StringArgumentType.word())
                .executes(CombatCommands::relation)));
        event.getDispatcher().register(root);
    }

    /**
     * A player currently online under that name takes priority; otherwise the text is parsed as a
     * UUID. Any other input yields null rather than an error. run passes that null on in the
     * request, and relation reports it as invalid_target.
     */
    private static UUID target(CommandContext<CommandSourceStack> context) {
        String value = StringArgumentType.getString(context, "target");
        ServerPlayer player = context.getSource().m_81377_().m_6846_().m_11255_(value);
        if (player != null) return player.m_20148_();
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static int run(CommandContext<CommandSourceStack> context, CombatRequest.Action action,
                           UUID target, Vec3 position, CombatStance stance, boolean queued)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        try {
            // The request is tied to the snapshot's dimension and selection revision. Its third
            // field is fixed at 0L, and execute always receives true as its last argument from
            // this command.
            SelectionSnapshot selection = SelectionService.snapshot(player);
            CombatResponse response = CombatService.execute(player,
                    new CombatRequest(selection.dimension(), selection.state().revision(), 0L, action, target, position, stance, queued),
                    true);
            // The reason is appended to a key, so a reason X is looked up as
            // combat.hyw_recruitment_manager.reason.X. Accepted responses use m_288197_ and
            // rejected ones use m_81352_.
            MutableComponent summary = Component.m_237115_("combat.hyw_recruitment_manager.reason." + response.reason());
            if (response.accepted()) {
                context.getSource().m_288197_(() -> summary, false);
            } else {
                context.getSource().m_81352_(summary);
            }
            // Only the first 10 unit results are echoed, each as its entity id followed by a
            // translated status key.
            for (CombatResponse.UnitResult unit : response.units().stream().limit(10).toList()) {
                context.getSource().m_288197_(() -> Component.m_237113_(unit.entityId() + ": ")
                        .m_7220_(Component.m_237115_("combat.hyw_recruitment_manager.status." + unit.status())), false);
            }
            return response.accepted() ? 1 : 0;
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            // An IllegalArgumentException or IllegalStateException from taking the snapshot,
            // building the request or executing it is reported as invalid_target, whatever the
            // real cause was.
            context.getSource().m_81352_(Component.m_237115_("combat.hyw_recruitment_manager.reason.invalid_target"));
            return 0;
        }
    }

    /**
     * Returns the total number of rows, while printing at most the first 20. With no rows it
     * returns 0 and also sends the no_selection error.
     */
    private static int status(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        List<CombatService.Status> rows = CombatService.status(context.getSource().m_81375_());
        for (CombatService.Status row : rows.stream().limit(20).toList()) {
            // A null target is printed as "-".
            context.getSource().m_288197_(() -> Component.m_237110_(
                    "combat.hyw_recruitment_manager.status_row", row.entityId(), row.stance().id(), row.orders(),
                    row.target() == null ? "-" : row.target().toString()), false);
        }
        if (rows.isEmpty()) {
            context.getSource().m_81352_(Component.m_237115_("combat.hyw_recruitment_manager.reason.no_selection"));
        }
        return rows.size();
    }

    private static int relation(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        UUID id = target(context);
        // When the target did not resolve to an id, the lookup is skipped. A parsed id that
        // matches no entity is reported the same way as an unparseable one.
        Entity entity = id == null ? null : player.m_284548_().m_8791_(id);
        if (entity == null) {
            context.getSource().m_81352_(Component.m_237115_("combat.hyw_recruitment_manager.reason.invalid_target"));
            return 0;
        }
        // Protection is checked first, so an entity that is both protected and an enemy is
        // reported as protected; otherwise it is reported as hostile or neutral.
        String relation = ServerRelationHelper.isRelationProtected(player, entity)
                ? "protected" : ServerRelationHelper.isEnemyRelation(player, entity) ? "hostile" : "neutral";
        context.getSource().m_288197_(() -> Component.m_237115_(
                "combat.hyw_recruitment_manager.relation." + relation), false);
        return 1;
    }
}
