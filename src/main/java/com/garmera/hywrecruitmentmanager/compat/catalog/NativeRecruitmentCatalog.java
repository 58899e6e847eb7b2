/*
 * Builds a read-only snapshot of HYW's recruitment configuration and records each problem it meets
 * as an Issue instead of stopping. capture walks every RecruitmentCategory enum value and looks up
 * its config. It copies units per faction from a non-empty races map, or otherwise from the flat
 * unitTypes map under the default faction. copyUnits and copyLevel turn units, levels, costs and
 * spawns into records, adding to the issue list, unit-ID set and faction map that capture passes
 * down. Null races, units, levels, costs and spawns are reported and skipped, while other invalid
 * values are kept alongside their issue.
 */
package com.garmera.hywrecruitmentmanager.compat.catalog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ydmsama.hundred_years_war.main.recruitment.RecruitmentCategory;
import ydmsama.hundred_years_war.main.recruitment.data.RecruitmentConfig;

public final class NativeRecruitmentCatalog {
    /**
     * Faction used when an ID is null or blank, and for every unit copied from the flat unitTypes
     * map.
     */
    private static final String DEFAULT_FACTION = "mercenary";
    /**
     * An optional lowercase namespace and colon, then a non-empty path: 'minecraft:diamond' and
     * 'diamond' match, while 'Minecraft:Diamond' or an ID containing spaces does not.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("(?:[a-z0-9_.-]+:)?[a-z0-9/._-]+");
    /**
     * Item IDs classed KNOWN_SUPPORTED; any other well-formed item ID is classed REQUIRES_LOG_TAG
     * and reported.
     */
    private static final Set<String> NATIVE_MATERIALS = Set.of(
            "hundred_years_war:any_log",
            "minecraft:gold_ingot",
            "minecraft:iron_ingot",
            "minecraft:diamond",
            "minecraft:netherite_ingot");

    private NativeRecruitmentCatalog() {}

    public static Snapshot capture(Map<String, RecruitmentConfig> configs,
                                   Map<String, String> factionTranslationKeys) {
        List<Issue> issues = new ArrayList<>();
        // Insertion-ordered, so caller-supplied factions come first, then factions in the order
        // the configs reveal them. Keys are normalized, so 'Mercenary ' and 'mercenary' collapse
        // to one entry and the later put wins; a null translation is stored as '' and replaced
        // with the generated key at the end.
        Map<String, String> factions = new LinkedHashMap<>();
        if (factionTranslationKeys != null) {
            factionTranslationKeys.forEach((id, translation) ->
                    factions.put(normalizeFaction(id), text(translation)));
        }

        List<Category> categories = new ArrayList<>();
        Set<String> knownCategories = new HashSet<>();
        // Iterates the enum rather than the map, so every known category appears in the snapshot
        // even without a config; map keys outside the enum are reported after the loop.
        for (RecruitmentCategory category : RecruitmentCategory.values()) {
            String categoryId = category.getId();
            knownCategories.add(categoryId);
            RecruitmentConfig config = configs == null ? null : configs.get(categoryId);
            List<Unit> units = new ArrayList<>();
            // Shared by all races of this category, so the same unit ID under two races is
            // reported as a duplicate.
            Set<String> unitIds = new HashSet<>();
            if (config == null) {
                issue(issues, "missing_category", categoryId,
                        "HYW did not supply this category's configuration.");
            } else if (config.getRaces() != null && !config.getRaces().isEmpty()) {
                for (Map.Entry<String, RecruitmentConfig.RaceConfig> raceEntry : config.getRaces().entrySet()) {
                    String factionId = normalizeFaction(raceEntry.getKey());
                    RecruitmentConfig.RaceConfig race = raceEntry.getValue();
                    if (race == null) {
                        issue(issues, "null_faction", categoryId + "/" + factionId, "Null race configuration.");
                        continue;
                    }
                    // putIfAbsent keeps a key from the caller or an earlier category; the race's
                    // own key, or the generated fallback, only fills a gap.
                    factions.putIfAbsent(factionId, factionTranslationKey(factionId, race.getTranslationKey()));
                    if (race.getCategories() != null) {
                        copyUnits(race.getCategories().get(categoryId), categoryId, factionId,
                                units, unitIds, factions, issues);
                    }
                }
            } else if (config.getUnitTypes() != null) {
                copyUnits(config.getUnitTypes().get(categoryId), categoryId, DEFAULT_FACTION,
                        units, unitIds, factions, issues);
            }
            categories.add(new Category(categoryId, category.getTranslationKey(), units));
        }

        // Sorting gives unknown-category issues a stable order whatever the map's iteration order;
        // a null key is reported as ''.
        if (configs != null) {
            configs.keySet().stream()
                    .filter(id -> !knownCategories.contains(id))
                    .map(NativeRecruitmentCatalog::text)
                    .sorted()
                    .forEach(id -> issue(issues, "unknown_category", id,
                            "HYW's fixed category enum cannot request this category."));
        }

        // Entries still holding a blank translation, such as '' from a null caller value, get the
        // generated 'recruitment.hundred_years_war.race.<id>' key here.
        List<Faction> factionSnapshots = factions.entrySet().stream()
                .map(entry -> new Faction(entry.getKey(), factionTranslationKey(entry.getKey(), entry.getValue())))
                .toList();
        return new Snapshot(categories, factionSnapshots, issues);
    }

