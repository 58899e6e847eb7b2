package com.garmera.hywrecruitmentmanager.combat;

public final class AlliedEffects {
}
