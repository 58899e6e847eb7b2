// Stand-in for Minecraft's AmbientCreature (not the real class).
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;

// HYW mixes its relation-owner marker into every mob.
public abstract class AmbientCreature extends Mob implements RelationOwnerMarkedEntity {
    protected AmbientCreature(EntityType<? extends AmbientCreature> type, Level level) {
        super(type, level);
    }
}
