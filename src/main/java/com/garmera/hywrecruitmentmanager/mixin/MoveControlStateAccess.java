/*
 * Exposes a setter for a MoveControl's operation field, so callers can change its current movement
 * state directly.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.ai.control.MoveControl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MoveControl.class)
public interface MoveControlStateAccess {
    @Accessor("operation")
    void hyrm$setOperation(MoveControl.Operation operation);
}