    private static void copyUnits(List<RecruitmentConfig.UnitTypeConfig> source, String categoryId,
                                  String inheritedFaction, List<Unit> output, Set<String> unitIds,
                                  Map<String, String> factions, List<Issue> issues) {
        if (source == null) {
            return;
        }
        for (int index = 0; index < source.size(); index++) {
            RecruitmentConfig.UnitTypeConfig unit = source.get(index);
            String location = categoryId + "/units[" + index + "]";
            if (unit == null) {
                issue(issues, "null_unit", location, "Null unit definition.");
                continue;
            }

            // A null ID becomes '' and, after being reported, the unit is still copied; a second
            // blank ID in the same category is then also reported as a duplicate.
            String id = text(unit.getId());
            if (id.isBlank()) {
                issue(issues, "missing_unit_id", location, "The unit has no recruitment lookup ID.");
            }
            if (!unitIds.add(id)) {
                issue(issues, "duplicate_unit_id", categoryId + "/" + id,
                        "HYW resolves units by category and ID, without faction; the first matching definition wins.");
            }

            // A non-blank race ID on the unit overrides the faction inherited from the races map
            // or the default.
            String factionId = unit.getRaceId() != null && !unit.getRaceId().isBlank()
                    ? normalizeFaction(unit.getRaceId())
                    : inheritedFaction;
            // Registers factions that appear only through a unit's race ID, using the generated
            // translation key.
            factions.putIfAbsent(factionId, factionTranslationKey(factionId, null));

            List<Level> levels = new ArrayList<>();
            Set<Integer> levelIds = new HashSet<>();
            if (unit.getLevels() == null || unit.getLevels().isEmpty()) {
                issue(issues, "missing_levels", categoryId + "/" + id, "The unit has no recruitable levels.");
            } else {
                for (int levelIndex = 0; levelIndex < unit.getLevels().size(); levelIndex++) {
                    RecruitmentConfig.ArmyLevelConfig level = unit.getLevels().get(levelIndex);
                    String levelLocation = categoryId + "/" + id + "/levels[" + levelIndex + "]";
                    if (level == null) {
                        issue(issues, "null_level", levelLocation, "Null army level configuration.");
                        continue;
                    }
                    // Level numbers are compared within one unit only; the duplicate is still
                    // copied, so the snapshot can hold levels HYW never selects.
                    if (!levelIds.add(level.getLevel())) {
                        issue(issues, "duplicate_level", levelLocation,
                                "HYW uses the first matching level number.");
                    }
                    levels.add(copyLevel(level, levelLocation, issues));
                }
            }
            // A unit with no levels is still emitted, with an empty level list.
            output.add(new Unit(id, factionId, translation(unit.getTranslationKey(), location, issues), levels));
        }
    }

