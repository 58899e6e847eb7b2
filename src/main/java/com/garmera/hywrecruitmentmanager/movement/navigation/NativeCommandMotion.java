/*
 * Computes the speed factor for managed units that are running, taken either from a template's
 * custom run multiplier or from the speeds their movement goals use. For goals, a per-mob Sample
 * caches the highest bounded goal speed, recomputed at most every 20 on m_46467_, together with
 * the highest speed reported through observe; multiplier returns the larger of the two. Goal and
 * speed fields are found by reflection once per class through ClassValue caches, and unreadable
 * ones are skipped. commandSpeed and paceMultiplier are the entry points, and without custom run
 * both end in multiplier.
 */
package com.garmera.hywrecruitmentmanager.movement.navigation;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mixin.NativeMeleeSpeedAccess;
import com.garmera.hywrecruitmentmanager.movement.WalkRunMode;
import com.garmera.hywrecruitmentmanager.movement.WaterDepth;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RunAroundLikeCrazyGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;

public final class NativeCommandMotion {
    /**
     * Weak keys let entries go with their mobs; observed only rises through observe, while
     * configured is replaced on each refresh.
     */
    private static final Map<Mob, Sample> SAMPLES = new WeakHashMap<>();

    private static final class Sample {
        long refreshAt;
        double configured = 1.0;
        double observed = 1.0;
    }

