/*
 * Finds a mob's attack range, first from its registered brain memories whose registry path is one
 * of six range names. When no maximum is found there, it reads a float or double range field on
 * those of its goals that look like ranged attackers. The memory list is built on the first call
 * and kept in a static field, and each goal class's field lookup is cached through a ClassValue.
 * Non-finite values and those outside (0, 256] are ignored; NaN means nothing qualified.
 */
package com.garmera.hywrecruitmentmanager.combat.ai;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Reads a mob's weapon range from its brain memories, falling back to the range fields of its ranged attack goals. */
public final class NativeBrainWeaponRange {

    /**
     * ideal marks memories that hold a preferred distance rather than a maximum.
     */
    private record Entry(MemoryModuleType<?> memory, boolean ideal) {}
    private static List<Entry> entries;

    /**
     * A goal class counts as a shooter if it has a public canShootTarget(LivingEntity) returning
     * boolean or a getProjectileSpawnPos() returning Vec3, since getMethod sees only public
     * methods, inherited ones included.
     */
    private static final ClassValue<Optional<Field>> GOAL_RANGES =
            new ClassValue<>() {
                @Override
                protected Optional<Field> computeValue(Class<?> type) {
                    try {
                        boolean shooting = false;
                        try {
                            shooting = type.getMethod("canShootTarget", LivingEntity.class)
                                    .getReturnType() == boolean.class;
                        } catch (NoSuchMethodException ignored) {}
                        if (!shooting) {
                            try {
                                shooting = type.getMethod("getProjectileSpawnPos").getReturnType() == Vec3.class;
                            } catch (NoSuchMethodException ignored) {}
                        }
                        if (!shooting) return Optional.empty();
                        // The first matching instance field wins, with the class searched before
                        // its superclasses; the field must be float or double and must be made
                        // accessible.
                        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                            for (Field field : current.getDeclaredFields()) {
                                if (!Modifier.isStatic(field.getModifiers())
                                        && Set.of("range", "attackRadius", "maxRange").contains(field.getName())
                                        && (field.getType() == float.class || field.getType() == double.class)
                                        && field.trySetAccessible()) {
                                    return Optional.of(field);
                                }
                            }
                        }
                    } catch (RuntimeException | LinkageError ignored) {}
                    // Reflection failures also end here, and ClassValue caches the empty result so
                    // the class is not scanned again.
                    return Optional.empty();
                }
            };

    /**
     * Takes the largest valid range over all goals, e.g. fields of 15 and 24 give 24, while 300 is
     * skipped.
     */
    private static double goalRange(Mob mob) {
        double result = Double.NaN;
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            Goal goal = wrapped.m_26015_();
            Field field = GOAL_RANGES.get(goal.getClass()).orElse(null);
            if (field == null) continue;
            try {
                double value = ((Number)field.get(goal)).doubleValue();
                if (Double.isFinite(value) && value > 0 && value <= 256) {
                    result = Double.isNaN(result) ? value : Math.max(result, value);
                }
            } catch (IllegalAccessException | RuntimeException | LinkageError ignored) {}
        }
        return result;
    }

    private NativeBrainWeaponRange() {}

    public static double distance(Mob mob, boolean ideal) {
        if (entries == null) {
            ArrayList<Entry> found = new ArrayList<>();
            for (Map.Entry<ResourceKey<MemoryModuleType<?>>, MemoryModuleType<?>> entry :
                    ForgeRegistries.MEMORY_MODULE_TYPES.getEntries()) {
                String path = entry.getKey().m_135782_().m_135815_();
                if (Set.of("weapon_max_range", "weapon_ideal_range", "weapon_range",
                        "approach_dist", "ranged_attack_range", "ranged_attack_distance").contains(path)) {
                    // weapon_ideal_range and approach_dist count as preferred distances, and the
                    // other four as maxima.
                    found.add(new Entry(entry.getValue(),
                            path.equals("weapon_ideal_range") || path.equals("approach_dist")));
                }
            }
            entries = List.copyOf(found);
        }
        double max = Double.NaN;
        double preferred = Double.NaN;
        for (Entry entry : entries) {
            if (!mob.m_6274_().m_21876_(entry.memory(), MemoryStatus.REGISTERED)) continue;
            Object value = mob.m_6274_().m_21952_(entry.memory()).orElse(null);
            if (!(value instanceof Number n) || !Double.isFinite(n.doubleValue())
                    || n.doubleValue() <= 0 || n.doubleValue() > 256) continue;
            // If several preferred memories hold values, the last one read wins; the maxima take
            // the largest.
            if (entry.ideal()) preferred = n.doubleValue();
            else max = Double.isNaN(max) ? n.doubleValue() : Math.max(max, n.doubleValue());
        }
        // Without a range memory, fall back to the range field of a ranged attack goal.
        if (!Double.isFinite(max)) max = goalRange(mob);
        // E.g. a preferred 8 with a maximum of 6 gives 6 when ideal is true, while a preferred
        // value with no maximum still gives NaN.
        if (!ideal) return max;
        // The ideal distance never exceeds the maximum range.
        return Double.isFinite(preferred) && Double.isFinite(max) ? Math.min(preferred, max) : max;
    }
}
