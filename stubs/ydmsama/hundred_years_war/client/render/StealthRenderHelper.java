// Stand-in for the Hundred Years War mod's StealthRenderHelper (not the real class).
package ydmsama.hundred_years_war.client.render;

public class StealthRenderHelper {
}
