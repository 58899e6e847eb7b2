/*
 * Keeps summoned mobs walking after the mob that summoned them. born stores the caster's UUID
 * under KEY in the child's persistent data, plus under ISS_KEY whether the summon counts as magic,
 * and tracks the child in FOLLOWERS. joined re-tracks tagged mobs when they enter a server level.
 * At the end of each server tick every tracked child is checked: following ends for good when the
 * child or caster is gone, the owners differ or the setting is off. It pauses while the child has
 * a combat target or either of two other state checks holds, and otherwise the child paths toward
 * the caster through NavigationController. Leaving a level and server shutdown close open paths.
 */
package com.garmera.hywrecruitmentmanager.mage;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.movement.FollowDistances;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.unit.NativeSpellComponents;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class MageSummonFollow {
    public static final String KEY = "hyw_recruitment_manager:spell_follow_caster";
    public static final String ISS_KEY = "hyw_recruitment_manager:spell_follow_iss";
    /**
     * Per-child state: the open navigation handle, the game time before which no new path may
     * start, the last position reached while following, and the home last given to CombatService.
     */
    private static final class Following {
        NavigationController.Handle path;
        long retry;
        Vec3 lastFollowPosition;
        Vec3 home;
    }
    /**
     * Weak keys let mobs that are no longer referenced elsewhere drop out of the map without an
     * explicit remove.
     */
    private static final Map<Mob, Following> FOLLOWERS = new WeakHashMap<>();

    private MageSummonFollow() {}

    public static void born(Mob caster, Mob child) {
        // A child that already carries KEY keeps its existing caster link; this only makes sure it
        // is tracked.
        if (child.getPersistentData().m_128403_(KEY)) {
            FOLLOWERS.computeIfAbsent(child, ignored -> new Following());
            return;
        }
        boolean magic = MageCasting.spellCallback(caster) || NativeSpellComponents.magicSummon(child);
        // Following starts only if the matching setting allows it, the caster passes both of its
        // state checks, is not the child itself and shares the child's level.
        if (!allowed(caster, magic) || !caster.m_6084_() || caster.m_213877_() || caster == child
                || caster.m_9236_() != child.m_9236_()) return;
        // Automatic-effect summons and preview mobs are never linked to a caster.
        if (NativeSpellComponents.automaticEffect(child) || MagePreviewService.preview(child)) return;
        child.getPersistentData().m_128362_(KEY, caster.m_20148_());
        child.getPersistentData().m_128379_(ISS_KEY, magic);
        FOLLOWERS.put(child, new Following());
    }

    /**
     * Magic summons read the mage template's summonsFollowCaster; all other summons read the
     * behaviour extension's summonsFollowSummoner.
     */
    private static boolean allowed(Mob caster, boolean magic) {
        return magic ? NativeTemplateSettings.mage(caster).summonsFollowCaster()
                : NativeTemplateSettings.behavior(caster).extensions().summonsFollowSummoner();
    }

    /**
     * Removes both tags, closes any open path and then forgets the child, so later ticks ignore it
     * and joined will not track it again.
     */
    public static void ordered(Mob child) {
        child.getPersistentData().m_128473_(ISS_KEY);
        child.getPersistentData().m_128473_(KEY);
        close(child);
        FOLLOWERS.remove(child);
    }

    private static void close(Mob child) {
        Following state = FOLLOWERS.get(child);
        if (state != null && state.path != null) {
            state.path.close();
            state.path = null;
        }
    }

    private static void home(Mob child, Following state, Vec3 position) {
        // Moves the combat home only when none was set or the new position is more than 0.25 away
        // by m_82557_, so small shifts between ticks do not keep resetting it.
        if (state.home == null || state.home.m_82557_(position) > 0.25) {
            CombatService.setHome(child, position);
            state.home = position;
        }
    }

    private static void finish(Mob child, Following state) {
        // Chosen before ordered runs, because ordered closes the path and would change which
        // branch applies. With no open path, the last spot reached while following becomes the
        // home.
        Vec3 position = state.path == null && state.lastFollowPosition != null
                ? state.lastFollowPosition : child.m_20182_();
        ordered(child);
        CombatService.setHome(child, position);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // putIfAbsent keeps any state already held for a mob that joins again.
        if (!(event.getLevel().m_5776_()) && event.getEntity() instanceof Mob mob
                && mob.getPersistentData().m_128403_(KEY)) FOLLOWERS.putIfAbsent(mob, new Following());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Iterates over a copy because ordered and finish remove entries during the loop.
        for (Mob child : List.copyOf(FOLLOWERS.keySet())) {
            // Skips children whose level belongs to a different server instance.
            if (!(child.m_9236_() instanceof ServerLevel level) || level.m_7654_() != server) continue;
            // If other code has removed KEY, following ends with full cleanup.
            if (!child.getPersistentData().m_128403_(KEY)) { ordered(child); continue; }
            Following state = FOLLOWERS.get(child); if (state == null) continue;
            Entity parent = level.m_8791_(child.getPersistentData().m_128342_(KEY));
            if (!child.m_6084_() || child.m_213877_()) { ordered(child); continue; }
            // A caster that can no longer be found in this level ends following, and the child's
            // home becomes the spot where it last followed.
            if (parent == null) { finish(child, state); continue; }
            // Both mobs need a unit identity with equal owner ids; a missing identity on either
            // side counts as a mismatch and ends following.
            if (!(parent instanceof Mob caster) || !caster.m_6084_() || UnitService.readIdentity(child)
                    .map(id -> UnitService.readIdentity(caster)
                            .map(p -> p.ownerId().equals(id.ownerId())).orElse(false)).orElse(false) == false) {
                finish(child, state); continue;
            }
            // Children without the stored flag fall back to the component check.
            boolean magic = child.getPersistentData().m_128441_(ISS_KEY)
                    ? child.getPersistentData().m_128471_(ISS_KEY) : NativeSpellComponents.magicSummon(child);
            if (!allowed(caster, magic)) { finish(child, state); continue; }
            // While any of these three conditions holds, following pauses. An active path first
            // gives its current position to home, then closes, and the child is checked again next
            // tick.
            if (child.m_20159_() || child.m_21525_() || CombatService.currentTarget(child) != null) {
                if (state.path != null) { state.lastFollowPosition = child.m_20182_(); home(child, state, state.lastFollowPosition); }
                close(child); continue;
            }
            double distance = child.m_20280_(caster);
            // The distance is compared against squared stop and start values; a stop value of 3
            // gives a threshold of 9.
            if (distance <= FollowDistances.stop(child) * FollowDistances.stop(child)) {
                state.lastFollowPosition = child.m_20182_();
                close(child);
                home(child, state, state.lastFollowPosition);
                continue;
            }
            // A child with no path waits until it is beyond the start distance, while an existing
            // path keeps running until the stop distance. The gap between the two keeps a path
            // from restarting every tick.
            if (state.path == null && distance < FollowDistances.start(child) * FollowDistances.start(child))
                continue;
            if (state.path == null) {
                // No new path begins before the retry time, while another controller holds the
                // child, or when its navigation is not supported.
                if (level.m_46467_() < state.retry || NavigationController.isControlled(child)
                        || !NavigationController.assess(child).supported()) continue;
                // The second setting is the stop distance clamped to 0.5..8.0, so a stop of 12
                // gives 8.0 and a stop of 0.2 gives 0.5.
                state.path = NavigationController.begin(child, caster.m_20182_(),
                        new NavigationController.Settings(1.0,
                                Math.max(.5, Math.min(8.0, FollowDistances.stop(child))), 20, 100, 2400),
                        level.m_46467_());
            }
            // The goal is moved to the caster's current position every tick, so a moving caster is
            // followed without opening new paths.
            state.path.follow(caster.m_20182_());
            state.lastFollowPosition = child.m_20182_();
            NavigationController.Status status = state.path.tick(level.m_46467_(), true, true);
            if (status == NavigationController.Status.INVALIDATED
                    || status == NavigationController.Status.TIMED_OUT
                    || status == NavigationController.Status.BLOCKED) {
                // An invalidated, timed-out or blocked path is closed, and no new one starts for
                // 20 ticks.
                close(child);
                state.retry = level.m_46467_() + 20L;
            }
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        // Server side only; the handle is closed before the entry is dropped.
        if (event.getEntity() instanceof Mob mob && !event.getLevel().m_5776_()) {
            close(mob); FOLLOWERS.remove(mob);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Closes every open handle before clearing, so no navigation handle outlives the server.
        for (Mob child : List.copyOf(FOLLOWERS.keySet())) close(child);
        FOLLOWERS.clear();
    }
}
