/*
 * Adjusts the equipment interaction hint overlay. After each render it draws the scroll-save hint,
 * and it swaps the text key for the default-toggle action when ManagedArmorHints reports a target.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.client.ManagedArmorHints;
import com.garmera.hywrecruitmentmanager.editor.client.ScrollSaveKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.ui.EquipmentInteractionHintOverlay;
import ydmsama.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;

@Mixin(value = EquipmentInteractionHintOverlay.class, remap = false)
public abstract class ClientManagedArmorHintTextMixin {
    /**
     * The hook is injected at RETURN, so the scroll-save hint is drawn after the overlay's own
     * output.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private static void hyrm$scrollSaveHint(final GuiGraphics graphics, final CallbackInfo cir) {
        ScrollSaveKey.renderHint(graphics);
    }

    @Inject(method = "getActionTranslationKey", at = @At("HEAD"), cancellable = true)
    private static void hyrm$armorText(final EquipmentInteractionHintAction action, final CallbackInfoReturnable<String> cir) {
        final Mob target = ManagedArmorHints.target(Minecraft.m_91087_());
        // Both conditions are needed. Any other action, or no target, keeps the key chosen by the
        // original method.
        if (target != null && action == EquipmentInteractionHintAction.TOGGLE_DEFAULT) {
            cir.setReturnValue("hud.hundred_years_war.equipment_interaction.toggle_default");
        }
    }
}
