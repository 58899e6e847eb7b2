/*
 * Describes a resolved army unit: its identity, mob, view snapshot and ownership test. canControl
 * tries grants in a fixed order and stops at the first that passes: ownership, then NaturalArmy
 * control, then ServerRelationHelper control for BaseCombatEntity mobs, then the creative
 * all-units permission.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;
import com.garmera.hywrecruitmentmanager.unit.view.UnitView;

import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.CreativeModeSettings;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public interface ArmyUnit {
    UnitIdentity identity();
    Mob entity();
    UnitView.Snapshot snapshot();
    boolean isOwnedBy(UUID playerId);
    default boolean canControl(UUID playerId) {
        if (isOwnedBy(playerId)) return true;
        Mob mob = entity();
        if (NaturalArmy.canControl(mob, playerId)) {
            return true;
        }
        // The player is looked up by UUID in the mob's own level. If they are not there, the
        // result is null and both remaining checks fail.
        Player player = mob.m_9236_().m_46003_(playerId);
        if (player != null && mob instanceof BaseCombatEntity && ServerRelationHelper.hasControlOver(player, mob)) {
            return true;
        }
        return player != null && player.m_7500_() && CreativeModeSettings.canControlAllUnits(player);
    }
}
