/*
 * Drives a mob's attack on a commanded point each tick. Once the mob stands close enough to the
 * point, or can fire on it for volley units, creepers are primed and ignited. Otherwise the first
 * registered adapter that supports the mob strikes, and failing that the nearest visible enemy
 * within a small radius of the point becomes the mob's target. That choice is stored in the mob's
 * persistent data as a target id, point and expiry tick. commandTarget and authorizesDamage read
 * it back to confirm the same enemy is still near the same point, and a per-mob ready tick spaces
 * attempts by the attack-speed cooldown.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.garmera.hywrecruitmentmanager.combat.ArrowVolley;
import com.garmera.hywrecruitmentmanager.combat.AttackSpeed;
import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedCombatCompat;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Attacks at a commanded point: registered adapters go first, creepers ignite, otherwise the
 * nearest visible enemy near the point becomes a short-lived command target.
 */
public final class PointAttack {
    /**
     * Copy-on-write lets register run while tick is iterating; adapters are tried in registration
     * order and the first that supports a mob wins.
     */
    private static final List<Adapter> ADAPTERS = new CopyOnWriteArrayList<>();
    /**
     * Persistent-data keys: READY holds the earliest tick for the next attempt, PRIMED marks a
     * creeper ignited by this command, and the three COMMAND keys hold the chosen target, its
     * expiry tick and the point.
     */
    private static final String READY = "hyw_recruitment_manager:point_attack_ready";
    private static final String PRIMED = "hyw_recruitment_manager:point_creeper_primed";
    private static final String COMMAND_UNTIL = "hyw_recruitment_manager:point_native_attack_until";
    private static final String COMMAND_TARGET = "hyw_recruitment_manager:point_native_attack_target";
    private static final String COMMAND_POINT = "hyw_recruitment_manager:point_native_attack_position";

    private PointAttack() {
    }

    public static void register(Adapter adapter) {
        ADAPTERS.add(Objects.requireNonNull(adapter));
    }

    public static boolean enabled(Mob mob) {
        return NativeTemplateSettings.skills(mob).pointAttack();
    }

    public static boolean supports(Mob mob) {
        // Volley-capable mobs count as supporting a point even when the template's point-attack
        // skill is off.
        return ArrowVolley.supportsPoint(mob) || enabled(mob);
    }

    // Modded mobs and vanilla native ranged attackers keep their own AI unless overridden.
    public static boolean usesNativeAi(Mob mob) {
        // Native AI is kept only with no override and no volley support, and then for any mob
        // whose class lies outside the vanilla package, or a vanilla one that uses its own ranged
        // attack.
        return !NativeTemplateSettings.aiOverride(mob)
                && !ArrowVolley.supportsPoint(mob)
                && (!mob.getClass().getName().startsWith("net.minecraft.")
                || CombatReach.usesNativeRangedAttack(mob));
    }

    public static boolean reached(Mob mob, Vec3 point) {
        if (!valid(point)) {
            return false;
        }
        // Volley units defer to their own firing check; others must be within max(0.75, half width
        // + 0.5) blocks, compared squared, so a 0.6-wide mob gets 0.8 (0.64 squared) and a
        // 0.2-wide one falls back to 0.75.
        return ArrowVolley.supportsPoint(mob)
                ? ArrowVolley.canFirePoint(mob, point)
                : mob.m_20182_().m_82557_(point) <= Math.pow(Math.max(0.75,
                mob.m_20205_() / 2.0F + 0.5), 2.0);
    }

    private static boolean valid(Vec3 point) {
        // Rejects null and any NaN or infinite coordinate, so the distance checks only ever see
        // finite points.
        return point != null
                && Double.isFinite(point.f_82479_)
                && Double.isFinite(point.f_82480_)
                && Double.isFinite(point.f_82481_);
    }

