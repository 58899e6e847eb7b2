/*
 * Spawns a unit described by a UnitTemplate, either a lone rider or a rider on a mount, into a
 * server level as a managed unit, and checks templates before they are used. The public spawn,
 * spawnRecruitment and spawnSummon entry points all funnel into one spawnInternal. It builds the
 * mobs, searches for a spot where the bottom mob and the seated rider fit, and initializes them,
 * which can create extra jockey passengers and descendants. It then inserts everything into the
 * level, enlists it and reports the committed members to callbacks. Placement is tried in order:
 * the anchor itself when preferCenter is set, the preferred-medium search, a default water search,
 * then a ring scan of surface columns. On any RuntimeException or early false return, the finally
 * block removes the rider and mount, plus any helpers when the spawn did not complete, from the
 * roster and discards them.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.combat.NativeSupplyBridge;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.compat.RecruitmentContextContracts;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.recruitment.NativeTemplateCatalog;
import com.garmera.hywrecruitmentmanager.editor.runtime.random.RandomSpawnResolver;
import com.garmera.hywrecruitmentmanager.mage.MageSummonFollow;
import com.garmera.hywrecruitmentmanager.mounts.CarrierFacing;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.SeatMath;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;
import com.garmera.hywrecruitmentmanager.unit.NativeSpawnPolicies;
import com.garmera.hywrecruitmentmanager.unit.SummonedPersistence;
import com.garmera.hywrecruitmentmanager.unit.UnitBossBars;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import ydmsama.hundred_years_war.main.item.BaseScrollItem;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class TemplateSpawner {
	private TemplateSpawner() {
	}

	/**
	 * Checks a template without spawning it and throws IllegalArgumentException on the first
	 * problem. A non-empty scroll appearance must resolve to a BaseScrollItem, random specs and
	 * context contracts must pass for rider and mount, and the mount may not be a
	 * MultiSeatVehicle. Every payment item except the any_log id must be registered, and a native
	 * source must still have a base level.
	 */
	public static void validate(ServerLevel level, UnitTemplate template) {
		if (!template.scrollAppearance().isEmpty()
				&& !(ForgeRegistries.ITEMS.getValue(new ResourceLocation(
						template.scrollAppearance())) instanceof BaseScrollItem))
			throw new IllegalArgumentException("Scroll appearance must be a registered HYW scroll");
		RandomSpawnResolver.validate(level, template.unit());
		if (template.mount() != null) RandomSpawnResolver.validate(level, template.mount());
		// These appearances exist only so the context contracts can be run; the finally block
		// disposes of both even when a contract check throws.
		Mob rider = TemplateAppearance.create(level, template.unit());
		Mob mount = null;
		try {
			RecruitmentContextContracts.validate(rider);
			if (template.mount() != null) {
				mount = TemplateAppearance.create(level, template.mount());
				RecruitmentContextContracts.validate(mount);
				if (mount instanceof MultiSeatVehicle)
					throw new IllegalArgumentException(
							"Use native crew commands for a multi-seat siege vehicle");
			}
		} finally {
			rider.m_146870_();
			if (mount != null) mount.m_146870_();
		}
		for (CostOption option : template.costs()) for (CostOption.ItemCost cost : option.items()) {
			if (cost.itemId().equals("hundred_years_war:any_log"))
				continue;
			ResourceLocation id = new ResourceLocation(cost.itemId());
			// Payment ids are rejected both when absent from the registry and when they resolve to
			// the Items constant compared here.
			if (!ForgeRegistries.ITEMS.containsKey(id)
					|| ForgeRegistries.ITEMS.getValue(id) == Items.f_41852_)
				throw new IllegalArgumentException("Invalid payment item: " + id);
		}
		if (template.source() != null
				&& NativeTemplateCatalog.baseLevel(template.source()) == null)
			throw new IllegalArgumentException("Original HYW level no longer exists");
	}

	/**
	 * The simplest entry: a friendly spawn with no callbacks and a null fixed alignment, so
	 * alignment comes from SummonAlignment.apply with the owner.
	 */
	public static boolean spawn(ServerLevel level, Vec3 anchor, UUID owner, UnitTemplate template,
			boolean requiresSupply) {
		return spawn(level, anchor, owner, template, requiresSupply, false, entity -> {});
	}

	public static boolean spawn(ServerLevel level, Vec3 anchor, UUID owner, UnitTemplate template,
			boolean requiresSupply, boolean hostile, Consumer<Mob> spawned) {
		return spawn(level, anchor, owner, template, requiresSupply, hostile, spawned, members -> {});
	}

	public static boolean spawn(ServerLevel level, Vec3 anchor, UUID owner, UnitTemplate template,
			boolean requiresSupply, boolean hostile, Consumer<Mob> spawned,
			Consumer<List<Mob>> members) {
		return spawnInternal(level, anchor, owner, template, requiresSupply, hostile, spawned, members,
				null);
	}

	/**
	 * A null relationOwner makes the unit hostile and fixes its hostile_summon flag to true. Any
	 * non-null relationOwner gives a friendly unit whose flag is written as false instead of going
	 * through SummonAlignment.apply.
	 */
	public static boolean spawnRecruitment(ServerLevel level, Vec3 anchor, UUID author,
			UnitTemplate template, boolean requiresSupply, UUID relationOwner) {
		return spawnInternal(level, anchor, author, template, requiresSupply, relationOwner == null,
				mob -> {}, members -> {}, relationOwner == null);
	}

	/**
	 * With a null fixed value, alignment is derived from the author. A non-null Boolean is written
	 * directly into the hostile_summon persistent flag.
	 */
	private static void alignment(Mob mob, UUID author, Boolean fixed) {
		if (fixed == null)
			SummonAlignment.apply(mob, author);
		else
			mob.getPersistentData().m_128379_("hyw_recruitment_manager:hostile_summon", fixed);
	}

	private static boolean spawnInternal(ServerLevel level, Vec3 anchor, UUID owner,
			UnitTemplate originalTemplate, boolean requiresSupply, boolean hostile,
			Consumer<Mob> spawned, Consumer<List<Mob>> members, Boolean fixedAlignment) {
		return spawnInternal(level, anchor, owner, originalTemplate, requiresSupply, hostile,
				spawned, members, fixedAlignment, null);
	}

	public static boolean spawnSummon(Mob source, Vec3 anchor, UnitTemplate template,
			Consumer<List<Mob>> members) {
		return spawnSummon(source, anchor, template, false, members);
	}

	/**
	 * Spawns the template as a summon of source. The template is copied with the source's faction,
	 * the owner is taken from the source's managed identity, and hostility and supply are
	 * inherited. It returns false when source has no identity or is not on a server level.
	 */
	public static boolean spawnSummon(Mob source, Vec3 anchor, UnitTemplate template,
			boolean preferCenter, Consumer<List<Mob>> members) {
		UnitIdentity identity = UnitService.readIdentity(source).orElse(null);
		if (identity == null || !(source.m_9236_() instanceof ServerLevel level)) return false;
		UnitTemplate aligned = new UnitTemplate(template.id(), template.name(), template.category(),
				identity.factionId(), template.unit(), template.mount(), template.seat(),
				template.costs(), template.xpCost(), template.timeSeconds(), template.rank(),
				template.source(), template.rideable(), template.siegeOperator(), template.familyId(),
				template.level(), template.purposes(), template.scrollAppearance(),
				template.birthHealth());
		// When the source carries a hostile_summon key, SummonAlignment decides hostility.
		// Otherwise a source whose relation identity is a known null owner counts as hostile.
		boolean hostile = source.getPersistentData().m_128441_("hyw_recruitment_manager:hostile_summon")
				? SummonAlignment.hostile(source)
				: ServerRelationHelper.getRelationIdentity(source).isKnownNullOwner();
		// Precedence: an explicit requires_supply flag on the source, then a BaseCombatSupport
		// source's own setting, and otherwise true.
		boolean supply = source.getPersistentData()
				.m_128441_("hyw_recruitment_manager:requires_supply")
				? source.getPersistentData().m_128471_("hyw_recruitment_manager:requires_supply")
				: source instanceof BaseCombatSupport s ? s.requiresSupply() : true;
		// The hostile result is passed both as hostile and as the fixed alignment, so summons
		// always get the flag written directly rather than derived from the owner.
		return spawnInternal(level, anchor, identity.ownerId(), aligned, supply, hostile, m -> {},
				members, hostile, source, preferCenter);
	}

	private static boolean spawnInternal(ServerLevel level, Vec3 anchor, UUID owner,
			UnitTemplate originalTemplate, boolean requiresSupply, boolean hostile,
			Consumer<Mob> spawned, Consumer<List<Mob>> members, Boolean fixedAlignment,
			Mob summonSource) {
		return spawnInternal(level, anchor, owner, originalTemplate, requiresSupply, hostile,
				spawned, members, fixedAlignment, summonSource, false);
	}

	private static boolean spawnInternal(ServerLevel level, Vec3 anchor, UUID owner,
			UnitTemplate originalTemplate, boolean requiresSupply, boolean hostile,
			Consumer<Mob> spawned, Consumer<List<Mob>> members, Boolean fixedAlignment,
			Mob summonSource, boolean preferCenter) {
		// Rider and mount stay non-null until success hands them to the level; the finally block
		// discards anything still held here.
		Mob rider = null;
		Mob mount = null;
		List<Mob> extraJockeys = new ArrayList<>();
		List<Mob> initialDescendants = new ArrayList<>();
		List<Entity> initialIntermediaries = new ArrayList<>();
		// Only true after callbacks have run; it decides whether generated helpers, descendants
		// and intermediaries are torn down.
		boolean completed = false;
		try {
			// Random choices are resolved once, so every later check, placement and name uses the
			// same resolved template.
			UnitTemplate template = RandomSpawnResolver.resolve(originalTemplate,
					level.f_46441_);
			// Rejects a missing owner, any non-finite anchor coordinate, or an anchor Y outside
			// the level's vertical range, whose lower bound is inclusive and upper bound
			// exclusive.
			if (owner == null || !Double.isFinite(anchor.f_82479_)
					|| !Double.isFinite(anchor.f_82480_) || !Double.isFinite(anchor.f_82481_)
					|| anchor.f_82480_ < level.m_141937_()
					|| anchor.f_82480_ >= level.m_151558_())
				return false;
			UnitRoster roster = UnitRoster.get(level.m_7654_());
			UUID id = UUID.randomUUID();
			// Admission is checked against the per-player boss and miniboss caps before any mob is
			// created, using the same fresh UUID the rider receives next.
			roster.checkAdmission(
					new UnitIdentity(id, owner, template.faction(), template.category(),
							template.rank()),
					HyrmConfig.MAX_BOSSES_PER_PLAYER.get(),
					HyrmConfig.MAX_MINIBOSSES_PER_PLAYER.get());
			rider = TemplateAppearance.create(level, template.unit());
			rider.m_20084_(id);
			NativeTemplateSettings.capabilities(rider, template);
			// Only a positive native level is applied; zero leaves the mob's own level untouched.
			if (template.birthHealth().nativeLevel() > 0
					&& rider instanceof BaseCombatEntity nativeUnit)
				nativeUnit.setLevel(template.birthHealth().nativeLevel());
			if (template.mount() != null) {
				mount = TemplateAppearance.create(level, template.mount());
				if (template.birthHealth().mountLevel() > 0) {
					// The mount's level is recorded in its native_settings tag and, for native
					// combat mounts, also applied directly.
					mount.getPersistentData().m_128469_("hyw_recruitment_manager:native_settings")
							.m_128405_("level", template.birthHealth().mountLevel());
					if (mount instanceof BaseCombatEntity nativeMount)
						nativeMount.setLevel(template.birthHealth().mountLevel());
				}
			}
			RecruitmentContextContracts.validate(rider);
			if (mount != null) RecruitmentContextContracts.validate(mount);
			// The driver is the bottom entity, the mount when present, and its box is the one
			// tested against terrain.
			Mob driver = mount == null ? rider : mount;
			EntityBehavior.SpawnMedium preferred = PreferredSpawnPlacement.preference(rider, mount);
			// Separate effectively final copies are required because rider and mount are
			// reassigned later and so cannot be captured by the lambda.
			Mob placementRider = rider;
			Mob placementMount = mount;
			// Each test moves the driver to the spot, so the entities are left at the last tested
			// position. The rider is seated either above the mount using the passenger and riding
			// offsets, or by SeatMath from the mount's forward yaw and seat.
			Predicate<Vec3> fits = spot -> {
				driver.m_146884_(spot);
				if (!clear(level, driver.m_20191_()))
					return false;
				if (placementMount == null)
					return true;
				placementRider.m_146884_(template.seat().automatic()
						? spot.m_82520_(0,
								placementMount.m_6048_() + placementRider.m_6049_(), 0)
						: SeatMath.position(spot, CarrierFacing.forwardYaw(placementMount),
								template.seat()));
				// Air spawns need ten blocks of open space below the rider.
				if (preferred == EntityBehavior.SpawnMedium.AIR && level
						.m_186434_(placementRider, placementRider.m_20191_().m_82363_(0, -10, 0)
								.m_82406_(0.001))
						.iterator().hasNext())
					return false;
				return clear(level, placementRider.m_20191_());
			};
			Vec3 position = null;
			// The anchor wins only if it fits and is usable for the medium. A water unit must be
			// able to occupy water there. Other units must be supported, meaning an air preference
			// or any collision within 0.06 below the box, and must fail the level check on the
			// box.
			if (preferCenter && fits.test(anchor)) {
				boolean water = PreferredSpawnPlacement
						.requiresWater(driver)
						|| preferred == EntityBehavior.SpawnMedium.WATER;
				boolean supported = preferred == EntityBehavior.SpawnMedium.AIR
						|| level.m_186434_(driver,
								driver.m_20191_().m_82386_(0, -0.06, 0))
								.iterator().hasNext();
				if (water
						? WaterDepth.canOccupy(driver, anchor)
						: supported && !level.m_46855_(driver.m_20191_()))
					position = anchor;
			}
			if (position == null)
				position = PreferredSpawnPlacement.find(driver, anchor, preferred, fits);
			// A default-medium water unit that found nothing gets a dedicated water search, and if
			// that fails the thrown message is logged and the spawn returns false.
			if (preferred == EntityBehavior.SpawnMedium.DEFAULT
					&& PreferredSpawnPlacement.requiresWater(driver) && position == null) {
				position = PreferredSpawnPlacement.defaultWater(driver, anchor, fits);
				if (position == null)
					throw new IllegalArgumentException(
							"This water unit needs enough nearby water to spawn.");
				driver.m_146884_(position);
			}
			// Ring scan: radii run from 0 to min(40, firstRadius + 8). For example, a driver 3
			// wide gives firstRadius ceil(1.5) = 2, so radii 0 to 10 are scanned, and each radius
			// visits only the perimeter cells of its square.
			int firstRadius = Math.max(1, (int) Math.ceil(driver.m_20205_() / 2.0));
			Vec3 crowdedFallback = null;
			for (int radius = 0; radius <= Math.min(40, firstRadius + 8) && position == null;
					radius++)
				for (int x = -radius; x <= radius && position == null; x++)
					for (int z = -radius; z <= radius && position == null; z++) {
						if (Math.max(Math.abs(x), Math.abs(z)) != radius)
							continue;
						int columnX = Mth.m_14107_(anchor.f_82479_) + x;
						int columnZ = Mth.m_14107_(anchor.f_82481_) + z;
						// Columns in chunks that are not loaded are skipped; shifting by 4 turns a
						// block coordinate into a chunk coordinate.
						if (!level.m_7726_().m_5563_(columnX >> 4, columnZ >> 4))
							continue;
						// Each column is scanned downward from at most 3 blocks above the anchor,
						// capped by the heightmap top. For an anchor at y 64.7 the start is 67
						// unless the surface is lower.
						int top = Math.min(Mth.m_14107_(anchor.f_82480_) + 3,
								level.m_6924_(
										Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
										columnX, columnZ));
						for (int y = top; y > level.m_141937_(); y--) {
							BlockPos candidate = new BlockPos(columnX, y, columnZ);
							// Never discover or allow a shape across an unloaded
							// boundary.
							if (!level.m_46805_(candidate))
								continue;
							VoxelShape support = level
									.m_8055_(candidate.m_7495_())
									.m_60812_(level, candidate.m_7495_());
							// An empty collision shape below the candidate offers nothing to stand
							// on, so the scan moves further down.
							if (support.m_83281_())
								continue;
							// Feet rest on top of the shape below. With candidate y 70 and a
							// half-height block beneath it, the max Y is 0.5, giving a surface of
							// 69.5.
							double surface =
									candidate.m_123342_() - 1 + support.m_83297_(
											Direction.Axis.Y);
							Vec3 feet =
									new Vec3(columnX + 0.5, surface, columnZ + 0.5);
							driver.m_146884_(feet);
							if (!clear(level, driver.m_20191_())
									|| !PreferredSpawnPlacement.visibleFromAnchor(driver, feet,
											anchor))
								continue;
							if (mount != null) {
								rider.m_146884_(template.seat().automatic()
										? feet.m_82520_(0,
												mount.m_6048_() + rider.m_6049_(), 0)
										: SeatMath.position(feet,
												CarrierFacing.forwardYaw(mount),
												template.seat()));
								if (!clear(level, rider.m_20191_()))
									continue;
							}
							// Any living entity inside the driver's or rider's box makes the spot
							// crowded. Only the first crowded spot is kept as a fallback, and that
							// column is abandoned.
							boolean crowded =
									!level.m_6249_((Entity) null, driver.m_20191_(),
											Entity::m_6084_).isEmpty()
											|| mount != null && !level.m_6249_(
													(Entity) null, rider.m_20191_(),
													Entity::m_6084_).isEmpty();
							if (crowded) {
								if (crowdedFallback == null)
									crowdedFallback = feet;
								break;
							}
							position = feet;
							break;
						}
					}
			// A crowded spot is used only when the whole scan found no uncrowded one.
			if (position == null && crowdedFallback != null) {
				position = crowdedFallback;
				driver.m_146884_(position);
			}
			if (position == null) return false;
			if (mount != null)
				rider.m_146884_(position.m_82520_(0, mount.m_6048_() + rider.m_6049_(), 0));
			// For friendly units, alignment is applied again after insertion further down.
			alignment(rider, owner, fixedAlignment);
			if (mount != null) alignment(mount, owner, fixedAlignment);
			if (hostile) {
				rider.getPersistentData().m_128379_("hyw_recruitment_manager:hostile_summon", true);
				if (mount != null)
					mount.getPersistentData().m_128379_("hyw_recruitment_manager:hostile_summon", true);
			}
			if (summonSource != null) {
				SummonAlignment.inherit(summonSource, rider, owner);
				if (mount != null) SummonAlignment.inherit(summonSource, mount, owner);
			}
			// Whether the driver currently sits in water is recorded before initialization, which
			// may change its size.
			boolean waterPlacement =
					WaterDepth.canOccupy(driver, driver.m_20182_());
			// Only an unmounted rider may receive native jockeys; the mount never does.
			// Initialization collects the descendants and intermediaries it creates.
			initialize(level, rider, template.unit(), requiresSupply, mount == null, owner,
					template.faction(), initialDescendants, initialIntermediaries);
			if (mount != null)
				initialize(level, mount, template.mount(), requiresSupply, false, owner,
						template.faction(), initialDescendants, initialIntermediaries);
			// If the initialized unit no longer fits in its water spot, a fresh water spot is
			// searched from the anchor.
			if (waterPlacement && !WaterDepth.canOccupy(driver, position)) {
				position = PreferredSpawnPlacement.defaultWater(driver, anchor, fits);
				if (position == null)
					throw new IllegalArgumentException(
							"The initialized water unit needs more room to spawn.");
			}
			// Initialization can change the entities, so the final position is re-tested, which
			// also re-seats the rider on the mount.
			if (!fits.test(position))
				throw new IllegalArgumentException(
						"The initialized unit does not fit its spawn position.");
			// Extra jockeys are every Mob in the rider's root vehicle tree and the mount's
			// passengers, excluding rider and mount themselves and without duplicates; more than
			// 16 aborts the spawn.
			for (Entity entity : rider.m_20201_().m_20199_().toList())
				if (entity instanceof Mob helper && helper != rider && helper != mount)
					extraJockeys.add(helper);
			if (mount != null)
				for (Entity entity : mount.m_20199_().toList())
					if (entity instanceof Mob helper && helper != rider
							&& helper != mount && !extraJockeys.contains(helper))
						extraJockeys.add(helper);
			if (extraJockeys.size() > 16)
				throw new IllegalArgumentException("Too many generated jockey passengers");
			// Each entity in the tree runs the call on its direct passengers, and a mounted rider
			// is then explicitly put back at its template seat.
			rider.m_20201_().m_20199_()
					.forEach(entity -> entity.m_20197_().forEach(entity::m_7332_));
			if (mount != null)
				rider.m_146884_(template.seat().automatic()
						? mount.m_20182_().m_82520_(0,
								mount.m_6048_() + rider.m_6049_(), 0)
						: SeatMath.position(mount.m_20182_(), CarrierFacing.forwardYaw(mount),
								template.seat()));
			// Settling re-applies position and rotation and zeroes motion so the entities start at
			// rest.
			settleSpawn(rider);
			if (mount != null) settleSpawn(mount);
			UnitBossBars.prepare(rider);
			if (mount != null) UnitBossBars.prepare(mount);
			rider.m_6593_(Component.m_237113_(template.name()));
			RandomSpawnResolver.applyChosenName(rider, template.unit());
			if (mount != null) RandomSpawnResolver.applyChosenName(mount, template.mount());
			ManagedUnitNames.automatic(rider);
			if (mount != null) ManagedUnitNames.automatic(mount);
			// Helpers and descendants, plus rider and mount for summons, are passed to the final
			// clearance check and, for summons, receive the source's alignment, summoned_by UUID,
			// helper mark and supply requirement.
			ArrayList<Mob> initialized = new ArrayList<>(extraJockeys);
			initialized.addAll(initialDescendants);
			if (summonSource != null) {
				initialized.add(rider);
				if (mount != null) initialized.add(mount);
				for (Mob child : initialized) {
					SummonAlignment.inherit(summonSource, child, owner);
					child.getPersistentData().m_128362_("hyw_recruitment_manager:summoned_by",
							summonSource.m_20148_());
					SummonedPersistence.markHelper(child);
					NativeSupplyBridge.inheritRequirement(summonSource, child);
				}
			}
			if (!clear(level, driver.m_20191_(), initialized)
					|| mount != null && !clear(level, rider.m_20191_(), initialized))
				return false;
			// The mount is inserted before the rider; any failed insert leaves the rider and mount
			// held, so the finally block discards them.
			if (mount != null && !trustedInsert(level, mount))
				return false;
			if (!trustedInsert(level, rider))
				return false;
			if (!hostile) {
				alignment(rider, owner, fixedAlignment);
				if (mount != null) alignment(mount, owner, fixedAlignment);
			}
			// The mount is enlisted as a generic normal unit, while the rider gets the template's
			// category and rank.
			if (mount != null)
				UnitService.enlist(mount, owner, template.faction(), UnitCategory.GENERIC,
						UnitRank.NORMAL);
			UnitService.enlist(rider, owner, template.faction(), template.category(),
					template.rank());
			ManagedTaming.apply(rider, owner, null);
			if (mount != null
					&& !MountService.bindSpawned(rider, mount, template.seat()))
				return false;
			// Helpers inherit defaults, birth permission, alignment and supply from the rider. A
			// helper already present in the level under its UUID is not inserted again, and ranged
			// helpers are enlisted as ranged infantry.
			for (Mob helper : extraJockeys) {
				NativeTemplateSettings.naturalHelperDefaults(helper);
				SummonedPersistence.inheritBirthPermission(rider, helper);
				SummonAlignment.inherit(rider, helper, owner);
				NativeSupplyBridge.inheritRequirement(rider, helper);
				if (level.m_8791_(helper.m_20148_()) == null
						&& !trustedInsert(level, helper))
					return false;
				UnitService.enlist(helper, owner, template.faction(),
						helper instanceof RangedAttackMob ? UnitCategory.RANGED_INFANTRY
								: UnitCategory.GENERIC,
						UnitRank.NORMAL);
			}
			// Passengers riding a Mob carrier are paired with an automatic seat. The rider is
			// skipped when a mount exists because bindSpawned already paired it.
			for (Entity entity : rider.m_20201_().m_20199_().toList())
				if (entity instanceof Mob passenger
						&& passenger.m_20202_() instanceof Mob carrier
						&& (passenger != rider || mount == null))
					MountService.adoptExistingPair(passenger, carrier, SeatSpec.AUTO);
			settleSpawn(rider);
			if (mount != null) settleSpawn(mount);
			ScaleRuntime.publish(rider);
			if (mount != null) ScaleRuntime.publish(mount);
			// The ordered set lists descendants first and drops any overlap between descendants,
			// helpers, rider and mount.
			LinkedHashSet<Mob> committed =
					new LinkedHashSet<>(initialDescendants);
			committed.addAll(extraJockeys);
			committed.add(rider);
			if (mount != null) committed.add(mount);
			committed.forEach(MountService::applySpawnAutonomy);
			if (summonSource != null) {
				for (Mob child : committed) {
					SummonAlignment.inherit(summonSource, child, owner);
					child.getPersistentData().m_128362_("hyw_recruitment_manager:summoned_by",
							summonSource.m_20148_());
					NaturalArmy.inherit(summonSource, child, false);
					MageSummonFollow.born(summonSource, child);
				}
			}
			// Apply the template's birth health fractions.
			rider.m_21153_((float) (rider.m_21233_() * template.birthHealth().unit()));
			if (mount != null)
				mount.m_21153_((float) (mount.m_21233_()
						* template.birthHealth().mount()));
			// Callbacks receive the rider and an unmodifiable snapshot of the committed members.
			spawned.accept(rider);
			members.accept(List.copyOf(committed));
			// Clearing these hands ownership to the level so the finally block no longer disposes
			// of them.
			rider = null;
			mount = null;
			completed = true;
			return true;
		} catch (RuntimeException failed) {
			// Every runtime failure, including admission and placement errors thrown above, is
			// logged at debug and reported as false.
			HyrmMod.LOGGER.debug("Managed recruitment waits: {}", failed.getMessage(), failed);
			return false;
		} finally {
			if (rider != null) {
				UnitRoster.get(level.m_7654_()).remove(rider.m_20148_());
				rider.m_146870_();
			}
			if (mount != null) {
				UnitRoster.get(level.m_7654_()).remove(mount.m_20148_());
				mount.m_146870_();
			}
			if (!completed)
				for (Mob helper : extraJockeys) {
					UnitRoster.get(level.m_7654_()).remove(helper.m_20148_());
					helper.m_146870_();
				}
			if (!completed)
				for (Mob helper : initialDescendants) {
					UnitRoster.get(level.m_7654_()).remove(helper.m_20148_());
					helper.m_146870_();
				}
			if (!completed) initialIntermediaries.forEach(Entity::m_146870_);
		}
	}

	/**
	 * Adds the mob to the level through NativeSpawnPolicies.configuredInsert and reports whether
	 * that insert succeeded.
	 */
	private static boolean trustedInsert(ServerLevel level, Mob body) {
		return NativeSpawnPolicies.configuredInsert(() -> level.m_7967_(body));
	}

	/**
	 * Order matters: supply is set first, spawn finalization runs inside ManagedSpawnContext so
	 * that created descendants and intermediaries are collected, then random choices, appearance,
	 * stance and effects are applied, and supply is set once more at the end.
	 */
	private static void initialize(ServerLevel level, Mob mob, EntitySpec spec, boolean supply,
			boolean permitJockey, UUID owner, String faction, List<Mob> descendants,
			List<Entity> intermediaries) {
		NativeSupplyBridge.setRequirement(mob, supply);
		ManagedSpawnContext.initialSpawns(mob, owner, faction, descendants, intermediaries,
				() -> JockeySpawns.finalizeSpawn(permitJockey && spec.behavior().allowJockeys(),
						() -> ForgeEventFactory.onFinalizeSpawn(mob, level,
								level.m_6436_(mob.m_20183_()), MobSpawnType.MOB_SUMMONED, null,
								null)));
		RandomSpawnResolver.applyChosen(mob, spec);
		TemplateAppearance.apply(mob, spec);
		CombatStance strategy = spec.behavior().extensions().spawnStrategy();
		mob.getPersistentData().m_128359_(
				"hyw_recruitment_manager:combat_stance",
				strategy.id());
		// AttackStrategy.valueOf looks up the stance by its constant name; a name missing from
		// AttackStrategy throws IllegalArgumentException, which spawnInternal catches.
		if (mob instanceof BaseCombatEntity nativeUnit)
			nativeUnit.setAttackStrategy(
					AttackStrategy.valueOf(
							strategy.name()));
		SpawnEffects.apply(mob, spec.effects());
		NativeSupplyBridge.setRequirement(mob, supply);
		if (mob instanceof BaseCombatSupport support) {
			support.setRequiresSupply(supply);
			// The home position is the block position the mob holds at this point in
			// initialization.
			support.setHomePosition(mob.m_20183_());
		}
	}

	private static void settleSpawn(Mob mob) {
		mob.m_7678_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), mob.m_146908_(),
				mob.m_146909_());
		mob.m_20256_(Vec3.f_82478_);
	}

	private static boolean clear(ServerLevel level, AABB box) {
		return clear(level, box, List.of());
	}

	/**
	 * Rejects boxes larger than 64 on any axis, reaching outside the level's height range or the
	 * world border, or touching an unloaded chunk. It then requires no collision shapes inside the
	 * box.
	 */
	private static boolean clear(ServerLevel level, AABB box, List<Mob> ignored) {
		WorldBorder border = level.m_6857_();
		if (box.m_82362_() > 64 || box.m_82376_() > 64 || box.m_82385_() > 64
				|| box.f_82289_ < level.m_141937_() || box.f_82292_ > level.m_151558_()
				|| box.f_82288_ < border.m_61955_() || box.f_82291_ > border.m_61957_()
				|| box.f_82290_ < border.m_61956_() || box.f_82293_ > border.m_61958_())
			return false;
		// Chunks are checked with a one-block margin. A box from x 15.2 to 16.8 spans floor(14.2)
		// >> 4 = 0 to floor(17.8) >> 4 = 1, so chunks 0 and 1.
		for (int x = Mth.m_14107_(box.f_82288_ - 1) >> 4; x <= Mth.m_14107_(box.f_82291_ + 1)
				>> 4; x++)
			for (int z = Mth.m_14107_(box.f_82290_ - 1) >> 4; z <= Mth.m_14107_(
					box.f_82293_ + 1) >> 4; z++)
				if (!level.m_7726_().m_5563_(x, z))
					return false;
		// Shrinking the box slightly keeps a box that merely rests on a floor or touches a wall
		// from counting as a collision.
		return !level.m_186434_(null, box.m_82406_(0.00001)).iterator().hasNext();
	}
}
