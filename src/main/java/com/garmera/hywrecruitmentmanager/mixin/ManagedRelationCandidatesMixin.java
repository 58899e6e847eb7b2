/*
 * Rewrites the candidate list when collectRelationAwareCandidates returns. The upstream list is
 * copied into an insertion-ordered set, entries allied with the attacker are dropped, and mobs in
 * the same box that pass the filters are appended. The set keeps the upstream order first and
 * stops a mob found by both passes from appearing twice.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ManagedDiplomacy;
import com.garmera.hywrecruitmentmanager.combat.OwnerRelations;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.goals.RelationAwareTargetGoal;
import ydmsama.hundred_years_war.main.mixins.TargetGoalAccessor;
import ydmsama.hundred_years_war.main.utils.CombatTargetingHelper;

/**
 * Adds nearby living army and managed mobs to the upstream target candidates. Allies are removed,
 * and mobs neutral to the attacker's army are not added.
 */
@Mixin(value = RelationAwareTargetGoal.class, remap = false)
public abstract class ManagedRelationCandidatesMixin {
	@Inject(method = "collectRelationAwareCandidates", at = @At("RETURN"), cancellable = true)
	private void hyrm$genericArmyCandidates(AABB area, CallbackInfoReturnable<List<LivingEntity>> cir) {
		Mob attacker = ((TargetGoalAccessor) this).getMob();
		LinkedHashSet<LivingEntity> candidates = new LinkedHashSet<>(cir.getReturnValue());
		// Only Boolean.TRUE counts as allied; a false or null answer keeps the candidate.
		candidates.removeIf(candidate -> Boolean.TRUE.equals(ManagedDiplomacy.alliance(attacker, candidate)));
		// An appended mob must be other than the attacker, pass m_6084_ and fail m_213877_, and be
		// army or managed. It must also not be neutral to the attacker's army, not be allied, and
		// not be ignored by the upstream helper.
		candidates.addAll(attacker.m_9236_().m_6443_(Mob.class, area,
				mob -> mob != attacker
						&& mob.m_6084_()
						&& !mob.m_213877_()
						&& (OwnerRelations.army(mob) || ManagedDiplomacy.managed(mob))
						&& !OwnerRelations.neutralToArmy(attacker, mob)
						&& !Boolean.TRUE.equals(ManagedDiplomacy.alliance(attacker, mob))
						&& !CombatTargetingHelper.shouldIgnoreAsIndependentCombatTarget(mob)));
		cir.setReturnValue(new ArrayList<>(candidates));
	}
}
