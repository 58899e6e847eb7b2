/*
 * Withholds the unit control screen from a player when the unit is managed and its behavior
 * settings turn the interaction menu off.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.network.packets.EntityControlScreenPacket;

@Mixin(value = EntityControlScreenPacket.class, remap = false)
public abstract class ManagedUnitControlMenuMixin {
    @Inject(method = "send", at = @At("HEAD"), cancellable = true)
    private static void hyrm$menuSetting(ServerPlayer player, BaseCombatEntity unit, boolean open, CallbackInfo ci) {
        // Only sends with open set are dropped; a send with open false still goes out, so closing
        // is unaffected. Unmanaged units never reach the behavior lookup.
        if (open && NativeTemplateSettings.managed(unit)
            && !NativeTemplateSettings.behavior(unit).interactionMenu()) ci.cancel();
    }
}
