/*
 * Implements NativeSpellGoalState on the spell library's WizardAttackGoal by reading that goal's
 * own mob and attackSpells fields, so other hooks can cast a goal to the interface to reach its
 * caster and spell list. @Pseudo lets the mod load when the target class is absent.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.NativeSpellGoalState;

import java.util.ArrayList;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes the spell goal's actor and whether it has any attack spells. */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.entity.mobs.goals.WizardAttackGoal", remap = false)
public abstract class ManagedNativeSpellGoalMixin implements NativeSpellGoalState {
    @Shadow @Final protected PathfinderMob mob;
    @Shadow @Final protected ArrayList<?> attackSpells;

    @Override public Mob hyrm$spellActor() { return mob; }
    /**
     * An empty list, such as a goal with no attack spells at all, gives false.
     */
    @Override public boolean hyrm$hasAttackSpells() { return !attackSpells.isEmpty(); }
}
