/*
 * Hooks MemoryAccessor.set so that a null value calls m_257971_ and cancels. The original set
 * therefore only ever receives non-null values.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.ai.behavior.declarative.MemoryAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Setting a declarative memory to {@code null} erases it instead of storing the null value. */
@Mixin(MemoryAccessor.class)
public abstract class ManagedNullableMemoryMixin {
    @Shadow public abstract void m_257971_();

    @Inject(method = "set", at = @At("HEAD"), cancellable = true)
    private void hyrm$eraseAbsentValue(Object value, CallbackInfo ci) {
        if (value == null) {
            // Non-null values skip this branch and go through the original set unchanged.
            m_257971_();
            ci.cancel();
        }
    }
}
