package com.garmera.hywrecruitmentmanager.combat.compat;

public final class BetterCombatApi {
    public static final class Weapon {
    }
    public static final class Attack {
    }
    public static final class Sound {
    }
}
