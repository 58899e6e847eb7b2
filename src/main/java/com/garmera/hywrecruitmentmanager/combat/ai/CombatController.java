/*
 * Puts a server mob under combat control. create checks that the mob is live and loaded, clears
 * any target it already had, and installs two managed goals that both report themselves usable
 * while the returned Handle is open. The Handle owns the per-mob combat state: target, point
 * target, the path it owns, draw and release timing, and the attack and repath cooldowns. Callers
 * drive it with tick, tickPoint, target and requestsRepath, passing the current game time.
 * TargetGuard pushes the handle's chosen target back into the mob every time it runs. AttackGoal's
 * start and stop set goalRunning, which gates striking, point firing and path planning.
 */
package com.garmera.hywrecruitmentmanager.combat.ai;

import com.garmera.hywrecruitmentmanager.abilities.AbilityRuntime;
import com.garmera.hywrecruitmentmanager.abilities.NormalAttackPolicy;
import com.garmera.hywrecruitmentmanager.abilities.PointAttack;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.ArrowVolley;
import com.garmera.hywrecruitmentmanager.combat.AttackSpeed;
import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatVisibility;
import com.garmera.hywrecruitmentmanager.combat.DrawSpeed;
import com.garmera.hywrecruitmentmanager.combat.compat.BetterCombatPresets;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedCombatCompat;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedShields;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;
import com.garmera.hywrecruitmentmanager.mixin.MoveControlStateAccess;
import com.garmera.hywrecruitmentmanager.mixin.WallClimberNavigationAccess;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.siege.NativeSiegeService;
import com.garmera.hywrecruitmentmanager.movement.NativeActionWindow;
import com.garmera.hywrecruitmentmanager.movement.NativeCombatPassengers;
import com.garmera.hywrecruitmentmanager.movement.navigation.CombatPursuit;
import com.garmera.hywrecruitmentmanager.movement.navigation.NaturalCombatRoutes;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;
import com.garmera.hywrecruitmentmanager.unit.HyrmAttributes;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.Collection;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Only static helpers live at this level; all mutable state belongs to each Handle returned by
 * create.
 */
public final class CombatController {
    /**
     * Throws IllegalArgumentException unless m_6084_ holds, m_213877_ does not, and the level's
     * m_8791_ lookup by m_20148_ returns this exact instance. Only after that check is a Handle
     * built.
     */
    public static Handle create(Mob mob) {
        ServerLevel level = UnitService.requireServer(mob);
        if (!mob.m_6084_() || mob.m_213877_() || level.m_8791_(mob.m_20148_()) != mob)
            throw new IllegalArgumentException("Combat control requires a living, loaded mob");
        Handle handle = new Handle(mob, level);
        // Both the native unit's HYW target and the mob's m_6710_ target are reset to null, so the
        // new handle never inherits a target. synchronizeTarget later writes authorized targets
        // back through these same two calls.
        if (mob instanceof BaseCombatEntity nativeUnit) {
            nativeUnit.setHywTarget(null);
        }
        // The guard goes into f_21346_ at Integer.MIN_VALUE and the attack goal into f_21345_ at
        // the next int up. Each is registered with a supplier returning !handle.closed, and close
        // also removes both goals from the same selectors with m_25363_.
        mob.m_6710_(null);
        ((ManagedGoalSelectorLifecycle) mob.f_21346_).hyrm$addManagedGoal(Integer.MIN_VALUE, handle.guard,
                () -> !handle.closed);
        ((ManagedGoalSelectorLifecycle) mob.f_21345_).hyrm$addManagedGoal(-2147483647, handle.attack,
                () -> !handle.closed);
        return handle;
    }

    /**
     * Per-mob combat state. target, tick, requestsRepath and close call UnitService.requireServer
     * first. All timestamps (nextAttackAt, nextRepathAt, drawStartedAt, releaseAt, lastProgressAt)
     * are in the same units as the now values the caller passes, and the constructor seeds them
     * from level.m_46467_.
     */
    public static final class Handle implements AutoCloseable {
        /**
         * Passed to m_148218_ together with the target's block position and 0 when replan builds a
         * pursuit path.
         */
        private static final int SEARCH_RANGE = 64;
        // One shared callback so ranged movement can hand path control back to this handle.
        private final Runnable releaseApproach = this::stopOwnedPath;
        private final Mob mob;
        private final ServerLevel level;
        private final TargetGuard guard;
        private final AttackGoal attack;
        /**
         * Fixed at construction. When it is false, tick leaves movement to native routes and
         * positioning, and synchronizeTarget hands the authorized target to the native unit. When
         * it is true, this handle plans paths and strikes by itself, and the native HYW target is
         * held at null.
         */
        private final boolean override;
        /**
         * Chooses between CombatRules.commandable and CombatRules.allowed in validTarget. Without
         * override, it also turns on setForceAttackTarget whenever a target is authorized.
         */
        private boolean explicitTarget;
        /**
         * Cached copy of m_21573_. tick compares it with the live value each call and resets the
         * path bookkeeping when the mob swaps navigation.
         */
        private PathNavigation navigation;
        private LivingEntity target;
        /**
         * The path this handle started. stopOwnedPath only halts navigation while m_26570_ still
         * returns this exact path, so paths started by other code are left running.
         */
        private Path ownedPath;
        /**
         * Together with lastProgressAt, this is the baseline for blocked detection. Moving at
         * least 0.5 blocks from it (0.25 squared) refreshes both.
         */
        private Vec3 progressPosition;
        private long lastProgressAt;
        /**
         * -1 means no path has been attempted since the last reset. The blocked timeout is only
         * checked once a real attempt has been made.
         */
        private long firstPathAttemptAt = -1L;
        private long nextRepathAt;
        private long nextAttackAt;
        private ProjectileWeapons.Weapon drawingWeapon;
        private long drawStartedAt;
        /**
         * -1 while a draw is still in progress. readyToFire sets it once the draw finishes, and
         * firing waits until now reaches it.
         */
        private long releaseAt = -1L;
        /**
         * Non-null while a point attack is active. It makes AttackGoal eligible and lets
         * synchronizeTarget prefer PointAttack.commandTarget.
         */
        private Vec3 pointTarget;
        private boolean holdPosition;
        /**
         * True between AttackGoal's m_8056_ and m_8041_. Without it, the override branch neither
         * strikes (unless holding position) nor repaths, and tickPoint never fires.
         */
        private boolean goalRunning;
        /**
         * Latched when pursuit makes no progress within COMBAT_BLOCKED_TIMEOUT. Only target()
         * switching to a different entity clears it. While it is set, AttackGoal refuses to start
         * and tick's override branch idles.
         */
        private boolean blocked;
        private boolean closed;
        /**
         * The target's position at the last replan. requestsRepath compares the target's current
         * position with it to decide whether the old plan is stale.
         */
        private Vec3 plannedTarget;
        /**
         * The inReach result from the previous requestsRepath call. A true-to-false change makes
         * the next repath due at once.
         */
        private boolean wasInReach;

