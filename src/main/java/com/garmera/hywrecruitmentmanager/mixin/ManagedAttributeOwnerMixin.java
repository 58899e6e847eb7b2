/*
 * Reports attribute lookups on living entities to ManagedEditedAttributes and
 * NativeDamageCallScope. Each getAttribute call on a Mob passes the mob and the returned instance
 * to bind. getAttributeValue calls for the single attribute constant compared here are reported to
 * NativeDamageCallScope. Neither hook changes a return value.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ManagedEditedAttributes;
import com.garmera.hywrecruitmentmanager.combat.NativeDamageCallScope;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ManagedAttributeOwnerMixin {

    @Inject(method = "getAttribute", at = @At("RETURN"))
    private void hyrm$bindAttributeOwner(Attribute attribute,
                                         CallbackInfoReturnable<AttributeInstance> callback) {
        if ((Object) this instanceof Mob mob) {
            // The returned instance can be null when the mob lacks that attribute; bind receives
            // it as is.
            ManagedEditedAttributes.bind(mob, callback.getReturnValue());
        }
    }

    @Inject(method = "getAttributeValue(Lnet/minecraft/world/entity/ai/attributes/Attribute;)D",
            at = @At("RETURN"))
    private void hyrm$recordActualNativeDamageRead(Attribute attribute,
                                                   CallbackInfoReturnable<Double> callback) {
        // A reference comparison is enough here because registered attributes are singletons;
        // reads of any other attribute are ignored.
        if (attribute == Attributes.f_22281_) {
            NativeDamageCallScope.attributeRead(this);
        }
    }
}
