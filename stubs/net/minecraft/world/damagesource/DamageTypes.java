// Stand-in for Minecraft's DamageTypes (not the real class): keys of the vanilla damage types and a registry holding them.
package net.minecraft.world.damagesource;

import java.util.List;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;

public interface DamageTypes {
    ResourceKey<DamageType> f_268566_ = key("mob_attack");
    ResourceKey<DamageType> f_268511_ = key("mob_attack_no_aggro");
    ResourceKey<DamageType> f_268464_ = key("player_attack");
    ResourceKey<DamageType> f_268722_ = key("drown");

    static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
    }

    // A fresh registry of every vanilla damage type, with the vanilla tags the mod checks bound.
    static MappedRegistry<DamageType> vanilla() {
        Set<String> explosions = Set.of("explosion", "player_explosion", "bad_respawn_point");
        Set<String> falls = Set.of("fall", "stalagmite");
        Set<String> unblockable = Set.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "freeze", "starve", "fall",
                "out_of_world", "generic_kill", "magic", "indirect_magic", "wither", "dragon_breath", "sonic_boom",
                "falling_stalactite", "stalagmite", "outside_border");
        MappedRegistry<DamageType> registry = new MappedRegistry<>(Registries.f_268580_);
        for (String name : List.of("in_fire", "lightning_bolt", "on_fire", "lava", "hot_floor", "in_wall", "cramming", "drown",
                "starve", "cactus", "fall", "fly_into_wall", "out_of_world", "generic", "magic", "wither", "dragon_breath", "dry_out",
                "sweet_berry_bush", "freeze", "stalagmite", "falling_block", "falling_anvil", "falling_stalactite", "sting",
                "mob_attack", "mob_attack_no_aggro", "player_attack", "arrow", "trident", "mob_projectile", "fireworks", "fireball",
                "unattributed_fireball", "wither_skull", "thrown", "indirect_magic", "thorns", "explosion", "player_explosion",
                "sonic_boom", "bad_respawn_point", "outside_border", "generic_kill")) {
            Holder.Reference<DamageType> holder = registry.register(key(name), new DamageType(name));
            // Only these three tags are bound, from the three sets above; every other damage type
            // tag holds none of these holders, unlike the game's data-driven tags.
            if (explosions.contains(name)) holder.m_205769_(List.of(DamageTypeTags.f_268415_));
            if (falls.contains(name)) holder.m_205769_(List.of(DamageTypeTags.f_268549_));
            if (unblockable.contains(name)) holder.m_205769_(List.of(DamageTypeTags.f_276146_));
        }
        return registry;
    }
}
