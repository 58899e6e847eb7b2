/*
 * Routes three RecruitmentConfigManager lookups through NativeTemplateCatalog. The available unit
 * list is rewritten at RETURN, taking the native result as input. Level configs and access checks
 * are decided at HEAD: catalog templates supply the level, replaced entries yield null, and
 * catalog families get their own access rule, while other requests fall through to native code.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.recruitment.NativeTemplateCatalog;

import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.recruitment.RecruitmentCategory;
import ydmsama.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import ydmsama.hundred_years_war.main.recruitment.data.RecruitmentConfig;

/** Routes recruitment catalog lookups through the managed template catalog. */
@Mixin(value = RecruitmentConfigManager.class, remap = false)
public abstract class ManagedRecruitmentCatalogMixin {
    @Inject(method = "getAvailableUnitTypes", at = @At("RETURN"), cancellable = true)
    private static void hyrm$available(Player player, RecruitmentCategory category,
                                       CallbackInfoReturnable<List<RecruitmentConfig.UnitTypeConfig>> callback) {
        callback.setReturnValue(NativeTemplateCatalog.available(player, category,
                callback.getReturnValue()));
    }

    @Inject(method = "getArmyLevelConfig", at = @At("HEAD"), cancellable = true)
    private static void hyrm$level(String category, String id, int number,
                                   CallbackInfoReturnable<RecruitmentConfig.ArmyLevelConfig> callback) {
        // If find supplies a level and replaced is also true, the later setReturnValue overwrites
        // it and the result is null.
        NativeTemplateCatalog.find(category, id, number)
                .ifPresent(template -> callback.setReturnValue(NativeTemplateCatalog.level(template, number)));
        if (NativeTemplateCatalog.replaced(category, id, number)) {
            callback.setReturnValue(null);
        }
    }

    @Inject(method = "canPlayerAccessUnit", at = @At("HEAD"), cancellable = true)
    private static void hyrm$access(Player player, String category, String id,
                                    CallbackInfoReturnable<Boolean> callback) {
        // Only families the catalog knows are overridden; for others the native permission check
        // runs.
        if (NativeTemplateCatalog.hasFamily(category, id)) {
            callback.setReturnValue(NativeTemplateCatalog.accessibleFamily(player, category, id));
        }
    }
}
