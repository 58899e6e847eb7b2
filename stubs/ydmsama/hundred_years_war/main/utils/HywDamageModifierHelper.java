// Stand-in for the Hundred Years War mod's HywDamageModifierHelper (not the real class): which damage counts as combat damage.
package ydmsama.hundred_years_war.main.utils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class HywDamageModifierHelper {
    private HywDamageModifierHelper() {
    }

    /** Damage dealt by a living attacker, directly or through its projectile. */
    public static boolean isCombatDamageSource(DamageSource source) {
        return source != null && source.m_7639_() instanceof LivingEntity;
    }
}
