// Stand-in for the Hundred Years War mod's TemplateVehicleAware (not the real class): marks units whose vehicle comes from their template.
package ydmsama.hundred_years_war.main.entity.utils;

public interface TemplateVehicleAware {
}
