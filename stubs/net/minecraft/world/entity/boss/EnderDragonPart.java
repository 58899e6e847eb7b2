// Stand-in for Minecraft's EnderDragonPart (not the real class): one hit box of the dragon, passing damage to it.
package net.minecraft.world.entity.boss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraftforge.entity.PartEntity;

public class EnderDragonPart extends PartEntity<EnderDragon> {
    public final EnderDragon parentMob;
    public final String name;

    public EnderDragonPart(EnderDragon parent, String name) {
        super(parent);
        this.parentMob = parent;
        this.name = name;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Minecraft's part first ignores damage its entity is invulnerable to; this stub passes
        // every hit on to the dragon.
        return parentMob.m_31120_(this, source, amount);
    }
}
