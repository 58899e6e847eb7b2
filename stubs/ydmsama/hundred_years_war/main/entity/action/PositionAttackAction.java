// Stand-in for the Hundred Years War mod's PositionAttackAction (not the real class): shoot at a picked ground position.
package ydmsama.hundred_years_war.main.entity.action;

public class PositionAttackAction extends Action {
    public PositionAttackAction() {
        super("Bombard", "key.hyw.bombardPosition");
    }
}
