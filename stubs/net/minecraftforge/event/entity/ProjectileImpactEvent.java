// Stand-in for Forge's ProjectileImpactEvent (not the real class).
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent {
}
