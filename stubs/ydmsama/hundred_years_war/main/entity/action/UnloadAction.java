// Stand-in for the Hundred Years War mod's UnloadAction (not the real class): set down the passengers of a vehicle.
package ydmsama.hundred_years_war.main.entity.action;

public class UnloadAction extends Action {
    public UnloadAction() {
        super("UnloadPassengers", "key.hyw.unloadPassengers");
    }
}
