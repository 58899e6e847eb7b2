/*
 * Decides whether a ridden entity's native attack is blocked. Non-entities and entities for which
 * m_20160_ is false are never blocked. A ridden entity is blocked unless it is a live, not-removed
 * army carrier whose template allows mount attacks and whose normal-attack policy is enabled.
 * unoccupiedForAttack is true for a passenger-free entity or for one that blocksNativeAttack lets
 * through.
 */
package com.garmera.hywrecruitmentmanager.mounts;

import com.garmera.hywrecruitmentmanager.abilities.NormalAttackPolicy;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class NativeCarrierCombat {
    private NativeCarrierCombat() {}

    public static boolean unoccupiedForAttack(Object actor) {
        return actor instanceof Entity entity
                && (entity.m_20197_().isEmpty() || !blocksNativeAttack(actor));
    }

    public static boolean blocksNativeAttack(Object actor) {
        if (!(actor instanceof Entity mount) || !mount.m_20160_()) return false;
        if (actor instanceof Mob carrier && carrier.m_6084_() && !carrier.m_213877_()
                && MountService.isArmyCarrier(carrier)
                && NativeTemplateSettings.behavior(carrier).mountAttacks()
                && NormalAttackPolicy.enabled(carrier)) {
            // The CombatService target must be the very object that m_5448_ returns. A null
            // target, a mismatch, a dead target or a target in another level all keep the attack
            // blocked.
            var target = CombatService.currentTarget(carrier);
            // A carrier may still attack its own live target in the same level while ridden.
            return target == null || target != carrier.m_5448_()
                    || !target.m_6084_() || target.m_9236_() != carrier.m_9236_();
        }
        // A ridden entity that is not a qualifying carrier is always blocked.
        return true;
    }
}
