package com.garmera.hywrecruitmentmanager.unit.data;

public final class UnitIdentityCodec {
}
