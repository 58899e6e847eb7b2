/*
 * Carries a summoning unit's identity and inherited settings over to whatever it spawns, whether
 * it spawns directly or through intermediaries such as projectiles or spell entities. capture
 * builds an Origin from a live mob that has a unit identity. remember stamps that Origin onto an
 * intermediary's persistent data, and origin or saved read it back later. When nothing is stamped,
 * the private origin walks the owner links that owners finds. applyPolicy then writes the captured
 * policy onto the spawned child mob: its lifetime, despawn permission, alignment, supply
 * requirement and natural-army data.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.combat.NativeSupplyBridge;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.SummonAlignment;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;
import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.natural.NaturalLoot;
import com.garmera.hywrecruitmentmanager.natural.NaturalLootSettings;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentityCodec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.projectile.Projectile;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.utils.RelationIdentity;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class SpawnDescendants {
    /**
     * Persistent-data key under which remember stores the source UUID, the encoded identity and
     * the policy compound together.
     */
    private static final String KEY = "hyw_recruitment_manager:spawn_provenance";

    /**
     * source is the summoner's UUID, and policy is a snapshot compound of settings that
     * applyPolicy later writes onto children.
     */
    public record Origin(UUID source, UnitIdentity identity, CompoundTag policy) {}
    /**
     * Per-class cache of the reflective owner getters and fields found by owners, so each entity
     * class is scanned once; computeIfAbsent on a ConcurrentHashMap keeps that scan atomic per
     * class.
     */
    private static final Map<Class<?>, Accessors> OWNERS = new ConcurrentHashMap<>();

    private record Accessors(List<Method> methods, List<Field> fields) {}

    private SpawnDescendants() {}

    /**
     * Returns null when there is no identity. Every value is read from the source at call time, so
     * the Origin reflects the source's state at the moment of spawning.
     */
    public static Origin capture(Mob source, UnitIdentity identity) {
        if (identity == null) return null;
        var policy = new CompoundTag();
        policy.m_128359_("behavior", NativeTemplateSettings.serializedBehavior(source));
        policy.m_128379_("sourceDying", source.m_21224_());
        policy.m_128379_("helperDespawnAllowed", SummonedPersistence.birthPermission(source));
        // configuredSpawn is only ever written as true, so its absence means the spawn was not
        // configured.
        if (NativeSpawnPolicies.configured() || MageCasting.spellCallback(source)) {
            policy.m_128379_("configuredSpawn", true);
        }
        var relation = ServerRelationHelper.getRelationIdentity(source);
        // An explicit hostile-summon marker takes precedence; otherwise a relation with a known
        // null owner counts as hostile.
        var hostile = source.getPersistentData().m_128441_("hyw_recruitment_manager:hostile_summon")
                ? SummonAlignment.hostile(source) : relation.isKnownNullOwner();
        policy.m_128379_("hostile", hostile);
        // Hostile snapshots carry no relation owner, and friendly ones fall back to the identity's
        // owner when the relation has none.
        if (!hostile) policy.m_128362_("relationOwner", relation.hasOwnerUUID()
                ? relation.ownerUUID() : identity.ownerId());
        // A stored supply flag overrides the native unit's own requirement; if neither exists,
        // requiresSupply is left out and applyPolicy leaves the child's requirement untouched.
        if (source.getPersistentData().m_128441_("hyw_recruitment_manager:requires_supply")) {
            policy.m_128379_("requiresSupply", source.getPersistentData().m_128471_(
                    "hyw_recruitment_manager:requires_supply"));
        } else if (source instanceof BaseCombatSupport nativeUnit) {
            policy.m_128379_("requiresSupply", nativeUnit.requiresSupply());
        }
        // Each listed key that is present on the source is carried into the policy, and absent
        // keys are skipped.
        for (var key : List.of("hyw_recruitment_manager:combat_stance",
                "hyw_recruitment_manager:natural_army_leader",
                "hyw_recruitment_manager:natural_army_pair",
                "hyw_recruitment_manager:ability_expires",
                "hyw_recruitment_manager:ability_summon_generation")) {
            if (source.getPersistentData().m_128441_(key)) {
                policy.m_128365_(key, source.getPersistentData().m_128423_(key).m_6426_());
            }
        }
        // An unclaimed natural-army source passes on its own policy with only the seventh
        // component forced to false.
        if (NaturalArmy.unclaimed(source)) {
            var base = NaturalArmy.policy(source);
            var helper = new NaturalArmy.Policy(base.rule(), base.alignment(), base.controllable(),
                    base.costs(), base.xp(), base.teams(), false, base.recruitmentEnabled(),
                    base.affectedByPeaceful(), base.allowFriendlyPlayerAttacks());
            policy.m_128359_("hyw_recruitment_manager:natural_army", TemplateCodec.GSON.toJson(helper));
        }
        var loot = NaturalLoot.settings(source);
        if (loot != null) {
            policy.m_128359_("hyw_recruitment_manager:natural_loot",
                    TemplateCodec.GSON.toJson(loot.helper()));
        }
        return new Origin(source.m_20148_(), identity, policy);
    }

    public static boolean configured(Origin origin) {
        return origin != null && origin.policy().m_128471_("configuredSpawn");
    }

    /**
     * A mob intermediary is stamped only when NativeSpellComponents.effect accepts it, while
     * non-mob entities such as projectiles are always stamped. The early return skips the rewrite
     * when the stored tag already holds exactly these three keys with equal values.
     */
    public static void remember(Entity intermediary, Origin origin) {
        if (origin == null || (intermediary instanceof Mob mob
                && !NativeSpellComponents.effect(mob))) return;
        var identity = UnitIdentityCodec.encode(origin.identity());
        var saved = intermediary.getPersistentData().m_128469_(KEY);
        if (saved.m_128431_().size() == 3 && saved.m_128403_("source")
                && saved.m_128342_("source").equals(origin.source())
                && saved.m_128425_("policy", 10)
                && saved.m_128469_("policy").equals(origin.policy())
                && saved.m_128425_("identity", 10)
                && saved.m_128469_("identity").equals(identity)) return;
        var tag = new CompoundTag();
        tag.m_128362_("source", origin.source());
        tag.m_128365_("identity", identity);
        tag.m_128365_("policy", origin.policy().m_6426_());
        intermediary.getPersistentData().m_128365_(KEY, tag);
    }

    /**
     * A non-mob entity uses its own stamp first and skips the owner walk; if the stamp exists but
     * fails to decode, null is returned without walking. A mob goes straight to the walk, so a
     * live identity wins over any stamp.
     */
    public static Origin origin(Entity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel)) return null;
        if (!(entity instanceof Mob)) {
            var saved = entity.getPersistentData().m_128469_(KEY);
            if (hasSavedOrigin(saved)) return savedOrigin(saved);
        }
        // The identity-based set detects cycles by object identity rather than by equals.
        return origin(entity, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * Reads only the stamp; it never walks owners or captures from a live identity.
     */
    public static Origin saved(Entity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel)) return null;
        var tag = entity.getPersistentData().m_128469_(KEY);
        return hasSavedOrigin(tag) ? savedOrigin(tag) : null;
    }

    /**
     * All three parts must be present, and a partial stamp counts as absent.
     */
    private static boolean hasSavedOrigin(CompoundTag saved) {
        return saved.m_128403_("source")
                && saved.m_128425_("identity", 10) && saved.m_128425_("policy", 10);
    }

    /**
     * A decoding failure yields null instead of an exception, so a corrupt stamp simply means no
     * origin.
     */
    private static Origin savedOrigin(CompoundTag saved) {
        try {
            return new Origin(saved.m_128342_("source"),
                    UnitIdentityCodec.decode(saved.m_128469_("identity")),
                    saved.m_128469_("policy").m_6426_());
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * Depth-first search over owner links, capped at 16 visited entities; an entity seen before
     * returns null, so owner cycles terminate. For each entity it tries, in order, the live unit
     * identity, then the stamp, then each owner in the order owners lists them, and the first
     * non-null result wins.
     */
    private static Origin origin(Entity entity, Set<Entity> visited) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel)
                || visited.size() >= 16 || !visited.add(entity)) return null;
        if (entity instanceof Mob mob) {
            var id = UnitService.readIdentity(mob).orElse(null);
            if (id != null) return capture(mob, id);
        }
        var saved = entity.getPersistentData().m_128469_(KEY);
        if (hasSavedOrigin(saved)) return savedOrigin(saved);
        for (var owner : owners(entity)) {
            var origin = origin(owner, visited);
            if (origin != null) return origin;
        }
        return null;
    }

    /**
     * Gathers candidate owners from the direct owner links and from reflective summoner or owner
     * accessors. The same owner may appear twice, and origin's visited set skips the repeat.
     */
    public static List<Entity> owners(Entity entity) {
        var result = new ArrayList<Entity>();
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            result.add(projectile.m_19749_());
        }
        if (entity instanceof OwnableEntity ownable && ownable.m_269323_() != null) {
            result.add(ownable.m_269323_());
        }
        if (entity instanceof Vex vex && vex.m_19749_() != null) result.add(vex.m_19749_());
        // getMethod and getField find only public members, inherited ones included, and any lookup
        // failure simply leaves that name out.
        var accessors = OWNERS.computeIfAbsent(entity.getClass(), type -> {
            var methods = new ArrayList<Method>();
            var fields = new ArrayList<Field>();
            for (var name : List.of("getSummoner", "getTrueOwner", "getOwner")) {
                try {
                    var getter = type.getMethod(name);
                    if (Entity.class.isAssignableFrom(getter.getReturnType())) methods.add(getter);
                } catch (ReflectiveOperationException | RuntimeException
                        | LinkageError ignored) {}
            }
            for (var name : List.of("summoner", "trueOwner", "owner")) {
                try {
                    var property = type.getField(name);
                    if (!Modifier.isStatic(property.getModifiers())
                            && Entity.class.isAssignableFrom(property.getType())) {
                        fields.add(property);
                    }
                } catch (ReflectiveOperationException | RuntimeException
                        | LinkageError ignored) {}
            }
            return new Accessors(List.copyOf(methods), List.copyOf(fields));
        });
        for (var method : accessors.methods()) {
            try {
                // The self-check keeps an entity from listing itself as its own owner. Errors are
                // swallowed so that one broken accessor does not hide the others.
                if (method.invoke(entity) instanceof Entity owner && owner != entity) {
                    result.add(owner);
                }
            } catch (ReflectiveOperationException | RuntimeException
                    | LinkageError ignored) {}
        }
        for (var field : accessors.fields()) {
            try {
                if (field.get(entity) instanceof Entity owner && owner != entity) {
                    result.add(owner);
                }
            } catch (ReflectiveOperationException | RuntimeException
                    | LinkageError ignored) {}
        }
        return result;
    }

    /**
     * origin must not be null. Lifetime is handled first, and ability_expires is absent from the
     * copy list below because inheritLifetime merges it instead of overwriting it.
     */
    public static void applyPolicy(Origin origin, Mob child) {
        var policy = origin.policy();
        inheritLifetime(policy, child);
        NativeTemplateSettings.naturalHelperDefaults(child);
        // Birth despawn permission is set only for children without a family id, the same rule
        // inheritBirthPermission follows.
        if (NativeTemplateSettings.familyId(child).isEmpty()) {
            child.getPersistentData().m_128379_(
                    SummonedPersistence.BIRTH_DESPAWN,
                    policy.m_128471_("helperDespawnAllowed"));
        }
        // When the snapshot has no relationOwner, as for hostile sources, the identity's owner is
        // passed instead.
        SummonAlignment.inheritSnapshot(child, policy.m_128471_("hostile"),
                policy.m_128403_("relationOwner")
                        ? policy.m_128342_("relationOwner") : origin.identity().ownerId());
        if (policy.m_128441_("requiresSupply")) {
            NativeSupplyBridge.setRequirement(child, policy.m_128471_("requiresSupply"));
        }
        for (var key : List.of("hyw_recruitment_manager:natural_army",
                "hyw_recruitment_manager:combat_stance",
                "hyw_recruitment_manager:natural_army_leader",
                "hyw_recruitment_manager:natural_army_pair",
                "hyw_recruitment_manager:natural_loot",
                "hyw_recruitment_manager:ability_summon_generation")) {
            if (policy.m_128441_(key)) {
                child.getPersistentData().m_128365_(key, policy.m_128423_(key).m_6426_());
            }
        }
        // Runs after the copy loop, so NaturalArmy.policy sees the natural-army data just written.
        if (NaturalArmy.unclaimed(child)) NaturalArmy.policy(child);
        // Persistence is applied last so that it sees the helper and birth-despawn data set above.
        if (child.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) {
            SummonedPersistence.apply(child);
        }
    }

    /**
     * Merges the source's expiry into the child, ignoring negative source values. The child takes
     * the source value if it has none, or if the source value is positive and the child's is
     * non-positive or later. For example, source 500 and child 800 give 500; source 0 and child
     * 800 stay 800; source 0 with no child value gives 0.
     */
    public static void inheritLifetime(CompoundTag sourceData, Mob child) {
        var key = "hyw_recruitment_manager:ability_expires";
        if (!sourceData.m_128425_(key, 4)) return;
        var outer = sourceData.m_128454_(key);
        if (outer < 0) return;
        var childData = child.getPersistentData();
        var own = childData.m_128454_(key);
        if (!childData.m_128425_(key, 4)
                || outer > 0 && (own <= 0 || outer < own)) {
            childData.m_128356_(key, outer);
        }
    }
}
