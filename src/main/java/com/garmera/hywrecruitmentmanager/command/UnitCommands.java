/*
 * Registers the operator-only `/hyrm unit` command tree and carries out its enlist, inspect,
 * export and roster actions against the unit service and the saved roster. Each action resolves
 * its entity arguments first and then passes its body to `run`. `run` turns
 * IllegalArgumentException and IllegalStateException into a translated error message and a result
 * of 0, while CommandSyntaxException still reaches Brigadier. Export writes a unit snapshot as
 * pretty-printed JSON under the world directory. Roster reports counts per rank plus a short list
 * of entries.
 */
package com.garmera.hywrecruitmentmanager.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;
import com.garmera.hywrecruitmentmanager.compat.catalog.NativeRecruitmentCatalog;
import com.garmera.hywrecruitmentmanager.unit.ArmyUnit;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;
import com.garmera.hywrecruitmentmanager.unit.view.UnitView;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;

/// Exposes all `/hyrm unit` operations over the compatibility and unit roster APIs.
public final class UnitCommands {
    /**
     * Shared by every export call; Gson instances can be reused across threads.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    private UnitCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        // The root needs permission level 2, which covers every subcommand. The category, faction
        // and rank suggestions each offer only the ids that start with the text typed so far.
        event.getDispatcher().register(
                Commands.m_82127_("hyrm").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("unit")
                        .then(Commands.m_82127_("enlist").then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                .then(Commands.m_82129_("owner", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("category", StringArgumentType.word()).suggests((context, builder) -> {
                                            for (UnitCategory category : UnitCategory.values()) {
                                                if (category.id().startsWith(builder.getRemaining())) {
                                                    builder.suggest(category.id());
                                                }
                                            }
                                            return builder.buildFuture();
                                        }).then(Commands.m_82129_("faction", StringArgumentType.word()).suggests((context, builder) -> {
                                            // Faction ids are read from the compatibility catalog
                                            // each time suggestions are asked for, so the list
                                            // follows the current server state.
                                            for (NativeRecruitmentCatalog.Faction faction :
                                                    HywCompatibility.capture(context.getSource().m_81377_()).recruitment().factions()) {
                                                if (faction.id().startsWith(builder.getRemaining())) {
                                                    builder.suggest(faction.id());
                                                }
                                            }
                                            return builder.buildFuture();
                                        }).executes(context -> enlist(context, UnitRank.NORMAL))
                                                .then(Commands.m_82129_("rank", StringArgumentType.word()).suggests((context, builder) -> {
                                                    for (UnitRank rank : UnitRank.values()) {
                                                        if (rank.id().startsWith(builder.getRemaining())) {
                                                            builder.suggest(rank.id());
                                                        }
                                                    }
                                                    return builder.buildFuture();
                                                }).executes(context -> run(context.getSource(), () -> enlist(context,
                                                        UnitRank.fromId(StringArgumentType.getString(context, "rank")))))))))))
                        .then(Commands.m_82127_("inspect").then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                .executes(context -> inspect(context, false))))
                        .then(Commands.m_82127_("export").then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                .executes(context -> inspect(context, true))))
                        .then(Commands.m_82127_("roster").then(Commands.m_82129_("owner", EntityArgument.m_91466_())
                                .executes(UnitCommands::roster)))));
    }

    /**
     * Both arguments are resolved outside `run`, so a bad selector fails as a normal Brigadier
     * syntax error. Entities that are not Mobs are rejected inside `run` and give 0. On success
     * the message is also sent to other operators, because of the `true` flag.
     */
    private static int enlist(CommandContext<CommandSourceStack> context, UnitRank rank) throws CommandSyntaxException {
        // Only the category, faction and rank strings are read inside the operation;
        // UnitService.enlist receives them as they are.
        final Entity target = EntityArgument.m_91452_(context, "target");
        final ServerPlayer owner = EntityArgument.m_91474_(context, "owner");
        return run(context.getSource(), () -> {
            if (!(target instanceof Mob mob)) {
                throw new IllegalArgumentException("Only Mob entities can become managed units");
            }
            final ArmyUnit unit = UnitService.enlist(mob, owner.m_20148_(),
                    StringArgumentType.getString(context, "faction"),
                    UnitCategory.fromId(StringArgumentType.getString(context, "category")), rank);
            final var identity = unit.identity();
            context.getSource().m_288197_(() -> Component.m_237110_(
                    "command.hyw_recruitment_manager.unit_enlisted",
                    mob.m_7755_(), owner.m_7755_(), identity.category().id(),
                    identity.factionId(), identity.rank().id()), true);
            return 1;
        });
    }

