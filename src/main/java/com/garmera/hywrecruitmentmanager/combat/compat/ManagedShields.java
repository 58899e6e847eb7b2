/*
 * Raises and lowers off-hand shields for managed humanoid mobs on the server and applies the
 * template's shield effects. These are movement slowdown, a chance-based partial block of combat
 * damage, durability wear, block sounds, and temporary disabling by shield-breaking weapons.
 * Per-mob state lives in four synchronized weak maps keyed by the mob. DISABLED holds the game
 * time a disable ends, BLOCKED_AT the tick of the last partial block, USING marks shields this
 * class raised, and RESTORED marks mobs whose stored mode has been reapplied. ManagedCombatCompat
 * calls tick every server tick, and close clears all state and the slowdown modifier.
 */
package com.garmera.hywrecruitmentmanager.combat.compat;

import com.garmera.hywrecruitmentmanager.combat.features.CombatFeaturesRuntime;
import com.garmera.hywrecruitmentmanager.editor.data.BehaviorExtensions;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.UseShield;
import ydmsama.hundred_years_war.main.entity.utils.ShieldUseMode;
import ydmsama.hundred_years_war.main.registry.HywAttributes;
import ydmsama.hundred_years_war.main.utils.EpicFightIntegration;
import ydmsama.hundred_years_war.main.utils.HywDamageModifierHelper;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class ManagedShields {
    /**
     * Key in persistent data that holds the shield mode id for mobs that are not native units.
     */
    public static final String MODE_KEY = "HyrmShieldUseMode";
    /**
     * This fixed UUID lets updateSlowdown find, compare and remove its own movement-speed
     * modifier.
     */
    private static final UUID SLOWDOWN = UUID.fromString(
        "463af3ea-57bf-461b-964b-7466b4c8a8df");
    /**
     * Weak keys let entries for unloaded mobs be collected even if close is never reached.
     */
    private static final Map<Mob, Long> DISABLED = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Mob, Long> BLOCKED_AT = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Mob, Boolean> USING = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Mob, Boolean> RESTORED = Collections.synchronizedMap(new WeakHashMap<>());

    private ManagedShields() {
    }

    public static boolean shield(final ItemStack stack) {
        // Any non-empty stack whose item can perform the shield-block action counts, not only the
        // vanilla shield.
        return !stack.m_41619_() && stack.canPerformAction(ToolActions.SHIELD_BLOCK);
    }

    /**
     * Unlike managed, this does not exclude native units that run their own shield AI.
     */
    public static boolean supports(final Mob mob) {
        return NativeTemplateSettings.managed(mob)
            && HumanoidCombatSupport.eligible(mob)
            && NativeTemplateSettings.behavior(mob).extensions().useShield()
            && shield(mob.m_21206_());
    }

    /**
     * Native units implementing UseShield are left to their own shield logic unless the template
     * overrides their AI. Every other eligible mob on a managed template is driven here.
     */
    public static boolean managed(final Mob mob) {
        return NativeTemplateSettings.managed(mob)
            && HumanoidCombatSupport.eligible(mob)
            && (!(mob instanceof BaseCombatEntity) || !(mob instanceof UseShield)
                || NativeTemplateSettings.aiOverride(mob));
    }

    /**
     * Native units keep their own mode. On the client, other mobs read ManagedShieldModeData. On
     * the server they read the persistent int, where a missing key reads 0 before going through
     * ShieldUseMode.fromId.
     */
    public static ShieldUseMode mode(final Mob mob) {
        if (mob instanceof BaseCombatEntity nativeUnit) {
            return nativeUnit.getShieldUseMode();
        }
        if (mob.m_9236_().f_46443_) {
            return ShieldUseMode.fromId(((ManagedShieldModeData) mob).hyrm$getShieldMode());
        }
        return ShieldUseMode.fromId(mob.getPersistentData().m_128451_(MODE_KEY));
    }

    public static void setMode(final Mob mob, final ShieldUseMode value) {
        // A null mode is stored as AUTO.
        final ShieldUseMode shieldMode = value == null ? ShieldUseMode.AUTO : value;
        if (mob instanceof BaseCombatEntity nativeUnit) {
            nativeUnit.setShieldUseMode(shieldMode);
        } else {
            // Non-native mobs store the id both in persistent data and in the field that mode
            // reads on the client.
            mob.getPersistentData().m_128405_(MODE_KEY, shieldMode.getId());
            ((ManagedShieldModeData) mob).hyrm$setShieldMode(shieldMode.getId());
        }
        // Marking the mob restored stops tick from applying the stored mode again. The steps then
        // run in order: a DISABLED mode lowers the shield, the server re-evaluates at once, a
        // raised shield closes any Better Combat swing, and the slowdown is refreshed.
        RESTORED.put(mob, true);
        if (shieldMode == ShieldUseMode.DISABLED) {
            stop(mob);
        }
        if (!mob.m_9236_().f_46443_ && managed(mob)) {
            tick(mob, mob.m_5448_());
        }
        if (raised(mob)) {
            ManagedBetterCombat.close(mob);
        }
        updateSlowdown(mob);
    }

    public static boolean raised(final Mob mob) {
        return supports(mob)
            && mob.m_6117_()
            && mob.m_7655_() == InteractionHand.OFF_HAND
            && shield(mob.m_21211_());
    }

    public static boolean fullKnockbackResistance(final Mob mob) {
        return raised(mob)
            && mob.m_21254_()
            && NativeTemplateSettings.behavior(mob).extensions().shieldKnockbackResistance();
    }

    public static void tick(final Mob mob, final LivingEntity target) {
        // The stored mode is applied on the first server tick after a mob is seen or closed.
        // setMode calls tick again with RESTORED already set, so this branch does not loop.
        if (!mob.m_9236_().f_46443_ && !RESTORED.containsKey(mob)) {
            setMode(mob, mode(mob));
        }
        if (!managed(mob)) {
            // Eligible mobs on a managed template that are not driven here, such as native
            // UseShield units, keep only the slowdown update. All other mobs lose their state.
            if (NativeTemplateSettings.managed(mob) && HumanoidCombatSupport.eligible(mob)) {
                updateSlowdown(mob);
            } else {
                close(mob);
            }
            return;
        }
        final boolean allowed =
            NativeTemplateSettings.behavior(mob).extensions().useShield();
        final boolean own = USING.containsKey(mob);
        final ShieldUseMode mode = mode(mob);
        final boolean activeTarget =
            target != null && target.m_6084_() && !target.m_213877_();
        // AUTO raises the shield against a live target in two cases. One is when Better Combat is
        // not in use (not loaded, or off for this template) and Epic Fight is not active. The
        // other is when health drops below half, regardless of either mod; for example, 9 of 20
        // qualifies.
        final boolean auto = activeTarget && ((!BetterCombatApi.loaded()
                || !NativeTemplateSettings.behavior(mob).extensions().betterCombat())
                && !EpicFightIntegration.isActivated()
                || mob.m_21223_() < mob.m_21233_() * 0.5f);
        // Shield use is wanted only when five conditions hold: the template allows it, an off-hand
        // shield is held, the mode calls for it, the main hand holds no projectile weapon, and the
        // game time has reached any disable deadline (0 when there is none).
        final boolean should = allowed && shield(mob.m_21206_())
                && (mode == ShieldUseMode.ENABLED
                    || mode == ShieldUseMode.AUTO && auto)
                && !(mob.m_21205_().m_41720_() instanceof ProjectileWeaponItem)
                && mob.m_9236_().m_46467_()
                    >= DISABLED.getOrDefault(mob, 0L).longValue();
        if (!should) {
            // This lowers a shield this class raised, or any raised off-hand shield once the
            // template forbids shields.
            if (own || !allowed && mob.m_6117_()
                    && mob.m_7655_() == InteractionHand.OFF_HAND
                    && shield(mob.m_21211_())) {
                stop(mob);
            }
            updateSlowdown(mob);
            return;
        }
        // The off hand is started only when the mob is using nothing else, and USING records that
        // this class raised it.
        if (!mob.m_6117_()) {
            mob.m_6672_(InteractionHand.OFF_HAND);
            USING.put(mob, true);
        }
        // A raised shield ends any Better Combat attack in progress.
        if (raised(mob)) {
            ManagedBetterCombat.close(mob);
        }
        updateSlowdown(mob);
    }

    public static void beforeAttack(final Mob mob) {
    }

    /**
     * Returns true whenever a managed mob is blocking with a shield in use. The shield is damaged
     * only by hits of 3 or more, by 1 plus the floored damage; for example, 4.7 damage costs 5
     * durability. If it breaks, the break event is broadcast for the hand in use.
     */
    public static boolean wear(final Mob mob, final float damage) {
        if (managed(mob) && mob.m_21254_() && shield(mob.m_21211_())) {
            if (damage >= 3f) {
                final InteractionHand hand = mob.m_7655_();
                mob.m_21211_().m_41622_(
                    1 + Mth.m_14143_(damage), mob, actor -> actor.m_21190_(hand));
            }
            return true;
        }
        return false;
    }

    public static void blockSound(final Mob mob) {
        // Native units implementing UseShield are skipped. The pitch varies randomly from 0.8 to
        // 1.2.
        if (managed(mob) && (!(mob instanceof BaseCombatEntity)
                || !(mob instanceof UseShield))
                && raised(mob)) {
            mob.m_5496_(SoundEvents.f_12346_, 1f,
                0.8f + mob.m_217043_().m_188501_() * 0.4f);
        }
    }

    /**
     * Lowest priority makes this run after other handlers. The sound plays only on the server and
     * only when some damage was blocked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void blocked(final ShieldBlockEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && event.getBlockedDamage() > 0f
                && event.getEntity() instanceof Mob mob) {
            blockSound(mob);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void partialDefense(final LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_
                || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // The entry is cleared on every server hurt, so a block tick from an earlier hit cannot
        // silence this hit's hurt sound.
        BLOCKED_AT.remove(mob);
        // Native units, lowered shields and damage of zero or less are left to normal handling.
        if (mob instanceof BaseCombatEntity || !raised(mob) || event.getAmount() <= 0f) {
            return;
        }
        // Damage carrying the excluded damage-type tag, or not classed as combat damage by the
        // helper, is never partially blocked.
        if (event.getSource().m_269533_(DamageTypeTags.f_276146_)
                || !HywDamageModifierHelper.isCombatDamageSource(event.getSource())) {
            return;
        }

        // The swing duration starts at 6 ticks. It is shortened by 1 plus the dig-speed
        // amplification, or else lengthened by twice (1 plus the amplifier) of the checked effect;
        // for example, amplifier 1 gives 10 ticks.
        int swingDuration = 6;
        if (MobEffectUtil.m_19584_(mob)) {
            swingDuration -= 1 + MobEffectUtil.m_19586_(mob);
        } else if (mob.m_21023_(MobEffects.f_19599_)) {
            swingDuration += (1 + mob.m_21124_(MobEffects.f_19599_)
                .m_19564_()) * 2;
        }
        // There is no block during the first half of the mob's own arm swing (at least 1 tick) or
        // during a Better Combat swing. With a 6-tick duration, swing ticks 0 to 2 are excluded.
        if (mob.f_20911_ && mob.f_20913_ < Math.max(1, swingDuration / 2)
                || ManagedBetterCombat.swinging(mob)) {
            return;
        }

        // The block chance is BLOCK_CHANCE plus 0.5, clamped to 0 through 1. For example, an
        // attribute of 0.2 gives a 70% chance.
        final double chance = Mth.m_14008_(
            mob.m_21133_(HywAttributes.BLOCK_CHANCE.get()) + 0.5, 0d, 1d);
        if (mob.m_217043_().m_188500_() >= chance) {
            return;
        }

        final float incoming = event.getAmount();
        // The reduction is clamped to 0 through 1 and damage is scaled by 1 minus it. For example,
        // 10 damage with 0.4 reduction becomes 6.
        final double reduction = Mth.m_14008_(
            mob.m_21133_(HywAttributes.BLOCK_DAMAGE_REDUCTION.get()), 0D, 1D);
        event.setAmount((float) (incoming * (1D - reduction)));
        // Records the block tick and wears the shield by the original amount. A living source
        // entity may then disable the shield, and the amount removed (4 in the example above) is
        // reported to combat features.
        BLOCKED_AT.put(mob, mob.m_9236_().m_46467_());
        blockSound(mob);
        wear(mob, incoming);
        if (event.getSource().m_7640_() instanceof LivingEntity attacker) {
            blockedBy(mob, attacker);
        }
        CombatFeaturesRuntime.shieldBlocked(
            mob, event.getSource(), incoming - event.getAmount());
    }

    /**
     * True only within the same game tick as the last partial block. A missing entry compares as
     * Long.MIN_VALUE and so yields false.
     */
    public static boolean suppressHurtSound(final Mob mob) {
        return BLOCKED_AT.getOrDefault(mob, Long.MIN_VALUE).longValue()
            == mob.m_9236_().m_46467_();
    }

    public static void blockedBy(final Mob mob, final LivingEntity attacker) {
        if (!managed(mob) || !mob.m_21254_() || !shield(mob.m_21211_())) {
            return;
        }
        // If the attacker's main-hand item can disable this shield, the shield is lowered and held
        // off for 100 game ticks, which tick enforces through DISABLED. An entity event is
        // broadcast and the slowdown is refreshed.
        if (attacker.m_21205_().m_41720_().canDisableShield(
                attacker.m_21205_(), mob.m_21211_(), mob, attacker)) {
            DISABLED.put(mob, mob.m_9236_().m_46467_() + 100L);
            mob.m_5810_();
            USING.remove(mob);
            mob.m_9236_().m_7605_(mob, (byte) 30);
            updateSlowdown(mob);
        }
    }

    /**
     * Runs on the server only. While the shield is raised, the policy enables slowdown and the mob
     * is not a passenger, the modifier is shieldSpeedMultiplier minus 1 as MULTIPLY_TOTAL; for
     * example, 0.6 gives -0.4, so speed is multiplied by 0.6. In every other case the target
     * amount is 0, which removes it.
     */
    private static void updateSlowdown(final Mob mob) {
        if (mob.m_9236_().f_46443_) {
            return;
        }
        final AttributeInstance attribute = mob.m_21051_(Attributes.f_22279_);
        if (attribute == null) {
            return;
        }
        final BehaviorExtensions policy =
            NativeTemplateSettings.behavior(mob).extensions();
        final double amount = raised(mob)
                && policy.shieldSlowdown()
                && !mob.m_20159_()
            ? policy.shieldSpeedMultiplier() - 1d
            : 0d;
        final AttributeModifier current = attribute.m_22111_(SLOWDOWN);
        // An existing modifier within 1e-9 of the target is kept. Otherwise the old one is removed
        // first, because a modifier with the same UUID cannot be added twice.
        if (current != null
                && Math.abs(current.m_22218_() - amount) < 1.0E-9D) {
            return;
        }
        if (current != null) {
            attribute.m_22120_(SLOWDOWN);
        }
        if (amount != 0d) {
            attribute.m_22118_(new AttributeModifier(SLOWDOWN,
                "Managed shield speed", amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    public static void close(final Mob mob) {
        if (USING.containsKey(mob)) {
            stop(mob);
        }
        DISABLED.remove(mob);
        RESTORED.remove(mob);
        BLOCKED_AT.remove(mob);
        // The slowdown modifier is removed directly here, whatever the template settings are.
        final AttributeInstance attribute = mob.m_21051_(Attributes.f_22279_);
        if (attribute != null) {
            attribute.m_22120_(SLOWDOWN);
        }
    }

    private static void stop(final Mob mob) {
        // Item use is stopped only when the mob is holding up an off-hand shield, so other item
        // use is left alone.
        if (mob.m_6117_() && mob.m_7655_() == InteractionHand.OFF_HAND
                && shield(mob.m_21211_())) {
            mob.m_5810_();
        }
        USING.remove(mob);
        updateSlowdown(mob);
    }
}
