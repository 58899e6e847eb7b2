/*
 * Spawns projectiles for mob abilities and tags them in persistent data with a marker, the
 * crediting actor's UUID and an optional damage value. fire, salvo, fireFrom, impactSecondary,
 * preview and previewBlock all end in the eight-argument launch. That launch checks the target and
 * line of sight, builds the entity from a registry id or as a held-item projectile, aims it,
 * authorises it and hands it to spawn. inherit passes an existing grant on to non-living children
 * of a marked parent, and ownerChanged strips the grant once ownership resolves to a different
 * actor. spawn can consume one held item and puts the hand back if the level refuses the entity.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.garmera.hywrecruitmentmanager.combat.AlliedEffects;
import com.garmera.hywrecruitmentmanager.combat.loadout.ManagedLoadouts;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.HeldItemThrowSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedEquipment;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeEquipmentSlots;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.entity.entities.DualFormArcherEntity;

/** Authorisation and spawning for independent projectiles. */
public final class IndependentProjectiles {
    public static final String DAMAGE = "hyw_recruitment_manager:ability_damage";
    public static final String MARKER = "hyw_recruitment_manager:independent_ability";
    /**
     * Holds the UUID of the mob credited with the shot; inherit and ownerChanged compare owners
     * against this value rather than against the projectile's current owner.
     */
    private static final String ACTOR = "hyw_recruitment_manager:independent_actor";
    private IndependentProjectiles() {}
    /**
     * Clears the neutral source/target keys and any earlier damage first, so a re-authorised shot
     * carries nothing stale. Damage is written only when finite and non-negative, so passing -1 or
     * NaN leaves the shot with no damage key.
     */
    public static void authorize(Projectile shot, Mob source, double damage) {
        CompoundTag tag = shot.getPersistentData();
        tag.m_128379_(MARKER, true); tag.m_128362_(ACTOR, source.m_20148_());
        tag.m_128473_("hyw_recruitment_manager:impact_neutral_source");
        tag.m_128473_("hyw_recruitment_manager:impact_neutral_target");
        tag.m_128473_(DAMAGE);
        if (Double.isFinite(damage) && damage >= 0D) tag.m_128347_(DAMAGE, damage);
    }

    /** Extends authorisation to a child entity from its explicit parent or the entity ticking now. */
    public static void inherit(Entity child, Entity explicitParent) {
        // Only non-living entities on a server level can inherit, and an explicit parent in a
        // different level rejects the child outright.
        if (!(child.m_9236_() instanceof ServerLevel) || child instanceof LivingEntity || child == explicitParent
                || explicitParent != null && explicitParent.m_9236_() != child.m_9236_()) return;
        // An explicit parent counts only if it is itself marked; otherwise the entity
        // ManagedSpawnContext reports as ticking now is tried, which covers children spawned
        // without a parent reference.
        Entity parent = independentParent(explicitParent) ? explicitParent : ManagedSpawnContext.currentTickEntity();
        if (!independentParent(parent) || parent == child || parent.m_9236_() != child.m_9236_()) return;
        Entity parentActor = AlliedEffects.owner(parent);
        if (parentActor == null || parentActor.m_9236_() != child.m_9236_()) return;
        CompoundTag parentTag = parent.getPersistentData();
        UUID actorId = parentActor.m_20148_();
        // If the parent resolves as its own owner, its recorded actor id replaces its own UUID. If
        // another entity owns it, that owner must still be the recorded actor, or the grant is not
        // passed on.
        if (parentTag.m_128403_(ACTOR)) {
            if (parentActor == parent) actorId = parentTag.m_128342_(ACTOR);
            else if (!actorId.equals(parentTag.m_128342_(ACTOR))) return;
        }
        Entity childActor = AlliedEffects.owner(child);
        boolean parentIsDirect = explicitParent == parent;
        // The child must be owned by itself, by the parent's actor, or by an entity with the
        // actor's UUID. A self-owned child is accepted only when its parent was given explicitly,
        // not when it was found through the tick context.
        if (childActor == null || !(childActor == child || childActor == parentActor
                || childActor.m_20148_().equals(actorId))
                || !parentIsDirect && childActor == child) return;
        // An explicit parent that was not marked was passed over in favour of the ticking entity,
        // so its owner must still match the actor before the child is granted.
        if (explicitParent != null && !parentIsDirect) {
            Entity explicitActor = AlliedEffects.owner(explicitParent);
            if (explicitActor == null
                    || explicitActor != parentActor && !explicitActor.m_20148_().equals(actorId)) return;
        }
        CompoundTag childTag = child.getPersistentData();
        // The first grant wins: an already marked child keeps its actor and damage.
        if (childTag.m_128471_(MARKER)) return;
        childTag.m_128379_(MARKER, true); childTag.m_128362_(ACTOR, actorId); childTag.m_128473_(DAMAGE);
        // Damage is copied only when the parent holds it and the value is finite and non-negative;
        // otherwise the child is marked with no damage key.
        if (parentTag.m_128425_(DAMAGE, 99)) {
            double damage = parentTag.m_128459_(DAMAGE);
            if (Double.isFinite(damage) && damage >= 0D) childTag.m_128347_(DAMAGE, damage);
        }
    }