        private Handle(Mob mob, ServerLevel level) {
            this.mob = mob;
            this.level = level;
            this.override = NativeTemplateSettings.aiOverride(mob);
            this.navigation = mob.m_21573_();
            this.guard = new TargetGuard(this);
            this.attack = new AttackGoal(this);
            // Seeding progress with the current position and time keeps the blocked timer from
            // starting in the past.
            this.progressPosition = mob.m_20182_();
            this.lastProgressAt = level.m_46467_();
        }

        public LivingEntity target() {
            return target;
        }

        public boolean blocked() {
            return blocked;
        }

        /**
         * Re-checks validity as well as range, so a target that has gone stale since the last tick
         * reports false.
         */
        public boolean canStrikeTarget() {
            return target != null && validTarget(target) && canStrike(target);
        }

        public void explicitTarget(boolean explicit) {
            explicitTarget = explicit;
        }

        public boolean overridesAi() {
            return override;
        }

        public boolean isRanged() {
            return ranged();
        }

        /**
         * The draw is only cancelled when a point was actually set, so a draw aimed at a normal
         * target survives a redundant call.
         */
        public void clearPoint() {
            if (pointTarget != null) {
                pointTarget = null;
                cancelDraw();
            }
        }

        public void tickPoint(long now, Vec3 position) {
            // Any failed precondition drops the point and its draw. This clearing happens on every
            // call, not just the first, so the point disappears the moment support is lost.
            if (closed || !validMob() || !attacksEnabled() || !PointAttack.supports(mob)) {
                clearPoint();
                return;
            }
            // Arrow-volley mobs aim and fire here with the handle's own draw state. Other
            // point-capable mobs just record the point and delegate to PointAttack.tick.
            if (ArrowVolley.supportsPoint(mob)) {
                // 0.0001 is a squared distance, so any move above 0.01 blocks counts as a new
                // point and restarts the draw. For example, a shift of 0.02 gives 0.0004, which
                // restarts.
                if (pointTarget == null || pointTarget.m_82557_(position) > 0.0001D) {
                    cancelDraw();
                    pointTarget = position;
                }
                // The owned path is only stopped when NavigationController is not steering the
                // mob, so externally commanded movement keeps running.
                if (!NavigationController.isControlled(mob))
                    stopOwnedPath();
                ArrowVolley.aimAtPoint(mob, position);
                mob.m_21561_(true);
                ProjectileWeapons.Weapon weapon = ProjectileWeapons.held(mob);
                ArrowVolley.range(mob);
                // Firing needs a held projectile weapon, a running AttackGoal, ArrowVolley
                // clearance for this point, and an expired cooldown. readyToFire may still hold
                // the shot until the draw completes.
                if (weapon != null && goalRunning && ArrowVolley.canFirePoint(mob, position) && now >= nextAttackAt) {
                    if (!readyToFire(weapon, now))
                        return;
                    weapon.adapter().fireAtPoint(mob, position, weapon.hand(), weapon.stack());
                    cancelDraw();
                    // The cooldown starts only after an actual shot. Skipped ticks leave
                    // nextAttackAt unchanged.
                    nextAttackAt = now
                            + AttackSpeed.cooldown(mob, HyrmConfig.COMBAT_RANGED_COOLDOWN.get());
                }
                return;
            }
            pointTarget = position;
            PointAttack.tick(mob, position, now);
        }

        public void target(LivingEntity next) {
            UnitService.requireServer(mob);
            if (closed)
                return;
            // An invalid candidate becomes null, so assigning a bad target clears the current one
            // instead of keeping it.
            if (next != null && !validTarget(next))
                next = null;
            // Reference comparison. Reassigning the same entity skips the reset and only resyncs.
            // A new target clears movement, the draw, the owned path, the plan and the blocked
            // latch, and restarts progress tracking from the current position and time.
            if (target != next) {
                RangedCombatMovement.clear(mob);
                cancelDraw();
                stopOwnedPath();
                target = next;
                plannedTarget = null;
                wasInReach = false;
                blocked = false;
                firstPathAttemptAt = -1L;
                lastProgressAt = level.m_46467_();
                progressPosition = mob.m_20182_();
            }
            synchronizeTarget();
        }

