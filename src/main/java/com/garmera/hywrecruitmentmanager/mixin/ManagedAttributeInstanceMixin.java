/*
 * Hooks every AttributeInstance so ManagedEditedAttributes can both guard base-value writes and
 * observe reads. The value requested in setBaseValue goes through protectBase before the instance
 * stores it. After each getValue or getBaseValue returns, the instance that was read is reported,
 * and the returned value is left as is.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ManagedEditedAttributes;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AttributeInstance.class)
public abstract class ManagedAttributeInstanceMixin {

    /**
     * Whatever protectBase returns becomes the argument setBaseValue actually uses, so returning
     * requested unchanged lets the write through as asked.
     */
    @ModifyVariable(method = "setBaseValue", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private double hyrm$preserveExplicitBase(double requested) {
        return ManagedEditedAttributes.protectBase((AttributeInstance) (Object) this, requested);
    }

    @Inject(method = {"getValue", "getBaseValue"}, at = @At("RETURN"))
    private void hyrm$recordActualDamageRead(CallbackInfoReturnable<Double> callback) {
        ManagedEditedAttributes.recordValueRead((AttributeInstance) (Object) this);
    }
}
