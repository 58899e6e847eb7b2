/*
 * Picks and fires a ranged attack for a mob from the item in either hand, through pluggable
 * Adapter implementations. held scans the hands and, per hand, tries registered custom adapters
 * before the built-in ones, returning the first match. fire checks the target, computes the
 * effective range, enforces a per-mob, per-item cooldown measured in world ticks, and delegates
 * the shot to the adapter. The cooldown map and the reflective gun sessions are both weakly keyed
 * by mob, and clear drops both for one mob.
 */
package com.garmera.hywrecruitmentmanager.combat.ai;

import com.garmera.hywrecruitmentmanager.combat.AttackSpeed;
import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.compat.BetterCombatPresets;
import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.config.HywGlobalModifierConfig;
import ydmsama.hundred_years_war.main.entity.entities.projectile.BulletEntity;
import ydmsama.hundred_years_war.main.entity.entities.projectile.ThrowingKnifeEntity;
import ydmsama.hundred_years_war.main.item.HandgonneItem;
import ydmsama.hundred_years_war.main.item.MatchlockItem;
import ydmsama.hundred_years_war.main.item.ThrowingKnifeItem;
import ydmsama.hundred_years_war.main.registry.HywAttributes;
import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;
import ydmsama.hundred_years_war.main.registry.HywItemRegistry;
import ydmsama.hundred_years_war.main.utils.ProjectileMathUtils;

public final class HeldRangedWeapons {
    /**
     * Custom adapters in registration order, guarded by the class monitor. register is static
     * synchronized and readers synchronize on HeldRangedWeapons.class. Registering an existing id
     * replaces its adapter but keeps its original position in the order.
     */
    private static final Map<ResourceLocation, Adapter> CUSTOM = new LinkedHashMap<>();
    /**
     * For each mob, the world tick from which each Item may fire again. Items are compared by
     * identity, so two stacks of the same item share one cooldown. Entries go away once the mob
     * key is only weakly reachable.
     */
    private static final Map<Mob, Map<Item, Long>> COOLDOWNS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A single shared instance, so the sessions that clear removes are the same ones that BuiltIns
     * uses for firing.
     */
    private static final ScorchedGun SCORCHED = new ScorchedGun();

    private HeldRangedWeapons() {
    }

    /**
     * A null id or adapter throws NullPointerException. Custom adapters take precedence over every
     * built-in in held, recognizes and crossbowAim.
     */
    public static synchronized void register(ResourceLocation id, Adapter adapter) {
        CUSTOM.put(Objects.requireNonNull(id), Objects.requireNonNull(adapter));
    }

    /**
     * supports selects stacks, and range is the base distance before reach adjustments. fire must
     * return true only when a shot really went out, because only then is a cooldown recorded.
     * nativeCadence true makes HeldRangedWeapons.fire use cooldownTicks unscaled by AttackSpeed.
     */
    public interface Adapter {
        boolean supports(Mob mob, ItemStack stack);
        double range(Mob mob, ItemStack stack);
        int cooldownTicks(Mob mob, ItemStack stack);
        boolean fire(Mob mob, LivingEntity target, InteractionHand hand, ItemStack stack);
        default boolean nativeCadence() {
            return false;
        }

        default boolean crossbowAim() {
            return false;
        }
    }

    public record Weapon(InteractionHand hand, ItemStack stack, Adapter adapter) {
    }

    /**
     * The result of fire: whether a shot went out, and the cooldown in ticks that was recorded for
     * it. NONE covers every refusal.
     */
    public record Shot(boolean fired, int cooldownTicks) {
        public static final Shot NONE = new Shot(false, 0);
    }

    public static boolean supports(Mob mob) {
        return held(mob) != null;
    }

