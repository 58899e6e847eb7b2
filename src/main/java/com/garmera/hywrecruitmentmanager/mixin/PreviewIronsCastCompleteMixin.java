/*
 * Hooks the start of AbstractSpell.onServerCastComplete, naming the class only as a string, and
 * passes the caster and the canceled flag to MagePreviewService.castComplete before the spell's
 * own completion code runs. @Pseudo with require = 0 lets the mod load without that spell library;
 * the hook then never fires.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports the result of each completed server-side cast to the preview service. */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.api.spells.AbstractSpell", remap = false)
public abstract class PreviewIronsCastCompleteMixin {
    @Inject(method = "onServerCastComplete", at = @At("HEAD"), remap = false, require = 0)
    private void hyrm$privateCastResult(
            Level level,
            int spellLevel,
            LivingEntity caster,
            @Coerce Object data,
            boolean canceled,
            CallbackInfo ci) {
        MagePreviewService.castComplete(caster, canceled);
    }
}
