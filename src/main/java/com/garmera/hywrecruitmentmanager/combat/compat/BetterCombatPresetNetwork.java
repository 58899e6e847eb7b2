package com.garmera.hywrecruitmentmanager.combat.compat;

public final class BetterCombatPresetNetwork {
}
