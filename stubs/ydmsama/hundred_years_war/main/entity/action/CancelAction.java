// Stand-in for the Hundred Years War mod's CancelAction (not the real class): drop all orders.
package ydmsama.hundred_years_war.main.entity.action;

public class CancelAction extends Action {
    public CancelAction() {
        super("Cancel", "key.hyw.cancelCommand");
    }
}
