// Stand-in for the Hundred Years War mod's TemplateVehicleAware (not the real class).
package ydmsama.hundred_years_war.main.entity.utils;

public class TemplateVehicleAware {
}
