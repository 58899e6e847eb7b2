/*
 * Decides whether two entities are allies, enemies or neither when at least one is a managed mob,
 * and applies that answer inside hooks that stand in for native same-species and friendly-fire
 * checks. alliance returns a three-state Boolean: true for ally, false for enemy, null to leave
 * the native decision alone. enemies and candidateAlliance reduce it to a plain boolean. The guard
 * methods keep the native type, class or tag test but return false when the two sides are enemies.
 * The guards that take an untyped operand, or compare type, class or tag, also report that
 * relaxation to NativeDamageCallScope. When a hook supplies only an opaque operand, nativeActor
 * pulls the acting entity out of it through cached reflective fields, or falls back to the current
 * tick source.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.SummonAlignment;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.natural.NaturalSpawnRule;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.entity.PartEntity;

import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class ManagedDiplomacy {
    /**
     * Rejection reasons for which nativeArmyTargetDecision may still accept a managed target; any
     * other reason, or null, keeps the native refusal.
     */
    private static final Set<String> NATIVE_ANIMAL_TARGET_REJECTIONS = Set.of(
        "no_matching_target_rule",
        "aggressive_null_owner_ignores_tame",
        "tame_not_enemy_relation",
        "enemy_ignored_by_null_owner_enemy_mode"
    );
    // Accessible, non-static entity-typed fields of a class and its superclasses, cached per class.
    private static final ClassValue<List<Field>> ACTOR_FIELDS = new ClassValue<List<Field>>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            ArrayList<Field> fields = new ArrayList<>();
            // Walks the class and its superclasses up to but not including Object, subclass first,
            // so nativeActor takes the first Mob found in that order.
            for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
                for (Field value : current.getDeclaredFields()) {
                    // trySetAccessible drops fields that cannot be opened, so later field.get
                    // calls need no extra access setup.
                    if (!Modifier.isStatic(value.getModifiers())
                        && Entity.class.isAssignableFrom(value.getType())
                        && value.trySetAccessible()) {
                        fields.add(value);
                    }
                }
            }
            // The immutable copy lets the one list cached per class be shared by every caller.
            return List.copyOf(fields);
        }
    };

    private ManagedDiplomacy() {
    }

    public static boolean managed(Entity entity) {
        // A non-Mob, including null, is never managed; a Mob is managed when its persistent data
        // has the unit key or NativeTemplateSettings claims it.
        return entity instanceof Mob mob && (mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
            || NativeTemplateSettings.managed(mob));
    }

    /**
     * Order matters. The mage preview answer comes first and bypasses everything else. Scoreboard
     * and protected relations then make allies before an explicit attack in either direction makes
     * enemies, so allied mobs stay allies even while attacking. Returns null when neither side is
     * managed.
     */
    public static Boolean alliance(Entity actor, Entity candidate) {
        Boolean ability = MagePreviewService.relation(actor, candidate);
        if (ability != null) {
            return ability;
        }
        // Null, self-pairs, differing m_9236_ values or a set f_46443_ flag give no opinion.
        if (actor == null || candidate == null || actor == candidate || actor.m_9236_().f_46443_ || actor.m_9236_() != candidate.m_9236_()) {
            return null;
        }
        if (!managed(actor) && !managed(candidate)) {
            return null;
        }
        if (OwnerRelations.scoreboardAllied(actor, candidate)) {
            return true;
        }
        if (ServerRelationHelper.isRelationProtected(actor, candidate)) {
            return true;
        }
        if (actor instanceof Mob attacker
            && candidate instanceof LivingEntity victim
            && CombatService.explicitlyAttacking(attacker, victim)) {
            return false;
        }
        if (candidate instanceof Mob attacker
            && actor instanceof LivingEntity victim
            && CombatService.explicitlyAttacking(attacker, victim)) {
            return false;
        }
        // The wild policy is checked before the generic enemy relation, so a configured soldier's
        // stance toward unmanaged mobs overrides that relation.
        Boolean wild = normalWildAlliance(actor, candidate);
        if (wild != null) {
            return wild;
        }
        if (ServerRelationHelper.isEnemyRelation(actor, candidate)) {
            return false;
        }
        return null;
    }

    /**
     * Applies only when one side has a wild policy and the other is an unmanaged living entity
     * outside the relation system. Example: a hostile soldier against an Enemy returns that
     * soldier's policy; against an iron golem, snow golem or villager it returns false; against
     * anything else it returns null.
     */
    public static Boolean normalWildAlliance(Entity actor, Entity candidate) {
        if (actor == null || candidate == null || actor == candidate
            || actor.m_9236_() != candidate.m_9236_()
            || actor.m_9236_().f_46443_) {
            return null;
        }
        // The actor wins when both sides have a policy, so the result can differ if the arguments
        // are swapped.
        Entity soldier = hostileWildPolicy(actor) != null
            ? actor
            : hostileWildPolicy(candidate) != null ? candidate : null;
        if (soldier == null) {
            return null;
        }
        Entity wild = soldier == actor ? candidate : actor;
        if (!(wild instanceof LivingEntity) || managed(wild)
            || ServerRelationHelper.canParticipateInRelation(wild)) {
            return null;
        }
        if (wild instanceof Enemy) {
            return hostileWildPolicy(soldier);
        }
        if (wild instanceof IronGolem || wild instanceof SnowGolem || wild instanceof AbstractVillager) {
            return false;
        }
        return null;
    }

    public static boolean normalMonsterRelations(Entity entity) {
        return Boolean.TRUE.equals(hostileWildPolicy(entity));
    }

    /**
     * Null means no wild policy. An unclaimed natural-army mob with HOSTILE alignment uses
     * normalMobRelations. An unclaimed mob of another alignment returns null without consulting
     * SummonAlignment. Other managed mobs that SummonAlignment marks hostile ally with monsters
     * unless hostileAttacksMonsters is set.
     */
    private static Boolean hostileWildPolicy(Entity entity) {
        if (!(entity instanceof Mob mob) || !managed(mob)) {
            return null;
        }
        EntityBehavior behavior = NativeTemplateSettings.behavior(mob);
        if (NaturalArmy.unclaimed(mob)) {
            return NaturalArmy.policy(mob).alignment() == NaturalSpawnRule.Alignment.HOSTILE
                ? behavior.normalMobRelations()
                : null;
        }
        return SummonAlignment.hostile(mob)
            ? !behavior.extensions().hostileAttacksMonsters()
            : null;
    }

    /**
     * True only for an explicit false from alliance; null, meaning no opinion, is not enmity.
     */
    public static boolean enemies(Entity actor, Entity candidate) {
        return Boolean.FALSE.equals(alliance(actor, candidate));
    }

    /**
     * Can only turn a native rejection into acceptance, never the reverse. An accepted target, an
     * unmanaged candidate, or any failing guard on either mob returns nativeAccepted unchanged.
     */
    public static boolean nativeArmyTargetDecision(
        Mob attacker,
        LivingEntity candidate,
        boolean nativeAccepted,
        String reason
    ) {
        if (nativeAccepted || candidate == null || !managed(candidate)
            || !candidate.m_6084_() || candidate.m_213877_()
            || !attacker.m_6084_() || attacker.m_9236_() != candidate.m_9236_()
            || attacker.m_9236_().f_46443_ || candidate.m_5833_()
            || MountService.hiddenPassenger(candidate)) {
            return nativeAccepted;
        }
        // At this point nativeAccepted is false, so unlisted or null reasons keep the rejection.
        if (reason == null || !NATIVE_ANIMAL_TARGET_REJECTIONS.contains(reason)) {
            return false;
        }
        // The rejection is overridden only when the relation helper calls the pair enemies and
        // nothing marks them protected, scoreboard-allied or exempt from friendly collision.
        return ServerRelationHelper.canParticipateInRelation(candidate)
            && ServerRelationHelper.isEnemyRelation(attacker, candidate)
            && !ServerRelationHelper.isRelationProtected(attacker, candidate)
            && !OwnerRelations.scoreboardAllied(attacker, candidate)
            && !ServerRelationHelper.shouldIgnoreFriendlyCollision(attacker, candidate);
    }

    /**
     * Overload for an operand already typed as Entity. Unlike the Object overload, it does not
     * notify NativeDamageCallScope. A non-Entity self passes on the filter alone.
     */
    public static boolean damageSpeciesGuard(Object self, Class<?> filter, Entity operand) {
        return filter.isInstance(self) && (!(self instanceof Entity candidate) || !enemies(operand, candidate));
    }

    /**
     * Resolves the actor from an arbitrary operand first. When the filter matches but the pair are
     * enemies, it records the relaxation and returns false instead of true.
     */
    public static boolean damageSpeciesGuard(Object self, Class<?> filter, Object operand) {
        Entity actor = nativeActor(operand, self);
        boolean allowed = filter.isInstance(self);
        boolean relaxed = allowed && self instanceof Entity candidate && enemies(actor, candidate);
        if (relaxed) {
            NativeDamageCallScope.speciesRelaxed();
        }
        return allowed && !relaxed;
    }

    /**
     * Resolution order: the operand itself if it is an Entity; otherwise the first Mob held in one
     * of its entity-typed fields. If that yields nothing, or only the candidate, the current tick
     * source is used unless it is the candidate too. The result can therefore still be null or the
     * candidate.
     */
    private static Entity nativeActor(Object operand, Object candidate) {
        Entity actor = operand instanceof Entity value ? value : null;
        if (actor == null && operand != null) {
            for (Field field : ACTOR_FIELDS.get(operand.getClass())) {
                try {
                    if (field.get(operand) instanceof Mob mob) {
                        actor = mob;
                        break;
                    }
                } catch (IllegalAccessException | RuntimeException ignored) {
                }
            }
        }
        // Example: an operand whose only Mob field holds the victim resolves to the victim first,
        // so the tick source replaces it.
        if (actor == null || actor == candidate) {
            Entity source = ManagedSpawnContext.currentTickSource();
            if (source != candidate) {
                actor = source;
            }
        }
        return actor;
    }

    public static boolean candidateAlliance(boolean nativeDecision, Entity self, Object operand) {
        // A managed answer wins when present; null falls back to the native decision.
        Boolean managed = alliance(nativeActor(operand, self), self);
        return managed == null ? nativeDecision : managed;
    }

    public static boolean sameEntityTypeGuard(Object source, Object candidate) {
        // Non-entities never count as the same type.
        if (!(source instanceof Entity actor) || !(candidate instanceof Entity victim)) {
            return false;
        }
        boolean sameType = actor.m_6095_() == victim.m_6095_();
        // Same-type pairs that are enemies are reported and give false.
        boolean relaxed = sameType && enemies(actor, victim);
        if (relaxed) {
            NativeDamageCallScope.speciesRelaxed();
        }
        return sameType && !relaxed;
    }

    public static boolean sameEntityClassGuard(Object source, Object candidate) {
        // Throws NullPointerException on null input. Same-class non-entities stay true, because
        // enmity needs both to be entities.
        Objects.requireNonNull(source);
        Objects.requireNonNull(candidate);
        boolean sameClass = source.getClass() == candidate.getClass();
        boolean relaxed = sameClass && source instanceof Entity actor && candidate instanceof Entity victim && enemies(actor, victim);
        if (relaxed) {
            NativeDamageCallScope.speciesRelaxed();
        }
        return sameClass && !relaxed;
    }

    public static boolean speciesTagGuard(Entity candidate, TagKey<EntityType<?>> tag, Object operand) {
        // A candidate without the tag returns false without consulting the actor. Otherwise the
        // result is true unless an actor also in the tag is its enemy, which is reported as a
        // relaxation.
        if (!candidate.m_6095_().m_204039_(tag)) {
            return false;
        }
        Entity actor = nativeActor(operand, candidate);
        boolean relaxed = actor != null && actor.m_6095_().m_204039_(tag) && enemies(actor, candidate);
        if (relaxed) {
            NativeDamageCallScope.speciesRelaxed();
        }
        return !relaxed;
    }

    public static boolean projectileSpeciesGuard(Object self, Class<?> filter, Entity projectile, EntityHitResult result) {
        // A non-Projectile entity acts as its own shooter; a Projectile uses the result of
        // m_19749_.
        Entity shooter = projectile instanceof Projectile arrow ? arrow.m_19749_() : projectile;
        return filter.isInstance(self) && !enemies(shooter, result.m_82443_());
    }

    public static boolean projectileCollisionSpeciesGuard(Object self, Class<?> filter, Entity projectile) {
        Entity shooter = projectile instanceof Projectile arrow ? arrow.m_19749_() : projectile;
        // A multipart piece is resolved to its parent, so enmity is judged against the whole
        // entity. A non-entity self gives a null target.
        Entity target = self instanceof PartEntity<?> part
            ? part.getParent()
            : self instanceof Entity entity ? entity : null;
        return filter.isInstance(self) && !enemies(shooter, target);
    }

    public static EntityHitResult livingProjectileHit(Entity projectile, EntityHitResult result) {
        // Redirects a hit on a multipart piece to its living parent only when the shooter and the
        // parent are enemies, keeping the original m_82450_ value; every other hit passes through
        // unchanged.
        if (projectile instanceof Projectile arrow
            && result.m_82443_() instanceof PartEntity<?> part
            && part.getParent() instanceof LivingEntity target
            && enemies(arrow.m_19749_(), target)) {
            return new EntityHitResult(target, result.m_82450_());
        }
        return result;
    }

    public static boolean incomingSpeciesGuard(Object self, Class<?> filter, Entity target, DamageSource source) {
        // The damage source's m_7639_ entity is treated as the attacker.
        return filter.isInstance(self) && !enemies(source.m_7639_(), target);
    }
}
