/*
 * Keeps the catalog of Better Combat weapon attribute profiles that managed mobs can use as combat
 * presets, and resolves which preset applies to a given mob. On the server, rebuild reads Better
 * Combat's WeaponRegistry by reflection, keeps profiles that pass usableProfile, trims them to the
 * packet limits and stores them both as objects (SERVER) and as JSON (WIRE). sync sends WIRE to
 * players when datapacks sync, and client turns the received JSON back into objects (CLIENT).
 * spec, selected, full and forcesMelee read whichever catalog matches the mob's side, and server
 * stop or client disconnect empties the state.
 */
package com.garmera.hywrecruitmentmanager.combat.compat;

import com.google.gson.Gson;
import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.editor.data.BetterCombatPresetSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class BetterCombatPresets {
    /**
     * All three maps are only ever replaced whole with immutable maps, never changed in place, so
     * a reader always sees one complete snapshot.
     */
    private static volatile Map<String, Object> SERVER = Map.of();
    private static volatile Map<String, Object> CLIENT = Map.of();
    /**
     * Holds the same keys as SERVER, because both are filled in the same loop.
     */
    private static volatile Map<String, String> WIRE = Map.of();
    /**
     * Set by rebuild and cleared on server stop, so a single player's sync reuses the catalog
     * instead of rebuilding it.
     */
    private static boolean initialized;
    private static final Gson GSON = new Gson();

    private BetterCombatPresets() {}

    /**
     * Falls back to DEFAULT unless the mob is managed and its template has the betterCombat
     * extension enabled.
     */
    public static BetterCombatPresetSpec spec(Mob mob) {
        return NativeTemplateSettings.managed(mob)
                && NativeTemplateSettings.behavior(mob).extensions().betterCombat()
                ? NativeTemplateSettings.behavior(mob).extensions().combatPreset()
                : BetterCombatPresetSpec.DEFAULT;
    }

    /**
     * Reads CLIENT when the mob's m_9236_().f_46443_ flag is set and SERVER otherwise. Returns
     * null for a non-custom spec or for a preset id missing from that catalog.
     */
    public static Object selected(Mob mob) {
        var selection = spec(mob);
        return selection.custom()
                ? (mob.m_9236_().f_46443_ ? CLIENT : SERVER).get(selection.preset())
                : null;
    }

    /**
     * selected may be null here, and profileMetadata then decides the result.
     */
    public static boolean full(Mob mob) {
        return spec(mob).mode() == BetterCombatPresetSpec.Mode.FULL_PROFILE
                && BetterCombatApi.profileMetadata(mob, selected(mob)) != null;
    }

    /**
     * All three checks must hold: the AI override, a humanoid body and a full profile.
     */
    public static boolean forcesMelee(Mob mob) {
        return NativeTemplateSettings.aiOverride(mob)
                && HumanoidCombatSupport.eligible(mob)
                && full(mob);
    }

    /**
     * Stays empty until client has received a payload.
     */
    public static List<String> choices() {
        return CLIENT.keySet().stream().sorted().toList();
    }

    public static List<String> serverChoices() {
        return SERVER.keySet().stream().sorted().toList();
    }

    public static Object serverProfile(String id) {
        return SERVER.get(id);
    }

    /**
     * The flag is set before any work, so a failed build still counts as built until the next full
     * sync or server stop.
     */
    public static void rebuild() {
        initialized = true;
        if (!BetterCombatApi.loaded()) {
            SERVER = Map.of();
            WIRE = Map.of();
            return;
        }
        try {
            var registry = Class.forName("net.bettercombat.logic.WeaponRegistry");
            var containers = registry.getDeclaredField("containers");
            var registrations = registry.getDeclaredField("registrations");
            containers.setAccessible(true);
            registrations.setAccessible(true);
            var resolve = registry.getMethod("resolveAttributes", ResourceLocation.class,
                    Class.forName("net.bettercombat.api.AttributesContainer"));
            // A TreeMap sorts the ids, so when the caps below are hit, the alphabetically earliest
            // ids are the ones kept.
            var out = new TreeMap<String, Object>();
            // Each container is resolved on its own, and one that throws is skipped without losing
            // the rest.
            for (var e : ((Map<?, ?>) containers.get(null)).entrySet()) {
                try {
                    var profile = resolve.invoke(null, e.getKey(), e.getValue());
                    if (BetterCombatApi.usableProfile(profile)) {
                        out.put(e.getKey().toString(), profile);
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
            for (var e : ((Map<?, ?>) registrations.get(null)).entrySet()) {
                if (BetterCombatApi.usableProfile(e.getValue())) {
                    // putIfAbsent lets a resolved container profile win over a raw registration
                    // with the same id.
                    out.putIfAbsent(e.getKey().toString(), e.getValue());
                }
            }
            var wire = new LinkedHashMap<String, String>();
            var valid = new LinkedHashMap<String, Object>();
            var total = 0;
            // Cap per-entry size, total payload and entry count for the sync packet
            for (var e : out.entrySet()) {
                var json = GSON.toJson(e.getValue());
                var length = json.length();
                // An entry that is too large is skipped but the loop goes on. With a total cap of
                // 1000 and 900 already used, a 200-character entry is dropped and a later
                // 50-character one is still accepted.
                if (length <= BetterCombatPresetNetwork.MAX_ENTRY
                        && total + length <= BetterCombatPresetNetwork.MAX_TOTAL
                        && valid.size() < BetterCombatPresetNetwork.MAX_ENTRIES) {
                    wire.put(e.getKey(), json);
                    valid.put(e.getKey(), e.getValue());
                    total += length;
                }
            }
            SERVER = Map.copyOf(valid);
            WIRE = Map.copyOf(wire);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError invalid) {
            SERVER = Map.of();
            WIRE = Map.of();
            HyrmMod.LOGGER.warn(
                    "Optional Better Combat preset catalog unavailable; keeping weapon defaults", invalid);
        }
    }

    /**
     * Entries whose key makes ResourceLocation.m_135820_ return null are dropped, and so are
     * entries whose JSON parses to null. A parse that throws empties the whole catalog, not just
     * that entry.
     */
    public static void client(Map<String, String> values) {
        if (!BetterCombatApi.loaded()) {
            CLIENT = Map.of();
            return;
        }
        try {
            var attrs = Class.forName("net.bettercombat.api.WeaponAttributes");
            var out = new HashMap<String, Object>();
            for (var e : values.entrySet()) {
                if (ResourceLocation.m_135820_(e.getKey()) != null) {
                    var attr = GSON.fromJson(e.getValue(), attrs);
                    if (attr != null) {
                        out.put(e.getKey(), attr);
                    }
                }
            }
            CLIENT = Map.copyOf(out);
        } catch (ReflectiveOperationException | RuntimeException invalid) {
            CLIENT = Map.of();
        }
    }

    /**
     * A null player means a sync for everyone, which always rebuilds and then sends to every
     * listed player. A single player joining triggers a rebuild only if none has been done yet.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void sync(OnDatapackSyncEvent event) {
        if (event.getPlayer() == null || !initialized) {
            rebuild();
        }
        if (event.getPlayer() == null) {
            for (var player : event.getPlayerList().m_11314_()) {
                BetterCombatPresetNetwork.send(player, WIRE);
            }
        } else {
            BetterCombatPresetNetwork.send(event.getPlayer(), WIRE);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SERVER = Map.of();
        WIRE = Map.of();
        initialized = false;
    }

    /**
     * Empties only the client catalog, so choices returns nothing until the next payload arrives.
     */
    public static void disconnected() {
        CLIENT = Map.of();
    }
}
