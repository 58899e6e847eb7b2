/*
 * Keeps a melee hand set and a ranged hand set for each managed mob and swaps them into the hands
 * as the combat mode and the target's range require. A per-mob State lives in a weak synchronized
 * map. state() rebuilds it on first use, either fresh from the spec or from the copy in persistent
 * data under KEY, and rebuilds it again whenever the template's spec no longer equals the cached
 * one. tick drives automatic switching and saving every 20 clock units. persist writes the sets
 * and the synced combat form. nativeState mirrors them onto dual-form archers, and nativeWrite
 * lets hooks tell those writes apart from outside ones.
 */
package com.garmera.hywrecruitmentmanager.combat.loadout;

import com.garmera.hywrecruitmentmanager.combat.ai.HeldRangedWeapons;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedBetterCombat;
import com.garmera.hywrecruitmentmanager.editor.data.LoadoutSpec;
import com.garmera.hywrecruitmentmanager.editor.data.LoadoutSpec.Mode;
import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;
import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedEquipment;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeEquipmentSlots;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.mage.PreviewClock;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.pathfinder.Path;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import ydmsama.hundred_years_war.main.entity.utils.CombatFormMode;

public final class ManagedLoadouts {
    public static final String KEY = "hyw_recruitment_manager:weapon_sets";
    /**
     * Weak keys let a mob that is otherwise unreachable lose its cached state without a call to
     * forget.
     */
    private static final Map<Mob, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Marks the mob whose archer fields nativeState is writing on this thread, so nativeWrite
     * reports that write as internal.
     */
    private static final ThreadLocal<Mob> NATIVE_WRITE = new ThreadLocal<>();

    private static final class State {
        final LoadoutSpec spec;
        ItemStack meleeMain;
        ItemStack meleeOff;
        ItemStack rangedMain;
        ItemStack rangedOff;
        LoadoutSpec.Mode mode;
        boolean ranged;
        /**
         * Clock time at which AUTO mode first saw no live target; -1 means a target is present or
         * the idle timer was reset.
         */
        long noTargetSince = -1L;
        /**
         * Last clock value handled, so a second tick call at the same time returns early.
         */
        long lastTick = -1L;
        /**
         * Earliest times for the next save and the next reachability check; starting at -1 makes
         * the first check run at once.
         */
        long nextSave = -1L;
        long nextReach = -1L;
        /**
         * Target that the cached reachable flag belongs to, held weakly so it does not keep that
         * entity alive.
         */
        WeakReference<LivingEntity> checkedTarget = new WeakReference<>(null);
        boolean reachable;

        State(LoadoutSpec spec) {
            this.spec = spec;
            this.mode = spec.mode();
        }
    }

    private ManagedLoadouts() {
    }

    public static boolean enabled(Mob mob) {
        return NativeTemplateSettings.managed(mob)
                && NativeTemplateSettings.loadouts(mob).enabled();
    }

    /** True once the hand sets have been stored on this mob. */
    public static boolean initialized(Mob mob) {
        return enabled(mob) && mob.getPersistentData().m_128425_(KEY, 10);
    }

    public static boolean nativeWrite(Mob mob) {
        return NATIVE_WRITE.get() == mob;
    }

    /**
     * Rolls new items from the spec and equips the starting set. A disabled spec instead clears
     * the stored sets and resets the synced form to -1. Throws IllegalArgumentException with
     * nothing cached when the hands refuse the items; by then equip has put the old hands back.
     */
    public static void apply(Mob mob, LoadoutSpec spec) {
        // Drops any cached state first, so a re-apply never reuses old sets, even when the spec is
        // disabled.
        STATES.remove(mob);
        if (!spec.enabled()) {
            mob.getPersistentData().m_128473_(KEY);
            if (mob instanceof LoadoutModeData data) data.hyrm$combatForm(-1);
            return;
        }
        State state = new State(spec);
        // Each hand draws its choice separately from the mob's random source; an empty choice
        // gives an empty stack.
        state.meleeMain = decode(spec.choose("meleeMain", mob.m_217043_()));
        state.meleeOff = decode(spec.choose("meleeOff", mob.m_217043_()));
        state.rangedMain = decode(spec.choose("rangedMain", mob.m_217043_()));
        state.rangedOff = decode(spec.choose("rangedOff", mob.m_217043_()));
        // Any mode other than MELEE starts with the ranged set, so AUTO begins ranged.
        state.ranged = spec.mode() != Mode.MELEE;
        STATES.put(mob, state);
        if (!equip(mob, state, false)) {
            STATES.remove(mob);
            throw new IllegalArgumentException("This mob cannot equip the selected hand sets.");
        }
        persist(mob, state);
        nativeState(mob, state);
    }