    /**
     * Uses the same melee and aiOverride gates and the same adapter precedence as held, but for
     * one given stack. It returns the first matching adapter's flag; for example, a matchlock
     * resolves to HywGun and gives true.
     */
    public static boolean crossbowAim(Mob mob, ItemStack stack) {
        if (BetterCombatPresets.forcesMelee(mob)) return false;
        if (!NativeTemplateSettings.aiOverride(mob) || stack.m_41619_()) return false;
        synchronized (HeldRangedWeapons.class) {
            for (Adapter adapter : CUSTOM.values()) if (adapter.supports(mob, stack)) return adapter.crossbowAim();
        }
        for (Adapter adapter : BuiltIns.VALUES) if (adapter.supports(mob, stack)) return adapter.crossbowAim();
        return false;
    }

    /**
     * Returns a user-facing message, or an empty string when there is nothing to report. Only the
     * two HYW gun items are checked. A selection that decodes to something other than the bullet
     * gives the first message, and one that fails to decode gives the second.
     */
    public static String ammunitionProblem(ItemStack weapon, String selected) {
        if ((weapon.m_41720_() instanceof MatchlockItem || weapon.m_41720_() instanceof HandgonneItem)
                && selected != null && !selected.isEmpty()) {
            try {
                if (!ItemStackSelection.decode(selected).m_150930_(HywItemRegistry.BULLET.get()))
                    return "This HYW gun uses bullets, not the selected arrow/projectile. Select a HYW bullet or clear the ammunition selection.";
            } catch (RuntimeException ignored) {
                return "The selected ammunition is invalid. Clear it to use this weapon's native bullets.";
            }
        }
        return "";
    }

    /**
     * Unlike held, this ignores the melee and aiOverride gates. The custom list is copied under
     * the lock, so supports runs without holding the class monitor.
     */
    public static boolean recognizes(Mob mob, ItemStack stack) {
        if (stack.m_41619_()) return false;
        List<Adapter> custom;
        synchronized (HeldRangedWeapons.class) {
            custom = List.copyOf(CUSTOM.values());
        }
        for (Adapter adapter : custom) if (adapter.supports(mob, stack)) return true;
        for (Adapter adapter : BuiltIns.VALUES) if (adapter.supports(mob, stack)) return true;
        return false;
    }

    /**
     * Hands are tried in InteractionHand.values() order, custom adapters before built-ins for each
     * hand. Calling supports on ScorchedGun can build and cache a helper session as a side effect.
     */
    public static Weapon held(Mob mob) {
        if (BetterCombatPresets.forcesMelee(mob)) return null;
        if (!NativeTemplateSettings.aiOverride(mob)) return null;
        List<Adapter> custom;
        synchronized (HeldRangedWeapons.class) {
            custom = List.copyOf(CUSTOM.values());
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = mob.m_21120_(hand);
            if (stack.m_41619_()) continue;
            for (Adapter adapter : custom) if (adapter.supports(mob, stack)) return new Weapon(hand, stack, adapter);
            for (Adapter adapter : BuiltIns.VALUES) if (adapter.supports(mob, stack)) return new Weapon(hand, stack, adapter);
        }
        return null;
    }

    /**
     * Returns 0 when no ranged weapon is held, which makes fire refuse.
     */
    public static double range(Mob mob) {
        Weapon weapon = held(mob);
        return weapon == null ? 0.0D : range(mob, weapon);
    }

    /**
     * A non-finite or non-positive base range returns 0 before any bonus is added. A reach
     * attribute override replaces the base outright and skips the mounted multiplier. For example,
     * a matchlock with a global multiplier of 1.0 gives 100; mounted, with a template multiplier
     * of 1.2, that becomes 120, and the tower elevation bonus is then added.
     */
    private static double range(Mob mob, Weapon weapon) {
        double base = weapon.adapter().range(mob, weapon.stack());
        if (!Double.isFinite(base) || base <= 0.0D) return 0.0D;
        if (CombatReach.hasReachAttributeOverride(mob)) base = CombatReach.reach(mob);
        else if (mob.m_20159_() && NativeTemplateSettings.behavior(mob).mountedReachBonus()) {
            base *= NativeTemplateSettings.behavior(mob).mountedReachMultiplier();
        }
        return base + CombatReach.towerElevationBonus(mob);
    }

