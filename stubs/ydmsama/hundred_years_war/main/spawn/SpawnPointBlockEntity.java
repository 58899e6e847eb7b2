// Stand-in for the Hundred Years War mod's SpawnPointBlockEntity (not the real class): a block that spawns weighted unit entries.
package ydmsama.hundred_years_war.main.spawn;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.AttackStrategy;

public class SpawnPointBlockEntity extends BlockEntity {
    /** One spawnable entry: the entity (type) id, its weight, level and equipment tier, and the orders it starts with. */
    public record SpawnEntry(ResourceLocation entityId, int weight, int level, int equipmentLevel, boolean hold,
            AttackStrategy attackStrategy) {
    }

    private List<SpawnEntry> spawnEntries = new ArrayList<>();

    public SpawnPointBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public List<SpawnEntry> getSpawnEntries() {
        return List.copyOf(spawnEntries);
    }

    public void setSpawnEntries(List<SpawnEntry> entries) {
        this.spawnEntries = new ArrayList<>(entries);
        m_6596_();
    }

    /** A weighted random pick, or null when there is nothing to spawn. */
    protected SpawnEntry chooseEntry(RandomSource random) {
        int total = spawnEntries.stream().mapToInt(entry -> Math.max(0, entry.weight())).sum();
        if (total <= 0) {
            return null;
        }
        int roll = random.m_188503_(total);
        for (SpawnEntry entry : spawnEntries) {
            roll -= Math.max(0, entry.weight());
            if (roll < 0) {
                return entry;
            }
        }
        return null;
    }

    /** Spawns one chosen entry on top of the block; returns what was spawned, or null. */
    public Entity performSpawn(ServerLevel level) {
        SpawnEntry entry = chooseEntry(level.m_213780_());
        if (entry == null) {
            return null;
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(entry.entityId());
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) {
            return null;
        }
        BlockPos above = m_58899_().m_7494_();
        entity.m_7678_(above.m_123341_() + 0.5D, above.m_123342_(), above.m_123343_() + 0.5D, 0.0F, 0.0F);
        if (entity instanceof BaseCombatEntity unit) {
            unit.setLevel(entry.level());
            unit.setCommandHold(entry.hold());
            unit.setAttackStrategy(entry.attackStrategy());
            unit.setHomePosition(above);
        }
        return level.m_8860_(entity) ? entity : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ListTag list = new ListTag();
        for (SpawnEntry entry : spawnEntries) {
            CompoundTag saved = new CompoundTag();
            saved.m_128359_("EntityId", entry.entityId().toString());
            saved.m_128405_("Weight", entry.weight());
            saved.m_128405_("Level", entry.level());
            saved.m_128405_("EquipmentLevel", entry.equipmentLevel());
            saved.m_128379_("Hold", entry.hold());
            saved.m_128359_("AttackStrategy", entry.attackStrategy().getId());
            list.add(saved);
        }
        tag.m_128365_("SpawnEntries", list);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        spawnEntries = new ArrayList<>();
        for (Tag raw : tag.m_128437_("SpawnEntries", 10)) {
            CompoundTag saved = (CompoundTag) raw;
            spawnEntries.add(new SpawnEntry(new ResourceLocation(saved.m_128461_("EntityId")),
                    saved.m_128451_("Weight"), saved.m_128451_("Level"), saved.m_128451_("EquipmentLevel"),
                    saved.m_128471_("Hold"), AttackStrategy.fromId(saved.m_128461_("AttackStrategy"))));
        }
    }
}
