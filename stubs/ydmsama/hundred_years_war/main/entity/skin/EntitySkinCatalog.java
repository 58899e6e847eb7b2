// Stand-in for the Hundred Years War mod's EntitySkinCatalog (not the real class).
package ydmsama.hundred_years_war.main.entity.skin;

public class EntitySkinCatalog {
}
