// Stand-in for the Hundred Years War mod's FormationPreviewRenderer (not the real class).
package ydmsama.hundred_years_war.client.renderer;

public class FormationPreviewRenderer {
}
