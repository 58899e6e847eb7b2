package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.NativeSupplyBridge;
import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;
import com.garmera.hywrecruitmentmanager.compat.entity.HywEntityBridge;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedTaming;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.editor.runtime.SummonAlignment;
import com.garmera.hywrecruitmentmanager.formation.FormationService;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentityCodec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;
import com.garmera.hywrecruitmentmanager.unit.view.UnitView;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import ydmsama.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import ydmsama.hundred_years_war.main.entity.entities.tags.RangedUnit;
import ydmsama.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Domain service for managed units. A mob carries at most one generic
 * {@link UnitIdentity}; managed mobs resolve to the same {@link ArmyUnit} abstraction.
 */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class UnitService {
	/**
	 * Presence of this key marks a mob as managed. Every enroll method skips a mob that already
	 * has it.
	 */
	public static final String DATA_KEY = "hyw_recruitment_manager:unit";

	/** Decoded identity keyed by a copied tag snapshot; a changed tag is decoded again. */
	private record DecodedIdentity(CompoundTag snapshot, UnitIdentity identity) {}
	/**
	 * Weak keys keep unloaded mobs collectable. The synchronized wrapper needs its own lock held
	 * while iterating, which stopped() does.
	 */
	private static final Map<Mob, DecodedIdentity> IDENTITIES = Collections.synchronizedMap(new WeakHashMap<>());

	private UnitService() {}

	/**
	 * Native production derives troop classes from the attached unit interfaces.
	 */
	public static void enrollOwnedNative(Mob mob, UUID owner) {
		// The native runtime must already report the given owner.
		if (mob.getPersistentData().m_128441_(DATA_KEY) || !(mob instanceof BaseCombatEntity)
			|| HywEntityBridge.inspect(mob).ownerUUID().filter(owner::equals).isEmpty()) return;
		// Only reached when the mob is a native combat unit, is not yet managed, and the native
		// runtime reports this exact owner.
		enrollNative(mob, owner);
	}

	/**
	 * Enrolls an unmanaged native combat unit that the given player controls.
	 */
	public static void enrollControllableNative(Mob mob, ServerPlayer controller) {
		// Only control is checked here. The recorded owner comes from the native runtime, or is
		// derived when there is none.
		if (!mob.getPersistentData().m_128441_(DATA_KEY) && mob instanceof BaseCombatEntity
			&& ServerRelationHelper.hasControlOver(controller, mob))
			enrollNativeIdentity(mob);
	}

	/**
	 * Enrolls an unmanaged native combat unit that follows the given carrier of the same army.
	 */
	public static void enrollFollowingNative(Mob mob, Mob carrier) {
		// The follow target is compared by reference, so it must be this very carrier entity and
		// not just one of the same kind.
		if (mob.getPersistentData().m_128441_(DATA_KEY)
			|| !(mob instanceof BaseCombatEntity nativeUnit) || nativeUnit.getActiveFollowTargetEntity() != carrier
			|| !MountService.sameArmy(mob, carrier)) return;
		enrollNativeIdentity(mob);
	}

	/**
	 * Settles the owner for a native unit that has no caller-supplied owner, then admits it.
	 */
	private static void enrollNativeIdentity(Mob mob) {
		Optional<UUID> owner = HywEntityBridge.inspect(mob).ownerUUID();
		if (owner.isPresent()) { enrollNative(mob, owner.get()); return; }
		// Unowned native units get a deterministic bookkeeping owner derived from their own UUID
		// and are marked as hostile summons.
		UUID bookkeepingOwner = UUID.nameUUIDFromBytes(
			("hyw-native-unowned:" + mob.m_20148_()).getBytes(StandardCharsets.UTF_8));
		mob.getPersistentData().m_128379_("hyw_recruitment_manager:hostile_summon", true);
		// A name-based UUID from the mob's UUID gives the same owner each time, so enrolling the
		// mob again passes enlist's owner check.
		enrollNative(mob, bookkeepingOwner);
	}

	/** Shared native-unit admission once each caller has settled the owner. */
	private static void enrollNative(Mob mob, UUID owner) {
		boolean cavalry = mob instanceof CavalryUnit, ranged = mob instanceof RangedUnit;
		// Siege outranks worker, and worker outranks the cavalry and ranged tags. For example, a
		// SiegeUnit that is also CavalryUnit becomes SIEGE, and a CavalryUnit that is also
		// RangedUnit becomes RANGED_CAVALRY.
		UnitCategory category = mob instanceof SiegeUnit ? UnitCategory.SIEGE
			: mob instanceof NonCombatUnit ? UnitCategory.WORKER
			: cavalry ? (ranged ? UnitCategory.RANGED_CAVALRY : UnitCategory.MELEE_CAVALRY)
			: (ranged ? UnitCategory.RANGED_INFANTRY : UnitCategory.MELEE_INFANTRY);
		// All native units enter with the "mercenary" faction and NORMAL rank.
		enlist(mob, owner, "mercenary", category, UnitRank.NORMAL);
	}

	/**
	 * Re-enlisting with the same owner rewrites faction, category and rank. A different owner
	 * throws before anything changes.
	 */
	public static ArmyUnit enlist(Mob mob, UUID ownerId, String factionId,
		UnitCategory category, UnitRank rank) {
		ServerLevel level = requireLiveMob(mob);
		UnitIdentity identity = new UnitIdentity(mob.m_20148_(), ownerId, factionId, category, rank);
		// Re-enlisting the same entity must not replace another player's roster row.
		// Reject this before any mutation.
		Optional<UnitIdentity> previous = readIdentity(mob);
		if (previous.isPresent() && !previous.get().ownerId().equals(ownerId))
			throw new IllegalStateException("Cannot replace an existing managed unit owner");
		UnitRoster roster = UnitRoster.get(level.m_7654_());
		// Limits are read once so the admission check and the put use the same values.
		int maxBosses = HyrmConfig.MAX_BOSSES_PER_PLAYER.get(), maxMinibosses = HyrmConfig.MAX_MINIBOSSES_PER_PLAYER.get();
		roster.checkAdmission(identity, maxBosses, maxMinibosses);
		// Assign ownership before the roster row is written.
		SummonAlignment.assignOwner(mob, ownerId);
		roster.put(identity, maxBosses, maxMinibosses);
		// The tag is written after the roster row, so the tag never names an identity the roster
		// lacks.
		writeIdentity(mob, identity);
		SummonedPersistence.apply(mob);
		CombatService.manage(mob);
		// Publish the scale after roster admission.
		ScaleRuntime.publish(mob);
		// The wrapper revalidates on each access instead of holding this identity.
		return new MobUnit(mob);
	}

	/**
	 * Non-mobs and unmanaged mobs give empty. A mob that is not live, or whose tag and roster
	 * disagree, throws.
	 */
	public static Optional<ArmyUnit> resolve(Entity entity) {
		Objects.requireNonNull(entity, "entity");
		if (entity instanceof Mob mob)
			return validatedIdentity(mob).map(identity -> new MobUnit(mob));
		return Optional.empty();
	}

	/** Returns the identity only after the entity tag and the world roster agree for the live mob. */
	public static Optional<UnitIdentity> validatedIdentity(Mob mob) {
		requireLiveMob(mob);
		Optional<UnitIdentity> identity = readIdentity(mob);
		if (identity.isEmpty()) return Optional.empty();
		requireRosterIdentity(mob, identity.get());
		return identity;
	}

	/** Validates a complete stack of mobs for transfer to a new owner without mutating anything. */
	public static List<UnitIdentity> checkEncounterTransfer(List<Mob> mobs, UUID previous, UUID next) {
		if (mobs.isEmpty()) throw new IllegalArgumentException("The unit is no longer available.");
		ServerLevel level = requireLiveMob(mobs.get(0));
		List<UnitIdentity> identities = mobs.stream().map(mob -> {
			// Every mob must share the first mob's level, compared by reference, and must still be
			// unclaimed.
			if (requireLiveMob(mob) != level || !NaturalArmy.unclaimed(mob))
				throw new IllegalArgumentException("Unit is no longer recruitable.");
			// An unclaimed mob with no identity tag throws NoSuchElementException here, not the
			// recruitable message.
			UnitIdentity old = readIdentity(mob).orElseThrow();
			// Only the owner changes; faction, category and rank carry over.
			return new UnitIdentity(
				mob.m_20148_(), next, old.factionId(), old.category(), old.rank());
		}).toList();
		// Prove the complete batch can be transferred before any persistent mutation begins.
		UnitRoster.get(level.m_7654_()).checkTransfer(identities, previous,
			HyrmConfig.MAX_BOSSES_PER_PLAYER.get(), HyrmConfig.MAX_MINIBOSSES_PER_PLAYER.get());
		return identities;
	}

	/** Transfers a validated stack; the roster is updated for the whole batch at once. */
	public static void transferEncounter(List<Mob> mobs, UUID previous, UUID next) {
		// The whole check runs again, so a batch that changed since an earlier check is rejected
		// before the roster moves.
		List<UnitIdentity> identities = checkEncounterTransfer(mobs, previous, next);
		// The roster moves first. Identities line up with mobs by index because the checked list
		// keeps the input order.
		UnitRoster.get(requireServer(mobs.get(0)).m_7654_()).transfer(identities, previous,
			HyrmConfig.MAX_BOSSES_PER_PLAYER.get(), HyrmConfig.MAX_MINIBOSSES_PER_PLAYER.get());
		for (int i = 0; i < mobs.size(); i++) {
			Mob mob = mobs.get(i);
			// Combat state is dropped before ownership changes and rebuilt by manage() once the
			// new owner is set.
			CombatService.forget(mob);
			// Once bound to the new owner, the mob is no longer a hostile summon.
			mob.getPersistentData().m_128379_("hyw_recruitment_manager:hostile_summon", false);
			if (mob instanceof BaseCombatSupport support) support.m_30586_(next);
			if (mob instanceof RelationOwnerMarkedEntity marker) marker.hyw$markRelationOwnerUUID(next);
			writeIdentity(mob, identities.get(i));
			ManagedTaming.apply(mob, next, mob.m_146895_() instanceof LivingEntity rider ? rider : null);
			CombatService.setHome(mob, mob.m_20182_());
			CombatService.manage(mob);
			ScaleRuntime.publish(mob);
		}
	}

	public static Optional<UnitIdentity> readIdentity(Mob mob) {
		requireServer(mob);
		CompoundTag data = mob.getPersistentData();
		if (!data.m_128441_(DATA_KEY)) {
			IDENTITIES.remove(mob); return Optional.empty();
		}
		// A non-compound value under the key throws. It is never treated as unmanaged.
		if (!data.m_128425_(DATA_KEY, 10)) {
			// Drop the decoded cache too so a malformed tag cannot keep a stale identity alive.
			IDENTITIES.remove(mob); throw new IllegalArgumentException("Managed unit data must be an NBT compound");
		}
		CompoundTag tag = data.m_128469_(DATA_KEY);
		DecodedIdentity cached = IDENTITIES.get(mob);
		UnitIdentity identity;
		// The snapshot is compared by content, so any edit to the live tag forces a decode.
		if (cached != null && cached.snapshot().equals(tag)) {
			identity = cached.identity();
		} else {
			IDENTITIES.remove(mob);
			// A tag changed outside writeIdentity invalidates formation readiness.
			FormationService.readinessChanged(mob);
			identity = UnitIdentityCodec.decode(tag);
			// The cached copy keeps later mutations of the live tag from matching the snapshot.
			IDENTITIES.put(mob, new DecodedIdentity(tag.m_6426_(), identity));
		}
		// Checked on cache hits too, so a tag copied onto another mob always throws.
		if (!identity.entityId().equals(mob.m_20148_()))
			throw new IllegalArgumentException(
				"Managed unit UUID does not match its entity; copied tags cannot enroll a new mob");
		return Optional.of(identity);
	}

	/**
	 * Re-syncs a loaded mob's tag and roster row. The roster row wins, but its owner must equal
	 * the tagged owner.
	 */
	public static void restore(Mob mob) {
		Optional<UnitIdentity> saved = readIdentity(mob);
		if (saved.isEmpty()) return;
		UnitRoster roster = UnitRoster.get(requireServer(mob).m_7654_());
		// The roster row wins when present; otherwise the saved identity is used. Either way the
		// owner must match the saved tag.
		UnitIdentity authoritative = roster.find(mob.m_20148_()).orElse(saved.get());
		if (!authoritative.ownerId().equals(saved.get().ownerId()))
			throw new IllegalStateException("Entity and world roster disagree about unit ownership");
		// Markers are repaired before assignOwner runs with the same owner.
		repairMissingSavedOwner(mob, authoritative.ownerId());
		SummonAlignment.assignOwner(mob, authoritative.ownerId());
		roster.restore(authoritative);
		writeIdentity(mob, authoritative);
		SummonedPersistence.apply(mob);
	}

	/** Restores owner markers missing from a saved, non-hostile mob. */
	private static void repairMissingSavedOwner(Mob mob, UUID owner) {
		// Hostile summons keep no owner markers.
		if (SummonAlignment.hostile(mob)) return;
		if (mob instanceof RelationOwnerMarkedEntity marker) {
			if (marker.hyw$hasRelationIdentityMarker()) return;
			if (mob instanceof TamableAnimal animal && NativeTemplateSettings.managed(mob)) {
				String key = "hyw_recruitment_manager:tame_rider_owner";
				// Only mark the owner when the recorded rider owner matches the animal's owner.
				if (mob.getPersistentData().m_128403_(key)
					&& mob.getPersistentData().m_128342_(key).equals(animal.m_21805_()))
					marker.hyw$markRelationOwnerUUID(owner);
			}
			// An existing support owner is never overwritten.
			if (mob instanceof BaseCombatSupport support && support.m_21805_() == null)
				support.m_30586_(owner);
			return;
		}
	}

	/**
	 * Moves a managed identity from the original mob to its replacement. Nothing happens when the
	 * original is unmanaged.
	 */
	public static void converted(Mob original, Mob replacement) {
		Optional<UnitIdentity> saved = readIdentity(original);
		if (saved.isEmpty()) return;
		ServerLevel level = requireServer(replacement);
		if (requireServer(original).m_7654_() != level.m_7654_())
			throw new IllegalArgumentException("A conversion cannot cross servers");
		UnitRoster roster = UnitRoster.get(level.m_7654_());
		// Conversion keeps only an owner the roster agrees with.
		UnitIdentity source = roster.find(original.m_20148_()).orElse(saved.get());
		if (!source.ownerId().equals(saved.get().ownerId()))
			throw new IllegalStateException("Conversion source ownership conflicts with the roster");
		UnitIdentity identity = new UnitIdentity(replacement.m_20148_(),
			source.ownerId(), source.factionId(), source.category(), source.rank());
		if (replacement.getPersistentData().m_128403_("hyw_recruitment_manager:summoned_by")
			&& replacement.getPersistentData().m_128342_("hyw_recruitment_manager:summoned_by").equals(original.m_20148_())
			&& readIdentity(replacement).map(i -> i.ownerId().equals(source.ownerId())).orElse(false)) {
			// A replacement summoned by the original with the same owner drops its own row and tag
			// so it can take over the original's identity.
			roster.remove(replacement.m_20148_());
			replacement.getPersistentData().m_128473_(DATA_KEY);
		}
		// Read again, because the branch above may have cleared the replacement's tag.
		Optional<UnitIdentity> existingTag = readIdentity(replacement);
		// An identical identity is accepted, so repeating the same conversion does not throw.
		if (existingTag.isPresent() && !existingTag.get().equals(identity))
			throw new IllegalStateException("Conversion outcome already has a different managed identity");
		Optional<UnitIdentity> existingRow = roster.find(replacement.m_20148_());
		if (existingRow.isPresent() && !existingRow.get().equals(identity))
			throw new IllegalStateException("Conversion outcome already has a different roster entry");
		// A native model swap is one unit identity continuing on a new entity.
		SummonAlignment.inherit(original, replacement, identity.ownerId());
		// The row is restored before the tag is written, matching the order used in enlist.
		roster.restore(identity);
		writeIdentity(replacement, identity);
		NaturalArmy.inherit(original, replacement, true);
		NativeTemplateSettings.copyTo(original, replacement);
		NativeSupplyBridge.inheritRequirement(original, replacement);
		if (original.getPersistentData().m_128441_("hyw_recruitment_manager:combat_stance"))
			replacement.getPersistentData().m_128365_("hyw_recruitment_manager:combat_stance",
				original.getPersistentData().m_128423_("hyw_recruitment_manager:combat_stance").m_6426_());
		SummonedPersistence.inheritPhase(original, replacement);
		ScaleRuntime.publish(replacement);
		// Removed last, and only when the UUID changed; otherwise this row is the replacement's
		// own.
		if (!original.m_20148_().equals(replacement.m_20148_())) roster.remove(original.m_20148_());
	}

	public static ServerLevel requireServer(Mob mob) {
		Objects.requireNonNull(mob, "mob");
		// Client-side levels are rejected.
		if (mob.m_9236_() instanceof ServerLevel level) {
			HywCompatibility.requireServerThread(level.m_7654_());
			return level;
		}
		throw new IllegalStateException("Managed units require a server level");
	}

	private static ServerLevel requireLiveMob(Mob mob) {
		ServerLevel level = requireServer(mob);
		if (!mob.m_6084_() || mob.m_213877_() || level.m_8791_(mob.m_20148_()) != mob)
			throw new IllegalStateException("Unit operations require a living, loaded mob in this server level");
		return level;
	}

	private static void requireRosterIdentity(Mob mob, UnitIdentity identity) {
		Optional<UnitIdentity> rosterIdentity =
			UnitRoster.get(requireServer(mob).m_7654_()).find(mob.m_20148_());
		// A missing row and a differing row fail the same way.
		if (rosterIdentity.isEmpty() || !rosterIdentity.get().equals(identity))
			throw new IllegalStateException("Managed entity identity does not match the world roster");
	}

	private static void writeIdentity(Mob mob, UnitIdentity identity) {
		CompoundTag tag = UnitIdentityCodec.encode(identity);
		mob.getPersistentData().m_128365_(DATA_KEY, tag);
		// Caching a copy of the tag means later edits to the live tag miss the cache and get
		// decoded again.
		IDENTITIES.put(mob, new DecodedIdentity(tag.m_6426_(), identity));
		// Notify formations that this unit's readiness may have changed.
		FormationService.readinessChanged(mob);
	}

	@SubscribeEvent
	public static void left(EntityLeaveLevelEvent event) {
		// A mob that re-enters is decoded afresh.
		if (event.getEntity() instanceof Mob mob) IDENTITIES.remove(mob);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Only mobs of the stopped server are dropped. The lock is required to iterate the
		// synchronized map.
		synchronized (IDENTITIES) {
			IDENTITIES.keySet()
				.removeIf(mob -> mob.m_9236_() instanceof ServerLevel level
					&& level.m_7654_() == event.getServer());
		}
	}

	private record MobUnit(Mob mob) implements ArmyUnit {
		@Override public UnitIdentity identity() {
			// Revalidated on every access so a stale reference is rejected.
			return validatedIdentity(mob).orElseThrow(() ->
				new IllegalStateException("Entity no longer has a managed unit identity"));
		}
		@Override public Mob entity() {
			// Called for its validation; throws on a stale or unmanaged mob.
			identity();
			return mob;
		}
		@Override public UnitView.Snapshot snapshot() {
			return UnitView.inspect(mob, identity());
		}
		/** Requires both the managed identity and the live entity to name the player as owner. */
		@Override public boolean isOwnedBy(UUID playerId) {
			// A roster owner alone is not enough. The native runtime must report the same player.
			return identity().ownerId().equals(Objects.requireNonNull(playerId, "playerId"))
				&& HywEntityBridge.inspect(mob).ownerUUID().filter(playerId::equals).isPresent();
		}
	}
}
