/*
 * Hooks the end of RecruitmentConfigManager.loadAllConfigs so that
 * HywCompatibility.recruitmentLoaded runs after every completed load. TAIL fires only on a normal
 * return, so a load that throws never triggers it. require = 1 makes mixin application fail if the
 * method cannot be found.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.recruitment.RecruitmentConfigManager;

@Mixin(value = RecruitmentConfigManager.class, remap = false)
public abstract class RecruitmentConfigLifecycleMixin {
    /** Notifies the compatibility layer once HYW has loaded all recruitment configs. */
    @Inject(method = "loadAllConfigs()V", at = @At("TAIL"), require = 1)
    private static void hyrm$afterRecruitmentLoad(CallbackInfo callback) {
        HywCompatibility.recruitmentLoaded();
    }
}
