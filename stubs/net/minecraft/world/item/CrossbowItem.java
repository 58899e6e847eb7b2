// Stand-in for Minecraft's CrossbowItem (not the real class): a crossbow whose loaded projectiles live in its NBT tag.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CrossbowItem extends ProjectileWeaponItem {
    private static final String CHARGED = "Charged";
    private static final String CHARGED_PROJECTILES = "ChargedProjectiles";

    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    public static boolean m_40932_(ItemStack crossbow) {
        CompoundTag tag = crossbow.m_41783_();
        return tag != null && tag.m_128471_(CHARGED);
    }

    public static void m_40884_(ItemStack crossbow, boolean charged) {
        crossbow.m_41784_().m_128379_(CHARGED, charged);
    }

    // Ticks needed to load, shortened by Quick Charge.
    public static int m_40939_(ItemStack crossbow) {
        Enchantment quick = BuiltInRegistries.f_256876_.m_7745_(new ResourceLocation("quick_charge"));
        int quickCharge = quick == null ? 0 : EnchantmentHelper.m_44843_(quick, crossbow);
        return quickCharge == 0 ? 25 : 25 - 5 * quickCharge;
    }

    private static List<ItemStack> chargedProjectiles(ItemStack crossbow) {
        List<ItemStack> projectiles = new ArrayList<>();
        CompoundTag tag = crossbow.m_41783_();
        if (tag != null && tag.m_128425_(CHARGED_PROJECTILES, 9)) {
            ListTag list = tag.m_128437_(CHARGED_PROJECTILES, 10);
            for (int i = 0; i < list.size(); i++) projectiles.add(ItemStack.m_41712_(list.m_128728_(i)));
        }
        return projectiles;
    }

    public static boolean m_40871_(ItemStack crossbow, Item projectile) {
        return chargedProjectiles(crossbow).stream().anyMatch(stack -> stack.m_150930_(projectile));
    }

    // Fires every loaded arrow along the shooter's look, spreading extra arrows sideways, then empties the crossbow.
    public static void m_40887_(Level level, LivingEntity shooter, InteractionHand hand, ItemStack crossbow, float velocity,
            float inaccuracy) {
        List<ItemStack> projectiles = chargedProjectiles(crossbow);
        for (int i = 0; i < projectiles.size(); i++) {
            ItemStack ammo = projectiles.get(i);
            // Fireworks are skipped here; Minecraft's crossbow fires loaded rockets too.
            if (!(ammo.m_41720_() instanceof ArrowItem arrowItem)) continue;
            float angle = i == 0 ? 0.0F : (i % 2 == 1 ? -10.0F : 10.0F);
            AbstractArrow arrow = arrowItem.m_6394_(level, ammo, shooter);
            // Side shots turn about the world's vertical; Minecraft turns them about the shooter's
            // up vector.
            Vec3 direction = shooter.m_20154_().m_82524_((float) Math.toRadians(angle));
            arrow.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, velocity, inaccuracy);
            level.m_7967_(arrow);
            // Side shots cost 3 durability here; Minecraft charges 1 per arrow and 3 per rocket,
            // whatever the order.
            crossbow.m_41622_(i == 0 ? 1 : 3, shooter, broken -> broken.m_21190_(hand));
        }
        if (crossbow.m_41783_() != null) crossbow.m_41783_().m_128473_(CHARGED_PROJECTILES);
    }

    @Override
    public Predicate<ItemStack> m_6437_() {
        // This accepts fireworks; Minecraft's crossbow allows only arrows here and takes fireworks
        // only through the held-ammunition predicate.
        return stack -> stack.m_41720_() instanceof ArrowItem || stack.m_150930_(Items.f_42688_);
    }

    @Override
    public Predicate<ItemStack> m_6442_() {
        return m_6437_();
    }

    @Override
    public int m_6615_() {
        return 8;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return m_40939_(stack) + 3;
    }
}
