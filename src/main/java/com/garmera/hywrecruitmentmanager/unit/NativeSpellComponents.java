/*
 * Classifies mobs as spell effects or magic summons by walking their class hierarchies, caching
 * each answer per class in a ClassValue. relationSource climbs from an automatic effect through
 * its recorded owners, then reflective owner fields, then its saved spawn origin, for at most
 * eight hops, and stops at the first owner that is not itself an automatic effect.
 * relationIdentity takes that caster's identity, or otherwise rebuilds one from the saved origin's
 * policy tag. releaseOldClaim strips the management keys, roster entry and combat tracking from a
 * claimed automatic effect, then restores its target.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.mage.MageSummonFollow;
import com.garmera.hywrecruitmentmanager.mixin.ManagedPersistenceAccessor;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;

import ydmsama.hundred_years_war.main.utils.RelationIdentity;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class NativeSpellComponents {
    private static final ClassValue<Boolean> EFFECT = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            boolean effect = false;
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                // A summon interface anywhere in the superclass chain returns false at once, even
                // when a spell-package class was already seen lower in the walk.
                if (NativeSpellComponents.summon(c)) return false;
                effect |= c.getName().startsWith("io.redspace.ironsspellbooks.entity.spells.");
            }
            return effect;
        }
    };

    private NativeSpellComponents() {}

    /**
     * Per class, gathers the non-static Entity-typed fields named cachedOwner or owner on any
     * class of the chain inside the spell library, subclass fields first and cachedOwner before
     * owner within a class; missing or inaccessible fields are skipped.
     */
    private static final ClassValue<List<Field>> OWNER_FIELDS = new ClassValue<>() {
        @Override protected List<Field> computeValue(Class<?> type) {
            ArrayList<Field> result = new ArrayList<>();
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                // Classes outside the library are passed over, but the walk still continues into
                // their superclasses.
                if (!c.getName().startsWith("io.redspace.ironsspellbooks.")) continue;
                for (String name : List.of("cachedOwner", "owner")) {
                    try {
                        Field field = c.getDeclaredField(name);
                        if (!Modifier.isStatic(field.getModifiers())
                                && Entity.class.isAssignableFrom(field.getType())
                                && field.trySetAccessible()) result.add(field);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
            return List.copyOf(result);
        }
    };

    /**
     * Returns null for anything that is not a Mob on a ServerLevel or not an automatic effect. For
     * example, a spell entity owned by another automatic effect that was cast by a mob takes two
     * hops and returns that mob.
     */
    public static Entity relationSource(Entity entity) {
        if (!(entity instanceof Mob body) || !(entity.m_9236_() instanceof ServerLevel level)
                || !automaticEffect(body)) return null;
        Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Entity current = body;
        // The identity-based seen set and the eight-hop cap both end the walk with null, so an
        // ownership cycle cannot loop forever.
        for (int depth = 0; depth < 8 && seen.add(current); depth++) {
            Entity next = null;
            // Recorded owners take precedence over the spell's own owner fields.
            for (Entity owner : SpawnDescendants.owners(current)) {
                if (owner != current && !owner.m_213877_() && owner.m_9236_() == level) {
                    next = owner;
                    break;
                }
            }
            if (next == null) {
                for (Field field : OWNER_FIELDS.get(current.getClass())) {
                    try {
                        if (field.get(current) instanceof Entity owner
                                && owner != current && !owner.m_213877_()
                                && owner.m_9236_() == level) {
                            next = owner;
                            break;
                        }
                    } catch (IllegalAccessException | RuntimeException ignored) {
                    }
                }
            }
            if (next == null) {
                // Fall back to the saved spawn origin.
                SpawnDescendants.Origin origin = SpawnDescendants.saved(current);
                // The saved origin's source is looked up in the body's level and may not be found,
                // leaving next null.
                if (origin != null) next = level.m_8791_(origin.source());
            }
            // The origin lookup skips the checks the first two sources apply, so self-reference
            // and the m_213877_ test are repeated here for every path.
            if (next == null || next == current || next.m_213877_()) return null;
            // A non-Mob owner, or a Mob that is not an automatic effect, is the answer; another
            // automatic effect is followed one more hop.
            if (!(next instanceof Mob mob) || !automaticEffect(mob)) return next;
            current = next;
        }
        return null;
    }

    public static RelationIdentity relationIdentity(Entity entity) {
        if (!(entity instanceof Mob body) || !(entity.m_9236_() instanceof ServerLevel)
                || !automaticEffect(body)) return null;
        Entity caster = relationSource(body);
        if (caster != null) return ServerRelationHelper.getRelationIdentity(caster);
        SpawnDescendants.Origin origin = SpawnDescendants.saved(body);
        if (origin == null) return null;
        CompoundTag policy = origin.policy();
        // A hostile policy maps to a known null owner; otherwise a stored relationOwner UUID wins
        // over the owner in the origin's identity.
        return policy.m_128471_("hostile")
                ? RelationIdentity.knownNullOwner()
                : RelationIdentity.owner(policy.m_128403_("relationOwner")
                ? policy.m_128342_("relationOwner") : origin.identity().ownerId());
    }

    /**
     * Only interfaces are inspected here, recursing into their superinterfaces; callers walk the
     * superclasses themselves.
     */
    private static boolean summon(Class<?> type) {
        for (Class<?> api : type.getInterfaces()) {
            if (api.getName().equals("io.redspace.ironsspellbooks.entity.mobs.IMagicSummon")
                    || summon(api)) return true;
        }
        return false;
    }

    public static boolean magicSummon(Mob mob) {
        for (Class<?> type = mob.getClass(); type != null; type = type.getSuperclass()) {
            if (summon(type)) return true;
        }
        return false;
    }

    /**
     * Both conditions are required: the entity type's category must be MISC, and the cached class
     * test must report a spell-package class with no summon interface.
     */
    public static boolean effect(Mob mob) {
        return mob.m_6095_().m_20674_() == MobCategory.MISC
                && EFFECT.get(mob.getClass());
    }

    public static boolean automaticEffect(Mob mob) {
        // An effect that has a family id from its template settings does not count as automatic.
        return effect(mob) && NativeTemplateSettings.familyId(mob).isEmpty();
    }

    /**
     * Acts only on an automatic effect that carries a summoned_by UUID and a readable unit
     * identity; anything else is left untouched.
     */
    public static void releaseOldClaim(Mob mob) {
        if (!automaticEffect(mob)
                || !mob.getPersistentData().m_128403_("hyw_recruitment_manager:summoned_by")
                || UnitService.readIdentity(mob).isEmpty()) return;

        // Keep the current target, or take the caster's, so it can be restored after release.
        LivingEntity target = mob.m_5448_();
        // With no current target, the caster's target is borrowed when the summoned_by UUID
        // resolves to a Mob in this level.
        if (target == null && mob.m_9236_() instanceof ServerLevel level
                && level.m_8791_(mob.getPersistentData().m_128342_("hyw_recruitment_manager:summoned_by"))
                instanceof Mob caster) target = caster.m_5448_();
        CombatService.forget(mob);
        MageSummonFollow.ordered(mob);
        UnitRoster.get(UnitService.requireServer(mob).m_7654_()).remove(mob.m_20148_());

        var data = mob.getPersistentData();
        for (String key : List.of(
                "hyw_recruitment_manager:unit", "hyw_recruitment_manager:native_settings",
                "hyw_recruitment_manager:summoned_by", "hyw_recruitment_manager:summoned_helper",
                "hyw_recruitment_manager:helper_birth_despawn", "hyw_recruitment_manager:combat_stance",
                "hyw_recruitment_manager:hostile_summon", "hyw_recruitment_manager:requires_supply",
                "hyw_recruitment_manager:natural_army")) {
            // Every management key is cleared, so the mob no longer reads as a unit, a summoned
            // helper or a supply or army member.
            data.m_128473_(key);
        }
        ((ManagedPersistenceAccessor) mob).hyrm$setPersistenceRequired(false);
        // The target is reapplied only after all the cleanup, and only when it passes the m_6084_
        // check.
        if (target != null && target.m_6084_()) mob.m_6710_(target);
        ScaleRuntime.publish(mob);
    }
}
