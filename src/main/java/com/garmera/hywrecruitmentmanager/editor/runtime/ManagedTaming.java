/*
 * Decides whether a mob should count as tamed and which UUID owns it, then writes both onto a
 * tamable animal or a horse. apply builds a carrier flag and asks tamed for the state. It then
 * picks the author or the rider as owner and stores a non-author owner under RIDER_OWNER_KEY in
 * the mob's persistent data. Only after that does it set the native owner and tame state. For
 * tamable animals, a change of tame state is followed by reapplying edited attribute base values
 * and restoring the previous health fraction.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;

/** Applies the configured native tame state and owner to tamable animals and horses. */
public final class ManagedTaming {
    /** Holds the rider's UUID when the tame owner is someone other than the author. */
    public static final String RIDER_OWNER_KEY = "hyw_recruitment_manager:tame_rider_owner";

    private ManagedTaming() {
    }

    /**
     * True only for the two mob kinds that apply has a branch for; other mobs pass through apply
     * without any native change.
     */
    public static boolean supports(Mob mob) {
        return mob instanceof TamableAnimal || mob instanceof AbstractHorse;
    }

    /** Only the configured tame mode decides; the carrier flag is not consulted. */
    public static boolean tamed(Mob mob, boolean trainedCarrier) {
        var tameMode = NativeTemplateSettings.behavior(mob).tameMode();
        // DEFAULT keeps whatever native state the mob already has; any mode other than DEFAULT or
        // TAMED yields false.
        if (tameMode == EntityBehavior.TameMode.DEFAULT) return mob instanceof TamableAnimal animal
                ? animal.m_21824_() : mob instanceof AbstractHorse horse && horse.m_30614_();
        return tameMode == EntityBehavior.TameMode.TAMED;
    }

    public static void apply(Mob mob, UUID author, LivingEntity rider) {
        // The carrier flag is true when a rider is given, the trained_carrier marker is stored, or
        // the template marks the mob rideable; tamed ignores it.
        boolean carrier = rider != null
                || mob.getPersistentData().m_128471_("hyw_recruitment_manager:trained_carrier")
                || NativeTemplateSettings.rideable(mob);
        boolean tamed = tamed(mob, carrier);
        // An untamed mob always gets a null owner, which also clears the rider-owner key below.
        UUID owner = tamed ? author : null;
        // The owner switches to the rider's UUID only for a tamed mob with a rider whose template
        // sets the RIDER owner mode.
        if (tamed && rider != null
                && NativeTemplateSettings.behavior(mob).tameOwner() == EntityBehavior.TameOwner.RIDER) {
            owner = rider.m_20148_();
        }
        // The key is kept only while the owner differs from the author and is removed otherwise,
        // so a rider owner left from an earlier call does not survive untaming or a return to
        // author ownership.
        if (owner != null && !owner.equals(author)) {
            mob.getPersistentData().m_128362_(RIDER_OWNER_KEY, owner);
        } else {
            mob.getPersistentData().m_128473_(RIDER_OWNER_KEY);
        }
        if (mob instanceof TamableAnimal animal) {
            // Math.max(1, …) guards against a zero maximum; for example, 10 of 20 health gives
            // 0.5, later restored as 0.5 times the new maximum.
            float healthRatio = animal.m_21223_() / Math.max(1, animal.m_21233_());
            animal.m_21816_(owner);
            if (animal.m_21824_() != tamed) {
                animal.m_7105_(tamed);
                // Changing the tame state may reset attributes; reapply edited base values and keep the health fraction.
                for (var attribute : ForgeRegistries.ATTRIBUTES.getValues()) {
                    Double edited = NativeTemplateSettings.attribute(mob, attribute);
                    var instance = mob.m_21051_(attribute);
                    // Attributes with no edited value, or absent from this mob, are left as the
                    // tame change set them.
                    if (edited != null && instance != null) instance.m_22100_(edited);
                }
                animal.m_21153_(healthRatio * animal.m_21233_());
            }
            // Runs for every tamable animal, whether or not the tame state changed.
            animal.m_21839_(false);
        } else if (mob instanceof AbstractHorse horse) {
            // Horses that are BaseCombatSupport ignore the rider-owner choice: the author owns
            // them unless SummonAlignment.hostile reports them hostile, in which case the owner is
            // null.
            horse.m_30586_(mob instanceof BaseCombatSupport
                    ? (SummonAlignment.hostile(mob) ? null : author) : owner);
            horse.m_30651_(tamed);
        }
    }
}
