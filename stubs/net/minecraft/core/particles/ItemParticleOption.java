// Stand-in for Minecraft's ItemParticleOption (not the real class): item bits of a given stack.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    static final ParticleOptions.Deserializer<ItemParticleOption> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public ItemParticleOption m_5739_(ParticleType<ItemParticleOption> type, StringReader reader) throws CommandSyntaxException {
            reader.expect(' ');
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ' && reader.peek() != '{') reader.skip();
            return of(type, reader.getString().substring(start, reader.getCursor()));
        }

        @Override
        public ItemParticleOption m_6507_(ParticleType<ItemParticleOption> type, FriendlyByteBuf buffer) {
            return of(type, buffer.m_130136_(256));
        }
    };

    private static ItemParticleOption of(ParticleType<ItemParticleOption> type, String itemId) {
        return new ItemParticleOption(type, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(itemId))));
    }

    private final ParticleType<ItemParticleOption> type;
    private final ItemStack itemStack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack itemStack) {
        this.type = type;
        this.itemStack = itemStack;
    }

    @Override
    public ParticleType<ItemParticleOption> m_6012_() {
        return type;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        // Only the item id is written, as a string of at most 256 chars; Minecraft writes the
        // whole stack, count and NBT included.
        buffer.m_130072_(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(itemStack.m_41720_())), 256);
    }

    @Override
    public String m_5942_() {
        return BuiltInRegistries.f_257034_.m_7981_(type) + " " + BuiltInRegistries.f_257033_.m_7981_(itemStack.m_41720_());
    }
}
