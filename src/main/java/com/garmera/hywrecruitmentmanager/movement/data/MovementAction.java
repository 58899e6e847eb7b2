package com.garmera.hywrecruitmentmanager.movement.data;

public enum MovementAction {
}