    /** Drops independent authorisation when the new owner is not the recorded actor. */
    public static void ownerChanged(Entity carrier, Entity owner) {
        // Living entities and client-side carriers are ignored, as are carriers without both the
        // marker and a recorded actor.
        if (!(carrier.m_9236_() instanceof ServerLevel) || carrier instanceof LivingEntity) return;
        CompoundTag tag = carrier.getPersistentData();
        if (!tag.m_128471_(MARKER) || !tag.m_128403_(ACTOR)) return;
        Entity actor = owner == null ? null : AlliedEffects.owner(owner);
        // When the new owner is itself a marked non-living carrier that owns itself, its recorded
        // actor is compared instead of its UUID. Handing a shot between such carriers of the same
        // actor therefore keeps the grant.
        if (actor != null && actor.m_9236_() == carrier.m_9236_()) {
            UUID actorId = actor == owner && independentParent(owner)
                    && owner.getPersistentData().m_128403_(ACTOR)
                    ? owner.getPersistentData().m_128342_(ACTOR) : actor.m_20148_();
            if (tag.m_128342_(ACTOR).equals(actorId)) return;
        }
        // Reached for a null owner, an actor in another level or a mismatched actor: every key is
        // removed and impact behaviour is detached.
        tag.m_128473_(MARKER); tag.m_128473_(DAMAGE); tag.m_128473_(ACTOR);
        tag.m_128473_("hyw_recruitment_manager:impact_neutral_source");
        tag.m_128473_("hyw_recruitment_manager:impact_neutral_target");
        ImpactRuntime.detach(carrier);
    }

    /**
     * Living entities never count as parents, even if they carry the marker.
     */
    private static boolean independentParent(Entity entity) {
        return entity != null && !(entity instanceof LivingEntity)
                && entity.getPersistentData().m_128471_(MARKER);
    }

    /**
     * Launches from 0.25 blocks ahead of the eyes along the look vector; for a mob looking along
     * +x, the origin is eye + (0.25, 0, 0).
     */
    public static boolean fire(Mob source, LivingEntity target, AbilitySpec.ProjectileRule rule) {
        return fireFrom(source, target, rule,
                source.m_146892_().m_82549_(source.m_20154_().m_82490_(0.25D)));
    }

    public static boolean salvo(Mob source, LivingEntity target, AbilitySpec.ProjectileRule rule) {
        boolean fired = false;
        // Stops at the first failed shot and reports true if at least one shot spawned; a count of
        // zero or less fires nothing and returns false.
        for (int i = 0; i < rule.count() && fire(source, target, rule); i++) fired = true;
        return fired;
    }

    public static boolean fireFrom(Mob source, LivingEntity target,
                                   AbilitySpec.ProjectileRule rule, Vec3 origin) {
        return launch(source, target, rule, origin, false);
    }