    private static Level copyLevel(RecruitmentConfig.ArmyLevelConfig source, String location,
                                   List<Issue> issues) {
        if (source.getExpCost() < 0 || source.getTimeCostSeconds() < 0) {
            issue(issues, "negative_level_cost", location,
                    "HYW clamps negative experience/time costs while creating an order; the raw values are retained here.");
        }

        List<Cost> costs = new ArrayList<>();
        if (source.getItemCosts() != null) {
            for (int index = 0; index < source.getItemCosts().size(); index++) {
                RecruitmentConfig.ItemCost cost = source.getItemCosts().get(index);
                String costLocation = location + "/costs[" + index + "]";
                if (cost == null) {
                    issue(issues, "null_cost", costLocation, "Null item cost.");
                    continue;
                }
                String itemId = text(cost.getItemId());
                NativeMaterialSupport support;
                // Malformed ID gives INVALID_ID; one of the fixed materials gives KNOWN_SUPPORTED;
                // any other well-formed ID, e.g. 'minecraft:oak_log', gives REQUIRES_LOG_TAG,
                // which only a registry lookup can confirm, so it is reported for checking.
                if (!validResourceId(itemId)) {
                    support = NativeMaterialSupport.INVALID_ID;
                    issue(issues, "invalid_item_id", costLocation, "Invalid item resource ID: " + itemId);
                } else if (NATIVE_MATERIALS.contains(itemId)) {
                    support = NativeMaterialSupport.KNOWN_SUPPORTED;
                } else {
                    support = NativeMaterialSupport.REQUIRES_LOG_TAG;
                    issue(issues, "native_material_requires_registry_check", costLocation,
                            "Outside HYW's fixed material IDs. HYW accepts this only if it resolves to a log-tagged block item.");
                }
                // Zero and negative counts are reported, but the cost is still recorded with its
                // raw count.
                if (cost.getCount() <= 0) {
                    issue(issues, "nonpositive_item_cost", costLocation, "Item cost must be positive.");
                }
                costs.add(new Cost(itemId, cost.getCount(), support));
            }
        }

        List<Spawn> spawns = new ArrayList<>();
        if (source.getUnits() == null || source.getUnits().isEmpty()) {
            issue(issues, "missing_spawns", location, "HYW rejects recruitment levels with no spawned units.");
        } else {
            for (int index = 0; index < source.getUnits().size(); index++) {
                RecruitmentConfig.UnitEntry spawn = source.getUnits().get(index);
                String spawnLocation = location + "/spawns[" + index + "]";
                if (spawn == null) {
                    issue(issues, "null_spawn", spawnLocation, "Null spawned unit definition.");
                    continue;
                }
                String entityTypeId = text(spawn.getEntityType());
                if (!validResourceId(entityTypeId)) {
                    issue(issues, "invalid_entity_id", spawnLocation,
                            "Invalid entity resource ID: " + entityTypeId);
                }
                RecruitmentConfig.CountRange range = spawn.getCountRange();
                // A missing range falls back to 1..1, while a present but invalid range, e.g.
                // minimum 3 and maximum 2, is kept as given.
                int min = range == null ? 1 : range.getMin();
                int max = range == null ? 1 : range.getMax();
                if (range == null) {
                    issue(issues, "missing_count_range", spawnLocation,
                            "The order defaults to one unit, but HYW's recruitment packet requires an explicit count range.");
                } else if (min < 1 || max < min) {
                    issue(issues, "invalid_count_range", spawnLocation,
                            "Expected 1 <= minimum <= maximum.");
                }
                if (spawn.getEquipmentLevel() < 0) {
                    issue(issues, "invalid_equipment_tier", spawnLocation,
                            "Equipment tier is negative.");
                }
                spawns.add(new Spawn(entityTypeId, min, max, spawn.getEquipmentLevel()));
            }
        }

        List<String> conditions = new ArrayList<>();
        if (source.getConditions() != null) {
            for (String condition : source.getConditions()) {
                // Null conditions are stored as '' so the list keeps its length and order.
                if (condition == null || condition.isBlank()) {
                    issue(issues, "invalid_condition", location, "A recruitment condition is blank or null.");
                }
                conditions.add(text(condition));
            }
        }

        return new Level(source.getLevel(), translation(source.getTranslationKey(), location, issues),
                source.getExpCost(), source.getTimeCostSeconds(), costs, spawns, conditions);
    }

