// Stand-in for the Hundred Years War mod's RecruitmentConfigManager (not the real class): reads one JSON config per recruitment category from a folder and answers lookups.
package ydmsama.hundred_years_war.main.recruitment;

// A folder holds one file per category, named after its id ("ranged_infantry.json"), in RecruitmentConfig's shape:
// {"races": {"english": {"translationKey": "...", "categories": {"ranged_infantry": [{"id": "longbowman",
//   "translationKey": "...", "levels": [{"level": 1, "translationKey": "...", "expCost": 2, "timeCostSeconds": 30,
//   "itemCosts": [{"itemId": "minecraft:iron_ingot", "count": 4}], "units": [{"entityType": "hundred_years_war:archer",
//   "countRange": {"min": 1, "max": 1}, "equipmentLevel": 1}], "conditions": ["level:5"]}]}]}}}}
// or, without races, {"unitTypes": {"ranged_infantry": [ ...units... ]}}.

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.minecraft.world.entity.player.Player;

import ydmsama.hundred_years_war.main.recruitment.data.RecruitmentConfig;
import ydmsama.hundred_years_war.main.utils.HywRaceRegistry;

public final class RecruitmentConfigManager {
    private static final Gson GSON = new Gson();

    /** Category id to that category's config; the mod reads this field through an accessor mixin. */
    private static Map<String, RecruitmentConfig> cachedConfigs = new LinkedHashMap<>();
    private static boolean isLoaded;
    private static Path configDirectory = Paths.get("config", "hundred_years_war", "recruitment");

    private RecruitmentConfigManager() {
    }

    /** Reads every "category-id.json" in the folder (replacing what was loaded before). */
    public static void load(Path directory) {
        configDirectory = directory;
        loadAllConfigs();
    }

    public static Path getConfigDirectory() {
        return configDirectory;
    }

    public static void loadAllConfigs() {
        Map<String, RecruitmentConfig> loaded = new LinkedHashMap<>();
        if (Files.isDirectory(configDirectory)) {
            try (Stream<Path> files = Files.list(configDirectory)) {
                for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".json")).sorted().toList()) {
                    String name = file.getFileName().toString();
                    String category = name.substring(0, name.length() - ".json".length()).toLowerCase(Locale.ROOT);
                    loaded.put(category, read(file));
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read recruitment configs in " + configDirectory, e);
            }
        }
        cachedConfigs = loaded;
        registerRaces(loaded);
        isLoaded = true;
    }

    private static RecruitmentConfig read(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            RecruitmentConfig config = GSON.fromJson(reader, RecruitmentConfig.class);
            return config == null ? new RecruitmentConfig() : config;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read recruitment config " + file, e);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("Malformed recruitment config " + file + ": " + e.getMessage(), e);
        }
    }

    private static void registerRaces(Map<String, RecruitmentConfig> configs) {
        for (RecruitmentConfig config : configs.values()) {
            if (config.getRaces() != null) {
                config.getRaces().forEach((race, data) ->
                        HywRaceRegistry.register(race, data == null ? null : data.getTranslationKey()));
            }
            for (RecruitmentConfig.UnitTypeConfig unit : allUnits(config)) {
                if (unit.getRaceId() != null && !unit.getRaceId().isBlank()) {
                    HywRaceRegistry.register(unit.getRaceId(), null);
                }
            }
        }
    }

    public static boolean isLoaded() {
        return isLoaded;
    }

    /** Forgets the loaded configs. */
    public static void clear() {
        cachedConfigs = new LinkedHashMap<>();
        isLoaded = false;
    }

    public static RecruitmentConfig getConfig(String category) {
        return cachedConfigs.get(category);
    }

    /** The units of a category, from its race sections (copies with the race id filled in) or its plain unit list. */
    public static List<RecruitmentConfig.UnitTypeConfig> getUnitTypes(String category) {
        RecruitmentConfig config = cachedConfigs.get(category);
        if (config == null) {
            return List.of();
        }
        List<RecruitmentConfig.UnitTypeConfig> units = new ArrayList<>();
        if (config.getRaces() != null && !config.getRaces().isEmpty()) {
            config.getRaces().forEach((race, data) -> {
                if (data == null || data.getCategories() == null) {
                    return;
                }
                for (RecruitmentConfig.UnitTypeConfig unit : data.getCategories().getOrDefault(category, List.of())) {
                    if (unit == null) {
                        continue;
                    }
                    RecruitmentConfig.UnitTypeConfig copy = new RecruitmentConfig.UnitTypeConfig();
                    copy.setId(unit.getId());
                    copy.setTranslationKey(unit.getTranslationKey());
                    copy.setLevels(unit.getLevels());
                    copy.setRaceId(unit.getRaceId() == null || unit.getRaceId().isBlank() ? race : unit.getRaceId());
                    units.add(copy);
                }
            });
        } else if (config.getUnitTypes() != null) {
            units.addAll(config.getUnitTypes().getOrDefault(category, List.of()));
        }
        return units;
    }

    private static List<RecruitmentConfig.UnitTypeConfig> allUnits(RecruitmentConfig config) {
        List<RecruitmentConfig.UnitTypeConfig> units = new ArrayList<>();
        if (config.getRaces() != null) {
            config.getRaces().values().stream().filter(race -> race != null && race.getCategories() != null)
                    .forEach(race -> race.getCategories().values().forEach(list -> units.addAll(list)));
        }
        if (config.getUnitTypes() != null) {
            config.getUnitTypes().values().forEach(units::addAll);
        }
        units.removeIf(unit -> unit == null);
        return units;
    }

    public static RecruitmentConfig.UnitTypeConfig getUnitType(String category, String id) {
        return getUnitTypes(category).stream().filter(unit -> id != null && id.equals(unit.getId()))
                .findFirst().orElse(null);
    }

    /** The first level with that number of the unit, or null. */
    public static RecruitmentConfig.ArmyLevelConfig getArmyLevelConfig(String category, String id, int level) {
        RecruitmentConfig.UnitTypeConfig unit = getUnitType(category, id);
        if (unit == null || unit.getLevels() == null) {
            return null;
        }
        return unit.getLevels().stream().filter(entry -> entry != null && entry.getLevel() == level)
                .findFirst().orElse(null);
    }

    public static List<RecruitmentConfig.UnitTypeConfig> getAvailableUnitTypes(Player player,
            RecruitmentCategory category) {
        return getUnitTypes(category.getId()).stream()
                .filter(unit -> RecruitmentUnlockData.canRecruitUnit(player, unit))
                .toList();
    }

    public static boolean canPlayerAccessUnit(Player player, String category, String id) {
        RecruitmentConfig.UnitTypeConfig unit = getUnitType(category, id);
        return unit != null && RecruitmentUnlockData.canRecruitUnit(player, unit);
    }

    public static String normalizeRaceId(String raceId) {
        return HywRaceRegistry.normalizeRaceId(raceId);
    }
}