    private static ItemStack decode(String selected) {
        // Decoded selections are cut to a count of one, so a stored stack of 16 becomes a single
        // item.
        return selected.isEmpty() ? ItemStack.f_41583_ : ItemStackSelection.decode(selected).m_255036_(1);
    }

    /**
     * Returns the cached state only while its spec still equals the template's; otherwise it
     * rebuilds the state. It returns null only when the spec is disabled, so both build paths
     * leave a non-null state in the map.
     */
    private static State state(Mob mob) {
        LoadoutSpec spec = NativeTemplateSettings.loadouts(mob);
        State state = STATES.get(mob);
        if (state != null && state.spec.equals(spec)) return state;
        if (!spec.enabled()) return null;
        if (!mob.getPersistentData().m_128425_(KEY, 10)) {
            // No stored sets yet: initialize from the spec like a fresh spawn.
            try {
                // On success apply has already cached, equipped and saved the new state.
                apply(mob, spec);
            } catch (IllegalArgumentException cannotEquip) {
                // The chosen sets do not fit: keep the current hands in both sets.
                state = new State(spec);
                // Copies keep later changes to the held stacks out of the sets. Both sets hold the
                // same items, so a switch leaves the hands as they are. Nothing is saved here
                // until the next persist.
                state.meleeMain = mob.m_21205_().m_41777_();
                state.meleeOff = mob.m_21206_().m_41777_();
                state.rangedMain = mob.m_21205_().m_41777_();
                state.rangedOff = mob.m_21206_().m_41777_();
                state.ranged = spec.mode() != Mode.MELEE;
                STATES.put(mob, state);
            }
            // Read back from the map, which holds the result of whichever path ran.
            return STATES.get(mob);
        }
        net.minecraft.nbt.CompoundTag tag = mob.getPersistentData().m_128469_(KEY);
        state = new State(spec);
        state.meleeMain = ItemStack.m_41712_(tag.m_128469_("meleeMain"));
        state.meleeOff = ItemStack.m_41712_(tag.m_128469_("meleeOff"));
        state.rangedMain = ItemStack.m_41712_(tag.m_128469_("rangedMain"));
        state.rangedOff = ItemStack.m_41712_(tag.m_128469_("rangedOff"));
        try {
            // An unknown stored mode id falls back to the spec's mode instead of failing the load.
            state.mode = Mode.fromId(tag.m_128451_("mode"));
        } catch (IllegalArgumentException ignored) {
            state.mode = spec.mode();
        }
        state.ranged = tag.m_128471_("ranged");
        STATES.put(mob, state);
        // Takes compatible hand items into the active set before mirroring, so hand changes made
        // since the last save are kept.
        updateActive(mob, state);
        nativeState(mob, state);
        return state;
    }

    public static Mode mode(Mob mob) {
        // On the client, the synced form wins, then the spec. On the server, the state wins.
        // Unmanaged mobs report the archer's own form, and AUTO for any other mob.
        if (mob.m_9236_().f_46443_) {
            // Client: prefer the synced combat form once one has been set.
            if (mob instanceof LoadoutModeData data && data.hyrm$combatForm() >= 0) {
                return Mode.fromId(data.hyrm$combatForm());
            }
            if (enabled(mob)) return NativeTemplateSettings.loadouts(mob).mode();
        }
        if (enabled(mob)) return state(mob).mode;
        return mob instanceof DualFormArcherEntity archer
                ? Mode.fromId(archer.getCombatFormMode().getId()) : Mode.AUTO;
    }

    public static boolean ranged(Mob mob) {
        // On the client the answer comes from the mode alone: AUTO and RANGED both count as
        // ranged.
        if (mob.m_9236_().f_46443_) return mode(mob) != Mode.MELEE;
        State state = enabled(mob) ? state(mob) : null;
        // Unmanaged mobs report false on the server.
        return state != null && state.ranged;
    }