    public static Shot fire(Mob mob, LivingEntity target) {
        // Refuses when not on a ServerLevel, when the target is null or the mob itself, or when
        // the target is in another level, along with the liveness checks on both entities.
        if (!(mob.m_9236_() instanceof ServerLevel level)
                || !mob.m_6084_() || mob.m_213877_()
                || target == null || target == mob || !target.m_6084_() || target.m_213877_()
                || target.m_9236_() != level) return Shot.NONE;
        // The weapon is resolved again here, so a hand swap since the last call takes effect.
        Weapon weapon = held(mob);
        if (weapon == null) return Shot.NONE;
        double range = range(mob, weapon);
        // Compares squared distance against range squared to avoid a square root; a range of 24
        // allows a squared distance up to 576. The target must also pass the mob's sensing check.
        if (range <= 0.0D || mob.m_20280_(target) > range * range
                || !mob.m_21574_().m_148306_(target)) return Shot.NONE;
        long now = level.m_46467_();
        Map<Item, Long> cooldowns = COOLDOWNS.computeIfAbsent(mob, ignored -> new IdentityHashMap<>());
        Item item = weapon.stack().m_41720_();
        // With no stored entry, the Long.MIN_VALUE default lets the first shot through. A stored
        // tick T blocks every tick earlier than T.
        if (now < cooldowns.getOrDefault(item, Long.MIN_VALUE)) return Shot.NONE;
        // Clamped to at least 1 tick, so an adapter returning 0 or a negative value still waits
        // one tick.
        int original = Math.max(1, weapon.adapter().cooldownTicks(mob, weapon.stack()));
        int cooldown = weapon.adapter().nativeCadence()
                ? original : AttackSpeed.cooldown(mob, original);
        // The cooldown is written only after a successful fire, so a failed attempt can be retried
        // on the next call.
        if (!weapon.adapter().fire(mob, target, weapon.hand(), weapon.stack())) return Shot.NONE;
        // For example, a handgonne fired at tick 1000 with an unscaled cooldown of 100 can fire
        // again from tick 1100.
        cooldowns.put(item, now + cooldown);
        mob.m_6674_(weapon.hand());
        return new Shot(true, cooldown);
    }

    /**
     * Same behaviour as fire; kept as a second entry point.
     */
    public static Shot attack(Mob mob, LivingEntity target) {
        return fire(mob, target);
    }

    /**
     * Drops both the tick cooldowns and any reflective gun sessions for the mob.
     */
    public static void clear(Mob mob) {
        COOLDOWNS.remove(mob);
        SCORCHED.clear(mob);
    }

    /**
     * Built-ins are tried in this order after the custom adapters, so the reflective ScorchedGun
     * lookup runs last. The list lives in a nested holder so it is built on first use, after the
     * outer static fields KNIFE, THROWN and FIRE_CHARGE declared further down have been assigned.
     * As a field of the outer class at this point, it would capture them as null.
     */
    private static final class BuiltIns {
        private static final List<Adapter> VALUES = List.of(new HywGun(true), new HywGun(false),
                KNIFE, THROWN, FIRE_CHARGE, SCORCHED);
    }

