/*
 * Plans arrow trajectories for managed ranged mobs under a drag-and-gravity model (0.99 drag and
 * 0.05 gravity per tick) and decides when a mob may lob arrows over obstacles instead of shooting
 * straight. The fire mode is stored per mob in persistent data and mirrored into archer entities
 * or volley-mode holders, and reads go through mode. Range checks use the base ranged range,
 * widened by the template's volley multiplier only for high or sight-blocked shots. Trajectory
 * requests go through plannedVelocity, which solves with velocity or directVelocity, ray-tests the
 * launch and the simulated flight, and caches results per shooter for five game ticks; setMode
 * drops that cache.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.combat.ai.ProjectileWeapons;
import com.garmera.hywrecruitmentmanager.combat.compat.HumanoidCombatSupport;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedVolleyModeData;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.entities.ArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import ydmsama.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;
import ydmsama.hundred_years_war.main.entity.utils.RangedAttackMode;

public final class ArrowVolley {
    public static final String MODE_KEY = "hyw_recruitment_manager:arrow_fire_mode";
    /**
     * Longest flight, in ticks, that is solved for or simulated; it also sizes FLIGHT_SUM.
     */
    private static final int MAX_FLIGHT_TICKS = 160;
    // Horizontal distance covered per unit of initial speed after n ticks with 0.99 drag per tick.
    private static final double[] FLIGHT_SUM = new double[MAX_FLIGHT_TICKS + 1];
    // Short-lived cache of recent trajectory solutions per shooter.
    private static final Map<Mob, ArrayDeque<Plan>> PLANS = new WeakHashMap<>();
    /**
     * Set only while nativeBaseRange runs, so that adjustNativeRange returns the reach unchanged
     * during that call.
     */
    private static final ThreadLocal<Boolean> NATIVE_BASE_RANGE = ThreadLocal.withInitial(() -> false);

    static {
        // Index 0 stays 0; index n is the sum of 0.99^k for k below n, e.g. n = 20 gives about
        // 18.21.
        for (int ticks = 1; ticks <= MAX_FLIGHT_TICKS; ticks++)
            FLIGHT_SUM[ticks] = (1.0 - Math.pow(0.99, ticks)) / 0.01;
    }

    private ArrowVolley() {
    }

    /**
     * The ids are what gets stored in persistent data and passed to and from the archer entities'
     * attack modes.
     */
    public enum ArrowFireMode {
        AUTO(0, "Auto"),
        HIGH(1, "High"),
        DIRECT(2, "Direct");

        private final int id;
        private final String label;

        ArrowFireMode(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int id() {
            return id;
        }

        public int getId() {
            return id;
        }

        public String label() {
            return label;
        }

        /**
         * Cycles AUTO, HIGH, DIRECT, then back to AUTO.
         */
        public ArrowFireMode next() {
            return values()[(ordinal() + 1) % values().length];
        }

        /**
         * Any id other than 1 or 2, including the 0 that a missing persistent-data key reads as,
         * maps to AUTO.
         */
        public static ArrowFireMode fromId(int id) {
            return id == 1 ? HIGH : id == 2 ? DIRECT : AUTO;
        }
    }

    public static boolean enabled(Mob mob) {
        // On the client the template settings decide management, and on the server CombatReach
        // does; BaseCombatEntity instances count as managed on both sides.
        boolean managed = mob instanceof BaseCombatEntity || (mob.m_9236_().f_46443_ ? NativeTemplateSettings.managed(mob) : CombatReach.managed(mob));
        return managed && HumanoidCombatSupport.eligible(mob) && NativeTemplateSettings.behavior(mob).extensions().arrowVolley();
    }

    public static boolean supportsPoint(Mob mob) {
        ProjectileWeapons.Weapon weapon = ProjectileWeapons.held(mob);
        return enabled(mob) && weapon != null && weapon.adapter().supportsPoint(mob, weapon.stack());
    }

    public static boolean supportsMode(Mob mob) {
        return supportsPoint(mob);
    }

    /**
     * Archer types are checked first, then the volley-mode holder, and only other mobs fall back
     * to the persistent-data int.
     */
    public static ArrowFireMode mode(Mob mob) {
        if (mob instanceof ArcherEntity archer)
            return ArrowFireMode.fromId(archer.getAttackMode().getId());
        if (mob instanceof DualFormArcherEntity dualArcher)
            return ArrowFireMode.fromId(dualArcher.getAttackMode().getId());
        if (mob instanceof ManagedVolleyModeData data)
            return ArrowFireMode.fromId(data.hyrm$getVolleyMode());
        return ArrowFireMode.fromId(mob.getPersistentData().m_128451_(MODE_KEY));
    }

    /**
     * Writes the mode into every store the mob has, so mode reads the same value whichever branch
     * applies, and drops this mob's cached plans so the next request is solved afresh.
     */
    public static void setMode(Mob mob, ArrowFireMode mode) {
        if (mode == null)
            mode = ArrowFireMode.AUTO;
        mob.getPersistentData().m_128405_(MODE_KEY, mode.id());
        if (mob instanceof ManagedVolleyModeData data)
            data.hyrm$setVolleyMode(mode.id());
        if (mob instanceof ArcherEntity archer)
            archer.setAttackMode(RangedAttackMode.fromId(mode.id()));
        if (mob instanceof DualFormArcherEntity dualArcher)
            dualArcher.setAttackMode(RangedAttackMode.fromId(mode.id()));
        PLANS.remove(mob);
    }

    /**
     * Twice the template's volley spread.
     */
    public static float highInaccuracy(Mob mob) {
        return (float) (2.0 * NativeTemplateSettings.behavior(mob).extensions().volleySpread());
    }

    /**
     * Requires the point within range (compared squared) and a high-arc solution from just below
     * eye height that passes the launch and flight ray tests.
     */
    public static boolean canFirePoint(Mob mob, Vec3 point) {
        double range = range(mob);
        return mob.m_20182_().m_82557_(point) <= range * range
                && plannedVelocity(mob, mob.m_146892_().m_82520_(0.0, -0.1, 0.0), point) != null;
    }

    public static double range(Mob mob) {
        return CombatReach.rangedRange(mob) * NativeTemplateSettings.behavior(mob).extensions().volleyRangeMultiplier();
    }

    /**
     * The previous flag is restored in finally, so nested calls and exceptions from getAttackReach
     * leave it as it was.
     */
    public static double nativeBaseRange(BaseCombatEntity mob) {
        boolean previous = NATIVE_BASE_RANGE.get();
        NATIVE_BASE_RANGE.set(true);
        try {
            return mob.getAttackReach();
        } finally {
            NATIVE_BASE_RANGE.set(previous);
        }
    }

    /**
     * Scales the reach only for shots that will lob: a position target, HIGH mode, or AUTO with a
     * target the mob cannot see; the && in the AUTO case binds tighter than the ||. Example: reach
     * 16 with multiplier 1.5 in HIGH mode gives 24.
     */
    public static float adjustNativeRange(BaseCombatEntity mob, float original) {
        if (NATIVE_BASE_RANGE.get())
            return original;
        double multiplier = NativeTemplateSettings.behavior(mob).extensions().volleyRangeMultiplier();
        if (multiplier == 1.0 || !supportsMode(mob))
            return original;
        boolean point = mob instanceof PositionAttackable archer && archer.hasPositionTarget();
        Mob nativeMob = mob;
        // Prefers the mod's own target and falls back to the vanilla mob target.
        LivingEntity target = mob.getHywTarget() == null ? nativeMob.m_5448_() : mob.getHywTarget();
        if (point || mode(mob) == ArrowFireMode.HIGH || mode(mob) == ArrowFireMode.AUTO && target != null && !nativeMob.m_21574_().m_148306_(target))
            return (float) (original * multiplier);
        return original;
    }

    /**
     * Direct shots, including AUTO with line of sight, use the unscaled ranged range; HIGH, or
     * AUTO without sight, gets the multiplied range.
     */
    public static double targetRange(Mob mob, LivingEntity target) {
        return !supportsMode(mob) || mode(mob) == ArrowFireMode.DIRECT || mode(mob) == ArrowFireMode.AUTO && mob.m_21574_().m_148306_(target)
                ? CombatReach.rangedRange(mob) : range(mob);
    }

    /**
     * A missing or dead target never gets a high arc.
     */
    public static boolean usesHighArc(Mob mob, LivingEntity target) {
        if (target == null || !target.m_6084_() || !supportsMode(mob))
            return false;
        return mode(mob) == ArrowFireMode.HIGH || mode(mob) == ArrowFireMode.AUTO && !mob.m_21574_().m_148306_(target);
    }

    // Keeps the last valid solution, i.e. the longest flight time and therefore the highest arc.
    public static Vec3 velocity(Vec3 start, Vec3 target) {
        // Scans flight times of 4 to 160 ticks; for n ticks with S = FLIGHT_SUM[n], horizontal
        // speed is distance / S and vertical speed adds back the gravity drop 0.05·(n − S)/0.01.
        // Solutions must climb (y > 0) with speed between 0.5 and 3.5. Example: 20 blocks on level
        // ground at n = 20 gives S ≈ 18.21, xz ≈ 1.098, y ≈ 0.491 and speed ≈ 1.20.
        Vec3 delta = target.m_82546_(start);
        double horizontal = delta.m_165924_();
        // Rejects targets almost straight above or below, and those beyond 256 blocks (65536
        // squared).
        if (horizontal < 0.1 || delta.m_82556_() > 65536.0)
            return null;
        Vec3 result = null;
        for (int ticks = 4; ticks <= MAX_FLIGHT_TICKS; ticks++) {
            double sum = FLIGHT_SUM[ticks];
            double xz = horizontal / sum;
            double y = (delta.f_82480_ + 0.05 * (ticks - sum) / 0.01) / sum;
            double speed = Math.hypot(xz, y);
            if (speed > 3.5 || y <= 0.0 || speed < 0.5)
                continue;
            // Scales the unit horizontal direction by the required horizontal speed.
            result = new Vec3(delta.f_82479_ / horizontal * xz, y, delta.f_82481_ / horizontal * xz);
        }
        return result;
    }

    public static Vec3 directVelocity(Vec3 start, Vec3 target) {
        Vec3 delta = target.m_82546_(start);
        double horizontal = delta.m_165924_();
        if (horizontal < 0.1 || delta.m_82556_() > 65536.0)
            return null;
        // Tries speed caps from 2.5 to 3.5 in 0.25 steps and, within each cap, the shortest flight
        // time first, so the result is the flattest shot under the lowest cap that works; unlike
        // velocity, a downward launch is allowed.
        for (double speedLimit = 2.5; speedLimit <= 3.5; speedLimit += 0.25) {
            for (int ticks = 4; ticks <= MAX_FLIGHT_TICKS; ticks++) {
                double sum = FLIGHT_SUM[ticks];
                double xz = horizontal / sum;
                double y = (delta.f_82480_ + 0.05 * (ticks - sum) / 0.01) / sum;
                double speed = Math.hypot(xz, y);
                if (speed <= speedLimit && speed >= 0.5)
                    return new Vec3(delta.f_82479_ / horizontal * xz, y, delta.f_82481_ / horizontal * xz);
            }
        }
        return null;
    }

    /**
     * Ray-tests only the first 5 blocks along the launch direction.
     */
    public static boolean clearLaunch(Mob mob, Vec3 start, Vec3 velocity) {
        return clearSegment(mob, start, start.m_82549_(velocity.m_82541_().m_82490_(5.0)));
    }

    /**
     * Steps the arrow with the same drag and gravity as FLIGHT_SUM, ray-testing each tick's
     * segment against block colliders. A block hit counts as success only within 0.75 blocks of
     * the target (0.5625 squared), and so does reaching that distance in open air. Once the arrow
     * is descending, moving away again after coming within 2 blocks means it has passed the
     * target.
     */
    public static boolean clearTrajectory(Mob mob, Vec3 start, Vec3 target, Vec3 velocity) {
        Vec3 position = start;
        double closest = Double.POSITIVE_INFINITY;
        for (int tick = 0; tick < MAX_FLIGHT_TICKS; tick++) {
            Vec3 next = position.m_82549_(velocity);
            // Any segment end in an unloaded position fails the trajectory.
            if (!mob.m_9236_().m_46805_(BlockPos.m_274446_(position)) || !mob.m_9236_().m_46805_(BlockPos.m_274446_(next)))
                return false;
            BlockHitResult hit = mob.m_9236_().m_45547_(new ClipContext(position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            if (hit.m_6662_() != HitResult.Type.MISS)
                return hit.m_82450_().m_82557_(target) <= 0.5625;
            double distance = next.m_82557_(target);
            if (distance <= 0.5625)
                return true;
            if (velocity.f_82480_ < 0.0 && distance > closest && closest < 4.0)
                return false;
            closest = Math.min(closest, distance);
            position = next;
            velocity = velocity.m_82490_(0.99).m_82520_(0.0, -0.05, 0.0);
        }
        return false;
    }

    private static boolean clearSegment(Mob mob, Vec3 start, Vec3 end) {
        return mob.m_9236_().m_46805_(BlockPos.m_274446_(start)) && mob.m_9236_().m_46805_(BlockPos.m_274446_(end))
                && mob.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).m_6662_() == HitResult.Type.MISS;
    }

    public static Vec3 plannedVelocity(Mob mob, Vec3 start, Vec3 target) {
        return plannedVelocity(mob, start, target, true);
    }

    public static Vec3 plannedDirectVelocity(Mob mob, Vec3 start, Vec3 target) {
        return plannedVelocity(mob, start, target, false);
    }

    /**
     * A cached plan matches when its arc flag agrees and its start and target are each within 0.05
     * blocks (0.0025 squared). Failed solutions are cached as null too, so repeated checks skip
     * the ray tests until they expire 5 game ticks later. At most 8 plans per mob are kept, with
     * the oldest dropped first.
     */
    private static Vec3 plannedVelocity(Mob mob, Vec3 start, Vec3 target, boolean high) {
        long now = mob.m_9236_().m_46467_();
        // The WeakHashMap key lets a removed mob's entry be collected.
        ArrayDeque<Plan> plans = PLANS.computeIfAbsent(mob, ignored -> new ArrayDeque<>());
        plans.removeIf(plan -> plan.expires < now);
        for (Plan plan : plans)
            if (plan.high == high && plan.start.m_82557_(start) < 0.0025 && plan.target.m_82557_(target) < 0.0025)
                return plan.velocity;
        Vec3 velocity = high ? velocity(start, target) : directVelocity(start, target);
        if (velocity != null && (!clearLaunch(mob, start, velocity) || !clearTrajectory(mob, start, target, velocity)))
            velocity = null;
        if (plans.size() >= 8)
            plans.removeFirst();
        plans.addLast(new Plan(start, target, velocity, now + 5L, high));
        return velocity;
    }

    /**
     * expires is the game time after which the plan is pruned; high selects which solver produced
     * it.
     */
    private record Plan(Vec3 start, Vec3 target, Vec3 velocity, long expires, boolean high) {
    }

    /**
     * Starts just below the shooter's eyes, as canFirePoint and lookTarget do, and aims at one
     * third of the target's height.
     */
    public static boolean canArcAt(Mob mob, LivingEntity target) {
        if (!usesHighArc(mob, target) || mob.m_20280_(target) > range(mob) * range(mob)
                || !ProjectileVisibilityUtils.canUseLobTrajectory(mob, target))
            return false;
        return plannedVelocity(mob, mob.m_146892_().m_82520_(0.0, -0.1, 0.0), target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.333, 0.0)) != null;
    }

    /**
     * Turns the planned launch direction into a point 8 blocks out horizontally, raised by the
     * launch slope clamped to 0..1 (at most 45 degrees). Example: velocity (1.098, 0.491, 0) gives
     * slope 0.447 and the point start + (8, 3.58, 0). With no plan, or for a near-vertical launch,
     * the raw target is returned.
     */
    public static Vec3 lookTarget(Mob mob, Vec3 target) {
        Vec3 start = mob.m_146892_().m_82520_(0.0, -0.1, 0.0);
        Vec3 velocity = plannedVelocity(mob, start, target);
        if (velocity == null)
            return target;
        double horizontal = velocity.m_165924_();
        if (horizontal < 0.0001)
            return target;
        double elevation = Mth.m_14008_(velocity.f_82480_ / horizontal, 0.0, 1.0);
        return start.m_82520_(velocity.f_82479_ / horizontal * 8.0, elevation * 8.0, velocity.f_82481_ / horizontal * 8.0);
    }

    public static void aimAtPoint(Mob mob, Vec3 target) {
        Vec3 aim = lookTarget(mob, target);
        // 30 and 45 are the look control's per-update turn limits for yaw and pitch.
        mob.m_21563_().m_24950_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 30.0F, 45.0F);
    }
}