    /**
     * Passes sustained = true, so the target is checked with ImpactRuntime.safeHarm instead of
     * AbilitySafety.enemy. The consumer runs after authorize has cleared the neutral keys, so the
     * generation, the expiry tick (current game time plus secondsToTicks(seconds)) and the neutral
     * UUIDs written here survive.
     */
    public static boolean impactSecondary(Mob source, LivingEntity target,
                                          AbilitySpec.ProjectileRule rule, Vec3 origin,
                                          int generation, double seconds) {
        return launch(source, target, rule, origin, false, true, shot -> {
            CompoundTag tag = shot.getPersistentData();
            tag.m_128405_("hyw_recruitment_manager:impact_generation", generation);
            tag.m_128356_("hyw_recruitment_manager:impact_projectile_expires",
                    source.m_9236_().m_46467_() + AbilitySpec.secondsToTicks(seconds));
            tag.m_128362_("hyw_recruitment_manager:impact_neutral_source", source.m_20148_());
            tag.m_128362_("hyw_recruitment_manager:impact_neutral_target", target.m_20148_());
        });
    }

    public static boolean preview(Mob source, LivingEntity target, AbilitySpec.ProjectileRule rule) {
        // Previews need MagePreviewService approval and a target in the same level; the
        // line-of-sight check is skipped for previews.
        if (!MagePreviewService.preview(source) || target == null
                || target.m_9236_() != source.m_9236_()) return false;
        return launch(source, target, rule, source.m_146892_()
                .m_82549_(source.m_20154_().m_82490_(0.25D)), true);
    }

    private static boolean launch(Mob source, LivingEntity target, AbilitySpec.ProjectileRule rule,
                                  Vec3 origin, boolean preview) {
        return launch(source, target, rule, origin, preview, false, shot -> {});
    }

    /** Previews a projectile aimed at a point rather than at an entity. */
    public static boolean previewBlock(Mob source, Vec3 center, AbilitySpec.ProjectileRule rule) {
        // A null target is accepted only because preview is true, and the given point is the aim
        // point.
        return MagePreviewService.preview(source) && launch(source, null, rule,
                source.m_146892_().m_82549_(source.m_20154_().m_82490_(0.25D)),
                true, false, shot -> {}, center);
    }

    private static boolean launch(Mob source, LivingEntity target, AbilitySpec.ProjectileRule rule,
                                  Vec3 origin, boolean preview, boolean sustained,
                                  Consumer<Projectile> authorize) {
        // Aims at the centre of the target's bounding box; a null target gives a null aim point,
        // which the next overload rejects unless an explicit point was supplied.
        return launch(source, target, rule, origin, preview, sustained, authorize,
                target == null ? null : target.m_20191_().m_82399_());
    }

