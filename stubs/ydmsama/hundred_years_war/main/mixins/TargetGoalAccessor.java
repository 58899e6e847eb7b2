// Stand-in for the Hundred Years War mod's TargetGoalAccessor (not the real class).
package ydmsama.hundred_years_war.main.mixins;

public class TargetGoalAccessor {
}
