/*
 * Runs the projectile side of the configurable combat features for managed mobs. It fires single
 * aimed shots, holds a ring of orbiting projectiles until they are released, bounces projectiles
 * off blocks, steers projectiles back to their shooter, and blocks or reflects incoming enemy
 * projectiles. Per-projectile state lives in persistent-data tags, so it stays with the entity.
 * Two weak-keyed collections are shared: RETURNING holds projectiles that the server tick checks
 * for expiry and return, and ORBITS holds each mob's prepared ring. prepareOrbit must run before
 * releaseOrbit, and calling releaseOrbit without a prepared ring just returns false.
 */
package com.garmera.hywrecruitmentmanager.combat.features;

import com.garmera.hywrecruitmentmanager.abilities.AbilitySafety;
import com.garmera.hywrecruitmentmanager.abilities.HeldItemProjectile;
import com.garmera.hywrecruitmentmanager.abilities.HeldItemProjectiles;
import com.garmera.hywrecruitmentmanager.abilities.ImpactRuntime;
import com.garmera.hywrecruitmentmanager.abilities.IndependentProjectiles;
import com.garmera.hywrecruitmentmanager.abilities.ProjectileAim;
import com.garmera.hywrecruitmentmanager.abilities.SkillNetwork;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.AlliedEffects;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.HeldItemThrowSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mage.PreviewClock;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class FeatureProjectiles {
    /**
     * Remaining bounce budget. It is written once when the projectile joins a level, lowered by
     * one on each bounce in impact, and bounces stop once it is no longer above zero.
     */
    private static final String BOUNCES = "hyw_recruitment_manager:feature_bounces";
    /**
     * Absolute clock tick at which the projectile turns back. The companion key RETURN +
     * ":gravity" stores the m_20068_ flag from the first turn so it can be restored if the feature
     * is later disabled.
     */
    private static final String RETURN = "hyw_recruitment_manager:feature_return";
    /**
     * Absolute tick deadline checked in the tick loop; the check needs expires > 0, so a stored 0
     * means no deadline at all.
     */
    private static final String EXPIRES = "hyw_recruitment_manager:feature_projectile_expires";
    /**
     * Base damage read by defendOne when a reflected projectile is not a held-item throw.
     */
    private static final String ABILITY_DAMAGE = "hyw_recruitment_manager:ability_damage";
    /**
     * Weak keys let the set drop a projectile once nothing else references it; the tick loop also
     * removes entries explicitly.
     */
    private static final Set<Projectile> RETURNING = Collections.newSetFromMap(new WeakHashMap<>());

    private FeatureProjectiles() {
    }

    /**
     * Builds an AbilitySpec.ProjectileRule from a feature rule named "feature_" plus the type
     * name. Projectile types use count(), others use tuning "shots" truncated to int, and range
     * has a floor of 1.0. For example, range 0.4 with shots 2.7 gives range 1.0 and 2 shots.
     */
    public static AbilitySpec.ProjectileRule projectileRule(CombatFeaturesSpec.Rule rule) {
        return new AbilitySpec.ProjectileRule("feature_" + rule.type().name(), rule.projectileId(), true,
                rule.cooldownSeconds(), rule.type().projectile() ? rule.count() : (int)rule.tuning().number("shots"),
                1, Math.max(1.0, rule.range()), rule.tuning().number("speed"), rule.tuning().number("spread"),
                rule.power(), rule.tuning().value("entityData"), rule.tuning().impact(), true);
    }

    /**
     * Returns true only when a projectile was actually spawned; every refusal before the try block
     * creates no entity. While death mode is active, deathEnemy alone decides the target;
     * otherwise the source must be offensive and the target an enemy.
     */
    static boolean fire(Mob source, LivingEntity target, CombatFeaturesSpec.Rule rule, Vec3 origin, Vec3 aim) {
        if (!(source.m_9236_() instanceof ServerLevel level)) return false;
        boolean permitted = CombatFeaturesRuntime.deathActive(source)
                ? CombatFeaturesRuntime.deathEnemy(source, target)
                : AbilitySafety.offensive(source) && AbilitySafety.enemy(source, target);
        // Refuses when this rule type is silenced or the origin block fails either of the level's
        // two position checks.
        if (!permitted || CombatFeaturesRuntime.silenced(source, rule.type())
                || !level.m_46805_(BlockPos.m_274446_(origin))
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(origin)))
            return false;
        // Block colliders between origin and aim block the shot, while fluids are ignored.
        if (level.m_45547_(new ClipContext(origin, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                source)).m_6662_() != HitResult.Type.MISS) return false;
        // Never shoot through a friendly body standing in the line of fire
        for (LivingEntity ally : level.m_45976_(LivingEntity.class,
                new AABB(origin, aim).m_82400_(.3))) {
            // An ally counts only if the origin-to-aim segment clips its box grown by 0.3; the
            // search box is grown by the same 0.3 so such allies are found.
            if (ally != source && ally != target && AbilitySafety.friendly(source, ally)
                    && ally.m_20191_().m_82400_(.3).m_82371_(origin, aim).isPresent()) return false;
        }
        // With held-item throwing enabled the projectile comes from HeldItemProjectiles, so the
        // registry id only matters when it is off.
        HeldItemThrowSpec held = rule.tuning().impact().heldItem();
        ResourceLocation typeId = new ResourceLocation(rule.projectileId());
        // An unknown entity id fails here, before anything is created.
        if (!held.enabled() && !ForgeRegistries.ENTITY_TYPES.containsKey(typeId)) return false;
        try {
            Entity entity = held.enabled()
                    ? HeldItemProjectiles.create(source, held, 0)
                    : ForgeRegistries.ENTITY_TYPES.getValue(typeId).m_20615_(level);
            if (!(entity instanceof Projectile projectile)) return false;
            // Configured entityData applies only to registry projectiles. Identity, position,
            // motion, owner and rider keys are stripped first, and the UUID is saved and reapplied
            // around the load so the data cannot replace it.
            if (!held.enabled() && !rule.tuning().value("entityData").isBlank()) {
                CompoundTag data = TagParser.m_129359_(rule.tuning().value("entityData"));
                for (String key : new String[]{"UUID", "Pos", "Motion", "Owner", "owner", "Passengers"})
                    data.m_128473_(key);
                UUID id = projectile.m_20148_(); projectile.m_20258_(data); projectile.m_20084_(id);
            }
            // Position and owner are set before the collision check so the check uses the spawn
            // spot.
            projectile.m_146884_(origin); projectile.m_5602_(source);
            // If the spawn box is not free the projectile gets m_146870_ and the shot fails.
            if (!level.m_45756_(projectile, projectile.m_20191_())) {
                projectile.m_146870_(); return false;
            }
            Vec3 diff = aim.m_82546_(origin);
            // Held-item throws ask ProjectileAim for a direction that accounts for speed, the
            // throw's gravity and a 0.99 factor; when no direction is returned, the plain
            // normalized offset is used.
            Vec3 velocity = projectile instanceof HeldItemProjectile thrown
                    ? ProjectileAim.direction(diff,
                    rule.tuning().number("speed"), thrown.gravity(), .99).orElseGet(diff::m_82541_)
                    : diff.m_82541_();
            // Held-item throws may substitute their own damage for rule.power() through
            // damageOverride.
            IndependentProjectiles.authorize(projectile, source,
                    projectile instanceof HeldItemProjectile thrown
                            ? thrown.damageOverride(rule.power()) : rule.power());
            // Arrows fired this way cannot be picked up and take rule.power() as their damage
            // value.
            if (projectile instanceof AbstractArrow arrow) {
                arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED; arrow.m_36781_(rule.power());
            }
            // Hurting projectiles also carry a per-axis push of 0.1 times the aim direction, so
            // they keep heading toward the aim point.
            if (projectile instanceof AbstractHurtingProjectile charge) {
                charge.f_36813_ = velocity.f_82479_ * .1;
                charge.f_36814_ = velocity.f_82480_ * .1; charge.f_36815_ = velocity.f_82481_ * .1;
            }
            // The tuning speed and spread go straight into the shot; velocity only supplies the
            // direction.
            projectile.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                    (float)rule.tuning().number("speed"), (float)rule.tuning().number("spread"));
            ImpactRuntime.attach(projectile, rule.tuning().impact());
            // Lifetime in seconds is turned into ticks and added to the level's game time to give
            // the expiry that the tick loop enforces.
            projectile.getPersistentData().m_128356_(EXPIRES, level.m_46467_()
                    + CombatFeaturesSpec.ticks(rule.tuning().number("projectileLifetime")));
            // Only Hand.OFF maps to the off hand; every other value uses the main hand.
            InteractionHand hand = held.hand() == HeldItemThrowSpec.Hand.OFF
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            // The held item is consumed only when held throwing is on and consumeItem is set.
            boolean spawned = IndependentProjectiles.spawn(level, projectile, source, hand,
                    held.enabled() && held.consumeItem());
            // Only spawned projectiles are tracked for expiry, and a firing pose other than "NONE"
            // is animated on the source.
            if (spawned) { RETURNING.add(projectile);
                if (!rule.tuning().impact().firingPose().equals("NONE"))
                    SkillNetwork.animate(source, SkillRuntime.Kind.valueOf(rule.tuning().impact().firingPose()),
                            0.0, .6); }
            return spawned;
        } catch (RuntimeException | LinkageError | CommandSyntaxException ignored) {
            return false;
        }
    }

    /**
     * One orbiting projectile: release is the clock tick at which it may be launched, index is its
     * slot in the ring, and target is the source's current target captured when the ring was
     * prepared.
     */
    private record Orbit(Projectile projectile, CombatFeaturesSpec.Rule rule, long release, int index,
                         UUID target) {}
    /**
     * Holds at most one ring per mob, because prepareOrbit cancels any existing ring before
     * building a new one.
     */
    private static final Map<Mob, List<Orbit>> ORBITS = new WeakHashMap<>();
    /**
     * Marks a projectile as held in orbit and stores its release tick. While the tag is present,
     * impact cancels every hit and defendOne ignores the projectile; releaseOrbit removes it.
     */
    private static final String ORBIT = "hyw_recruitment_manager:feature_orbit";

    /**
     * Creates rule.count() projectiles at the source's m_146892_ point, with zero motion,
     * m_20242_(true) and f_19794_ = true. Each one is spawned and added to the ring. A failing
     * slot is skipped but keeps its index, so spacing still divides by count: with count 4 and
     * slot 2 missing, the others sit at 0, 90 and 270 degrees.
     */
    static void prepareOrbit(Mob source, CombatFeaturesSpec.Rule rule, long release) {
        cancelOrbit(source);
        if (!(source.m_9236_() instanceof ServerLevel level)) return;
        ArrayList<Orbit> orbitals = new ArrayList<>();
        for (int i = 0; i < rule.count(); i++) {
            try {
                HeldItemThrowSpec held = rule.tuning().impact().heldItem();
                // A null type yields no entity, and the instanceof check below then skips the
                // slot.
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                        ResourceLocation.m_135820_(rule.projectileId()));
                Entity entity = held.enabled()
                        ? HeldItemProjectiles.create(source, held, 0)
                        : type == null ? null : type.m_20615_(level);
                if (!(entity instanceof Projectile projectile)) continue;
                if (!held.enabled() && !rule.tuning().value("entityData").isBlank()) {
                    CompoundTag data = TagParser.m_129359_(rule.tuning().value("entityData"));
                    for (String key : new String[]{"UUID", "Pos", "Motion", "Owner", "owner", "Passengers"})
                        data.m_128473_(key);
                    UUID id = projectile.m_20148_();
                    projectile.m_20258_(data); projectile.m_20084_(id);
                }
                projectile.m_5602_(source); projectile.m_20242_(true);
                projectile.f_19794_ = true; projectile.m_146884_(source.m_146892_());
                projectile.m_20256_(Vec3.f_82478_);
                // The release tick is stored on the entity so a copy loaded from disk can still be
                // recognised as an orbiter in joined.
                projectile.getPersistentData().m_128356_(ORBIT, release);
                IndependentProjectiles.authorize(projectile, source,
                        projectile instanceof HeldItemProjectile thrown ? thrown.damageOverride(rule.power())
                                : rule.power());
                ImpactRuntime.attach(projectile, rule.tuning().impact());
                if (projectile instanceof AbstractArrow arrow) {
                    arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED; arrow.m_36781_(rule.power());
                }
                InteractionHand hand = held.hand() == HeldItemThrowSpec.Hand.OFF
                        ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                // Only successfully spawned projectiles join the ring, each tagged with the
                // source's target UUID at this moment, or null.
                if (IndependentProjectiles.spawn(level, projectile, source, hand, held.enabled() && held.consumeItem()))
                    orbitals.add(new Orbit(projectile, rule, release, i,
                            CombatService.currentTarget(source) == null ? null
                                    : CombatService.currentTarget(source).m_20148_()));
            } catch (RuntimeException | LinkageError | CommandSyntaxException ignored) {}
        }
        // An empty ring is not stored, so releaseOrbit on it returns false.
        if (!orbitals.isEmpty()) ORBITS.put(source, orbitals);
    }

    /**
     * Removes the ring up front, so a ring can launch only once. Each live orbiter aims from its
     * own position at the target's m_146892_ point. The same block and friendly-body tests as fire
     * apply, and a blocked orbiter gets m_146870_. Returns true if at least one was launched.
     */
    static boolean releaseOrbit(Mob source, LivingEntity target) {
        List<Orbit> active = ORBITS.remove(source);
        if (active == null) return false;
        boolean launched = false;
        for (Orbit orbit : active) {
            Projectile projectile = orbit.projectile();
            if (projectile.m_213877_()) continue;
            CombatFeaturesSpec.Rule rule = orbit.rule();
            Vec3 from = projectile.m_20182_(), to = target.m_146892_();
            boolean blocked = source.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, source)).m_6662_() != HitResult.Type.MISS
                    || source.m_9236_().m_45976_(LivingEntity.class, new AABB(from, to)
                    .m_82400_(.3)).stream().anyMatch(ally -> ally != source && ally != target
                    && AbilitySafety.friendly(source, ally)
                    && ally.m_20191_().m_82400_(.3).m_82371_(from, to).isPresent());
            if (blocked) { projectile.m_146870_(); continue; }
            // Clearing ORBIT lets impacts and defenders treat it as a normal projectile again; the
            // two flags are set to fixed values rather than restored.
            projectile.getPersistentData().m_128473_(ORBIT);
            projectile.m_20242_(false); projectile.f_19794_ = false;
            // The aim works as in fire, but from the orbiter's current position.
            Vec3 diff = to.m_82546_(from);
            Vec3 velocity = projectile instanceof HeldItemProjectile thrown
                    ? ProjectileAim.direction(diff,
                    rule.tuning().number("speed"), thrown.gravity(), .99).orElseGet(diff::m_82541_)
                    : diff.m_82541_();
            projectile.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                    (float)rule.tuning().number("speed"), (float)rule.tuning().number("spread"));
            if (projectile instanceof AbstractHurtingProjectile charge) {
                charge.f_36813_ = velocity.f_82479_ * .1;
                charge.f_36814_ = velocity.f_82480_ * .1; charge.f_36815_ = velocity.f_82481_ * .1;
            }
            // Expiry here is based on PreviewClock.now, not the level's game time.
            projectile.getPersistentData().m_128356_(EXPIRES, PreviewClock.now(source)
                    + CombatFeaturesSpec.ticks(rule.tuning().number("projectileLifetime")));
            RETURNING.add(projectile); launched = true;
        }
        return launched;
    }

    /**
     * Removing the ring first means later calls find nothing, and each orbiter gets m_146870_.
     */
    static void cancelOrbit(Mob source) {
        List<Orbit> active = ORBITS.remove(source);
        if (active != null) for (Orbit orbit : active) orbit.projectile().m_146870_();
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof Projectile projectile)
                || !(projectile.m_19749_() instanceof Mob source) || !NativeTemplateSettings.managed(source)) return;
        CombatFeaturesSpec settings = NativeTemplateSettings.features(source);
        CompoundTag data = projectile.getPersistentData();
        CombatFeaturesSpec.Rule bounce = settings.rule(CombatFeaturesSpec.Type.BOUNCE);
        if (bounce.enabled() && !data.m_128441_(BOUNCES)) data.m_128405_(BOUNCES, bounce.count());
        CombatFeaturesSpec.Rule returned = settings.rule(CombatFeaturesSpec.Type.RETURN);
        if (returned.enabled() && !data.m_128441_(RETURN))
            data.m_128356_(RETURN, PreviewClock.now(source)
                    + CombatFeaturesSpec.ticks(returned.intervalSeconds()));
        // Any projectile with a return time or deadline is tracked by the tick loop.
        if (data.m_128441_(RETURN) || data.m_128441_(EXPIRES)) RETURNING.add(projectile);
        // The ORBITS ring lives only in memory, so an orbiter loaded from disk has no ring; a
        // deadline one tick away removes it on the next tick.
        if (event.loadedFromDisk() && data.m_128441_(ORBIT)) {
            data.m_128356_(EXPIRES, PreviewClock.now(source) + 1); RETURNING.add(projectile);
        }
    }

    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        if (event.getProjectile().getPersistentData().m_128441_(ORBIT)) {
            event.setCanceled(true);
            return;
        }
        Projectile projectile = event.getProjectile();
        if (!(projectile.m_9236_() instanceof ServerLevel)
                || !(projectile.m_19749_() instanceof Mob source)
                || !NativeTemplateSettings.managed(source) || !AbilitySafety.offensive(source)
                || CombatFeaturesRuntime.silenced(source)) return;
        CompoundTag data = projectile.getPersistentData();
        if (event.getRayTraceResult() instanceof BlockHitResult block && data.m_128451_(BOUNCES) > 0) {
            Vec3 velocity = projectile.m_20184_();
            Direction face = block.m_82434_();
            Vec3 normal = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
            CombatFeaturesSpec.Rule rule = NativeTemplateSettings.features(source)
                    .rule(CombatFeaturesSpec.Type.BOUNCE);
            // When BOUNCE is disabled the impact proceeds and the budget is left untouched.
            if (!rule.enabled()) return;
            String blockId = ForgeRegistries.BLOCKS.getKey(source.m_9236_()
                    .m_8055_(block.m_82425_()).m_60734_()).toString();
            // Blocks not allowed by blockFilter end the bounce, so the impact goes ahead.
            if (!rule.tuning().matches("blockFilter", blockId)) return;
            // Mirror the velocity across the struck face, then scale by the configured retention
            Vec3 reflected = velocity.m_82546_(normal
                    .m_82490_(2 * velocity.m_82526_(normal))).m_82490_(rule.tuning().number("bounceLoss") / 100.0);
            // bounceAim keeps the reflected speed but points the projectile at the current
            // target's m_146892_ point, and only does so when that target passes the enemy check.
            if (rule.tuning().flag("bounceAim")) {
                LivingEntity target = CombatService.currentTarget(source);
                if (AbilitySafety.enemy(source, target))
                    reflected = target.m_146892_().m_82546_(projectile.m_20182_()).m_82541_()
                            .m_82490_(reflected.m_82553_());
            }
            // A squared speed under 0.01 (speed below 0.1) lets the impact happen and does not use
            // up a bounce.
            if (reflected.m_82556_() < .01) return;
            // The projectile is moved 0.15 off the face along the normal so it does not strike the
            // same face again at once.
            projectile.m_146884_(block.m_82450_().m_82549_(normal.m_82490_(.15)));
            projectile.m_20256_(reflected); projectile.f_19812_ = true;
            if (projectile instanceof AbstractHurtingProjectile charge) {
                Vec3 direction = reflected.m_82541_();
                charge.f_36813_ = direction.f_82479_ * .1; charge.f_36814_ = direction.f_82480_ * .1;
                charge.f_36815_ = direction.f_82481_ * .1;
            }
            // The budget only drops on a completed bounce, and canceling the event stops the
            // normal impact.
            data.m_128405_(BOUNCES, data.m_128451_(BOUNCES) - 1);
            FeatureVisuals.activation(source, rule, block.m_82450_());
            event.setCanceled(true);
        }
    }

    /**
     * Records, for each projectile, the UUIDs of defenders that have already rolled against it;
     * weak keys let entries go with the projectile.
     */
    private static final Map<Projectile, Set<UUID>> DEFENSE_ROLLS = new WeakHashMap<>();

    /**
     * Looks at up to 32 projectiles in the source's box grown by areaRadius and stops after
     * rule.count() successes. With count 2 it stops at the second success; with count 0 or 1 it
     * stops at the first. Returns true if any projectile was handled.
     */
    static boolean defend(Mob source, CombatFeaturesSpec.Rule rule) {
        int handled = 0;
        var incoming = source.m_9236_().m_45976_(Projectile.class,
                source.m_20191_().m_82400_(rule.areaRadius())).stream().limit(32).toList();
        for (Projectile projectile : incoming) if (defendOne(source, rule, projectile)
                && ++handled >= rule.count()) break;
        return handled > 0;
    }

    /**
     * The projectile must be live, not an orbiter, allowed by projectileFilter, and owned by a
     * living enemy. It is then either blocked or sent back at its owner, depending on the rule
     * type.
     */
    static boolean defendOne(Mob source, CombatFeaturesSpec.Rule rule, Projectile projectile) {
        if (projectile.m_213877_() || projectile.getPersistentData().m_128441_(ORBIT)
                || !rule.tuning().matches("projectileFilter", ForgeRegistries.ENTITY_TYPES
                .getKey(projectile.m_6095_()).toString())) return false;
        Entity owner = AlliedEffects.owner(projectile);
        if (!(owner instanceof LivingEntity attacker) || !AbilitySafety.enemy(source, attacker)) return false;
        // Each defender gets a single chance roll per projectile
        Set<UUID> rolled = DEFENSE_ROLLS.computeIfAbsent(projectile,
                ignored -> new HashSet<>());
        // The roll is recorded before it is drawn, so a failed roll is never repeated for the same
        // defender. The draw is multiplied by 100 and must be below rule.power(): with power 25, a
        // draw of 0.2 succeeds and 0.3 fails.
        if (!rolled.add(source.m_20148_()) || source.m_217043_().m_188500_() * 100 >= rule.power())
            return false;
        // Blocking either calls m_146870_ or freezes the projectile in place with a deadline 20
        // ticks away, which the tick loop then enforces.
        if (rule.type() == CombatFeaturesSpec.Type.PROJECTILE_BLOCK) {
            if (rule.tuning().flag("destroyProjectile")) projectile.m_146870_();
            else { projectile.m_20256_(Vec3.f_82478_);
                projectile.m_20242_(true); projectile.f_19794_ = true;
                projectile.getPersistentData().m_128356_(EXPIRES, PreviewClock.now(source) + 20);
                RETURNING.add(projectile); }
        } else {
            // Reflection gives ownership to the defender. The base damage comes from the held-item
            // hit damage, else the ABILITY_DAMAGE tag, else the arrow's m_36789_ value, else -1
            // for unknown. The base is then scaled by reflectDamage: an arrow at 2.0 with a
            // multiplier of 1.5 gives 3.0.
            double heldDamage = projectile instanceof HeldItemProjectile held
                    ? held.hitDamage() : -1;
            Vec3 direction = attacker.m_146892_()
                    .m_82546_(projectile.m_20182_()).m_82541_();
            double speed = Math.max(.3, projectile.m_20184_().m_82553_());
            projectile.m_5602_(source);
            double original = heldDamage >= 0 ? heldDamage
                    : projectile.getPersistentData().m_128441_(ABILITY_DAMAGE)
                    ? projectile.getPersistentData().m_128459_(ABILITY_DAMAGE)
                    : projectile instanceof AbstractArrow arrow ? arrow.m_36789_() : -1;
            double multiplier = rule.tuning().number("reflectDamage");
            double configured = original < 0 ? -1 : original * multiplier;
            // Detaching removes the impact behaviour the original shooter attached, so it does not
            // go off on the reflected flight.
            ImpactRuntime.detach(projectile);
            // Held-item throws always pass the scaled damage; other projectiles pass -1 when the
            // multiplier is exactly 1.
            IndependentProjectiles.authorize(projectile, source,
                    heldDamage >= 0 ? configured : multiplier == 1 ? -1 : configured);
            if (projectile instanceof AbstractArrow arrow && configured >= 0) {
                arrow.m_36781_(configured);
                arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            }
            // The projectile is nudged 0.2 toward the attacker and keeps at least 0.3 speed, so a
            // slow or stopped projectile still flies back.
            projectile.m_146884_(projectile.m_20182_().m_82549_(direction.m_82490_(.2)));
            projectile.m_20256_(direction.m_82490_(speed)); projectile.f_19812_ = true;
            if (projectile instanceof AbstractHurtingProjectile charge) {
                charge.f_36813_ = direction.f_82479_ * .1; charge.f_36814_ = direction.f_82480_ * .1; charge.f_36815_ = direction.f_82481_ * .1;
            }
        }
        FeatureVisuals.activation(source, rule, projectile.m_20182_());
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void intercept(ProjectileImpactEvent event) {
        if (event.getProjectile().m_9236_().f_46443_ || event.getProjectile().m_213877_()) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.m_82443_() instanceof Mob defender)) return;
        if (CombatFeaturesRuntime.intercept(defender, event.getProjectile())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (Mob source : new ArrayList<>(ORBITS.keySet())) {
            List<Orbit> orbitals = ORBITS.get(source);
            // A paused mob's ring is left exactly where it is for this tick.
            if (MagePreviewService.paused(source)) continue;
            if (source.m_213877_() || !source.m_6084_() || !AbilitySafety.offensive(source)
                    || !NativeTemplateSettings.features(source).enabled(CombatFeaturesSpec.Type.ORBIT)
                    || CombatFeaturesRuntime.silenced(source, CombatFeaturesSpec.Type.ORBIT)) {
                cancelOrbit(source);
                continue;
            }
            for (Orbit orbit : orbitals) {
                Projectile projectile = orbit.projectile();
                CombatFeaturesSpec.Rule rule = orbit.rule();
                if (projectile.m_213877_()) continue;
                // Spin over time, with each orbiter spaced evenly around the circle
                double angle = PreviewClock.now(source) / 20.0 * rule.tuning().number("orbitSpeed") * 2 * Math.PI
                        + (orbit.index() * 2 * Math.PI / rule.count());
                // The target is looked up by UUID every tick; when it cannot be found, the ring
                // centres on the source instead.
                Entity target = orbit.target() == null ? null
                        : ((ServerLevel)source.m_9236_()).m_8791_(orbit.target());
                Vec3 center = rule.tuning().value("orbitCenter").equals("TARGET")
                        && target != null ? target.m_146892_() : source.m_146892_();
                Vec3 position = center.m_82520_(Math.cos(angle) * rule.tuning().number("orbitRadius"),
                        rule.tuning().number("orbitHeight"), Math.sin(angle) * rule.tuning().number("orbitRadius"));
                // An orbiter still in its ring 20 ticks after its release time, or whose spot
                // fails the m_46805_ check, gets m_146870_.
                if (source.m_9236_().m_46805_(BlockPos.m_274446_(position)) && PreviewClock.now(source)
                        <= orbit.release() + 20) {
                    projectile.m_146884_(position); projectile.m_20256_(Vec3.f_82478_);
                    if (projectile instanceof AbstractHurtingProjectile charge)
                        charge.f_36813_ = charge.f_36814_ = charge.f_36815_ = 0;
                } else projectile.m_146870_();
            }
        }
        // The explicit iterator allows entries to be removed safely during the pass.
        for (Iterator<Projectile> iterator = RETURNING.iterator(); iterator.hasNext(); ) {
            Projectile projectile = iterator.next();
            if (projectile.m_213877_() || !(projectile.m_9236_() instanceof ServerLevel)) { iterator.remove(); continue; }
            CompoundTag data = projectile.getPersistentData();
            long now = PreviewClock.now(projectile), expires = data.m_128454_(EXPIRES);
            // A reached deadline takes priority over returning.
            if (expires > 0 && now >= expires) { projectile.m_146870_(); iterator.remove(); continue; }
            long returnAt = data.m_128454_(RETURN);
            if (returnAt > 0 && now >= returnAt) {
                // Returning requires an owner Mob that is alive, offensive and not silenced;
                // otherwise the projectile gets m_146870_.
                if (!(projectile.m_19749_() instanceof Mob source) || !source.m_6084_()
                        || !AbilitySafety.offensive(source) || CombatFeaturesRuntime.silenced(source)) {
                    projectile.m_146870_(); iterator.remove(); continue;
                }
                Vec3 target = source.m_146892_();
                CombatFeaturesSpec.Rule rule = NativeTemplateSettings.features(source)
                        .rule(CombatFeaturesSpec.Type.RETURN);
                // If RETURN was disabled after the projectile launched, the return is dropped and
                // any saved gravity flag is restored; the projectile stays tracked for its
                // deadline.
                if (!rule.enabled()) {
                    data.m_128473_(RETURN);
                    if (data.m_128441_(RETURN + ":gravity")) {
                        projectile.m_20242_(data.m_128471_(RETURN + ":gravity"));
                        data.m_128473_(RETURN + ":gravity");
                    }
                    continue;
                }
                // Distances are compared as squares, so a returnDistance of 1.5 means caught
                // within 2.25 squared blocks, and the projectile is then removed.
                if (projectile.m_20182_().m_82557_(target)
                        < Math.pow(rule.tuning().number("returnDistance"), 2)) {
                    projectile.m_146870_(); iterator.remove(); continue;
                }
                // Remember the original gravity setting the first time the projectile turns back
                if (!data.m_128441_(RETURN + ":gravity")) {
                    // The activation visual plays only on this first turn.
                    data.m_128379_(RETURN + ":gravity", projectile.m_20068_());
                    FeatureVisuals.activation(source, rule, projectile.m_20182_());
                }
                // While returning, the projectile is re-aimed at the owner's m_146892_ point every
                // tick at returnSpeed, with m_20242_(true) set.
                projectile.m_20242_(true);
                Vec3 velocity = target.m_82546_(projectile.m_20182_()).m_82541_();
                double speed = rule.tuning().number("returnSpeed");
                projectile.m_20256_(velocity.m_82490_(speed)); projectile.f_19812_ = true;
                if (projectile instanceof AbstractHurtingProjectile charge) {
                    charge.f_36813_ = velocity.f_82479_ * .1; charge.f_36814_ = velocity.f_82480_ * .1; charge.f_36815_ = velocity.f_82481_ * .1;
                }
                // A returning projectile with no deadline gets 200 ticks, so it cannot chase its
                // owner forever.
                if (expires == 0) data.m_128356_(EXPIRES, now + 200);
            }
        }
    }

    /**
     * Both static collections would otherwise keep entries from the previous server run.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        RETURNING.clear(); ORBITS.clear(); }
}
