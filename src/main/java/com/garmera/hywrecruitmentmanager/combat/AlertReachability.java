package com.garmera.hywrecruitmentmanager.combat;

public final class AlertReachability {
}
