// Stand-in for the Hundred Years War mod's PatrolAction (not the real class): patrol between picked points.
package ydmsama.hundred_years_war.main.entity.action;

public class PatrolAction extends Action {
    public PatrolAction() {
        super("Patrol", "key.hyw.patrolToggle");
    }
}
