/*
 * Bridges editor unit templates and the recruitment system's native config. A template level and
 * one of its payment options are packed into a single byte level, (level − 1) × 8 + option + 1,
 * which find and level unpack again. available merges native units, minus deleted or
 * template-replaced levels, with the accessible template families of a category. imports and
 * exportNativeLevels turn the cached native config, read through baseUnits, into editable
 * templates or JSON snapshots. Lookups go through the server's TemplateStore, and find, hasFamily
 * and replaced, which fetch the current server themselves, answer empty or false unless it exists
 * and m_18695_() is true.
 */
package com.garmera.hywrecruitmentmanager.editor.recruitment;

import com.google.gson.JsonObject;
import com.garmera.hywrecruitmentmanager.editor.TemplateStore;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.FactionDefinition;
import com.garmera.hywrecruitmentmanager.editor.data.NativeSource;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.mixin.RecruitmentConfigAccess;
import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import ydmsama.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import ydmsama.hundred_years_war.main.recruitment.RecruitmentCategory;
import ydmsama.hundred_years_war.main.recruitment.RecruitmentConditionChecker;
import ydmsama.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import ydmsama.hundred_years_war.main.recruitment.RecruitmentMaterialHelper;
import ydmsama.hundred_years_war.main.recruitment.RecruitmentUnlockData;
import ydmsama.hundred_years_war.main.recruitment.data.RecruitmentConfig;
import ydmsama.hundred_years_war.main.utils.HywRaceRegistry;

public final class NativeTemplateCatalog {

    private NativeTemplateCatalog() {}

    public static Optional<UnitTemplate> find(String category, String slug, int byteLevel) {
        var server = ServerLifecycleHooks.getCurrentServer();
        return server == null || !server.m_18695_()
                ? Optional.empty()
                : find(TemplateStore.get(server).templates(), category, slug, byteLevel);
    }

    /**
     * Payment option i of a level-L template maps to (L − 1) × 8 + i + 1, so level 2, option 1
     * gives 10. Indexes outside the template's cost list are rejected with
     * IllegalArgumentException.
     */
    public static int recruitmentLevel(UnitTemplate template, int paymentIndex) {
        if (paymentIndex < 0 || paymentIndex >= template.costs().size())
            throw new IllegalArgumentException("Unknown payment option");
        return (template.level() - 1) * 8 + paymentIndex + 1;
    }

    public static Optional<UnitTemplate> find(List<UnitTemplate> templates, String category,
            String slug, int byteLevel) {
        // Byte levels 1 to 4096 cover game levels 1 to 512, and anything else matches nothing.
        // Example: 10 unpacks to game level 9 / 8 + 1 = 2 and payment index 9 % 8 = 1.
        if (byteLevel < 1 || byteLevel > 4096) return Optional.empty();
        int gameLevel = (byteLevel - 1) / 8 + 1;
        int paymentIndex = (byteLevel - 1) % 8;
        // Only FACTION templates qualify, the byte level must point at an existing cost option,
        // and the first match in store order wins.
        return templates.stream().filter(template -> template.usedFor(TemplatePurpose.FACTION))
                .filter(template -> template.familyId().equals(slug)
                    && template.category().id().equals(category)
                    && template.level() == gameLevel && paymentIndex < template.costs().size())
                .findFirst();
    }

    /**
     * Unlike hasFamily, a match must also pass accessible, which adds the FACTION check and, for
     * templates with a native source, the player's unlock of that base unit; non-server players
     * always get false.
     */
    public static boolean accessibleFamily(Player player, String category, String slug) {
        return player instanceof ServerPlayer sp && TemplateStore.get(sp.f_8924_).templates()
                .stream().anyMatch(template -> template.familyId().equals(slug)
                    && template.category().id().equals(category) && accessible(player, template));
    }

