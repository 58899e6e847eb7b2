package com.garmera.hywrecruitmentmanager.unit.menu;

public final class UnitControlMenu {
    public static final class State {
    }
    public static final class Action {
    }
}
