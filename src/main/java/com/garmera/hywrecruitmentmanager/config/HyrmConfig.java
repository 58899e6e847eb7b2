/*
 * Builds one Forge configuration spec in a static initializer and exposes each setting as a public
 * static handle that other code reads. The builder groups settings into sections: army limits,
 * selection, movement, formation, combat, mounts, relations and supply. Each section is opened
 * with push and closed with pop. Several upper bounds come from constants in SelectionState,
 * MovementQueue and FormationSpec, so a configured value can never exceed what those classes
 * allow. All handles are assigned before SPEC is built, and SPEC is the object that gets
 * registered.
 */
package com.garmera.hywrecruitmentmanager.config;

import com.garmera.hywrecruitmentmanager.formation.layout.FormationSpec;
import com.garmera.hywrecruitmentmanager.movement.data.MovementQueue;
import com.garmera.hywrecruitmentmanager.selection.state.SelectionState;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * A static-only holder. It is final and has a private constructor, so it is never instantiated or
 * subclassed.
 */
public final class HyrmConfig {
    /**
     * Assigned last, by build(), after every define call and every matching pop have run.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.IntValue MAX_BOSSES_PER_PLAYER;
    public static final ForgeConfigSpec.IntValue MAX_MINIBOSSES_PER_PLAYER;
    public static final ForgeConfigSpec.IntValue MAX_SELECTED_UNITS;
    public static final ForgeConfigSpec.IntValue SELECTION_RANGE;
    public static final ForgeConfigSpec.IntValue MOVEMENT_RANGE;
    public static final ForgeConfigSpec.IntValue MAX_QUEUED_ORDERS;
    public static final ForgeConfigSpec.IntValue MAX_ACTIVE_MOVEMENT_UNITS;
    public static final ForgeConfigSpec.IntValue PATHS_PER_TICK;
    public static final ForgeConfigSpec.DoubleValue PATHFINDING_WORK_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue PATHFINDING_TIME_BUDGET_MS;
    public static final ForgeConfigSpec.IntValue MAX_PATH_DROP;
    public static final ForgeConfigSpec.DoubleValue MOVEMENT_SPEED;
    public static final ForgeConfigSpec.IntValue MOVEMENT_BLOCKED_TIMEOUT;
    public static final ForgeConfigSpec.DoubleValue FORMATION_GAP;
    public static final ForgeConfigSpec.IntValue FORMATION_GROUND_SEARCH;
    public static final ForgeConfigSpec.DoubleValue COMBAT_SPEED;
    public static final ForgeConfigSpec.IntValue COMBAT_MELEE_COOLDOWN;
    public static final ForgeConfigSpec.IntValue COMBAT_RANGED_COOLDOWN;
    public static final ForgeConfigSpec.DoubleValue COMBAT_RANGED_RANGE;
    public static final ForgeConfigSpec.DoubleValue COMBAT_FALLBACK_DAMAGE;
    public static final ForgeConfigSpec.IntValue COMBAT_BLOCKED_TIMEOUT;
    public static final ForgeConfigSpec.IntValue COMBAT_SCANS_PER_TICK;
    public static final ForgeConfigSpec.IntValue COMBAT_PATHS_PER_TICK;
    public static final ForgeConfigSpec.IntValue MOUNT_BOARD_RANGE;
    public static final ForgeConfigSpec.BooleanValue SCOREBOARD_RELATIONS;
    public static final ForgeConfigSpec.BooleanValue GENERIC_SUPPLY;
    public static final ForgeConfigSpec.DoubleValue GENERIC_DAILY_SUPPLY;

    static {
        // The builder is stateful. Each comment() or translation() call attaches to the next
        // define call only, so the order of calls within a chain matters.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Each push here is closed by the pop after the section's entries, which keeps the
        // sections siblings rather than nested.
        builder.comment("Limits enforced when enrolling or promoting managed units. Unloaded units still count.",
                        "These limits belong to the server/world and apply per player across factions and dimensions.")
                .push("army_limits");
        // The range starts at 0 so that recruitment can be switched off entirely. The upper bound
        // is unlimited.
        MAX_BOSSES_PER_PLAYER = builder.comment("Maximum living managed bosses per player. 0 disables boss recruitment.")
                .translation("config.hyw_recruitment_manager.max_bosses_per_player")
                .defineInRange("max_bosses_per_player", 1, 0, Integer.MAX_VALUE);
        MAX_MINIBOSSES_PER_PLAYER = builder.comment("Maximum living managed minibosses per player. 0 disables miniboss recruitment.")
                .translation("config.hyw_recruitment_manager.max_minibosses_per_player")
                .defineInRange("max_minibosses_per_player", 3, 0, Integer.MAX_VALUE);
        builder.pop();

        builder.comment("Server-authoritative selection of enrolled units.").push("selection");
        // The default equals the upper bound, so out of the box players get the full
        // SelectionState.MAX_SELECTED capacity, and the file can only lower it, down to 1.
        MAX_SELECTED_UNITS = builder.comment("Maximum managed units in one player's selection.")
                .translation("config.hyw_recruitment_manager.max_selected_units")
                .defineInRange("max_selected_units", SelectionState.MAX_SELECTED, 1, SelectionState.MAX_SELECTED);
        SELECTION_RANGE = builder.comment("Maximum selection distance in blocks from the player's body, including in HYW freecam.")
                .translation("config.hyw_recruitment_manager.selection_range")
                .defineInRange("selection_range", 256, 16, 512);
        builder.pop();

        builder.comment("Movement of managed units. Existing navigation and attributes are preserved.").push("movement");
        // The key in the file is command_range, not the field's name. Code reads the value through
        // this handle, while server owners see the key.
        MOVEMENT_RANGE = builder.comment("Maximum destination/follow distance from the player's body in blocks.")
                .defineInRange("command_range", 256, 16, 512);
        // Capped at MovementQueue.MAX_ORDERS, so the configured per-unit limit, which counts the
        // active order, cannot exceed that constant.
        MAX_QUEUED_ORDERS = builder.comment("Orders per unit, including its active order.")
                .defineInRange("max_queued_orders", 16, 1, MovementQueue.MAX_ORDERS);
        MAX_ACTIVE_MOVEMENT_UNITS = builder.comment("Maximum simultaneously ordered generic units per player.")
                .defineInRange("max_active_units", 1024, 1, 4096);
        PATHS_PER_TICK = builder.comment("Maximum generic-unit path searches per server tick across all players.")
                .defineInRange("path_searches_per_tick", 16, 1, 64);
        // The node budget scales linearly with this value. For example, 0.25 gives 512 weighted
        // nodes per world tick, 1.0 gives 2048, and the maximum 8.0 gives 16384.
        PATHFINDING_WORK_MULTIPLIER = builder.comment("Work budget for extended HYW-style ground path searches, shared across each server world.",
                        "1.0 allows 2048 weighted nodes per world tick, shared fairly between active searches. Waiting followers share the producer's route.",
                        "Higher values can finish searches sooner but spend more server time per tick. Lower values reduce this load but take longer.",
                        "Applies to managed movement and combat paths; does not increase unit walking speed or force a route through solid blocks.")
                .translation("config.hyw_recruitment_manager.pathfinding_work_multiplier")
                .defineInRange("pathfinding_work_multiplier", 1.0D, 0.25D, 8.0D);
        // This cap works alongside the node budget above. The upper bound of 50 ms equals one full
        // tick at Minecraft's normal 20 ticks per second, and the default 32 ms is a little under
        // two thirds of that.
        PATHFINDING_TIME_BUDGET_MS = builder.comment("Maximum ground-route planning time per world tick in milliseconds, in addition to the weighted node budget.",
                        "Unfinished searches continue fairly on later ticks. A single small planning slice may exceed this limit.",
                        "Higher values find routes sooner but leave less server time for movement and combat.",
                        "The default 32 ms retains prompt large-order startup; very low limits can visibly delay route admission.")
                .translation("config.hyw_recruitment_manager.pathfinding_time_budget_ms")
                .defineInRange("pathfinding_time_budget_ms", 32.0D, 0.25D, 50.0D);
        // Range 1 to 64 blocks. It only applies to units that have drop limiting enabled and no
        // per-unit override.
        MAX_PATH_DROP = builder.comment("Maximum free-fall path step for units with Limit path drops enabled. Per-unit overrides take priority. Does not alter fall damage or ladder descent.")
            .translation("config.hyw_recruitment_manager.maximum_path_drop")
            .defineInRange("maximum_path_drop", 3, 1, 64);
        MOVEMENT_SPEED = builder.comment("Navigation speed multiplier; does not edit the movement-speed attribute.")
                .defineInRange("speed_multiplier", 1.0D, 0.1D, 4.0D);
        // 200 ticks is ten seconds at 20 ticks per second. The bounds allow from 1 second up to 2
        // minutes.
        MOVEMENT_BLOCKED_TIMEOUT = builder.comment("Ticks without movement before an order is reported blocked.")
                .defineInRange("blocked_timeout_ticks", 200, 20, 2400);
        builder.pop();

        builder.comment("Managed formations use the movement limits and path budget above.").push("formation");
        // Capped by FormationSpec.MAX_GAP so a configured default cannot exceed what the formation
        // layout accepts.
        FORMATION_GAP = builder.comment("Default extra gap in blocks for formation commands.")
                .translation("config.hyw_recruitment_manager.formation_gap")
                .defineInRange("default_gap", 0.5, 0.0, FormationSpec.MAX_GAP);
        // Both the default and the maximum are 10 blocks. Setting it to 0 keeps each slot at its
        // requested height.
        FORMATION_GROUND_SEARCH = builder.comment("Maximum vertical adjustment from each requested slot; never loads chunks.")
                .translation("config.hyw_recruitment_manager.formation_ground_search")
                .defineInRange("ground_search_height", 10, 0, 10);
        builder.pop();

        // Keys here repeat movement's speed_multiplier, blocked_timeout_ticks and
        // path_searches_per_tick. That works because keys are scoped to the pushed section, so
        // combat.speed_multiplier and movement.speed_multiplier are separate entries with separate
        // handles.
        builder.comment("Combat of enrolled generic mobs; native HYW soldiers retain their own attack implementation.")
                .push("combat");
        // This and the next few entries have no comment() call, so they appear in the file without
        // a description.
        COMBAT_SPEED = builder.defineInRange("speed_multiplier", 1.0D, 0.1D, 4.0D);
        // Ranged attacks default to twice the melee cooldown: 40 ticks versus 20.
        COMBAT_MELEE_COOLDOWN = builder.defineInRange("melee_cooldown_ticks", 20, 5, 200);
        COMBAT_RANGED_COOLDOWN = builder.defineInRange("ranged_cooldown_ticks", 40, 10, 400);
        // Measured in blocks, from 2 to 48.
        COMBAT_RANGED_RANGE = builder.defineInRange("ranged_range", 16.0D, 2.0D, 48.0D);
        // A value of 0.0 is allowed, which leaves such species dealing no fallback melee damage.
        COMBAT_FALLBACK_DAMAGE = builder.comment("Base AI Override melee damage for species without native attack damage, unless Attack Damage was explicitly edited.")
                .defineInRange("fallback_melee_damage", 2.0D, 0.0D, 100.0D);
        COMBAT_BLOCKED_TIMEOUT = builder.defineInRange("blocked_timeout_ticks", 200, 20, 2400);
        // This is a single global count per tick, not a per-mob or per-player count.
        COMBAT_SCANS_PER_TICK = builder.comment("Global target scans per tick, shared fairly by enrolled mobs.")
                .defineInRange("target_scans_per_tick", 16, 1, 64);
        // This budget is separate from movement.path_searches_per_tick, and its default of 8 is
        // half of movement's 16.
        COMBAT_PATHS_PER_TICK = builder.comment("Global combat and attack-move path searches per tick, separate from ordinary movement.")
                .defineInRange("path_searches_per_tick", 8, 1, 64);
        builder.pop();

        builder.comment("Boarding managed mobs and native siege; both entities must already belong to the player.")
                .push("mounts");
        // Range 1 to 16 blocks, default 6.
        MOUNT_BOARD_RANGE = builder.comment("Maximum distance in blocks between an enrolled rider and its chosen mount or siege vehicle.")
                .translation("config.hyw_recruitment_manager.mount_board_range")
                .defineInRange("board_range", 6, 1, 16);
        builder.pop();

        builder.comment("Share alliances between HYW ownership and Minecraft scoreboard teams.").push("relations");
        // A plain boolean with no range. It defaults to true, so team sharing is on unless
        // disabled.
        SCOREBOARD_RELATIONS = builder.comment("Owned soldiers inherit their owner's Minecraft team. HYW allies count as allies for Minecraft entity checks and cannot damage allied soldiers. Does not move players between teams.")
                .translation("config.hyw_recruitment_manager.scoreboard_relations")
                .define("scoreboard_relations", true);
        builder.pop();

        builder.comment("Enrolled generic units use HYW's player and supply-point system when native supplies are enabled.")
                .push("supply");
        // Without a comment() call this toggle appears undescribed. It only matters when native
        // supplies are enabled, as the section comment notes.
        GENERIC_SUPPLY = builder.define("generic_units_use_supply", true);
        // A value of 0.0 is allowed, making generic soldiers free to keep.
        GENERIC_DAILY_SUPPLY = builder.comment("Daily supply consumption per generic soldier, before HYW's global multiplier.")
                .defineInRange("generic_daily_supply", 4.0D, 0.0D, 1000000.0D);
        builder.pop();

        // The builder must be balanced when build() runs: every push from army_limits through
        // supply has already been popped.
        SPEC = builder.build();
    }

    private HyrmConfig() {
    }
}
