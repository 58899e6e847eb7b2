/*
 * Registers the hyrm command tree, whose requires check m_6761_(2) applies to every subcommand.
 * Each subcommand calls HywCompatibility.capture on the server when it runs, so its output
 * reflects the report at that moment. compat prints summary counts and boss limits. catalog lists
 * every category, or one category's units. export writes the whole report as pretty-printed JSON
 * inside a hyrm folder under the server's m_129843_ path.
 */
package com.garmera.hywrecruitmentmanager.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;
import com.garmera.hywrecruitmentmanager.compat.catalog.NativeRecruitmentCatalog;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Administrative inspection commands for the native compatibility layer.
 */
public final class CompatibilityCommands {
    /**
     * The JSON writer is used only by export. It writes ResourceLocation values as plain strings
     * produced by toString.
     */
    private static final Gson JSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(ResourceLocation.class,
                    (JsonSerializer<ResourceLocation>) (id, type, context) -> new JsonPrimitive(id.toString()))
            .create();

    private CompatibilityCommands() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("hyrm")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("compat")
                        .executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("catalog")
                        .executes(context -> catalog(context.getSource(), null))
                        .then(Commands.m_82129_("category", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // Completion captures the catalog on every suggestion request
                                    // and offers the category ids that start with the typed
                                    // prefix. An empty prefix offers every id.
                                    for (NativeRecruitmentCatalog.Category category : HywCompatibility.capture(context.getSource().m_81377_())
                                            .recruitment().categories()) {
                                        if (category.id().startsWith(builder.getRemaining())) builder.suggest(category.id());
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(context -> catalog(context.getSource(), StringArgumentType.getString(context, "category")))))
                .then(Commands.m_82127_("export")
                        .executes(context -> export(context.getSource()))));
    }

    private static int status(CommandSourceStack source) {
        HywCompatibility.Report report = HywCompatibility.capture(source.m_81377_());
        source.m_288197_(() -> Component.m_237110_("command.hyw_recruitment_manager.compat",
                report.hywVersion(), report.recruitmentRevision(), report.recruitment().categories().size(),
                report.recruitment().factions().size(), report.recruitment().unitCount(),
                report.registries().entities().size(), report.recruitment().issues().size()), false);
        source.m_288197_(() -> Component.m_237110_("command.hyw_recruitment_manager.limits",
                report.limits().bossesPerPlayer(), report.limits().minibossesPerPlayer()), false);
        return 1;
    }

    /**
     * With a null categoryId, each category is printed with its unit count only. With an id, only
     * the matching category is printed, followed by up to 20 of its units (id, faction and number
     * of levels) and a "more" line when it has over 20. The return value is the number of
     * categories printed.
     */
    private static int catalog(CommandSourceStack source, String categoryId) {
        NativeRecruitmentCatalog.Snapshot catalog = HywCompatibility.capture(source.m_81377_()).recruitment();
        int visible = 0;
        for (NativeRecruitmentCatalog.Category category : catalog.categories()) {
            if (categoryId != null && !category.id().equals(categoryId)) continue;
            visible++;
            source.m_288197_(() -> Component.m_237113_(category.id() + ": " + category.units().size()), false);
            if (categoryId != null) {
                for (NativeRecruitmentCatalog.Unit unit : category.units().stream().limit(20).toList()) {
                    source.m_288197_(() -> Component.m_237113_("  " + unit.id() + " [" + unit.factionId()
                            + "] — " + unit.levels().size()), false);
                }
                if (category.units().size() > 20) {
                    source.m_288197_(() -> Component.m_237115_("command.hyw_recruitment_manager.more"), false);
                }
            }
        }
        // Zero means the id matched nothing, or the catalog has no categories at all. In the
        // unfiltered case the message is formatted with a null argument.
        if (visible == 0) {
            source.m_81352_(Component.m_237110_("command.hyw_recruitment_manager.unknown_category", categoryId));
        }
        return visible;
    }

    private static int export(CommandSourceStack source) {
        HywCompatibility.Report report = HywCompatibility.capture(source.m_81377_());
        Path directory = source.m_81377_().m_129843_(LevelResource.f_78182_).resolve("hyrm");
        Path target = directory.resolve("compatibility-report.json");
        try {
            Files.createDirectories(directory);
            // The JSON goes into a temp file in the same directory and is then moved over the
            // target. An existing report is therefore replaced only after the new text has been
            // fully written.
            Path temporary = Files.createTempFile(directory, "compatibility-report-", ".tmp");
            try {
                Files.writeString(temporary, JSON.toJson(report), StandardCharsets.UTF_8);
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temp path is gone, so this does nothing. After a
                // failed write or move it removes the partial file.
                Files.deleteIfExists(temporary);
            }
            source.m_288197_(() -> Component.m_237110_("command.hyw_recruitment_manager.exported",
                    target.toAbsolutePath().normalize().toString()), false);
            return 1;
        } catch (IOException exception) {
            HyrmMod.LOGGER.error("Could not export HYRM compatibility report", exception);
            source.m_81352_(Component.m_237115_("command.hyw_recruitment_manager.export_failed"));
            return 0;
        }
    }
}
