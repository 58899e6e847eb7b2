// Stand-in for Minecraft's MobEffects (not the real class): the vanilla effects, registered under their ids.
package net.minecraft.world.effect;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public final class MobEffects {
    /**
     * Registered without attribute modifiers, so speed, slowness, haste, fatigue, strength and
     * weakness change no attributes, unlike Minecraft.
     */
    public static final MobEffect f_19596_ = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF));
    public static final MobEffect f_19597_ = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0));
    public static final MobEffect f_19598_ = register("haste", new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043));
    public static final MobEffect f_19599_ = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217));
    public static final MobEffect f_19600_ = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700));
    public static final MobEffect f_19601_ = register("instant_health", new InstantHealth(MobEffectCategory.BENEFICIAL, 0xF82423, true));
    public static final MobEffect f_19602_ = register("instant_damage", new InstantHealth(MobEffectCategory.HARMFUL, 0xA9656A, false));
    public static final MobEffect f_19612_ = register("hunger", new MobEffect(MobEffectCategory.HARMFUL, 0x587653));
    public static final MobEffect f_19613_ = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48));
    public static final MobEffect f_19617_ = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5));
    public static final MobEffect f_19619_ = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061));
    public static final MobEffect f_19592_ = register("conduit_power", new MobEffect(MobEffectCategory.BENEFICIAL, 0x1DC2D1));

    static {
        // Fields above are initialised first, so hunger is registered eighth and jump_boost
        // thirteenth, where Minecraft registers jump_boost eighth and hunger seventeenth.
        register("jump_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFDFF84));
        register("nausea", new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A));
        register("regeneration", new Periodic(MobEffectCategory.BENEFICIAL, 0xCD5CAB, 50, 1.0F, false));
        register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));
        register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900));
        register("water_breathing", new MobEffect(MobEffectCategory.BENEFICIAL, 0x98DAC0));
        register("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF6F6F6));
        register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23));
        register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66));
        register("poison", new Periodic(MobEffectCategory.HARMFUL, 0x87A363, 25, -1.0F, false));
        register("wither", new Periodic(MobEffectCategory.HARMFUL, 0x736156, 40, -1.0F, true));
        register("health_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF87D23));
        register("saturation", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF82423));
        register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 0xCEFFFF));
        register("luck", new MobEffect(MobEffectCategory.BENEFICIAL, 0x59C106));
        register("unluck", new MobEffect(MobEffectCategory.HARMFUL, 0xC0A44D));
        register("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9));
        register("dolphins_grace", new MobEffect(MobEffectCategory.BENEFICIAL, 0x88A3BE));
        register("bad_omen", new MobEffect(MobEffectCategory.NEUTRAL, 0x0B6138));
        register("hero_of_the_village", new MobEffect(MobEffectCategory.BENEFICIAL, 0x44FF44));
        register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 0x292721));
    }

    private MobEffects() {
    }

    private static MobEffect register(String name, MobEffect effect) {
        // Forge's effect registry is the game's: vanilla effects are named in it too.
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation(name), effect);
        return Registry.m_122961_(BuiltInRegistries.f_256974_, new ResourceLocation(name), effect);
    }

    // Instant health or damage, 4 (health) or 6 (damage) points doubled per level; undead take them the other way round.
    private static final class InstantHealth extends MobEffect {
        private final boolean heals;

        InstantHealth(MobEffectCategory category, int color, boolean heals) {
            super(category, color);
            this.heals = heals;
        }

        /**
         * m_6584_ is not overridden, so a held instant instance never fires; Minecraft's instant
         * effects act on any tick with a duration of at least 1.
         */
        @Override
        public boolean m_8093_() {
            return true;
        }

        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            m_19461_(null, null, entity, amplifier, 1.0);
        }

        @Override
        public void m_19461_(Entity source, Entity indirectSource, LivingEntity target, int amplifier, double health) {
            if (heals != target.m_21222_()) {
                target.m_5634_((float) Math.max(4 << amplifier, 0) * (float) health);
            } else {
                // Always plain magic, ignoring the source entities; Minecraft names them through
                // indirect magic when a source is given.
                target.m_6469_(target.m_269291_().m_269425_(), (float) (6 << amplifier) * (float) health);
            }
        }
    }

    // Heals (amount > 0) or hurts (amount < 0) one point every interval ticks, the interval halving per level;
    // only a lethal effect hurts below one health.
    private static final class Periodic extends MobEffect {
        private final int interval;
        private final float amount;
        private final boolean lethal;

        Periodic(MobEffectCategory category, int color, int interval, float amount, boolean lethal) {
            super(category, color);
            this.interval = interval;
            this.amount = amount;
            this.lethal = lethal;
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            int every = interval >> amplifier;
            return every <= 0 || duration % every == 0;
        }

        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            if (amount > 0) {
                if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(amount);
            } else if (lethal || entity.m_21223_() > 1.0F) {
                // Wither hurts with magic damage here; Minecraft uses the wither damage type.
                entity.m_6469_(entity.m_269291_().m_269425_(), -amount);
            }
        }
    }
}
