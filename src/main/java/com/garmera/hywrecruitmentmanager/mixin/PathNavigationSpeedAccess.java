/*
 * Generated Mixin getters that read PathNavigation's private speedModifier and
 * maxVisitedNodesMultiplier fields on any navigation instance, without changing either value.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PathNavigation.class)
public interface PathNavigationSpeedAccess {
    @Accessor("speedModifier")
    double hyrm$speed();

    @Accessor("maxVisitedNodesMultiplier")
    float hyrm$visitedMultiplier();
}