    private static boolean launch(Mob source, LivingEntity target, AbilitySpec.ProjectileRule rule,
                                  Vec3 origin, boolean preview, boolean sustained,
                                  Consumer<Projectile> authorize, Vec3 aimPoint) {
        // Fails without creating anything on a client level, with no aim point, with no target
        // outside a preview, with a target that fails the safety check, or, for real shots, with a
        // blocked path.
        if (!(source.m_9236_() instanceof ServerLevel level) || aimPoint == null
                || target == null && !preview
                || target != null && !(sustained
                ? ImpactRuntime.safeHarm(source, target) : AbilitySafety.enemy(source, target))
                || !preview && !clearFrom(source, target, origin)) return false;
        HeldItemThrowSpec heldItem = rule.impact().heldItem();
        InteractionHand hand = heldItem.hand() == HeldItemThrowSpec.Hand.OFF
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // Takes a single-item copy of whatever the chosen hand holds; held-item throws need a
        // non-empty hand.
        ItemStack stack = source.m_21120_(hand).m_255036_(1);
        if (heldItem.enabled() && stack.m_41619_()) return false;
        // Registry shots need their entity id registered under ForgeRegistries.
        if (!heldItem.enabled() && !ForgeRegistries.ENTITY_TYPES
                .containsKey(new ResourceLocation(rule.entityId()))) {
            return false;
        }
        EntityType<? extends Entity> type = heldItem.enabled()
                ? HeldItemProjectiles.TYPE.get()
                : ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(rule.entityId()));
        try {
            // Types whose created entity is not a Projectile are rejected.
            if (type == null || !(type.m_20615_(level) instanceof Projectile shot)) return false;
            // The entity data is parsed as an NBT string. Identity, position, motion, ownership
            // and passenger keys are removed so the data cannot move, re-own or mount the shot.
            // The UUID is put back after loading because loading the tag could replace it, and a
            // parse failure is caught below as false.
            if (!heldItem.enabled() && !rule.entityData().isEmpty()) {
            CompoundTag safe = TagParser.m_129359_(rule.entityData());
            for (String name : new String[] {"UUID", "Pos", "Motion", "Owner", "owner", "Passengers"}) {
                safe.m_128473_(name);
            }
            UUID shotUuid = shot.m_20148_(); shot.m_20258_(safe); shot.m_20084_(shotUuid);
        }
        if (shot instanceof HeldItemProjectile heldProjectile && heldItem.enabled()) {
            heldProjectile.configure(stack, heldItem, rule.pierceCount());
        }
        // Gravity for aiming is 0 for no-gravity shots, the held-item projectile's own value, 0.05
        // for arrows, the reflected value for throwables, and 0 otherwise.
        Vec3 direction = aimPoint.m_82546_(origin); double gravity = shot.m_20068_() ? 0D
            : shot instanceof HeldItemProjectile configured ? configured.gravity()
            : shot instanceof AbstractArrow ? 0.05D
                : shot instanceof ThrowableProjectile throwable
                        ? gravity(throwable) : 0D;
        // ProjectileAim solves for the speed and gravity, with the fourth argument fixed at 0.99.
        // If it finds no solution, the straight normalised direction to the aim point is used.
        Vec3 velocity = ProjectileAim.direction(direction, rule.speed(), gravity, 0.99)
                .orElseGet(direction::m_82541_);
        // A configured held-item projectile may replace the rule's damage.
        double baseDamage = shot instanceof HeldItemProjectile configured
                ? configured.damageOverride(rule.damage()) : rule.damage();
        shot.m_146884_(origin); shot.m_5602_(source);
        authorize(shot, source, baseDamage);
        shot.getPersistentData().m_128473_(DAMAGE);
        if (baseDamage >= 0D) shot.getPersistentData().m_128347_(DAMAGE, baseDamage);
        // Arrows cannot be picked up, take the pierce count as a byte, and take the rule's base
        // damage when it is non-negative.
        if (shot instanceof AbstractArrow arrow) {
            arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            if (rule.pierceCount() > 0) arrow.m_36767_((byte) rule.pierceCount());
            if (rule.damage() >= 0D) arrow.m_36781_(rule.damage());
        }
        // Hurting projectiles get their three per-axis fields set to a tenth of the aim velocity;
        // velocity (1, 0, 0) gives (0.1, 0, 0).
        if (shot instanceof AbstractHurtingProjectile fireball) {
            fireball.f_36813_ = velocity.f_82479_ * 0.1D;
            fireball.f_36814_ = velocity.f_82480_ * 0.1D;
            fireball.f_36815_ = velocity.f_82481_ * 0.1D;
        }
        shot.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                (float) rule.speed(), (float) rule.inaccuracy());
            // Impact behaviour and the caller's extra tags are applied before spawning, so the
            // entity enters the level fully configured.
            ImpactRuntime.attach(shot, rule.impact());
            authorize.accept(shot);
            boolean spawned = spawn(level, shot, source, hand,
                heldItem.enabled() && heldItem.consumeItem());
        // LaunchEffects deduplicates on this alias per tick, so several shots of one rule fired in
        // the same tick play their effects once.
        if (spawned) LaunchEffects.emit(source, "projectile:" + rule.key(),
                rule.launchEffects(), null);
        // The mob turns toward the aim point within 30-degree limits; the pose name is looked up
        // as a SkillRuntime.Kind constant.
        if (spawned && !rule.impact().firingPose().equals("NONE")) {
            source.m_21563_().m_24950_(aimPoint.f_82479_, aimPoint.f_82480_,
                    aimPoint.f_82481_, 30F, 30F);
            SkillNetwork.animate(source,
                    SkillRuntime.Kind.valueOf(rule.impact().firingPose()), 0D, 0.6D);
        }
        return spawned;
        } catch (RuntimeException | LinkageError | CommandSyntaxException invalidData) {
            return false;
        }
    }

    public static boolean spawn(ServerLevel level, Projectile shot, Mob source,
                                InteractionHand hand, boolean consume) {
        // Without consumption, the result is simply whether the level accepted the entity.
        if (!consume) return level.m_7967_(shot);
        ItemStack before = source.m_21120_(hand).m_41777_();
        if (before.m_41619_()) return false;
        // The hand is reduced before spawning; five held arrows become four.
        ItemStack after = before.m_41777_(); after.m_41774_(1);
        EquipmentSlot slot = hand == InteractionHand.MAIN_HAND
                ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        // If equipping the reduced stack fails, nothing is spawned.
        if (!NativeEquipmentSlots.equip(source, slot, after)) return false;
        boolean spawned = false;
        try {
            spawned = level.m_7967_(shot); return spawned;
        } finally {
            // The original stack is restored only if the hand still holds exactly the reduced
            // stack, or both are empty, so a change made during the failed spawn is not
            // overwritten.
            if (!spawned) {
                ItemStack current = source.m_21120_(hand);
                if ((current.m_41619_() && after.m_41619_())
                        || ItemStack.m_41728_(current, after))
                    NativeEquipmentSlots.equip(source, slot, before);
            } else {
                // After a successful spawn, the new hand contents are recorded. A dual-form
                // archer's stored main-hand weapon for its current form is updated too, so it does
                // not bring back the consumed item.
                ManagedEquipment.captureHands(source);
                ManagedLoadouts.captureActive(source);
                if (slot == EquipmentSlot.MAINHAND
                        && source instanceof DualFormArcherEntity form) {
                    if (form.isUsingRanged()) form.setRangedWeapon(after.m_41777_());
                    else form.setMeleeWeapon(after.m_41777_());
                }
            }
        }
    }

    private static boolean clearFrom(Mob source, LivingEntity target, Vec3 origin) {
        Vec3 targetPoint = target.m_146892_();
        // A block raycast from the origin to the target's eyes, ignoring fluids, must miss
        // completely.
        if (source.m_9236_().m_45547_(new ClipContext(origin, targetPoint,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source))
                .m_6662_() != HitResult.Type.MISS) return false;
        // Only friendly living entities (not the source or target) whose box, inflated by 0.3,
        // crosses the segment block the shot; enemies in the way do not.
        for (LivingEntity candidate : source.m_9236_().m_45976_(LivingEntity.class,
                new AABB(origin, targetPoint).m_82400_(0.3))) {
            if (candidate != source && candidate != target && AbilitySafety.friendly(source, candidate)
                    && candidate.m_20191_().m_82400_(0.3).m_82371_(origin, targetPoint).isPresent()) {
                return false;
            }
        }
        return true;
    }

    private static double gravity(ThrowableProjectile projectile) {
        try {
            // Looks the method up reflectively on every call and clamps the result at zero; any
            // failure returns 0, so the throwable is then aimed as if it had no gravity.
            Method method = ObfuscationReflectionHelper.findMethod(
                    ThrowableProjectile.class, "m_7139_");
            return Math.max(0D, ((Number) method.invoke(projectile)).doubleValue());
        } catch (ReflectiveOperationException | RuntimeException unsupported) {
            return 0D;
        }
    }
}
