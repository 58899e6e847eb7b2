/*
 * Applies template potion rules by throwing splash potions that carry their rule, then
 * intercepting the impact to apply effects itself instead of the normal splash. throwAt aims a
 * water splash potion holding one custom effect, tags it with the rule as JSON and spawns it.
 * impact decodes that tag, scales intensity by distance over nearby living entities, and sends
 * each one through apply, which re-checks the role against friend or enemy status. The healing and
 * harming pair is swapped for recipients with inverted healing, so a heal rule still heals them.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.garmera.hywrecruitmentmanager.editor.data.AbilitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class SafePotionAbilities {
    /**
     * Persistent-data key holding the rule as JSON on thrown potions; impact handles only potions
     * that carry it.
     */
    public static final String RULE = "hyw_recruitment_manager:potion_rule";

    private SafePotionAbilities() {
    }

    public static boolean supportsRole(MobEffect effect, AbilitySpec.Role role) {
        if (effect == null || role == null) {
            return false;
        }
        // The healing/harming pair is allowed for enemy or heal roles because effect() picks the
        // right one per recipient; any other harmful effect is allowed only for enemy roles.
        if (effect == MobEffects.f_19601_ || effect == MobEffects.f_19602_) {
            return role.enemy() || role.heal();
        }
        return role.enemy() || effect.m_19483_() != MobEffectCategory.HARMFUL;
    }

    public static MobEffect effect(AbilitySpec.PotionRule rule, LivingEntity recipient) {
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation(rule.effectId()));
        if (effect != MobEffects.f_19601_ && effect != MobEffects.f_19602_) {
            return effect;
        }
        // A heal rule on an inverted-healing recipient returns the harming effect, and an enemy
        // rule on the same recipient returns the healing one.
        boolean healing = rule.role().heal();
        return healing != recipient.m_21222_()
                ? MobEffects.f_19601_ : MobEffects.f_19602_;
    }

    public static boolean needs(AbilitySpec.PotionRule rule, LivingEntity target) {
        MobEffect effect = effect(rule, target);
        if (!supportsRole(effect, rule.role()) || !target.m_5801_()) {
            return false;
        }
        // Heal roles act only below the threshold: at 14 of 20 health the target is at 70%, so a
        // 75% rule fires and a 70% rule does not.
        if (rule.role().heal()) {
            float percent = target.m_21223_() / target.m_21233_() * 100f;
            if (percent >= rule.healthPercent()) {
                return false;
            }
        }
        // Instant effects are always needed; lasting ones only when absent, below the rule's level
        // (stored as amplifier level - 1), or with 40 ticks or fewer left.
        MobEffectInstance current = target.m_21124_(effect);
        return effect.m_8093_() || current == null
                || current.m_19564_() < rule.level() - 1
                || current.m_19557_() <= 40;
    }

    public static boolean throwAt(Mob source, LivingEntity target, AbilitySpec.PotionRule rule) {
        if (!supportsRole(effect(rule, target), rule.role())) {
            return false;
        }
        // A self-target skips the throw and applies at full strength directly.
        if (source == target) {
            apply(source, target, rule, 1.0);
            LaunchEffects.emit(source, "potion:" + rule.key(), rule.launchEffects(), null);
            return true;
        }
        if (!AbilitySafety.clearShot(source, target)) {
            return false;
        }
        ThrownPotion potion = new ThrownPotion(source.m_9236_(), source);
        ItemStack stack = new ItemStack(Items.f_42736_);
        MobEffect effect = effect(rule, target);
        if (effect == null) {
            return false;
        }
        // A water base with one custom effect: the rule's level becomes amplifier level - 1, and
        // an infinite rule uses duration -1.
        PotionUtils.m_43549_(stack, Potions.f_43599_);
        PotionUtils.m_43552_(stack, List.of(new MobEffectInstance(effect,
                rule.infinite() ? -1 : AbilitySpec.secondsToTicks(rule.durationSeconds()),
                rule.level() - 1)));
        potion.m_37446_(stack);
        potion.getPersistentData().m_128359_(RULE, TemplateCodec.GSON.toJson(rule));
        potion.getPersistentData().m_128379_("hyw_recruitment_manager:independent_ability", true);
        Vec3 delta = target.m_20191_().m_82399_().m_82546_(potion.m_20182_());
        // Speed grows with the square root of horizontal distance, with a floor of 0.75; at 20
        // blocks it is sqrt(0.05 * 20) * 1.15 = 1.15. Aiming uses gravity 0.05 and drag 0.99, and
        // falls back to a straight line when no arc is found.
        double speed = Math.max(0.75, Math.sqrt(0.05 * Math.hypot(delta.f_82479_, delta.f_82481_)) * 1.15);
        Vec3 direction = ProjectileAim.direction(delta, speed, 0.05, 0.99)
                .orElseGet(delta::m_82541_);
        potion.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, (float) speed,
                (float) rule.inaccuracy());
        // Returns false when the level refuses the entity, which makes salvo stop.
        if (!source.m_9236_().m_7967_(potion)) {
            return false;
        }
        LaunchEffects.emit(source, "potion:" + rule.key(), rule.launchEffects(),
                SoundEvents.f_12553_);
        return true;
    }

    public static boolean salvo(Mob source, LivingEntity target, AbilitySpec.PotionRule rule) {
        if (source == target) {
            return throwAt(source, target, rule);
        }
        // Throws count potions and stops at the first failure, reporting whether at least one
        // left; a self-target applies once regardless of count.
        boolean fired = false;
        for (int i = 0; i < rule.count(); i++) {
            if (!throwAt(source, target, rule)) {
                break;
            }
            fired = true;
        }
        return fired;
    }

    public static boolean allowed(Mob source, LivingEntity target, AbilitySpec.PotionRule rule) {
        // Enemy roles need an enemy that is not a friend, self roles accept only the source, and
        // every other role needs a friend.
        boolean friend = AbilitySafety.friendly(source, target);
        if (rule.role().enemy()) {
            return !friend && AbilitySafety.enemy(source, target);
        }
        if (rule.role().self()) {
            return target == source;
        }
        return friend;
    }

    public static void apply(Mob source, LivingEntity target, AbilitySpec.PotionRule rule, double intensity) {
        if (!allowed(source, target, rule) || !target.m_5801_()
                || !Double.isFinite(intensity) || intensity <= 0.0) {
            return;
        }
        MobEffect effect = effect(rule, target);
        if (!supportsRole(effect, rule.role())) {
            return;
        }
        // Intensity above 1 is capped; lasting effects scale their duration by it with a floor of
        // one tick, so half intensity halves the duration.
        double strength = Math.min(1.0, intensity);
        if (effect.m_8093_()) {
            // Instant effects are applied through the ability policy, with the source as the
            // cause.
            NormalAttackPolicy.ability(() -> {
                effect.m_19461_(null, source, target, rule.level() - 1, strength);
                return true;
            });
        } else {
            int duration = rule.infinite() ? -1
                    : Math.max(1, (int) (AbilitySpec.secondsToTicks(rule.durationSeconds()) * strength));
            target.m_147207_(new MobEffectInstance(effect, duration, rule.level() - 1), source);
        }
    }

    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof ThrownPotion potion)
                || potion.m_9236_().f_46443_
                || !potion.getPersistentData().m_128441_(RULE)) {
            return;
        }
        // Cancelling suppresses the default impact; past this point the potion is discarded on
        // every path.
        event.setCanceled(true);
        AbilitySpec.PotionRule rule;
        try {
            rule = TemplateCodec.GSON.fromJson(potion.getPersistentData().m_128461_(RULE),
                    AbilitySpec.PotionRule.class);
        } catch (RuntimeException ignored) {
            potion.m_146870_();
            return;
        }
        // Effects apply only when the owner is a mob; otherwise only the level event and the
        // removal happen.
        if (rule != null && potion.m_19749_() instanceof Mob source) {
            for (LivingEntity target : potion.m_9236_().m_45976_(LivingEntity.class,
                    potion.m_20191_().m_82377_(4.0, 2.0, 4.0))) {
                // Inside 4 blocks (16 squared), intensity falls linearly from 1 at the centre to
                // 0.5 at 2 blocks, and a directly hit entity always gets 1.
                double distance = target.m_20280_(potion);
                if (distance >= 16.0) {
                    continue;
                }
                double intensity = event.getRayTraceResult() instanceof EntityHitResult hit
                        && hit.m_82443_() == target
                        ? 1.0 : 1.0 - Math.sqrt(distance) / 4.0;
                apply(source, target, rule, intensity);
            }
        }
        // Whether any effect is instant picks which level event id is played, with the potion
        // colour as its data.
        boolean instant = PotionUtils.m_43547_(potion.m_7846_()).stream()
                .anyMatch(effect -> effect.m_19544_().m_8093_());
        potion.m_9236_().m_46796_(instant ? 2007 : 2002, potion.m_20183_(),
                PotionUtils.m_43575_(potion.m_7846_()));
        potion.m_146870_();
    }
}