    public static boolean hasFamily(String category, String slug) {
        var server = ServerLifecycleHooks.getCurrentServer();
        // Existence check only: no unlock state or recruitment conditions are consulted.
        return server != null && server.m_18695_() && TemplateStore.get(server).templates()
                .stream().anyMatch(template -> template.usedFor(TemplatePurpose.FACTION)
                    && template.familyId().equals(slug) && template.category().id().equals(category));
    }

    /**
     * Keeps native units whose levels are neither deleted nor replaced, then appends the
     * accessible template families of the category as extra units, one level per payment option.
     */
    public static List<RecruitmentConfig.UnitTypeConfig> available(Player player,
            RecruitmentCategory category, List<RecruitmentConfig.UnitTypeConfig> source) {
        // Non-server players see the native list exactly as given, with no template units or
        // deletions applied.
        if (!(player instanceof ServerPlayer sp)) return source;
        var store = TemplateStore.get(sp.f_8924_);
        var templates = store.templates();
        var result = new ArrayList<RecruitmentConfig.UnitTypeConfig>();
        for (var unit : source) {
            // A deleted faction removes the whole unit, matched on the normalized race id.
            if (store.factionDeleted(RecruitmentConfigManager.normalizeRaceId(unit.getRaceId())))
                continue;
            // A native level survives only if it is not deleted and no template, accessible or
            // not, names this category, unit id and level as its source.
            var levels = unit.getLevels().stream().filter(level -> !store.nativeDeleted(
                    new NativeSource(category.getId(), unit.getId(), level.getLevel())))
                    .filter(level -> templates.stream().noneMatch(replacement ->
                        replacement.source() != null
                            && replacement.source().category().equals(category.getId())
                            && replacement.source().unitTypeId().equals(unit.getId())
                            && replacement.source().level() == level.getLevel()))
                    .toList();
            // Units left with no levels are dropped rather than listed empty.
            if (levels.isEmpty()) continue;
            // A fresh config receives the filtered levels, so no setter is called on the unit from
            // the source list.
            var clone = new RecruitmentConfig.UnitTypeConfig();
            clone.setId(unit.getId());
            clone.setRaceId(unit.getRaceId());
            clone.setTranslationKey(unit.getTranslationKey());
            clone.setLevels(levels);
            result.add(clone);
        }
        // Insertion order keeps families in the order their first template appears in the store.
        var families = new LinkedHashMap<String, List<UnitTemplate>>();
        for (var template : templates)
            if (template.category().id().equals(category.getId()) && accessible(sp, template))
                families.computeIfAbsent(template.familyId(), ignored -> new ArrayList<>()).add(template);
        for (var group : families.values()) {
            // After sorting, the lowest level comes first, and its family id, faction and name
            // become the unit's id, race and translation key.
            group.sort(Comparator.comparingInt(UnitTemplate::level));
            var first = group.get(0);
            var clone = new RecruitmentConfig.UnitTypeConfig();
            clone.setId(first.familyId());
            clone.setRaceId(first.faction());
            clone.setTranslationKey(first.name());
            var levels = new ArrayList<RecruitmentConfig.ArmyLevelConfig>();
            for (var template : group)
                for (int choice = 0; choice < template.costs().size(); choice++) {
                    var level = level(template, recruitmentLevel(template, choice));
                    // Levels whose inherited native conditions the player fails are left out.
                    if (RecruitmentConditionChecker.checkConditions(sp, level))
                        levels.add(level);
                }
            // A family with no passing level is not listed at all.
            if (!levels.isEmpty()) {
                clone.setLevels(levels);
                result.add(clone);
            }
        }
        return result;
    }

    public static boolean accessible(Player player, UnitTemplate template) {
        // Templates not used for FACTION are never accessible and source-less ones always are; a
        // sourced template needs its base unit to still exist in the cached config and to be
        // unlocked for the player.
        if (!template.usedFor(TemplatePurpose.FACTION)) return false;
        if (template.source() == null) return true;
        var base = baseUnit(template.source());
        return base != null && RecruitmentUnlockData.canRecruitUnit(player, base);
    }