    /**
     * Drives an optional gun helper found only by reflection. A Session is cached per mob and
     * item, holding a helper built from a single-item signature of the stack. Firing is left to
     * the helper's own cadence, which is polled at most once per tick.
     */
    private static final class ScorchedGun implements Adapter {
        /**
         * Reflected handles, resolved once and checked for return types so the casts below hold.
         */
        private record Contract(Class<?> gunItem, Constructor<?> constructor, Method tickFire,
                                Method maxRange, Method gunBase, Method projectile, Method speed,
                                Method life, Method amount, Method item) {
            /**
             * Walks from the helper to its gun base and then to its projectile definition. It
             * accepts only a finite, positive speed, a positive life, a positive projectile
             * amount, and an Item other than Items.f_41852_.
             */
            private boolean hasProjectile(Object helper) throws ReflectiveOperationException {
                Object definition = projectile.invoke(gunBase.invoke(helper));
                double velocity = ((Number) speed.invoke(definition)).doubleValue();
                return Double.isFinite(velocity) && velocity > 0.0D
                        && ((Number) life.invoke(definition)).intValue() > 0
                        && ((Number) amount.invoke(definition)).intValue() > 0
                        && item.invoke(definition) instanceof Item projectileItem
                        && projectileItem != Items.f_41852_;
            }
        }

        /**
         * Holder class, so resolve runs once, on the first session lookup. VALUE stays null when
         * the classes or methods are absent or their signatures differ, and ScorchedGun then
         * supports nothing.
         */
        private static final class OptionalContract {
            private static final Contract VALUE = resolve();

            private static Contract resolve() {
                try {
                    ClassLoader loader = HeldRangedWeapons.class.getClassLoader();
                    // Passing false to Class.forName loads the classes without running their
                    // static initialisers.
                    Class<?> item = Class.forName("top.ribs.scguns.item.GunItem", false, loader);
                    Class<?> helper = Class.forName(
                            "net.zincstudios.scgextra.entity.common.gun.HeldScorchedSimGun", false, loader);
                    Constructor<?> constructor = helper.getConstructor(ItemStack.class);
                    Method tick = helper.getMethod("tickFire", LivingEntity.class, Vec3.class,
                            float.class, boolean.class);
                    Method range = helper.getMethod("getMaxRange");
                    Method gun = helper.getMethod("getGunBase");
                    Method projectile = gun.getReturnType().getMethod("getProjectile");
                    Class<?> definition = projectile.getReturnType();
                    Method speed = definition.getMethod("getSpeed");
                    Method life = definition.getMethod("getLife");
                    Method amount = definition.getMethod("getProjectileAmount");
                    Method projectileItem = definition.getMethod("getItem");
                    // Checking the return types up front guarantees the later Number casts and the
                    // Boolean.TRUE comparison in fire see the expected types.
                    if (!Item.class.isAssignableFrom(item)
                            || tick.getReturnType() != boolean.class
                            || range.getReturnType() != float.class
                            || speed.getReturnType() != double.class
                            || life.getReturnType() != int.class
                            || amount.getReturnType() != int.class
                            || !Item.class.isAssignableFrom(projectileItem.getReturnType())) return null;
                    return new Contract(item, constructor, tick, range, gun, projectile, speed,
                            life, amount, projectileItem);
                } catch (ReflectiveOperationException | LinkageError | SecurityException unavailable) {
                    return null;
                }
            }
        }

        /**
         * signature is the single-item stack the helper was built from and is used to spot a
         * changed stack. lastPoll is the last world tick on which tickFire was invoked.
         */
        private static final class Session {
            private final ItemStack signature;
            private final Object helper;
            private final double range;
            private long lastPoll = Long.MIN_VALUE;

            private Session(ItemStack signature, Object helper, double range) {
                this.signature = signature;
                this.helper = helper;
                this.range = range;
            }
        }

        /**
         * Weakly keyed by mob; the inner maps key items by identity, like COOLDOWNS.
         */
        private final Map<Mob, Map<Item, Session>> sessions = Collections.synchronizedMap(new WeakHashMap<>());

