// Stand-in for Forge's EntityMobGriefingEvent (not the real class): whether an entity may change blocks (DEFAULT: game rule).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.HasResult;

@HasResult
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
