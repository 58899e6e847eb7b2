// Stand-in for Minecraft's PotionUtils (not the real class): a potion stack's base potion and custom effects in its NBT tag.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public final class PotionUtils {
    private static final int WATER_COLOR = 0x385DC6;

    private PotionUtils() {
    }

    public static Potion m_43579_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? Potions.f_43598_ : BuiltInRegistries.f_256980_.m_7745_(ResourceLocation.m_135820_(tag.m_128461_("Potion")));
    }

    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        List<MobEffectInstance> effects = new ArrayList<>(m_43579_(stack).m_43488_());
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_("CustomPotionEffects", 9)) {
            ListTag list = tag.m_128437_("CustomPotionEffects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (effect != null) effects.add(effect);
            }
        }
        return effects;
    }

    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        ResourceLocation id = BuiltInRegistries.f_256980_.m_7981_(potion);
        if (potion == Potions.f_43598_) stack.m_41749_("Potion");
        else stack.m_41784_().m_128359_("Potion", id.toString());
        return stack;
    }

    public static ItemStack m_43552_(ItemStack stack, Collection<MobEffectInstance> effects) {
        if (effects.isEmpty()) return stack;
        CompoundTag tag = stack.m_41784_();
        ListTag list = tag.m_128437_("CustomPotionEffects", 10);
        for (MobEffectInstance effect : effects) list.add(effect.m_19555_(new CompoundTag()));
        tag.m_128365_("CustomPotionEffects", list);
        return stack;
    }

    // Average of the visible effects' colours, weighted by level; water blue when there are none.
    public static int m_43575_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_("CustomPotionColor", 99)) return tag.m_128451_("CustomPotionColor");
        List<MobEffectInstance> effects = m_43547_(stack);
        // An empty potion with no custom effects gets water blue here, but the game's PotionUtils
        // gives an empty potion its own separate colour before any averaging.
        if (effects.isEmpty()) return WATER_COLOR;
        float r = 0, g = 0, b = 0;
        int weight = 0;
        for (MobEffectInstance effect : effects) {
            if (!effect.m_19572_()) continue;
            int color = effect.m_19544_().m_19484_();
            int amount = effect.m_19564_() + 1;
            r += amount * ((color >> 16) & 0xFF) / 255.0F;
            g += amount * ((color >> 8) & 0xFF) / 255.0F;
            b += amount * (color & 0xFF) / 255.0F;
            weight += amount;
        }
        if (weight == 0) return 0;
        return (int) (r / weight * 255.0F) << 16 | (int) (g / weight * 255.0F) << 8 | (int) (b / weight * 255.0F);
    }
}
