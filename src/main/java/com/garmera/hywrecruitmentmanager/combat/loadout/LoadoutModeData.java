/*
 * Getter and setter for a mob's synced combat-form id, where a negative value means none is set.
 */
package com.garmera.hywrecruitmentmanager.combat.loadout;

public interface LoadoutModeData {
    int hyrm$combatForm();
    void hyrm$combatForm(int value);
}
