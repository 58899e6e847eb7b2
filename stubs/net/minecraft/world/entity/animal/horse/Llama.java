// Stand-in for Minecraft's Llama (not the real class): a chested horse with a coat variant that spits at targets.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.VariantHolder;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

public class Llama extends AbstractChestedHorse implements VariantHolder<Llama.Variant>, RangedAttackMob {
    private Variant variant = Variant.CREAMY;

    public Llama(EntityType<? extends Llama> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_28464_(Variant variant) {
        this.variant = variant;
    }

    @Override
    public Variant m_28554_() {
        return variant;
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        // Minecraft's Llama spits a projectile here; this stub deals 1.0 damage to the target at
        // once, with no projectile and ignoring power.
        target.m_6469_(m_269291_().m_269333_(this), 1.0F);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Variant", variant.ordinal());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        variant = Variant.m_262458_(tag.m_128451_("Variant"));
    }

    public enum Variant {
        CREAMY,
        WHITE,
        BROWN,
        GRAY;

        public static Variant m_262458_(int id) {
            Variant[] values = values();
            return values[Math.max(0, Math.min(values.length - 1, id))];
        }
    }
}
