/*
 * Generated invoker for Entity's private unsetRemoved, letting outside code clear an entity's
 * removed state.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Entity.class)
public interface PreviewEntityAccess {
    @Invoker("unsetRemoved")
    void hyrm$restorePreviewEntity();
}
