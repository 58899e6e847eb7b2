/*
 * Keeps the Hundred Years War integration state for one server at a time and builds read-only
 * reports from it. start checks that the mod is present and that its recruitment configs have
 * loaded, then stores the mod version and an entity registry snapshot in static fields. capture
 * accepts only that same server on its own thread, and stop clears the fields. capture combines
 * the stored data with a fresh recruitment snapshot, the race translation keys, the reload
 * revision counter and the configured per-player limits. Calls must run in the order start, then
 * capture, then stop.
 */
package com.garmera.hywrecruitmentmanager.compat;

import com.garmera.hywrecruitmentmanager.compat.catalog.NativeRecruitmentCatalog;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.mixin.RecruitmentConfigAccess;
import com.garmera.hywrecruitmentmanager.registry.EntityRegistryCatalog;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModList;

import ydmsama.hundred_years_war.main.utils.HywRaceRegistry;

/**
 * Read-only HYW snapshots for HYRM's native integration.
 */
public final class HywCompatibility {

    public static final String HYW_MOD_ID = "hundred_years_war";
    /** The supported HYW version. */
    public static final String SUPPORTED_VERSION = "0.7.1r-fix1-1.20.1-forge";

    /**
     * Process-local revision, bumped each time HYW's recruitment configs load.
     */
    private static final AtomicLong RECRUITMENT_REVISION = new AtomicLong();

    /**
     * These three fields are assigned together at the end of start and cleared together by stop,
     * so capture sees either all of them or none.
     */
    private static MinecraftServer activeServer;
    private static EntityRegistryCatalog.Snapshot registries;
    private static String detectedVersion;

    private HywCompatibility() {
    }

    /**
     * Each config load raises the counter, so two Reports taken on either side of a reload carry
     * different recruitmentRevision values.
     */
    public static void recruitmentLoaded() {
        RECRUITMENT_REVISION.incrementAndGet();
    }

    /** Records the HYW version and an entity registry snapshot for this server. */
    public static void start(MinecraftServer server) {
        // Every check and the registry capture run before any field is written, so a start that
        // throws leaves the earlier state untouched.
        requireServerThread(server);
        var mod = ModList.get().getModContainerById(HYW_MOD_ID)
                .orElseThrow(() -> new IllegalStateException("HYRM requires Hundred Years War"));
        String version = mod.getModInfo().getVersion().toString();
        if (!com.garmera.hywrecruitmentmanager.mixin.RecruitmentConfigAccess.hyrm$isLoaded()) {
            throw new IllegalStateException("HYW recruitment configs were not loaded before server startup completed");
        }
        EntityRegistryCatalog.Snapshot captured = EntityRegistryCatalog.capture();

        detectedVersion = version;
        registries = captured;
        activeServer = server;
    }

    public static void stop(MinecraftServer server) {
        // The identity comparison means a stop for some other server leaves the current state in
        // place.
        if (activeServer == server) {
            activeServer = null;
            registries = null;
            detectedVersion = null;
        }
    }

    public static Report capture(MinecraftServer server) {
        requireServerThread(server);
        // The registries null check also rejects the window after stop, even if the same server
        // object is passed again.
        if (activeServer != server || registries == null) {
            throw new IllegalStateException("HYRM compatibility core is not ready for this server");
        }

        // LinkedHashMap keeps the race ids in the order the registry yields them.
        LinkedHashMap<String, String> translations = new LinkedHashMap<>();
        for (String id : HywRaceRegistry.getRegisteredRaceIds()) {
            translations.put(id, HywRaceRegistry.getTranslationKey(id));
        }
        NativeRecruitmentCatalog.Snapshot recruitment =
                NativeRecruitmentCatalog.capture(RecruitmentConfigAccess.hyrm$cachedConfigs(), translations);

        // Schema version 1 is a constant. The boss limits are read from config at capture time,
        // and enforcementImplemented is always true.
        return new Report(1, detectedVersion, RECRUITMENT_REVISION.get(), recruitment,
                registries, new Limits(HyrmConfig.MAX_BOSSES_PER_PLAYER.get(),
                HyrmConfig.MAX_MINIBOSSES_PER_PLAYER.get(), true));
    }

    /**
     * Throws for a null server as well as for any call where m_18695_() returns false.
     */
    public static void requireServerThread(MinecraftServer server) {
        if (server == null || !server.m_18695_()) {
            throw new IllegalStateException("HYRM compatibility access requires the Minecraft server thread");
        }
    }

    public record Report(int schemaVersion, String hywVersion, long recruitmentRevision,
                         NativeRecruitmentCatalog.Snapshot recruitment,
                         EntityRegistryCatalog.Snapshot registries, Limits limits) {
    }

    public record Limits(int bossesPerPlayer, int minibossesPerPlayer, boolean enforcementImplemented) {
    }
}
