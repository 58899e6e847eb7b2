// Stand-in for the Hundred Years War mod's HywHumanoidModel (not the real class).
package ydmsama.hundred_years_war.client.models;

public class HywHumanoidModel {
}
