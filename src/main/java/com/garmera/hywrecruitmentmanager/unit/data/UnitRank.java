package com.garmera.hywrecruitmentmanager.unit.data;

public enum UnitRank {
}
