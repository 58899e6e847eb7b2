/*
 * Makes the spawn point screen show a saved template's name for an entry instead of the default
 * name. It reaches the SpawnPointBlockEntity through the SpawnPointScreenHandler returned by
 * m_6262_ and looks up a UnitTemplate for the entry's id with SpawnPointTemplates.get.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.spawnpoint.SpawnPointTemplates;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.screen.SpawnPointScreen;
import ydmsama.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import ydmsama.hundred_years_war.main.spawn.SpawnPointScreenHandler;

/** Shows the localized name of a saved template for a spawn point entry. */
@Mixin(value = SpawnPointScreen.class, remap = false)
public abstract class ClientSpawnPointNameMixin {
    /**
     * When there is no block entity or no template for the id, the original getEntityName runs
     * unchanged. Otherwise template.name() is passed through I18n.m_118938_, and that result is
     * returned.
     */
    @Inject(method = "getEntityName", at = @At("HEAD"), cancellable = true)
    private void hyrm$savedName(ResourceLocation id, CallbackInfoReturnable<String> callback) {
        SpawnPointBlockEntity point =
                ((SpawnPointScreenHandler) ((AbstractContainerScreen<?>) (Object) this).m_6262_())
                .getBlockEntity();
        if (point == null) return;
        UnitTemplate template = SpawnPointTemplates.get(point, id);
        if (template != null) callback.setReturnValue(I18n.m_118938_(template.name()));
    }
}