        /**
         * While NavigationController controls the mob, it counts as fighting only if it is also
         * holding position.
         */
        public boolean isFighting() {
            return attacksEnabled() && !closed && target != null && validMob() && validTarget(target)
                    && (!NavigationController.isControlled(mob) || holdPosition);
        }

        public boolean requestsRepath(long now) {
            UnitService.requireServer(mob);
            boolean mage = MageCasting.blocksNormalAttacks(mob);
            boolean abilityOnly = !NormalAttackPolicy.enabled(mob);
            // Only override, mage, or ability-only handles ever ask for a repath. Native-AI
            // handles return false here because NaturalCombatRoutes moves them.
            if ((!override && !mage && !abilityOnly) || closed || blocked || !goalRunning || holdPosition
                    || target == null || MountService.isManagedRider(mob) || stationaryCarrier()
                    || NavigationController.isControlled(mob)
                    || !validTarget(target))
                return false;
            // Mages count as in reach inside their approach range with m_148306_ true for the
            // target. Everyone else uses reachedApproachRange.
            boolean inReach = mage
                    ? mob.m_20280_(target) <= square(MageCasting.approachRange(mob, target))
                            && mob.m_21574_().m_148306_(target)
                    : reachedApproachRange(target);
            if (wasInReach && !inReach)
                nextRepathAt = now;
            wasInReach = inReach;
            // Asks for a repath when it is due and the mob is out of reach, and also when there is
            // no plan, navigation reports m_26571_ or m_26577_, or the target has moved at least
            // CombatPursuit's distance-scaled threshold from plannedTarget.
            return now >= nextRepathAt && !inReach
                    && (plannedTarget == null || navigation.m_26571_() || navigation.m_26577_()
                            || plannedTarget.m_82557_(target.m_20182_()) >= CombatPursuit
                                    .movementThresholdSquared(mob.m_20280_(target)));
        }

