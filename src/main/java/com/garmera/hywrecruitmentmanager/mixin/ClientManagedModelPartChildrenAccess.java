/*
 * Accessor that exposes ModelPart's children map, keyed by String, so other code can read a part's
 * child parts.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ClientManagedModelPartChildrenAccess {
    @Accessor("children")
    Map<String, ModelPart> hyrm$children();
}
