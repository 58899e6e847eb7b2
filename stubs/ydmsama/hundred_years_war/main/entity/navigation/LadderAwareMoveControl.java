// Stand-in for the Hundred Years War mod's LadderAwareMoveControl (not the real class): the move control HYW units climb ladders with.
package ydmsama.hundred_years_war.main.entity.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

public class LadderAwareMoveControl extends MoveControl {
    public LadderAwareMoveControl(Mob mob) {
        super(mob);
    }
}