    /**
     * Inspect and export share the lookup and snapshot. The flag chooses between a chat summary
     * and a JSON file named after the entity id. An entity that does not resolve to a managed unit
     * gives the unit error and a result of 0.
     */
    private static int inspect(CommandContext<CommandSourceStack> context, boolean export) throws CommandSyntaxException {
        final Entity target = EntityArgument.m_91452_(context, "target");
        return run(context.getSource(), () -> {
            final ArmyUnit unit = UnitService.resolve(target)
                    .orElseThrow(() -> new IllegalArgumentException("This entity is not a managed Mob unit"));
            final UnitView.Snapshot snapshot = unit.snapshot();
            if (export) {
                final Path directory = context.getSource().m_81377_()
                        .m_129843_(LevelResource.f_78182_).resolve("hyrm/units");
                final Path file = directory.resolve(snapshot.entityId() + ".json");
                try {
                    Files.createDirectories(directory);
                    // The temporary file sits in the same directory as the target. The report is
                    // written there in full and then moved over any earlier report for the same
                    // entity.
                    final Path temporary = Files.createTempFile(directory, "unit-", ".tmp");
                    try {
                        Files.writeString(temporary, JSON.toJson(snapshot));
                        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        // After a successful move the temporary file is already gone, so this only
                        // removes leftovers from a failed write or move.
                        Files.deleteIfExists(temporary);
                    }
                    context.getSource().m_288197_(() -> Component.m_237110_(
                            "command.hyw_recruitment_manager.exported",
                            file.toAbsolutePath().normalize().toString()), false);
                } catch (IOException exception) {
                    HyrmMod.LOGGER.error("Could not export managed unit {}", snapshot.entityId(), exception);
                    // The IOException is logged first and then rethrown as IllegalStateException.
                    // `run` catches that type, so the player sees a short message while the stack
                    // trace stays in the log.
                    throw new IllegalStateException("Could not save unit report; see the server log");
                }
            } else {
                context.getSource().m_288197_(() -> Component.m_237110_(
                        "command.hyw_recruitment_manager.unit_inspected", snapshot.entityTypeId(),
                        snapshot.entityId(), snapshot.identity().ownerId(), snapshot.identity().category().id(),
                        snapshot.identity().factionId(), snapshot.identity().rank().id(),
                        snapshot.health(), snapshot.maximumHealth(), snapshot.attributes().size(),
                        snapshot.hyw().ownershipConsistent()), false);
            }
            return 1;
        });
    }

    /**
     * The header counts the owner's units by rank, and at most 20 entries are then listed. The
     * return value is the full number of matching entries, so 25 owned units print 20 lines but
     * the command returns 25.
     */
    private static int roster(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        final ServerPlayer owner = EntityArgument.m_91474_(context, "owner");
        return run(context.getSource(), () -> {
            final UnitRoster roster = UnitRoster.get(context.getSource().m_81377_());
            context.getSource().m_288197_(() -> Component.m_237110_(
                    "command.hyw_recruitment_manager.unit_roster", owner.m_7755_(),
                    roster.count(owner.m_20148_(), UnitRank.NORMAL), roster.count(owner.m_20148_(), UnitRank.BOSS),
                    roster.count(owner.m_20148_(), UnitRank.MINIBOSS)), false);
            // Filtering by owner id keeps the listing and the return value limited to that
            // player's units.
            final List<UnitIdentity> entries = roster.entries().stream()
                    .filter(entry -> entry.ownerId().equals(owner.m_20148_())).toList();
            for (final UnitIdentity identity : entries.stream().limit(20).toList()) {
                context.getSource().m_288197_(() -> Component.m_237113_(identity.entityId() + " ["
                        + identity.rank().id() + "] " + identity.factionId() + "/"
                        + identity.category().id()), false);
            }
            return entries.size();
        });
    }

    /**
     * Only IllegalArgumentException and IllegalStateException are caught. Any other runtime
     * exception, and CommandSyntaxException, pass through unchanged.
     */
    private static int run(CommandSourceStack source, CommandOperation operation) throws CommandSyntaxException {
        try {
            return operation.run();
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(Component.m_237110_("command.hyw_recruitment_manager.unit_error",
                    exception.getMessage()));
            return 0;
        }
    }

    /**
     * Needed because a Supplier cannot throw the checked CommandSyntaxException.
     */
    @FunctionalInterface
    private interface CommandOperation {
        int run() throws CommandSyntaxException;
    }
}
