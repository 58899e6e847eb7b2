/*
 * Keeps a record, in each mob's persistent data, of the effects that supplies applied. clear
 * removes an effect only while it still matches that record, and then restores the effect the
 * supply displaced. add saves the displaced effect and a start time before replacing it. clear
 * checks the match through ours, restores the saved effect minus the time that has passed, and
 * drops the bookkeeping once no record remains. tick and loaded keep a per-mob clock so that
 * stored times skip over any span the mob spent unloaded.
 */
package com.garmera.hywrecruitmentmanager.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tracks effects applied by supplies so they can be cleared without touching
 * effects from other sources, restoring any effect they displaced.
 */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class SupplyEffects {

    /**
     * Holds one record per effect id, with owned, previous, started and applied values.
     */
    private static final String KEY = "hyw_recruitment_manager:supply_effects";
    private static final String CLOCK = "hyw_recruitment_manager:supply_effect_clock";
    /**
     * Holds the ids flagged by observe; clear never removes them, so tracks stays true after a
     * clear.
     */
    private static final String SOURCES = "hyw_recruitment_manager:observed_supply_effects";

    private SupplyEffects() {}

    public static boolean tracks(Mob mob, MobEffect effect) {
        String id = ForgeRegistries.MOB_EFFECTS.getKey(effect).toString();
        return mob.getPersistentData().m_128469_(KEY).m_128441_(id)
                || mob.getPersistentData().m_128469_(SOURCES).m_128471_(id);
    }

    private static void observe(Mob mob, MobEffect effect) {
        CompoundTag sources = mob.getPersistentData().m_128469_(SOURCES);
        sources.m_128379_(ForgeRegistries.MOB_EFFECTS.getKey(effect).toString(), true);
        mob.getPersistentData().m_128365_(SOURCES, sources);
    }

    /** Marks the effect as observed from supplies and removes it from the mob. */
    public static boolean clearLegacyNative(Mob mob, MobEffect effect) {
        observe(mob, effect);
        return mob.m_21195_(effect);
    }

    /** Applies a supplied effect without clobbering a stronger/longer one. */
    public static boolean add(Mob mob, MobEffectInstance supplied) {
        observe(mob, supplied.m_19544_());
        MobEffect effect = supplied.m_19544_();
        String id = ForgeRegistries.MOB_EFFECTS.getKey(effect).toString();
        CompoundTag entries = mob.getPersistentData().m_128469_(KEY);
        CompoundTag entry = entries.m_128469_(id);
        MobEffectInstance current = mob.m_21124_(effect);
        // A stored record whose effect was since replaced from elsewhere is stale;
        // drop it before applying the new one.
        if (!entry.m_128456_() && !ours(mob, current, entry)) {
            // clear may remove the effect and restore a displaced one, so entries, entry and
            // current are read again.
            clear(mob, effect);
            entries = mob.getPersistentData().m_128469_(KEY);
            entry = new CompoundTag();
            current = mob.m_21124_(effect);
        }
        // Refuses when the current effect is stronger, or is equal in level and either infinite or
        // at least as long; e.g. a current level 1 for 300 ticks against a supplied level 1 for
        // 200 returns false.
        if (current != null
                && (current.m_19564_() > supplied.m_19564_()
                || (current.m_19564_() == supplied.m_19564_()
                && (current.m_267577_()
                || current.m_19557_() >= supplied.m_19557_())))) {
            return false;
        }
        // Only a new record saves the displaced effect and the start time, so refreshing our own
        // effect never stores it as the one to restore.
        if (entry.m_128456_()) {
            if (current != null) entry.m_128365_("previous", current.m_19555_(new CompoundTag()));
            entry.m_128356_("started", mob.m_9236_().m_46467_());
        }
        mob.m_21195_(effect);
        boolean added = mob.m_7292_(supplied);
        if (added) {
            entry.m_128365_("owned", supplied.m_19555_(new CompoundTag()));
            entry.m_128356_("applied", mob.m_9236_().m_46467_());
            entries.m_128365_(id, entry);
            mob.getPersistentData().m_128365_(KEY, entries);
            mob.getPersistentData().m_128356_(CLOCK, mob.m_9236_().m_46467_());
        } else if (current != null) {
            mob.m_7292_(current);
        }
        return added;
    }

    /** Exact structural ownership clear. Never clears a natural or solid effect we did not add. */
    public static boolean clear(Mob mob, MobEffect effect) {
        CompoundTag entries = mob.getPersistentData().m_128469_(KEY);
        String id = ForgeRegistries.MOB_EFFECTS.getKey(effect).toString();
        // With no record, nothing is removed or restored, so effects from other sources are left
        // untouched.
        if (!entries.m_128441_(id)) return false;
        var entry = entries.m_128469_(id);
        boolean removed = false;
        // Removal needs a match with the owned record, but the displaced effect is still restored
        // and the record dropped when there is no match.
        if (ours(mob, mob.m_21124_(effect), entry)) {
            removed = mob.m_21195_(effect);
        }
        // A displaced effect is restored with the time passed since it was suspended
        // deducted, so it cannot come back for free.
        if (entry.m_128441_("previous")) {
            var previous = entry.m_128469_("previous").m_6426_();
            // E.g. a previous duration of 600, started at 1000 and cleared at 1250, comes back
            // with 350 ticks.
            elapse(previous, Math.max(0L, mob.m_9236_().m_46467_() - entry.m_128454_("started")));
            MobEffectInstance restored = MobEffectInstance.m_19560_(previous);
            // An expired finite effect, at 0 after the deduction, is not re-added.
            if (restored != null && (restored.m_267577_() || restored.m_19557_() > 0)) {
                mob.m_7292_(restored);
            }
        }
        entries.m_128473_(id);
        // With no records left, CLOCK is removed too, so tick and loaded stop handling this mob.
        if (entries.m_128456_()) {
            mob.getPersistentData().m_128473_(KEY);
            mob.getPersistentData().m_128473_(CLOCK);
        } else {
            mob.getPersistentData().m_128365_(KEY, entries);
        }
        return removed;
    }

    public static void clear(Mob mob) {
        clear(mob, MobEffects.f_19612_);
        clear(mob, MobEffects.f_19597_);
        clear(mob, MobEffects.f_19613_);
    }

    /** Deducts elapsed ticks from a saved effect and its hidden effects; infinite durations stay. */
    private static void elapse(CompoundTag effect, long ticks) {
        // A duration of -1 is left as is; a finite duration is floored at 0, e.g. 100 with 150
        // ticks elapsed becomes 0.
        int duration = effect.m_128451_("Duration");
        if (duration != -1) effect.m_128405_("Duration", (int)Math.max(0L, duration - ticks));
        if (effect.m_128441_("HiddenEffect")) {
            elapse(effect.m_128469_("HiddenEffect"), ticks);
        }
    }

    /** Records the last game time at which a mob with supplied effects was ticked. */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!mob.m_9236_().f_46443_ && mob.getPersistentData().m_128441_(KEY)) {
            mob.getPersistentData().m_128356_(CLOCK, mob.m_9236_().m_46467_());
        }
    }

    /** Shifts stored timestamps by the time the mob spent unloaded. */
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)
                || !mob.getPersistentData().m_128441_(CLOCK)) return;
        long now = event.getLevel().m_46467_();
        // Adding the unloaded gap to started and applied keeps that gap out of the elapsed time;
        // e.g. with the clock at 5000 and now at 8000, an applied value of 4900 becomes 7900. The
        // clock is then reset so the gap is not added twice.
        long shift = now - mob.getPersistentData().m_128454_(CLOCK);
        var entries = mob.getPersistentData().m_128469_(KEY);
        for (String id : entries.m_128431_()) {
            var entry = entries.m_128469_(id);
            entry.m_128356_("started", entry.m_128454_("started") + shift);
            entry.m_128356_("applied", entry.m_128454_("applied") + shift);
        }
        mob.getPersistentData().m_128356_(CLOCK, now);
    }

    /**
     * A missing effect or an unreadable owned record is never ours. expected is the owned duration
     * minus the ticks since applied: owned 200, applied at 1000, now 1050 gives 150, so durations
     * from 148 to 152 match if the other four properties agree.
     */
    private static boolean ours(Mob mob, MobEffectInstance current, CompoundTag entry) {
        MobEffectInstance owned = MobEffectInstance.m_19560_(entry.m_128469_("owned"));
        if (current == null || owned == null) return false;
        long expected = owned.m_19557_() - Math.max(0L, mob.m_9236_().m_46467_() - entry.m_128454_("applied"));
        return current.m_19564_() == owned.m_19564_()
                && current.m_19571_() == owned.m_19571_()
                && current.m_19572_() == owned.m_19572_()
                && current.m_19575_() == owned.m_19575_()
                && Math.abs(current.m_19557_() - expected) <= 2;
    }
}