        /**
         * Order matters: validity, navigation swap, target sync and the mage tick always run
         * first. After that, exactly one branch handles the call: mage casting, skill block,
         * ability-only, attacks disabled, native AI, or override pursuit and striking.
         */
        public void tick(long now, boolean allowRepath, boolean holdPosition) {
            UnitService.requireServer(mob);
            if (closed)
                return;
            if (!validMob()) {
                close();
                return;
            }
            // Managed riders and stationary passengers are forced to hold position whatever the
            // caller asked for.
            this.holdPosition = holdPosition || MountService.isManagedRider(mob)
                    || MountService.stationaryPassenger(mob);
            // The parameter is overwritten so every later check in this call sees the combined
            // value.
            holdPosition = this.holdPosition;
            // A swapped navigation cannot own the old path, so the path is stopped and the attempt
            // and progress baselines restart from now.
            if (navigation != mob.m_21573_()) {
                stopOwnedPath();
                navigation = mob.m_21573_();
                firstPathAttemptAt = -1L;
                progressPosition = mob.m_20182_();
                lastProgressAt = now;
            }
            // target(null) runs the full reset path, including cancelling the draw and the path.
            if (target != null && !validTarget(target)) {
                target(null);
            }
            synchronizeTarget();
            // Runs before the mage check so casting state is current when blocksNormalAttacks is
            // read on the next line.
            MageCasting.tick(mob, target, holdPosition);
            if (MageCasting.blocksNormalAttacks(mob)) {
                cancelDraw();
                boolean casting = MageCasting.casting(mob);
                boolean inRange = target != null
                        && mob.m_20280_(target) <= square(MageCasting.range(mob, target))
                        && mob.m_21574_().m_148306_(target);
                // Casting, having no target, holding position, or being a stationary carrier all
                // cancel ranged repositioning. Otherwise RangedCombatMovement may take over
                // movement for this call.
                if (casting || target == null || holdPosition || stationaryCarrier()) {
                    RangedCombatMovement.clear(mob);
                } else if (RangedCombatMovement.tick(mob, target, false, inRange, releaseApproach)) {
                    return;
                }
                // The mob stops travelling while casting, holding, without a target, or already
                // inside approach range with a sight line. Otherwise it replans on the
                // CombatPursuit interval when repath is allowed.
                if (casting || holdPosition || target == null
                        || (mob.m_20280_(target) <= square(MageCasting.approachRange(mob, target))
                                && mob.m_21574_().m_148306_(target))) {
                    stopOwnedPath();
                    MageCasting.stopNaturalTravel(mob);
                } else if (target != null && allowRepath && now >= nextRepathAt && !stationaryCarrier()
                        && !NavigationController.isControlled(mob)
                        && (mob.m_20280_(target) > square(MageCasting.approachRange(mob, target))
                                || !mob.m_21574_().m_148306_(target))) {
                    // The interval depends on the current squared distance and the mob's m_19879_
                    // value.
                    nextRepathAt = now + CombatPursuit.interval(mob.m_20280_(target), mob.m_19879_());
                    plannedTarget = target.m_20182_();
                    replan();
                }
                return;
            }
            if (SkillRuntime.blocksNormalAttack(mob)) {
                cancelDraw();
                stopOwnedPath();
                return;
            }
            // Ability-only mobs never draw normal weapons. They approach until the target is
            // within AbilityRuntime.offensiveRange and visible.
            if (!NormalAttackPolicy.enabled(mob)) {
                cancelDraw();
                double range = target == null ? 0.0D : AbilityRuntime.offensiveRange(mob, target);
                if (RangedCombatMovement.tick(mob, target, holdPosition || stationaryCarrier(),
                        target != null && range > 0.0D && canStrike(target), releaseApproach)) {
                    return;
                }
                // A range of 0 or less means there is nothing to approach for, so the mob stands
                // still instead of pathing.
                if (target == null || range <= 0.0D || holdPosition
                        || (mob.m_20280_(target) <= square(range) && mob.m_21574_().m_148306_(target))) {
                    stopOwnedPath();
                } else if (allowRepath && now >= nextRepathAt && !NavigationController.isControlled(mob)) {
                    // Ability-only pursuit replans on a fixed 10-tick cadence instead of the
                    // distance-based interval.
                    nextRepathAt = now + 10L;
                    plannedTarget = target.m_20182_();
                    replan();
                }
                return;
            }
            // Army carriers without mountAttacks get no combat movement or draws at all.
            if (!attacksEnabled()) {
                cancelDraw();
                stopOwnedPath();
                RangedCombatMovement.clear(mob);
                return;
            }
            // Native-AI branch: this handle only sets gaze, cancels or starts native routes, and
            // stops navigation. Striking is left to the mob's own AI.
            if (!override) {
                // During a native action window the handle backs off completely and cancels its
                // routes so they don't fight the action.
                if (NativeActionWindow.active(mob)) {
                    NaturalCombatRoutes.cancel(mob);
                    RangedCombatMovement.clear(mob);
                    return;
                }
                if (target != null) {
                    mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
                }
                // Unlike the other branches, this call passes no releaseApproach callback.
                if (RangedCombatMovement.tick(mob, target, holdPosition || stationaryCarrier(),
                        target != null && canStrike(target))) {
                    return;
                }
                // While RangedPositioning holds the mob in place, its routes and navigation are
                // stopped. Memory f_26370_ is erased only when the native brain weapon range is
                // finite.
                if (RangedPositioning.holds(mob)) {
                    if (Double.isFinite(NativeBrainWeaponRange.distance(mob, false))) {
                        mob.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                    }
                    NaturalCombatRoutes.cancel(mob);
                    navigation.m_26573_();
                    return;
                }
                if (holdPosition || stationaryCarrier()) {
                    if (!NavigationController.isControlled(mob) && !NativeActionWindow.active(mob)) {
                        navigation.m_26573_();
                    }
                    return;
                }
                // Once the native AI can strike from its approach range, nothing more is done.
                // Otherwise NaturalCombatRoutes takes over pursuit.
                if (target == null || (canStrike(target) && CombatReach.inNativeApproachRange(mob, target))) {
                    return;
                }
                NaturalCombatRoutes.pursue(mob);
                return;
            }
            // From here on the handle moves and strikes on its own. With no target, or once
            // blocked, everything is cleared and it waits.
            if (target == null || blocked) {
                cancelDraw();
                stopOwnedPath();
                RangedCombatMovement.clear(mob);
                return;
            }
            boolean controlledMovement = NavigationController.isControlled(mob);
            // Held or externally steered mobs must not keep a handle path. The progress baseline
            // resets so the blocked timer does not run while the mob is deliberately stationary.
            if (holdPosition || controlledMovement) {
                stopOwnedPath();
                firstPathAttemptAt = -1L;
                progressPosition = mob.m_20182_();
                lastProgressAt = now;
            }
            // External movement without holding suspends combat entirely: no draws and no ranged
            // repositioning.
            if (controlledMovement && !holdPosition) {
                cancelDraw();
                RangedCombatMovement.clear(mob);
                return;
            }
            boolean canFire = canStrike(target);
            if (canFire) {
                // The mob can strike but may still be short of the configured positioning range.
                // In that case it keeps its path and moves closer while attacking.
                boolean reached = reachedApproachRange(target);
                if (reached || holdPosition || controlledMovement)
                    stopOwnedPath();
                if (reached) {
                    RangedCombatMovement.tick(mob, target, holdPosition || controlledMovement, true);
                } else {
                    RangedCombatMovement.clear(mob);
                }
                // Being able to strike counts as progress, so a mob firing from a standstill never
                // trips the blocked timeout.
                progressPosition = mob.m_20182_();
                lastProgressAt = now;
                // Striking needs an expired cooldown and either a running AttackGoal or a held
                // position.
                if (now >= nextAttackAt && (holdPosition || goalRunning))
                    strike(now);
                if (reached || holdPosition || controlledMovement)
                    return;
            }
            if (!canFire) {
                cancelDraw();
                // Out of strike range, ranged movement gets first chance to reposition before
                // normal pathing resumes.
                if (RangedCombatMovement.tick(mob, target, holdPosition || controlledMovement, false,
                        releaseApproach)) {
                    return;
                }
                RangedCombatMovement.clear(mob);
            }
            if (holdPosition || controlledMovement || !goalRunning)
                return;
            // 0.25 is a squared distance, so the mob must move at least 0.5 blocks to count as
            // progress.
            if (mob.m_20182_().m_82557_(progressPosition) >= 0.25D) {
                progressPosition = mob.m_20182_();
                lastProgressAt = now;
            }
            // Example: the first path is tried at tick 100 and the mob never moves 0.5 blocks. At
            // 100 plus COMBAT_BLOCKED_TIMEOUT it is marked blocked and its path is stopped.
            if (firstPathAttemptAt >= 0L
                    && now - lastProgressAt >= HyrmConfig.COMBAT_BLOCKED_TIMEOUT.get()) {
                blocked = true;
                stopOwnedPath();
                return;
            }
            if (allowRepath && now >= nextRepathAt) {
                // The first real attempt starts the blocked clock, so time spent standing before
                // any path existed is not counted.
                if (firstPathAttemptAt < 0L) {
                    firstPathAttemptAt = now;
                    lastProgressAt = now;
                }
                nextRepathAt = now + CombatPursuit.interval(mob.m_20280_(target), mob.m_19879_());
                plannedTarget = target.m_20182_();
                replan();
            }
        }