        /**
         * Returns a cached session while ItemStack.m_150942_ matches its signature with the
         * current stack. Otherwise it builds a helper, validates it and caches it. A rejected
         * stack is not cached, so each later call builds and checks a fresh helper.
         */
        private Session session(Mob mob, ItemStack stack) {
            Contract contract = OptionalContract.VALUE;
            if (contract == null || !contract.gunItem().isInstance(stack.m_41720_())) return null;
            Map<Item, Session> weapons = sessions.computeIfAbsent(mob, ignored -> new IdentityHashMap<>());
            Session session = weapons.get(stack.m_41720_());
            if (session != null && ItemStack.m_150942_(session.signature, stack)) return session;
            try {
                ItemStack signature = stack.m_255036_(1);
                Object helper = contract.constructor().newInstance(signature.m_41777_());
                if (!contract.hasProjectile(helper)) return null;
                double range = ((Number) contract.maxRange().invoke(helper)).doubleValue();
                if (!Double.isFinite(range) || range <= 0.0D) return null;
                session = new Session(signature, helper, range);
                weapons.put(stack.m_41720_(), session);
                return session;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException rejected) {
                return null;
            }
        }

        @Override
        public boolean supports(Mob mob, ItemStack stack) {
            return session(mob, stack) != null;
        }

        @Override
        public double range(Mob mob, ItemStack stack) {
            Session session = session(mob, stack);
            return session == null ? 0.0D : session.range;
        }

        @Override
        public int cooldownTicks(Mob mob, ItemStack stack) {
            return 1;
        }

        @Override
        public boolean nativeCadence() {
            return true;
        }

        @Override
        public boolean fire(Mob mob, LivingEntity target, InteractionHand hand, ItemStack stack) {
            Session session = session(mob, stack);
            // Allows at most one tickFire per session per world tick, even if fire is reached
            // twice in the same tick.
            if (session == null || session.lastPoll == mob.m_9236_().m_46467_()) return false;
            session.lastPoll = mob.m_9236_().m_46467_();
            try {
                // Aims above the target's m_20182_ by 0.7 times m_20206_; a value of 1.8 gives
                // 1.26.
                Vec3 centerMass = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.7D, 0.0D);
                // Only a Boolean.TRUE result counts as a shot; false or null yields no cooldown.
                return Boolean.TRUE.equals(OptionalContract.VALUE.tickFire().invoke(
                        session.helper, mob, centerMass, 1.0F, true));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException rejected) {
                return false;
            }
        }

