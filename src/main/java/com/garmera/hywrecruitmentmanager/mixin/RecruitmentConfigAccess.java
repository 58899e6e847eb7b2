/*
 * Static accessors for RecruitmentConfigManager's cachedConfigs map and isLoaded flag. Mixin
 * replaces both bodies, so the AssertionError is only thrown when the accessor mixin was not
 * applied.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import ydmsama.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import ydmsama.hundred_years_war.main.recruitment.data.RecruitmentConfig;

@Mixin(value = RecruitmentConfigManager.class, remap = false)
public interface RecruitmentConfigAccess {
    @Accessor("cachedConfigs")
    static Map<String, RecruitmentConfig> hyrm$cachedConfigs() {
        throw new AssertionError("HYRM recruitment accessor mixin was not applied");
    }

    @Accessor("isLoaded")
    static boolean hyrm$isLoaded() {
        throw new AssertionError("HYRM recruitment accessor mixin was not applied");
    }
}
