/*
 * Registers the held-item projectile entity type and builds configured projectiles from a mob's
 * held stack. register must be given the event bus so the deferred type exists before create calls
 * TYPE.get().
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.garmera.hywrecruitmentmanager.editor.data.HeldItemThrowSpec;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class HeldItemProjectiles {
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES,
        "hyw_recruitment_manager");
    /**
     * A 0.25 by 0.25 box, client tracking range 8, and an update interval of 1 tick.
     */
    public static final RegistryObject<EntityType<HeldItemProjectile>> TYPE = TYPES.register(
        "held_item_projectile", () -> EntityType.Builder.<HeldItemProjectile>m_20704_(HeldItemProjectile::new,
                MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(8).m_20717_(1)
            .m_20712_("hyw_recruitment_manager:held_item_projectile"));

    private HeldItemProjectiles() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    public static HeldItemProjectile create(Mob source, HeldItemThrowSpec spec, int pierce) {
        // Any hand other than OFF means the main hand. An empty stack gives null, and so can
        // entity creation. The result is only configured here, not positioned, owned or added to
        // the level, so callers must handle null and do those steps.
        var hand = spec.hand() == HeldItemThrowSpec.Hand.OFF ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack stack = source.m_21120_(hand);
        if (stack.m_41619_()) {
            return null;
        }
        HeldItemProjectile projectile = TYPE.get().m_20615_(source.m_9236_());
        if (projectile != null) {
            projectile.configure(stack, spec, pierce);
        }
        return projectile;
    }
}
