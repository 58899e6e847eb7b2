// Stand-in for the Hundred Years War mod's FacingGoal (not the real class).
package ydmsama.hundred_years_war.main.entity.goals;

public class FacingGoal {
}
