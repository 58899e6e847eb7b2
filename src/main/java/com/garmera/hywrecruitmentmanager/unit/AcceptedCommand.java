/*
 * Captures the state at the moment a player's command on a mob is accepted, so that later steps
 * can check whether the command may still go on. The captured state is the issuing player's UUID,
 * the exact mob instance, the owner of the mob's resolved army unit, a HywEntityBridge inspection
 * of the mob, and the player's creative all-units permission. mayContinue compares the live player
 * and mob against this snapshot. The command continues through either ordinary unit control or a
 * narrower creative fallback that requires nothing to have changed since capture.
 */
package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.compat.entity.HywEntityBridge;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

import ydmsama.hundred_years_war.main.utils.CreativeModeSettings;

public final class AcceptedCommand {
    private final Mob entity;
    private final UUID playerId;
    private final UUID armyOwner;
    private final HywEntityBridge.Inspection relation;
    private final boolean creative;

    private AcceptedCommand(ServerPlayer player, Mob mob) {
        entity = mob;
        playerId = player.m_20148_();
        // orElseThrow throws if UnitService cannot resolve the mob, so capture may only be called
        // on mobs that are already army units.
        armyOwner = UnitService.resolve(mob).orElseThrow().identity().ownerId();
        relation = HywEntityBridge.inspect(mob);
        creative = CreativeModeSettings.canControlAllUnits(player);
    }

    public static AcceptedCommand capture(ServerPlayer player, Mob mob) {
        return new AcceptedCommand(player, mob);
    }

    public boolean mayContinue(ServerPlayer player, Mob mob) {
        // The mob is matched by reference. The last clause requires that looking up the mob's UUID
        // through the player's m_284548_ returns this very instance, so a replaced or reloaded
        // entity ends the command.
        if (player == null || !player.m_20148_().equals(playerId) || entity != mob
                || !mob.m_6084_() || mob.m_213877_() || player.m_9236_() != mob.m_9236_()
                || player.m_284548_().m_8791_(mob.m_20148_()) != mob) {
            return false;
        }
        try {
            Optional<ArmyUnit> unit = UnitService.resolve(mob);
            if (unit.isEmpty()) return false;
            // Ordinary control is enough on its own, and the snapshot checks below apply only when
            // it fails.
            if (unit.get().canControl(playerId)) return true;
            // The creative fallback needs the captured permission, the live setting still on, the
            // army owner unchanged and an equal inspection. For example, a mob that moved to
            // another owner after capture returns false.
            return creative && !player.m_5833_() && !player.m_7500_()
                    && CreativeModeSettings.getSettings(player).isControlAllUnits()
                    && armyOwner.equals(unit.get().identity().ownerId())
                    && relation.equals(HywEntityBridge.inspect(mob));
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return false;
        }
    }
}