        /**
         * An army carrier that is not autonomous stays put, but it may still attack if
         * attacksEnabled allows it.
         */
        private boolean stationaryCarrier() {
            return MountService.isArmyCarrier(mob) && !MountService.autonomous(mob);
        }

        private boolean attacksEnabled() {
            return !MountService.isArmyCarrier(mob)
                    || NativeTemplateSettings.behavior(mob).mountAttacks();
        }

        /**
         * Beyond the liveness and same-level registry identity checks, m_21525_ must be false.
         * When m_20159_ holds, the mob must be a managed rider, not its own MountService driving
         * mob, or a stationary passenger. When m_20160_ holds, it must be an army carrier, a
         * siege, or carrying only captives.
         */
        private boolean validMob() {
            return mob.m_6084_() && !mob.m_213877_() && mob.m_9236_() == level
                    && level.m_8791_(mob.m_20148_()) == mob && !mob.m_21525_()
                    && (!mob.m_20159_() || MountService.isManagedRider(mob)
                            || MountService.drivingMob(mob) != mob
                            || MountService.stationaryPassenger(mob))
                    && (!mob.m_20160_() || MountService.isArmyCarrier(mob)
                            || NativeSiegeService.isSiege(mob)
                            || NativeCombatPassengers.onlyCaptives(mob));
        }

        /**
         * The candidate must be another live entity registered in this same level. Both m_46805_
         * and the m_6857_ check must pass at its block position. Finally, it must pass the
         * CombatRules test chosen by explicitTarget.
         */
        private boolean validTarget(LivingEntity candidate) {
            return candidate != mob && candidate.m_6084_() && !candidate.m_213877_()
                    && candidate.m_9236_() == level
                    && level.m_8791_(candidate.m_20148_()) == candidate
                    && level.m_46805_(candidate.m_20183_())
                    && level.m_6857_().m_61937_(candidate.m_20183_())
                    && (explicitTarget ? CombatRules.commandable(mob, candidate)
                            : CombatRules.allowed(mob, candidate));
        }

        private void synchronizeTarget() {
            // Normal attacks must be enabled and allowed for this mob, or no ordinary target is
            // authorized.
            LivingEntity authorized = NormalAttackPolicy.enabled(mob) && attacksEnabled()
                    && target != null && validTarget(target) ? target : null;
            // While a point attack is active, a valid PointAttack command target replaces the
            // ordinary target.
            if (pointTarget != null && attacksEnabled()) {
                LivingEntity commanded = PointAttack.commandTarget(mob);
                if (commanded != null && validTarget(commanded))
                    authorized = commanded;
            }
            if (mob instanceof BaseCombatEntity nativeUnit) {
                nativeUnit.setHywTarget(override ? null : authorized);
                nativeUnit.setForceAttackTarget(!override && explicitTarget && authorized != null);
            }
            // The mob's target is only rewritten when it differs, and the brain memory f_26372_ is
            // only touched when it is registered. So the brain and the goal target both end up
            // holding the same authorized entity, or nothing.
            if (mob.m_5448_() != authorized) {
                mob.m_6710_(authorized);
            }
            if (mob.m_6274_().m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED)) {
                if (authorized == null) {
                    mob.m_6274_().m_21936_(MemoryModuleType.f_26372_);
                } else {
                    mob.m_6274_().m_21879_(MemoryModuleType.f_26372_, authorized);
                }
            }
        }

        /**
         * The first matching range source wins: mage range, ability range, held ranged weapon
         * under override, native positioning without override, arrow-volley range for other ranged
         * mobs, then melee. Sight-line loading and CombatVisibility apply to every case. Melee
         * compares against an already squared distance; the others square a range, so a range of
         * 16 allows up to 256.
         */
        private boolean canStrike(LivingEntity candidate) {
            if (MageCasting.blocksNormalAttacks(mob)) {
                return mob.m_20280_(candidate) <= square(MageCasting.range(mob, candidate))
                        && loadedSightLine(candidate)
                        && CombatVisibility.canStrike(mob, candidate);
            }
            boolean inRange;
            if (!NormalAttackPolicy.enabled(mob)) {
                inRange = mob.m_20280_(candidate) <= square(AbilityRuntime.offensiveRange(mob, candidate));
            } else if (override && HeldRangedWeapons.supports(mob)) {
                inRange = mob.m_20280_(candidate) <= square(HeldRangedWeapons.range(mob));
            } else if (!override && RangedPositioning.enabled(mob)
                    && !CombatReach.usesNativeRangedAttack(mob)) {
                inRange = RangedPositioning.inRange(mob, candidate);
            } else if (ranged()) {
                inRange = mob.m_20280_(candidate) <= square(ArrowVolley.targetRange(mob, candidate));
            } else {
                inRange = mob.m_20280_(candidate) <= CombatReach.meleeDistanceSqr(mob, candidate);
            }
            return inRange && loadedSightLine(candidate) && CombatVisibility.canStrike(mob, candidate);
        }

        /**
         * Under override with RangedPositioning configured, being able to strike is not enough.
         * The mob must also be inside the positioning band.
         */
        private boolean reachedApproachRange(LivingEntity candidate) {
            if (MageCasting.blocksNormalAttacks(mob)) {
                return canStrike(candidate)
                        && mob.m_20280_(candidate) <= square(MageCasting.approachRange(mob, candidate));
            }
            return canStrike(candidate)
                    && (!override || !RangedPositioning.configured(mob)
                            || RangedPositioning.inRange(mob, candidate));
        }

