/*
 * Decides whether a mob has a humanoid body, which forcesMelee in BetterCombatPresets requires.
 * Classes tied to GeckoLib are rejected first through a per-class cached check. After that, a mob
 * qualifies if it is one of several vanilla humanoid types, a native unit with a humanoid skin
 * layout, or a mob recorded through renderedHumanoid. RENDERED holds its mobs weakly, and forget
 * removes one explicitly.
 */
package com.garmera.hywrecruitmentmanager.combat.compat;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.skin.EntitySkinCatalog;

public final class HumanoidCombatSupport {
    private static final Set<Mob> RENDERED =
            Collections.newSetFromMap(new WeakHashMap<>());
    // True for classes that are, implement or extend GeckoLib animatables
    private static final ClassValue<Boolean> GECKO = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            if (type.getName().startsWith("software.bernie.geckolib.")) {
                return true;
            }
            for (var contract : type.getInterfaces()) {
                if (contract.getName().equals("software.bernie.geckolib.animatable.GeoEntity")
                        || contract.getName().equals("software.bernie.geckolib.animatable.GeoAnimatable")
                        || get(contract)) {
                    return true;
                }
            }
            return type.getSuperclass() != null && get(type.getSuperclass());
        }
    };

    private HumanoidCombatSupport() {
    }

    public static boolean eligible(Mob mob) {
        // This runs first, so a GeckoLib-animated Zombie subclass is still rejected.
        if (GECKO.get(mob.getClass())) {
            return false;
        }
        // Because && binds tighter than ||, the skin layout check applies only to BaseCombatEntity
        // units.
        return mob instanceof Zombie
                || mob instanceof AbstractSkeleton
                || mob instanceof AbstractIllager
                || mob instanceof AbstractPiglin
                || mob instanceof Giant
                || mob instanceof BaseCombatEntity nativeUnit
                && EntitySkinCatalog.usesHumanoidSkinLayout(nativeUnit)
                || RENDERED.contains(mob);
    }

    /**
     * Records a mob so that eligible accepts it later even if its type is not in the fixed list.
     */
    public static void renderedHumanoid(Mob mob) {
        if (!GECKO.get(mob.getClass())) {
            RENDERED.add(mob);
        }
    }

    public static boolean gecko(Mob mob) {
        return GECKO.get(mob.getClass());
    }

    public static void forget(Mob mob) {
        RENDERED.remove(mob);
    }
}