    public static void setMode(Mob mob, Mode mode) {
        if (!enabled(mob)) {
            // Not managed: hand the mode to the native archer's own setter.
            if (mob instanceof DualFormArcherEntity archer) {
                archer.setCombatFormMode(CombatFormMode.fromId(mode.id()));
            }
            return;
        }
        State state = state(mob);
        state.mode = mode;
        // Resets the idle timer so a later return to AUTO starts counting afresh.
        state.noTargetSince = -1L;
        // AUTO keeps the current set, and tick picks the set from then on.
        if (mode != Mode.AUTO) switchSet(mob, state, mode == Mode.RANGED);
        persist(mob, state);
        nativeState(mob, state);
        // Let the scale runtime pick up the new mode right away.
        ScaleRuntime.publish(mob);
    }

    public static void tick(Mob mob) {
        // Runs only on the server, for living, unremoved, managed mobs.
        if (mob.m_9236_().f_46443_ || !mob.m_6084_() || mob.m_213877_() || !enabled(mob)) return;
        State state = state(mob);
        long now = PreviewClock.now(mob);
        if (state.lastTick == now) return;
        state.lastTick = now;
        // Switching waits while the mob is using an item, unless that use is blocking, so an item
        // in use is not swapped out.
        boolean canSwitch = !mob.m_6117_() || mob.m_21211_().m_41780_() == UseAnim.BLOCK;
        if (state.mode == Mode.AUTO && canSwitch) {
            // Combat entities use their own target field; other mobs use the standard mob target.
            LivingEntity target = mob instanceof BaseCombatEntity combat ? combat.getHywTarget() : mob.m_5448_();
            if (target != null && target.m_6084_()) {
                state.noTargetSince = -1L;
                double distance = mob.m_20280_(target);
                // The distance is squared, so the bound is squared too: with rangedDistance 12,
                // the ranged set is taken beyond 144, that is 12 blocks.
                if (distance > state.spec.rangedDistance() * state.spec.rangedDistance()) {
                    switchSet(mob, state, true);
                } else if (distance < state.spec.meleeDistance() * state.spec.meleeDistance()
                        && canReach(mob, state, target, now)) {
                    // Between meleeDistance and rangedDistance neither branch fires. With 4 and
                    // 12, a target 8 blocks away keeps whichever set is held.
                    switchSet(mob, state, false);
                }
            } else {
                state.checkedTarget.clear();
                state.reachable = false;
                // After idleSeconds without a live target, fall back to the ranged set.
                if (state.noTargetSince < 0L) state.noTargetSince = now;
                // idleSeconds becomes clock ticks at 20 per second, so 2.5 seconds gives 50.
                if (now - state.noTargetSince >= Math.round(state.spec.idleSeconds() * 20.0)) {
                    switchSet(mob, state, true);
                }
            }
        } else if (state.mode != Mode.AUTO && canSwitch) {
            // Fixed modes reassert their set on every tick, which retries a switch that failed or
            // was deferred while busy.
            switchSet(mob, state, state.mode == Mode.RANGED);
        }
        ItemStack desiredMain = state.ranged ? state.rangedMain : state.meleeMain;
        ItemStack desiredOff = state.ranged ? state.rangedOff : state.meleeOff;
        // Re-equips when either hand no longer matches the active set by
        // ManagedEquipment.compatible.
        if (!ManagedEquipment.compatible(desiredMain, mob.m_21205_())
                || !ManagedEquipment.compatible(desiredOff, mob.m_21206_())) {
            equip(mob, state, false);
        }
        // Saves at most once per 20 clock units; nextSave starting at -1 makes the first tick
        // save.
        if (now >= state.nextSave) {
            updateActive(mob, state);
            persist(mob, state);
            state.nextSave = now + 20L;
        }
    }