        // Samples the eye-to-eye line every few blocks and rejects it if any point lies in an unloaded chunk.
        private boolean loadedSightLine(LivingEntity candidate) {
            Vec3 start = mob.m_146892_();
            Vec3 end = candidate.m_146892_();
            // Example: eyes 10 blocks apart give 10 / 4 = 2.5, which m_14165_ turns into the
            // sample count. The loop then checks both endpoints plus each step between. The floor
            // of 1 means coincident eyes still check two points and never divide by zero.
            int samples = Math.max(1, Mth.m_14165_(start.m_82554_(end) / 4.0D));
            for (int index = 0; index <= samples; index++) {
                if (!level.m_46805_(BlockPos.m_274446_(start.m_165921_(end, index / (double) samples))))
                    return false;
            }
            return true;
        }

        private boolean ranged() {
            // A BetterCombat preset that forces melee overrides every ranged source except mage
            // casting.
            if (!MageCasting.blocksNormalAttacks(mob) && BetterCombatPresets.forcesMelee(mob)) {
                return false;
            }
            return MageCasting.blocksNormalAttacks(mob)
                    || mob instanceof EnderDragon
                    || override && (ProjectileWeapons.held(mob) != null
                            || HeldRangedWeapons.supports(mob))
                    || !override && RangedPositioning.enabled(mob)
                    || !override && CombatReach.usesNativeRangedAttack(mob)
                    || mob instanceof SnowGolem
                    || mob instanceof AbstractSkeleton && (mob.m_21205_().m_41720_() instanceof BowItem
                            || mob.m_21206_().m_41720_() instanceof BowItem)
                    || mob instanceof Drowned && mob.m_21205_().m_150930_(Items.f_42713_);
        }

        /**
         * Every guard is re-checked at the moment of the strike. Ender dragons are still aimed and
         * positioned elsewhere in the handle, but never make a standard strike.
         */
        private void strike(long now) {
            if (!NormalAttackPolicy.enabled(mob) || SkillRuntime.blocksNormalAttack(mob)
                    || MageCasting.blocksNormalAttacks(mob) || target == null || !validTarget(target)
                    || !canStrike(target))
                return;
            if (mob instanceof EnderDragon)
                return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            // Ranged mobs try three ways to fire, in order: HeldRangedWeapons (cooldown set only
            // if a shot fired), a ProjectileWeapons draw cycle, and finally m_6504_ through the
            // RangedAttackMob interface.
            if (ranged()) {
                if (HeldRangedWeapons.supports(mob)) {
                    HeldRangedWeapons.Shot shot = HeldRangedWeapons.fire(mob, target);
                    if (shot.fired()) {
                        nextAttackAt = now + shot.cooldownTicks();
                    }
                    return;
                }
                ProjectileWeapons.Weapon weapon = ProjectileWeapons.held(mob);
                if (weapon != null) {
                    if (!readyToFire(weapon, now))
                        return;
                    weapon.adapter().fire(mob, target, weapon.hand(), weapon.stack());
                    cancelDraw();
                    nextAttackAt = now + AttackSpeed.cooldown(mob, HyrmConfig.COMBAT_RANGED_COOLDOWN.get());
                    return;
                }
                nextAttackAt = now + AttackSpeed.cooldown(mob, HyrmConfig.COMBAT_RANGED_COOLDOWN.get());
                // Power scales with distance over CombatReach.rangedRange, clamped to 0.1 to 1.
                // For example, 8 blocks with a range of 16 gives 0.5.
                float power = Mth.m_14036_((float) (mob.m_20270_(target) / CombatReach.rangedRange(mob)), 0.1F, 1.0F);
                ((RangedAttackMob) mob).m_6504_(target, power);
                return;
            }
            // A compat handler that performs the attack itself also owns its cooldown and swing,
            // so the rest of this path is skipped.
            if (ManagedCombatCompat.attack(mob, target)) {
                return;
            }
            ManagedShields.beforeAttack(mob);
            nextAttackAt = now + AttackSpeed.cooldown(mob, HyrmConfig.COMBAT_MELEE_COOLDOWN.get());
            mob.m_6674_(InteractionHand.MAIN_HAND);
            // When either attack attribute instance is missing, or attack damage was added to this
            // entity type, damage is computed by hand. Enchantment effects and m_21335_ are
            // applied only if m_6469_ accepts the hit.
            if (mob.m_21051_(Attributes.f_22281_) == null || mob.m_21051_(Attributes.f_22282_) == null
                    || HyrmAttributes.hasAddedAttackDamage(mob.m_6095_())) {
                float damage = fallbackDamage(target);
                if (damage <= 0.0F
                        || !target.m_6469_(mob.m_269291_().m_269333_(mob), damage))
                    return;
                EnchantmentHelper.m_44823_(target, mob);
                EnchantmentHelper.m_44896_(mob, target);
                mob.m_21335_(target);
                int fire = EnchantmentHelper.m_44914_(mob);
                // Example: a fire level of 2 sets the target burning for 8 (2 * 4).
                if (fire > 0)
                    target.m_20254_(fire * 4);
                return;
            }
            mob.m_7327_(target);
        }

        private void cancelDraw() {
            // Use is released only while the mob is still using the exact stack that was being
            // drawn, so swapping items does not cancel an unrelated use.
            if (drawingWeapon != null && mob.m_6117_() && mob.m_21211_() == drawingWeapon.stack()) {
                mob.m_5810_();
            }
            drawingWeapon = null;
            releaseAt = -1L;
            if (mob instanceof CrossbowAttackMob crossbow) {
                crossbow.m_6136_(false);
            }
        }

