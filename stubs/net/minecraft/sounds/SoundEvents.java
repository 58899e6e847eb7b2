// Stand-in for Minecraft's SoundEvents (not the real class): the vanilla sounds the mod plays, registered in Forge's sound registry.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class SoundEvents {
    public static final SoundEvent f_11841_ = register("item.crossbow.loading_end");
    public static final SoundEvent f_11857_ = register("entity.egg.throw");
    public static final SoundEvent f_11872_ = register("block.fence_gate.close");
    public static final SoundEvent f_11873_ = register("block.fence_gate.open");
    public static final SoundEvent f_11874_ = register("item.firecharge.use");
    public static final SoundEvent f_11877_ = register("entity.firework_rocket.launch");
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    public static final SoundEvent f_11915_ = register("entity.generic.hurt");
    public static final SoundEvent f_12346_ = register("item.shield.block");
    public static final Holder.Reference<SoundEvent> f_12355_ = registerForHolder("block.note_block.bell");
    public static final SoundEvent f_12382_ = register("entity.skeleton.shoot");
    public static final SoundEvent f_12436_ = register("entity.splash_potion.break");
    public static final SoundEvent f_12473_ = register("entity.snowball.throw");
    public static final SoundEvent f_12514_ = register("item.trident.hit_ground");
    public static final SoundEvent f_12518_ = register("item.trident.riptide_1");
    public static final SoundEvent f_12520_ = register("item.trident.throw");
    public static final SoundEvent f_12553_ = register("entity.splash_potion.throw");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        // Minecraft puts each vanilla sound in its built-in sound registry; this stub registers it
        // in ForgeRegistries.SOUND_EVENTS as SoundEvents loads.
        ResourceLocation id = new ResourceLocation(name);
        SoundEvent event = SoundEvent.m_262824_(id);
        ForgeRegistries.SOUND_EVENTS.register(id, event);
        return event;
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        SoundEvent event = register(name);
        ResourceKey<SoundEvent> key = ResourceKey.m_135785_(ForgeRegistries.SOUND_EVENTS.getRegistryKey(), event.m_11660_());
        return new Holder.Reference<>(key, event) {
        };
    }
}