        private void clear(Mob mob) {
            sessions.remove(mob);
        }
    }

    /**
     * The ammunition stack, and whether one item should be taken from it after a shot.
     */
    private record Ammunition(ItemStack stack, boolean consume) {
    }

    /**
     * A template selection wins and is never consumed. A selection that fails to decode, or is not
     * the bullet, yields ItemStack.f_41583_, which HywGun.fire tests with m_41619_ and then
     * refuses. Without a selection, a bullet stack held in either hand is consumed. Otherwise a
     * new bullet stack is used without consuming anything.
     */
    private static Ammunition bullets(Mob mob) {
        String selected = NativeTemplateSettings.projectileAmmo(mob);
        if (!selected.isEmpty()) {
            ItemStack stack;
            try {
                stack = ItemStackSelection.decode(selected);
            } catch (RuntimeException ignored) {
                return new Ammunition(ItemStack.f_41583_, false);
            }
            if (!stack.m_150930_(HywItemRegistry.BULLET.get())) return new Ammunition(ItemStack.f_41583_, false);
            return new Ammunition(stack, false);
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = mob.m_21120_(hand);
            if (stack.m_150930_(HywItemRegistry.BULLET.get())) return new Ammunition(stack, true);
        }
        return new Ammunition(new ItemStack(HywItemRegistry.BULLET.get()), false);
    }

    /**
     * Matchlock and handgonne differ only in their numbers. Range is 100 vs 80 times the global
     * multiplier, cooldown is 120 vs 100 ticks, default damage is 2.0 vs 1.5, speed is 12 vs 10,
     * and spread is 1.0 vs 2.5.
     */
    private record HywGun(boolean matchlock) implements Adapter {
        @Override
        public boolean crossbowAim() {
            return true;
        }

        @Override
        public boolean supports(Mob mob, ItemStack stack) {
            return matchlock ? stack.m_41720_() instanceof MatchlockItem : stack.m_41720_() instanceof HandgonneItem;
        }

        @Override
        public double range(Mob mob, ItemStack stack) {
            // With a global multiplier of 1.5, the matchlock reaches 150 and the handgonne 120.
            return (matchlock ? 100 : 80) * HywGlobalModifierConfig.INSTANCE.getGlobalRangedAttackRangeMultiplier();
        }

        @Override
        public int cooldownTicks(Mob mob, ItemStack stack) {
            return matchlock ? 120 : 100;
        }

        @Override
        public boolean fire(Mob mob, LivingEntity target, InteractionHand hand, ItemStack stack) {
            Ammunition ammo = bullets(mob);
            if (ammo.stack().m_41619_()) return false;
            BulletEntity entity = new BulletEntity(HywEntityRegistry.BULLET.get(), mob, mob.m_9236_());
            double damage = matchlock ? 2.0D : 1.5D;
            AttributeInstance nativeDamage = mob.m_21051_(HywAttributes.RANGED_ATTACK_DAMAGE.get());
            // When the mob has the native ranged damage attribute, its value replaces the default
            // damage entirely.
            if (nativeDamage != null) damage = nativeDamage.m_22135_();
            entity.m_36781_(damage);
            entity.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            float speed = matchlock ? 12.0F : 10.0F;
            // Uses gravity 0.05 for the ballistic solution. No solution means no shot and no
            // cooldown.
            Vec3 velocity = trajectory(entity.m_20182_(), target, speed, 0.05D);
            if (velocity == null) return false;
            entity.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, speed, matchlock ? 1.0F : 2.5F);
            // Ammunition is taken only after the bullet entity has spawned.
            if (!mob.m_9236_().m_7967_(entity)) return false;
            if (ammo.consume()) ammo.stack().m_41774_(1);
            mob.m_5496_(SoundEvents.f_11913_, 4.0F,
                    (matchlock ? 1.4F : 1.3F) + mob.m_217043_().m_188501_() * (matchlock ? 0.4F : 0.5F));
            // Particles are placed at a point offset from the bullet's spawn along the shot
            // velocity, scaled by 1.5.
            Vec3 muzzle = entity.m_20182_().m_82549_(velocity.m_82541_().m_82490_(1.5D));
            ServerLevel level = (ServerLevel) mob.m_9236_();
            level.m_8767_(ParticleTypes.f_123762_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 20, 0.1D, 0.1D, 0.1D, 0.02D);
            level.m_8767_(ParticleTypes.f_123744_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 5, 0.1D, 0.1D, 0.1D, 0.2D);
            return true;
        }
    }

    /**
     * Throws a fan of up to four knives with damage 4.0 and a range of 24. The stack is damaged
     * once per volley, not once per knife.
     */
    private static final Adapter KNIFE = new Adapter() {
        @Override
        public boolean supports(Mob mob, ItemStack stack) {
            return stack.m_41720_() instanceof ThrowingKnifeItem;
        }

        @Override
        public double range(Mob mob, ItemStack stack) {
            return 24.0D;
        }

        @Override
        public int cooldownTicks(Mob mob, ItemStack stack) {
            return 20;
        }

        @Override
        public boolean fire(Mob mob, LivingEntity target, InteractionHand hand, ItemStack stack) {
            // Yaw offsets in degrees. Each knife also gets (r − 0.5) × 1.5 of jitter, at most
            // ±0.75; for r = 0.9 that adds 0.6.
            float[] offsets = {-8.0F, -3.0F, 3.0F, 8.0F};
            int fired = 0;
            for (float offset : offsets) {
                AbstractArrow knife = new ThrowingKnifeEntity(mob.m_9236_(), mob);
                knife.m_36781_(4.0D);
                knife.m_36762_(false);
                Vec3 velocity = trajectory(knife.m_20182_(), target, 1.45D, 0.05D);
                // A knife with no trajectory is skipped; the volley counts as fired if at least
                // one knife spawned.
                if (velocity == null) continue;
                velocity = velocity.m_82524_((float) Math.toRadians(offset
                        + (mob.m_217043_().m_188501_() - 0.5F) * 1.5F));
                knife.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.45F, 5.5F);
                if (mob.m_9236_().m_7967_(knife)) fired++;
            }
            if (fired == 0) return false;
            mob.m_5496_(SoundEvents.f_12520_, 0.64F,
                    1.0F + (mob.m_217043_().m_188501_() - 0.5F) * 0.2F);
            // The callback passes m_21190_ the hand that threw.
            stack.m_41622_(2, mob, actor -> actor.m_21190_(hand));
            return true;
        }
    };

    /**
     * Handles three throwable items, each mapped below to Snowball, ThrownEgg or ThrownEnderpearl.
     * The item that becomes ThrownEnderpearl has a fixed 20-tick cooldown; the other two use the
     * configured cooldown.
     */
    private static final Adapter THROWN = new Adapter() {
        @Override
        public boolean supports(Mob mob, ItemStack stack) {
            return stack.m_150930_(Items.f_42452_) || stack.m_150930_(Items.f_42521_) || stack.m_150930_(Items.f_42584_);
        }

        @Override
        public double range(Mob mob, ItemStack stack) {
            return HyrmConfig.COMBAT_RANGED_RANGE.get();
        }

        @Override
        public int cooldownTicks(Mob mob, ItemStack stack) {
            return stack.m_150930_(Items.f_42584_) ? 20 : HyrmConfig.COMBAT_RANGED_COOLDOWN.get();
        }

        @Override
        public boolean fire(Mob mob, LivingEntity target, InteractionHand hand, ItemStack stack) {
            ThrowableItemProjectile projectile;
            if (stack.m_150930_(Items.f_42452_)) projectile = new Snowball(mob.m_9236_(), mob);
            else if (stack.m_150930_(Items.f_42521_)) projectile = new ThrownEgg(mob.m_9236_(), mob);
            else projectile = new ThrownEnderpearl(mob.m_9236_(), mob);
            // The projectile carries a single-item stack from m_255036_(1), and the held stack
            // loses one only after a successful spawn.
            projectile.m_37446_(stack.m_255036_(1));
            Vec3 velocity = trajectory(projectile.m_20182_(), target, 1.5D, 0.03D);
            if (velocity == null) return false;
            projectile.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.5F, 1.0F);
            if (!mob.m_9236_().m_7967_(projectile)) return false;
            SoundEvent sound = stack.m_150930_(Items.f_42452_)
                    ? SoundEvents.f_12473_
                    : stack.m_150930_(Items.f_42521_) ? SoundEvents.f_11877_
                    : SoundEvents.f_11857_;
            // Pitch is 0.4 / (r × 0.4 + 0.8), running from 0.5 at r = 0 down toward about 0.333 as
            // r approaches 1.
            mob.m_5496_(sound, 0.5F, 0.4F / (mob.m_217043_().m_188501_() * 0.4F + 0.8F));
            stack.m_41774_(1);
            return true;
        }
    };

    /**
     * Shoots a SmallFireball straight at the target with no ballistic arc or lead, using the
     * configured range and cooldown.
     */
    private static final Adapter FIRE_CHARGE = new Adapter() {
        @Override
        public boolean supports(Mob mob, ItemStack stack) {
            return stack.m_150930_(Items.f_42613_);
        }

        @Override
        public double range(Mob mob, ItemStack stack) {
            return HyrmConfig.COMBAT_RANGED_RANGE.get();
        }

        @Override
        public int cooldownTicks(Mob mob, ItemStack stack) {
            return HyrmConfig.COMBAT_RANGED_COOLDOWN.get();
        }

        @Override
        public boolean fire(Mob mob, LivingEntity target, InteractionHand hand, ItemStack stack) {
            Vec3 muzzle = new Vec3(mob.m_20185_(), mob.m_20188_() - 0.1D, mob.m_20189_());
            Vec3 direction = new Vec3(target.m_20185_(), target.m_20227_(0.5D), target.m_20189_()).m_82546_(muzzle);
            // Refuses when the aim vector is almost zero, since the direction could not be
            // normalised.
            if (direction.m_82556_() < 1.0E-6D) return false;
            SmallFireball fireball = new SmallFireball(mob.m_9236_(), mob,
                    direction.f_82479_, direction.f_82480_, direction.f_82481_);
            // The fireball is moved half a block along the aim direction from a muzzle 0.1 below
            // m_20188_.
            fireball.m_146884_(muzzle.m_82549_(direction.m_82541_().m_82490_(0.5D)));
            fireball.m_37010_(stack.m_255036_(1));
            if (!mob.m_9236_().m_7967_(fireball)) return false;
            mob.m_5496_(SoundEvents.f_11874_, 1.0F,
                    (mob.m_217043_().m_188501_() - mob.m_217043_().m_188501_()) * 0.2F + 1.0F);
            stack.m_41774_(1);
            return true;
        }
    };

    /**
     * Returns a launch velocity of magnitude speed toward the target's m_20227_(0.5) point, or
     * null when no shot is possible. It solves the launch angle once, estimates flight time,
     * shifts the aim point horizontally by the target's motion over that time, and then solves
     * again.
     */
    private static Vec3 trajectory(Vec3 origin, LivingEntity target, double speed, double gravity) {
        Vec3 destination = new Vec3(target.m_20185_(), target.m_20227_(0.5D), target.m_20189_());
        Vec3 delta = destination.m_82546_(origin);
        double horizontal = delta.m_165924_();
        // With almost no horizontal distance it aims straight along the vertical offset, or
        // returns null if origin and destination coincide.
        if (horizontal < 1.0E-6D) {
            return delta.m_82556_() < 1.0E-6D ? null : delta.m_82541_().m_82490_(speed);
        }
        // Index 1 of the returned angles is used; angles are in radians, as the cos and sin calls
        // below require.
        double angle = ProjectileMathUtils.calculateLaunchAngles(speed, gravity,
                horizontal, delta.f_82480_)[1];
        if (!Double.isFinite(angle)) {
            // No ballistic solution: only fire straight at very close range.
            return delta.m_82556_() < 25.0D ? delta.m_82541_().m_82490_(speed) : null;
        }
        // Flight time in ticks. For example, 20 blocks at speed 1.45 with an angle of 0 gives
        // about 13.8 ticks, so a target moving 0.1 per tick along x is led by about 1.38 blocks.
        double time = horizontal / (speed * Math.cos(angle));
        Vec3 motion = target.m_20184_();
        delta = destination.m_82520_(motion.f_82479_ * time, 0.0D, motion.f_82481_ * time).m_82546_(origin);
        horizontal = delta.m_165924_();
        angle = ProjectileMathUtils.calculateLaunchAngles(speed, gravity, horizontal, delta.f_82480_)[1];
        // Returns null when the aim point after leading has no horizontal distance or no solution.
        if (horizontal < 1.0E-6D || !Double.isFinite(angle)) return null;
        double horizontalSpeed = speed * Math.cos(angle);
        // Horizontal share speed·cos and vertical share speed·sin keep the vector's length equal
        // to speed.
        return new Vec3(delta.f_82479_ / horizontal * horizontalSpeed, Math.sin(angle) * speed,
                delta.f_82481_ / horizontal * horizontalSpeed);
    }
}
