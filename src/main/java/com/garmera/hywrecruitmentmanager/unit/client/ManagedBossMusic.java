package com.garmera.hywrecruitmentmanager.unit.client;

public final class ManagedBossMusic {
}
