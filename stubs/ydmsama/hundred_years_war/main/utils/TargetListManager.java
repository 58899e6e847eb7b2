// Stand-in for the Hundred Years War mod's TargetListManager (not the real class): entity types units attack on sight, or never, kept apart for owned and hostile units.
package ydmsama.hundred_years_war.main.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public final class TargetListManager {
    private static final Set<String> TARGETS = ConcurrentHashMap.newKeySet();
    private static final Set<String> HOSTILE_TARGETS = ConcurrentHashMap.newKeySet();
    private static final Set<String> BLACKLIST = ConcurrentHashMap.newKeySet();
    private static final Set<String> HOSTILE_BLACKLIST = ConcurrentHashMap.newKeySet();

    private TargetListManager() {
    }

    public static boolean isInTargetList(LivingEntity entity, boolean hostile) {
        return (hostile ? HOSTILE_TARGETS : TARGETS).contains(key(entity));
    }

    public static boolean isInTargetBlacklist(LivingEntity entity, boolean hostile) {
        return (hostile ? HOSTILE_BLACKLIST : BLACKLIST).contains(key(entity));
    }

    /** Adds an entity type id ("minecraft:zombie") to the target list or the blacklist. */
    public static void add(String entityTypeId, boolean blacklist, boolean hostile) {
        (blacklist ? hostile ? HOSTILE_BLACKLIST : BLACKLIST : hostile ? HOSTILE_TARGETS : TARGETS).add(entityTypeId);
    }

    public static void remove(String entityTypeId, boolean blacklist, boolean hostile) {
        (blacklist ? hostile ? HOSTILE_BLACKLIST : BLACKLIST : hostile ? HOSTILE_TARGETS : TARGETS).remove(entityTypeId);
    }

    public static void clear() {
        TARGETS.clear();
        HOSTILE_TARGETS.clear();
        BLACKLIST.clear();
        HOSTILE_BLACKLIST.clear();
    }

    private static String key(LivingEntity entity) {
        ResourceLocation id = entity == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id == null ? "" : id.toString();
    }
}
