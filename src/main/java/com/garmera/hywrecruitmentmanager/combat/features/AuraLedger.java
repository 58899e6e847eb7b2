/*
 * Tracks, per living entity and per effect, the aura grants that source mobs hand out, and keeps
 * the entity's actual effect in step with them. grant, remove, clear and expire edit the grant
 * table, then apply rebuilds the desired effect from a baseline (what the body had from elsewhere)
 * plus every live grant. apply only replaces an instance it placed itself or one that is weaker.
 * externalAdded keeps the baseline current, and every change is mirrored into the body's
 * persistent data under DATA so entries can reload it.
 */
package com.garmera.hywrecruitmentmanager.combat.features;

import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.mage.PreviewClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class AuraLedger {
	/**
	 * Persistent-data key holding one child compound per effect registry id, each a serialized
	 * Entry.
	 */
	public static final String DATA = "hyw_recruitment_manager:aura_grants";

	/**
	 * level is zero-based (rule level minus one); expires is an absolute tick or Long.MAX_VALUE;
	 * exit marks grants that clear may remove.
	 */
	private record Grant(UUID source, CombatFeaturesSpec.Type type, String key, int level, long expires, boolean exit) {}

	private static final class Entry {
		final Map<String, Grant> grants = new HashMap<>();
		/**
		 * Saved tag of the effect the body had from other sources, taken at tick baselineAt and
		 * aged on read.
		 */
		CompoundTag baseline;
		long baselineAt;
		/**
		 * What apply last put on the body; these survive a reload, so the live instance can be
		 * recognised as ours again.
		 */
		long appliedExpiry;
		int appliedLevel;
		int appliedDuration;
		/**
		 * Compared by identity, not by value, to tell our instance from external ones; not saved,
		 * and relinked by entries via matchesApplied.
		 */
		MobEffectInstance appliedReference;
	}

	/**
	 * Weak keys let entities that are no longer referenced drop out; this is a lazy cache of
	 * persistent data filled by entries.
	 */
	private static final Map<LivingEntity, Map<MobEffect, Entry>> TARGETS = new WeakHashMap<>();
	/**
	 * Bodies each source has granted to; clear and expire walk this set, whose inner sets are weak
	 * too.
	 */
	private static final Map<Mob, Set<LivingEntity>> RECIPIENTS = new WeakHashMap<>();
	/**
	 * Nesting depth of apply on this thread; externalAdded ignores events while it is above zero,
	 * so the ledger's own changes are not taken as external.
	 */
	private static final ThreadLocal<Integer> APPLYING = ThreadLocal.withInitial(() -> 0);

	private AuraLedger() {}

	/**
	 * Source, type and rule key joined with colons; a source re-granting the same type and key
	 * overwrites its grant instead of stacking.
	 */
	private static String id(UUID source, CombatFeaturesSpec.Type type, String key) {
		return source + ":" + type + ":" + key;
	}

	/**
	 * Absolute expiry tick, or Long.MAX_VALUE for an endless instance; now 1000 with 200 ticks
	 * left gives 1200.
	 */
	private static long expiry(MobEffectInstance effect, long now) {
		return effect.m_267577_() ? Long.MAX_VALUE : now + effect.m_19557_();
	}

	/**
	 * Loads a body's ledger from persistent data on first use, then serves the cache. It reads at
	 * most 64 effects and 128 grants each, skips unknown effect ids and grants lacking a source,
	 * already expired, or naming an unknown type, and clamps levels to 0..254.
	 */
	private static Map<MobEffect, Entry> entries(LivingEntity body) {
		return TARGETS.computeIfAbsent(body, b -> {
			HashMap<MobEffect, Entry> result = new HashMap<>();
			CompoundTag all = b.getPersistentData().m_128469_(DATA);
			long now = PreviewClock.now(b);
			for (String effectId : all.m_128431_().stream().limit(64).toList()) {
				try {
					ResourceLocation id = ResourceLocation.m_135820_(effectId);
					MobEffect effect = id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
					if (effect == null)
						continue;
					CompoundTag data = all.m_128469_(effectId);
					Entry entry = new Entry();
					entry.appliedExpiry = data.m_128454_("appliedExpiry");
					entry.appliedLevel = data.m_128451_("appliedLevel");
					entry.appliedDuration = data.m_128451_("appliedDuration");
					if (data.m_128425_("baseline", 10)) {
						entry.baseline = data.m_128469_("baseline").m_6426_();
						entry.baselineAt = data.m_128454_("baselineAt");
					}
					ListTag grants = data.m_128437_("grants", 10);
					for (int i = 0; i < Math.min(128, grants.size()); i++) {
						try {
							CompoundTag saved = grants.m_128728_(i);
							if (saved.m_128403_("source") && saved.m_128454_("expires") > now) {
								Grant grant = new Grant(saved.m_128342_("source"), CombatFeaturesSpec.Type.valueOf(saved.m_128461_("type")),
										saved.m_128461_("key"), Math.max(0, Math.min(254, saved.m_128451_("level"))),
										saved.m_128454_("expires"), saved.m_128471_("exit"));
								entry.grants.put(id(grant.source(), grant.type(), grant.key()), grant);
							}
						} catch (IllegalArgumentException ignored) {}
					}
					MobEffectInstance current = body.m_21124_(effect);
					// Relinks the live instance after a reload so apply treats it as its own
					// rather than as external.
					if (matchesApplied(entry, current, now))
						entry.appliedReference = current;
					result.put(effect, entry);
				} catch (RuntimeException ignored) {}
			}
			return result;
		});
	}

	/**
	 * Expiries within 2 ticks count as equal (1200 vs 1202 match, 1200 vs 1203 do not), but
	 * Long.MAX_VALUE matches only itself.
	 */
	private static boolean sameExpiry(long first, long second) {
		return first == second || first != Long.MAX_VALUE && second != Long.MAX_VALUE
				&& Math.abs(first - second) <= 2;
	}

	/**
	 * Ours if the level equals appliedLevel and either the expiry is within 2 ticks or the
	 * remaining duration is positive and at most appliedDuration + 2; the second test still
	 * matches when the clock and the effect's countdown disagree.
	 */
	private static boolean matchesApplied(Entry entry, MobEffectInstance effect, long now) {
		return effect != null && effect.m_19564_() == entry.appliedLevel && (sameExpiry(entry.appliedExpiry, expiry(effect, now))
				|| entry.appliedDuration > 0 && effect.m_19557_() > 0
						&& effect.m_19557_() <= entry.appliedDuration + 2);
	}

	static void grant(Mob source, LivingEntity body, CombatFeaturesSpec.Type type, CombatFeaturesSpec.AuraRule r,
			MobEffect effect) {
		grant(source, body, type, r, effect, r.infinite());
	}

	/**
	 * Records or refreshes this source's grant, capturing any external instance as baseline first,
	 * then reapplies and persists. A new key is refused at 128 grants, while an existing key can
	 * still be refreshed. Rule level 2 is stored as 1; expiry is now plus the duration in ticks,
	 * or Long.MAX_VALUE when infinite.
	 */
	static void grant(Mob source, LivingEntity body, CombatFeaturesSpec.Type type, CombatFeaturesSpec.AuraRule r,
			MobEffect effect, boolean infinite) {
		long now = PreviewClock.now(body);
		Entry entry = entries(body).computeIfAbsent(effect, e -> new Entry());
		captureExternal(body, effect, entry, now);
		if (entry.grants.size() >= 128 && !entry.grants.containsKey(id(source.m_20148_(), type, r.key())))
			return;
		entry.grants.put(id(source.m_20148_(), type, r.key()),
				new Grant(source.m_20148_(), type, r.key(), r.level() - 1,
						infinite ? Long.MAX_VALUE : now + CombatFeaturesSpec.ticks(r.durationSeconds()), r.removeOnExit()));
		RECIPIENTS.computeIfAbsent(source, s -> Collections.newSetFromMap(new WeakHashMap<>())).add(body);
		apply(body, effect, entry, source, now);
		persist(body, effect, entry);
	}

	/**
	 * Snapshots the current instance as baseline only when apply did not place it; none at all
	 * leaves the old baseline.
	 */
	private static void captureExternal(LivingEntity body, MobEffect effect, Entry entry, long now) {
		MobEffectInstance current = body.m_21124_(effect);
		if (current == null || current == entry.appliedReference)
			return;
		entry.baseline = current.m_19555_(new CompoundTag());
		entry.baselineAt = now;
	}

	/**
	 * Returns at once while apply runs or when the body has no ledger in memory or in DATA, and
	 * ignores effects without an entry. A fresh add matching the applied values is adopted as
	 * ours. Otherwise the added instance is folded into the aged baseline.
	 */
	@SubscribeEvent
	public static void externalAdded(MobEffectEvent.Added event) {
		if (event.getEntity().m_9236_().f_46443_ || APPLYING.get() > 0)
			return;
		LivingEntity body = event.getEntity();
		if (!TARGETS.containsKey(body) && !body.getPersistentData().m_128441_(DATA))
			return;
		Entry entry = entries(body).get(event.getEffectInstance().m_19544_());
		if (entry == null)
			return;
		long now = PreviewClock.now(body);
		if (event.getOldEffectInstance() == null && matchesApplied(entry, event.getEffectInstance(), now)) {
			entry.appliedReference = event.getEffectInstance();
			return;
		}
		MobEffectInstance original = baseline(entry, now);
		// Round-trips through a tag so the fold below works on a copy, not the event's instance.
		MobEffectInstance added = MobEffectInstance.m_19560_(event.getEffectInstance().m_19555_(new CompoundTag()));
		if (added == null)
			return;
		if (original == null)
			original = added;
		else
			original.m_19558_(added);
		entry.baseline = original.m_19555_(new CompoundTag());
		entry.baselineAt = now;
		// When an older instance was replaced, the applied fields are set from the predicted
		// combination of old and new, keeping them in step with what the body holds.
		if (event.getOldEffectInstance() != null) {
			MobEffectInstance predicted = MobEffectInstance
					.m_19560_(event.getOldEffectInstance().m_19555_(new CompoundTag()));
			if (predicted != null) {
				predicted.m_19558_(event.getEffectInstance());
				entry.appliedExpiry = expiry(predicted, now);
				entry.appliedLevel = predicted.m_19564_();
				entry.appliedDuration = predicted.m_19557_();
			}
		}
		persist(body, event.getEffectInstance().m_19544_(), entry);
	}

	/**
	 * Ages a copy of the saved baseline by the ticks since baselineAt, then falls through run-out
	 * hidden effects; a 300-tick baseline saved at 1000 and read at 1400 has Duration 0, so its
	 * hidden effect, if any, is used, else null.
	 */
	private static MobEffectInstance baseline(Entry entry, long now) {
		if (entry.baseline == null)
			return null;
		CompoundTag copy = entry.baseline.m_6426_();
		age(copy, Math.max(0L, now - entry.baselineAt));
		while (copy.m_128451_("Duration") == 0 && copy.m_128425_("HiddenEffect", 10))
			copy = copy.m_128469_("HiddenEffect").m_6426_();
		return copy.m_128451_("Duration") == 0 ? null : MobEffectInstance.m_19560_(copy);
	}

	/**
	 * Subtracts elapsed from Duration, floored at 0, and recurses into HiddenEffect; a negative
	 * Duration, as apply gives infinite grants, is left as is.
	 */
	private static void age(CompoundTag data, long elapsed) {
		int duration = data.m_128451_("Duration");
		if (duration >= 0)
			data.m_128405_("Duration", (int) Math.max(0, duration - Math.min(Integer.MAX_VALUE, elapsed)));
		if (data.m_128425_("HiddenEffect", 10))
			age(data.m_128469_("HiddenEffect"), elapsed);
	}

	/**
	 * Drops expired grants, starts from the aged baseline, and folds grants in by ascending level
	 * then expiry, so stronger and longer ones come last. An external instance with a higher
	 * level, or the same level and an equal or later expiry, is kept untouched; otherwise our old
	 * instance is removed, the result added, and the applied fields refreshed.
	 */
	private static void apply(LivingEntity body, MobEffect effect, Entry entry, Mob source, long now) {
		entry.grants.values().removeIf(g -> g.expires() <= now);
		MobEffectInstance desired = baseline(entry, now);
		for (Grant grant : entry.grants.values().stream()
				.sorted(Comparator.comparingInt(Grant::level).thenComparingLong(Grant::expires)).toList()) {
			// Infinite grants get duration -1, others their remaining ticks: expires 1600 at now
			// 1000 gives 600.
			MobEffectInstance next = new MobEffectInstance(effect,
					grant.expires() == Long.MAX_VALUE ? -1
							: (int) Math.min(Integer.MAX_VALUE, grant.expires() - now),
					grant.level(), true, true, true);
			if (desired == null)
				desired = next;
			else
				desired.m_19558_(next);
		}
		MobEffectInstance current = body.m_21124_(effect);
		boolean ours = current == entry.appliedReference;
		if (current != null && !ours) {
			// desired was built from the previous baseline; this records the outside instance for
			// later.
			captureExternal(body, effect, entry, now);
			if (desired == null || current.m_19564_() > desired.m_19564_()
					|| current.m_19564_() == desired.m_19564_()
							&& expiry(current, now) >= expiry(desired, now))
				return;
		}
		// A counter rather than a flag so nested calls restore the outer depth; the outermost call
		// clears the ThreadLocal.
		int depth = APPLYING.get();
		APPLYING.set(depth + 1);
		try {
			if (current != null && ours)
				body.m_21195_(effect);
			if (desired != null)
				body.m_147207_(desired, source);
			// Reads back what the body holds, which may differ from desired; null zeroes the
			// applied fields.
			MobEffectInstance applied = body.m_21124_(effect);
			entry.appliedReference = applied;
			entry.appliedExpiry = applied == null ? 0L : expiry(applied, now);
			entry.appliedLevel = applied == null ? 0 : applied.m_19564_();
			entry.appliedDuration = applied == null ? 0 : applied.m_19557_();
		} finally {
			if (depth == 0)
				APPLYING.remove();
			else
				APPLYING.set(depth);
		}
	}

	/**
	 * Drops one source's grant of this type and key from every effect on the body. Entries that
	 * lost it or have no grants left are reapplied so the effect falls back to the baseline; empty
	 * entries are discarded, DATA is rewritten once, and the body leaves TARGETS when nothing
	 * remains.
	 */
	static void remove(Mob source, LivingEntity body, CombatFeaturesSpec.Type type, String key) {
		Map<MobEffect, Entry> all = entries(body);
		long now = PreviewClock.now(body);
		Iterator<Map.Entry<MobEffect, Entry>> it = all.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<MobEffect, Entry> item = it.next();
			Entry entry = item.getValue();
			// Capturing first lets falling back to the baseline keep an external instance.
			captureExternal(body, item.getKey(), entry, now);
			if (entry.grants.remove(id(source.m_20148_(), type, key)) != null || entry.grants.isEmpty())
				apply(body, item.getKey(), entry, source, now);
			if (entry.grants.isEmpty())
				it.remove();
		}
		persist(body);
		if (all.isEmpty())
			TARGETS.remove(body);
	}

	static void clear(Mob source) {
		clear(source, null);
	}

	/**
	 * Removes this source's exit-marked grants, of one type when type is non-null, from every
	 * recipient; grants without exit stay. Copies are walked because remove edits the maps, and
	 * RECIPIENTS drops the source only when type is null.
	 */
	static void clear(Mob source, CombatFeaturesSpec.Type type) {
		Set<LivingEntity> bodies = RECIPIENTS.get(source);
		if (bodies == null)
			return;
		for (LivingEntity body : new ArrayList<>(bodies)) {
			for (Entry entry : new ArrayList<>(entries(body).values())) {
				for (Grant g : new ArrayList<>(entry.grants.values())) {
					if (g.source().equals(source.m_20148_()) && (type == null || g.type() == type) && g.exit())
						remove(source, body, g.type(), g.key());
				}
			}
		}
		if (type == null)
			RECIPIENTS.remove(source);
	}

	/**
	 * For each recipient: if m_6084_ is false it leaves both maps untouched in effects. Otherwise
	 * expired grants of every source are pruned, changed or empty entries reapplied and persisted.
	 * The body leaves this source's set once it has no entries or none from this source.
	 */
	static void expire(Mob source) {
		Set<LivingEntity> bodies = RECIPIENTS.get(source);
		if (bodies == null)
			return;
		bodies.removeIf(body -> {
			if (!body.m_6084_()) {
				TARGETS.remove(body);
				return true;
			}
			Map<MobEffect, Entry> all = entries(body);
			long now = PreviewClock.now(body);
			boolean changed = false;
			Iterator<Map.Entry<MobEffect, Entry>> it = all.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<MobEffect, Entry> item = it.next();
				Entry entry = item.getValue();
				int before = entry.grants.size();
				entry.grants.values().removeIf(g -> g.expires() <= now);
				if (before != entry.grants.size() || entry.grants.isEmpty()) {
					apply(body, item.getKey(), entry, source, now);
					changed = true;
				}
				if (entry.grants.isEmpty())
					it.remove();
			}
			if (changed)
				persist(body);
			if (all.isEmpty()) {
				TARGETS.remove(body);
				return true;
			}
			return all.values().stream()
					.noneMatch(e -> e.grants.values().stream().anyMatch(g -> g.source().equals(source.m_20148_())));
		});
	}

	/**
	 * Rewrites DATA from the cache, skipping empty entries, and deletes it when there is no cache
	 * or nothing to save.
	 */
	private static void persist(LivingEntity body) {
		Map<MobEffect, Entry> all = TARGETS.get(body);
		if (all == null || all.isEmpty()) {
			body.getPersistentData().m_128473_(DATA);
			return;
		}
		CompoundTag out = new CompoundTag();
		for (Map.Entry<MobEffect, Entry> item : all.entrySet()) {
			Entry entry = item.getValue();
			if (entry.grants.isEmpty())
				continue;
			out.m_128365_(ForgeRegistries.MOB_EFFECTS.getKey(item.getKey()).toString(), serialize(entry));
		}
		if (out.m_128456_())
			body.getPersistentData().m_128473_(DATA);
		else
			body.getPersistentData().m_128365_(DATA, out);
	}

	/**
	 * Updates only this effect's child, deleting it when the entry has no grants, and deletes DATA
	 * once it is empty.
	 */
	private static void persist(LivingEntity body, MobEffect effect, Entry entry) {
		CompoundTag data = body.getPersistentData();
		CompoundTag out = data.m_128469_(DATA);
		String key = ForgeRegistries.MOB_EFFECTS.getKey(effect).toString();
		if (entry.grants.isEmpty())
			out.m_128473_(key);
		else
			out.m_128365_(key, serialize(entry));
		if (out.m_128456_())
			data.m_128473_(DATA);
		else
			data.m_128365_(DATA, out);
	}

	/**
	 * Writes what entries reads back; appliedReference is not saved, and the baseline only when
	 * present.
	 */
	private static CompoundTag serialize(Entry entry) {
		CompoundTag tag = new CompoundTag();
		tag.m_128356_("appliedExpiry", entry.appliedExpiry);
		tag.m_128405_("appliedLevel", entry.appliedLevel);
		tag.m_128405_("appliedDuration", entry.appliedDuration);
		if (entry.baseline != null) {
			tag.m_128365_("baseline", entry.baseline.m_6426_());
			tag.m_128356_("baselineAt", entry.baselineAt);
		}
		ListTag list = new ListTag();
		for (Grant grant : entry.grants.values()) {
			CompoundTag saved = new CompoundTag();
			saved.m_128362_("source", grant.source());
			saved.m_128359_("type", grant.type().name());
			saved.m_128359_("key", grant.key());
			saved.m_128405_("level", grant.level());
			saved.m_128356_("expires", grant.expires());
			saved.m_128379_("exit", grant.exit());
			list.add(saved);
		}
		tag.m_128365_("grants", list);
		return tag;
	}

	/**
	 * Forgets all cached state; saved DATA on entities stays, so entries reloads it on next use.
	 */
	static void clearAll() {
		TARGETS.clear();
		RECIPIENTS.clear();
	}
}