    private static boolean canReach(Mob mob, State state, LivingEntity target, long now) {
        // Within a squared distance of 9 (3 blocks) with line of sight, the target counts as
        // reachable at once.
        if (mob.m_20280_(target) <= 9.0 && mob.m_21574_().m_148306_(target)) return true;
        // The cached result is reused for the same target until nextReach. The wait is 20 plus the
        // entity id mod 5, so id 37 waits 22, which spreads mobs' checks over different ticks.
        if (target != state.checkedTarget.get() || now >= state.nextReach) {
            state.checkedTarget = new WeakReference<>(target);
            state.nextReach = now + 20L + Math.floorMod(mob.m_19879_(), 5);
            Path path = mob.m_21573_().m_26570_();
            // Reachable if seen, or if the current path reaches its end and that end is within a
            // squared distance of 4 (2 blocks) of the target's block.
            state.reachable = mob.m_21574_().m_148306_(target)
                    || path != null && path.m_77403_()
                    && path.m_77406_().m_123331_(target.m_20183_()) <= 4.0;
        }
        return state.reachable;
    }

    private static void switchSet(Mob mob, State state, boolean ranged) {
        if (state.ranged == ranged) return;
        // Stores the held items, for example with changed durability, into the set being left
        // before the swap.
        updateActive(mob, state);
        boolean previous = state.ranged;
        state.ranged = ranged;
        // If the hands refuse the new set, the flag reverts and equip has already restored the old
        // items.
        if (!equip(mob, state, true)) {
            state.ranged = previous;
            return;
        }
        // After a successful swap, any item use in progress is stopped before the other combat
        // hooks close.
        if (mob.m_6117_()) mob.m_5810_();
        ManagedBetterCombat.close(mob);
        nativeState(mob, state);
        persist(mob, state);
    }

    private static boolean equip(Mob mob, State state, boolean switching) {
        ItemStack main = state.ranged ? state.rangedMain : state.meleeMain;
        ItemStack off = state.ranged ? state.rangedOff : state.meleeOff;
        // The previous stacks allow rolling back a half-done equip, for example when the main hand
        // accepts but the off hand refuses.
        ItemStack oldMain = mob.m_21205_();
        ItemStack oldOff = mob.m_21206_();
        if (NativeEquipmentSlots.equip(mob, EquipmentSlot.MAINHAND, main)
                && NativeEquipmentSlots.equip(mob, EquipmentSlot.OFFHAND, off)) {
            // Records the hands with ManagedEquipment only after both slots accept.
            ManagedEquipment.captureHands(mob);
            return true;
        }
        NativeEquipmentSlots.equip(mob, EquipmentSlot.MAINHAND, oldMain);
        NativeEquipmentSlots.equip(mob, EquipmentSlot.OFFHAND, oldOff);
        return false;
    }

    private static void updateActive(Mob mob, State state) {
        // Writes each held item into the active set only when it is compatible with that set's
        // item, so a different item placed in the hand does not overwrite the set.
        ItemStack main = state.ranged ? state.rangedMain : state.meleeMain;
        ItemStack off = state.ranged ? state.rangedOff : state.meleeOff;
        if (ManagedEquipment.compatible(main, mob.m_21205_())) {
            if (state.ranged) state.rangedMain = mob.m_21205_();
            else state.meleeMain = mob.m_21205_();
        }
        if (ManagedEquipment.compatible(off, mob.m_21206_())) {
            if (state.ranged) state.rangedOff = mob.m_21206_();
            else state.meleeOff = mob.m_21206_();
        }
    }

    public static void captureActive(Mob mob) {
        // Skips mobs whose sets are not yet stored and this class's own archer writes, so
        // nativeState does not feed back into the sets.
        if (!initialized(mob) || nativeWrite(mob)) return;
        State state = state(mob);
        // Unlike updateActive, takes copies of whatever is held, compatible or not.
        if (state.ranged) {
            state.rangedMain = mob.m_21205_().m_41777_();
            state.rangedOff = mob.m_21206_().m_41777_();
        } else {
            state.meleeMain = mob.m_21205_().m_41777_();
            state.meleeOff = mob.m_21206_().m_41777_();
        }
        persist(mob, state);
        nativeState(mob, state);
    }

    public static ItemStack expected(Mob mob, EquipmentSlot slot) {
        // Returns null for non-hand slots and for mobs without stored sets.
        if (!initialized(mob) || slot.m_20743_() != EquipmentSlot.Type.HAND) return null;
        State state = state(mob);
        return slot == EquipmentSlot.MAINHAND ? state.ranged ? state.rangedMain : state.meleeMain
                : state.ranged ? state.rangedOff : state.meleeOff;
    }

