package com.garmera.hywrecruitmentmanager.combat.ai;

import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraftforge.event.entity.living.LivingGetProjectileEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Enforces a held ranged weapon's authored ammunition without disabling natural ammo discovery. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class ManagedAmmunition {

    /**
     * Keeps the raw configured id with its decoded stack, so decoding reruns only when the id
     * changes.
     */
    private record Selection(String encoded, ItemStack snapshot) {}

    /**
     * Weak keys keep no mob alive through the cache. Synchronized for access from more than one
     * thread.
     */
    private static final Map<Mob, Selection> SELECTED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ManagedAmmunition() {}

    /** Returns a copy of the mob's configured ammunition when the weapon accepts it. */
    public static ItemStack selected(Mob mob, ItemStack weapon) {
        String id = NativeTemplateSettings.projectileAmmo(mob);
        if (id.isEmpty() || !(weapon.m_41720_() instanceof ProjectileWeaponItem ranged)) {
            // No configured ammo or no ranged weapon returns empty, leaving natural ammo lookup
            // alone.
            return ItemStack.f_41583_;
        }
        Selection cached = SELECTED.get(mob);
        if (cached == null || !cached.encoded().equals(id)) {
            ItemStack snapshot;
            try { snapshot = ItemStackSelection.decode(id); }
            catch (RuntimeException invalid) { snapshot = ItemStack.f_41583_; }
            cached = new Selection(id, snapshot);
            SELECTED.put(mob, cached);
        }
        // A copy, so callers cannot alter the cached snapshot.
        ItemStack ammo = cached.snapshot().m_41777_();
        // The kind must still fit this exact weapon. A stored stone cannot
        // authorize an authored crossbow/bow to fire something unrelated.
        return ranged.m_6437_().test(ammo) || ranged.m_6442_().test(ammo)
                ? ammo : ItemStack.f_41583_;
    }

    /** Returns the configured arrow of the first hand whose weapon accepts one. */
    public static ItemStack selectedArrow(Mob mob) {
        // Main hand is checked before off hand.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack ammo = selected(mob, mob.m_21120_(hand));
            // Accepted ammo that is not an arrow item is skipped.
            if (ammo.m_41720_() instanceof ArrowItem) return ammo;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Lowest priority so the configured ammo overrides earlier listeners. An empty result leaves
     * their choice.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void projectile(LivingGetProjectileEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        ItemStack ammo = selected(mob, event.getProjectileWeaponItemStack());
        if (!ammo.m_41619_()) event.setProjectileItemStack(ammo);
    }
}
