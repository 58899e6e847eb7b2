/*
 * Keeps the "hyrm_dig" hotkey group active while setQueueMode runs. The call inside setQueueMode
 * that switches the active group is redirected. It is skipped while "hyrm_dig" is current, and
 * otherwise applied with the group the original requested.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import ydmsama.hundred_years_war.client.freecam.config.keys.HotKeyManager;

@Mixin(value = HotKeyManager.class, remap = false)
public abstract class ClientDigQueueMixin
{
    @Redirect(
            method = "setQueueMode",
            at = @At(
                    value = "INVOKE",
                    target = "Lydmsama/hundred_years_war/client/freecam/config/keys/HotKeyManager;setCurrentActive(Ljava/lang/String;)V"
            )
    )
    private static void hyrm$keepDigging(String activeGroup)
    {
        if ("hyrm_dig".equals(HotKeyManager.getCurrentActive())) {
            return;
        }
        HotKeyManager.setCurrentActive(activeGroup);
    }
}