    /** A native level counts as replaced when it or its faction is deleted, or a template overrides it. */
    public static boolean replaced(String category, String id, int level) {
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) return false;
        var store = TemplateStore.get(server);
        var source = new NativeSource(category, id, level);
        var base = baseUnit(source);
        // Because && binds tighter than ||, this reads as: native level deleted, or base unit
        // found and its normalized faction deleted, or any template naming this exact source.
        return store.nativeDeleted(source) || base != null
                && store.factionDeleted(RecruitmentConfigManager.normalizeRaceId(base.getRaceId()))
                || store.templates().stream().anyMatch(template ->
                        template.source() != null && template.source().category().equals(category)
                        && template.source().unitTypeId().equals(id)
                        && template.source().level() == level);
    }

    public static RecruitmentConfig.ArmyLevelConfig level(UnitTemplate template, int byteLevel) {
        // Reverses recruitmentLevel for this template: byte level 10 on a level-2 template gives
        // index 10 − 8 − 1 = 1. A byte level belonging to another template level lands outside the
        // cost list and throws.
        int paymentIndex = byteLevel - (template.level() - 1) * 8 - 1;
        if (paymentIndex < 0 || paymentIndex >= template.costs().size())
            throw new IllegalArgumentException("Unknown recruitment level");
        var cost = template.costs().get(paymentIndex);
        var level = new RecruitmentConfig.ArmyLevelConfig();
        level.setLevel(byteLevel);
        // A literal display string rather than a lookup key, e.g. "Level 2 · Knight · Gold"; the
        // cost name is appended only when the template offers more than one option.
        level.setTranslationKey("Level " + template.level() + " · " + template.name()
                + (template.costs().size() > 1 ? " · " + cost.name() : ""));
        level.setExpCost(template.xpCost());
        level.setTimeCostSeconds(template.timeSeconds());
        // Item ids go through ExactRecruitmentCost.encode so ExactRecruitmentCost.resolve can map
        // them back to the exact item; the any-log id passes through unchanged.
        level.setItemCosts(cost.items().stream().map(item -> {
            var out = new RecruitmentConfig.ItemCost();
            out.setItemId(ExactRecruitmentCost.encode(item.itemId()));
            out.setCount(item.count());
            return out;
        }).toList());
        var unit = new RecruitmentConfig.UnitEntry();
        unit.setEntityType(template.unit().entityType());
        unit.setEquipmentLevel(template.unit().equipmentTier());
        // Every recruitment of a template level spawns exactly one entity.
        var range = new RecruitmentConfig.CountRange();
        range.setMin(1);
        range.setMax(1);
        unit.setCountRange(range);
        level.setUnits(List.of(unit));
        // Templates overriding a native level inherit that level's recruitment conditions;
        // source-less templates, or ones whose base level is gone, get none.
        var source = template.source() == null ? null : baseLevel(template.source());
        level.setConditions(source == null || source.getConditions() == null
                ? List.of() : List.copyOf(source.getConditions()));
        return level;
    }

    public static List<UnitTemplate> imports(MinecraftServer server) {
        // Deleted native levels and levels of deleted factions are left out.
        return imports(server, false);
    }

    public static List<UnitTemplate> imports(MinecraftServer server, boolean includeDeleted) {
        var out = new ArrayList<UnitTemplate>();
        for (var category : UnitCategory.values())
            for (var unit : baseUnits(category.id()))
                for (var level : unit.getLevels()) {
                    // Levels with no unit entries are skipped; only the first entry supplies the
                    // entity type and equipment tier.
                    if (level.getUnits() == null || level.getUnits().isEmpty()) continue;
                    var spawn = level.getUnits().get(0);
                    // An IllegalArgumentException while building one template, such as a mount
                    // that cannot be resolved reflectively, skips just that level.
                    try {
                        var source = new NativeSource(category.id(), unit.getId(), level.getLevel());
                        var store = TemplateStore.get(server);
                        if (!includeDeleted && (store.nativeDeleted(source)
                                || store.factionDeleted(RecruitmentConfigManager.normalizeRaceId(unit.getRaceId()))))
                            continue;
                        // The id is a name-based UUID of category/unit/level, so importing the
                        // same native level again yields the same id; for category c, unit u and
                        // level 3 the hashed text is "c/u/3".
                        var id = "hyw_recruitment_manager:override_"
                                + UUID.nameUUIDFromBytes((category.id() + "/" + unit.getId()
                                    + "/" + level.getLevel()).getBytes(StandardCharsets.UTF_8));
                        var costs = new ArrayList<CostOption.ItemCost>();
                        if (level.getItemCosts() != null) for (var cost : level.getItemCosts()) {
                            // Cost ids are normalized first, so of two raw ids that normalize
                            // alike only the first entry and its count are kept; counts below 1
                            // become 1.
                            var costId = RecruitmentMaterialHelper.normalizeCostId(cost.getItemId());
                            if (costs.stream().noneMatch(existing -> existing.itemId().equals(costId)))
                                costs.add(new CostOption.ItemCost(costId, Math.max(1, cost.getCount())));
                        }
                        // The native level collapses into one template with a single cost option
                        // named after the level's translation key; negative tier, exp and time are
                        // clamped to 0, rank is NORMAL, and the recorded source makes this
                        // template replace that native level in available and replaced.
                        out.add(new UnitTemplate(id, unit.getTranslationKey(), category,
                                RecruitmentConfigManager.normalizeRaceId(unit.getRaceId()),
                                new EntitySpec(spawn.getEntityType(), true, Map.of(), Map.of(), 1,
                                    Math.max(0, spawn.getEquipmentLevel())),
                                nativeMount(server, spawn.getEntityType(),
                                    spawn.getEquipmentLevel()), SeatSpec.AUTO,
                                List.of(new CostOption(level.getTranslationKey(), costs)),
                                Math.max(0, level.getExpCost()),
                                Math.max(0, level.getTimeCostSeconds()), UnitRank.NORMAL, source));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
        // Returned as an unmodifiable list.
        return List.copyOf(out);
    }

    public static List<TemplateStore.NativeLevel> exportNativeLevels() {
        // Unlike imports, deleted levels and levels without unit entries are exported too.
        var out = new ArrayList<TemplateStore.NativeLevel>();
        for (var category : UnitCategory.values())
            for (var unit : baseUnits(category.id())) {
                if (unit.getLevels() == null) continue;
                for (var level : unit.getLevels()) {
                    var source = new NativeSource(category.id(), unit.getId(), level.getLevel());
                    var snapshot = new JsonObject();
                    snapshot.addProperty("unitTypeId", unit.getId());
                    snapshot.addProperty("translationKey", unit.getTranslationKey());
                    // The level config is serialized through TemplateCodec.GSON next to its unit
                    // id and translation key.
                    snapshot.add("level", TemplateCodec.GSON.toJsonTree(level));
                    out.add(new TemplateStore.NativeLevel(source, RecruitmentConfigManager.normalizeRaceId(unit.getRaceId()),
                            unit.getTranslationKey(), snapshot));
                }
            }
        return List.copyOf(out);
    }

    /** Finds a cavalry rider's mount type by reflectively calling its createHorseEntity method. */
    private static EntitySpec nativeMount(MinecraftServer server, String entityId, int equipmentTier) {
        var type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(entityId));
        if (type == null) return null;
        // A temporary rider is created through m_20615_ on the level from m_129783_; every path
        // after this point reaches the outer finally, which calls m_146870_ on it.
        var rider = type.m_20615_(server.m_129783_());
        if (rider == null) return null;
        try {
            // Only riders implementing CavalryMountToggleable are probed; others report no mount.
            if (!(rider instanceof CavalryMountToggleable))
                return null;
            Class<?> riderClass = rider.getClass();
            // getDeclaredMethod sees only methods declared by the exact class, so the search
            // climbs superclasses until one declares createHorseEntity or the hierarchy ends.
            while (riderClass != null) {
                try {
                    var method = riderClass.getDeclaredMethod("createHorseEntity");
                    // setAccessible lets a non-public createHorseEntity be invoked.
                    method.setAccessible(true);
                    var mount = (Mob) method.invoke(rider);
                    if (mount == null) return null;
                    try {
                        // Only the mount's registry key is kept; the mount gets m_146870_ in the
                        // finally right after, even if building the spec throws.
                        return new EntitySpec(
                                ForgeRegistries.ENTITY_TYPES.getKey(mount.m_6095_()).toString(),
                                true, Map.of(), Map.of(), 1, Math.max(0, equipmentTier));
                    } finally {
                        mount.m_146870_();
                    }
                } catch (NoSuchMethodException ignored) {
                    riderClass = riderClass.getSuperclass();
                }
            }
            // No class in the hierarchy declares the method, so the rider has no mount.
            return null;
        } catch (ReflectiveOperationException e) {
            // Other reflective failures, such as an exception thrown inside createHorseEntity,
            // surface as IllegalArgumentException, which imports catches to skip that level.
            throw new IllegalArgumentException("Native mount unavailable", e);
        } finally {
            rider.m_146870_();
        }
    }

    public static List<FactionDefinition> factions(MinecraftServer server) {
        // Registry races that are not deleted come first; stored factions are put afterwards, so
        // one with a registry id replaces that definition in its original position, and new ids
        // are appended.
        var result = new LinkedHashMap<String, FactionDefinition>();
        for (var id : HywRaceRegistry.getRegisteredRaceIds())
            if (!TemplateStore.get(server).factionDeleted(id))
                result.put(id, new FactionDefinition(id, HywRaceRegistry.getTranslationKey(id)));
        for (var faction : TemplateStore.get(server).factions()) result.put(faction.id(), faction);
        return List.copyOf(result.values());
    }

    public static RecruitmentConfig.UnitTypeConfig baseUnit(NativeSource source) {
        // First unit with a matching id across all races of the category, or null.
        return baseUnits(source.category()).stream().filter(unit -> source.unitTypeId().equals(unit.getId()))
                .findFirst().orElse(null);
    }

    public static RecruitmentConfig.ArmyLevelConfig baseLevel(NativeSource source) {
        var unit = baseUnit(source);
        // Null when the unit or a level with that number is missing.
        return unit == null ? null : unit.getLevels().stream()
                .filter(level -> source.level() == level.getLevel()).findFirst().orElse(null);
    }

    private static List<RecruitmentConfig.UnitTypeConfig> baseUnits(String category) {
        // Reads the recruitment config cached per category through the mixin accessor; an uncached
        // category yields no units.
        var config = RecruitmentConfigAccess.hyrm$cachedConfigs().get(category);
        if (config == null) return List.of();
        // Configs without races keep units in a flat map, looked up under the same category key.
        if (config.getRaces() == null || config.getRaces().isEmpty())
            return config.getUnitTypes() == null ? List.of() : config.getUnitTypes().getOrDefault(category, List.of());
        var units = new ArrayList<RecruitmentConfig.UnitTypeConfig>();
        // With races, units are gathered from every race's list for this category, skipping null
        // races, null category maps and null units.
        for (var race : config.getRaces().entrySet()) {
            if (race.getValue() == null || race.getValue().getCategories() == null) continue;
            for (var unit : race.getValue().getCategories().getOrDefault(category, List.of())) {
                if (unit == null) continue;
                var clone = new RecruitmentConfig.UnitTypeConfig();
                clone.setId(unit.getId());
                clone.setTranslationKey(unit.getTranslationKey());
                clone.setLevels(unit.getLevels());
                // A unit with a null or blank race id inherits the key of the race it is listed
                // under.
                clone.setRaceId(unit.getRaceId() == null || unit.getRaceId().isBlank()
                        ? race.getKey() : unit.getRaceId());
                units.add(clone);
            }
        }
        return units;
    }
}
