// Stand-in for Minecraft's DamageSources (not the real class): makes damage sources from a level's damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        // A level without a damage type registry gets a fresh vanilla one here, where Minecraft's
        // DamageSources throws because the registry is missing.
        this.damageTypes = registryAccess.<DamageType>m_6632_(Registries.f_268580_).orElseGet(DamageTypes::vanilla);
    }

    private DamageSource source(String type, Entity direct, Entity causing) {
        Holder<DamageType> holder = damageTypes.m_246971_(DamageTypes.key(type));
        return new DamageSource(holder, direct, causing);
    }

    public DamageSource m_269264_() {
        return source("generic", null, null);
    }

    public DamageSource m_269425_() {
        return source("magic", null, null);
    }

    public DamageSource m_269104_(Entity source, Entity indirect) {
        return source("indirect_magic", source, indirect);
    }

    public DamageSource m_269418_(AbstractArrow arrow, Entity owner) {
        return source("arrow", arrow, owner);
    }

    public DamageSource m_269064_() {
        return source("starve", null, null);
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        return source("mob_attack", attacker, attacker);
    }

    public DamageSource m_269390_(Entity projectile, Entity thrower) {
        return source("thrown", projectile, thrower);
    }
}
