/*
 * Decides when the hundred_years_war target blacklist applies. Managed mobs whose behavior
 * extensions turn off useHywTargetBlacklist are exempt, and bypassPair extends that exemption to
 * either entity or anything riding it. blocked otherwise asks TargetListManager, choosing the
 * hostile or friendly list for the attacker.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import ydmsama.hundred_years_war.main.config.ServerModConfig;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.CombatTargetingHelper;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;
import ydmsama.hundred_years_war.main.utils.TargetListManager;

public final class HywTargetBlacklist {
    private HywTargetBlacklist() {}

    public static boolean ignores(Entity entity) {
        return entity instanceof Mob mob && NativeTemplateSettings.managed(mob)
                && !NativeTemplateSettings.behavior(mob).extensions().useHywTargetBlacklist();
    }

    private static boolean ignoresTree(Entity entity) {
        if (entity == null) return false;
        if (ignores(entity)) return true;
        // Recurses through passengers, so a pair is bypassed if a rider at any depth is exempt.
        for (Entity passenger : entity.m_20197_()) if (ignoresTree(passenger)) return true;
        return false;
    }

    public static boolean bypassPair(Entity first, Entity second) {
        return ignoresTree(first) || ignoresTree(second);
    }

    public static boolean blocked(Mob attacker, LivingEntity target) {
        if (ignores(attacker)) return false;
        // Native units choose the list through CombatTargetingHelper; other attackers use the
        // hostile list only when their relation identity is a known null owner and the server
        // config makes such units friendly to enemies.
        boolean hostile = attacker instanceof BaseCombatEntity nativeUnit
                ? CombatTargetingHelper.shouldUseHostileTargetLists(nativeUnit)
                : ServerRelationHelper.getRelationIdentity(attacker).isKnownNullOwner()
                        && ServerModConfig.INSTANCE.isNullOwnerUnitsFriendlyToEnemy();
        return TargetListManager.isInTargetBlacklist(target, hostile);
    }
}