    private static String normalizeFaction(String id) {
        // ' Elves ' becomes 'elves'; null or blank becomes the default faction.
        return id == null || id.isBlank() ? DEFAULT_FACTION : id.trim().toLowerCase(Locale.ROOT);
    }

    private static String factionTranslationKey(String id, String key) {
        // For id 'mercenary' with no key this yields
        // 'recruitment.hundred_years_war.race.mercenary'.
        return key == null || key.isBlank() ? "recruitment.hundred_years_war.race." + id : key;
    }

    private static String translation(String key, String location, List<Issue> issues) {
        if (key == null || key.isBlank()) {
            issue(issues, "missing_translation_key", location, "Missing recruitment display translation key.");
        }
        // Returns '' after reporting a missing key, so records never carry a null translation key.
        return text(key);
    }

    /**
     * Callers pass text() output, so the argument is never null here.
     */
    private static boolean validResourceId(String id) {
        return RESOURCE_ID.matcher(id).matches();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static void issue(List<Issue> issues, String code, String location, String message) {
        issues.add(new Issue(code, location, message));
    }

    /**
     * The compact constructor copies each list with List.copyOf, so later changes to capture's
     * working lists do not show through, and a null element throws NullPointerException.
     */
    public record Snapshot(List<Category> categories, List<Faction> factions, List<Issue> issues) {
        public Snapshot {
            categories = List.copyOf(categories);
            factions = List.copyOf(factions);
            issues = List.copyOf(issues);
        }

        public static Snapshot empty() {
            return new Snapshot(List.of(), List.of(), List.of());
        }

        /**
         * Counts every unit entry, including duplicate IDs and units with no levels.
         */
        public int unitCount() {
            return categories.stream().mapToInt(category -> category.units().size()).sum();
        }

        /**
         * Counts every copied level, including duplicate level numbers within a unit.
         */
        public int levelCount() {
            return categories.stream()
                    .flatMap(category -> category.units().stream())
                    .mapToInt(unit -> unit.levels().size())
                    .sum();
        }
    }

    public record Category(String id, String translationKey, List<Unit> units) {
        public Category {
            units = List.copyOf(units);
        }
    }

    public record Faction(String id, String translationKey) {}

    public record Unit(String id, String factionId, String translationKey, List<Level> levels) {
        public Unit {
            levels = List.copyOf(levels);
        }
    }

    public record Level(int level, String translationKey, int experienceCost, int timeCostSeconds,
                        List<Cost> itemCosts, List<Spawn> units, List<String> conditions) {
        public Level {
            itemCosts = List.copyOf(itemCosts);
            units = List.copyOf(units);
            conditions = List.copyOf(conditions);
        }
    }

    /**
     * How a cost item relates to HYW's fixed material IDs, as classified in copyLevel.
     */
    public enum NativeMaterialSupport {
        KNOWN_SUPPORTED,
        REQUIRES_LOG_TAG,
        INVALID_ID
    }

    public record Cost(String itemId, int count, NativeMaterialSupport nativeSupport) {}

    public record Spawn(String entityTypeId, int minCount, int maxCount, int equipmentLevel) {}

    public record Issue(String code, String location, String message) {}
}