        /**
         * This is a two-stage state machine. The first call for a stack starts using it and
         * records drawStartedAt. Once the scaled draw time has elapsed, finishDraw is called and
         * releaseAt is fixed. Example: a draw starting at 100 that DrawSpeed scales to 20 ticks,
         * with a release delay of 5, finishes at 120 and returns true from 125.
         */
        private boolean readyToFire(ProjectileWeapons.Weapon weapon, long now) {
            // Stacks are compared by reference, so a new or swapped weapon stack restarts the
            // draw.
            if (drawingWeapon == null || drawingWeapon.stack() != weapon.stack()) {
                cancelDraw();
                drawingWeapon = weapon;
                drawStartedAt = now;
                mob.m_21561_(true);
                mob.m_6672_(weapon.hand());
                if (mob instanceof CrossbowAttackMob crossbow
                        && weapon.stack().m_41720_() instanceof CrossbowItem) {
                    crossbow.m_6136_(true);
                }
            }
            if (releaseAt < 0L) {
                if (now - drawStartedAt < DrawSpeed.ticks(mob,
                        weapon.adapter().drawTicks(mob, weapon.stack())))
                    return false;
                // A failed finishDraw drops the whole draw, and the next call starts over from
                // zero.
                if (!weapon.adapter().finishDraw(mob, weapon.hand(), weapon.stack())) {
                    cancelDraw();
                    return false;
                }
                int delay = weapon.adapter().releaseDelay(mob, weapon.stack());
                releaseAt = now + Math.max(0, delay);
                // With a delay, use stops at finishDraw and the shot waits. With no delay it fires
                // on the same tick.
                if (delay > 0)
                    mob.m_5810_();
                if (mob instanceof CrossbowAttackMob crossbow) {
                    crossbow.m_6136_(false);
                }
            }
            return now >= releaseAt;
        }

