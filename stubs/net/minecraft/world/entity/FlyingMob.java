// Stand-in for Minecraft's FlyingMob (not the real class).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;

// HYW mixes its relation-owner marker into every mob.
public abstract class FlyingMob extends Mob implements RelationOwnerMarkedEntity {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }
}
