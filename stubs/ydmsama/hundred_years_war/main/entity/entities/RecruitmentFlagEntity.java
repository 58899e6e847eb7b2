// Stand-in for the Hundred Years War mod's RecruitmentFlagEntity (not the real class): the banner that marks a recruitment point.
package ydmsama.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class RecruitmentFlagEntity extends PathfinderMob {
    public RecruitmentFlagEntity(EntityType<? extends RecruitmentFlagEntity> type, Level level) {
        super(type, level);
    }
}
