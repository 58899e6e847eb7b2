/*
 * Tracks, per thread, which managed unit or spawn origin is running code, so that mobs and other
 * entities entering a server level during that work take on the unit's owner, faction and parent
 * link. The entry points tick, initialSpawns and the enter/exit callback methods push and pop
 * Frame objects on a thread-local stack. The joined event handler reads the top frame to record
 * children, newborns, native births and intermediaries, and calls inherit. When a frame finishes,
 * finishAndMerge applies native spawn policies and re-runs army inheritance, then either folds the
 * results into an enclosing frame with the same source and engine entity or, if the source was
 * removed or m_21224_, hands its identity to a replacement body through finishPhase.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.NativeSpawnTeams;
import com.garmera.hywrecruitmentmanager.combat.NativeSupplyBridge;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.editor.runtime.SummonAlignment;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mage.MageSummonFollow;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.movement.ManagedNativeTakeoff;
import com.garmera.hywrecruitmentmanager.movement.ManagedRandomTeleport;
import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentityCodec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for this mod id, so the static joined handler receives
 * EntityJoinLevelEvent.
 */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class ManagedSpawnContext {
    /**
     * Persistent-data key holding the UUID of the mob or origin source that produced a child;
     * ownsCompanionRiding and finishArmyInheritance both require it to match the frame's source
     * before acting on a child.
     */
    public static final String PARENT_KEY = "hyw_recruitment_manager:summoned_by";

    /**
     * Per-frame bookkeeping created on first use through Frame.roles(); priorities ranks candidate
     * bodies for finishPhase (lower wins), intermediaries holds non-mob entities born from the
     * source, and nativeBirths holds mobs that spawn policies may still remove when the frame
     * finishes.
     */
    private static final class PhaseRoles {
        String declaredPrimary;
        final Map<Mob, Integer> priorities = new IdentityHashMap<>();
        final List<Entity> intermediaries = new ArrayList<>();
        final List<Mob> nativeBirths = new ArrayList<>();
    }
    /**
     * One stack entry: source is the managed unit or null, engineEntity is the entity whose code
     * is running, callback marks frames pushed by the enter*Callback methods, and victimConversion
     * marks frames that gather newborns around an unmanaged victim.
     */
    private static final class Frame {
        private final Mob source;
        private final Entity engineEntity; private final SpawnDescendants.Origin origin;
        private final boolean callback;
        private final boolean victimConversion;
        private List<Mob> children;
        private Set<Mob> replacementBodies;
        private Set<Mob> newborns;
        private PhaseRoles roles;
        Frame(Mob source,Entity engineEntity,SpawnDescendants.Origin origin,boolean callback) { this(source,engineEntity,origin,callback,false); }
        Frame(Mob source,Entity engineEntity,SpawnDescendants.Origin origin,boolean callback,boolean conversion){ this.source=source; this.engineEntity=engineEntity; this.origin=origin; this.callback=callback; this.victimConversion=conversion; }
        Mob source(){ return source; }
        Entity engineEntity(){ return engineEntity; }
        SpawnDescendants.Origin origin(){ return origin; }
        boolean callback(){ return callback; }
        boolean victimConversion(){ return victimConversion; }
        /**
         * These collections are created lazily, so hasBirthWork reports whether any accessor has
         * been called; merely reading one, as ownsCompanionRiding does, allocates it and makes
         * hasBirthWork true.
         */
        List<Mob> children(){ if(children==null) children=new ArrayList<>(); return children; }
        Set<Mob> replacementBodies(){ if(replacementBodies==null) replacementBodies=Collections.newSetFromMap(new IdentityHashMap<>()); return replacementBodies; }
        Set<Mob> newborns(){ if(newborns==null) newborns=Collections.newSetFromMap(new IdentityHashMap<>()); return newborns; }
        PhaseRoles roles(){ if(roles==null) roles=new PhaseRoles(); return roles; }
        boolean hasBirthWork(){ return roles!=null || children!=null || replacementBodies!=null || newborns!=null; }
    }
    /**
     * FRAMES is a per-thread stack whose head is the innermost frame; INITIAL holds provisional
     * identities for parents inside initialSpawns, which identity() falls back to; OWNER_METHODS
     * caches reflective owner getters per class across threads.
     */
    private static final ThreadLocal<Deque<Frame>> FRAMES=ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Map<Mob,UnitIdentity>> INITIAL=ThreadLocal.withInitial(IdentityHashMap::new);
    private static final Map<Class<?>,List<Method>> OWNER_METHODS=new ConcurrentHashMap<>();

    private ManagedSpawnContext() { }
    /**
     * Returns the source of the innermost frame only, which may be null for origin-only frames
     * even when an outer frame has a source.
     */
    public static Mob current() { Frame frame=FRAMES.get().peek(); return frame == null ? null : frame.source(); }
    /**
     * ArrayDeque iterates from head to tail, so this yields the innermost frame that was not
     * pushed by a callback.
     */
    public static Mob currentTickSource() { for(Frame frame:FRAMES.get()) if(!frame.callback()) return frame.source(); return null; }
    public static Entity currentTickEntity() { for(Frame frame:FRAMES.get()) if(!frame.callback()) return frame.engineEntity(); return null; }
    private static UnitIdentity identity(Mob mob) {
        return UnitService.readIdentity(mob).orElseGet(() -> INITIAL.get().get(mob));
    }

    /**
     * True only when rider and carrier are distinct live mobs in the same server level, both
     * recorded as newborns and children of the top frame, both owned by the source's owner, tagged
     * with the source's UUID, and matched by their roster entries.
     */
    public static boolean ownsCompanionRiding(Entity passenger, Entity vehicle) {
        if (!(passenger instanceof Mob rider)
                || !(vehicle instanceof Mob carrier)
                || !(rider.m_9236_() instanceof ServerLevel level)
                || carrier.m_9236_() != level || rider == carrier) return false;
        // Every frame, level and roster check must pass; any mismatch, including either mob not
        // resolving back to itself through m_8791_, returns false.
        Frame frame = FRAMES.get().peek();
        if (frame == null || frame.source() == null || !frame.newborns().contains(rider) || !frame.newborns().contains(carrier) || !frame.children().contains(rider) || !frame.children().contains(carrier) || !rider.m_6084_() || !carrier.m_6084_() || rider.m_213877_() || carrier.m_213877_() || level.m_8791_(rider.m_20148_()) != rider || level.m_8791_(carrier.m_20148_()) != carrier) return false;
        UnitIdentity sourceIdentity = identity(frame.source());
        if (sourceIdentity == null) return false;
        // Both mobs are checked with the same rules; the first failure returns false.
        for (Mob child : List.of(rider, carrier)) {
            UnitIdentity childIdentity = UnitService.readIdentity(child).orElse(null);
            if (childIdentity == null
                    || !childIdentity.ownerId().equals(sourceIdentity.ownerId())
                    || !child.getPersistentData().m_128403_(PARENT_KEY)
                    || !child.getPersistentData().m_128342_(PARENT_KEY).equals(frame.source().m_20148_())
                    || UnitRoster.get(level.m_7654_()).find(child.m_20148_())
                    .filter(childIdentity::equals).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Same as the overload below, with intermediaries collected into a list the caller never sees.
     */
    public static void initialSpawns(Mob parent, UUID owner, String faction, List<Mob> descendants, Runnable initialize) {
        initialSpawns(parent,owner,faction,descendants,new ArrayList<>(),initialize);
    }
    /**
     * Runs initialize under a non-callback frame whose source is parent, with a provisional
     * GENERIC/NORMAL identity placed in INITIAL so identity() and inherit work before parent has a
     * stored identity.
     */
    public static void initialSpawns(
            Mob parent, UUID owner, String faction, List<Mob> descendants, List<Entity> intermediaries, Runnable initialize
    ) {
        INITIAL.get().put(parent,new UnitIdentity(parent.m_20148_(),owner,faction,UnitCategory.GENERIC,UnitRank.NORMAL));
        Frame frame=new Frame(parent,parent,SpawnDescendants.capture(parent,identity(parent)),false);
        FRAMES.get().push(frame);
        // In the finally block, frames left above this one are popped without being finished and
        // only their children and intermediaries are folded in; then army inheritance runs,
        // results are copied into the caller's lists, and the INITIAL entry is dropped, clearing
        // the thread-local once empty.
        try { NativeSpawnTeams.run(parent,initialize); }
        finally { while(!FRAMES.get().isEmpty()&&FRAMES.get().peek()!=frame) { Frame nested=FRAMES.get().pop(); frame.children().addAll(nested.children()); frame.roles().intermediaries.addAll(nested.roles().intermediaries); } if(!FRAMES.get().isEmpty()) FRAMES.get().pop(); finishArmyInheritance(frame); descendants.addAll(frame.children()); intermediaries.addAll(frame.roles().intermediaries); INITIAL.get().remove(parent); if(INITIAL.get().isEmpty()) INITIAL.remove(); }
    }
    /**
     * Wraps one update of entity in a non-callback frame; an origin is computed and remembered
     * only when entity is not itself a managed mob.
     */
    public static void tick(Entity entity, Runnable action) {
        Mob source=source(entity);
        SpawnDescendants.Origin origin=entity instanceof Mob&&source!=null?null:SpawnDescendants.origin(entity);
        SpawnDescendants.remember(entity,origin); Frame frame=new Frame(source,entity,origin,false); FRAMES.get().push(frame);
        // The finally block clears takeoff and teleport state, finishes any frames left above this
        // one innermost first so each can merge outward, then finishes this frame.
        try { action.run(); }
        finally { ManagedNativeTakeoff.clear(entity); ManagedRandomTeleport.clear(entity); while(!FRAMES.get().isEmpty()&&FRAMES.get().peek()!=frame) finishAndMerge(FRAMES.get().pop()); if(!FRAMES.get().isEmpty()) FRAMES.get().pop(); finishAndMerge(frame); }
    }
    /**
     * Resolves the managed unit acting through entity: the mob itself if identity() finds one, or
     * a projectile's live, unremoved owner carrying the unit tag; null off a ServerLevel.
     */
    private static Mob source(Entity entity) {
        if(entity==null||!(entity.m_9236_() instanceof ServerLevel)) return null;
        if(entity instanceof Mob mob&&identity(mob)!=null) return mob;
        if(entity instanceof Projectile projectile&&projectile.m_19749_() instanceof Mob owner&&owner.m_6084_()&&!owner.m_213877_()&&owner.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) return owner;
        return null;
    }
    /**
     * Pushes a callback frame and returns it as an opaque token for exitNativeCallback.
     */
    public static Object enterNativeCallback(Entity entity) {
        Mob source=source(entity);
        SpawnDescendants.Origin origin=entity instanceof Mob&&source!=null?null:SpawnDescendants.origin(entity);
        Frame outer=FRAMES.get().peek();
        // A callback on the outer frame's own engine entity with no origin of its own reuses the
        // outer origin, and keeps the conversion flag only when it has no source.
        if(origin==null&&outer!=null&&outer.engineEntity()==entity) origin=outer.origin();
        Frame frame=new Frame(source,entity,origin,true,
                source==null&&outer!=null&&outer.engineEntity()==entity&&outer.victimConversion());
        FRAMES.get().push(frame);
        return frame;
    }
    /**
     * Unknown tokens are ignored; otherwise every frame down to and including the token is popped
     * and finished, so callbacks that were never exited are still completed.
     */
    public static void exitNativeCallback(Object token) {
        if(!(token instanceof Frame frame)||!FRAMES.get().contains(frame)) return;
        while(!FRAMES.get().isEmpty()) { Frame completed=FRAMES.get().pop(); finishAndMerge(completed); if(completed==frame) return; }
    }
    /**
     * Returns null without pushing when origin is null or the level is not a server level; passing
     * that null to exitNativeCallback does nothing.
     */
    public static Object enterEffectCallback(Entity victim, SpawnDescendants.Origin origin) {
        if(origin==null||!(victim.m_9236_() instanceof ServerLevel)) return null;
        // A victim mob with no stored identity makes this a conversion frame, so its newborns are
        // gathered for VictimConversions.
        boolean conversion=victim instanceof Mob mob&&UnitService.readIdentity(mob).isEmpty();
        Frame frame=new Frame(null,victim,origin,true,conversion);
        FRAMES.get().push(frame);
        return frame;
    }

    /**
     * Origin comes from damage.m_7639_, falling back to m_7640_; only an unmanaged mob victim with
     * an origin gets a conversion frame, and every other case gets an ordinary callback frame.
     */
    public static void enterDamageCallback(LivingEntity victim, DamageSource damage) {
        if(!(victim.m_9236_() instanceof ServerLevel)) { enterCallback(victim); return; }
        SpawnDescendants.Origin origin=SpawnDescendants.origin(damage.m_7639_());
        if(origin==null) origin=SpawnDescendants.origin(damage.m_7640_());
        if(victim instanceof Mob mob
                &&UnitService.readIdentity(mob).isEmpty()
                &&origin!=null) {
            VictimConversions.remember(mob,origin);
            FRAMES.get().push(new Frame(null,victim,origin,true,true));
        } else enterCallback(victim);
    }
    public static void enterCallback(Entity entity) { enterNativeCallback(entity); }
    /**
     * primaryClass is a class name used when the source is discarded: children of that class get
     * priority 0, others 3, and an empty string gives every child 2.
     */
    public static void enterPhaseCallback(Entity entity,String primaryClass) { Frame frame=(Frame)enterNativeCallback(entity); frame.roles().declaredPrimary=primaryClass; }
    /**
     * Pops only a callback frame, so a stray call cannot remove a tick or initialSpawns frame.
     */
    public static void exitCallback() { if(!FRAMES.get().isEmpty()&&FRAMES.get().peek().callback()) { Frame frame=FRAMES.get().pop(); finishAndMerge(frame); } }
    private static void finishAndMerge(Frame frame) {
        if(!frame.hasBirthWork()) return;
        // A frame merges when the new top has the same source and engine entity; policy removal is
        // then left to that outer frame.
        boolean merges=!FRAMES.get().isEmpty()&&FRAMES.get().peek().source()==frame.source()&&FRAMES.get().peek().engineEntity()==frame.engineEntity();
        Mob creator=frame.source()!=null?frame.source():frame.engineEntity() instanceof Mob mob?mob:null;
        // With a creator and an unconfigured origin, each native birth not yet removed that
        // NativeSpawnPolicies.block rejects for the creator is removed.
        if(!merges&&!SpawnDescendants.configured(frame.origin())&&creator!=null) for(Mob child:frame.roles().nativeBirths) if(!child.m_213877_()&&NativeSpawnPolicies.block(creator,child,false)) NativeSpawnPolicies.remove(child);
        // Without a creator, the origin-level policy decides, removing every native birth that is
        // not already removed.
        if(!merges&&creator==null&&NativeSpawnPolicies.block(frame.origin())) for(Mob child:frame.roles().nativeBirths) if(!child.m_213877_()) NativeSpawnPolicies.remove(child);
        finishArmyInheritance(frame);
        // When the discarded source was running its own code under a phase callback, every child
        // becomes a replacement body; e.g. declaredPrimary "a.B" with children of class a.B and
        // a.C gives priorities 0 and 3.
        if(frame.source()!=null&&frame.engineEntity()==frame.source()&&frame.roles().declaredPrimary!=null&&frame.source().m_213877_()&&frame.source().m_146911_()==Entity.RemovalReason.DISCARDED) for(Mob child:frame.children()) { frame.replacementBodies().add(child); frame.roles().priorities.put(child,frame.roles().declaredPrimary.isEmpty()?2:(child.getClass().getName().equals(frame.roles().declaredPrimary)?0:3)); }
        // Merging copies every collection into the outer frame; otherwise a removed or m_21224_
        // source triggers finishPhase.
        if(!FRAMES.get().isEmpty()&&FRAMES.get().peek().source()==frame.source()&&FRAMES.get().peek().engineEntity()==frame.engineEntity()) { FRAMES.get().peek().children().addAll(frame.children()); FRAMES.get().peek().replacementBodies().addAll(frame.replacementBodies()); FRAMES.get().peek().newborns().addAll(frame.newborns()); FRAMES.get().peek().roles().priorities.putAll(frame.roles().priorities); FRAMES.get().peek().roles().intermediaries.addAll(frame.roles().intermediaries); FRAMES.get().peek().roles().nativeBirths.addAll(frame.roles().nativeBirths); }
        else if(frame.source()!=null&&(frame.source().m_213877_()||frame.source().m_21224_())) finishPhase(frame);
    }
    // True when the nearest Mob subclass on the call stack is the parent's own class (or no Mob code is on the stack).
    private static boolean directCallback(Mob parent) {
        // Walks at most 80 stack frames; if no Mob subclass frame appears within them, the result
        // is true as well.
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.limit(80)
                        .filter(f -> Mob.class.isAssignableFrom(f.getDeclaringClass())
                                && f.getDeclaringClass()!=Mob.class)
                        .findFirst().map(f -> f.getDeclaringClass().isInstance(parent))
                        .orElse(true));
    }
    /**
     * Lowest priority lets this handler see cancellations made by other handlers through
     * isCanceled; entities loaded from disk and client levels are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if(event.loadedFromDisk()||!(event.getLevel() instanceof ServerLevel)) return;
        Entity born=event.getEntity();
        Frame frame=FRAMES.get().peek();
        // Mobs born while a mage preview dummy is the engine entity are cancelled unless native
        // spawn policies are configured.
        if(frame!=null&&born instanceof Mob&&!NativeSpawnPolicies.configured()&&MagePreviewService.isDummy(frame.engineEntity())) { event.setCanceled(true); return; }
        // Conversion frames only collect uncancelled, unowned, untagged mobs as newborns and skip
        // every other step.
        if(frame!=null&&frame.victimConversion()) {
            if(born instanceof Mob child&&!event.isCanceled()
                    &&owner(child)==null
                    &&!child.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) frame.newborns().add(child);
            return;
        }
        SpawnDescendants.Origin origin=SpawnDescendants.origin(born);
        // Automatic spell effects only get an origin remembered, from the frame if they have none,
        // and never an identity.
        if(born instanceof Mob effect&&NativeSpellComponents.automaticEffect(effect)) {
            if(origin==null&&frame!=null) origin=frameOrigin(frame);
            if(!event.isCanceled()) SpawnDescendants.remember(effect,origin);
            return;
        }
        if(born instanceof Mob child) {
            // Already-managed mobs are left alone, and configured native spawn policies bypass all
            // frame-based inheritance here.
            if(child.getPersistentData().m_128441_("hyw_recruitment_manager:unit")||NativeSpawnPolicies.configured()) return;
            Mob creator=frame==null?null:frame.source()!=null?frame.source():frame.engineEntity() instanceof Mob mob?mob:null;
            // Only births from the creator's own class code, outside spell callbacks and with an
            // unconfigured origin, are policed.
            if(creator!=null && !NativeSpawnPolicies.configured()&&!SpawnDescendants.configured(frame.origin())
                    && !MageCasting.spellCallback(creator)
                    && directCallback(creator)) {
                // During initialSpawns a blocked birth is cancelled at once; otherwise it is
                // recorded as a native birth and decided when the frame finishes.
                boolean initial=INITIAL.get().containsKey(creator);
                if(initial&&NativeSpawnPolicies.block(creator,child,true)) { event.setCanceled(true); return; }
                if(!initial) frame.roles().nativeBirths.add(child);
            }
            // Creatorless frames that carry an origin also record the birth for the origin-level
            // policy.
            if(creator==null&&frame!=null&&frame.origin()!=null&&!NativeSpawnPolicies.configured()&&!SpawnDescendants.configured(frame.origin())) frame.roles().nativeBirths.add(child);
            // An explicit owner wins; otherwise the current frame's source is used only when its
            // own code is on the stack.
            Mob parent=owner(child); if(parent==null) { parent=current(); if(parent!=null&&!directCallback(parent)) parent=null; }
            if(parent!=null&&parent!=child&&parent.m_9236_()==child.m_9236_()) {
                // Cancelled joins are never counted as newborns; inherit adds the child to the
                // frame's children as well.
                if(!event.isCanceled()&&frame!=null&&frame.source()==parent) frame.newborns().add(child);
                inherit(parent,child);
            }
            else { if(origin==null&&frame!=null&&(frame.source()==null||directCallback(frame.source()))) origin=frameOrigin(frame); if(origin!=null) inherit(origin,child); }
            return;
        }
        // Non-mob entities prefer a configured frame origin, then any frame origin, under the same
        // stack check.
        if(frame!=null&&SpawnDescendants.configured(frame.origin())&&(frame.source()==null||directCallback(frame.source()))) origin=frame.origin();
        if(origin==null&&frame!=null&&(frame.source()==null||directCallback(frame.source()))) origin=frameOrigin(frame);
        // An entity whose origin names the frame source's own UUID is recorded as an intermediary
        // of that frame.
        if(!event.isCanceled()) { SpawnDescendants.remember(born,origin); if(origin!=null&&frame!=null&&frame.source()!=null&&frame.source().m_20148_().equals(origin.source())) frame.roles().intermediaries.add(born); }
    }
    /**
     * Uses the frame's origin, else captures a fresh one from its source; null when the frame has
     * neither.
     */
    private static SpawnDescendants.Origin frameOrigin(Frame frame) {
        return frame.origin()!=null?frame.origin():frame.source()==null?null:SpawnDescendants.capture(frame.source(),identity(frame.source()));
    }
    /**
     * Later pass for mobs that joined without a frame: effects only release their old claim, and
     * mobs already tagged or whose f_19797_ exceeds 20 are skipped.
     */
    public static void resolveOwner(Mob child) {
        if(NativeSpellComponents.automaticEffect(child)) { NativeSpellComponents.releaseOldClaim(child); return; }
        if(child.f_19797_>20||child.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) return;
        Mob parent=owner(child);
        if(parent!=null) {
            if(NativeSpawnPolicies.block(parent,child,false)) NativeSpawnPolicies.remove(child);
            else inherit(parent,child);
        }
        else {
            SpawnDescendants.Origin origin=SpawnDescendants.origin(child);
            if(origin!=null) {
                if(NativeSpawnPolicies.block(origin)) NativeSpawnPolicies.remove(child);
                else inherit(origin,child);
            }
        }
    }
    /**
     * Tries the Vex m_19749_ owner, then OwnableEntity's m_269323_, then public no-argument
     * getSummoner, getTrueOwner and getOwner returning Entity types, in that order; the first that
     * source() maps to a managed mob wins.
     */
    private static Mob owner(Mob child) {
        if(child instanceof Vex vex&&vex.m_19749_()!=null) { Mob parent=source(vex.m_19749_()); if(parent!=null) return parent; }
        if(child instanceof OwnableEntity ownable&&ownable.m_269323_()!=null) { Mob parent=source(ownable.m_269323_()); if(parent!=null) return parent; }
        // Lookups are cached per class, including classes with none; reflective and runtime
        // failures just move on to the next getter.
        for(Method method:OWNER_METHODS.computeIfAbsent(child.getClass(),type->{ List<Method> methods=new ArrayList<>(); for(String name:new String[]{"getSummoner","getTrueOwner","getOwner"}) try { Method m=type.getMethod(name); if(Entity.class.isAssignableFrom(m.getReturnType())) methods.add(m); } catch(NoSuchMethodException ignored) { } return List.copyOf(methods); })) try { Object value=method.invoke(child); if(value instanceof Entity entity&&entity!=child) { Mob parent=source(entity); if(parent!=null) return parent; } } catch(ReflectiveOperationException|RuntimeException ignored) { }
        return null;
    }
    /**
     * Gives child a NORMAL identity with its own UUID and the parent's owner and faction, ranged
     * when it is a RangedAttackMob and melee otherwise.
     */
    public static void inherit(Mob parent, Mob child) {
        if(NativeSpellComponents.automaticEffect(child)) return;
        // Skips effects, other levels, self-inheritance and already-tagged children, so repeated
        // calls do not overwrite an identity.
        if(!(child.m_9236_() instanceof ServerLevel level)||parent.m_9236_()!=child.m_9236_()||child==parent||child.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) return;
        if(MountService.nativeVehicleCompanion(parent,child)) return;
        UnitIdentity identity=identity(parent);
        if(identity==null) return;
        UnitCategory category=child instanceof RangedAttackMob ? UnitCategory.RANGED_INFANTRY:UnitCategory.MELEE_INFANTRY;
        UnitIdentity inherited=new UnitIdentity(child.m_20148_(),identity.ownerId(),identity.factionId(),category,UnitRank.NORMAL);
        NativeTemplateSettings.naturalHelperDefaults(child);
        SummonedPersistence.inheritBirthPermission(parent,child);
        SpawnDescendants.inheritLifetime(parent.getPersistentData(),child);
        // The encoded identity and the parent UUID written here are the marks that
        // ownsCompanionRiding and finishArmyInheritance later verify.
        child.getPersistentData().m_128365_("hyw_recruitment_manager:unit",UnitIdentityCodec.encode(inherited));
        child.getPersistentData().m_128362_(PARENT_KEY,parent.m_20148_());
        String generation="hyw_recruitment_manager:ability_summon_generation";
        // The summon generation is copied unchanged from parent to child.
        if(parent.getPersistentData().m_128441_(generation)) child.getPersistentData().m_128405_(generation,parent.getPersistentData().m_128451_(generation));
        SummonedPersistence.markHelper(child); child.m_20340_(false);
        SummonAlignment.inherit(parent,child,identity.ownerId()); UnitRoster.get(level.m_7654_()).restore(inherited); NaturalArmy.inherit(parent,child,false);
        NativeSupplyBridge.inheritRequirement(parent,child);
        // Combat management and scale publishing happen only once the level resolves the child's
        // UUID to this very object.
        if(level.m_8791_(child.m_20148_())==child) { CombatService.manage(child); ScaleRuntime.publish(child); }
        // Children of a parent that is already removed become replacement bodies for finishPhase.
        Frame frame=FRAMES.get().peek(); if(frame!=null&&frame.source()==parent) { frame.children().add(child); if(parent.m_213877_()) frame.replacementBodies().add(child); }
        bindExistingPair(child);
        MageSummonFollow.born(parent,child);
    }
    /**
     * Same tagging from a captured origin; a child whose UUID equals the origin source is skipped,
     * and the parent link is the origin's source UUID.
     */
    static void inherit(SpawnDescendants.Origin origin, Mob child) {
        if(NativeSpellComponents.automaticEffect(child)) return;
        if(!(child.m_9236_() instanceof ServerLevel level)||child.getPersistentData().m_128441_(
                "hyw_recruitment_manager:unit")||child.m_20148_().equals(origin.source())) return;
        UnitCategory category=child instanceof RangedAttackMob?UnitCategory.RANGED_INFANTRY:UnitCategory.MELEE_INFANTRY;
        UnitIdentity inherited=new UnitIdentity(child.m_20148_(),origin.identity().ownerId(),
                origin.identity().factionId(),category,UnitRank.NORMAL);
        SpawnDescendants.applyPolicy(origin,child);
        child.getPersistentData().m_128365_("hyw_recruitment_manager:unit",UnitIdentityCodec.encode(inherited));
        child.getPersistentData().m_128362_(PARENT_KEY,origin.source());
        SummonedPersistence.markHelper(child); child.m_20340_(false);
        UnitRoster.get(level.m_7654_()).restore(inherited);
        Frame frame=FRAMES.get().peek();
        // The child is recorded only in a frame whose origin shares the same source UUID.
        if(frame!=null&&frame.origin()!=null&&frame.origin().source().equals(origin.source()))
            frame.children().add(child);
        if(level.m_8791_(child.m_20148_())==child) { CombatService.manage(child); ScaleRuntime.publish(child); }
        bindExistingPair(child);
        // The follow hook runs only while the origin source still resolves to a mob in this level.
        if(level.m_8791_(origin.source()) instanceof Mob parent) MageSummonFollow.born(parent,child);
    }
    /**
     * Runs when a frame ends, so children receive the source's alignment, supply requirement and
     * lifetime as they stand at that point.
     */
    private static void finishArmyInheritance(Frame frame) {
        // For a dead or removed victim, the first newborn other than the victim whose m_82557_
        // from the victim's m_20182_ is at most 1 is claimed as its converted body.
        if(frame.victimConversion()) {
            if(frame.engineEntity() instanceof Mob victim
                    &&(victim.m_21224_()||victim.m_213877_())) frame.newborns().stream()
                    .filter(child->child.m_20182_().m_82557_(victim.m_20182_())<=1)
                    .filter(child->!child.m_20148_().equals(victim.m_20148_()))
                    .findFirst()
                    .ifPresent(child->VictimConversions.claim(victim,child,frame.origin()));
            return;
        }
        if(frame.children().isEmpty()) return;
        // Source-less frames only reapply the origin's policy to live children tagged with that
        // origin's source.
        if(frame.source()==null) {
            if(frame.origin()!=null) for(Mob child:frame.children())
                if(child.m_6084_()&&!child.m_213877_()
                        &&child.getPersistentData().m_128403_(PARENT_KEY)
                        &&child.getPersistentData().m_128342_(PARENT_KEY).equals(frame.origin().source()))
                    SpawnDescendants.applyPolicy(frame.origin(),child);
            return;
        }
        UnitIdentity parentIdentity=identity(frame.source()); if(parentIdentity==null) return;
        // A child counts only if it is alive, not removed, has the parent's owner and is tagged
        // with the parent's UUID.
        for(Mob child:frame.children()) {
            Optional<UnitIdentity> childIdentity=UnitService.readIdentity(child);
            if(child.m_6084_()&&!child.m_213877_()
                    &&!childIdentity.isEmpty()
                    &&childIdentity.get().ownerId().equals(parentIdentity.ownerId())
                    &&child.getPersistentData().m_128403_(PARENT_KEY)
                    &&child.getPersistentData().m_128342_(PARENT_KEY).equals(frame.source().m_20148_())) {
                SummonAlignment.inherit(frame.source(),child,parentIdentity.ownerId());
                NativeSupplyBridge.inheritRequirement(frame.source(),child);
                SpawnDescendants.inheritLifetime(frame.source().getPersistentData(),child);
            }
        }
    }
    // Hands a discarded unit's identity over to the body that replaced it (e.g. a boss changing phase).
    private static void finishPhase(Frame frame) {
        // Only a source that was running its own code and was removed as DISCARDED is handed over.
        Mob parent=frame.source(); if(frame.engineEntity()!=parent||!parent.m_213877_()||parent.m_146911_()!=Entity.RemovalReason.DISCARDED) return;
        UnitIdentity identity=UnitService.readIdentity(parent).orElse(null); if(identity==null||frame.children().isEmpty()) return;
        // Replacement bodies are preferred; otherwise, with more than one live child, a single
        // boss-bar holder is chosen, and if there is none the live children must share one
        // m_20201_ value or the hand-over stops.
        Collection<Mob> candidates=frame.replacementBodies().isEmpty()?frame.children():frame.replacementBodies();
        if(frame.replacementBodies().isEmpty()) {
            List<Mob> alive=frame.children().stream().filter(m->m.m_6084_()&&!m.m_213877_()).toList();
            if(alive.size()>1) {
                List<Mob> bosses=alive.stream().filter(m->!UnitBossBars.allNativeBars(m).isEmpty()).toList();
                if(bosses.size()==1) candidates=bosses;
                else if(alive.stream().map(Entity::m_20201_).distinct().count()!=1) return;
            }
        }
        // Lowest priority wins, then earliest in children; unranked children score 0 for m_20159_,
        // 3 for m_20160_, 0 for matching the parent's m_6095_, 1 for boss bars, else 2. E.g. an
        // m_20160_ child (3) loses to a later same-m_6095_ child (0).
        Mob primary=candidates.stream().filter(m->m.m_6084_()&&!m.m_213877_()).min(Comparator
                .comparingInt((Mob child)->frame.roles().priorities.getOrDefault(child,child.m_20159_()?0:child.m_20160_()?3:child.m_6095_()==parent.m_6095_()?0:!UnitBossBars.allNativeBars(child).isEmpty()?1:2))
                .thenComparingInt(frame.children()::indexOf)).orElse(null); if(primary==null) return;
        // Attributes, boss bars and scale go to the primary, to children sharing its m_20201_, and
        // to every replacement body.
        for(Mob successor:frame.children()) if(successor.m_6084_()&&!successor.m_213877_()&&(successor==primary||successor.m_20201_()==primary.m_20201_()||frame.replacementBodies().contains(successor))) { PhaseAttributeTransfer.transfer(parent,successor); UnitBossBars.prepare(successor); ScaleRuntime.publish(successor); }
        // The new identity keeps the parent's owner, faction, category and rank under the
        // primary's UUID.
        UnitIdentity next=new UnitIdentity(primary.m_20148_(),identity.ownerId(),identity.factionId(),identity.category(),identity.rank());
        primary.getPersistentData().m_128365_("hyw_recruitment_manager:unit",UnitIdentityCodec.encode(next)); MageSummonFollow.ordered(primary); SummonedPersistence.inheritPhase(parent,primary);
        // Removing both UUIDs before restore leaves exactly one roster entry, under the primary.
        UnitRoster roster=UnitRoster.get(((ServerLevel)parent.m_9236_()).m_7654_()); roster.remove(parent.m_20148_()); roster.remove(primary.m_20148_()); roster.restore(next); NaturalArmy.inherit(parent,primary,true);
        // The name is copied only when the parent reports m_8077_; every child's pairing is
        // rebound afterwards.
        if(parent.m_8077_()) primary.m_6593_(parent.m_7770_()); primary.m_20340_(parent.m_20151_()); ScaleRuntime.publish(primary); frame.children().forEach(ManagedSpawnContext::bindExistingPair);
    }
    public static void bindExistingPair(Mob child) {
        // Native horse pairs are left to MountService.
        if(child.m_20202_() instanceof Mob nativeCarrier
                &&MountService.nativeHorseCarrier(nativeCarrier)
                &&MountService.nativeHorsePair(child)) return;
        // Both rider and carrier must be tagged, resolve to themselves in the level, and the rider
        // must not already be a managed rider.
        if(!(child.m_20202_() instanceof Mob carrier) || !child.getPersistentData().m_128441_("hyw_recruitment_manager:unit") || !carrier.getPersistentData().m_128441_("hyw_recruitment_manager:unit") || !(child.m_9236_() instanceof ServerLevel level) || level.m_8791_(child.m_20148_())!=child || level.m_8791_(carrier.m_20148_())!=carrier || MountService.isManagedRider(child)) return;
        UUID riderOwner=UnitService.readIdentity(child).orElseThrow().ownerId();
        // The pair is adopted with an automatic seat only when rider and carrier share an owner.
        if(UnitService.readIdentity(carrier).orElseThrow().ownerId().equals(riderOwner)) MountService.adoptExistingPair(child,carrier,SeatSpec.AUTO);
    }
}