    public static LivingEntity commandTarget(Mob mob) {
        if (!(mob.m_9236_() instanceof ServerLevel) || !enabled(mob) || !mob.m_6084_()
                || mob.m_213877_()) {
            return null;
        }
        CompoundTag data = mob.getPersistentData();
        // A command is live only while a target id exists and game time has not passed the stored
        // expiry, which is inclusive; a missing expiry reads as 0, so such a command counts as
        // expired.
        if (!data.m_128403_(COMMAND_TARGET)
                || mob.m_9236_().m_46467_() > data.m_128454_(COMMAND_UNTIL)) {
            return null;
        }
        // The point is rebuilt from the stored compound, and the mob must still be at it, so
        // walking away ends the command.
        CompoundTag point = data.m_128469_(COMMAND_POINT);
        Vec3 position = new Vec3(point.m_128459_("x"), point.m_128459_("y"),
                point.m_128459_("z"));
        if (!valid(position) || !reached(mob, position)) {
            return null;
        }
        // The id is resolved on the server level, and the entity must still be a living enemy
        // within 4 blocks (16 squared) of the point.
        Entity candidate = ((ServerLevel) mob.m_9236_()).m_8791_(data.m_128342_(COMMAND_TARGET));
        if (!(candidate instanceof LivingEntity living) || !AbilitySafety.enemy(mob, living)
                || living.m_20182_().m_82557_(position) > 16.0) {
            return null;
        }
        return living;
    }

    public static boolean authorizesDamage(Mob mob, DamageSource damage) {
        if (!(mob.m_9236_() instanceof ServerLevel level) || !enabled(mob)) {
            return false;
        }
        CompoundTag data = mob.getPersistentData();
        // Explosion damage from a creeper primed by tick is allowed when the mob is the cause or
        // the direct source, or when the source names no entity at all.
        if (mob instanceof Creeper && data.m_128471_(PRIMED)
                && damage.m_269533_(DamageTypeTags.f_268415_)) {
            return damage.m_7639_() == mob
                    || damage.m_7640_() == mob
                    || (damage.m_7639_() == null && damage.m_7640_() == null);
        }
        // Any other damage must come from this mob under an unexpired command, and the current
        // target (the unit target for combat units, the plain target otherwise) must match the
        // stored id and still be an enemy within 4 blocks of the stored point.
        if (damage.m_7639_() != mob || !data.m_128403_(COMMAND_TARGET)
                || level.m_46467_() > data.m_128454_(COMMAND_UNTIL)) {
            return false;
        }
        CompoundTag point = data.m_128469_(COMMAND_POINT);
        Vec3 position = new Vec3(point.m_128459_("x"), point.m_128459_("y"),
                point.m_128459_("z"));
        LivingEntity target = mob instanceof BaseCombatEntity unit
                ? unit.getHywTarget() : mob.m_5448_();
        return valid(position)
                && reached(mob, position)
                && target != null
                && target.m_20148_().equals(data.m_128342_(COMMAND_TARGET))
                && AbilitySafety.enemy(mob, target)
                && target.m_20182_().m_82557_(position) <= 16.0;
    }