        private float fallbackDamage(LivingEntity victim) {
            // When the attack-damage attribute exists and was not added for this type, its current
            // value plus the enchantment bonus is used, clamped to 0 to 2048.
            if (mob.m_21051_(Attributes.f_22281_) != null
                    && !HyrmAttributes.hasAddedAttackDamage(mob.m_6095_())) {
                return (float) Math.max(0.0D, Math.min(2048.0D,
                        mob.m_21133_(Attributes.f_22281_)
                                + EnchantmentHelper.m_44833_(mob.m_21205_(), victim.m_6336_())));
            }
            // Only the presence of a configured attribute matters here. The base then comes from
            // the mob's attribute instance through m_22115_; otherwise it is
            // COMBAT_FALLBACK_DAMAGE.
            Double configured = NativeTemplateSettings.attribute(mob, Attributes.f_22281_);
            double base = configured == null ? HyrmConfig.COMBAT_FALLBACK_DAMAGE.get()
                    : mob.m_21051_(Attributes.f_22281_).m_22115_();
            Collection<AttributeModifier> modifiers = mob.m_21205_().m_41638_(EquipmentSlot.MAINHAND)
                    .get(Attributes.f_22281_);
            // Main-hand modifiers apply in three passes: additions, then base multipliers, then
            // total multipliers. Example: base 2 with +3 gives 5; a base multiplier of 0.5 makes
            // 7.5; a total multiplier of 0.2 makes 9.0.
            for (AttributeModifier modifier : modifiers) {
                if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) {
                    base += modifier.m_22218_();
                }
            }
            double damage = base;
            for (AttributeModifier modifier : modifiers) {
                if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) {
                    damage += base * modifier.m_22218_();
                }
            }
            for (AttributeModifier modifier : modifiers) {
                if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
                    damage *= 1.0D + modifier.m_22218_();
                }
            }
            damage += EnchantmentHelper.m_44833_(mob.m_21205_(), victim.m_6336_());
            // Non-finite results become 0, which makes strike skip the hit entirely.
            return Double.isFinite(damage) ? (float) Math.max(0.0D, Math.min(2048.0D, damage)) : 0.0F;
        }

        /**
         * NaturalCombatRoutes gets the first chance to pursue. Only when it declines does the
         * handle build and own a navigation path of its own.
         */
        private void replan() {
            if (target == null || !validTarget(target) || NavigationController.isControlled(mob))
                return;
            if (NaturalCombatRoutes.pursue(mob))
                return;
            navigation.m_26573_();
            clearClimbingFallback();
            ownedPath = null;
            Path path = navigation.m_148218_(target.m_20183_(), 0, SEARCH_RANGE);
            // A null or empty path leaves the mob stopped with no owned path.
            if (path == null || path.m_77398_() == 0)
                return;
            // The whole path is rejected if any node lies in an unloaded chunk or fails the
            // m_6857_ check.
            for (int index = 0; index < path.m_77398_(); index++) {
                BlockPos node = path.m_77375_(index).m_77288_();
                if (!level.m_46805_(node) || !level.m_6857_().m_61937_(node))
                    return;
            }
            // A path for which m_77403_ is false is accepted only if its end node is closer to the
            // target than the mob is now, by more than 0.25 squared. Example: at 100 squared away,
            // an end at 98 passes and an end at 99.8 fails.
            if (!path.m_77403_()) {
                Node end = path.m_77395_();
                if (end == null || Vec3.m_82539_(end.m_77288_()).m_82557_(target.m_20182_()) >= mob.m_20280_(target) - 0.25D)
                    return;
            }
            // Ownership is recorded only when m_26536_ accepts the path at COMBAT_SPEED.
            if (navigation.m_26536_(path, HyrmConfig.COMBAT_SPEED.get()))
                ownedPath = navigation.m_26570_();
        }

        private void clearClimbingFallback() {
            if (navigation instanceof WallClimberNavigation) {
                ((WallClimberNavigationAccess) navigation).hyrm$setPathToPosition(null);
            }
        }

        /**
         * Native routes are always cancelled. Navigation, move control and the four movement
         * values are reset only while this handle's own path is still the current one on the same
         * navigation object.
         */
        private void stopOwnedPath() {
            NaturalCombatRoutes.cancel(mob);
            if (mob.m_21573_() == navigation && ownedPath != null && navigation.m_26570_() == ownedPath) {
                navigation.m_26573_();
                clearClimbingFallback();
                ((MoveControlStateAccess) mob.m_21566_()).hyrm$setOperation(MoveControl.Operation.WAIT);
                mob.m_7910_(0.0F);
                mob.m_21564_(0.0F);
                mob.m_21570_(0.0F);
                mob.m_21567_(0.0F);
            }
            ownedPath = null;
        }

        /**
         * Can be called more than once; later calls return immediately. The mob's target and the
         * f_26372_ memory are cleared only if they still point at this handle's target, so targets
         * set by other code survive.
         */
        @Override
        public void close() {
            UnitService.requireServer(mob);
            if (closed)
                return;
            closed = true;
            ManagedCombatCompat.close(mob);
            RangedCombatMovement.clear(mob);
            clearPoint();
            cancelDraw();
            mob.f_21345_.m_25363_(attack);
            mob.f_21346_.m_25363_(guard);
            stopOwnedPath();
            if (mob.m_5448_() == target) {
                mob.m_6710_(null);
            }
            if (mob.m_6274_().m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED)
                    && mob.m_6274_().m_21952_(MemoryModuleType.f_26372_).orElse(null) == target) {
                mob.m_6274_().m_21936_(MemoryModuleType.f_26372_);
            }
            target = null;
            goalRunning = false;
        }
    }

    /**
     * Claims the TARGET flag for as long as the handle is open, and resyncs the mob's target both
     * when it starts and on every m_8037_.
     */
    private static final class TargetGuard extends Goal {
        private final Handle handle;

        private TargetGuard(Handle handle) {
            this.handle = handle;
            this.m_7021_(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            return !handle.closed;
        }

        @Override
        public boolean m_8045_() {
            return !handle.closed;
        }

        @Override
        public boolean m_6767_() {
            return false;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8056_() {
            handle.synchronizeTarget();
        }

        @Override
        public void m_8037_() {
            handle.synchronizeTarget();
        }
    }

    /**
     * Claims MOVE and LOOK so other goals using those flags cannot steer the mob while the handle
     * fights.
     */
    private static final class AttackGoal extends Goal {
        private final Handle handle;

        private AttackGoal(Handle handle) {
            this.handle = handle;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // A point attack that the native AI serves with a command target, while no skill or
            // mage cast blocks normal attacks, is left to the native AI.
            boolean nativePoint = handle.pointTarget != null
                    && PointAttack.usesNativeAi(handle.mob)
                    && PointAttack.commandTarget(handle.mob) != null
                    && !SkillRuntime.blocksNormalAttack(handle.mob)
                    && !MageCasting.blocksNormalAttacks(handle.mob);
            // Besides being open, unblocked and allowed to attack, the goal needs a reason to take
            // over (override, ability-only, a skill block, a point, or mage casting). It also
            // needs something to act on, and the mob must not be steered by NavigationController
            // or be a non-autonomous controlled mount.
            return !nativePoint && !handle.closed && !handle.blocked
                    && (handle.override || !NormalAttackPolicy.enabled(handle.mob)
                            || SkillRuntime.blocksNormalAttack(handle.mob)
                            || handle.pointTarget != null
                            || MageCasting.blocksNormalAttacks(handle.mob))
                    && handle.attacksEnabled()
                    && (!MountService.isControlledMount(handle.mob)
                            || MountService.soldierAutonomous(handle.mob))
                    && (MageCasting.casting(handle.mob)
                            || handle.pointTarget != null
                            || (handle.target != null && handle.validTarget(handle.target)))
                    && !NavigationController.isControlled(handle.mob);
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public boolean m_6767_() {
            return true;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        /**
         * Native navigation is stopped on start, so whatever path the mob had gives way to the
         * handle's own planning. Managed riders and controlled mobs are left moving.
         */
        @Override
        public void m_8056_() {
            handle.goalRunning = true;
            if (!NavigationController.isControlled(handle.mob)
                    && !MountService.isManagedRider(handle.mob)) {
                handle.navigation.m_26573_();
                handle.clearClimbingFallback();
                handle.ownedPath = null;
            }
        }

        /**
         * Stopping the goal also drops the owned path, and tick waits for goalRunning before it
         * plans again.
         */
        @Override
        public void m_8041_() {
            handle.goalRunning = false;
            handle.stopOwnedPath();
        }

        /**
         * Keeps facing the entity target each tick, or else the point target, so aim holds even
         * between strikes.
         */
        @Override
        public void m_8037_() {
            if (handle.target != null) {
                handle.mob.m_21563_().m_24960_(handle.target, 30.0F, 30.0F);
            } else if (handle.pointTarget != null) {
                ArrowVolley.aimAtPoint(handle.mob, handle.pointTarget);
            }
        }
    }

    private static boolean inMeleeReach(AABB attacker, AABB target) {
        double x = Math.max(0.0D, Math.max(attacker.f_82288_ - target.f_82291_, target.f_82288_ - attacker.f_82291_));
        double y = Math.max(0.0D, Math.max(attacker.f_82289_ - target.f_82292_, target.f_82289_ - attacker.f_82292_));
        double z = Math.max(0.0D, Math.max(attacker.f_82290_ - target.f_82293_, target.f_82290_ - attacker.f_82293_));
        return x * x + z * z <= 0.75D * 0.75D && y <= 0.75D;
    }

    /**
     * Lets range values be compared with squared distances without taking square roots.
     */
    private static double square(double value) {
        return value * value;
    }

    private CombatController() {
    }
}