    /**
     * Collects each accessible non-static Goal-typed field, walking up from the mob's class while
     * it is still a Mob subtype, so goals held outside the goal selector are also seen.
     */
    private static final ClassValue<List<Field>> STORED_GOALS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            ArrayList<Field> result = new ArrayList<>();
            for (Class<?> cursor = type; cursor != null && Mob.class.isAssignableFrom(cursor); cursor = cursor.getSuperclass()) {
                for (Field field : cursor.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && Goal.class.isAssignableFrom(field.getType())) {
                        try {
                            if (field.trySetAccessible()) {
                                result.add(field);
                            }
                        } catch (RuntimeException ignored) {
                            // Inaccessible fields are skipped.
                        }
                    }
                }
            }
            return List.copyOf(result);
        }
    };

    /**
     * Walks the goal's class chain up to but not including Goal, skips classes whose name starts
     * with net.minecraft., and keeps non-static double or float fields with one of the listed
     * names.
     */
    private static final ClassValue<List<Field>> SPEED_FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            ArrayList<Field> result = new ArrayList<>();
            for (Class<?> cursor = type; cursor != null && cursor != Goal.class; cursor = cursor.getSuperclass()) {
                if (cursor.getName().startsWith("net.minecraft.")) {
                    continue;
                }
                for (Field field : cursor.getDeclaredFields()) {
                    String name = field.getName();
                    if (!Modifier.isStatic(field.getModifiers())
                            && (field.getType() == double.class || field.getType() == float.class)
                            && (name.equals("moveSpeed") || name.equals("speedModifier") || name.equals("speed")
                            || name.equals("movementSpeed") || name.equals("sprintSpeedModifier")
                            || name.equals("runSpeed") || name.equals("chaseSpeed"))) {
                        try {
                            if (field.trySetAccessible()) {
                                result.add(field);
                            }
                        } catch (RuntimeException ignored) {
                            // Inaccessible fields are skipped.
                        }
                    }
                }
            }
            return List.copyOf(result);
        }
    };

    private NativeCommandMotion() {
    }

    public static double commandSpeed(Mob mob, double requested) {
        return commandSpeed(mob, requested, 1.0);
    }

    public static double commandSpeed(Mob mob, double requested, double pace) {
        // With custom run active, the template multiplier times pace replaces the goal-derived
        // factor. Otherwise the request is scaled by multiplier and pace, e.g. 1.0 at pace 1 with
        // a factor of 1.5 gives 1.5.
        if (customRun(mob)) {
            return customNavigationSpeed(
                    mob,
                    requested,
                    NativeTemplateSettings.behavior(mob).extensions().customRunMultiplier() * pace
            );
        }
        return requested * multiplier(mob) * pace;
    }

    private static boolean customRun(Mob mob) {
        return !mob.m_9236_().f_46443_
                && managed(mob)
                && WalkRunMode.running(mob)
                && NativeTemplateSettings.behavior(mob).extensions().customRunEnabled();
    }

    /**
     * Scales the requested speed by the ratio; for plain ground movement the
     * effective speed below 1 is treated as quadratic in the input, so the
     * input is taken as the square root of the desired value.
     */
    public static double customNavigationSpeed(Mob mob, double requested, double ratio) {
        if (!quadraticGroundMovement(mob)) {
            return requested * ratio;
        }
        double attribute = mob.m_21133_(Attributes.f_22279_);
        // A non-positive attribute or request returns the request unchanged, which also avoids
        // dividing by zero below.
        if (attribute <= 0.0 || requested <= 0.0) {
            return requested;
        }
        // Example: attribute 0.25, requested 1.0, ratio 1.5 give baseline 0.25, desired 0.25 ×
        // 0.25 × 1.5 = 0.09375, input about 0.306 and a result of about 1.22, the request scaled
        // by the square root of the ratio. When desired is at least 1 and baseline is at least 1,
        // the result is requested × ratio.
        double baseline = attribute * requested;
        double desired = baseline * Math.min(1.0, baseline) * ratio;
        double input = desired < 1.0 ? Math.sqrt(desired) : desired;
        return input / attribute;
    }

    private static boolean quadraticGroundMovement(Mob mob) {
        // Only an exact MoveControl, not a subclass, on ground navigation, outside direct flight,
        // WaterDepth and the m_20072_ and m_20077_ states, gets the square-root correction.
        return mob.m_21566_().getClass() == MoveControl.class
                && mob.m_21573_() instanceof GroundPathNavigation
                && !NavigationController.usesDirectFlight(mob)
                && !WaterDepth.active(mob)
                && !mob.m_20072_()
                && !mob.m_20077_();
    }

    public static double paceMultiplier(Mob mob) {
        if (customRun(mob)) {
            return NativeTemplateSettings.behavior(mob).extensions().customRunMultiplier();
        }
        return multiplier(mob);
    }

    public static double multiplier(Mob mob) {
        // Unmanaged or non-running units and any with f_46443_ set get 1.0; custom run converts
        // its multiplier through customNavigationSpeed with a request of 1.0.
        if (mob.m_9236_().f_46443_ || !managed(mob) || !WalkRunMode.running(mob)) {
            return 1.0;
        }
        if (customRun(mob)) {
            return customNavigationSpeed(
                    mob,
                    1.0,
                    NativeTemplateSettings.behavior(mob).extensions().customRunMultiplier()
            );
        }
        Sample sample = SAMPLES.computeIfAbsent(mob, ignored -> new Sample());
        long now = mob.m_9236_().m_46467_();
        // Goals are re-read at most once every 20, with the cached value used in between. Selector
        // goals and stored-field goals share an identity set, so each instance is checked once;
        // speed starts at 1.0, so configured is never below 1.
        if (now >= sample.refreshAt) {
            sample.refreshAt = now + 20L;
            double speed = 1.0;
            Set<Goal> goals = Collections.newSetFromMap(new IdentityHashMap<>());
            for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
                goals.add(wrapped.m_26015_());
            }
            for (Field field : STORED_GOALS.get(mob.getClass())) {
                try {
                    if (field.get(mob) instanceof Goal goal) {
                        goals.add(goal);
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Unreadable fields are skipped.
                }
            }
            for (Goal goal : goals) {
                speed = Math.max(speed, goalSpeed(goal));
            }
            sample.configured = speed;
        }
        // Because bounded maps everything outside 1..4 to 1.0, this result stays between 1.0 and
        // 4.0.
        return Math.max(sample.configured, sample.observed);
    }

    private static double goalSpeed(Goal goal) {
        // Only goals with the MOVE flag that count as fast movement contribute; their speed is the
        // largest of the accessor values and reflected fields, each bounded.
        if (!goal.m_7684_().contains(Goal.Flag.MOVE) || !fastMovementGoal(goal)) {
            return 1.0;
        }
        double speed = 1.0;
        if (goal instanceof NativeMeleeSpeedAccess meleeAccess) {
            speed = bounded(meleeAccess.hyrm$chaseSpeed());
        }
        if (goal instanceof NativeRunSpeedAccess runAccess) {
            speed = Math.max(speed, bounded(runAccess.hyrm$runSpeed()));
        }
        for (Field field : SPEED_FIELDS.get(goal.getClass())) {
            try {
                speed = Math.max(speed, bounded(((Number) field.get(goal)).doubleValue()));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Unreadable fields are skipped.
            }
        }
        return speed;
    }

    private static boolean fastMovementGoal(Goal goal) {
        // AvoidEntityGoal is ruled out first; otherwise combat-named goals, PanicGoal and
        // RunAroundLikeCrazyGoal qualify.
        if (goal instanceof AvoidEntityGoal) {
            return false;
        }
        return combatGoal(goal) || goal instanceof PanicGoal || goal instanceof RunAroundLikeCrazyGoal;
    }

    public static void observe(Mob mob, double speed) {
        // Recording needs a managed, uncontrolled unit with a target passing m_6084_ and
        // WalkRunMode.allowed, plus at least one MOVE goal from m_25386_ that is both fast and
        // combat-named.
        if (mob.m_9236_().f_46443_
                || !managed(mob)
                || NavigationController.isControlled(mob)
                || mob.m_5448_() == null
                || !mob.m_5448_().m_6084_()
                || !WalkRunMode.allowed(mob)) {
            return;
        }
        if (mob.f_21345_.m_25386_()
                .noneMatch(wrapped -> wrapped.m_7684_().contains(Goal.Flag.MOVE)
                        && fastMovementGoal(wrapped.m_26015_()) && combatGoal(wrapped.m_26015_()))) {
            return;
        }
        Sample sample = SAMPLES.computeIfAbsent(mob, ignored -> new Sample());
        sample.observed = Math.max(sample.observed, bounded(speed));
    }

    private static boolean combatGoal(Goal goal) {
        // Matching uses lowercased simple class names up the hierarchy to Goal, so a subclass of
        // an attack-named class also matches; imovegoal and internalmovegoal must match exactly.
        for (Class<?> type = goal.getClass(); type != null && type != Goal.class; type = type.getSuperclass()) {
            String name = type.getSimpleName().toLowerCase(java.util.Locale.ROOT);
            if (name.contains("attack") || name.contains("melee") || name.contains("chase")
                    || name.equals("imovegoal") || name.equals("internalmovegoal")) {
                return true;
            }
        }
        return false;
    }

    private static double bounded(double value) {
        // NaN, infinities and values below 1 or above 4 become 1.0: 0.8 gives 1.0, 2.5 stays 2.5,
        // 6.0 gives 1.0.
        return Double.isFinite(value) && value >= 1.0 && value <= 4.0 ? value : 1.0;
    }

    private static boolean managed(Mob mob) {
        // Unlike ManagedLadderNavigation.managed, this accepts either the unit key or a
        // template-managed mob and checks nothing else.
        return mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit") || NativeTemplateSettings.managed(mob);
    }
}
