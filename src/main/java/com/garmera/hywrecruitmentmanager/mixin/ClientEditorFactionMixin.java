/*
 * Lets ClientEditor override the translation key for a race. Before getTranslationKey runs, the
 * race id is normalized through HywRaceRegistry and looked up as a faction name. A non-null name
 * becomes the result. A null name lets the original method answer.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.client.ClientEditor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.utils.HywRaceRegistry;

@Mixin(value = HywRaceRegistry.class, remap = false)
public abstract class ClientEditorFactionMixin
{
    @Inject(method = "getTranslationKey", at = @At("HEAD"), cancellable = true)
    private static void hyrm$faction(String raceId, CallbackInfoReturnable<String> callback)
    {
        String name = ClientEditor.factionName(HywRaceRegistry.normalizeRaceId(raceId));
        if (name != null) {
            callback.setReturnValue(name);
        }
    }
}
