/*
 * Keeps a saved, per-level list of pending summon jobs and runs them from the server tick.
 * schedule turns a feature rule into spawn entries, spawns any immediate share at once, and queues
 * the rest as jobs. Each job holds the source's saved entity data, the centre, the target and the
 * due tick. Each end-of-tick pass walks a copy of every level's jobs and runs at most 16 due ones
 * per level, re-queuing a job with one fewer remaining until its count runs out. Death jobs can
 * rebuild a dead source from its saved data so the spawn still has a caster.
 */
package com.garmera.hywrecruitmentmanager.combat.features;

import com.garmera.hywrecruitmentmanager.abilities.AbilitySafety;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.FeatureTuning;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Persistent decoys/delayed summons with per-level server budgets. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class FeatureSummons {
    /**
     * Persistent-data key set to true on every decoy child marked in spawn.
     */
    public static final String DECOY = "hyw_recruitment_manager:feature_decoy";

    /**
     * One queued spawn run. parent is the source's UUID and context its saved entity data plus
     * type id. at is the game tick when the job is next due and remaining is how many single
     * spawns are left. death marks jobs that may run after the source is gone.
     */
    private record Job(
            UUID parent, CompoundTag context, CombatFeaturesSpec.Rule feature, FeatureTuning.Spawn entry,
            Vec3 center, UUID target, long at, int remaining, boolean death) { }
    /**
     * Saved data for one level holding the pending jobs, written by m_7176_ and rebuilt by load.
     */
    private static final class Ledger extends SavedData {
        final List<Job> jobs = new ArrayList<>();

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Each job becomes one compound: the rule and spawn entry as JSON text through
            // TemplateCodec.GSON, the centre as three doubles, and target only when present, which
            // load mirrors with a has-key check.
            var list = new ListTag();
            for (Job job : jobs) {
                var saved = new CompoundTag();
                saved.m_128362_("parent", job.parent());
                saved.m_128365_("context", job.context().m_6426_());
                saved.m_128359_("feature", TemplateCodec.GSON.toJson(job.feature()));
                saved.m_128359_("entry", TemplateCodec.GSON.toJson(job.entry()));
                saved.m_128347_("x", job.center().f_82479_);
                saved.m_128347_("y", job.center().f_82480_);
                saved.m_128347_("z", job.center().f_82481_);
                if (job.target() != null) {
                    saved.m_128362_("target", job.target());
                }
                saved.m_128356_("at", job.at());
                saved.m_128405_("remaining", job.remaining());
                saved.m_128379_("death", job.death());
                list.add(saved);
            }
            tag.m_128365_("jobs", list);
            return tag;
        }

        /**
         * Rebuilds tolerantly: only the first 256 records are read, matching the queue cap in
         * schedule. A record that is oversized, unparsable, has a null rule or entry, or has a
         * non-finite centre is skipped rather than failing the whole load.
         */
        static Ledger load(CompoundTag tag) {
            var ledger = new Ledger();
            // 10 = compound tag type
            ListTag list = tag.m_128437_("jobs", 10);
            for (int i = 0; i < Math.min(256, list.size()); i++) {
                try {
                    CompoundTag saved = list.m_128728_(i);
                    String rawFeature = saved.m_128461_("feature");
                    String rawEntry = saved.m_128461_("entry");
                    // Length caps on the stored JSON: a rule over 65,536 characters or an entry
                    // over 2,048 is dropped before parsing.
                    if (rawFeature.length() > 65_536 || rawEntry.length() > 2_048) {
                        continue;
                    }
                    var feature = TemplateCodec.GSON.fromJson(rawFeature, CombatFeaturesSpec.Rule.class);
                    var entry = TemplateCodec.GSON.fromJson(rawEntry, FeatureTuning.Spawn.class);
                    Vec3 restoredCenter = new Vec3(saved.m_128459_("x"), saved.m_128459_("y"), saved.m_128459_("z"));
                    if (feature == null || entry == null || !Double.isFinite(restoredCenter.f_82479_)
                        || !Double.isFinite(restoredCenter.f_82480_)
                        || !Double.isFinite(restoredCenter.f_82481_)) {
                        continue;
                    }
                    // remaining is clamped into 1..64, so a stored 0 becomes 1 and 500 becomes 64;
                    // a missing target key restores as null.
                    ledger.jobs.add(new Job(
                        saved.m_128342_("parent"), saved.m_128469_("context"), feature, entry,
                        restoredCenter,
                        saved.m_128403_("target") ? saved.m_128342_("target") : null, saved.m_128454_("at"),
                        Math.max(1, Math.min(64, saved.m_128451_("remaining"))), saved.m_128471_("death")));
                } catch (RuntimeException ignored) {
                    // Skip malformed records instead of aborting the load.
                }
            }
            return ledger;
        }
    }
    /**
     * Loaded ledgers keyed weakly by level, so an unloaded level's entry can be collected; stop
     * also empties it.
     */
    private static final Map<ServerLevel, Ledger> LEDGERS = new WeakHashMap<>();

    /**
     * Returns the cached ledger, or fetches it from the level's data storage under
     * hyrm_feature_summons, loading saved jobs or starting empty.
     */
    private static Ledger ledger(ServerLevel level) {
        return LEDGERS.computeIfAbsent(level,
            l -> l.m_8895_().m_164861_(Ledger::load, Ledger::new, "hyrm_feature_summons"));
    }

    private FeatureSummons() { }

    /**
     * Returns true if anything spawned now or a job was queued; returns false at once outside a
     * server level.
     */
    static boolean schedule(Mob source, LivingEntity target, CombatFeaturesSpec.Rule rule, Vec3 center, boolean death) {
        if (!(source.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Ledger ledger = ledger(level);
        boolean any = false;
        List<FeatureTuning.Spawn> entries = rule.tuning().spawns();
        // Without explicit spawn entries, defaults are built. For DEATH_SPLIT, each death spawn
        // becomes an entry with fixed numbers and the last flag true. Other types get one entry
        // whose count is decoyCount for DECOY or the rule count otherwise, with the rule's
        // durationSeconds and the last flag false.
        if (entries.isEmpty()) {
            entries = rule.type() == CombatFeaturesSpec.Type.DEATH_SPLIT
                ? rule.deathSpawns().stream()
                    .map(s -> new FeatureTuning.Spawn(s.mobId(), s.count(), 100.0, 0.0, 0.05, 1.0, true)).toList()
                    : List.of(new FeatureTuning.Spawn(rule.mobId(),
                        rule.type() == CombatFeaturesSpec.Type.DECOY ? (int) rule.tuning().number("decoyCount") : rule.count(),
                        100.0, 0.0, 0.05, rule.durationSeconds(), false));
        }
        // Snapshot of the source's entity data plus its type id, copied into each queued job so a
        // death job can later recreate the source.
        var context = new CompoundTag();
        source.m_20240_(context);
        context.m_128359_("id", EntityType.m_20613_(source.m_6095_()).toString());
        for (FeatureTuning.Spawn entry : entries) {
            // The level's random value scaled by 100 must be below chance, so chance 100 passes
            // whenever that value is below 1. Failing entries, and any entry reached while 256
            // jobs are already queued, are skipped.
            if (level.f_46441_.m_188500_() * 100.0 >= entry.chance() || ledger.jobs.size() >= 256) {
                continue;
            }
            long at = level.m_46467_() + CombatFeaturesSpec.ticks(entry.delaySeconds());
            int remaining = entry.count();
            // With no delay, some spawns happen now: all of them when the interval is 0.05 s or
            // less, otherwise just one. For example, count 5 with interval 1 s spawns one now and
            // queues 4, due ticks(1.0) later.
            if (entry.delaySeconds() == 0.0) {
                int first = entry.intervalSeconds() <= 0.05 ? remaining : 1;
                for (int i = 0; i < first; i++) {
                    any |= spawn(source, target, rule, entry, center);
                }
                remaining -= first;
                at = level.m_46467_() + CombatFeaturesSpec.ticks(entry.intervalSeconds());
            }
            // Only a positive remainder is queued; with a delay, the whole count is queued for the
            // delayed tick.
            if (remaining > 0) {
                ledger.jobs.add(new Job(source.m_20148_(), context.m_6426_(), rule, entry, center,
                    target == null ? null : target.m_20148_(), at, remaining, death));
                ledger.m_77762_();
                any = true;
            }
        }
        return any;
    }

    /**
     * Summons one mob of the entry's type at center through SkillRuntime.summonAt. The boolean
     * passed is true only when deathAtPosition is set on a DEATH_SPLIT or DEATH_ABILITY rule. The
     * callback acts only for DECOY rules.
     */
    private static boolean spawn(Mob source, LivingEntity target, CombatFeaturesSpec.Rule rule,
                                 FeatureTuning.Spawn entry, Vec3 center) {
        return SkillRuntime.summonAt(source,
            new SkillSpec.Summon(entry.mobId(), 1, 1.0, entry.lifetimeSeconds(), entry.infinite()), target, center,
            rule.tuning().flag("deathAtPosition") && (rule.type() == CombatFeaturesSpec.Type.DEATH_SPLIT
                || rule.type() == CombatFeaturesSpec.Type.DEATH_ABILITY), members -> {
                    if (rule.type() == CombatFeaturesSpec.Type.DECOY) {
                        // Each decoy gets m_6710_(null), the DECOY flag and a cease-fire stance,
                        // and is forgotten by CombatService. m_21557_ receives the negation of
                        // decoyMove. Mobs within areaRadius that pass both enemy checks get
                        // m_6710_ pointed at the decoy.
                        for (Mob child : members) {
                            child.m_6710_(null);
                            child.getPersistentData().m_128379_(DECOY, true);
                            child.getPersistentData().m_128359_("hyw_recruitment_manager:combat_stance",
                                CombatStance.CEASE_FIRE.id());
                            CombatService.forget(child);
                            child.m_21557_(!rule.tuning().flag("decoyMove"));
                            for (Mob body : source.m_9236_().m_45976_(Mob.class,
                                    child.m_20191_().m_82400_(rule.areaRadius()))) {
                                if (AbilitySafety.enemy(source, body) && AbilitySafety.enemy(body, child)) {
                                    body.m_6710_(child);
                                }
                            }
                        }
                    }
                });
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (ServerLevel level : event.getServer().m_129785_()) {
            Ledger ledger = ledger(level);
            int budget = 16;
            // Iterates a copy because jobs are removed and re-added during the loop; the contains
            // check skips one already removed.
            for (Job job : List.copyOf(ledger.jobs)) {
                if (!ledger.jobs.contains(job)) {
                    continue;
                }
                Mob source = level.m_8791_(job.parent()) instanceof Mob m ? m : null;
                // While the source's preview is paused, push the job's due tick forward instead of running it.
                if (source != null && MagePreviewService.paused(source)) {
                    // Re-adding moves the paused job to the end of the list.
                    ledger.jobs.remove(job);
                    ledger.jobs.add(new Job(job.parent(), job.context(), job.feature(), job.entry(),
                        job.center(), job.target(), job.at() + 1, job.remaining(), job.death()));
                    continue;
                }
                // Jobs that are not yet due, or whose centre block fails m_46805_, wait without
                // using the budget.
                if (level.m_46467_() < job.at() || !level.m_46805_(BlockPos.m_274446_(job.center()))) {
                    continue;
                }
                // Only due jobs count: after 16 have run, the 17th breaks out and the rest wait
                // for later ticks.
                if (budget-- <= 0) {
                    break;
                }
                // A death job whose source is missing or not alive rebuilds a Mob from a copy of
                // the saved context with Passengers removed. It then calls m_21153_ with the
                // larger of 1 and m_21233_().
                if (job.death() && (source == null || !source.m_6084_())) {
                    var context = job.context().m_6426_();
                    context.m_128473_("Passengers");
                    try {
                        source = EntityType.m_20645_(context, level, e -> e) instanceof Mob m ? m : null;
                    } catch (RuntimeException | LinkageError invalid) {
                        source = null;
                    }
                    if (source != null) {
                        source.m_21153_(Math.max(1.0F, source.m_21233_()));
                    }
                }
                if (source == null) {
                    // Without a source, death jobs are dropped at once; other jobs are kept until
                    // 1200 ticks past due in case the source is found again.
                    if (job.death() || level.m_46467_() > job.at() + 1200) {
                        ledger.jobs.remove(job);
                        ledger.m_77762_();
                    }
                    continue;
                }
                // Non-death jobs end for good when the source is not alive, its template disables
                // this feature type, it is not offensive, or the feature is silenced.
                if (!job.death() && (!source.m_6084_()
                    || !NativeTemplateSettings.features(source).enabled(job.feature().type())
                    || !AbilitySafety.offensive(source)
                    || CombatFeaturesRuntime.silenced(source, job.feature().type()))) {
                    ledger.jobs.remove(job);
                    ledger.m_77762_();
                    continue;
                }
                // The target is looked up anew each run; a missing or non-living one gives null.
                LivingEntity target = job.target() != null
                    && level.m_8791_(job.target()) instanceof LivingEntity e ? e : null;
                Mob caster = source;
                if (job.death()) {
                    CombatFeaturesRuntime.duringDeath(caster, () -> spawn(caster, target, job.feature(),
                        job.entry(), job.center()));
                } else {
                    spawn(caster, target, job.feature(), job.entry(), job.center());
                }
                ledger.jobs.remove(job);
                // A job with more left is re-added at the end with one fewer and a due tick one
                // interval from now, so count 3 gives three runs spaced by the interval.
                if (job.remaining() > 1) {
                    ledger.jobs.add(new Job(job.parent(), job.context(), job.feature(), job.entry(), job.center(),
                        job.target(), level.m_46467_() + CombatFeaturesSpec.ticks(job.entry().intervalSeconds()),
                        job.remaining() - 1, job.death()));
                }
                ledger.m_77762_();
            }
        }
    }

    /**
     * Drops every queued job whose parent matches the source's UUID, marking the ledger only if
     * something was removed.
     */
    public static void clearPreview(Mob source) {
        if (source.m_9236_() instanceof ServerLevel level) {
            var ledger = ledger(level);
            if (ledger.jobs.removeIf(job -> job.parent().equals(source.m_20148_()))) {
                ledger.m_77762_();
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        LEDGERS.clear();
    }
}
