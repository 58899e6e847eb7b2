// Stand-in for the Hundred Years War mod's CamelArmorLayer (not the real class).
package ydmsama.hundred_years_war.client.renderer.layers;

public class CamelArmorLayer {
}
