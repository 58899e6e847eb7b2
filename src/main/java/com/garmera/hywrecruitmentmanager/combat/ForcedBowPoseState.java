/*
 * Sets a bow-pose flag on mobs implementing BowPoseTargetState, and does nothing where the mob's
 * level has f_46443_ set. tick looks up a target only when the bow or trident pose mode is
 * WHEN_TARGETING, and publish sets the flag true only for a target that is another live, present
 * entity in the same level.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.editor.data.BehaviorExtensions;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class ForcedBowPoseState {
    private ForcedBowPoseState() {}

    public static void tick(Mob mob) {
        if (mob.m_9236_().f_46443_) return;
        LivingEntity target = null;
        if (NativeTemplateSettings.behavior(mob).extensions().bowPoseMode()
                == BehaviorExtensions.BowPoseMode.WHEN_TARGETING
                || NativeTemplateSettings.behavior(mob).extensions().tridentPoseMode()
                == BehaviorExtensions.BowPoseMode.WHEN_TARGETING) {
            target = CombatService.currentTarget(mob);
            // Falls back to the mob's own m_5448_ target when CombatService reports none.
            if (target == null) target = mob.m_5448_();
        }
        publish(mob, target);
    }

    public static void publish(Mob mob, LivingEntity target) {
        // publish checks the pose modes itself, so a caller passing a target while neither mode is
        // WHEN_TARGETING still clears the flag.
        if (mob.m_9236_().f_46443_ || !(mob instanceof BowPoseTargetState state)) return;
        state.hyrm$bowTarget((NativeTemplateSettings.behavior(mob).extensions().bowPoseMode()
                        == BehaviorExtensions.BowPoseMode.WHEN_TARGETING
                        || NativeTemplateSettings.behavior(mob).extensions().tridentPoseMode()
                        == BehaviorExtensions.BowPoseMode.WHEN_TARGETING)
                && target != null && target != mob && target.m_6084_() && !target.m_213877_()
                && target.m_9236_() == mob.m_9236_());
    }
}
