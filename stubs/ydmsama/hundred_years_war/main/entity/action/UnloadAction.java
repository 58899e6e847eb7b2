// Stand-in for the Hundred Years War mod's UnloadAction (not the real class).
package ydmsama.hundred_years_war.main.entity.action;

public class UnloadAction {
}
