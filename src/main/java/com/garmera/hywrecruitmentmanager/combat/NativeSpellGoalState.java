/*
 * Contract exposing the hyrm$spellActor Mob and the hyrm$hasAttackSpells flag.
 */
package com.garmera.hywrecruitmentmanager.combat;

import net.minecraft.world.entity.Mob;

public interface NativeSpellGoalState {
    Mob hyrm$spellActor();
    boolean hyrm$hasAttackSpells();
}
