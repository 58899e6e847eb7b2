/*
 * Controls boss bars for managed mobs on the server. Native bars are found by scanning the mob's
 * class hierarchy for instance BossEvent fields, cached per class. prepare records each bar's
 * requested visibility and music and its owning mob, then applies the template's showBossBar and
 * bossMusic flags; filterVisible and filterMusic apply the same rule to values passed to them.
 * Units with no native bar get a purple progress bar, which livingTick keeps in step with health
 * and with players within 128 blocks. When a mob leaves its level the recorded values are
 * restored, and a server stop drops all state.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Native boss-bar filtering and a fallback bar for managed mobs that have none of their own. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class UnitBossBars {
    /**
     * Per-class list of accessible instance BossEvent fields, filled once per class by
     * allNativeBars.
     */
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    /**
     * Fallback bars, held in a WeakHashMap so an entry does not keep its mob reachable.
     */
    private static final Map<Mob, ServerBossEvent> CUSTOM = new WeakHashMap<>();
    /**
     * Links each bar to its mob. The mob is held through a WeakReference, so a cleared reference
     * makes the filters pass values through unchanged.
     */
    private static final Map<BossEvent, WeakReference<Mob>> OWNERS = new WeakHashMap<>();
    /**
     * Visibility last requested for each bar, before the template was applied; restored when the
     * mob leaves.
     */
    private static final Map<BossEvent, Boolean> REQUESTED = new WeakHashMap<>();
    /**
     * Music flag last requested for each bar, kept and restored the same way as visibility.
     */
    private static final Map<BossEvent, Boolean> MUSIC = new WeakHashMap<>();
    /**
     * True while this class changes a bar itself, so the filters return the value untouched
     * instead of recording it as a new request.
     */
    private static final ThreadLocal<Boolean> INTERNAL = ThreadLocal.withInitial(() -> false);

    private UnitBossBars() {}

    /** The native bars of the mob that are server boss events. */
    public static List<ServerBossEvent> nativeBars(Mob mob) {
        return allNativeBars(mob).stream()
                .filter(ServerBossEvent.class::isInstance)
                .map(ServerBossEvent.class::cast)
                .toList();
    }

    public static List<BossEvent> allNativeBars(Mob mob) {
        List<BossEvent> result = new ArrayList<>();
        // Fields are gathered from the mob's class up through superclasses that are still Mob
        // subtypes. Static fields, non-BossEvent types and fields that cannot be made accessible
        // are skipped. The immutable list is cached, so each class is scanned once.
        for (Field field : FIELDS.computeIfAbsent(mob.getClass(), type -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = type; c != null && Mob.class.isAssignableFrom(c); c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())
                            && BossEvent.class.isAssignableFrom(f.getType()) && f.trySetAccessible()) fields.add(f);
                }
            }
            return List.copyOf(fields);
        })) {
            try {
                // A null field or a bar that fails serverContract is left out; an
                // IllegalAccessException skips just that field.
                if (field.get(mob) instanceof BossEvent bar && serverContract(bar)) result.add(bar);
            } catch (IllegalAccessException ignored) {
            }
        }
        return result;
    }

    public static boolean filterVisible(BossEvent bar, boolean requested) {
        // Bars with no live owner get the requested value back. Otherwise the request is recorded
        // and the bar shows only if the template also allows it; for example, requested true with
        // showBossBar false yields false while true is stored for the later restore.
        if (INTERNAL.get()) return requested;
        WeakReference<Mob> ref = OWNERS.get(bar);
        Mob mob = ref == null ? null : ref.get();
        if (mob == null) {
            return requested;
        }
        REQUESTED.put(bar, requested);
        return requested && NativeTemplateSettings.behavior(mob).showBossBar();
    }

    public static boolean filterMusic(BossEvent bar, boolean requested) {
        // Same rule as filterVisible, applied to the music flag and checked against bossMusic.
        if (INTERNAL.get()) return requested;
        WeakReference<Mob> ref = OWNERS.get(bar);
        Mob mob = ref == null ? null : ref.get();
        if (mob == null) {
            return requested;
        }
        MUSIC.put(bar, requested);
        return requested && NativeTemplateSettings.behavior(mob).bossMusic();
    }

    /** Whether the bar is a server boss event or exposes its visibility and player-clearing methods. */
    private static boolean serverContract(BossEvent bar) {
        // Other BossEvent types qualify when public methods with these names and signatures exist;
        // if one is missing, getMethod throws and the bar is excluded.
        if (bar instanceof ServerBossEvent) return true;
        try {
            bar.getClass().getMethod("isVisible");
            bar.getClass().getMethod("setVisible", boolean.class);
            bar.getClass().getMethod("removeAllPlayers");
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static boolean visible(BossEvent bar) {
        if (bar instanceof ServerBossEvent server) return server.m_8323_();
        try {
            // A failed reflective call or a non-Boolean result counts as hidden.
            return Boolean.TRUE.equals(bar.getClass().getMethod("isVisible").invoke(bar));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static void visible(BossEvent bar, boolean visible) {
        if (bar instanceof ServerBossEvent server) {
            server.m_8321_(visible);
            return;
        }
        // Reflective failures are swallowed, leaving the bar as it was.
        try {
            bar.getClass().getMethod("setVisible", boolean.class).invoke(bar, visible);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static void clear(BossEvent bar) {
        if (bar instanceof ServerBossEvent server) {
            server.m_7706_();
            return;
        }
        try {
            bar.getClass().getMethod("removeAllPlayers").invoke(bar);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static void prepare(Mob mob) {
        // Client-side copies are ignored.
        if (!(mob.m_9236_() instanceof ServerLevel)) {
            return;
        }
        for (BossEvent bar : allNativeBars(mob)) {
            // putIfAbsent keeps the first recorded state, so a bar hidden by an earlier prepare is
            // not later remembered as hidden by request.
            REQUESTED.putIfAbsent(bar, visible(bar));
            MUSIC.putIfAbsent(bar, bar.m_18865_());
            OWNERS.put(bar, new WeakReference<>(mob));
            // The bar is visible only if both the template and the recorded request allow it.
            boolean visible = NativeTemplateSettings.behavior(mob).showBossBar() && REQUESTED.get(bar);
            // INTERNAL is set around the writes so the filters do not record these derived values
            // as requests; remove() in finally clears it even if a setter throws.
            INTERNAL.set(true);
            try {
                // Visibility is written only when it differs from the current state.
                if (visible != visible(bar)) visible(bar, visible);
                bar.m_7005_(NativeTemplateSettings.behavior(mob).bossMusic() && MUSIC.get(bar));
            } finally { INTERNAL.remove(); }
        }
    }

    public static ServerBossEvent customBar(Mob mob) { return CUSTOM.get(mob); }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof Mob mob && (mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                || NativeTemplateSettings.managed(mob))) {
            prepare(mob);
        }
    }

    @SubscribeEvent
    public static void livingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)) return;
        // resolveOwner runs for every server mob, before the unit-key check.
        ManagedSpawnContext.resolveOwner(mob);
        if (!mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) return;
        // Pair binding is attempted only while f_19797_ is below 40.
        if (mob.f_19797_ < 40) ManagedSpawnContext.bindExistingPair(mob);
        prepare(mob);
        boolean enabled = NativeTemplateSettings.behavior(mob).showBossBar() && mob.m_6084_() && !mob.m_213877_();
        // A native bar takes precedence, so any fallback bar has its players cleared and is
        // discarded.
        if (!allNativeBars(mob).isEmpty()) {
            ServerBossEvent old = CUSTOM.remove(mob);
            if (old != null) old.m_7706_();
            return;
        }
        ServerBossEvent bar = CUSTOM.get(mob);
        // When enabled is false, an existing fallback bar is emptied of players and dropped.
        if (!enabled) {
            if (bar != null) { bar.m_7706_(); CUSTOM.remove(mob); }
            return;
        }
        if (bar == null) {
            bar = new ServerBossEvent(mob.m_5446_(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
            CUSTOM.put(mob, bar);
        }
        bar.m_6456_(mob.m_5446_());
        // Progress is m_21223_ divided by m_21233_, clamped to [0, 1]; for example, 15 of 20 gives
        // 0.75.
        bar.m_142711_(Mth.m_14036_(mob.m_21223_() / mob.m_21233_(), 0.0f, 1.0f));
        // Iterates a copy because removing players changes the bar's own set. Players in another
        // level, removed players, and players beyond 128 blocks (squared distance 16384) are taken
        // off.
        for (ServerPlayer player : List.copyOf(bar.m_8324_())) {
            if (player.m_9236_() != level || player.m_213877_() || player.m_20280_(mob) > 128.0 * 128.0) {
                bar.m_6539_(player);
            }
        }
        // Then each player in the level within 128 blocks is added.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(mob) <= 128.0 * 128.0) bar.m_6543_(player);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        // Runs server side only; the fallback bar is discarded first.
        if (!(event.getEntity() instanceof Mob mob) || event.getLevel().m_5776_()) return;
        ServerBossEvent custom = CUSTOM.remove(mob);
        if (custom != null) custom.m_7706_();
        for (BossEvent bar : allNativeBars(mob)) {
            Boolean requested = REQUESTED.remove(bar);
            // Only bars that prepare linked to an owner are reset: players are cleared, then the
            // recorded visibility and music are restored.
            if (OWNERS.remove(bar) != null) {
                clear(bar);
                if (requested != null) visible(bar, requested);
                Boolean music = MUSIC.remove(bar);
                if (music != null) bar.m_7005_(music);
            }
        }
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        // Clears each fallback bar's players before dropping all maps, so no bar or record
        // outlives the server.
        CUSTOM.values().forEach(ServerBossEvent::m_7706_);
        CUSTOM.clear();
        OWNERS.clear(); REQUESTED.clear(); MUSIC.clear();
    }
}
