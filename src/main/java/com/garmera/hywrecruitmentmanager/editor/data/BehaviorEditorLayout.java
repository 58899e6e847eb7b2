/*
 * Builds a fixed, ordered lookup from the editor's readable setting labels to where each setting
 * is stored: a display section, the serialised field name and an optional slot index. settings()
 * fills the table once, when the class initialises, and SETTINGS exposes it read-only. Most labels
 * map to their own field with index -1. The block-tier and passage labels instead share a field
 * across several labels, each with its own index, and those indices follow the tier numbering and
 * the Passage ordinals that BlockBreakingSpec reads.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps editor setting labels to their section, serialised field name and index.
 */
public final class BehaviorEditorLayout {
    /**
     * Editor groupings; each constant carries the heading text for its group, and every Setting
     * names the group it belongs to.
     */
    public enum Section {
        COMBAT("Combat & Weapons"),
        MOVEMENT("Movement & Pathfinding"),
        FOLLOW("Follow & Teleport"),
        MOUNTS("Mounts & Taming"),
        SPAWNING("Spawning & Helpers"),
        ENVIRONMENT("Environment & Digging"),
        APPEARANCE("Appearance & Drops"),
        RELATIONS("Relations & Supply");

        /**
         * Heading text for the group, kept apart from the Setting labels that serve as SETTINGS
         * keys.
         */
        public final String label;

        Section(String label) {
            this.label = label;
        }
    }

    /**
     * Where one editor label is stored: its section, the serialised field name and a slot within
     * that field. Several labels may share a field and differ only by index, as the tier and
     * passage entries do. Field strings are kept exactly as written.
     */
    public record Setting(Section section, String field, int index) {
    }

    /** Setting label to field identity; an index of -1 means the field is not indexed. */
    public static final Map<String, Setting> SETTINGS = settings();

    /**
     * Private, so the class is never instantiated; everything is reached through the static
     * SETTINGS map.
     */
    private BehaviorEditorLayout() {
    }

