// Stand-in for the Hundred Years War mod's RecruitmentUnlockData (not the real class): which units each player may recruit; everything is open unless locked.
package ydmsama.hundred_years_war.main.recruitment;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

import ydmsama.hundred_years_war.main.recruitment.data.RecruitmentConfig;

public final class RecruitmentUnlockData {
    private static final Map<UUID, Set<String>> LOCKED = new ConcurrentHashMap<>();

    private RecruitmentUnlockData() {
    }

    public static boolean canRecruitUnit(Player player, RecruitmentConfig.UnitTypeConfig unit) {
        return player != null && unit != null
                && !LOCKED.getOrDefault(player.m_20148_(), Set.of()).contains(unit.getId());
    }

    public static void lock(UUID player, String unitId) {
        LOCKED.computeIfAbsent(player, ignored -> ConcurrentHashMap.newKeySet()).add(unitId);
    }

    public static void unlock(UUID player, String unitId) {
        Set<String> locked = LOCKED.get(player);
        if (locked != null) {
            locked.remove(unitId);
        }
    }
}
