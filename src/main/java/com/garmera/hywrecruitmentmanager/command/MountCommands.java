/*
 * Registers a player-only "hyrmmount" command tree whose subcommands report mount status, board a
 * mount given by UUID, dismount, set an automatic or manual seat offset, and switch siege mode for
 * selected units. Board, dismount and seat all go through run, which builds a MountRequest from
 * the player's current selection snapshot and passes it to MountService.execute. Siege does not
 * use MountService: it checks control of each selected unit and then calls NativeSiegeService.
 * Every outcome string is turned into a translation component by reason.
 */
package com.garmera.hywrecruitmentmanager.command;

import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.data.MountedPair;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.mounts.network.MountRequest;
import com.garmera.hywrecruitmentmanager.mounts.network.MountResponse;
import com.garmera.hywrecruitmentmanager.mounts.siege.NativeSiegeService;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class MountCommands {
    private MountCommands() {}

    public static void register(RegisterCommandsEvent event) {
        // The requires predicate hides the whole tree from non-player sources, and each handler
        // then takes a ServerPlayer from the source. Bare "hyrmmount" runs the same handler as
        // "status". Each manual seat coordinate is limited to -16..16 by DoubleArgumentType, so an
        // input such as 20 fails at parse time and run is never reached.
        var root = Commands.<CommandSourceStack>m_82127_("hyrmmount")
                .requires(s -> s.m_81373_() instanceof ServerPlayer)
                .executes(MountCommands::status)
                .then(Commands.m_82127_("status").executes(MountCommands::status))
                .then(Commands.m_82127_("board").then(Commands.m_82129_("mount", UuidArgument.m_113850_()).executes(c -> run(c, MountRequest.Action.BOARD, UuidArgument.m_113853_(c, "mount"), null))))
                .then(Commands.m_82127_("dismount").executes(c -> run(c, MountRequest.Action.DISMOUNT, null, null)))
                .then(Commands.m_82127_("seat")
                        .then(Commands.m_82127_("auto").executes(c -> run(c, MountRequest.Action.SEAT, null, SeatSpec.AUTO)))
                        .then(Commands.m_82127_("manual").then(Commands.m_82129_("x", DoubleArgumentType.doubleArg(-16, 16)).then(Commands.m_82129_("y", DoubleArgumentType.doubleArg(-16, 16)).then(Commands.m_82129_("z", DoubleArgumentType.doubleArg(-16, 16)).executes(c -> run(c, MountRequest.Action.SEAT, null, SeatSpec.manual(DoubleArgumentType.getDouble(c, "x"), DoubleArgumentType.getDouble(c, "y"), DoubleArgumentType.getDouble(c, "z"))))))))
                )
                .then(Commands.m_82127_("siege").then(Commands.m_82127_("on").executes(c -> siege(c, true))).then(Commands.m_82127_("off").executes(c -> siege(c, false))));
        event.getDispatcher().register(root);
    }

    /**
     * Only BOARD passes a mount UUID and only SEAT passes a SeatSpec; the other argument stays
     * null. A rejection reason is reported once, then per-unit rows are listed but capped at 20,
     * so a response with 25 units shows the first 20. Returns 1 when accepted, 0 otherwise.
     */
    private static int run(CommandContext<CommandSourceStack> context, MountRequest.Action action, UUID mount, SeatSpec seat) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        SelectionSnapshot selected = SelectionService.snapshot(player);
        // The request takes the dimension and selection revision from the snapshot read on the
        // line above, with 0L as its third field.
        MountResponse response = MountService.execute(player, new MountRequest(selected.dimension(), selected.state().revision(), 0L, action, mount, seat));
        if (!response.accepted()) context.getSource().m_81352_(reason(response.reason()));
        response.units().stream().limit(20).forEach(r -> context.getSource().m_288197_(() -> Component.m_237113_(r.entityId() + ": ").m_7220_(reason(r.status())), false));
        return response.accepted() ? 1 : 0;
    }

    /**
     * Each row shows rider, mount and seat, where the seat prints as "auto" or as "x, y, z". Only
     * 20 rows are printed, but the full count is returned: 30 pairs show 20 lines and return 30.
     * With no pairs, not_mounted is reported and 0 is returned.
     */
    private static int status(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        List<MountedPair> rows = MountService.status(context.getSource().m_81375_());
        rows.stream().limit(20).forEach(row -> context.getSource().m_288197_(() -> Component.m_237110_("mount.hyw_recruitment_manager.status_row", row.riderId(), row.mountId(), row.seat().automatic() ? "auto" : row.seat().x() + ", " + row.seat().y() + ", " + row.seat().z()), false));
        if (rows.isEmpty()) context.getSource().m_81352_(reason("not_mounted"));
        return rows.size();
    }

    /**
     * Returns how many selected units actually changed mode. An empty selection reports
     * no_selection, skips the loop and returns 0. Unlike status, the per-unit lines here are not
     * capped.
     */
    private static int siege(CommandContext<CommandSourceStack> context, boolean active) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        int changed = 0;
        List<UUID> ids = SelectionService.snapshot(player).state().selected();
        if (ids.isEmpty()) context.getSource().m_81352_(reason("no_selection"));
        for (UUID id : ids) {
            // An id that is not a Mob in the player's level, is not resolved by UnitService, or
            // whose unit fails canControl for the player's UUID gets "not_owned", and the siege
            // service is not called for it.
            String result = player.m_284548_().m_8791_(id) instanceof Mob mob && UnitService.resolve(mob).filter(u -> u.canControl(player.m_20148_())).isPresent() ? NativeSiegeService.mode(player, mob, active) : "not_owned";
            // Only the exact string "siege_mode_changed" counts toward the return value; every
            // other result is still printed.
            if (result.equals("siege_mode_changed")) changed++;
            context.getSource().m_288197_(() -> Component.m_237113_(id + ": ").m_7220_(reason(result)), false);
        }
        return changed;
    }

    /**
     * Prefixes the reason with the mount key namespace, so "not_mounted" becomes
     * "mount.hyw_recruitment_manager.reason.not_mounted".
     */
    private static Component reason(String reason) { return Component.m_237115_("mount.hyw_recruitment_manager.reason." + reason); }
}
