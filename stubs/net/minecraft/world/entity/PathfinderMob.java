// Stand-in for Minecraft's PathfinderMob (not the real class).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;

// HYW mixes its relation-owner marker into every mob.
public abstract class PathfinderMob extends Mob implements RelationOwnerMarkedEntity {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
