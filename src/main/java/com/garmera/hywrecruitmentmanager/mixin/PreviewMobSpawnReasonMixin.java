/*
 * Targets Mob but declares no members or injections, so it adds nothing to that class.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Mob.class)
public abstract class PreviewMobSpawnReasonMixin {
}
