// Stand-in for the Hundred Years War mod's GroupPathingManager (not the real class): per-level group pathing switches and command target adjustment.
package ydmsama.hundred_years_war.main.entity.pathing;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import ydmsama.hundred_years_war.main.config.ServerModConfig;

public final class GroupPathingManager {
    private static final Map<ServerLevel, GroupPathingManager> MANAGERS = new WeakHashMap<>();

    private final Set<UUID> debugPaths = new HashSet<>();

    private GroupPathingManager() {
    }

    public static boolean isEnabled() {
        return ServerModConfig.INSTANCE.isEnableGroupPathfinding();
    }

    public static synchronized GroupPathingManager get(ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, ignored -> new GroupPathingManager());
    }

    public boolean isDebugPathsEnabled(Player player) {
        return debugPaths.contains(player.m_20148_());
    }

    public void setDebugPathsEnabled(Player player, boolean enabled) {
        if (enabled) {
            debugPaths.add(player.m_20148_());
        } else {
            debugPaths.remove(player.m_20148_());
        }
    }

    /** The nearest spot at or above the target (up to 8 blocks) where the unit can stand; the target itself if none. */
    public static BlockPos resolveAdjustedCommandTarget(ServerLevel level, Mob unit, BlockPos target) {
        for (int dy = 0; dy <= 8; dy++) {
            BlockPos feet = target.m_6630_(dy);
            if (level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                    && !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()) {
                return feet;
            }
        }
        return target;
    }
}
