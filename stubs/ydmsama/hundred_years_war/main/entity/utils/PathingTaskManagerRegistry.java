// Stand-in for the Hundred Years War mod's PathingTaskManagerRegistry (not the real class): the pending group-pathing tasks of units.
package ydmsama.hundred_years_war.main.entity.utils;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class PathingTaskManagerRegistry {
    private static final PathingTaskManagerRegistry INSTANCE = new PathingTaskManagerRegistry();

    private final Map<UUID, BlockPos> tasks = new ConcurrentHashMap<>();

    private PathingTaskManagerRegistry() {
    }

    public static PathingTaskManagerRegistry getInstance() {
        return INSTANCE;
    }

    public void addTask(Entity entity, BlockPos destination) {
        tasks.put(entity.m_20148_(), destination);
    }

    public BlockPos getTask(Entity entity) {
        return tasks.get(entity.m_20148_());
    }

    public boolean hasTask(Entity entity) {
        return tasks.containsKey(entity.m_20148_());
    }

    /** Drops the pending tasks of these units and stops their navigation. */
    public void clearTasksForEntities(Collection<? extends Entity> entities) {
        for (Entity entity : entities) {
            tasks.remove(entity.m_20148_());
            if (entity instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }
        }
    }
}
