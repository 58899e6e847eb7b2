// Stand-in for the Hundred Years War mod's HywRaceRegistry (not the real class): the race (faction) ids HYW knows and their translation keys.
package ydmsama.hundred_years_war.main.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HywRaceRegistry {
    public static final String DEFAULT_RACE = "mercenary";

    private static final Map<String, String> RACES = new LinkedHashMap<>();

    private HywRaceRegistry() {
    }

    /** Adds a race; a null or blank key keeps the key already known, else the default one. */
    public static synchronized void register(String raceId, String translationKey) {
        String id = normalizeRaceId(raceId);
        if (translationKey != null && !translationKey.isBlank()) {
            RACES.put(id, translationKey);
        } else {
            RACES.putIfAbsent(id, defaultTranslationKey(id));
        }
    }

    public static synchronized List<String> getRegisteredRaceIds() {
        return List.copyOf(RACES.keySet());
    }

    public static synchronized String getTranslationKey(String raceId) {
        String id = normalizeRaceId(raceId);
        return RACES.getOrDefault(id, defaultTranslationKey(id));
    }

    /** Lower case without the "hundred_years_war:" prefix; blank ids mean the default race. */
    public static String normalizeRaceId(String raceId) {
        if (raceId == null || raceId.isBlank()) {
            return DEFAULT_RACE;
        }
        String id = raceId.trim().toLowerCase(Locale.ROOT);
        return id.startsWith("hundred_years_war:") ? id.substring("hundred_years_war:".length()) : id;
    }

    public static synchronized void clear() {
        RACES.clear();
    }

    private static String defaultTranslationKey(String id) {
        return "recruitment.hundred_years_war.race." + id;
    }
}
