/*
 * Describes what a projectile does when it lands: which hits set it off, which firing pose to
 * show, and an ordered list of up to 32 result rules. Each rule has a kind, odds, numeric ranges,
 * target groups and tuning. Construction replaces nulls with defaults and rejects out-of-range
 * values, so any instance that exists has passed these checks. A secondary-projectile rule carries
 * its own ImpactSpec inside its tuning, which makes the structure recursive, and the canonical
 * constructor limits how deep that goes. The shorter constructors fill the trailing fields with
 * defaults and all end in the canonical one.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record ImpactSpec(
        Trigger trigger, boolean everyPiercedTarget, boolean preserveNativeDamage, boolean bowPose, List<Result> results,
        boolean tridentPose, TridentPoseStyle tridentStyle, BowGrip bowGrip, HeldItemThrowSpec heldItem) {
    /**
     * Fills the held-item settings with HeldItemThrowSpec.DEFAULT; each shorter overload below
     * adds one more default and chains up to here.
     */
    public ImpactSpec(Trigger trigger, boolean everyPiercedTarget, boolean preserveNativeDamage, boolean bowPose,
                      List<Result> results, boolean tridentPose, TridentPoseStyle tridentStyle,
                      BowGrip bowGrip) {
        this(trigger, everyPiercedTarget, preserveNativeDamage, bowPose, results, tridentPose, tridentStyle,
                bowGrip, HeldItemThrowSpec.DEFAULT);
    }

    public ImpactSpec(Trigger trigger, boolean everyPiercedTarget, boolean preserveNativeDamage, boolean bowPose,
                      List<Result> results, boolean tridentPose, TridentPoseStyle tridentStyle) {
        this(trigger, everyPiercedTarget, preserveNativeDamage, bowPose, results, tridentPose, tridentStyle,
                BowGrip.NORMAL);
    }
    public ImpactSpec(Trigger trigger, boolean everyPiercedTarget, boolean preserveNativeDamage, boolean bowPose,
                      List<Result> results, boolean tridentPose) {
        // A trident pose defaults to the PLAYER style.
        this(trigger, everyPiercedTarget, preserveNativeDamage, bowPose, results, tridentPose, TridentPoseStyle.PLAYER);
    }
    public ImpactSpec(Trigger trigger, boolean everyPiercedTarget, boolean preserveNativeDamage, boolean bowPose,
                      List<Result> results) {
        // This form never sets a trident pose, and DEFAULT is built through it.
        this(trigger, everyPiercedTarget, preserveNativeDamage, bowPose, results, false);
    }
    /**
     * Fires on both entity and block hits, keeps native damage, and holds no result rules.
     */
    public static final ImpactSpec DEFAULT = new ImpactSpec(Trigger.BOTH, false, true, false, List.of());

    public ImpactSpec {
        heldItem = heldItem == null ? HeldItemThrowSpec.DEFAULT : heldItem;
        trigger = trigger == null ? Trigger.BOTH : trigger;
        // A trident pose clears the bow flag, so at most one firing pose is stored.
        if (tridentPose) bowPose = false;
        tridentStyle = tridentStyle == null ? TridentPoseStyle.PLAYER : tridentStyle;
        bowGrip = bowGrip == null ? BowGrip.NORMAL : bowGrip;
        // The list is stored as an unmodifiable copy, so later edits to the caller's list cannot
        // get around these checks.
        results = results == null ? List.of() : List.copyOf(results);
        // Keys only need to be unique among sibling rules; a nested spec checks its own list
        // separately.
        if (results.size() > 32 || results.stream().map(Result::key).distinct().count() != results.size())
            throw new IllegalArgumentException("At most 32 impact results with distinct keys");
        if (depth(results) > 3) throw new IllegalArgumentException("Secondary impact nesting is limited to three generations");
    }

    public ImpactSpec withHeldItem(HeldItemThrowSpec value) {
        return new ImpactSpec(trigger, everyPiercedTarget, preserveNativeDamage, bowPose, results, tridentPose,
                tridentStyle, bowGrip, value);
    }

    public String firingPose() {
        // The trident pose takes precedence, then the bow pose, and otherwise the result is the
        // literal NONE.
        return tridentPose ? tridentStyle.animation() : bowPose ? bowGrip.animation() : "NONE";
    }

    /**
     * Counts how many non-empty impact lists are nested below the given list through secondary
     * projectiles; a rule of any other type, or one with an empty nested list, adds nothing. A
     * secondary rule whose impact holds another secondary rule, whose impact in turn holds one
     * explosion, gives 2; the constructor rejects anything above 3.
     */
    private static int depth(List<Result> results) {
        int max = 0;
        for (Result r : results)
            if (r.type() == Type.SECONDARY_PROJECTILES && !r.tuning().secondary().impact().results().isEmpty())
                max = Math.max(max, 1 + depth(r.tuning().secondary().impact().results()));
        return max;
    }

    public enum Trigger { ENTITY, BLOCK, BOTH }
    public enum Group { ENEMIES, ALLIES, SELF, NEUTRALS }
    public enum Type {
        EXPLOSION, VISUAL_EXPLOSION, AREA_DAMAGE, EFFECT, EFFECT_CLOUD, HEAL_AREA, BUFF_AREA, IGNITE, GROUND_FIRE,
        FREEZE, KNOCKBACK, PULL, LAUNCH, LIGHTNING, SUMMON, TEMPORARY_SUMMON, FANGS, SECONDARY_PROJECTILES, CHAIN,
        DELAYED_EXPLOSION, DAMAGE_ZONE, GLOWING, LIFESTEAL, TELEPORT_SOURCE, TEMPORARY_OBSTACLES, BREAK_BLOCKS,
        SOUND_PARTICLES;
        /**
         * Title-cases the constant name word by word, so DELAYED_EXPLOSION becomes Delayed
         * Explosion.
         */
        public String label() {
            return Arrays.stream(name().toLowerCase(Locale.ROOT).split("_"))
                    .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1)).reduce((a, b) -> a + " " + b).orElse(name());
        }
    }

    public record Result(
            String key, Type type, boolean enabled, double chance, double power, double radius, double durationSeconds,
            double delaySeconds, double intervalSeconds, int count, String registryId, int level, Set<Group> groups,
            boolean blockChanges, ImpactTuning tuning, ImpactCueSpec cue) {
        public Result(String key, Type type, boolean enabled, double chance, double power, double radius,
                      double durationSeconds, double delaySeconds, double intervalSeconds, int count,
                      String registryId, int level, Set<Group> groups, boolean blockChanges,
                      ImpactTuning tuning) {
            // The cue is left null here, and the compact constructor does not replace it.
            this(key, type, enabled, chance, power, radius, durationSeconds, delaySeconds, intervalSeconds,
                    count, registryId, level, groups, blockChanges, tuning, null);
        }
        public Result {
            // A key is 1 to 64 letters, digits, underscores, dots or hyphens.
            if (key == null || !key.matches("[a-zA-Z0-9_.-]{1,64}")) throw new IllegalArgumentException("Invalid impact rule key");
            Objects.requireNonNull(type); tuning = tuning == null ? ImpactTuning.DEFAULT : tuning; registryId = registryId == null ? "" : registryId;
            // A blank registry id is allowed; any other id goes through EntitySpec.resource, whose
            // result is discarded, so only an exception from that call has an effect.
            if (!registryId.isBlank()) EntitySpec.resource(registryId);
            // Null target groups become enemies only.
            groups = groups == null ? Set.of(Group.ENEMIES) : Set.copyOf(groups);
            // Chance runs 0–1, power 0–1,000,000, radius 0–16, duration 0.05–3600 s, delay 0–300
            // s, interval 0.05–60 s, count 1–32 and level 1–255; NaN and infinite values fail
            // every bound.
            if (!bounded(chance, 0, 1) || !bounded(power, 0, 1_000_000) || !bounded(radius, 0, 16)
                    || !bounded(durationSeconds, .05, 3_600) || !bounded(delaySeconds, 0, 300)
                    || !bounded(intervalSeconds, .05, 60) || count < 1 || count > 32 || level < 1 || level > 255)
                throw new IllegalArgumentException("Invalid impact chance, power, radius, duration or count");
        }
        public Result(String key, Type type, boolean enabled, double chance, double power, double radius,
                      double durationSeconds, double delaySeconds, double intervalSeconds, int count,
                      String registryId, int level, Set<Group> groups, boolean blockChanges) {
            this(key, type, enabled, chance, power, radius, durationSeconds, delaySeconds, intervalSeconds,
                    count, registryId, level, groups, blockChanges, ImpactTuning.DEFAULT);
        }
        /**
         * Keeps the current cue, whereas the constructors that take no cue set it to null.
         */
        public Result withTuning(ImpactTuning value) {
            return new Result(key, type, enabled, chance, power, radius, durationSeconds, delaySeconds,
                    intervalSeconds, count, registryId, level, groups, blockChanges, value, cue);
        }
        public static Result defaults(Type type) {
            String id = switch (type) {
                case EFFECT, EFFECT_CLOUD -> "minecraft:slowness";
                case BUFF_AREA -> "minecraft:speed";
                case SUMMON, TEMPORARY_SUMMON -> "minecraft:wolf";
                case SECONDARY_PROJECTILES -> "minecraft:arrow";
                case SOUND_PARTICLES -> "minecraft:poof";
                default -> "";
            };
            // Heal and buff areas default to allies and self; every other type targets enemies.
            Set<Group> sides = type == Type.HEAL_AREA || type == Type.BUFF_AREA ? Set.of(Group.ALLIES, Group.SELF) : Set.of(Group.ENEMIES);
            // A random UUID string gives a unique key that fits the key pattern, being 36
            // characters of hex digits and hyphens.
            return new Result(UUID.randomUUID().toString(), type, true, 1, 4, 3, 5, 1, .5, 1, id, 1, sides, false);
        }
    }

    private static boolean bounded(double v, double min, double max) {
        return Double.isFinite(v) && v >= min && v <= max;
    }
}
