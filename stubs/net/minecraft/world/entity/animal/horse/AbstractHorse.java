// Stand-in for Minecraft's AbstractHorse (not the real class): owner, tame, saddle and idle-pose flags of a rideable animal.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal implements OwnableEntity, PlayerRideableJumping, Saddleable {
    private UUID ownerUUID;
    private boolean tamed;
    private boolean saddled;
    private boolean eating;
    private boolean standing;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder m_30627_() {
        // Minecraft also adds the horse jump strength attribute here.
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 53.0D).m_22268_(Attributes.f_22279_, 0.225D);
    }

    @Override
    public UUID m_21805_() {
        return ownerUUID;
    }

    public void m_30586_(UUID owner) {
        this.ownerUUID = owner;
    }

    public boolean m_30614_() {
        return tamed;
    }

    public void m_30651_(boolean tamed) {
        this.tamed = tamed;
    }

    public void m_30661_(boolean eating) {
        this.eating = eating;
    }

    public void m_30665_(boolean standing) {
        if (standing) m_30661_(false);
        this.standing = standing;
    }

    public boolean m_7482_() {
        return false;
    }

    @Override
    public boolean m_6254_() {
        return saddled;
    }

    @Override
    public void m_5853_(SoundSource source) {
        saddled = true;
    }

    /**
     * Minecraft saves the saddle as an item under SaddleItem, also saves Bred and Temper, and does
     * not save standing.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Tame", tamed);
        tag.m_128379_("Saddle", saddled);
        tag.m_128379_("EatingHaystack", eating);
        tag.m_128379_("Standing", standing);
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        tamed = tag.m_128471_("Tame");
        saddled = tag.m_128471_("Saddle");
        eating = tag.m_128471_("EatingHaystack");
        standing = tag.m_128471_("Standing");
        ownerUUID = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
