// Stand-in for the Hundred Years War mod's FormationManager (not the real class): sends units to a point, each group keeping its members side by side.
package ydmsama.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class FormationManager {
    private FormationManager() {
    }

    /**
     * Orders the units (as pathing tasks) to target, grouped by formation group, each group in a row around the target.
     * priority: 1 a plain move, 3 an attack move. queued orders keep the units' queued goals.
     */
    public static void moveByFormationGroups(List<? extends BaseCombatEntity> units, BlockPos target, int priority,
            boolean queued) {
        Map<UUID, List<BaseCombatEntity>> groups = new LinkedHashMap<>();
        for (BaseCombatEntity unit : units) {
            UUID group = unit.getFormationGroupId() == null ? unit.m_20148_() : unit.getFormationGroupId();
            groups.computeIfAbsent(group, ignored -> new ArrayList<>()).add(unit);
        }
        for (List<BaseCombatEntity> group : groups.values()) {
            for (int i = 0; i < group.size(); i++) {
                BaseCombatEntity unit = group.get(i);
                int offset = i - group.size() / 2;
                BlockPos spot = target.m_7918_(offset * (int) Math.ceil(unit.getSameFormationDesiredDistance() + 1.0D), 0, 0);
                if (!queued) {
                    unit.clearCommandedGoals();
                }
                unit.setForceAttackTarget(priority >= 3);
                unit.setMoveCommandTarget(spot);
                unit.setHomePosition(spot);
                PathingTaskManagerRegistry.getInstance().addTask(unit, spot);
            }
        }
    }
}
