/*
 * Answers the yes/no questions an ability asks before it fires: whether a target is a friend or a
 * valid enemy, whether the wielder may act offensively right now, and whether a shot at a target
 * would pass clear. clearShot reuses friendly to decide which bystanders block the path, so
 * changing the alliance checks also changes who can be shot past.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.ManagedDiplomacy;
import com.garmera.hywrecruitmentmanager.combat.OwnerRelations;
import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mounts.MountService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class AbilitySafety {
    private AbilitySafety() {
    }

    /**
     * Any one relation is enough. The alliance lookup may give null, which Boolean.TRUE.equals
     * treats as not allied.
     */
    public static boolean friendly(Mob wielder, LivingEntity target) {
        return wielder == target || OwnerRelations.scoreboardAllied(wielder, target)
            || ServerRelationHelper.isRelationProtected(wielder, target)
            || Boolean.TRUE.equals(ManagedDiplomacy.alliance(wielder, target));
    }

    /**
     * Because && binds tighter than ||, the explicit route needs both an explicit attack and
     * explicit damage permission, while the general combat rule alone is also enough.
     */
    public static boolean enemy(Mob wielder, LivingEntity target) {
        return target != null && (CombatRules.allowed(wielder, target)
            || CombatService.explicitlyAttacking(wielder, target) && CombatRules.explicitDamageAllowed(wielder, target));
    }

    /**
     * Every condition must hold: alive, not flagged as a feature decoy, AI on unless the mage
     * preview is active, not set to cease fire, not doing ordinary movement, and, when riding as a
     * stationary passenger, allowed to fight from that seat.
     */
    public static boolean offensive(Mob wielder) {
        return wielder.m_6084_() && !wielder.getPersistentData().m_128471_("hyw_recruitment_manager:feature_decoy")
            && (!wielder.m_21525_() || MagePreviewService.preview(wielder))
            && CombatService.stance(wielder) != CombatStance.CEASE_FIRE
            && !CombatService.ordinaryMovement(wielder)
            && (!MountService.stationaryPassenger(wielder) || MountService.passengerCanFight(wielder));
    }

    /**
     * Three checks run in order: the mob's own line-of-sight sensing, then a block raycast from
     * eye to the target's eye, then a scan for friendly bystanders.
     */
    public static boolean clearShot(Mob wielder, LivingEntity target) {
        if (!wielder.m_21574_().m_148306_(target)) {
            return false;
        }
        Vec3 eye = wielder.m_146892_();
        Vec3 center = target.m_146892_();
        if (wielder.m_9236_().m_45547_(new ClipContext(eye, center,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, wielder)).m_6662_() != HitResult.Type.MISS) {
            return false;
        }
        // The wielder's box is stretched along the eye-to-target vector and padded by 0.3 to find
        // nearby entities. A friendly one blocks only if its own box, padded the same way, is
        // crossed by that segment.
        AABB sweep = wielder.m_20191_().m_82369_(center.m_82546_(eye)).m_82400_(0.3D);
        for (LivingEntity blocker : wielder.m_9236_().m_45976_(LivingEntity.class, sweep)) {
            if (blocker != wielder && blocker != target && friendly(wielder, blocker)
                    && blocker.m_20191_().m_82400_(0.3D).m_82371_(eye, center).isPresent()) {
                return false;
            }
        }
        return true;
    }

}
