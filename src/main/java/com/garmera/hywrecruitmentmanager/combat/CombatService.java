/*
 * Coordinates server-side combat for recruited units. Each running server gets one Army, which
 * holds the per-unit Managed states, the orders sent to native units, the pending ally alerts and
 * a cache of scan candidates. Player requests enter through execute. Each is checked against the
 * player's current selection, then becomes a queued Order on a Managed state, a goal on a native
 * unit, or a change of form, shield or volley mode. tick runs once per server tick and visits the
 * units round-robin. It shares a per-tick budget of path requests and target scans, and drives
 * each unit's controller and its pursuit and march navigation handles according to the active
 * order. After that it prunes stale native orders. Most public queries read the same Army maps so
 * that other systems can ask about targets, damage suppression and travel locks.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.garmera.hywrecruitmentmanager.abilities.NormalAttackPolicy;
import com.garmera.hywrecruitmentmanager.abilities.PointAttack;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.breaking.DigService;
import com.garmera.hywrecruitmentmanager.combat.ai.CombatController;
import com.garmera.hywrecruitmentmanager.combat.ai.RangedPositioning;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedShields;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.combat.features.CombatFeaturesRuntime;
import com.garmera.hywrecruitmentmanager.combat.loadout.ManagedLoadouts;
import com.garmera.hywrecruitmentmanager.combat.network.CombatNetwork;
import com.garmera.hywrecruitmentmanager.combat.network.CombatRequest;
import com.garmera.hywrecruitmentmanager.combat.network.CombatResponse;
import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;
import com.garmera.hywrecruitmentmanager.compat.NativeNavigationCapabilities;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.data.LoadoutSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.SummonAlignment;
import com.garmera.hywrecruitmentmanager.formation.FormationService;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mage.MageSummonFollow;
import com.garmera.hywrecruitmentmanager.mage.PreviewClock;
import com.garmera.hywrecruitmentmanager.mixin.ManagedCombatAlertAccess;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.siege.NativeSiegeService;
import com.garmera.hywrecruitmentmanager.movement.CommandSequence;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.NativeActionWindow;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.movement.adapter.NativeMovementAdapter;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.unit.AcceptedCommand;
import com.garmera.hywrecruitmentmanager.unit.HyrmAttributes;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

import ydmsama.hundred_years_war.main.entity.entities.ArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.UseShield;
import ydmsama.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import ydmsama.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import ydmsama.hundred_years_war.main.entity.goals.TargetAttackGoal;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.entity.utils.FormationManager;
import ydmsama.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import ydmsama.hundred_years_war.main.entity.utils.ShieldUseMode;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class CombatService {
	/**
	 * Persistent-data key that holds the stance id. manage and stance read it; previewTarget,
	 * submit and setUnitStance write it, so a stance survives the Managed state being rebuilt.
	 */
	public static final String STANCE_KEY = "hyw_recruitment_manager:combat_stance";
	/**
	 * Persistent-data key for the home anchor, stored as a compound with x, y and z doubles.
	 * setHome writes it and the Managed constructor restores it.
	 */
	public static final String HOME_KEY = "hyw_recruitment_manager:home";
	/**
	 * Keyed by server identity rather than equality. army() creates entries lazily and stop
	 * removes them, so each server lifetime starts with an empty Army.
	 */
	private static final Map<MinecraftServer, Army> SERVERS = new IdentityHashMap<>();
	private CombatService() {}
	/**
	 * The scan range is the COMBAT_SCAN_RANGE attribute, or 16 when the mob lacks that attribute.
	 * It is replaced by native or siege-derived ranges only when neither a template nor a changed
	 * attribute value configured it, and the result is always clamped.
	 */
	public static double scanRange(Mob mob){
		AttributeInstance attribute=mob.m_21051_(HyrmAttributes.COMBAT_SCAN_RANGE.get());
		double range=attribute==null?16.0:attribute.m_22135_();
		// Counts as configured when a native template supplies the attribute, or when the
		// instance's value differs from the attribute's default value.
		boolean configured=NativeTemplateSettings.attribute(mob,HyrmAttributes.COMBAT_SCAN_RANGE.get())!=null||attribute!=null&&attribute.m_22135_()!=attribute.m_22099_().m_22082_();
		// Unconfigured native units use their Attributes.f_22277_ value instead of the scan-range
		// default.
		if(!configured&&mob instanceof BaseCombatEntity)range=mob.m_21133_(Attributes.f_22277_);
		// Siege passengers that can fight widen their range to reach their ranged attack. For
		// non-native mobs the tower elevation bonus is taken off before the comparison and added
		// back after it. Example: range 16, rangedRange 20, bonus 4 gives max(16,16)+4 = 20, and
		// range 24 gives max(24,16)+4 = 28.
		if(!configured&&NativeSiegeService.canPassengerFight(mob))range=mob instanceof BaseCombatEntity?Math.max(range,CombatReach.rangedRange(mob)):Math.max(range,CombatReach.rangedRange(mob)-CombatReach.towerElevationBonus(mob))+CombatReach.towerElevationBonus(mob);
		// A non-finite result falls back to 16; anything else is clamped to [0,128], so 200
		// becomes 128 and -3 becomes 0.
		return Double.isFinite(range)?Math.max(0.0,Math.min(128.0,range)):16.0;
	}
	/**
	 * Ordinary entry point. Unlike manageDigDefense, it leaves native-steered mounts and unclaimed
	 * native units to their own AI.
	 */
	public static void manage(Mob mob){manage(mob,false);}

	/**
	 * Applies only to mobs MagePreviewService treats as preview actors. It persists the stance,
	 * registers the mob, points the managed controller at the target when a state exists, and then
	 * mirrors the same choice onto the mob's own target and, for native units, onto the native
	 * strategy and forced-attack flag.
	 */
	public static void previewTarget(Mob actor, LivingEntity target, boolean attack) {
		if (!MagePreviewService.preview(actor)) return;
		CombatStance stance = attack ? CombatStance.FREE_FIGHT : CombatStance.CEASE_FIRE;
		actor.getPersistentData().m_128359_(STANCE_KEY, stance.id());
		manage(actor);
		// When manage declined the mob, state stays null and only the mob-level target fields
		// below are set.
		var army = SERVERS.get(UnitService.requireServer(actor).m_7654_());
		var state = army == null ? null : army.units.get(actor.m_20148_());
		if (state != null) {
			state.stance = stance;
			state.controller.target(attack ? target : null);
			// The explicit flag marks this as an ordered target, not one found by scanning.
			state.controller.explicitTarget(attack);
		}
		actor.m_6710_(attack ? target : null);
		if (actor instanceof BaseCombatEntity nativeActor) {
			nativeActor.setAttackStrategy(attack ? AttackStrategy.FREE_FIGHT : AttackStrategy.CEASE_FIRE);
			nativeActor.setHywTarget(attack ? target : null);
			nativeActor.setForceAttackTarget(attack && target != null);
		}
	}

	/**
	 * With digDefense set, manage skips the native-steering and NormalAttackPolicy filters, so a
	 * digging unit gets a Managed state that can fight back while it digs.
	 */
	public static void manageDigDefense(Mob mob){
		manage(mob,true);
	}

	/**
	 * Keeps the Managed entry but drops its travel handles and target, so the next tick starts
	 * from an idle state. The mob's current path is stopped as well.
	 */
	public static void endDigDefense(Mob mob){
		var army=SERVERS.get(UnitService.requireServer(mob).m_7654_());
		Managed previous=army==null?null:army.units.get(mob.m_20148_());
		if(previous!=null){
			closeMarch(previous);closePursuit(previous);previous.controller.target(null);
		}
		mob.m_21573_().m_26573_();
	}

	/**
	 * Creates or refreshes the Managed state for a mob. An existing state is kept when it is the
	 * same entity instance and its AI-override mode still matches the template; otherwise the old
	 * state is closed and replaced.
	 */
	private static void manage(Mob mob,boolean digDefense){
		ServerLevel level=UnitService.requireServer(mob);
		// A dead or removed mob, or a UUID that now resolves to a different instance in the level,
		// is forgotten along with any native order.
		if(!mob.m_6084_()||mob.m_213877_()||level.m_8791_(mob.m_20148_())!=mob){forget(mob);return;}
		var army=army(level.m_7654_());
		Managed previous=army.units.get(mob.m_20148_());
		// Mobs steered by their native mount logic never get a new state here. An existing entry
		// is removed only when it is fully idle: no orders, target, march or pursuit, and no
		// navigation, movement or dig activity.
		if(!digDefense&&MountService.usesNativeSteering(mob)){
			if(previous!=null&&previous.mob==mob&&previous.orders.isEmpty()&&previous.controller.target()==null&&previous.march==null&&previous.pursuit==null&&!NavigationController.isControlled(mob)&&!MovementService.isActive(mob)&&!DigService.active(mob)){previous.close();army.units.remove(mob.m_20148_());}
			return;
		}
		// Rebuilding when overridesAi no longer equals !usesOriginalAi keeps the controller in
		// step with template changes made at runtime.
		if(previous!=null&&previous.mob==mob&&previous.controller.overridesAi()==!usesOriginalAi(mob))return;
		var unit=UnitService.resolve(mob);
		// The mob must resolve to a unit whose owner still passes registered; otherwise no state
		// is created.
		if(unit.isEmpty()||!registered(mob,unit.orElseThrow().identity().ownerId()))return;
		// Native units that NormalAttackPolicy does not claim stay under native AI. Riders, army
		// carriers and stationary passengers are the exceptions and are managed anyway.
		if(!digDefense&&!NormalAttackPolicy.ownsCombat(mob)&&mob instanceof BaseCombatEntity&&!MountService.isManagedRider(mob)&&!MountService.isArmyCarrier(mob)&&!MountService.stationaryPassenger(mob))return;
		// Closing the previous state releases its navigation handles and controller before the map
		// entry is overwritten.
		if(previous!=null)previous.close();
		// Native units start from their current attack strategy and others from FREE_FIGHT. A
		// persisted stance id, when present, overrides both.
		CombatStance stance=mob instanceof BaseCombatEntity nativeUnit?CombatStance.fromId(nativeUnit.getAttackStrategy().getId()):CombatStance.FREE_FIGHT;
		if(mob.getPersistentData().m_128441_(STANCE_KEY)){
			try{stance=CombatStance.fromId(mob.getPersistentData().m_128461_(STANCE_KEY));}
			catch(IllegalArgumentException invalid){
				// An unparseable stored id falls back to CEASE_FIRE, so a corrupt tag never makes
				// the unit attack on its own.
				stance=CombatStance.CEASE_FIRE;
				HyrmMod.LOGGER.warn("Invalid combat stance on {}; holding fire until an owner selects a valid stance",mob.m_20148_());
			}
		}
		army.units.put(mob.m_20148_(),new Managed(mob,unit.orElseThrow().identity().ownerId(),stance));
	}
	/**
	 * Handles one player combat request. It first runs request-level checks that reject the whole
	 * request, then resolves the unit ids and routes each owned mob to setMode, nativeOrder or
	 * submit. Per-unit result strings are collected for the response.
	 */
	public static CombatResponse execute(ServerPlayer player,CombatRequest request,boolean includeNative){
		var army=army(player.m_284548_().m_7654_());
		// army() runs before the availability check, so the server's Army exists even when the
		// request is rejected.
		if(!available(player))return reject(request,"player_unavailable");
		var selection=SelectionService.snapshot(player);
		// The dimension, selection revision and non-empty selection checks make sure the client
		// acted on the same selection the server holds now.
		if(!selection.dimension().equals(request.dimension()))return reject(request,"wrong_dimension");
		if(selection.state().revision()!=request.selectionRevision())return reject(request,"stale_selection");
		if(selection.state().selected().isEmpty())return reject(request,"no_selection");
		// A target is resolved only for ATTACK, and only when the UUID maps to a living entity in
		// the player's own level.
		LivingEntity target=request.action()==CombatRequest.Action.ATTACK&&player.m_284548_().m_8791_(request.target()) instanceof LivingEntity living?living:null;
		// ATTACK needs a target at a valid position, and ATTACK_MOVE and POINT need a valid
		// destination. Mode, stance, stop and clear actions skip position checks.
		if(request.action()==CombatRequest.Action.ATTACK&&(target==null||!validPosition(player,target.m_20182_()))||(request.action()==CombatRequest.Action.ATTACK_MOVE||request.action()==CombatRequest.Action.POINT)&&!validPosition(player,request.position()))return reject(request,"invalid_target");
		var results=new ArrayList<CombatResponse.UnitResult>();
		boolean accepted=false,formationMarch=false;
		// A multi-unit attack-move with includeNative is first offered to FormationService. If it
		// accepts, formationMarch is true, every unit is managed in dig-defense mode so native
		// units are included, and each order is flagged as part of the formation.
		if(includeNative&&request.action()==CombatRequest.Action.ATTACK_MOVE&&selection.state().selected().size()>1){
			var formation=FormationService.moveCurrent(player,request.position(),request.queued());
			formationMarch=formation!=null&&formation.accepted();
		}
		// Attack-moves expand the selection through commandIds and every other action through
		// combatIds, so mounts and riders may be swapped in or added.
		for(var id:request.action()==CombatRequest.Action.ATTACK_MOVE?MountService.commandIds(player,selection.state().selected()):MountService.combatIds(player,selection.state().selected())){
			var entity=player.m_284548_().m_8791_(id);
			String result;
			if(entity instanceof Mob mob&&owned(mob,player.m_20148_())){
				// Mode actions never touch orders. Native units not claimed by NormalAttackPolicy
				// get native goals, or "native_hyw" when includeNative is false. Everything else
				// is managed and submitted, and yields "unavailable" if manage refused it.
				if(request.action().isMode())result=setMode(mob,request);
				else if(!NormalAttackPolicy.ownsCombat(mob)&&mob instanceof BaseCombatEntity nativeUnit&&!MountService.isManagedRider(mob)&&!MountService.stationaryPassenger(mob)&&!formationMarch)result=includeNative?nativeOrder(army,player,nativeUnit,target,request):"native_hyw";
				else{manage(mob,formationMarch);var managed=army.units.get(id);result=managed==null?"unavailable":submit(player,managed,target,request,formationMarch);}
			}
			else result="not_owned";
			// One accepted unit is enough for the whole response to read "applied", even if other
			// units failed.
			if(Set.of("active","queued","stance_changed","stopped","native_hyw","point_cleared","mode_changed").contains(result))accepted=true;
			// Only results that actually change what a unit is doing notify MageSummonFollow.
			// Stance, point-clear and mode results do not.
			if(Set.of("active","queued","stopped","native_hyw").contains(result)&&entity instanceof Mob commanded&&!request.action().isMode())MageSummonFollow.ordered(commanded);
			results.add(new CombatResponse.UnitResult(id,result));
		}
		return new CombatResponse(request.requestId(),accepted,accepted?"applied":"rejected",results);
	}

	/**
	 * The three branches are FORM_MODE, SHIELD_MODE, and everything else, which is treated as an
	 * arrow volley mode. Each accepts either the native capability, when the unit's template does
	 * not disable it, or the managed fallback, and returns "unsupported" when neither applies.
	 */
	private static String setMode(Mob mob,CombatRequest request){
		if(request.action()==CombatRequest.Action.FORM_MODE){
			if(!ManagedLoadouts.enabled(mob)&&!(mob instanceof DualFormArcherEntity))return "unsupported";
			ManagedLoadouts.setMode(mob,LoadoutSpec.Mode.fromId(request.mode()));
		}
		else if(request.action()==CombatRequest.Action.SHIELD_MODE){
			boolean nativeShield=mob instanceof BaseCombatEntity&&mob instanceof UseShield&&(!NativeTemplateSettings.managed(mob)||NativeTemplateSettings.behavior(mob).extensions().useShield());
			if(!nativeShield&&!ManagedShields.supports(mob))return "unsupported";
			ManagedShields.setMode(mob,ShieldUseMode.fromId(request.mode()));
		}
		else{
			boolean nativeArcher=(mob instanceof ArcherEntity||mob instanceof DualFormArcherEntity)&&(!NativeTemplateSettings.managed(mob)||NativeTemplateSettings.behavior(mob).extensions().arrowVolley());
			if(!nativeArcher&&!ArrowVolley.supportsMode(mob))return "unsupported";
			ArrowVolley.setMode(mob,ArrowVolley.ArrowFireMode.fromId(request.mode()));
		}
		return "mode_changed";
	}

	/**
	 * Applies one request to a managed unit. Clear, stance and stop succeed straight away;
	 * attack-type actions pass capability, target and queue checks before an Order is appended.
	 */
	private static String submit(ServerPlayer player,Managed state,LivingEntity target,CombatRequest request,boolean formationMarch){
		if(request.action()==CombatRequest.Action.CLEAR_POINT){
			// Only queued POINT orders are removed, so a queued attack or attack-move after them
			// still runs.
			state.orders.removeIf(order->order.action==CombatRequest.Action.POINT);
			state.controller.clearPoint();
			return "point_cleared";
		}
		// A stance change is persisted and mirrored to the native strategy. Switching to
		// CEASE_FIRE drops all orders, and because clearOrders resets home to the current
		// position, the previous home is saved first and restored afterwards.
		if(request.action()==CombatRequest.Action.STANCE){
			state.stance=request.stance();
			state.mob.getPersistentData().m_128359_(STANCE_KEY,state.stance.id());
			if(state.mob instanceof BaseCombatEntity nativeUnit)nativeUnit.setAttackStrategy(AttackStrategy.fromId(state.stance.id()));
			if(state.stance==CombatStance.CEASE_FIRE){
				Vec3 home=state.home;
				clearOrders(state);
				setHome(state.mob,home);
			}
			return "stance_changed";
		}
		// STOP also cancels digging, and clearOrders resets home to where the unit stands.
		if(request.action()==CombatRequest.Action.STOP){
			DigService.cancel(state.mob);
			clearOrders(state);
			return "stopped";
		}
		// Siege passengers cannot attack-move.
		if(NativeSiegeService.isPassenger(state.mob)&&request.action()==CombatRequest.Action.ATTACK_MOVE)return "unsupported";
		// AI-disabled mobs, and passengers that can neither fight nor keep combat through their
		// driver, are rejected.
		if(state.mob.m_21525_()||!MountService.passengerCanFight(state.mob)&&!canMaintainCombat(state,MountService.drivingMob(state.mob)))return "unsupported";
		// An explicit target must pass CombatRules.commandable for this mob.
		if(target!=null&&!CombatRules.commandable(state.mob,target))return "invalid_target";
		if(request.action()==CombatRequest.Action.POINT&&!PointAttack.supports(state.mob))return "unsupported";
		// Queued orders count against MAX_QUEUED_ORDERS. With a limit of 5 and 5 orders waiting, a
		// sixth queued order is refused, while an unqueued one replaces them all.
		if(request.queued()&&state.orders.size()>=HyrmConfig.MAX_QUEUED_ORDERS.get())return "queue_full";
		// An unqueued order replaces everything the unit was doing, including digging.
		if(!request.queued()){clearOrders(state);DigService.cancel(state.mob);}
		// Formation marches keep the movement FormationService just started; other unqueued orders
		// cancel unit movement.
		if(!request.queued()&&!formationMarch&&state.orders.isEmpty())MovementService.cancelUnit(state.mob);
		// Any command lifts the spawn hold, which otherwise keeps the unit in place during tick
		// and locksNaturalTravel.
		state.mob.getPersistentData().m_128473_("hyw_recruitment_manager:spawn_hold");
		state.ownerSession=player;
		// tick drops every order once this captured authority no longer lets the session continue
		// controlling the mob.
		state.authority=AcceptedCommand.capture(player,state.mob);
		// The sequence number links the order to the movement queue: activeOrder ignores it until
		// MovementService.currentSequence reaches it.
		state.orders.addLast(new Order(request.action(),request.target(),request.position(),CommandSequence.next(),formationMarch));
		// "active" only when this is the sole order and activeOrder accepts it now; otherwise the
		// order is reported as waiting.
		return state.orders.size()==1&&activeOrder(state)!=null?"active":"queued";
	}
	/**
	 * Changes stance for one unit outside the selection flow. The unit must be owned, in the
	 * player's level and the player available. A synthetic STANCE request with request id and
	 * revision 0 is built and applied to every combat id the unit expands to, through submit for
	 * managed units or nativeOrder for native ones.
	 */
	public static boolean setUnitStance(ServerPlayer player,Mob unit,CombatStance stance){
		if(!available(player)||!owned(unit,player.m_20148_())||unit.m_9236_()!=player.m_9236_())return false;
		var army=army(player.f_8924_);
		CombatRequest request=new CombatRequest(player.m_9236_().m_46472_().m_135782_(),0,0,CombatRequest.Action.STANCE,null,null,stance,false);
		for(var id:MountService.combatIds(player,List.of(unit.m_20148_()))){
			if(!(player.m_284548_().m_8791_(id) instanceof Mob mob)||!owned(mob,player.m_20148_()))continue;
			mob.getPersistentData().m_128359_(STANCE_KEY,stance.id());
			if(mob instanceof BaseCombatEntity nativeUnit)nativeUnit.setAttackStrategy(AttackStrategy.fromId(stance.id()));
			// manage runs after the stance is persisted, so a freshly created state starts with
			// the new stance.
			manage(mob);
			var state=army.units.get(id);
			if(state!=null)submit(player,state,null,request,false);
			else if(mob instanceof BaseCombatEntity nativeUnit)nativeOrder(army,player,nativeUnit,null,request);
		}
		return true;
	}
	/**
	 * Native units report their live strategy. Other mobs use the persisted id, and an empty
	 * stored value maps to DEFAULT_STANCE.
	 */
	public static CombatStance stance(Mob mob) {
		if (mob instanceof BaseCombatEntity nativeUnit) return CombatStance.fromId(nativeUnit.getAttackStrategy().getId());
		String raw=mob.getPersistentData().m_128461_(STANCE_KEY);
		return raw.isEmpty() ? CombatStance.DEFAULT_STANCE : CombatStance.fromId(raw);
	}

	/**
	 * Native-unit version of submit. It drives the native goal queue, patrol points and position
	 * target instead of a Managed state, and records a NativeOrder so tick can prune the order
	 * when its authority lapses.
	 */
	private static String nativeOrder(Army army,ServerPlayer player,BaseCombatEntity unit,LivingEntity target,CombatRequest request){
		Mob mob=unit;
		if(request.action()==CombatRequest.Action.CLEAR_POINT){
			if(unit instanceof PositionAttackable archer)archer.setPositionTarget(null);
			return "point_cleared";
		}
		if(request.action()==CombatRequest.Action.STANCE){
			unit.setAttackStrategy(AttackStrategy.fromId(request.stance().id()));
			// Under CEASE_FIRE, native movement is stopped only when this service issued the
			// unit's current order, so movement from other sources is left alone.
			if(request.stance()==CombatStance.CEASE_FIRE)
				if(army.nativeOrders.containsKey(mob.m_20148_())){
					NativeMovementAdapter.stop(List.of(unit));
					army.nativeOrders.remove(mob.m_20148_());
				}
			return "stance_changed";
		}
		if(request.action()==CombatRequest.Action.STOP){
			NativeMovementAdapter.stop(List.of(unit));
			army.nativeOrders.remove(mob.m_20148_());
			return "stopped";
		}
		// Non-combat and AI-disabled units cannot receive attack-type orders.
		if(unit instanceof NonCombatUnit||mob.m_21525_())return "unsupported";
		if(request.action()==CombatRequest.Action.POINT&&!(unit instanceof PositionAttackable))return "unsupported";
		// POINT is refused for a bow-holding unit whose managed template turns off arrow volleys.
		if(request.action()==CombatRequest.Action.POINT&&mob.m_21093_(stack->stack.m_41720_() instanceof BowItem)&&NativeTemplateSettings.managed(mob)&&!NativeTemplateSettings.behavior(mob).extensions().arrowVolley())return "unsupported";
		if(target!=null&&!CombatRules.commandable(mob,target))return "invalid_target";
		// The queue limit here is measured against the native goal queue, not against this
		// service's orders.
		if(request.queued()&&unit.getGoalQueue().size()>=HyrmConfig.MAX_QUEUED_ORDERS.get())return "queue_full";
		// Unqueued orders cancel managed movement and digging, then stop native movement, so the
		// new goal starts from rest.
		if(!request.queued()){MovementService.cancelUnit(mob);DigService.cancel(mob);}
		if(!request.queued())NativeMovementAdapter.stop(List.of(unit));
		// Patrol points are cleared for every attack-type order, queued or not.
		unit.clearPatrolPoints();
		// POINT sets a position target, ATTACK adds a TargetAttackGoal at the unit's attack reach,
		// and ATTACK_MOVE goes through native formation movement to the block below the requested
		// position.
		if(request.action()==CombatRequest.Action.POINT)((PositionAttackable)unit).setPositionTarget(request.position());
		else if(request.action()==CombatRequest.Action.ATTACK)unit.addCustomGoal(1,new TargetAttackGoal(unit,1,unit.getAttackReach(),target));
		else FormationManager.moveByFormationGroups(List.of(unit),BlockPos.m_274446_(request.position()).m_7495_(),3,request.queued());
		// Any earlier NativeOrder for the same mob is overwritten, so only the latest authority
		// and target are tracked.
		army.nativeOrders.put(mob.m_20148_(),new NativeOrder(mob,player.m_20148_(),target==null?null:target.m_20148_(),player,AcceptedCommand.capture(player,mob)));
		return request.queued()?"queued":"active";
	}
	/**
	 * Per-tick driver for all managed units, followed by pruning of native orders. Path requests
	 * and target scans share per-tick budgets from config. Every branch that spends one decrements
	 * the shared counter, so later units in the rotation may be denied when the budget runs out.
	 */
	public static void tick(MinecraftServer server){
		var army=army(server);
		// Iterates a copy because units are removed from army.units inside the loop.
		var units=new ArrayList<>(army.units.values());
		int paths=HyrmConfig.COMBAT_PATHS_PER_TICK.get();
		// Starts from the rotating cursor. With 5 units and cursor 7, start = floorMod(7,5) = 2,
		// so the order is 2,3,4,0,1.
		int scans=HyrmConfig.COMBAT_SCANS_PER_TICK.get(),count=units.size(),start=count==0?0:Math.floorMod(army.cursor,count);
		for(int i=0;i<count;i++){
			var state=units.get((start+i)%count);
			var mob=state.mob;
			// Paused or manually simulated preview units are skipped entirely, state included.
			if(MagePreviewService.paused(mob)||MagePreviewService.manualSimulation(mob))continue;
			// Ownership is re-checked every tick, and a unit that no longer resolves to its owner
			// loses its state.
			if(!registered(mob,state.owner)){state.close();army.units.remove(mob.m_20148_());continue;}
			boolean mounted=MountService.isManagedRider(mob)||MountService.drivingMob(mob)!=mob;
			boolean carrier=MountService.isArmyCarrier(mob)&&!MountService.autonomous(mob);
			boolean siegePassenger=MountService.stationaryPassenger(mob);
			// A stationary passenger that cannot fight keeps its state but holds no target or
			// march.
			if(siegePassenger&&!MountService.passengerCanFight(mob)){closeMarch(state);state.controller.target(null);continue;}
			// A native unit that NormalAttackPolicy no longer claims returns to native AI once it
			// is not mounted, carrying or seated and has no orders, movement or digging.
			if(!NormalAttackPolicy.ownsCombat(mob)&&mob instanceof BaseCombatEntity&&!mounted&&!carrier&&!siegePassenger&&state.orders.isEmpty()&&!MovementService.isActive(mob)&&!DigService.active(mob)){state.close();army.units.remove(mob.m_20148_());continue;}
			var driver=MountService.drivingMob(mob);
			long now=PreviewClock.now(mob);
			// A carrier ridden by a player never travels under this service.
			boolean playerRidden=carrier&&mob.m_6688_() instanceof Player;
			if(playerRidden){closeMarch(state);closePursuit(state);}
			// The orders are dropped when the commanding session disconnects, changes level or
			// loses authority over the mob.
			if(state.ownerSession!=null&&(!available(state.ownerSession)||state.ownerSession.m_9236_()!=mob.m_9236_()||state.authority==null||!state.authority.mayContinue(state.ownerSession,mob)))clearOrders(state);
			// AI-disabled mobs, and units whose driver cannot keep up combat navigation, lose
			// their orders; player-ridden carriers and siege passengers are exempt from the
			// navigation check.
			if(mob.m_21525_()||!playerRidden&&!siegePassenger&&!canMaintainCombat(state,driver)){clearOrders(state);continue;}
			// Carriers whose template forbids mount attacks stay passive.
			if(MountService.isArmyCarrier(mob)&&!NativeTemplateSettings.behavior(mob).mountAttacks()){closeMarch(state);state.controller.target(null);continue;}
			// Preview actors only run their controller. They get a path when the budget allows and
			// hold while the spawn hold is set.
			if(MagePreviewService.preview(mob)){
				boolean hold=mob.getPersistentData().m_128471_("hyw_recruitment_manager:spawn_hold");
				boolean allowPath=paths>0&&state.controller.requestsRepath(now);
				if(allowPath)paths--;
				state.controller.tick(now,allowPath,hold);
				continue;
			}
			var order=activeOrder(state);
			// While the driver is in a native action window, the travel handles are closed so they
			// do not compete with it.
			if(NativeActionWindow.active(driver)){closeMarch(state);closePursuit(state);}
			// After a failed attempt the order waits until commandRetryAt. Retries are set 40 +
			// floorMod(entity id, 20) ticks ahead, so entity id 47 waits 47 ticks, which staggers
			// units that failed together.
			if(order!=null&&now<state.commandRetryAt)continue;
			boolean moving=MovementService.isActive(mob)&&!MovementService.waitsBehindCombat(mob);
			// The unit holds position under an explicit hold order, while holding a formation
			// during active movement, or under the spawn hold.
			boolean hold=MovementService.hasHoldOrder(mob)||moving&&MovementService.isHoldingFormation(mob)||mob.getPersistentData().m_128471_("hyw_recruitment_manager:spawn_hold");
			// Digging takes priority over orders. The dig-defense target replaces any controller
			// target and is never marked as explicit.
			if(DigService.active(mob)){
				closeMarch(state);
				var digTarget=DigService.defenseTarget(mob);state.controller.explicitTarget(false);state.controller.target(digTarget);
				if(digTarget!=null&&mounted&&!carrier&&!siegePassenger){
					state.controller.tick(now,false,true);
					// Mounted diggers path their driver so that the rider, not the mount, reaches
					// the target; when a strike is already possible they stay where the driver is.
					Vec3 destination=state.controller.canStrikeTarget()?driver.m_20182_():pursuitDestination(mob,driver,digTarget);
					// Without a pursuit and without the means to start travel, the unit waits this
					// tick.
					if(state.pursuit==null&&!canStartTravel(driver))continue;
					if(state.pursuit==null)state.pursuit=NavigationController.begin(driver,destination,new NavigationController.Settings(HyrmConfig.COMBAT_SPEED.get(),0.5,20,HyrmConfig.COMBAT_BLOCKED_TIMEOUT.get(),2400),now);
					state.pursuit.pursue(destination);
					boolean allowPath=paths>0&&state.pursuit.requestsRepath();if(allowPath)paths--;
					state.pursuit.tick(now,allowPath,true);
				}
				else{
					closePursuit(state);
					boolean allowPath=digTarget!=null&&paths>0&&state.controller.requestsRepath(now);if(allowPath)paths--;
					state.controller.tick(now,allowPath,carrier||siegePassenger);
				}
				continue;
			}
			// POINT orders abandon march and target and fire at a position. The order completes as
			// invalid when point attack stops being supported, the session is gone, or the
			// position becomes invalid.
			if(order!=null&&order.action==CombatRequest.Action.POINT){
				closeMarch(state);state.controller.target(null);
				if(!PointAttack.supports(mob)||state.ownerSession==null||!validPosition(state.ownerSession,order.position)){complete(state,"invalid_target");continue;}
				if(PointAttack.reached(mob,order.position))closePursuit(state);
				else if(!hold&&!carrier&&!siegePassenger&&(state.pursuit!=null||canStartTravel(driver))){
					if(state.pursuit==null)state.pursuit=NavigationController.begin(driver,order.position,new NavigationController.Settings(HyrmConfig.COMBAT_SPEED.get(),0.5,20,HyrmConfig.COMBAT_BLOCKED_TIMEOUT.get(),2400),now);
					state.pursuit.pursue(order.position);
					boolean allowPath=paths>0&&state.pursuit.requestsRepath();if(allowPath)paths--;
					var result=state.pursuit.tick(now,allowPath,true);
					// A failed approach closes the pursuit and schedules a retry instead of
					// completing the order.
					if(result==NavigationController.Status.BLOCKED||result==NavigationController.Status.TIMED_OUT||result==NavigationController.Status.INVALIDATED){closePursuit(state);state.commandRetryAt=now+40+Math.floorMod(mob.m_19879_(),20);}
				}
				state.controller.tickPoint(now,order.position);continue;
			}
			// Outside POINT orders, any leftover point target is cleared.
			state.controller.clearPoint();
			boolean attackMarch=order!=null&&order.action==CombatRequest.Action.ATTACK_MOVE;
			// Carriers on an ordinary move do not fight.
			if(carrier&&ordinaryMovement(mob)){closeMarch(state);state.controller.target(null);continue;}
			// A unit on a move that forbids fighting drops its target and unpauses its movement.
			if(moving&&!hold&&!carrier&&!siegePassenger&&!attackMarch&&!MovementService.canFightDuringOrder(mob,null)){closeMarch(state);closePursuit(state);state.controller.target(null);MovementService.combatPaused(mob,false);continue;}
			// Only an active ATTACK order marks the controller target as explicit.
			state.controller.explicitTarget(order!=null&&order.action==CombatRequest.Action.ATTACK);
			var target=state.controller.target();
			if(order!=null&&order.action==CombatRequest.Action.ATTACK){
				// An ATTACK order always targets its UUID. The order completes once the target is
				// missing, no longer commandable, or out of the session's valid range.
				target=mob.m_9236_() instanceof ServerLevel serverLevel&&serverLevel.m_8791_(order.target) instanceof LivingEntity living?living:null;
				if(target==null||!CombatRules.commandable(mob,target)||state.ownerSession==null||!validPosition(state.ownerSession,target.m_20182_())){complete(state,"completed");continue;}
			}
			else{
				var behavior=NativeTemplateSettings.behavior(mob);boolean forced=behavior.alwaysTargetNearest();
				// Stance used to judge automatic targets. An order under DEFAULT or CEASE_FIRE is
				// judged as FREE_FIGHT, and so is forced nearest-targeting with a current target
				// under DEFAULT; otherwise the unit's own stance applies.
				var evaluated=order!=null&&(state.stance==CombatStance.DEFAULT||state.stance==CombatStance.CEASE_FIRE)||forced&&target!=null&&state.stance==CombatStance.DEFAULT?CombatStance.FREE_FIGHT:state.stance;
				// A provoked target stays valid without a stance check when it is the remembered
				// provoker, or the last attacker within 100 ticks of the recorded hurt time.
				boolean provokedLive=behavior.retaliate()&&target!=null&&(target.m_20148_().equals(state.provokedTarget)||target==mob.m_21188_()&&mob.f_19797_-mob.m_21213_()<=100);
				// The current target is dropped when it is no longer allowed, lies outside pursuit
				// limits, conflicts with a move that forbids fighting, or fails the automatic
				// stance rules without being a provoked target.
				if(target!=null&&(!CombatRules.allowed(mob,target)||!withinPursuit(state,target,true)||moving&&!attackMarch&&!carrier&&!siegePassenger&&!MovementService.canFightDuringOrder(mob,target)||!provokedLive&&!CombatRules.automaticAfterAllowed(mob,target,evaluated)))target=null;
				var priorAllowedTarget=target;
				// Losing a target the unit had last tick triggers an immediate rescan.
				if(target==null&&state.hadCombatTarget){state.reacquireAfterLoss=true;state.nextScan=now;}
				var attacker=mob.m_21188_();
				// Retaliation needs the template to allow it, a non-cease-fire stance, a recent
				// attacker that is allowed and within pursuit, and a movement state that permits
				// fighting. Forced nearest-targeting retaliates only when the unit has no target.
				boolean provoked=behavior.retaliate()&&(!forced||target==null)&&state.stance!=CombatStance.CEASE_FIRE&&attacker!=null&&mob.f_19797_-mob.m_21213_()<=100&&CombatRules.allowed(mob,attacker)&&withinPursuit(state,attacker,true)&&(!moving||attackMarch||carrier||siegePassenger||MovementService.canFightDuringOrder(mob,attacker));
				// Comparing against lastHurt makes each hit provoke once, not on every tick within
				// the 100-tick window.
				if(provoked&&state.lastHurt!=mob.m_21213_()){
					state.lastHurt=mob.m_21213_();target=attacker;state.provokedTarget=attacker.m_20148_();
					state.lastTargetSwitch=now;state.retaliationScanPending=false;state.nextScan=forced?nextNearestScan(mob,now):now+5;
				}
				// Templates that disable retaliation forget any remembered provoker.
				if(!behavior.retaliate()){state.provokedTarget=null;state.retaliationScanPending=false;}
				// Automatic scanning needs an order, a non-DEFAULT stance, forced targeting with a
				// target, or provocation; a DEFAULT-stance unit with none of these never scans.
				boolean auto=order!=null||state.stance!=CombatStance.DEFAULT||forced&&target!=null||provoked;
				double range=scanRange(mob);
				if(forced&&target!=null&&evaluated==CombatStance.DEFAULT)evaluated=CombatStance.FREE_FIGHT;
				// A scan runs only when a target is needed, forced targeting re-evaluates, or a
				// retaliation comparison is pending, and only if the scan budget, range and
				// nextScan timer allow it.
				if((target==null||forced||state.retaliationScanPending)&&auto&&range>0&&scans>0&&now>=state.nextScan){
					scans--;
					var scanStance=provoked&&evaluated==CombatStance.DEFAULT?CombatStance.FREE_FIGHT:evaluated;
					LivingEntity acquired=null;
					var pursuitScan=scanPursuit(state,range);
					// Candidates come from the shared scan cache within the mob's bounding box
					// grown by the scan range, so each one is filtered again by pursuit limits.
					for(var candidate:army.scanCandidates.combatCandidates(mob,mob.m_20191_().m_82400_(range))){
						if(!pursuitScan.allows(candidate)||moving&&!attackMarch&&!carrier&&!siegePassenger&&!MovementService.canFightDuringOrder(mob,candidate))continue;
						army.scanCandidates.eligibilityCheck();
						// The previous target already passed CombatRules.allowed this tick, so
						// only the post-allowed automatic check is repeated for it.
						if(!(candidate==priorAllowedTarget?CombatRules.automaticAfterAllowed(mob,candidate,scanStance):CombatRules.automatic(mob,candidate,scanStance)))continue;
						army.scanCandidates.visibilityCheck();
						// The first candidate that is eligible and visible wins, so candidate
						// order decides the choice.
						if(CombatVisibility.canAcquire(mob,candidate)){acquired=candidate;break;}
					}
					// With forced targeting or no target, the scan result replaces the target.
					// Example: a forced unit that holds X and acquires nothing keeps X, because
					// neither side of the inner condition is true.
					if(forced||target==null){if(acquired!=null||target==null)target=acquired;}
					else if(state.retaliationScanPending&&acquired!=null&&acquired!=target&&RetaliationPolicy.switchTarget(mob.m_20280_(target),mob.m_20280_(acquired),CombatReach.inCombatRange(mob,target),20L))
					{target=acquired;state.lastTargetSwitch=now;}
					// Forced units with a target rescan on their phase-aligned interval; others
					// rescan 5 ticks later. A provoked scan remembers its result as the provoker.
					state.nextScan=forced&&target!=null?nextNearestScan(mob,now):now+5;if(provoked&&target!=null)state.provokedTarget=target.m_20148_();
					state.retaliationScanPending=false;
					state.reacquireAfterLoss=false;
				}
				// Units that cannot scan, or that cease fire without orders, stop waiting to
				// reacquire.
				if(!auto||range<=0||state.stance==CombatStance.CEASE_FIRE&&order==null)state.reacquireAfterLoss=false;
			}
			// hadCombatTarget feeds the loss detection above on the next tick.
			state.controller.target(target);state.hadCombatTarget=target!=null;
			// Right after a loss the unit stands still until the reacquire scan finds something or
			// gives up.
			if(target==null&&state.reacquireAfterLoss){closeMarch(state);closePursuit(state);state.controller.tick(now,false,true);continue;}
			if(siegePassenger&&target==null){closeMarch(state);closePursuit(state);state.controller.tick(now,false,true);continue;}
			// An attack-move formation holds together until one of its members has made melee contact.
			var formation=attackMarch?MovementService.formationId(mob):null;
			// The formation pauses the unit in place while the target is out of combat range,
			// until meleeContact unlocks pursuit for that formation id.
			if(target!=null&&formation!=null&&!army.pursuitUnlocked.containsKey(formation)&&!CombatReach.inCombatRange(mob,target)){
				MovementService.combatPaused(mob,false);closePursuit(state);state.controller.tick(now,false,true);continue;
			}
			// Fighting during a move freezes formation motion for this unit. Under hold it does so
			// only when the hold is an explicit order and the mob uses its original AI.
			boolean formationFrozen=target!=null&&moving&&!carrier&&(attackMarch||MovementService.canFightDuringOrder(mob,target))&&(!hold||MovementService.hasHoldOrder(mob)&&usesOriginalAi(mob));
			if(!carrier&&!siegePassenger)MovementService.combatPaused(mob,formationFrozen);
			// Ranged formation members that can already strike keep their place instead of
			// chasing.
			boolean ranged=formation!=null&&formationFrozen&&state.controller.isRanged()&&state.controller.canStrikeTarget();
			// Shares the target with allies after it has been held long enough; see
			// shareCombatPosition.
			shareCombatPosition(army,state,target,now);
			if(target!=null){
				closeMarch(state);
				boolean blocked;
				// Carriers and passengers never path toward targets and never report as blocked.
				if(carrier||siegePassenger){state.controller.tick(now,false,true);blocked=false;}
				else if(mounted){
					state.controller.tick(now,false,true);blocked=false;
					if(hold){closePursuit(state);}
					else{
						boolean inReach=state.controller.canStrikeTarget();
						// A rider in reach parks its driver, and one out of reach heads to the
						// offset destination.
						var destination=inReach?driver.m_20182_():pursuitDestination(mob,driver,target);
						// When no pursuit can start, the rest of this unit's tick is skipped,
						// blocked handling included.
						if(state.pursuit==null&&!canStartTravel(driver))continue;
						if(state.pursuit==null)state.pursuit=NavigationController.begin(driver,destination,new NavigationController.Settings(HyrmConfig.COMBAT_SPEED.get(),0.5,20,HyrmConfig.COMBAT_BLOCKED_TIMEOUT.get(),2400),now);
						state.pursuit.pursue(destination);
						boolean allowPath=paths>0&&state.pursuit.requestsRepath();if(allowPath)paths--;
						var result=state.pursuit.tick(now,allowPath,true);
						blocked=result==NavigationController.Status.BLOCKED||result==NavigationController.Status.INVALIDATED||result==NavigationController.Status.TIMED_OUT;
						// Standing at the pursuit destination without reach for too long counts as blocked.
						boolean stalledDestination=!inReach&&driver.m_20182_().m_82557_(destination)<=0.25;
						// Standing within 0.5 blocks (0.25 squared) of the destination without
						// reach starts a timer, and after COMBAT_BLOCKED_TIMEOUT ticks the pursuit
						// counts as blocked.
						if(!stalledDestination)state.unreachableSeatSince=-1;
						else if(state.unreachableSeatSince<0)state.unreachableSeatSince=now;
						else if(now-state.unreachableSeatSince>=HyrmConfig.COMBAT_BLOCKED_TIMEOUT.get())blocked=true;
					}
				}
				else{
					// Takes over chasing from native AI only when the controller does not override
					// AI, the unit is free to move, has a positive Attributes.f_22279_ value and
					// has not finished its approach. In addition, its navigation must not be
					// ground navigation, or one of the listed flight, airborne recovery,
					// autonomous melee carrier or water-depth cases must apply. An existing
					// pursuit always continues.
					boolean nativeChase=!state.controller.overridesAi()&&!hold&&!ranged&&!locksCombatMovement(mob)&&mob.m_21133_(Attributes.f_22279_)>0&&(state.pursuit!=null||!nativeApproachComplete(state.controller,mob,target))&&(state.pursuit!=null||!(mob.m_21573_() instanceof GroundPathNavigation)||NavigationController.usesDirectFlight(mob)||NavigationController.recoveringAirborneCombat(mob)||MountService.isArmyCarrier(mob)&&MountService.autonomous(mob)&&!state.controller.isRanged()&&!CombatReach.customized(mob)&&mob.f_21345_.m_148105_().stream().anyMatch(goal->goal.m_26015_() instanceof NativeMeleeGoalRange)||WaterDepth.active(mob));
					// A new pursuit starts only after nativeApproachStalled reports no progress.
					if(nativeChase&&(state.pursuit!=null||nativeApproachStalled(state,target,now))&&(state.pursuit!=null||canStartTravel(mob))){
						Vec3 destination=nativeApproachComplete(state.controller,mob,target)?mob.m_20182_():target.m_20182_();
						// Ranged fliers aim for a flight altitude near the destination, not at the
						// target's own height.
						if(state.controller.isRanged())destination=FlightAltitude.target(mob,destination);
						if(state.pursuit==null)state.pursuit=NavigationController.beginExact(mob,destination,new NavigationController.Settings(HyrmConfig.COMBAT_SPEED.get(),0.5,20,HyrmConfig.COMBAT_BLOCKED_TIMEOUT.get(),2400),now);
						state.pursuit.pursue(destination);
						state.controller.tick(now,false,true);
						boolean allowPath=paths>0&&state.pursuit.requestsRepath();if(allowPath)paths--;
						var result=state.pursuit.tick(now,allowPath,true);
						// A failed pursuit resets approachProgressAt, so the unit must stall again
						// for the full interval before retrying.
						if(result==NavigationController.Status.INVALIDATED||result==NavigationController.Status.BLOCKED||result==NavigationController.Status.TIMED_OUT){closePursuit(state);state.approachProgressAt=now;}
						blocked=false;
					}
					else
					{
						// Forgetting approachTarget outside native chase restarts progress
						// tracking when chasing resumes.
						closePursuit(state);if(!nativeChase)state.approachTarget=null;
						boolean allowPath=paths>0&&state.controller.requestsRepath(now);if(allowPath)paths--;
						state.controller.tick(now,allowPath,hold||ranged||locksCombatMovement(mob));blocked=state.controller.blocked();
					}
				}
				// A blocked ATTACK order keeps its target UUID and retries later. A blocked
				// automatic target is dropped, scanning waits 40 ticks, and reacquisition is not
				// forced.
				if(blocked){
					if(order!=null&&order.action==CombatRequest.Action.ATTACK){closePursuit(state);state.controller.target(null);state.commandRetryAt=now+40+Math.floorMod(mob.m_19879_(),20);}
					else{closePursuit(state);state.controller.target(null);state.nextScan=now+40;state.hadCombatTarget=false;state.reacquireAfterLoss=false;}
				}
			}
			else if(order!=null&&order.action==CombatRequest.Action.ATTACK_MOVE){
				closePursuit(state);
				// While formation movement carries the unit, the march belongs to MovementService,
				// and reaching the hold completes the order as arrived.
				if(moving){if(hold)complete(state,"arrived");continue;}
				if(state.ownerSession==null||!validPosition(state.ownerSession,order.position)){complete(state,"invalid_target");continue;}
				if(state.march!=null||canStartTravel(driver)){
					// The march is created lazily and kept across ticks; its blocked, timed-out or
					// invalidated status closes it and schedules a staggered retry.
					if(state.march==null)state.march=NavigationController.begin(driver,order.position,new NavigationController.Settings(HyrmConfig.COMBAT_SPEED.get(),0.9,20,HyrmConfig.COMBAT_BLOCKED_TIMEOUT.get(),2400),now);
					boolean allowPath=paths>0&&state.march.requestsRepath();if(allowPath)paths--;
					switch(state.march.tick(now,allowPath)){
						case ARRIVED->complete(state,"arrived");
						case BLOCKED,TIMED_OUT->{closeMarch(state);state.commandRetryAt=now+40+Math.floorMod(mob.m_19879_(),20);}
						case INVALIDATED->{closeMarch(state);state.commandRetryAt=now+40+Math.floorMod(mob.m_19879_(),20);}
						default->{}
					}
				}
			}
			else{
				// With no target and no movement order, the unit responds to alerts first, then
				// wanders in FREE_ROAM, and otherwise walks back to its home.
				closePursuit(state);
				state.controller.tick(now,false,hold);
				if(hold)closeMarch(state);
				else if(state.alertPosition!=null&&!moving&&!carrier){if(paths>0&&tickAlertTravel(state,driver,now))paths--;}
				else if(state.stance==CombatStance.FREE_ROAM&&!moving&&!carrier&&!mounted){if(paths>0&&tickExploration(state,driver,now))paths--;}
				else if(!moving&&!carrier&&!mounted){
					// Close enough to home ends the march, and otherwise a march toward home is
					// created or continued.
					if(withinHomeTolerance(driver,state.home))closeMarch(state);
					else if(state.march!=null||canStartTravel(driver)){
						if(state.march==null)state.march=NavigationController.begin(driver,state.home,new NavigationController.Settings(HyrmConfig.COMBAT_SPEED.get(),1.5,20,HyrmConfig.COMBAT_BLOCKED_TIMEOUT.get(),2400),now);
						boolean allowPath=paths>0&&state.march.requestsRepath();if(allowPath)paths--;
						var result=state.march.tick(now,allowPath,false);
						// Any final status closes the home march; a new one starts on a later tick
						// if home is still out of tolerance.
						if(result==NavigationController.Status.ARRIVED||result==NavigationController.Status.BLOCKED||result==NavigationController.Status.TIMED_OUT||result==NavigationController.Status.INVALIDATED)closeMarch(state);
					}
				}
				else closeMarch(state);
			}
		}
		// The cursor moves by the scan budget, at least 1. With 5 units, start 2 and 3 scans, the
		// next start is 0, so the scan budget rotates across units.
		army.cursor=count==0?0:(start+Math.max(1,HyrmConfig.COMBAT_SCANS_PER_TICK.get()))%count;
		// Each native order is removed and its movement released when the mob is gone or the
		// session lost authority. It is removed without release once the goal queue is empty, and
		// released when its target stops being commandable.
		var natives=army.nativeOrders.values().iterator();
		while(natives.hasNext()){
			var order=natives.next();var unit=(BaseCombatEntity)order.mob;
			if(!order.mob.m_6084_()||order.mob.m_213877_()||!available(order.session)||!order.authority.mayContinue(order.session,order.mob)){
				natives.remove();
				releaseNativeOrder(unit);
				continue;
			}
			if(unit.getGoalQueue().isEmpty())
				{
					natives.remove();
					continue;
				}
			// Falls back to the ordered target UUID when the native unit currently reports no
			// target.
			var target=unit.getHywTarget();
			if(target==null&&order.target!=null&&order.mob.m_9236_() instanceof ServerLevel serverLevel&&serverLevel.m_8791_(order.target) instanceof LivingEntity commandedTarget)
				{
					target=commandedTarget;
				}
			if(target!=null&&!CombatRules.commandable(order.mob,target))
				{
					natives.remove();
					releaseNativeOrder(unit);}
		}
	}
	/**
	 * Example: rider at x=10, driver at x=8, target at x=20 gives driver destination x=18, which
	 * puts the rider at x=20.
	 */
	private static Vec3 pursuitDestination(Mob rider,Mob driver,LivingEntity target){
		// Shifts the target by the rider's offset from its driver so the rider itself ends up at the target.
		return new Vec3(target.m_20185_()-(rider.m_20185_()-driver.m_20185_()),target.m_20186_(),target.m_20189_()-(rider.m_20189_()-driver.m_20189_()));
	}
	/**
	 * Alerts allies only after the same target has been held for 60 ticks. An accepted share
	 * starts a 100-tick cooldown, and any attempt resets supportTarget, so the next share again
	 * needs 60 ticks on the target.
	 */
	private static void shareCombatPosition(Army army,Managed source,LivingEntity target,long now){
		if(target==null){source.supportTarget=null;return;}
		// Having a target cancels the alert-arrival wait in tickAlertTravel.
		source.alertNoTargetSince=-1;
		if(now<source.supportCooldown)return;
		if(!target.m_20148_().equals(source.supportTarget))
			{
				source.supportTarget=target.m_20148_();source.supportReadyAt=now+60;return;
			}
		if(now<source.supportReadyAt)return;
		// Each share starts a new group UUID and an empty visited set.
		int accepted=ManagedCombatAlertAccess.hyrm$share(source.mob,target.m_20183_(),UUID.randomUUID(),new HashSet<>(),false);
		if(accepted>0)source.supportCooldown=now+100;
		source.supportTarget=null;
	}
	/**
	 * Always returns 0 at once. The real delivery happens later, when PendingAlert finishes its
	 * reachability checks and calls deliverCompatibleAlert.
	 */
	public static int shareCompatibleAlert(LivingEntity source,BlockPos position,UUID group,Set<UUID> visited,Runnable beginCooldown){
		if(!(source.m_9236_() instanceof ServerLevel level))return 0;
		// Non-native worker units never raise alerts.
		if(source instanceof Mob mob&&!(mob instanceof BaseCombatEntity)&&UnitService.readIdentity(mob).map(identity->identity.category()==UnitCategory.WORKER).orElse(false))return 0;
		var army=army(level.m_7654_());
		long now=level.m_46467_();
		var destination=Vec3.m_82539_(position);
		var previous=army.pendingAlerts.get(source.m_20148_());
		// Repeating an alert for the position already pending from this source is ignored.
		if(previous!=null&&previous.position.equals(position))return 0;
		var candidates=new ArrayList<Mob>();
		// Candidates come from a 30-block box and must also lie within 30 blocks (900 squared), be
		// unvisited, and be protected by relation or allied by scoreboard.
		for(var candidate:level.m_45976_(Mob.class,source.m_20191_().m_82400_(30))){
			if(candidate!=source&&!visited.contains(candidate.m_20148_())&&!(source.m_20280_(candidate)>900)&&(ServerRelationHelper.isRelationProtected(source,candidate)||OwnerRelations.scoreboardAllied(source,candidate))){
				boolean eligible=candidate instanceof BaseCombatEntity nativeUnit?ManagedCombatAlertAccess.hyrm$canReceive(nativeUnit,position,visited):eligibleForAlert(army.units.get(candidate.m_20148_()),destination,now);
				if(!eligible)continue;
				candidates.add(candidate);
			}
		}
		if(candidates.isEmpty())return 0;
		// Closest candidates are checked first; at most two reachable ones receive the alert.
		candidates.sort(Comparator.comparingDouble(source::m_20280_));
		// The position is normalised with m_7949_ before it is stored. Putting the new alert into
		// the map makes any earlier alert from the same source irrelevant.
		var alert=new PendingAlert(army,source,position.m_7949_(),group,visited,beginCooldown,candidates);
		army.pendingAlerts.put(source.m_20148_(),alert);
		alert.next();
		return 0;
	}
	/**
	 * One source's alert, resolved one candidate at a time through asynchronous reachability
	 * checks. It stops after two reachable recipients or when candidates run out.
	 */
	private static final class PendingAlert{
		final Army army;
		final LivingEntity source;final Level level;final BlockPos position;
		final UUID group;final Set<UUID> visited;final Runnable beginCooldown;
		final List<Mob> candidates;final List<Mob> nearest=new ArrayList<>(2);
		int cursor;
		PendingAlert(Army army,LivingEntity source,BlockPos position,UUID group,Set<UUID> visited,Runnable beginCooldown,List<Mob> candidates){
			this.army=army;this.source=source;this.level=source.m_9236_();this.position=position;this.group=group;this.visited=visited;this.beginCooldown=beginCooldown;this.candidates=candidates;
		}
		/**
		 * The alert stays relevant only while the source is alive in the same level and is still
		 * the map's pending alert.
		 */
		boolean relevant(){
			return source.m_6084_()&&!source.m_213877_()&&source.m_9236_()==level&&army.pendingAlerts.get(source.m_20148_())==this;
		}
		/**
		 * Repeats the selection checks at callback time, because candidates may have died, moved
		 * or been alerted meanwhile.
		 */
		boolean eligible(Mob candidate){
			if(!candidate.m_6084_()||candidate.m_213877_()||candidate.m_9236_()!=source.m_9236_()||visited.contains(candidate.m_20148_())||source.m_20280_(candidate)>900||!(ServerRelationHelper.isRelationProtected(source,candidate)||OwnerRelations.scoreboardAllied(source,candidate)))return false;
			return candidate instanceof BaseCombatEntity nativeUnit?ManagedCombatAlertAccess.hyrm$canReceive(nativeUnit,position,visited):CombatService.eligibleForAlert(army.units.get(candidate.m_20148_()),Vec3.m_82539_(position),source.m_9236_().m_46467_());
		}
		/**
		 * Advances the cursor to the next eligible candidate and asks for reachability. The
		 * callback calls next again, so at most one request is outstanding per alert.
		 */
		void next(){
			if(!relevant()){army.pendingAlerts.remove(source.m_20148_(),this);return;}
			while(cursor<candidates.size()&&nearest.size()<2){
				var candidate=candidates.get(cursor++);
				if(!eligible(candidate))continue;
				AlertReachability.request(candidate,Vec3.m_82539_(position),()->relevant()&&eligible(candidate),reachable->{
					if(relevant()&&reachable&&eligible(candidate))nearest.add(candidate);
					next();
				});
				return;
			}
			// remove(key, value) leaves a newer alert from the same source in place.
			army.pendingAlerts.remove(source.m_20148_(),this);
			if(!nearest.isEmpty())deliverCompatibleAlert(army,position,group,visited,beginCooldown,nearest);
		}
	}
	/**
	 * Runs the source's cooldown once, then hands the alert to each reachable recipient. Native
	 * units go through the mixin accept; managed units get alert travel state. Each accepted
	 * recipient relays with probability 0.5.
	 */
	private static int deliverCompatibleAlert(Army army,BlockPos position,UUID group,Set<UUID> visited,Runnable beginCooldown,List<Mob> nearest){
		// nearest is never empty here, because next() calls this only when it is not.
		long now=nearest.get(0).m_9236_().m_46467_();
		var destination=Vec3.m_82539_(position);
		beginCooldown.run();int accepted=0;
		for(var recipient:nearest){
			if(recipient instanceof BaseCombatEntity nativeUnit){
				if(!ManagedCombatAlertAccess.hyrm$accept(nativeUnit,position,group,visited))continue;
			}
			else{
				var managed=army.units.get(recipient.m_20148_());
				if(visited.contains(recipient.m_20148_())||!eligibleForAlert(managed,destination,now))continue;
				visited.add(recipient.m_20148_());
				// The first alert's return position is kept, so a chain of alerts still leads back
				// to where the unit started.
				closeMarch(managed);if(managed.alertReturn==null)managed.alertReturn=recipient.m_20182_();
				managed.alertReturning=false;managed.alertPosition=destination;managed.alertNoTargetSince=-1;
				managed.supportCooldown=now+100;managed.supportTarget=null;
			}
			accepted++;
			if(recipient.m_217043_().m_188500_()<0.5)ManagedCombatAlertAccess.hyrm$share(recipient,position,group,visited,true);
		}
		return accepted;
	}
	/**
	 * Only idle FREE_FIGHT or FREE_ROAM combat units are eligible: no orders, movement, digging,
	 * target, pending alert or cooldown, with supported navigation, and within six times their
	 * follow attribute (minimum 1) of the destination. Follow 16 gives a 96-block radius, and a
	 * missing attribute gives 6.
	 */
	private static boolean eligibleForAlert(Managed managed,Vec3 destination,long now){
		if(managed==null)return false;
		var mob=managed.mob;
		if(MagePreviewService.paused(mob))return false;
		var follow=mob.m_21051_(Attributes.f_22277_);
		double radius=Math.max(1.0,follow==null?0.0:follow.m_22135_())*6.0;
		return registered(mob,managed.owner)&&managed.supportCooldown<=now&&managed.alertPosition==null&&managed.alertReturn==null&&!DigService.active(mob)&&(managed.stance==CombatStance.FREE_FIGHT||managed.stance==CombatStance.FREE_ROAM)&&!(mob instanceof NonCombatUnit)&&UnitService.readIdentity(mob).map(identity->identity.category()!=UnitCategory.WORKER).orElse(false)&&managed.orders.isEmpty()&&!MovementService.isActive(mob)&&!MountService.isArmyCarrier(mob)&&!NativeSiegeService.isPassenger(mob)&&managed.controller.target()==null&&(mob.m_5448_()==null||!mob.m_5448_().m_6084_())&&NavigationController.assess(MountService.drivingMob(mob)).supported()&&mob.m_20238_(destination)<=radius*radius;
	}
	/**
	 * Travels to the alert position. After arriving within 1.5 blocks (2.25 squared), the unit
	 * waits 60 ticks for a target before heading back to alertReturn; arriving back clears the
	 * alert and delays wandering by 120 ticks. The return value tells tick whether a path request
	 * was spent.
	 */
	private static boolean tickAlertTravel(Managed state,Mob driver,long now){
		if(state.march==null&&!canStartTravel(driver))return false;
		if(driver.m_20182_().m_82557_(state.alertPosition)<2.25){
			closeMarch(state);
			if(state.alertReturning){state.alertPosition=null;state.alertReturn=null;state.alertReturning=false;state.nextWander=now+120;return false;}
			if(state.alertNoTargetSince<0)state.alertNoTargetSince=now;
			if(now-state.alertNoTargetSince>=60){state.alertPosition=state.alertReturn;state.alertReturning=true;}
			return false;
		}
		if(state.march==null)state.march=NavigationController.begin(driver,state.alertPosition,new NavigationController.Settings(HyrmConfig.COMBAT_SPEED.get(),1.5,20,HyrmConfig.COMBAT_BLOCKED_TIMEOUT.get(),2400),now);
		// The caller has already checked the shared budget, so only the march's own request
		// matters here.
		boolean allowPath=state.march.requestsRepath();
		var result=state.march.tick(now,allowPath);
		if(result==NavigationController.Status.BLOCKED||result==NavigationController.Status.TIMED_OUT||result==NavigationController.Status.INVALIDATED){
			closeMarch(state);
			// A failed outbound trip turns into a return trip, and a failed return abandons the
			// alert.
			if(!state.alertReturning&&state.alertReturn!=null){state.alertPosition=state.alertReturn;state.alertReturning=true;}
			else{state.alertPosition=null;state.alertReturn=null;state.alertReturning=false;}
		}
		return allowPath;
	}
	/**
	 * Every 80 to 160 ticks (80 plus 0..80) an idle roaming unit picks a random land position, or,
	 * if it can fly, a random offset of up to 10 horizontally and 3 vertically raised to flight
	 * altitude. It marches there only if that block is loaded and inside the world border. Any
	 * status other than RUNNING ends the wander.
	 */
	private static boolean tickExploration(Managed state,Mob driver,long now){
		if(state.march==null&&now>=state.nextWander&&canStartTravel(driver)){
			state.nextWander=now+80+driver.m_217043_().m_188503_(81);
			Vec3 target=driver instanceof PathfinderMob pathfinder?LandRandomPos.m_148488_(pathfinder,10,7):null;
			if(target==null&&FlightAltitude.supports(driver)){
				target=driver.m_20182_().m_82520_(driver.m_217043_().m_188503_(21)-10,driver.m_217043_().m_188503_(7)-3,driver.m_217043_().m_188503_(21)-10);
				target=FlightAltitude.target(driver,target);
			}
			if(target!=null&&driver.m_9236_().m_46805_(BlockPos.m_274446_(target))&&driver.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(target)))state.march=NavigationController.begin(driver,target,new NavigationController.Settings(HyrmConfig.COMBAT_SPEED.get(),0.7,20,HyrmConfig.COMBAT_BLOCKED_TIMEOUT.get(),300),now);
		}
		if(state.march==null)return false;
		boolean allowPath=state.march.requestsRepath();
		var result=state.march.tick(now,allowPath);
		if(result!=NavigationController.Status.RUNNING)closeMarch(state);
		return allowPath;
	}
	/**
	 * Non-autonomous carriers and siege passengers accept only targets already in combat range.
	 * Other units need the target within scan range, unless explicit, and either a reason to leave
	 * home or the target within scan range of home.
	 */
	private static boolean withinPursuit(Managed state,LivingEntity target,boolean explicit){
		if((MountService.isArmyCarrier(state.mob)&&!MountService.autonomous(state.mob)||NativeSiegeService.isPassenger(state.mob))&&!CombatReach.inCombatRange(state.mob,target))return false;
		double range=scanRange(state.mob);
		return (explicit||state.mob.m_20280_(target)<=range*range)&&(state.stance==CombatStance.FREE_ROAM||state.orders.peekFirst()!=null||state.reacquireAfterLoss||state.hadCombatTarget||MovementService.isActive(state.mob)||explicit||MountService.isArmyCarrier(state.mob)||MountService.isManagedRider(state.mob)||NativeSiegeService.isPassenger(state.mob)||state.alertPosition!=null||state.home.m_82557_(target.m_20182_())<=range*range);
	}
	/**
	 * Precomputes the withinPursuit rules for a whole scan, so the candidate loop only compares
	 * distances.
	 */
	private static PursuitScan scanPursuit(Managed state,double range){
		var mob=state.mob;boolean restricted=MountService.isArmyCarrier(mob)&&!MountService.autonomous(mob)||NativeSiegeService.isPassenger(mob);
		boolean unleased=state.stance==CombatStance.FREE_ROAM||state.orders.peekFirst()!=null||state.reacquireAfterLoss||state.hadCombatTarget||MovementService.isActive(mob)||MountService.isArmyCarrier(mob)||MountService.isManagedRider(mob)||NativeSiegeService.isPassenger(mob)||state.alertPosition!=null;
		return new PursuitScan(mob,state.home,range*range,restricted,unleased);
	}
	private record PursuitScan(Mob mob,Vec3 home,double rangeSquared,boolean restricted,boolean unleased){
		boolean allows(LivingEntity target){
			return mob.m_20280_(target)<=rangeSquared&&(unleased||home.m_82557_(target.m_20182_())<=rangeSquared)&&(!restricted||CombatReach.inCombatRange(mob,target));
		}
	}
	/**
	 * Finishes the front order: travel and target are cleared, home moves to the current position,
	 * and a reacquire scan is requested straight away. The owner is told the status with request
	 * id -1, and ownerSession is dropped once nothing is queued.
	 */
	private static void complete(Managed state,String status){
		state.commandRetryAt=0;closeMarch(state);closePursuit(state);state.controller.target(null);state.orders.pollFirst();setHome(state.mob,state.mob.m_20182_());state.hadCombatTarget=false;state.reacquireAfterLoss=true;state.nextScan=0;
		if(state.ownerSession!=null)CombatNetwork.sendResponse(state.ownerSession,new CombatResponse(-1,true,status,List.of(new CombatResponse.UnitResult(state.mob.m_20148_(),status))));
		if(state.orders.isEmpty())state.ownerSession=null;
	}

	/**
	 * Resets all order, target, retaliation and alert state, resumes movement, and makes the
	 * current position home; callers that must keep home save and restore it around this call.
	 */
	private static void clearOrders(Managed state){
		state.commandRetryAt=0;state.controller.clearPoint();closeMarch(state);closePursuit(state);state.orders.clear();state.controller.target(null);state.ownerSession=null;state.hadCombatTarget=false;state.reacquireAfterLoss=false;state.nextScan=0;state.provokedTarget=null;state.retaliationScanPending=false;state.alertPosition=null;state.alertReturn=null;state.alertReturning=false;state.alertNoTargetSince=-1;MovementService.combatPaused(state.mob,false);setHome(state.mob,state.mob.m_20182_());
	}

	private static void closeMarch(Managed state){
		if(state.march!=null){state.march.close();state.march=null;}
	}

	/**
	 * Also resets the unreachable-seat timer, so a later pursuit starts its stall count fresh.
	 */
	private static void closePursuit(Managed state){if(state.pursuit!=null){state.pursuit.close();state.pursuit=null;}state.unreachableSeatSince=-1;}
	/**
	 * Lifts the spawn hold and clears managed orders. The native order record is dropped without
	 * stopping native movement.
	 */
	public static void cancelOrders(Mob mob){
		mob.getPersistentData().m_128473_("hyw_recruitment_manager:spawn_hold");
		var army=army(UnitService.requireServer(mob).m_7654_());var state=army.units.get(mob.m_20148_());
		if(state!=null)clearOrders(state);
		army.nativeOrders.remove(mob.m_20148_());
	}
	public static boolean hasNativeOrder(Mob mob){
		return army(UnitService.requireServer(mob).m_7654_()).nativeOrders.containsKey(mob.m_20148_());
	}

	/**
	 * True while the unit has orders, a controller target, or an alert in progress.
	 */
	public static boolean ownsCombatIntent(Mob mob){
		if(!(mob.m_9236_() instanceof ServerLevel level))return false;
		var army=SERVERS.get(level.m_7654_());
		var state=army==null?null:army.units.get(mob.m_20148_());
		return state!=null&&(!state.orders.isEmpty()||state.controller.target()!=null||state.alertPosition!=null||state.alertReturn!=null);
	}

	/**
	 * Ranged or ranged-positioned units use the native approach range. Melee contact is half the
	 * summed widths plus 0.5, so two mobs of width 0.6 are in contact within 1.1 blocks.
	 */
	private static boolean nativeApproachComplete(CombatController.Handle controller,Mob mob,LivingEntity target){
		if(!controller.canStrikeTarget())return false;
		if(controller.isRanged()||RangedPositioning.enabled(mob))return CombatReach.inNativeApproachRange(mob,target);
		double contact=(mob.m_20205_()+target.m_20205_())*0.5+0.5;
		return mob.m_20280_(target)<=contact*contact;
	}
	/**
	 * Reports a stall when the best distance to the target has not improved by more than 0.25
	 * within 80 ticks, or 20 ticks for a flier that has no path and is barely moving. There is an
	 * 80-tick grace period after melee contact with the same target.
	 */
	private static boolean nativeApproachStalled(Managed state,LivingEntity target,long now){
		if(target.m_20148_().equals(state.lastContactTarget)&&now-state.lastContactAt<80)return false;
		double distance=state.mob.m_20270_(target);
		if(!target.m_20148_().equals(state.approachTarget)){
			state.approachTarget=target.m_20148_();state.approachBestDistance=distance;state.approachProgressAt=now;
		}else if(distance<state.approachBestDistance-0.25){
			state.approachBestDistance=distance;state.approachProgressAt=now;
		}
		boolean missingFlightRoute=NativeNavigationCapabilities.flying(state.mob)&&state.mob.m_21573_().m_26571_()&&state.mob.m_20184_().m_82556_()<0.01;
		return now-state.approachProgressAt>=(missingFlightRoute?20:80);
	}
	/**
	 * Records contact with the current target for the stall grace period. A melee attack-mover
	 * unlocks pursuit for its whole formation.
	 */
	public static void meleeContact(Mob mob,LivingEntity victim){
		if(mob.m_9236_() instanceof ServerLevel level){
			var army=SERVERS.get(level.m_7654_());
			var state=army==null?null:army.units.get(mob.m_20148_());
			if(state!=null&&state.controller.target()==victim){state.lastContactTarget=victim.m_20148_();state.lastContactAt=PreviewClock.now(mob);}
			if(state!=null&&activeOrder(state)!=null&&activeOrder(state).action==CombatRequest.Action.ATTACK_MOVE&&!state.controller.isRanged()){
				var formation=MovementService.formationId(mob);
				if(formation!=null)army.pursuitUnlocked.put(formation,true);
			}
		}
	}

	/**
	 * Native commands from elsewhere supersede any native order tracked here.
	 */
	public static void nativeCommand(Entity entity) {
		if (entity instanceof Mob mob) MageSummonFollow.ordered(mob);
		if (entity.m_9236_() instanceof ServerLevel level) army(level.m_7654_()).nativeOrders.remove(entity.m_20148_());
	}

	public static boolean isFighting(Mob mob) {
		if(!(mob.m_9236_() instanceof ServerLevel level))return false;
		var army=SERVERS.get(level.m_7654_());
		var state=army==null?null:army.units.get(mob.m_20148_());
		return state!=null&&state.controller.isFighting();
	}

	/**
	 * Managed units report their controller target. Native units report their HYW target, and
	 * other mobs their own target.
	 */
	public static LivingEntity currentTarget(Mob mob) {
		// A forced target applies unless the unit holds fire or is on an ordinary move.
		if(!mob.m_9236_().f_46443_&&stance(mob)!=CombatStance.CEASE_FIRE&&!ordinaryMovement(mob)){
			var forced=CombatFeaturesRuntime.forcedTarget(mob);
			if(forced!=null)return forced;
		}
		var server=mob.m_20194_();
		var army=server==null?null:SERVERS.get(server);
		var state=army==null?null:army.units.get(mob.m_20148_());
		return state!=null?state.controller.target():mob instanceof BaseCombatEntity nativeUnit?nativeUnit.getHywTarget():mob.m_5448_();
	}

	/**
	 * Combat can continue when the driver's navigation is supported or non-interruptible, or when
	 * the unit drives itself under native AI, its capability is unsupported and m_5803_ is false.
	 */
	private static boolean canMaintainCombat(Managed state,Mob driver){
		var assessment=NavigationController.assess(driver);
		return assessment.supported()||assessment.detail().equals("non_interruptible_movement")||driver==state.mob&&!state.controller.overridesAi()&&assessment.capability()==NavigationController.Capability.UNSUPPORTED&&!driver.m_5803_();
	}

	/**
	 * Travel starts only when no other controller holds the driver, no native action window is
	 * open, and its navigation is supported.
	 */
	private static boolean canStartTravel(Mob driver){return !NavigationController.isControlled(driver)&&!NativeActionWindow.active(driver)&&NavigationController.assess(driver).supported();}

	public static boolean usesOriginalAi(Mob mob) {
		return !NativeTemplateSettings.aiOverride(mob);
	}

	public static boolean shouldOverrideBrain(Mob mob) {
		return !usesOriginalAi(mob) && isFighting(mob);
	}

	/**
	 * Managed-reach units whose template forbids combat movement stay put while their target is
	 * alive.
	 */
	public static boolean locksCombatMovement(Mob mob){
		var target=mob instanceof BaseCombatEntity nativeUnit?nativeUnit.getHywTarget():mob.m_5448_();
		return CombatReach.managed(mob)&&!NativeTemplateSettings.behavior(mob).allowCombatMovement()&&target!=null&&target.m_6084_();
	}

	/** Whether the unit's own travel is locked, e.g. while casting, holding position or in stationary combat. */
	public static boolean locksNaturalTravel(Mob mob){
		if(MageCasting.casting(mob)||SkillRuntime.locksMovement(mob))return true;
		if(MagePreviewService.opponentWalking(mob))return false;
		if(!(mob.m_9236_() instanceof ServerLevel level))return false;
		if(CombatReach.managed(mob)&&MountService.stationaryPassenger(mob))return true;
		if(mob.getPersistentData().m_128471_("hyw_recruitment_manager:spawn_hold"))return true;
		if(NavigationController.isStationaryCombat(mob))return true;
		if(NavigationController.isControlled(mob))return false;
		if(CombatReach.managed(mob)&&MovementService.hasHoldOrder(mob)&&!NativeActionWindow.active(mob))return true;
		if(MountService.isArmyCarrier(mob)&&!MountService.autonomous(mob))return true;
		if(locksCombatMovement(mob))return true;
		var army=SERVERS.get(level.m_7654_());
		var state=army==null?null:army.units.get(mob.m_20148_());
		// A ranged formation member that can strike while its formation is paused stays locked.
		if(state!=null&&MovementService.isCombatPaused(mob)&&MovementService.formationId(mob)!=null&&state.controller.isRanged()&&state.controller.canStrikeTarget())return true;
		// Idle managed units outside FREE_ROAM, with no orders and no target, stay put.
		return state!=null&&state.stance!=CombatStance.FREE_ROAM&&state.orders.isEmpty()&&state.controller.target()==null;
	}

	/**
	 * Updates the managed home, closing any march toward the old one, then persists it and mirrors
	 * it as a block position to native units or support units.
	 */
	public static void setHome(Mob mob, Vec3 home) {
		if (!(mob.m_9236_() instanceof ServerLevel level) || home == null) return;
		var army = SERVERS.get(level.m_7654_());
		var state = army == null ? null : army.units.get(mob.m_20148_());
		if (state != null) {
			closeMarch(state);
			state.home = home;
		}
		var location = new CompoundTag();
		location.m_128347_("x", home.f_82479_);location.m_128347_("y", home.f_82480_);location.m_128347_("z", home.f_82481_);
		mob.getPersistentData().m_128365_(HOME_KEY, location);
		if (mob instanceof BaseCombatEntity nativeUnit) nativeUnit.setCommandHomePosition(BlockPos.m_274446_(home));
		else if (mob instanceof BaseCombatSupport support)
			support.setHomePosition(BlockPos.m_274446_(home));
	}

	/**
	 * Returns true when the hit should be suppressed. Hidden passengers, dig-defense filtering,
	 * carriers on ordinary moves or without mount attacks come first; then stance and combat
	 * rules, which for explicit targets are judged by the explicit-damage rule.
	 */
	public static boolean suppressDamage(Mob mob, LivingEntity target){
		if(MountService.hiddenPassenger(mob))return true;
		if(!(mob.m_9236_() instanceof ServerLevel level))return false;
		if(DigService.active(mob))return DigService.suppressesTarget(mob,target);
		if(MountService.isArmyCarrier(mob)&&ordinaryMovement(mob))return true;
		if(MountService.isArmyCarrier(mob)&&!NativeTemplateSettings.behavior(mob).mountAttacks())return true;
		var army=SERVERS.get(level.m_7654_());
		var state=army==null?null:army.units.get(mob.m_20148_());
		boolean explicit=explicitlyAttacking(mob,target);
		// Managed units hold fire only under CEASE_FIRE with no orders queued.
		if(state!=null)return state.stance==CombatStance.CEASE_FIRE&&state.orders.isEmpty()||(explicit?!CombatRules.explicitDamageAllowed(mob,target):!CombatRules.allowed(mob,target));
		// Unmanaged native units tagged as recruited units hold fire under CEASE_FIRE unless
		// forced onto a target.
		if(mob instanceof BaseCombatEntity nativeUnit&&mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit"))
			return nativeUnit.getAttackStrategy()==AttackStrategy.CEASE_FIRE&&!nativeUnit.isForceAttackTarget()||(explicit?!CombatRules.explicitDamageAllowed(mob,target):!CombatRules.allowed(mob,target));
		return false;
	}

	/**
	 * True for a move that forbids fighting, unless the commanding unit's active order is an
	 * attack-move. Waiting behind combat never counts as ordinary movement.
	 */
	public static boolean ordinaryMovement(Mob mob){
		if(MovementService.waitsBehindCombat(mob))return false;
		if(!MovementService.activeFormationMotion(mob)&&(!MovementService.isActive(mob)||MovementService.canFightDuringOrder(mob,null)))
			return false;
		var army=SERVERS.get(UnitService.requireServer(mob).m_7654_());
		// The order is read from the command unit, so a mount follows its rider's attack-move.
		var commandUnit=MountService.commandUnit(mob);
		var commander=army==null?null:army.units.get(commandUnit.m_20148_());
		var order=commander==null?null:activeOrder(commander);
		return order==null||order.action!=CombatRequest.Action.ATTACK_MOVE;
	}

	/**
	 * Holds when the active managed ATTACK order, the native order, or the native forced target
	 * names this entity.
	 */
	public static boolean explicitlyAttacking(Mob mob,LivingEntity target){
		if(target==null||!(mob.m_9236_() instanceof ServerLevel level))return false;
		var army=SERVERS.get(level.m_7654_());
		var state=army==null?null:army.units.get(mob.m_20148_());
		var order=state==null?null:activeOrder(state);
		if(order!=null&&order.action==CombatRequest.Action.ATTACK&&target.m_20148_().equals(order.target))return true;
		var nativeOrder=army==null?null:army.nativeOrders.get(mob.m_20148_());
		return nativeOrder!=null&&target.m_20148_().equals(nativeOrder.target)||mob instanceof BaseCombatEntity nativeUnit&&(mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")&&nativeUnit.isForceAttackTarget()&&nativeUnit.getHywTarget()==target);
	}

	/**
	 * Measures horizontal distance to the home block's footprint, not its corner. Anchor x=10: a
	 * driver at x=10.5 gives dx 0, at x=12.5 gives 1.5, and at x=8 gives 2; home counts as reached
	 * within 1.5 horizontally and 1 vertically.
	 */
	private static boolean withinHomeTolerance(Mob driver,Vec3 home){
		var anchor=BlockPos.m_274446_(home);double dx=Math.max(anchor.m_123341_()-driver.m_20185_(),Math.max(0,driver.m_20185_()-anchor.m_123341_()-1));
		double dz=Math.max(anchor.m_123343_()-driver.m_20189_(),Math.max(0,driver.m_20189_()-anchor.m_123343_()-1));
		return dx*dx+dz*dz<=1.5*1.5&&Math.abs(driver.m_20186_()-home.f_82480_)<=1;
	}

	/**
	 * Drops managed state and the native order. Native movement is released only when a native
	 * order was tracked.
	 */
	public static void forget(Mob mob){
		NativeSupplyBridge.forget(mob);
		var army=army(UnitService.requireServer(mob).m_7654_());var state=army.units.remove(mob.m_20148_());
		if(state!=null)state.close();
		if(army.nativeOrders.remove(mob.m_20148_())!=null&&mob instanceof BaseCombatEntity nativeUnit)releaseNativeOrder(nativeUnit);
	}
	/**
	 * Clears orders for units owned by the player or commanded through the player's session, and
	 * releases every native order the player issued.
	 */
	public static void cancelOwner(ServerPlayer player){
		var army=army(player.m_284548_().m_7654_());
		army.units.values().stream().filter(state->state.owner.equals(player.m_20148_())||state.ownerSession!=null&&state.ownerSession.m_20148_().equals(player.m_20148_())).forEach(CombatService::clearOrders);
		for(var order:new ArrayList<>(army.nativeOrders.values()))if(order.owner.equals(player.m_20148_()))
		{
			releaseNativeOrder((BaseCombatEntity)order.mob);army.nativeOrders.remove(order.mob.m_20148_());
		}
	}
	/**
	 * Closes every managed state's handles when the server stops; the Army is removed first so
	 * nothing re-reads it.
	 */
	public static void stop(MinecraftServer server){
		NativeSupplyBridge.stop(server);
		var army=SERVERS.remove(server);
		if(army!=null)army.units.values().forEach(Managed::close);
	}
	/**
	 * Reports stance, target and queue length for each selected, owned unit, taken from managed
	 * state or, failing that, from a native unit's own fields.
	 */
	public static List<Status> status(ServerPlayer player){
		var army=army(player.m_284548_().m_7654_());var result=new ArrayList<Status>();
		for(var id:MountService.commandIds(player,SelectionService.snapshot(player).state().selected())){
			var state=army.units.get(id);
			if(state!=null&&owned(state.mob,player.m_20148_()))result.add(new Status(id,state.stance,state.controller.target()==null?null:state.controller.target().m_20148_(),state.orders.size()));
			else if(player.m_284548_().m_8791_(id) instanceof BaseCombatEntity unit&&owned(unit,player.m_20148_()))result.add(new Status(id,CombatStance.fromId(unit.getAttackStrategy().getId()),unit.getHywTarget()==null?null:unit.getHywTarget().m_20148_(),unit.getGoalQueue().size()));
		}
		return List.copyOf(result);
	}
	/**
	 * Resolution errors are treated as not owned, so a bad unit record cannot fail a request.
	 */
	private static boolean owned(Mob mob,UUID owner){
		try{return UnitService.resolve(mob).filter(unit->unit.canControl(owner)).isPresent();}catch(IllegalArgumentException|IllegalStateException invalid){return false;}
	}
	/**
	 * For a mob that is gone or replaced, only its native tasks and command flags are cleared; a
	 * live mob gets a full native movement stop.
	 */
	private static void releaseNativeOrder(BaseCombatEntity unit){
		Mob mob=unit;
		if(!mob.m_6084_()||mob.m_213877_()||!(mob.m_9236_() instanceof ServerLevel level)||level.m_8791_(mob.m_20148_())!=mob)
		{
			PathingTaskManagerRegistry.getInstance().clearTasksForEntities(List.of(unit));
			unit.setHolding(false);unit.setCommandHold(false);
			unit.clearCommandedGoals();unit.clearPatrolPoints();
			return;
		}
		NativeMovementAdapter.stop(List.of(unit));
	}
	/**
	 * Like owned, but also accepts summons hostile through SummonAlignment whose identity names
	 * this owner.
	 */
	private static boolean registered(Mob mob,UUID owner){
		try{return UnitService.resolve(mob).filter(unit->unit.canControl(owner)||unit.identity().ownerId().equals(owner)&&SummonAlignment.hostile(mob)).isPresent();}catch(IllegalArgumentException|IllegalStateException invalid){return false;}
	}
	/**
	 * Positions must be finite, within MOVEMENT_RANGE of the owner, inside build height, loaded,
	 * and within the world border.
	 */
	private static boolean validPosition(ServerPlayer owner,Vec3 target){
		if(target==null||!Double.isFinite(target.f_82479_)||!Double.isFinite(target.f_82480_)||!Double.isFinite(target.f_82481_))return false;
		var level=owner.m_284548_();var pos=BlockPos.m_274446_(target);double range=HyrmConfig.MOVEMENT_RANGE.get();
		return owner.m_20182_().m_82557_(target)<=range*range&&!level.m_151570_(pos)&&level.m_46805_(pos)&&level.m_6857_().m_61937_(pos);
	}
	/**
	 * Fake players pass without a player-list check; real players must be the live instance
	 * registered under their UUID.
	 */
	private static boolean available(ServerPlayer player){return player.m_6084_()&&!player.m_213877_()&&!player.m_5833_()&&(player instanceof FakePlayer||player.f_8924_.m_6846_().m_11259_(player.m_20148_())==player);}
	private static CombatResponse reject(CombatRequest request,String reason){return new CombatResponse(request.requestId(),false,reason,List.of());}
	/**
	 * Every path that creates an Army requires the server thread.
	 */
	private static Army army(MinecraftServer server){HywCompatibility.requireServerThread(server);return SERVERS.computeIfAbsent(server,ignored->new Army());}
	public static CombatScanCandidates.Snapshot scanDiagnostics(MinecraftServer server){return army(server).scanCandidates.snapshot();}
	static void invalidateScanCandidates(ServerLevel level){var army=SERVERS.get(level.m_7654_());if(army!=null)army.scanCandidates.invalidate(level.m_46472_());}
	/**
	 * The next scan comes one template interval later, aligned so that the tick modulo 10 equals a
	 * per-mob offset. Example: 1.5 s gives 30 ticks; now=100 and offset 7 give 130 plus (7-0) mod
	 * 10, which is 137, and 137 mod 10 = 7, spreading units across ten phases.
	 */
	private static long nextNearestScan(Mob mob,long now){
		int interval=(int)Math.ceil(NativeTemplateSettings.behavior(mob).extensions().nearbyTargetIntervalSeconds()*20.0);
		int offset=Math.floorMod(mob.m_20148_().hashCode()*31+mob.m_19879_(),10);
		return now+interval+Math.floorMod(offset-Math.floorMod(now+interval,10),10);
	}
	public record Status(UUID entityId,CombatStance stance,UUID target,int orders){}
	/**
	 * Mutable combat state for one managed mob. Only the tick loop and the order methods above
	 * change it.
	 */
	private static final class Managed{
		AcceptedCommand authority;
		final Mob mob;final UUID owner;final CombatController.Handle controller;
		final Deque<Order> orders=new ArrayDeque<>();CombatStance stance;Vec3 home;ServerPlayer ownerSession;NavigationController.Handle march;NavigationController.Handle pursuit;
		/**
		 * The contact and target-switch timestamps start at -2^62, far in the past, so their
		 * elapsed time is large without overflowing a long.
		 */
		Vec3 alertPosition;Vec3 alertReturn;boolean alertReturning;boolean hadCombatTarget;boolean reacquireAfterLoss;boolean retaliationScanPending;UUID provokedTarget;UUID approachTarget;UUID lastContactTarget;double approachBestDistance;long approachProgressAt;long lastContactAt=-4611686018427387904L;int lastHurt=Integer.MIN_VALUE;long lastTargetSwitch=-4611686018427387904L;UUID supportTarget;long supportReadyAt;long supportCooldown;long alertNoTargetSince=-1;long nextWander;long nextScan;long unreachableSeatSince=-1;long commandRetryAt;
		Managed(Mob mob,UUID owner,CombatStance stance){this.mob=mob;this.owner=owner;this.stance=stance;this.home=mob.m_20182_();controller=CombatController.create(mob);
			// Restores the persisted home only when the tag is a compound and all three
			// coordinates are finite.
			if(mob.getPersistentData().m_128425_(HOME_KEY,10)){var value=mob.getPersistentData().m_128469_(HOME_KEY);var restored=new Vec3(value.m_128459_("x"),value.m_128459_("y"),value.m_128459_("z"));if(Double.isFinite(restored.f_82479_)&&Double.isFinite(restored.f_82480_)&&Double.isFinite(restored.f_82481_))home=restored;}
		}
		void close(){closeMarch(this);closePursuit(this);controller.close();}
	}
	/**
	 * Returns null while movement has not reached the order's sequence, or while a formation
	 * order's destination is not the current march destination.
	 */
	private static Order activeOrder(Managed state){var order=state.orders.peekFirst();if(order==null||order.sequence>MovementService.currentSequence(state.mob))return null;if(order.formation&&!FormationService.isCurrentMarchDestination(state.mob,order.position))return null;return order;}
	/**
	 * Long.MAX_VALUE means no order is waiting, so movement sequences are never held back.
	 */
	public static long currentSequence(Mob mob){var server=UnitService.requireServer(mob).m_7654_();var army=SERVERS.get(server);var state=army==null?null:army.units.get(mob.m_20148_());var order=state==null?null:state.orders.peekFirst();return order==null?Long.MAX_VALUE:order.sequence;}
	/**
	 * Completes a formation order as arrived when the finished frame's destination matches within
	 * 1e-4 blocks (1e-8 squared).
	 */
	public static void formationFrameFinished(Mob mob,Vec3 destination){var army=SERVERS.get(UnitService.requireServer(mob).m_7654_());var state=army==null?null:army.units.get(mob.m_20148_());var order=state==null?null:state.orders.peekFirst();if(order!=null&&order.formation&&order.position.m_82557_(destination)<1.0e-8)complete(state,"arrived");}
	private record Order(CombatRequest.Action action,UUID target,Vec3 position,long sequence,boolean formation){}
	private record NativeOrder(Mob mob,UUID owner,UUID target,ServerPlayer session,AcceptedCommand authority){}
	private static final class Army{
		/**
		 * units keeps insertion order for the round-robin cursor. pursuitUnlocked holds formation
		 * UUIDs weakly, and nativeOrders also keeps insertion order for pruning.
		 */
		final Map<UUID,Managed> units=new LinkedHashMap<>();final Map<UUID,PendingAlert> pendingAlerts=new HashMap<>();final CombatScanCandidates scanCandidates=new CombatScanCandidates();final Map<UUID,Boolean> pursuitUnlocked=new WeakHashMap<>();final Map<UUID,NativeOrder> nativeOrders=new LinkedHashMap<>();int cursor;
	}
}
