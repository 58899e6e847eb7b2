/*
 * Reads the queued unit at nextUnitIndex, which must be a QueuedTemplate, and intercepts
 * spawnNextUnit only when that unit carries a template. The unit is spawned at the position
 * entity.m_20182_() returns, with the unit's owner and template, the supply flag and the owner
 * UUID argument.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.recruitment.QueuedTemplate;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateSpawner;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Spawns template-backed queued units through the template spawner; units without a template use
 * the upstream spawn path.
 */
@Mixin(targets = "ydmsama.hundred_years_war.main.recruitment.RecruitmentOrderManager$QueuedBatch", remap = false)
public abstract class ManagedRecruitmentSpawnMixin {
	@Shadow @Final private List<?> queuedUnits;
	@Shadow private int nextUnitIndex;

	@Inject(method = "spawnNextUnit", at = @At("HEAD"), cancellable = true)
	private void hyrm$spawn(ServerLevel world, BlockPos anchor, Entity entity, UUID owner, boolean supply, CallbackInfo callback) {
		// Past the end of the queue, the upstream method decides what happens.
		if (nextUnitIndex >= queuedUnits.size()) return;
		QueuedTemplate unit = (QueuedTemplate) queuedUnits.get(nextUnitIndex);
		if (unit.hyrm$template() == null) return;
		// The index advances only when the spawner reports success, so a failed unit is retried on
		// the next call. The upstream method is cancelled either way.
		if (TemplateSpawner.spawnRecruitment(world, entity.m_20182_(), unit.hyrm$owner(), unit.hyrm$template(), supply, owner)) nextUnitIndex++;
		callback.cancel();
	}
}
