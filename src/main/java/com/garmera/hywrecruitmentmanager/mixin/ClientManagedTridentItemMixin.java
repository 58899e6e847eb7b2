/*
 * Forces the "throwing" item model property on while TridentStance reports a throwing item, by
 * replacing the result of ItemProperties.getProperty after it returns.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.client.TridentStance;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemProperties.class)
public abstract class ClientManagedTridentItemMixin {
    /**
     * One shared function that returns 1.0F for every stack, level, entity and seed, so the
     * property reads as fully on wherever it is handed out.
     */
    @Unique private static final ItemPropertyFunction hyrm$throwing = (stack, level, entity, seed) -> 1.0F;

    // While TridentStance reports a throwing item, the "throwing" property is forced on.
    @Inject(method = "getProperty", at = @At("RETURN"), cancellable = true)
    private static void hyrm$throwingModel(Item item, ResourceLocation property,
            CallbackInfoReturnable<ItemPropertyFunction> ci) {
        if (TridentStance.throwingItem() && property.m_135815_().equals("throwing")) {
            // The observation is reported before the replacement is returned. The check looks only
            // at the property path, not at which item is asked for.
            TridentStance.modelObserved();
            ci.setReturnValue(hyrm$throwing);
        }
    }
}
