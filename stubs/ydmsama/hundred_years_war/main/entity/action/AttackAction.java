// Stand-in for the Hundred Years War mod's AttackAction (not the real class): order an attack on a picked target.
package ydmsama.hundred_years_war.main.entity.action;

public class AttackAction extends Action {
    public AttackAction() {
        super("Attack", "key.hyw.attackCommand");
    }
}