    private static void persist(Mob mob, State state) {
        // Sync the current mode to the entity before saving the sets.
        if (mob instanceof LoadoutModeData data) data.hyrm$combatForm(state.mode.id());
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128405_("mode", state.mode.id());
        tag.m_128379_("ranged", state.ranged);
        tag.m_128365_("meleeMain", state.meleeMain.m_41739_(new net.minecraft.nbt.CompoundTag()));
        tag.m_128365_("meleeOff", state.meleeOff.m_41739_(new net.minecraft.nbt.CompoundTag()));
        tag.m_128365_("rangedMain", state.rangedMain.m_41739_(new net.minecraft.nbt.CompoundTag()));
        tag.m_128365_("rangedOff", state.rangedOff.m_41739_(new net.minecraft.nbt.CompoundTag()));
        // Replaces the stored compound only when it differs, so a save with unchanged hands leaves
        // persistent data as it was.
        if (!tag.equals(mob.getPersistentData().m_128469_(KEY))) mob.getPersistentData().m_128365_(KEY, tag);
    }

    /**
     * For dual-form archers, writes the main-hand item of each set, the mode and the ranged flag;
     * off-hand items are not mirrored. Mobs that are not dual-form archers are left alone.
     */
    private static void nativeState(Mob mob, State state) {
        if (mob instanceof DualFormArcherEntity archer) {
            Mob previous = NATIVE_WRITE.get();
            NATIVE_WRITE.set(mob);
            try {
                ManagedEquipment.write(() -> {
                    archer.setMeleeWeapon(state.meleeMain);
                    archer.setRangedWeapon(state.rangedMain);
                    archer.setCombatFormMode(CombatFormMode.fromId(state.mode.id()));
                    archer.setUsingRanged(state.ranged);
                    return true;
                });
            } finally {
                // Restores an outer mark instead of clearing it, so a write nested inside another
                // mob's write keeps that mob marked.
                if (previous == null) NATIVE_WRITE.remove(); else NATIVE_WRITE.set(previous);
            }
            return;
        }
    }

    public static void nativeCaptured(Mob mob) {
        // Managed mobs treat an outside equipment change as the new active set.
        if (enabled(mob)) {
            captureActive(mob);
            return;
        }
        if (mob instanceof DualFormArcherEntity archer && NativeTemplateSettings.equipment(mob)) {
            ItemStack held = mob.m_21205_().m_41777_();
            // An empty hand counts as melee; a projectile weapon or a weapon HeldRangedWeapons
            // recognises counts as ranged.
            boolean ranged = !held.m_41619_() && (held.m_41720_() instanceof ProjectileWeaponItem
                    || HeldRangedWeapons.recognizes(mob, held));
            // Store the held item in the weapon slot that matches its kind.
            if (ranged) archer.setRangedWeapon(held); else archer.setMeleeWeapon(held);
            ManagedEquipment.write(() -> {
                archer.setUsingRanged(ranged);
                return true;
            });
        }
    }

    public static void nativeSwitched(Mob mob) {
        // Only records the hands, for archers with equipment settings on; managed sets are
        // untouched here.
        if (mob instanceof DualFormArcherEntity && NativeTemplateSettings.equipment(mob)) {
            ManagedEquipment.captureHands(mob);
        }
    }

    public static void inherit(Mob previous, Mob replacement) {
        // Does nothing when the old mob has no stored sets.
        if (!initialized(previous)) return;
        State state = state(previous);
        updateActive(previous, state);
        persist(previous, state);
        // Copies the freshly saved compound, then drops any cached state on the replacement so it
        // rebuilds from that copy on next use.
        replacement.getPersistentData().m_128365_(KEY, previous.getPersistentData().m_128469_(KEY).m_6426_());
        STATES.remove(replacement);
    }

    public static void flush(Mob mob) {
        // Brings the stored compound up to date with the held items of the active set; mobs
        // without stored sets are skipped.
        if (!initialized(mob)) return;
        State state = state(mob);
        updateActive(mob, state);
        persist(mob, state);
    }

    public static void forget(Mob mob) {
        // Clears only the cache; the stored data stays, so the next state call reloads it.
        STATES.remove(mob);
    }
}
