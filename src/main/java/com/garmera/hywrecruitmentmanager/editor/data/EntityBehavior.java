/*
 * Defines an immutable, validated behaviour setup for a spawned NPC as a record of forty-nine
 * components, with small enums for its mode choices. Every way of building one ends in the compact
 * canonical constructor. The many shorter constructors form a chain: each forwards to the next
 * wider overload and fills the components it lacks with fixed values, until the 48-argument
 * overload adds BehaviorExtensions.DEFAULT. Because of this chain, the range and null checks run
 * for every instance, however it is built. withTransport makes a modified copy, and a set of
 * read-only methods exposes flags held in the nested extensions object.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;

import java.util.Objects;

/**
 * The behaviour blueprint attached to an imported entity: the flags and values the spawned NPC is configured
 * with. The canonical constructor validates the numeric ranges, rejects null enum/spec values and substitutes
 * {@link BehaviorExtensions#DEFAULT} for a null {@code extensions}. The shorter constructors fill the trailing
 * fields with their defaults.
 */
public record EntityBehavior(
        boolean sunlightBurns, boolean canConvert,
        boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
        AgeMode age,
        boolean mountedReachBonus, double mountedReachMultiplier,
        SeatSpec playerSeat,
        boolean dropLoot,
        boolean showBossBar,
        boolean allowCombatMovement,
        boolean allowJockeys,
        boolean maintainWaterDepth,
        boolean unpushable,
        boolean hideArmor,
        boolean alwaysTargetNearest,
        boolean bossMusic,
        SpawnMedium spawnMedium,
        double followStartDistance,
        double followTeleportDistance,
        boolean movementSteeringOverride,
        boolean followTeleport,
        boolean suppressRandomFlight,
        boolean nativeOwnerTeleport,
        TameMode tameMode,
        TameOwner tameOwner,
        boolean hywPathfinding,
        boolean openDoors,
        boolean retaliate,
        PushScope pushScope,
        BlockBreakingSpec blockBreaking,
        SeatSpec mobSeat,
        boolean floatOnWater,
        boolean seeThroughWalls,
        boolean openFenceGates,
        TransportSpec transport,
        boolean openTrapdoors,
        boolean combatMovementSpeed,
        boolean preventHomeTeleport,
        boolean proximityFade,
        boolean mountedJump,
        boolean interactionMenu,
        boolean safeFallPathfinding,
        int maxPathDrop,
        boolean fallDamage,
        boolean supplyDependent,
        boolean unsafePathFallback,
        BehaviorExtensions extensions
) {
    /** The baseline blueprint used when no behaviour is declared. */
    public static final EntityBehavior DEFAULT = new EntityBehavior(false, false, false, false, true, AgeMode.DEFAULT, false, 2.0, SeatSpec.AUTO, false, false, true, false, true, false, false, true, false, SpawnMedium.DEFAULT, 15.0, 25.0);

    // Runs at the end of every constructor chain, since Java requires each non-canonical record
    // constructor to delegate through this(...). Parameters can be checked and reassigned here
    // before the fields are set from them. A failed check throws, so no out-of-range instance can
    // exist. Out-of-range or non-finite numbers throw IllegalArgumentException. A null reference
    // other than extensions throws NullPointerException.
    public EntityBehavior {
        // Both ends are inclusive, so 0 and 64 pass while -1 and 65 throw. The message names 0 as
        // the server default, and 0 is also what the 45-argument overload supplies when callers
        // leave the value out.
        if (maxPathDrop < 0 || maxPathDrop > 64)
            throw new IllegalArgumentException("Maximum path drop must be between 0 (server default) and 64 blocks");
        // Nine reference components are required here. requireNonNull is called without a message,
        // so the NullPointerException names no field. When several are null, the first one in this
        // order is the one that fails. extensions is not checked because it gets a default value
        // further down.
        Objects.requireNonNull(transport);
        Objects.requireNonNull(age);
        // No overload supplies a default for playerSeat, so even the narrowest 9-argument form
        // must be given a non-null seat.
        Objects.requireNonNull(playerSeat);
        Objects.requireNonNull(spawnMedium);
        Objects.requireNonNull(tameMode);
        // Callers of the 21-argument form and narrower get TameOwner.RIDER here, so a null can
        // only come from a caller using the 27-argument form or wider.
        Objects.requireNonNull(tameOwner);
        Objects.requireNonNull(pushScope);
        // The 27-argument overload fills this with BlockBreakingSpec.DEFAULT. Wider overloads pass
        // the caller's value through unchecked until this line.
        Objects.requireNonNull(blockBreaking);
        Objects.requireNonNull(mobSeat);
        // isFinite is tested first because NaN fails every ordered comparison, so without it NaN
        // would pass both bound tests. For example, 2.0, which DEFAULT uses, passes, while 0.05,
        // 20.0 or an infinity throws.
        if (!Double.isFinite(mountedReachMultiplier) || mountedReachMultiplier < 0.1 || mountedReachMultiplier > 16.0)
            throw new IllegalArgumentException("Mounted reach multiplier must be between 0.1 and 16");
        // The bounds are inclusive, so 1.0 and 128.0 pass. The shorter overloads supply 15.0,
        // which lies inside the range.
        if (!Double.isFinite(followStartDistance) || followStartDistance < 1.0 || followStartDistance > 128.0)
            throw new IllegalArgumentException("Follow start distance must be between 1 and 128 blocks");
        // The lower bound is the start distance itself, so the two distances must be ordered. With
        // start 15.0, teleport 25.0 passes, teleport 15.0 passes, and teleport 10.0 throws. Start
        // has already been confined to 1..128 on the line above, so the teleport distance ends up
        // between start and 256.
        if (!Double.isFinite(followTeleportDistance) || followTeleportDistance < followStartDistance || followTeleportDistance > 256.0)
            throw new IllegalArgumentException("Follow teleport distance must be at least the start distance and at most 256 blocks");
        // Reassigning the parameter here changes the value the compact constructor stores, so the
        // field is never null. This lets the delegate methods below dereference it without a
        // check. A record built with null extensions compares equal to one built with
        // BehaviorExtensions.DEFAULT, since both then hold the same object.
        extensions = (extensions == null) ? BehaviorExtensions.DEFAULT : extensions;
    }

    /** Copy of this blueprint with the given transport. */
    public EntityBehavior withTransport(TransportSpec seats) {
        // Passes every current component through unchanged except transport, which is replaced by
        // seats in the thirty-seventh position. The copy goes through the canonical constructor,
        // so a null seats throws NullPointerException and every other check runs again on the
        // copied values. The receiver itself stays as it was. Any component added to the record
        // must also be inserted here in declaration order, or the arguments will shift.
        return new EntityBehavior(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus, mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement, allowJockeys, maintainWaterDepth, unpushable, hideArmor, alwaysTargetNearest, bossMusic, spawnMedium, followStartDistance, followTeleportDistance, movementSteeringOverride, followTeleport, suppressRandomFlight, nativeOwnerTeleport, tameMode, tameOwner, hywPathfinding, openDoors, retaliate, pushScope, blockBreaking, mobSeat, floatOnWater, seeThroughWalls, openFenceGates, seats, openTrapdoors, combatMovementSpeed, preventHomeTeleport, proximityFade, mountedJump, interactionMenu, safeFallPathfinding, maxPathDrop, fallDamage, supplyDependent, unsafePathFallback, extensions);
    }

    // ── Extension delegates: read through to the BehaviorExtensions flags. ──
    public boolean preventRandomTeleport() { return extensions.preventRandomTeleport(); }
    // Each delegate reads from the extensions component on every call. These are ordinary methods,
    // not record components, so they add nothing to equals, hashCode or toString beyond what
    // extensions itself contributes.
    public boolean normalMobRelations() { return extensions.normalMobRelations(); }
    public boolean openIronDoors() { return extensions.openIronDoors(); }
    public boolean openIronTrapdoors() { return extensions.openIronTrapdoors(); }
    public boolean siegeScaledUnload() { return extensions.siegeScaledUnload(); }
    // This is the only delegate that returns a double. This record applies no range or finiteness
    // check to it, unlike the doubles in the compact constructor.
    public double siegeUnloadScaleExponent() { return extensions.siegeUnloadScaleExponent(); }
    public boolean hideSiegePassengers() { return extensions.hideSiegePassengers(); }

    // DEFAULT is the value that both the DEFAULT blueprint and the 17-argument overload pick when
    // no medium is given.
    public enum SpawnMedium { DEFAULT, AIR, WATER }

    /** The pet taming override: {@code DEFAULT} keeps the mob's own taming, the others force it. */
    public enum TameMode { DEFAULT, TAMED, UNTAMED }

    /** Who a pet is tamed to. */
    public enum TameOwner { PLAYER, RIDER }

    // The 27-argument overload supplies ENEMIES when a caller does not give a scope.
    public enum PushScope { ENEMIES, ALL }

    // The DEFAULT blueprint uses AgeMode.DEFAULT. No overload fills age, so every caller,
    // including the narrowest form, must pass one.
    public enum AgeMode { DEFAULT, ADULT, BABY }

    // The widest non-canonical form. It takes every component except extensions, in declaration
    // order, and every narrower overload eventually reaches it.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth,
                          boolean unpushable, boolean hideArmor, boolean alwaysTargetNearest,
                          boolean bossMusic,
                          SpawnMedium spawnMedium,
                          double followStartDistance, double followTeleportDistance,
                          boolean movementSteeringOverride, boolean followTeleport,
                          boolean suppressRandomFlight, boolean nativeOwnerTeleport,
                          TameMode tameMode, TameOwner tameOwner,
                          boolean hywPathfinding, boolean openDoors,
                          boolean retaliate, PushScope pushScope,
                          BlockBreakingSpec blockBreaking,
                          SeatSpec mobSeat,
                          boolean floatOnWater,
                          boolean seeThroughWalls,
                          boolean openFenceGates,
                          TransportSpec transport,
                          boolean openTrapdoors,
                          boolean combatMovementSpeed,
                          boolean preventHomeTeleport,
                          boolean proximityFade,
                          boolean mountedJump,
                          boolean interactionMenu,
                          boolean safeFallPathfinding, int maxPathDrop,
                          boolean fallDamage, boolean supplyDependent,
                          boolean unsafePathFallback) {
        // Passes BehaviorExtensions.DEFAULT directly rather than null. The stored value is the
        // same as the one the compact constructor would substitute for null.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, unpushable, hideArmor, alwaysTargetNearest,
                bossMusic, spawnMedium, followStartDistance, followTeleportDistance,
                movementSteeringOverride, followTeleport, suppressRandomFlight, nativeOwnerTeleport,
                tameMode, tameOwner, hywPathfinding, openDoors, retaliate, pushScope, blockBreaking, mobSeat,
                floatOnWater, seeThroughWalls, openFenceGates, transport,
                openTrapdoors, combatMovementSpeed, preventHomeTeleport, proximityFade,
                mountedJump, interactionMenu, safeFallPathfinding, maxPathDrop, fallDamage, supplyDependent,
                unsafePathFallback, BehaviorExtensions.DEFAULT);
    }

    // Takes every component up to supplyDependent, so it covers everything except
    // unsafePathFallback and extensions.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth,
                          boolean unpushable, boolean hideArmor, boolean alwaysTargetNearest,
                          boolean bossMusic,
                          SpawnMedium spawnMedium,
                          double followStartDistance, double followTeleportDistance,
                          boolean movementSteeringOverride, boolean followTeleport,
                          boolean suppressRandomFlight, boolean nativeOwnerTeleport,
                          TameMode tameMode, TameOwner tameOwner,
                          boolean hywPathfinding, boolean openDoors,
                          boolean retaliate, PushScope pushScope,
                          BlockBreakingSpec blockBreaking,
                          SeatSpec mobSeat,
                          boolean floatOnWater,
                          boolean seeThroughWalls,
                          boolean openFenceGates,
                          TransportSpec transport,
                          boolean openTrapdoors,
                          boolean combatMovementSpeed,
                          boolean preventHomeTeleport,
                          boolean proximityFade,
                          boolean mountedJump,
                          boolean interactionMenu,
                          boolean safeFallPathfinding, int maxPathDrop,
                          boolean fallDamage, boolean supplyDependent) {
        // Appends false for unsafePathFallback and hands off to the 48-argument overload, which
        // then appends the default extensions.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, unpushable, hideArmor, alwaysTargetNearest,
                bossMusic, spawnMedium, followStartDistance, followTeleportDistance,
                movementSteeringOverride, followTeleport, suppressRandomFlight, nativeOwnerTeleport,
                tameMode, tameOwner, hywPathfinding, openDoors, retaliate, pushScope, blockBreaking, mobSeat,
                floatOnWater, seeThroughWalls, openFenceGates, transport,
                openTrapdoors, combatMovementSpeed, preventHomeTeleport, proximityFade,
                mountedJump, interactionMenu, safeFallPathfinding, maxPathDrop, fallDamage, supplyDependent,
                false);
    }

    // Stops at interactionMenu. The two pathfinding-drop values and everything after them come
    // from the defaults further along the chain.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth,
                          boolean unpushable, boolean hideArmor, boolean alwaysTargetNearest,
                          boolean bossMusic,
                          SpawnMedium spawnMedium,
                          double followStartDistance, double followTeleportDistance,
                          boolean movementSteeringOverride, boolean followTeleport,
                          boolean suppressRandomFlight, boolean nativeOwnerTeleport,
                          TameMode tameMode, TameOwner tameOwner,
                          boolean hywPathfinding, boolean openDoors,
                          boolean retaliate, PushScope pushScope,
                          BlockBreakingSpec blockBreaking,
                          SeatSpec mobSeat,
                          boolean floatOnWater,
                          boolean seeThroughWalls,
                          boolean openFenceGates,
                          TransportSpec transport,
                          boolean openTrapdoors,
                          boolean combatMovementSpeed,
                          boolean preventHomeTeleport,
                          boolean proximityFade,
                          boolean mountedJump,
                          boolean interactionMenu) {
        // Supplies safeFallPathfinding = true and maxPathDrop = 0. Because 0 is the lower edge of
        // the range the compact constructor accepts, this default always passes that check.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, unpushable, hideArmor, alwaysTargetNearest,
                bossMusic, spawnMedium, followStartDistance, followTeleportDistance,
                movementSteeringOverride, followTeleport, suppressRandomFlight, nativeOwnerTeleport,
                tameMode, tameOwner, hywPathfinding, openDoors, retaliate, pushScope, blockBreaking, mobSeat,
                floatOnWater, seeThroughWalls, openFenceGates, transport,
                openTrapdoors, combatMovementSpeed, preventHomeTeleport, proximityFade,
                mountedJump, interactionMenu, true, 0);
    }

    // Stops at maxPathDrop. The caller's value is checked against 0..64 only once the chain
    // reaches the compact constructor.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth,
                          boolean unpushable, boolean hideArmor, boolean alwaysTargetNearest,
                          boolean bossMusic,
                          SpawnMedium spawnMedium,
                          double followStartDistance, double followTeleportDistance,
                          boolean movementSteeringOverride, boolean followTeleport,
                          boolean suppressRandomFlight, boolean nativeOwnerTeleport,
                          TameMode tameMode, TameOwner tameOwner,
                          boolean hywPathfinding, boolean openDoors,
                          boolean retaliate, PushScope pushScope,
                          BlockBreakingSpec blockBreaking,
                          SeatSpec mobSeat,
                          boolean floatOnWater,
                          boolean seeThroughWalls,
                          boolean openFenceGates,
                          TransportSpec transport,
                          boolean openTrapdoors,
                          boolean combatMovementSpeed,
                          boolean preventHomeTeleport,
                          boolean proximityFade,
                          boolean mountedJump,
                          boolean interactionMenu,
                          boolean safeFallPathfinding, int maxPathDrop) {
        // Adds fallDamage and supplyDependent, both true, then relies on the 47-argument overload
        // to add unsafePathFallback.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, unpushable, hideArmor, alwaysTargetNearest,
                bossMusic, spawnMedium, followStartDistance, followTeleportDistance,
                movementSteeringOverride, followTeleport, suppressRandomFlight, nativeOwnerTeleport,
                tameMode, tameOwner, hywPathfinding, openDoors, retaliate, pushScope, blockBreaking, mobSeat,
                floatOnWater, seeThroughWalls, openFenceGates, transport,
                openTrapdoors, combatMovementSpeed, preventHomeTeleport, proximityFade,
                mountedJump, interactionMenu, safeFallPathfinding, maxPathDrop, true, true);
    }

    // Stops at preventHomeTeleport. The interaction, pathfinding and fall values come from the
    // wider overloads.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth,
                          boolean unpushable, boolean hideArmor, boolean alwaysTargetNearest,
                          boolean bossMusic,
                          SpawnMedium spawnMedium,
                          double followStartDistance, double followTeleportDistance,
                          boolean movementSteeringOverride, boolean followTeleport,
                          boolean suppressRandomFlight, boolean nativeOwnerTeleport,
                          TameMode tameMode, TameOwner tameOwner,
                          boolean hywPathfinding, boolean openDoors,
                          boolean retaliate, PushScope pushScope,
                          BlockBreakingSpec blockBreaking,
                          SeatSpec mobSeat,
                          boolean floatOnWater,
                          boolean seeThroughWalls,
                          boolean openFenceGates,
                          TransportSpec transport,
                          boolean openTrapdoors,
                          boolean combatMovementSpeed,
                          boolean preventHomeTeleport) {
        // Fills proximityFade, mountedJump and interactionMenu with true, then continues through
        // the 43-argument overload, which adds the pathfinding defaults.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, unpushable, hideArmor, alwaysTargetNearest,
                bossMusic, spawnMedium, followStartDistance, followTeleportDistance,
                movementSteeringOverride, followTeleport, suppressRandomFlight, nativeOwnerTeleport,
                tameMode, tameOwner, hywPathfinding, openDoors, retaliate, pushScope, blockBreaking, mobSeat,
                floatOnWater, seeThroughWalls, openFenceGates, transport,
                openTrapdoors, combatMovementSpeed, preventHomeTeleport, true, true, true);
    }

    // Stops at transport, so a caller can choose the transport without listing the door, movement
    // and pathfinding flags that follow it.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth,
                          boolean unpushable, boolean hideArmor, boolean alwaysTargetNearest,
                          boolean bossMusic,
                          SpawnMedium spawnMedium,
                          double followStartDistance, double followTeleportDistance,
                          boolean movementSteeringOverride, boolean followTeleport,
                          boolean suppressRandomFlight, boolean nativeOwnerTeleport,
                          TameMode tameMode, TameOwner tameOwner,
                          boolean hywPathfinding, boolean openDoors,
                          boolean retaliate, PushScope pushScope,
                          BlockBreakingSpec blockBreaking,
                          SeatSpec mobSeat,
                          boolean floatOnWater,
                          boolean seeThroughWalls,
                          boolean openFenceGates,
                          TransportSpec transport) {
        // The three trailing values are positional and map in order to openTrapdoors = true,
        // combatMovementSpeed = false and preventHomeTeleport = true. All three are booleans, so
        // swapping two of them would change behaviour without any compile error.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, unpushable, hideArmor, alwaysTargetNearest,
                bossMusic, spawnMedium, followStartDistance, followTeleportDistance,
                movementSteeringOverride, followTeleport, suppressRandomFlight, nativeOwnerTeleport,
                tameMode, tameOwner, hywPathfinding, openDoors, retaliate, pushScope, blockBreaking, mobSeat,
                floatOnWater, seeThroughWalls, openFenceGates, transport,
                true, false, true);
    }

    // Stops at openFenceGates, leaving transport and every later component to the defaults.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth,
                          boolean unpushable, boolean hideArmor, boolean alwaysTargetNearest,
                          boolean bossMusic,
                          SpawnMedium spawnMedium,
                          double followStartDistance, double followTeleportDistance,
                          boolean movementSteeringOverride, boolean followTeleport,
                          boolean suppressRandomFlight, boolean nativeOwnerTeleport,
                          TameMode tameMode, TameOwner tameOwner,
                          boolean hywPathfinding, boolean openDoors,
                          boolean retaliate, PushScope pushScope,
                          BlockBreakingSpec blockBreaking,
                          SeatSpec mobSeat,
                          boolean floatOnWater,
                          boolean seeThroughWalls,
                          boolean openFenceGates) {
        // Uses TransportSpec.DEFAULT_MOUNT for transport. A caller who wants another transport can
        // use the 37-argument form, or call withTransport on the result.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, unpushable, hideArmor, alwaysTargetNearest,
                bossMusic, spawnMedium, followStartDistance, followTeleportDistance,
                movementSteeringOverride, followTeleport, suppressRandomFlight, nativeOwnerTeleport,
                tameMode, tameOwner, hywPathfinding, openDoors, retaliate, pushScope, blockBreaking, mobSeat,
                floatOnWater, seeThroughWalls, openFenceGates, TransportSpec.DEFAULT_MOUNT);
    }

    // Stops at mobSeat. The water, sight and fence-gate flags come from the next overload.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth,
                          boolean unpushable, boolean hideArmor, boolean alwaysTargetNearest,
                          boolean bossMusic,
                          SpawnMedium spawnMedium,
                          double followStartDistance, double followTeleportDistance,
                          boolean movementSteeringOverride, boolean followTeleport,
                          boolean suppressRandomFlight, boolean nativeOwnerTeleport,
                          TameMode tameMode, TameOwner tameOwner,
                          boolean hywPathfinding, boolean openDoors,
                          boolean retaliate, PushScope pushScope,
                          BlockBreakingSpec blockBreaking,
                          SeatSpec mobSeat) {
        // Sets floatOnWater = true, seeThroughWalls = false and openFenceGates = true, then goes
        // through the 36-argument overload for the default transport. It uses the same true,
        // false, true pattern as the 37-argument form's call, but those values land on different
        // components.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, unpushable, hideArmor, alwaysTargetNearest,
                bossMusic, spawnMedium, followStartDistance, followTeleportDistance,
                movementSteeringOverride, followTeleport, suppressRandomFlight, nativeOwnerTeleport,
                tameMode, tameOwner, hywPathfinding, openDoors, retaliate, pushScope, blockBreaking, mobSeat,
                true, false, true);
    }

    // Stops at tameOwner. The pathfinding, door, retaliation, push, block-breaking and mob seat
    // values are filled in by the next call.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth,
                          boolean unpushable, boolean hideArmor, boolean alwaysTargetNearest,
                          boolean bossMusic,
                          SpawnMedium spawnMedium,
                          double followStartDistance, double followTeleportDistance,
                          boolean movementSteeringOverride, boolean followTeleport,
                          boolean suppressRandomFlight, boolean nativeOwnerTeleport,
                          TameMode tameMode, TameOwner tameOwner) {
        // Supplies hywPathfinding, openDoors and retaliate as true, together with
        // PushScope.ENEMIES, BlockBreakingSpec.DEFAULT and SeatSpec.AUTO as the mobSeat. A caller
        // at this width therefore gets the same seat value for the mob that DEFAULT uses for the
        // player.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, unpushable, hideArmor, alwaysTargetNearest,
                bossMusic, spawnMedium, followStartDistance, followTeleportDistance,
                movementSteeringOverride, followTeleport, suppressRandomFlight, nativeOwnerTeleport,
                tameMode, tameOwner, true, true, true, PushScope.ENEMIES, BlockBreakingSpec.DEFAULT, SeatSpec.AUTO);
    }

    // The DEFAULT blueprint is built through this 21-argument form, so DEFAULT picks up every
    // value that the wider overloads fill in.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth,
                          boolean unpushable, boolean hideArmor,
                          boolean alwaysTargetNearest, boolean bossMusic, SpawnMedium spawnMedium,
                          double followStartDistance, double followTeleportDistance) {
        // Fills movementSteeringOverride = false, followTeleport = true, suppressRandomFlight =
        // false, nativeOwnerTeleport = false, TameMode.DEFAULT and TameOwner.RIDER. Followed to
        // the end of the chain, DEFAULT also ends up with maxPathDrop 0, unsafePathFallback false
        // and BehaviorExtensions.DEFAULT as its extensions.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, unpushable, hideArmor, alwaysTargetNearest,
                bossMusic, spawnMedium, followStartDistance, followTeleportDistance,
                false, true, false, false, TameMode.DEFAULT, TameOwner.RIDER);
    }

    // Shorter width: bossMusic, spawn medium and follow distances take their defaults.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth,
                          boolean unpushable, boolean hideArmor, boolean alwaysTargetNearest) {
        // Traced through the compact constructor, the supplied distances pass the ordering rule
        // because 25.0 is at least 15.0. A call at this width can therefore fail only on the
        // values the caller gives or on the constants filled in later.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, unpushable, hideArmor, alwaysTargetNearest,
                false, SpawnMedium.DEFAULT, 15.0, 25.0);
    }

    // Shorter width: alwaysTargetNearest defaults to false.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth,
                          boolean unpushable, boolean hideArmor) {
        // Forwards to the 17-argument overload. Each narrower overload adds only its own missing
        // trailing values and leaves the rest to the next wider one, so a default changed in one
        // overload also applies to every narrower one.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, unpushable, hideArmor, false);
    }

    // Shorter width: unpushable and hideArmor default to false.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement,
                          boolean allowJockeys, boolean maintainWaterDepth) {
        // Forwards to the 16-argument overload. Like every overload in the chain, it passes its
        // own parameters through in their original positions before appending its defaults.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement,
                allowJockeys, maintainWaterDepth, false, false);
    }

    // Shorter width: allowJockeys defaults to false, maintainWaterDepth to true.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat,
                          boolean dropLoot, boolean showBossBar, boolean allowCombatMovement) {
        // For example, a call with allowCombatMovement false still ends up with maintainWaterDepth
        // true, unpushable false, hideArmor false and alwaysTargetNearest false. These come from
        // this overload and the two that follow it.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, dropLoot, showBossBar, allowCombatMovement, false, true);
    }

    // Shorter width: dropLoot and showBossBar default to false, allowCombatMovement to true.
    public EntityBehavior(boolean sunlightBurns, boolean canConvert,
                          boolean mobGriefing, boolean canStrafe, boolean mountAttacks,
                          AgeMode age, boolean mountedReachBonus,
                          double mountedReachMultiplier, SeatSpec playerSeat) {
        // The narrowest form, which requires only the first nine components. Called with the same
        // nine values DEFAULT uses (false, false, false, false, true, AgeMode.DEFAULT, false, 2.0,
        // SeatSpec.AUTO), it yields a record that is not equal to DEFAULT. The only difference is
        // alwaysTargetNearest, which the chain sets to false where DEFAULT passes true.
        this(sunlightBurns, canConvert, mobGriefing, canStrafe, mountAttacks, age, mountedReachBonus,
                mountedReachMultiplier, playerSeat, false, false, true);
    }
}
