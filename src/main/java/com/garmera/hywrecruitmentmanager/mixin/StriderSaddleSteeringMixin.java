/*
 * Makes Strider implement SaddleSteeringAccess through a generated getter for its private steering
 * field, so striders and pigs can be reached through one interface.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.SaddleSteeringAccess;

import net.minecraft.world.entity.ItemBasedSteering;
import net.minecraft.world.entity.monster.Strider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Strider.class)
public interface StriderSaddleSteeringMixin extends SaddleSteeringAccess {
    @Override
    @Accessor("steering")
    ItemBasedSteering hyrm$steering();
}