    /**
     * Builds the table in one pass of put calls and runs once, from the static initialiser of
     * SETTINGS. Labels are the keys and must be unique: putting a label a second time replaces its
     * earlier Setting but keeps the position of the first insertion, so the earlier entry would
     * vanish without any error.
     */
    private static Map<String, Setting> settings() {
        // LinkedHashMap keeps entries in the order they are put, so iterating SETTINGS yields
        // labels exactly as listed here rather than in hash order.
        LinkedHashMap<String, Setting> values = new LinkedHashMap<>();

        // General behaviour and combat.
        values.put("Keep awake", new Setting(Section.ENVIRONMENT, "keepAwake", -1));
        // The section comes from each Setting, not from the block a line sits in; this entry and
        // the one above belong to ENVIRONMENT even though they are listed with the combat
        // settings.
        values.put("Allow idle healing", new Setting(Section.ENVIRONMENT, "allowIdleHealing", -1));
        values.put("Level progression", new Setting(Section.COMBAT, "progression", -1));
        values.put("Retaliate", new Setting(Section.COMBAT, "retaliate", -1));
        values.put("Combat strafing", new Setting(Section.COMBAT, "canStrafe", -1));
        values.put("Ranged positioning", new Setting(Section.COMBAT, "rangedPositioning", -1));
        values.put("Ranged stop distance", new Setting(Section.COMBAT, "rangedStopDistance", -1));
        values.put("Enable flight", new Setting(Section.MOVEMENT, "enableFlight", -1));
        values.put("Enable swimming", new Setting(Section.MOVEMENT, "enableSwimming", -1));
        values.put("Swimming speed multiplier", new Setting(Section.MOVEMENT, "swimmingSpeedMultiplier", -1));
        values.put("Converted victims join army", new Setting(Section.SPAWNING, "convertedVictimsJoinArmy", -1));
        values.put("Ranged retreat", new Setting(Section.COMBAT, "rangedRetreat", -1));
        values.put("Retreat speed multiplier", new Setting(Section.COMBAT, "retreatSpeedMultiplier", -1));
        values.put("Summons follow summoner", new Setting(Section.SPAWNING, "summonsFollowSummoner", -1));
        values.put("Block native companions", new Setting(Section.SPAWNING, "spawnNativeCompanions", -1));
        values.put("Block native summons", new Setting(Section.SPAWNING, "blockNativeSummons", -1));
        values.put("Block native death spawns", new Setting(Section.SPAWNING, "blockNativeDeathSpawns", -1));
        values.put("Retreat start distance", new Setting(Section.COMBAT, "retreatStartDistance", -1));
        values.put("Face target while retreating", new Setting(Section.COMBAT, "faceTargetWhileRetreating", -1));
        // The slash and both phrases form a single key, so only the whole text finds arrowVolley.
        values.put("Arrow volley / Attack Point", new Setting(Section.COMBAT, "arrowVolley", -1));
        values.put("Volley spread", new Setting(Section.COMBAT, "volleySpread", -1));
        values.put("Volley range multiplier", new Setting(Section.COMBAT, "volleyRangeMultiplier", -1));
        values.put("Use shield", new Setting(Section.COMBAT, "useShield", -1));
        values.put("Slow while shielding", new Setting(Section.COMBAT, "shieldSlowdown", -1));
        values.put("Shield speed multiplier", new Setting(Section.COMBAT, "shieldSpeedMultiplier", -1));
        values.put("Shield knockback protection", new Setting(Section.COMBAT, "shieldKnockbackResistance", -1));
        values.put("Always target nearest", new Setting(Section.COMBAT, "alwaysTargetNearest", -1));
        values.put("Nearby target interval (seconds)", new Setting(Section.COMBAT, "nearbyTargetIntervalSeconds", -1));
        // The field string, leading dollar sign included, is stored as written, so anything
        // matching on it must use the same text.
        values.put("Combat Scan Range", new Setting(Section.COMBAT, "$scan", -1));
        values.put("Combat movement", new Setting(Section.COMBAT, "allowCombatMovement", -1));
        values.put("See through walls", new Setting(Section.COMBAT, "seeThroughWalls", -1));

        // Movement.
        values.put("HYW pathfinding", new Setting(Section.MOVEMENT, "hywPathfinding", -1));
        values.put("Limit path drops", new Setting(Section.MOVEMENT, "safeFallPathfinding", -1));
        values.put("Maximum path drop", new Setting(Section.MOVEMENT, "maxPathDrop", -1));
        values.put("Allow risky route fallback", new Setting(Section.MOVEMENT, "unsafePathFallback", -1));
        values.put("Enable Custom Run", new Setting(Section.MOVEMENT, "customRunEnabled", -1));
        values.put("Run Speed Multiplier", new Setting(Section.MOVEMENT, "customRunMultiplier", -1));
        values.put("Walk / Run control", new Setting(Section.MOVEMENT, "walkRunEnabled", -1));
        values.put("Movement steering override", new Setting(Section.MOVEMENT, "movementSteeringOverride", -1));
        values.put("Suppress random flight", new Setting(Section.MOVEMENT, "suppressRandomFlight", -1));
        values.put("Float on water", new Setting(Section.MOVEMENT, "floatOnWater", -1));
        values.put("Keep water depth", new Setting(Section.MOVEMENT, "maintainWaterDepth", -1));
        values.put("Open doors", new Setting(Section.MOVEMENT, "openDoors", -1));
        values.put("Open fence gates", new Setting(Section.MOVEMENT, "openFenceGates", -1));
        values.put("Open trapdoors", new Setting(Section.MOVEMENT, "openTrapdoors", -1));
        values.put("Open iron doors", new Setting(Section.MOVEMENT, "openIronDoors", -1));
        values.put("Open iron trapdoors", new Setting(Section.MOVEMENT, "openIronTrapdoors", -1));

        // Follow behaviour and native teleport prevention.
        values.put("Follow start", new Setting(Section.FOLLOW, "followStartDistance", -1));
        values.put("Allow Follow teleport", new Setting(Section.FOLLOW, "followTeleport", -1));
        // Labels and field names differ: this label maps to the distance field, while "Allow
        // Follow teleport" maps to the toggle, so look up by the exact label.
        values.put("Follow teleport", new Setting(Section.FOLLOW, "followTeleportDistance", -1));
        values.put("Native owner teleport", new Setting(Section.FOLLOW, "nativeOwnerTeleport", -1));
        values.put("Prevent home teleport", new Setting(Section.FOLLOW, "preventHomeTeleport", -1));
        values.put("Prevent random teleport", new Setting(Section.FOLLOW, "preventRandomTeleport", -1));

        // Mounted behaviour.
        values.put("Mounted jumping", new Setting(Section.MOUNTS, "mountedJump", -1));
        values.put("Spawn autonomous cavalry", new Setting(Section.MOUNTS, "spawnAutonomousCavalry", -1));
        values.put("Mount attacks", new Setting(Section.MOUNTS, "mountAttacks", -1));
        values.put("Spawn tamed", new Setting(Section.MOUNTS, "tameMode", -1));
        values.put("Tame owner", new Setting(Section.MOUNTS, "tameOwner", -1));
        values.put("Mounted reach bonus", new Setting(Section.MOUNTS, "mountedReachBonus", -1));
        values.put("Reach multiplier", new Setting(Section.MOUNTS, "mountedReachMultiplier", -1));
        values.put("Automatic air unload", new Setting(Section.MOUNTS, "automaticAirUnload", -1));
        values.put("Scale unload range", new Setting(Section.MOUNTS, "siegeScaledUnload", -1));
        values.put("Unload scale exponent", new Setting(Section.MOUNTS, "siegeUnloadScaleExponent", -1));

        // Spawning and summoned helpers.
        values.put("Spawn preference", new Setting(Section.SPAWNING, "spawnMedium", -1));
        values.put("Age", new Setting(Section.SPAWNING, "age", -1));
        values.put("Natural jockeys", new Setting(Section.SPAWNING, "allowJockeys", -1));
        values.put("Summoned units may despawn", new Setting(Section.SPAWNING, "summonedUnitsDespawn", -1));

        // Environment and digging.
        values.put("Fall damage", new Setting(Section.ENVIRONMENT, "fallDamage", -1));
        values.put("Sunlight burning", new Setting(Section.ENVIRONMENT, "sunlightBurns", -1));
        values.put("Conversion", new Setting(Section.ENVIRONMENT, "canConvert", -1));
        values.put("Mob griefing", new Setting(Section.ENVIRONMENT, "mobGriefing", -1));
        values.put("Normal attacks", new Setting(Section.COMBAT, "normalAttacks", -1));
        values.put("Apply swimming speed multiplier",
                new Setting(Section.MOVEMENT, "swimmingSpeedMultiplierEnabled", -1));
        values.put("Unpushable", new Setting(Section.ENVIRONMENT, "unpushable", -1));
        values.put("Break-through use", new Setting(Section.ENVIRONMENT, "breakAutomatic", -1));
        values.put("Spawn strategy", new Setting(Section.SPAWNING, "spawnStrategy", -1));
        values.put("Push protection", new Setting(Section.ENVIRONMENT, "pushScope", -1));
        values.put("Block breaking", new Setting(Section.ENVIRONMENT, "breakMode", -1));
        values.put("Break timing", new Setting(Section.ENVIRONMENT, "breakTiming", -1));
        values.put("Break pattern", new Setting(Section.ENVIRONMENT, "breakPattern", -1));
        values.put("Clear trees", new Setting(Section.ENVIRONMENT, "clearTrees", -1));
        values.put("Tree clearing timing", new Setting(Section.ENVIRONMENT, "treeTiming", -1));
        values.put("Tree clearing pattern", new Setting(Section.ENVIRONMENT, "treePattern", -1));
        values.put("Tree clearing seconds", new Setting(Section.ENVIRONMENT, "treeSeconds", -1));
        values.put("Drop tree blocks", new Setting(Section.ENVIRONMENT, "treeDrops", -1));
        values.put("Swing when clearing trees", new Setting(Section.ENVIRONMENT, "treeSwing", -1));
        // Adds two entries per Passage constant, one for the permission and one for its time, both
        // indexed by the constant's ordinal. For WOODEN_GATE, ordinal 2, this yields "Dig wooden
        // fence gates" on breakPassageEnabled index 2 and "Wooden fence gates seconds" on
        // breakPassageSeconds index 2, the slot that BlockBreakingSpec.passage reads. Reordering
        // the Passage constants therefore changes these indices.
        for (BlockBreakingSpec.Passage passage : BlockBreakingSpec.Passage.values()) {
            // Locale.ROOT makes the lower-casing independent of the JVM's default locale, so the
            // generated key is the same text on every machine.
            values.put("Dig " + passage.label().toLowerCase(Locale.ROOT),
                    new Setting(Section.ENVIRONMENT, "breakPassageEnabled", passage.ordinal()));
            // Keeps the label's original capitalisation, unlike the lower-cased "Dig" key above,
            // giving for example "Iron doors seconds".
            values.put(passage.label() + " seconds",
                    new Setting(Section.ENVIRONMENT, "breakPassageSeconds", passage.ordinal()));
        }
        // These three entries come after the twelve generated passage labels (six constants, two
        // each) in iteration order.
        values.put("Drop broken blocks", new Setting(Section.ENVIRONMENT, "breakDrops", -1));
        values.put("Defend while digging", new Setting(Section.ENVIRONMENT, "breakRetaliate", -1));
        values.put("Swing when breaking", new Setting(Section.ENVIRONMENT, "breakSwing", -1));

        // Appearance, interaction and boss identity.
        values.put("Fade near camera", new Setting(Section.APPEARANCE, "proximityFade", -1));
        values.put("Unit control menu", new Setting(Section.APPEARANCE, "interactionMenu", -1));
        values.put("Normal attack sound", new Setting(Section.APPEARANCE, "attackSound", -1));
        values.put("Trident stance", new Setting(Section.APPEARANCE, "tridentPoseMode", -1));
        values.put("Trident style", new Setting(Section.APPEARANCE, "tridentPoseStyle", -1));
        values.put("Bow weapon direction", new Setting(Section.APPEARANCE, "bowGrip", -1));
        values.put("Bow stance", new Setting(Section.APPEARANCE, "bowPoseMode", -1));
        values.put("Humanlike animations", new Setting(Section.APPEARANCE, "humanlikeAnimations", -1));
        values.put("Death loot", new Setting(Section.APPEARANCE, "dropLoot", -1));
        values.put("Show boss bar", new Setting(Section.APPEARANCE, "showBossBar", -1));
        values.put("Boss music", new Setting(Section.APPEARANCE, "bossMusic", -1));

        // Relations and supply.
        values.put("Supply dependency", new Setting(Section.RELATIONS, "supplyDependent", -1));
        values.put("Hostile units attack monsters", new Setting(Section.RELATIONS, "hostileAttacksMonsters", -1));
        values.put("Use HYW target blacklist", new Setting(Section.RELATIONS, "useHywTargetBlacklist", -1));
        values.put("Natural monster relations", new Setting(Section.RELATIONS, "normalMobRelations", -1));

        // Indexed block-tier settings; the index is the zero-based tier position.
        values.put("Tier 1 \u00b7 Plants / fragile", new Setting(Section.ENVIRONMENT, "breakEnabled", 0));
        // Tier indices are the tier number minus one, matching BlockBreakingSpec.tier(level),
        // which reads level - 1. For example, "Tier 3 seconds" stores into breakSeconds slot 2,
        // the Wood tier, and the enabled and seconds entries for one tier share that index.
        values.put("Tier 1 seconds", new Setting(Section.ENVIRONMENT, "breakSeconds", 0));
        values.put("Tier 2 \u00b7 Soil", new Setting(Section.ENVIRONMENT, "breakEnabled", 1));
        values.put("Tier 2 seconds", new Setting(Section.ENVIRONMENT, "breakSeconds", 1));
        values.put("Tier 3 \u00b7 Wood", new Setting(Section.ENVIRONMENT, "breakEnabled", 2));
        values.put("Tier 3 seconds", new Setting(Section.ENVIRONMENT, "breakSeconds", 2));
        values.put("Tier 4 \u00b7 Stone / metal", new Setting(Section.ENVIRONMENT, "breakEnabled", 3));
        values.put("Tier 4 seconds", new Setting(Section.ENVIRONMENT, "breakSeconds", 3));
        values.put("Tier 5 \u00b7 Obsidian / hard", new Setting(Section.ENVIRONMENT, "breakEnabled", 4));
        values.put("Tier 5 seconds", new Setting(Section.ENVIRONMENT, "breakSeconds", 4));

        // The wrapper makes SETTINGS read-only: put or remove on it throws
        // UnsupportedOperationException, and the backing map is not reachable outside this method.
        return Collections.unmodifiableMap(values);
    }
}