    public static void tick(Mob mob, Vec3 point, long now) {
        // Does nothing unless on the server with the skill on, and the mob is alive, not removed,
        // has AI, and stands at a finite point in a loaded chunk inside the world border.
        if (!(mob.m_9236_() instanceof ServerLevel level) || !enabled(mob) || !valid(point)
                || !reached(mob, point) || !mob.m_6084_() || mob.m_213877_()
                || mob.m_21525_() || !level.m_46805_(BlockPos.m_274446_(point))
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(point))) {
            return;
        }
        // Stops navigation so the mob holds at the point while attacking.
        mob.m_21573_().m_26573_();
        // Creepers skip the cooldown: every qualifying tick sets PRIMED and ignites.
        if (mob instanceof Creeper creeper) {
            mob.getPersistentData().m_128379_(PRIMED, true);
            creeper.m_32312_();
            return;
        }
        // READY reads as 0 when absent, so the first attempt is never delayed.
        if (now < mob.getPersistentData().m_128454_(READY)) {
            return;
        }
        // The cooldown is at least one tick, even if the attack-speed scaling of 20 yields zero or
        // less.
        int cooldown = Math.max(1, AttackSpeed.cooldown(mob, 20));
        // A supporting adapter consumes the whole tick. A runtime or linkage error also ends the
        // tick with the cooldown set, so later adapters and the default search are skipped rather
        // than retried on every tick.
        for (Adapter adapter : ADAPTERS) {
            try {
                if (adapter.supports(mob)) {
                    NormalAttackPolicy.ability(() -> {
                        adapter.attack(mob, point);
                        return true;
                    });
                    mob.getPersistentData().m_128356_(READY, now + cooldown);
                    return;
                }
            } catch (RuntimeException | LinkageError ignored) {
                mob.getPersistentData().m_128356_(READY, now + cooldown);
                return;
            }
        }
        // The search radius is half the width plus one, clamped to 1 to 4 blocks: a 0.6-wide mob
        // gets 1.3 and a 10-wide one gets 4.
        double radius = Math.max(1.0F, Math.min(4.0F, mob.m_20205_() / 2.0F + 1.0F));
        // Candidates come from a box around the point and are filtered to enemies inside the
        // radius sphere that the mob can see; the one closest to the point wins.
        LivingEntity enemy = level.m_6443_(LivingEntity.class,
                        new AABB(point, point).m_82400_(radius),
                        target -> AbilitySafety.enemy(mob, target)
                                && target.m_20182_().m_82557_(point) <= radius * radius
                                && mob.m_21574_().m_148306_(target))
                .stream()
                .min(Comparator.comparingDouble(target -> target.m_20182_().m_82557_(point)))
                .orElse(null);
        // The cooldown is set before the outcome is known, so an empty search is rate-limited too.
        mob.getPersistentData().m_128356_(READY, now + cooldown);
        // Finding no enemy clears any earlier command, so commandTarget and authorizesDamage stop
        // honouring it.
        if (enemy == null) {
            mob.getPersistentData().m_128473_(COMMAND_TARGET);
            mob.getPersistentData().m_128473_(COMMAND_UNTIL);
            mob.getPersistentData().m_128473_(COMMAND_POINT);
            return;
        }
        // Both the vanilla target and, for combat units, the unit's own target are set.
        mob.m_6710_(enemy);
        if (mob instanceof BaseCombatEntity nativeUnit) {
            nativeUnit.setHywTarget(enemy);
        }
        // Storing the point, target id and an expiry 40 ticks ahead keeps the command valid after
        // this tick, and each successful search refreshes it.
        CompoundTag pointData = new CompoundTag();
        pointData.m_128347_("x", point.f_82479_);
        pointData.m_128347_("y", point.f_82480_);
        pointData.m_128347_("z", point.f_82481_);
        mob.getPersistentData().m_128365_(COMMAND_POINT, pointData);
        mob.getPersistentData().m_128362_(COMMAND_TARGET, enemy.m_20148_());
        mob.getPersistentData().m_128356_(COMMAND_UNTIL, now + 40L);
        // A direct strike happens only for mobs not left to native AI, with an attack-damage
        // attribute, no skill blocking normal attacks, and the enemy within melee reach. A compat
        // handler gets the first try; otherwise the mob swings its main hand and the vanilla hurt
        // result is returned.
        if (!usesNativeAi(mob) && mob.m_21051_(Attributes.f_22281_) != null
                && !SkillRuntime.blocksNormalAttack(mob)
                && !(mob.m_20280_(enemy) > CombatReach.meleeDistanceSqr(mob, enemy))) {
            NormalAttackPolicy.ability(() -> {
                if (!ManagedCombatCompat.attack(mob, enemy)) {
                    mob.m_6674_(InteractionHand.MAIN_HAND);
                    return mob.m_7327_(enemy);
                }
                return true;
            });
        }
    }

    /**
     * Lets other modules supply their own point attack; attack runs inside the ability policy, and
     * tick applies the cooldown afterwards.
     */
    public interface Adapter {
        boolean supports(Mob mob);

        void attack(Mob mob, Vec3 point);
    }
}
