// Stand-in for the Hundred Years War mod's CombatTargetingHelper (not the real class): targeting rules shared by HYW units.
package ydmsama.hundred_years_war.main.utils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import ydmsama.hundred_years_war.main.config.ServerModConfig;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;

public final class CombatTargetingHelper {
    private CombatTargetingHelper() {
    }

    /** Ownerless units friendly to monsters pick targets by the hostile lists. */
    public static boolean shouldUseHostileTargetLists(BaseCombatEntity unit) {
        return ServerRelationHelper.getRelationIdentity(unit).isKnownNullOwner()
                && ServerModConfig.INSTANCE.isNullOwnerUnitsFriendlyToEnemy();
    }

    public static boolean isBlacklistedTarget(BaseCombatEntity attacker, LivingEntity target) {
        return TargetListManager.isInTargetBlacklist(target, shouldUseHostileTargetLists(attacker));
    }

    /** Flags and mounts carrying a living rider are not fought on their own (the rider is). */
    public static boolean shouldIgnoreAsIndependentCombatTarget(LivingEntity entity) {
        if (entity == null || entity instanceof RecruitmentFlagEntity) {
            return true;
        }
        Entity rider = entity.m_146895_();
        return rider instanceof LivingEntity && rider != entity;
    }
}
