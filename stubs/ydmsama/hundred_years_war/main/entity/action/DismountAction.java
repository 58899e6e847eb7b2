// Stand-in for the Hundred Years War mod's DismountAction (not the real class): leave the current mount or vehicle.
package ydmsama.hundred_years_war.main.entity.action;

public class DismountAction extends Action {
    public DismountAction() {
        super("Dismount", "key.hyw.dismount");
    }
}
