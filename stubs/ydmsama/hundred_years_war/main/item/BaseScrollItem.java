// Stand-in for the Hundred Years War mod's BaseScrollItem (not the real class).
package ydmsama.hundred_years_war.main.item;

public class BaseScrollItem<T> {
}
