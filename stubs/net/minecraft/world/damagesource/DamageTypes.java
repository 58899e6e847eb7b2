// Stand-in for Minecraft's DamageTypes (not the real class): keys of the vanilla damage types and their registry.
package net.minecraft.world.damagesource;

import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> f_268566_ = key("mob_attack");
    ResourceKey<DamageType> f_268511_ = key("mob_attack_no_aggro");
    ResourceKey<DamageType> f_268464_ = key("player_attack");
    ResourceKey<DamageType> f_268722_ = key("drown");

    List<String> VANILLA = List.of("in_fire", "lightning_bolt", "on_fire", "lava", "hot_floor", "in_wall", "cramming", "drown",
            "starve", "cactus", "fall", "fly_into_wall", "out_of_world", "generic", "magic", "wither", "dragon_breath", "dry_out",
            "sweet_berry_bush", "freeze", "stalagmite", "falling_block", "falling_anvil", "falling_stalactite", "sting",
            "mob_attack", "mob_attack_no_aggro", "player_attack", "arrow", "trident", "mob_projectile", "fireworks", "fireball",
            "unattributed_fireball", "wither_skull", "thrown", "indirect_magic", "thorns", "explosion", "player_explosion",
            "sonic_boom", "bad_respawn_point", "outside_border", "generic_kill");

    static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
    }

    // A fresh registry holding every vanilla damage type, with the vanilla tags the mod checks bound.
    static MappedRegistry<DamageType> vanilla() {
        MappedRegistry<DamageType> registry = new MappedRegistry<>(Registries.f_268580_);
        for (String name : VANILLA) {
            var holder = registry.register(key(name), new DamageType(name));
            if (name.endsWith("explosion") || name.equals("bad_respawn_point")) holder.m_205769_(List.of(net.minecraft.tags.DamageTypeTags.f_268415_));
            if (name.equals("fall") || name.equals("stalagmite")) holder.m_205769_(List.of(net.minecraft.tags.DamageTypeTags.f_268549_));
            if (name.equals("sonic_boom") || name.startsWith("falling_") || name.equals("in_wall") || name.equals("cramming")
                    || name.equals("drown") || name.equals("starve") || name.equals("out_of_world") || name.equals("generic_kill")
                    || name.equals("magic") || name.equals("wither") || name.equals("indirect_magic") || name.equals("freeze")
                    || name.equals("on_fire") || name.equals("fall") || name.equals("outside_border")) {
                holder.m_205769_(List.of(net.minecraft.tags.DamageTypeTags.f_276146_));
            }
        }
        return registry;
    }
}
