/*
 * Stores each managed mob's template settings as one compound in its persistent data under KEY,
 * and reads them back through per-mob caches that compare the stored JSON text before reparsing.
 * Writers such as mark, capabilities, recordKill and setHideArmor rebuild the compound from a
 * copy, store it back, then call invalidateRender so cached render values are dropped. A
 * thread-local chain of RenderScope objects lets render code reuse the settings tag and parsed
 * behavior for one mob. ClientSettings carries a validated subset between clientSettings and
 * accept. copyTo, inheritPhase and the helper methods move settings onto replacement or helper
 * mobs.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.google.gson.JsonObject;
import com.garmera.hywrecruitmentmanager.abilities.AbilityRuntime;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.ManagedEditedAttributes;
import com.garmera.hywrecruitmentmanager.combat.features.CombatFeaturesRuntime;
import com.garmera.hywrecruitmentmanager.compat.NativeHywEntities;
import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.LevelProgressionSpec;
import com.garmera.hywrecruitmentmanager.editor.data.LoadoutSpec;
import com.garmera.hywrecruitmentmanager.editor.data.MageSpec;
import com.garmera.hywrecruitmentmanager.editor.data.RandomSpawnSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkillSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;
import com.garmera.hywrecruitmentmanager.editor.data.SoundOverridesSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.TransportSpec;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.runtime.random.RandomSpawnResolver;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;
import com.garmera.hywrecruitmentmanager.unit.KeepAwake;
import com.garmera.hywrecruitmentmanager.unit.UnitService;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;

public final class NativeTemplateSettings {
    /**
     * Persistent-data key of the settings compound; managed(mob) treats the key's mere presence as
     * the mob being managed, so writing anything under it opts the mob in.
     */
    public static final String KEY = "hyw_recruitment_manager:native_settings";
    /**
     * Weak keys let entries go away with the mob, and the synchronized wrapper guards the weak map
     * against concurrent get and put; an entry is reused only while the stored JSON text equals
     * its json.
     */
    private static final Map<Mob, CachedBehavior> BEHAVIORS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * serialized starts as null and is filled later by serializedBehavior, but only for the same
     * value instance.
     */
    private record CachedBehavior(String json, EntityBehavior value, String serialized) {}
    /**
     * Keeps the id string of each attribute id so attribute lookups do not rebuild it.
     */
    private static final Map<ResourceLocation, String> ATTRIBUTE_KEYS = new ConcurrentHashMap<>();

    private NativeTemplateSettings() {
    }

    /**
     * Top of the current thread's scope chain; each scope links to the scope that was current when
     * it was created.
     */
    private static final ThreadLocal<RenderScope> RENDER = new ThreadLocal<>();

    /**
     * Per-thread render cache for one mob, meant for try-with-resources; closing it restores the
     * nearest outer scope that is still open. The public skin and siege slots are cleared together
     * with the private caches by invalidateRender.
     */
    public static final class RenderScope implements AutoCloseable {
        private final Mob mob;
        private final RenderScope previous;
        /**
         * Filled on first use by behavior(mob); null means not read yet.
         */
        private EntityBehavior behavior;
        /**
         * Filled on first use by tag(), so repeated settings lookups during one render skip the
         * persistent-data fetch.
         */
        private CompoundTag tag;
        /**
         * Makes close idempotent and lets a later close skip scopes that were already closed out
         * of order.
         */
        private boolean closed;
        public SkinSpec skin;
        public Boolean siege;

        private RenderScope(Mob mob) {
            this.mob = mob;
            // Captured at construction, so scopes nest in creation order even when they are closed
            // in another order.
            previous = RENDER.get();
        }

        private CompoundTag tag() {
            if (tag == null) {
                tag = mob.getPersistentData().m_128469_(KEY);
            }
            return tag;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }

            closed = true;
            // Only the current top scope changes RENDER; an inner scope closed out of order is
            // just flagged. Example: A is opened, then B; A closes first and is only marked
            // closed; when B closes, the walk skips A, reaches null and removes RENDER.
            if (RENDER.get() == this) {
                // Fall back to the nearest enclosing scope that is still open.
                RenderScope next = previous;
                while (next != null && next.closed) {
                    next = next.previous;
                }

                if (next == null) {
                    RENDER.remove();
                } else {
                    RENDER.set(next);
                }
            }
        }
    }

    /**
     * Opens a scope for mob and makes it current; returns null unless f_46443_ is set on the mob's
     * level. A null result still works in try-with-resources, which skips closing a null resource.
     */
    public static RenderScope beginRender(Mob mob) {
        if (!mob.m_9236_().f_46443_) {
            return null;
        }

        RenderScope scope = new RenderScope(mob);
        RENDER.set(scope);
        return scope;
    }

    /**
     * Returns the top scope only when it belongs to this exact mob instance; an outer scope for
     * the same mob hidden under another mob's scope is not found, so the caller reads uncached
     * data.
     */
    public static RenderScope renderScope(Mob mob) {
        if (!mob.m_9236_().f_46443_) return null;
        RenderScope scope = RENDER.get();
        return scope != null
            && scope.mob == mob ? scope : null;
    }

    /**
     * Drops this thread's whole chain without closing the scopes, so their closed flags stay
     * false.
     */
    public static void clearRenderScopes() {
        RENDER.remove();
    }

    /**
     * Walks the whole chain, not only the top, because the same mob can have several nested
     * scopes; each matching scope loses its cached tag, behavior, skin and siege, so the next read
     * sees the newly stored compound.
     */
    public static void invalidateRender(Mob mob) {
        RenderScope scope = RENDER.get();
        while (scope != null) {
            if (scope.mob == mob) {
                scope.behavior = null;
                scope.tag = null;
                scope.skin = null;
                scope.siege = null;
            }
            scope = scope.previous;
        }
    }

    /**
     * Uses the matching render scope's cached compound when there is one, so repeated reads during
     * one render share a single fetch.
     */
    private static CompoundTag settings(Mob mob) {
        RenderScope scope = renderScope(mob);
        return scope == null
            ? mob.getPersistentData().m_128469_(KEY)
            : scope.tag();
    }

    /**
     * Writes an editor EntitySpec into the settings compound. Both the custom-skin and the
     * custom-sound checks throw before anything is written, so a rejected spec leaves the stored
     * settings unchanged. Starting from a copy of the existing compound keeps keys that only
     * capabilities or recordKill write, such as level and kills.
     */
    public static void mark(Mob mob, EntitySpec spec) {
        if (spec.skin().custom() && !CustomSkinRuntime.allowed(mob)) {
            throw new IllegalArgumentException("Custom skins are unavailable for HYW units");
        }

        if (spec.sounds().custom()
            && NativeHywEntities.contains(mob)) {
            throw new IllegalArgumentException("Custom sounds are unavailable for HYW units");
        }

        CompoundTag tag = mob.getPersistentData()
            .m_128469_(KEY)
            .m_6426_();
        // Stored inverted: true means the spec does not use default equipment, which is what
        // equipment(mob) later returns.
        tag.m_128379_("equipment", !spec.defaultEquipment());
        if (spec.skin().custom()) {
            tag.m_128359_("skin", TemplateCodec.GSON.toJson(spec.skin()));
        } else {
            // Removing the key instead of writing a default means a non-custom spec clears any
            // earlier custom skin.
            tag.m_128473_("skin");
        }

        tag.m_128379_("aiOverride", spec.aiOverride());
        tag.m_128347_("projectileDamage", spec.projectileDamage());
        // A siege-category unit on a server level that keeps the plain default behavior and is not
        // a siege operator gets the default transport added. siegeOperator reads the compound
        // still stored on the mob, so it reflects an earlier capabilities call, not this spec.
        EntityBehavior behavior = spec.behavior();
        if (EntityBehavior.DEFAULT.equals(behavior)
            && mob.m_9236_() instanceof ServerLevel
            && UnitService.readIdentity(mob)
                .map(id -> id.category() == UnitCategory.SIEGE)
                .orElse(false)
            && !siegeOperator(mob)) {
            behavior = behavior.withTransport(TransportSpec.DEFAULT);
        }

        tag.m_128359_("behavior", TemplateCodec.GSON.toJson(behavior));
        tag.m_128359_("projectileAmmo", spec.projectileAmmo());
        tag.m_128359_("mage", TemplateCodec.GSON.toJson(spec.mage()));
        tag.m_128359_("abilities", TemplateCodec.GSON.toJson(spec.abilities()));
        tag.m_128359_("skills", TemplateCodec.GSON.toJson(spec.skills()));
        tag.m_128359_("features", TemplateCodec.GSON.toJson(spec.features()));
        if (spec.sounds().custom()) {
            tag.m_128359_("sounds", TemplateCodec.GSON.toJson(spec.sounds()));
        } else {
            // Same rule as for skin: a non-custom spec drops stale custom sounds.
            tag.m_128473_("sounds");
        }

        tag.m_128359_("progression", TemplateCodec.GSON.toJson(spec.progression()));
        tag.m_128359_("randomSpawn", TemplateCodec.GSON.toJson(spec.randomSpawn()));
        tag.m_128359_("loadouts", TemplateCodec.GSON.toJson(spec.loadouts()));
        // Each slot name maps to its own flag; unbreakable(mob, slot) treats slots missing here as
        // unbreakable.
        var durability = new CompoundTag();
        spec.unbreakableEquipment().forEach(durability::m_128379_);
        tag.m_128365_("unbreakableEquipment", durability);
        // A fresh compound, so attributes left out of the spec disappear instead of surviving from
        // an earlier mark.
        CompoundTag attributes = new CompoundTag();
        spec.attributes()
            .forEach(attributes::m_128347_);
        tag.m_128365_("attributes", attributes);
        mob.getPersistentData()
            .m_128365_(KEY, tag);
        // Render caches for this mob may still describe the old compound, so they are cleared
        // after the store.
        invalidateRender(mob);
        KeepAwake.apply(mob);
    }

    /**
     * Writes the template-level capability fields into a copy of the settings and stores it back,
     * leaving every other key, including behavior and kills, as it was.
     */
    public static void capabilities(Mob mob, UnitTemplate template) {
        CompoundTag tag = mob.getPersistentData().m_128469_(KEY).m_6426_();
        tag.m_128379_("rideable", template.rideable());
        tag.m_128379_("siegeOperator", template.siegeOperator());
        tag.m_128359_("scrollAppearance", template.scrollAppearance());
        tag.m_128405_("level", template.level());
        tag.m_128359_("familyId", template.familyId());
        mob.getPersistentData().m_128365_(KEY, tag);
        invalidateRender(mob);
    }

    /**
     * Reads through settings(mob), so inside a render scope the value comes from the scope's
     * cached compound.
     */
    public static boolean aiOverride(Mob mob) {
        return settings(mob).m_128471_("aiOverride");
    }

    /**
     * Cache entry keyed by the exact JSON text it was parsed from.
     */
    private record CachedMage(String json, MageSpec value) {
    }

    private static final Map<Mob, CachedMage> MAGES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Parses the mage JSON with a per-mob cache. Text that is empty or longer than 65,536
     * characters returns DEFAULT without being parsed or cached. Malformed JSON, or JSON that
     * parses to null, also yields DEFAULT, but that result is cached against the text, so the same
     * bad string is not reparsed on every call. Reads persistent data directly, not through a
     * render scope.
     */
    public static MageSpec mage(Mob mob) {
        String json = mob.getPersistentData().m_128469_(KEY).m_128461_("mage");
        if (json.isEmpty() || json.length() > 65_536) return MageSpec.DEFAULT;
        CachedMage cached = MAGES.get(mob);
        if (cached != null && cached.json().equals(json)) return cached.value();
        MageSpec result;
        try {
            result = TemplateCodec.GSON.fromJson(json, MageSpec.class);
        } catch (RuntimeException invalid) {
            result = null;
        }
        if (result == null) {
            result = MageSpec.DEFAULT;
        }
        MAGES.put(mob, new CachedMage(json, result));
        return result;
    }

    private record CachedExtension(String json, Object value) {
    }

    private static final Map<Mob, Map<String, CachedExtension>> EXTENSIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Generic form of the mage lookup for the other JSON-valued keys: the same 65,536-character
     * limit, the same fallback on empty, malformed or null JSON, and a cache per mob with one
     * entry per key. Each shown accessor pairs its key with a single type, which keeps the cast on
     * cached values valid.
     */
    private static <T> T extension(Mob mob, String key, Class<T> type, T fallback) {
        String json = mob.getPersistentData().m_128469_(KEY).m_128461_(key);
        if (json.isEmpty() || json.length() > 65_536) {
            return fallback;
        }

        // One inner map per mob, which goes away with the mob when the weak outer entry is
        // collected.
        Map<String, CachedExtension> map = EXTENSIONS.computeIfAbsent(mob, m -> new HashMap<>());
        CachedExtension cached = map.get(key);
        if (cached != null
                && cached.json().equals(json)) {
            return type.cast(cached.value());
        }

        T value;
        try {
            value = TemplateCodec.GSON.fromJson(json, type);
        } catch (RuntimeException invalid) {
            value = null;
        }

        if (value == null) {
            value = fallback;
        }

        map.put(key, new CachedExtension(json, value));
        return value;
    }

    /**
     * Each accessor below names its stored key and the DEFAULT returned when that key is empty,
     * too long or unparsable.
     */
    public static AbilitySpec abilities(Mob mob) { return extension(mob, "abilities", AbilitySpec.class, AbilitySpec.DEFAULT); }

    public static SkillSpec skills(Mob mob) { return extension(mob, "skills", SkillSpec.class, SkillSpec.DEFAULT); }

    public static CombatFeaturesSpec features(Mob mob) {
        return extension(
            mob,
            "features",
            CombatFeaturesSpec.class,
            CombatFeaturesSpec.DEFAULT
        );
    }

    public static RandomSpawnSpec randomSpawn(Mob mob) {
        return extension(mob, "randomSpawn", RandomSpawnSpec.class, RandomSpawnSpec.DEFAULT);
    }

    public static LoadoutSpec loadouts(Mob mob) { return extension(mob, "loadouts", LoadoutSpec.class, LoadoutSpec.DEFAULT); }

    public static LevelProgressionSpec progression(Mob mob) { return extension(mob, "progression", LevelProgressionSpec.class, LevelProgressionSpec.DEFAULT); }

    public static SoundOverridesSpec sounds(Mob mob) { return extension(mob, "sounds", SoundOverridesSpec.class, SoundOverridesSpec.DEFAULT); }

    /**
     * Returns true unless the slot holds an explicit false. Example: no entry for a slot gives
     * true, a stored true gives true, and only a stored false gives false; an entry of another tag
     * type is ignored and also gives true.
     */
    public static boolean unbreakable(Mob mob, String slot) {
        var durability = mob.getPersistentData().m_128469_(KEY).m_128469_("unbreakableEquipment");
        // 1 is the byte tag type
        return !durability.m_128425_(slot, 1) || durability.m_128471_(slot);
    }

    /**
     * Changes only hideArmor in the stored behavior by round-tripping the current behavior through
     * a JSON tree. Other behavior fields keep the values behavior(mob) returns, so a missing or
     * unparsable behavior is stored as DEFAULT's fields plus hideArmor.
     */
    public static void setHideArmor(Mob mob, boolean hidden) {
        CompoundTag tag = mob.getPersistentData().m_128469_(KEY).m_6426_();
        JsonObject json = TemplateCodec.GSON.toJsonTree(behavior(mob)).getAsJsonObject();
        json.addProperty("hideArmor", hidden);
        tag.m_128359_("behavior", TemplateCodec.GSON.toJson(json));
        mob.getPersistentData().m_128365_(KEY, tag);
        invalidateRender(mob);
    }

    /**
     * Inside a matching render scope the parsed behavior is kept on the scope, so one render looks
     * it up once; outside a scope, every call goes to readBehavior and its weak cache.
     */
    public static EntityBehavior behavior(Mob mob) {
        RenderScope scope = renderScope(mob);
        if (scope == null) {
            return readBehavior(mob);
        }

        if (scope.behavior == null) {
            scope.behavior = readBehavior(mob);
        }

        return scope.behavior;
    }

    /**
     * Parses the stored behavior JSON, capped at 8,192 characters, and gives DEFAULT for empty,
     * oversized, malformed or null results. Empty and oversized text returns before the cache is
     * touched, so an older cache entry stays in place. Each fresh parse replaces the cache entry
     * and resets serialized to null.
     */
    private static EntityBehavior readBehavior(Mob mob) {
        String json = settings(mob).m_128461_("behavior");
        if (json.isEmpty()
            || json.length() > 8_192) {
            return EntityBehavior.DEFAULT;
        }

        CachedBehavior cached = BEHAVIORS.get(mob);
        if (cached != null
            && cached.json()
                .equals(json)) {
            return cached.value();
        }

        EntityBehavior value;
        try {
            EntityBehavior result
                = TemplateCodec.GSON.fromJson(json, EntityBehavior.class);
            value = result == null ? EntityBehavior.DEFAULT : result;
        } catch (RuntimeException invalid) {
            value = EntityBehavior.DEFAULT;
        }

        BEHAVIORS.put(
            mob,
            new CachedBehavior(json, value, null)
        );
        return value;
    }

    /**
     * Returns the behavior as JSON text and reuses work by object identity. DEFAULT maps to the
     * precomputed string. For any other value, the string is stored on the BEHAVIORS entry only if
     * that entry still holds this very instance; when the entry is absent or holds another
     * instance, the string is returned without being stored.
     */
    public static String serializedBehavior(Mob mob) {
        EntityBehavior value = behavior(mob);
        if (value == EntityBehavior.DEFAULT) {
            return DefaultBehaviorJson.VALUE;
        }

        CachedBehavior cached = BEHAVIORS.get(mob);
        if (cached != null
            && cached.value() == value
            && cached.serialized() != null) {
            return cached.serialized();
        }

        String serialized = TemplateCodec.GSON.toJson(value);
        if (cached != null
            && cached.value() == value) {
            BEHAVIORS.put(
                mob,
                new CachedBehavior(
                    cached.json(),
                    value,
                    serialized
                )
            );
        }

        return serialized;
    }

    /**
     * Holder class, so the DEFAULT JSON is built on first use rather than when
     * NativeTemplateSettings is loaded.
     */
    private static final class DefaultBehaviorJson {
        private static final String VALUE = TemplateCodec.GSON.toJson(EntityBehavior.DEFAULT);
    }

    /**
     * Returns -1.0 as the unset value when the key is missing, not a double, non-finite, negative
     * or above 1,000,000; for example, a stored 2,500,000 reads back as -1.0.
     */
    public static double projectileDamage(Mob mob) {
        CompoundTag tag = mob.getPersistentData().m_128469_(KEY);
        // 6 is the double tag type
        if (!tag.m_128425_("projectileDamage", 6)) return -1.0D;
        double value = tag.m_128459_("projectileDamage");
        return Double.isFinite(value) && value >= 0.0D && value <= 1_000_000.0D ? value : -1.0D;
    }

    private record CachedAmmo(String raw, String value) {
    }

    private static final Map<Mob, CachedAmmo> AMMUNITION = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns the stored ammunition selection if ItemStackSelection.validate accepts it, and an
     * empty string otherwise. The outcome is cached against the raw text, so a given string is
     * validated once per mob until it changes. An empty string skips validation and is returned as
     * is.
     */
    public static String projectileAmmo(Mob mob) {
        String value = mob.getPersistentData().m_128469_(KEY).m_128461_("projectileAmmo");
        CachedAmmo cached = AMMUNITION.get(mob);
        if (cached != null && cached.raw().equals(value)) {
            return cached.value();
        }

        String checked;
        try {
            if (!value.isEmpty()) {
                ItemStackSelection.validate(value);
            }

            checked = value;
        } catch (RuntimeException invalid) {
            checked = "";
        }

        AMMUNITION.put(mob, new CachedAmmo(value, checked));
        return checked;
    }

    /**
     * Read straight from persistent data, unlike siegeOperator, which goes through settings(mob)
     * and its render cache.
     */
    public static boolean rideable(Mob mob) {
        return mob.getPersistentData()
            .m_128469_(KEY)
            .m_128471_("rideable");
    }

    public static boolean siegeOperator(Mob mob) {
        return settings(mob)
            .m_128471_("siegeOperator");
    }

    /**
     * A missing or zero level reads as 1, and negative values are raised to 1 as well.
     */
    public static int level(Mob mob) {
        return Math.max(
            1,
            mob.getPersistentData()
                .m_128469_(KEY)
                .m_128451_("level")
        );
    }

    public static String familyId(Mob mob) {
        return mob.getPersistentData().m_128469_(KEY).m_128461_("familyId");
    }

    /**
     * Negative stored kills read as 0.
     */
    public static int kills(Mob mob) {
        return Math.max(
            0,
            mob.getPersistentData()
                .m_128469_(KEY)
                .m_128451_("kills")
        );
    }

    /**
     * Adds one kill and saturates at Integer.MAX_VALUE: with kills already at Integer.MAX_VALUE,
     * the min gives MAX_VALUE - 1 and adding one gives MAX_VALUE again, so the counter never wraps
     * negative.
     */
    public static void recordKill(Mob mob) {
        CompoundTag tag = mob.getPersistentData().m_128469_(KEY).m_6426_();
        tag.m_128405_("kills", Math.min(Integer.MAX_VALUE - 1, kills(mob)) + 1);
        mob.getPersistentData().m_128365_(KEY, tag);
        invalidateRender(mob);
    }

    /**
     * Snapshot of the fields carried by ClientSettings, each taken from the getters above, so
     * damage, ammunition and kills arrive already clamped or checked.
     */
    public static ClientSettings clientSettings(Mob mob) {
        return new ClientSettings(
            managed(mob),
            equipment(mob),
            aiOverride(mob),
            projectileDamage(mob),
            rideable(mob),
            siegeOperator(mob),
            level(mob),
            kills(mob),
            behavior(mob),
            projectileAmmo(mob),
            skills(mob),
            loadouts(mob),
            CustomSkinRuntime.skin(mob)
        );
    }

    /**
     * Does nothing when the snapshot's managed flag is false, so EMPTY changes nothing. The
     * compound is built new, not copied, so keys ClientSettings does not carry, such as mage,
     * abilities, features, progression, attributes and familyId, are removed from the mob. The
     * skin goes through CustomSkinRuntime after the store and becomes SkinSpec.DEFAULT when custom
     * skins are not allowed for the mob.
     */
    public static void accept(Mob mob, ClientSettings settings) {
        if (!settings.managed()) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("equipment", settings.equipment());
        tag.m_128379_("aiOverride", settings.aiOverride());
        tag.m_128347_("projectileDamage", settings.projectileDamage());
        tag.m_128379_("rideable", settings.rideable());
        tag.m_128379_("siegeOperator", settings.siegeOperator());
        tag.m_128405_("level", settings.level());
        tag.m_128405_("kills", settings.kills());
        tag.m_128359_("behavior", TemplateCodec.GSON.toJson(settings.behavior()));
        tag.m_128359_("projectileAmmo", settings.projectileAmmo());
        tag.m_128359_("skills", TemplateCodec.GSON.toJson(settings.skills()));
        tag.m_128359_("loadouts", TemplateCodec.GSON.toJson(settings.loadouts()));
        mob.getPersistentData().m_128365_(KEY, tag);
        invalidateRender(mob);
        CustomSkinRuntime.set(mob, CustomSkinRuntime.allowed(mob) ? settings.skin() : SkinSpec.DEFAULT);
    }

    /**
     * Validated carrier of the client-visible settings. Each shorter constructor fills one
     * trailing component with its default and delegates, ending at the full constructor, which
     * normalizes nulls and rejects out-of-range values.
     */
    public record ClientSettings(boolean managed, boolean equipment, boolean aiOverride, double projectileDamage, boolean rideable, boolean siegeOperator, int level, int kills, EntityBehavior behavior, String projectileAmmo, SkillSpec skills, LoadoutSpec loadouts, SkinSpec skin) {
        public ClientSettings(boolean managed, boolean equipment, boolean aiOverride, double projectileDamage, boolean rideable, boolean siegeOperator, int level, int kills, EntityBehavior behavior, String projectileAmmo, SkillSpec skills) {
            this(managed, equipment, aiOverride, projectileDamage, rideable, siegeOperator, level, kills, behavior, projectileAmmo, skills, LoadoutSpec.DEFAULT);
        }

        public ClientSettings(boolean managed, boolean equipment, boolean aiOverride, double projectileDamage, boolean rideable, boolean siegeOperator, int level, int kills, EntityBehavior behavior, String projectileAmmo) {
            this(managed, equipment, aiOverride, projectileDamage, rideable, siegeOperator, level, kills, behavior, projectileAmmo, SkillSpec.DEFAULT);
        }

        public ClientSettings(boolean managed, boolean equipment, boolean aiOverride, double projectileDamage, boolean rideable, boolean siegeOperator, int level, int kills, EntityBehavior behavior) {
            this(managed, equipment, aiOverride, projectileDamage, rideable, siegeOperator, level, kills, behavior, "");
        }

        public ClientSettings(boolean managed, boolean equipment, boolean aiOverride, double projectileDamage, boolean rideable, boolean siegeOperator, int level, int kills) {
            this(managed, equipment, aiOverride, projectileDamage, rideable, siegeOperator, level, kills, EntityBehavior.DEFAULT);
        }

        public ClientSettings(boolean managed, boolean equipment, boolean aiOverride, double projectileDamage, boolean rideable, boolean siegeOperator, int level) {
            this(managed, equipment, aiOverride, projectileDamage, rideable, siegeOperator, level, 0);
        }

        public ClientSettings(boolean managed, boolean equipment, boolean aiOverride, double projectileDamage, boolean rideable, boolean siegeOperator, int level, int kills, EntityBehavior behavior, String projectileAmmo, SkillSpec skills, LoadoutSpec loadouts) {
            this(managed, equipment, aiOverride, projectileDamage, rideable, siegeOperator, level, kills, behavior, projectileAmmo, skills, loadouts, SkinSpec.DEFAULT);
        }

        /**
         * Null skin, loadouts and skills become their DEFAULT, and null ammunition becomes empty;
         * non-empty ammunition must pass ItemStackSelection.validate. A null behavior, a
         * projectileDamage that is non-finite or outside -1 to 1,000,000, a level outside 1 to 512
         * or negative kills throw IllegalArgumentException; -1 passes as the unset damage value.
         */
        public ClientSettings(boolean managed, boolean equipment, boolean aiOverride, double projectileDamage, boolean rideable, boolean siegeOperator, int level, int kills, EntityBehavior behavior, String projectileAmmo, SkillSpec skills, LoadoutSpec loadouts, SkinSpec skin) {
            if (skin == null) {
                skin = SkinSpec.DEFAULT;
            }

            if (loadouts == null) {
                loadouts = LoadoutSpec.DEFAULT;
            }

            if (skills == null) {
                skills = SkillSpec.DEFAULT;
            }

            projectileAmmo = projectileAmmo == null ? "" : projectileAmmo;
            if (!projectileAmmo.isEmpty()) {
                ItemStackSelection.validate(projectileAmmo);
            }

            if (behavior == null
                || !Double.isFinite(projectileDamage)
                || projectileDamage < -1.0D
                || projectileDamage > 1_000_000.0D
                || level < 1
                || level > 512
                || kills < 0) {
                throw new IllegalArgumentException("Invalid template capability packet");
            }

            this.managed = managed;
            this.equipment = equipment;
            this.aiOverride = aiOverride;
            this.projectileDamage = projectileDamage;
            this.rideable = rideable;
            this.siegeOperator = siegeOperator;
            this.level = level;
            this.kills = kills;
            this.behavior = behavior;
            this.projectileAmmo = projectileAmmo;
            this.skills = skills;
            this.loadouts = loadouts;
            this.skin = skin;
        }

        /**
         * Unmanaged placeholder with unset damage and level 1; accept ignores it because managed
         * is false.
         */
        public static final ClientSettings EMPTY = new ClientSettings(false, false, false, -1.0D, false, false, 1);
    }

    /**
     * A mob counts as managed as soon as the settings key exists, even when the compound under it
     * is empty.
     */
    public static boolean managed(Mob mob) {
        return mob.getPersistentData().m_128441_(KEY);
    }

    /**
     * Moves what a replacement mob needs from previous: movement settings and names first, then a
     * copy of the settings compound if previous is managed, then the random-spawn variant,
     * equipment, runtime states and scale. An unmanaged previous leaves the replacement's own
     * settings untouched. The random-spawn spec is read from previous, so it does not depend on
     * the copy having happened.
     */
    public static void copyTo(Mob previous, Mob replacement) {
        FlightAltitude.copyTo(previous, replacement);
        WaterDepth.copyTo(previous, replacement);
        ManagedUnitNames.copy(previous, replacement);
        if (managed(previous)) {
            replacement.getPersistentData()
                .m_128365_(
                    KEY,
                    previous.getPersistentData()
                        .m_128469_(KEY)
                        .m_6426_()
                );
        }

        RandomSpawnResolver.applyChosenVariant(
            replacement,
            randomSpawn(previous)
        );
        ManagedEquipment.inherit(previous, replacement);
        SkillRuntime.copyState(previous, replacement);
        AbilityRuntime.copyState(previous, replacement);
        CombatFeaturesRuntime.copyState(previous, replacement);
        // Scale is copied only when previous has its own scale entry; otherwise the replacement
        // keeps its own scale.
        if (previous.getPersistentData().m_128441_("hyw_recruitment_manager:scale")) {
            ScaleRuntime.set(replacement, ScaleRuntime.get(previous));
        }
    }

    /**
     * Passes previous's parsed behavior as JSON through inheritHelperBehavior, so the helper takes
     * every behavior field but keeps its own normalAttacks choice.
     */
    public static void inheritBehavior(Mob previous, Mob helper) {
        inheritHelperBehavior(
            TemplateCodec.GSON.toJson(
                behavior(previous)
            ),
            helper
        );
    }

    /**
     * Gives an unmanaged helper the DEFAULT behavior JSON directly; storing it creates the
     * settings key, so the helper becomes managed and later calls do nothing.
     */
    public static void naturalHelperDefaults(Mob helper) {
        if (!managed(helper)) {
            inheritBehavior(DefaultBehaviorJson.VALUE, helper);
        }
    }

    /**
     * Before storing the JSON, forces extensions.normalAttacks to the helper's current value, or
     * to true when the helper has no stored behavior. Example: previous has normalAttacks false
     * and the helper has no behavior, so the JSON is rewritten with true. The JSON is rebuilt only
     * when the values differ; otherwise the input text is stored unchanged.
     */
    public static void inheritHelperBehavior(
        String json,
        Mob helper
    ) {
        // Keep the helper's own normal-attack choice if it already has a behavior.
        boolean normal = helper.getPersistentData()
            .m_128469_(KEY)
            .m_128441_("behavior")
                ? behavior(helper).extensions()
                    .normalAttacks()
                : true;
        EntityBehavior selected = TemplateCodec.GSON.fromJson(
            json,
            EntityBehavior.class
        );

        if (selected.extensions().normalAttacks()
                != normal) {
            var object = TemplateCodec.GSON.toJsonTree(selected)
                .getAsJsonObject();
            object.getAsJsonObject("extensions")
                .addProperty("normalAttacks", normal);
            json = object.toString();
        }

        inheritBehavior(json, helper);
    }

    /**
     * Stores the given text as the helper's behavior on a copy of its compound without parsing it;
     * readBehavior later reads an unparsable string as DEFAULT.
     */
    public static void inheritBehavior(String json, Mob helper) {
        CompoundTag tag = helper.getPersistentData()
                .m_128469_(KEY)
                .m_6426_();
        tag.m_128359_(
            "behavior",
            json
        );
        helper.getPersistentData()
            .m_128365_(KEY, tag);
    }

    /**
     * Carries settings from previous onto a replacement phase mob and replaces its edited
     * attributes with the given map. The result starts from the replacement's own compound, so
     * keys outside the copied list, such as equipment and skin, stay as the replacement had them.
     */
    public static void inheritPhase(
        Mob previous,
        Mob replacement,
        Map<String, Double> attributes
    ) {
        FlightAltitude.copyTo(previous, replacement);
        WaterDepth.copyTo(previous, replacement);
        ManagedUnitNames.copy(previous, replacement);
        CompoundTag tag = replacement.getPersistentData().m_128469_(KEY).m_6426_();
        CompoundTag source = previous.getPersistentData().m_128469_(KEY);
        // behavior and aiOverride are written from previous's parsed values, so an unparsable
        // stored behavior arrives as DEFAULT's JSON.
        tag.m_128359_("behavior", TemplateCodec.GSON.toJson(behavior(previous)));
        tag.m_128379_("aiOverride", aiOverride(previous));
        // Each listed key is copied, as a copy of its own, only when previous has it; a key that
        // previous lacks keeps the replacement's value instead of being removed.
        for (String key : new String[]{"rideable", "siegeOperator", "level", "familyId", "kills", "progression", "progressionExperience", "progressionStartLevel", "projectileDamage", "projectileAmmo", "mage", "abilities", "skills", "features", "randomSpawn", "loadouts", "unbreakableEquipment", "sounds"}) {
            if (source.m_128441_(key)) {
                tag.m_128365_(key, source.m_128423_(key).m_6426_());
            }
        }

        // A fresh compound built from the given map replaces any attributes the replacement had.
        CompoundTag values = new CompoundTag();
        attributes.forEach(values::m_128347_);
        tag.m_128365_("attributes", values);
        replacement.getPersistentData().m_128365_(KEY, tag);
        // Runs after the new compound is stored, and ManagedEditedAttributes.bind follows once the
        // new attributes entry is in place.
        RandomSpawnResolver.applyChosenVariant(
            replacement,
            randomSpawn(previous)
        );
        ManagedEditedAttributes.bind(replacement);
        ManagedEquipment.inherit(previous, replacement);
        SkillRuntime.copyState(previous, replacement);
        AbilityRuntime.copyState(previous, replacement);
        CombatFeaturesRuntime.copyState(previous, replacement);
    }

    /**
     * True when the last mark had a spec without default equipment, or when accept stored true.
     */
    public static boolean equipment(Mob mob) {
        return mob.getPersistentData()
            .m_128469_(KEY)
            .m_128471_("equipment");
    }

    /**
     * Returns an edited attribute value, or null when the attribute has no registry id, no double
     * entry exists under its id string, the value is non-finite, or m_6740_ on the attribute would
     * change it. Out-of-range values are therefore ignored rather than adjusted.
     */
    public static Double attribute(Mob mob, Attribute attribute) {
        ResourceLocation id = ForgeRegistries.ATTRIBUTES.getKey(attribute);
        if (id == null) {
            return null;
        }

        CompoundTag values = mob.getPersistentData().m_128469_(KEY).m_128469_("attributes");
        // Builds each id's string once and reuses it on later calls.
        String key = ATTRIBUTE_KEYS.computeIfAbsent(id, ResourceLocation::toString);
        if (!values.m_128425_(key, 6)) {
            return null;
        }

        double value = values.m_128459_(key);
        return Double.isFinite(value) && attribute.m_6740_(value) == value ? value : null;
    }
}
