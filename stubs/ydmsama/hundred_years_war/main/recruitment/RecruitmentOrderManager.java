// Stand-in for the Hundred Years War mod's RecruitmentOrderManager (not the real class): per-level queue of paid recruitment orders whose units spawn when their time is up.
package ydmsama.hundred_years_war.main.recruitment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import ydmsama.hundred_years_war.main.recruitment.data.RecruitmentConfig;

public class RecruitmentOrderManager {
    private static final Map<Level, RecruitmentOrderManager> MANAGERS = new WeakHashMap<>();

    /** Whether an order was accepted, and the message for the player. */
    public static final class CreationResult {
        private final boolean success;
        private final Component message;

        private CreationResult(boolean success, Component message) {
            this.success = success;
            this.message = message;
        }

        public static CreationResult success(Component message) {
            return new CreationResult(true, message);
        }

        public static CreationResult fail(Component message) {
            return new CreationResult(false, message);
        }

        public boolean isSuccess() {
            return success;
        }

        public Component getMessage() {
            return message;
        }
    }

    /** One unit waiting to be spawned: its entity type id and equipment tier. */
    static final class QueuedUnit {
        private final String type;
        private final int tier;

        QueuedUnit(String type, int tier) {
            this.type = type;
            this.tier = tier;
        }

        String getType() {
            return type;
        }

        int getTier() {
            return tier;
        }

        boolean isValid() {
            ResourceLocation id = ResourceLocation.m_135820_(type);
            return id != null && ForgeRegistries.ENTITY_TYPES.getValue(id) != null;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Type", type);
            tag.m_128405_("Tier", tier);
            return tag;
        }

        static QueuedUnit load(CompoundTag tag) {
            return new QueuedUnit(tag.m_128461_("Type"), tag.m_128451_("Tier"));
        }
    }

    /** The units of one cart line, spawned one after the other. */
    static final class QueuedBatch {
        private final List<QueuedUnit> queuedUnits;
        private int nextUnitIndex;

        QueuedBatch(List<QueuedUnit> queuedUnits) {
            this.queuedUnits = new ArrayList<>(queuedUnits);
        }

        boolean isDone() {
            return nextUnitIndex >= queuedUnits.size();
        }

        /** Spawns the next unit at the anchor entity, owned by owner. */
        void spawnNextUnit(ServerLevel world, BlockPos anchor, Entity entity, UUID owner, boolean supply) {
            if (isDone()) {
                return;
            }
            QueuedUnit unit = queuedUnits.get(nextUnitIndex++);
            EntityType<?> type = unit.isValid() ? ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(unit.getType())) : null;
            Entity spawned = type == null ? null : type.m_20615_(world);
            if (spawned == null) {
                return;
            }
            spawned.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), 0.0F);
            if (spawned instanceof BaseCombatSupport support) {
                support.m_30586_(owner);
                support.setEquipment(unit.getTier());
                support.setRequiresSupply(supply);
                support.setHomePosition(anchor);
            }
            world.m_7967_(spawned);
        }
    }

    /** A paid order: its batches and the game time its units are ready. */
    static final class RecruitmentOrder {
        private final UUID owner;
        private final BlockPos anchor;
        private final long readyAt;
        private final List<QueuedBatch> queuedBatches;

        RecruitmentOrder(UUID owner, BlockPos anchor, long readyAt, List<QueuedBatch> queuedBatches) {
            this.owner = owner;
            this.anchor = anchor;
            this.readyAt = readyAt;
            this.queuedBatches = new ArrayList<>(queuedBatches);
        }
    }

    private final List<RecruitmentOrder> orders = new ArrayList<>();
    private final ServerLevel serverLevel;

    private RecruitmentOrderManager(ServerLevel level) {
        this.serverLevel = level;
    }

    public static synchronized RecruitmentOrderManager get(ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, ignored -> new RecruitmentOrderManager(level));
    }

    public int getPendingUnitCount(UUID owner) {
        int count = 0;
        for (RecruitmentOrder order : orders) {
            if (order.owner.equals(owner)) {
                for (QueuedBatch batch : order.queuedBatches) {
                    count += batch.queuedUnits.size() - batch.nextUnitIndex;
                }
            }
        }
        return count;
    }

    /**
     * Checks every line (known level, access, experience levels and items), takes the costs and queues the units at the
     * player's position; they spawn after the levels' time costs.
     */
    public CreationResult createOrder(ServerPlayer player, List<RecruitmentOrderPacket.RecruitmentEntry> entries) {
        if (entries.isEmpty()) {
            return CreationResult.fail(Component.m_237115_("recruitment.hundred_years_war.empty_order"));
        }
        int experience = 0;
        long seconds = 0;
        Map<String, Integer> items = new LinkedHashMap<>();
        List<QueuedBatch> batches = new ArrayList<>();
        for (RecruitmentOrderPacket.RecruitmentEntry entry : entries) {
            RecruitmentConfig.ArmyLevelConfig level = RecruitmentConfigManager.getArmyLevelConfig(
                    entry.categoryId(), entry.unitTypeId(), entry.level());
            if (level == null || entry.quantity() < 1
                    || !RecruitmentConfigManager.canPlayerAccessUnit(player, entry.categoryId(), entry.unitTypeId())
                    || !RecruitmentConditionChecker.checkConditions(player, level)) {
                return CreationResult.fail(Component.m_237110_("recruitment.hundred_years_war.unavailable",
                        entry.unitTypeId()));
            }
            experience += Math.max(0, level.getExpCost()) * entry.quantity();
            seconds += (long) Math.max(0, level.getTimeCostSeconds()) * entry.quantity();
            if (level.getItemCosts() != null) {
                for (RecruitmentConfig.ItemCost cost : level.getItemCosts()) {
                    items.merge(RecruitmentMaterialHelper.normalizeCostId(cost.getItemId()),
                            Math.max(0, cost.getCount()) * entry.quantity(), Integer::sum);
                }
            }
            List<QueuedUnit> units = new ArrayList<>();
            for (int i = 0; i < entry.quantity(); i++) {
                for (RecruitmentConfig.UnitEntry spawn : level.getUnits() == null
                        ? List.<RecruitmentConfig.UnitEntry>of() : level.getUnits()) {
                    RecruitmentConfig.CountRange range = spawn.getCountRange();
                    int min = range == null ? 1 : Math.max(1, range.getMin());
                    int max = range == null ? min : Math.max(min, range.getMax());
                    int count = min + player.m_217043_().m_188503_(max - min + 1);
                    for (int n = 0; n < count; n++) {
                        units.add(new QueuedUnit(spawn.getEntityType(), spawn.getEquipmentLevel()));
                    }
                }
            }
            batches.add(new QueuedBatch(units));
        }
        if (!player.m_7500_()) {
            if (player.f_36078_ < experience) {
                return CreationResult.fail(Component.m_237115_("recruitment.hundred_years_war.not_enough_experience"));
            }
            for (Map.Entry<String, Integer> cost : items.entrySet()) {
                if (count(player.m_150109_(), cost.getKey()) < cost.getValue()) {
                    return CreationResult.fail(Component.m_237110_("recruitment.hundred_years_war.not_enough_items",
                            cost.getKey()));
                }
            }
            player.m_6749_(-experience);
            items.forEach((id, amount) -> take(player.m_150109_(), id, amount));
        }
        orders.add(new RecruitmentOrder(player.m_20148_(), player.m_20183_(),
                serverLevel.m_46467_() + seconds * 20L, batches));
        return CreationResult.success(Component.m_237115_("recruitment.hundred_years_war.order_created"));
    }

    private static boolean matches(ItemStack stack, String costId) {
        if (stack.m_41619_()) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (key == null) {
            return false;
        }
        return RecruitmentMaterialHelper.ANY_LOG.equals(costId) ? key.m_135815_().endsWith("_log")
                : key.toString().equals(costId);
    }

    private static int count(Inventory inventory, String costId) {
        int total = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (matches(stack, costId)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    private static void take(Inventory inventory, String costId, int amount) {
        for (int slot = 0; slot < inventory.m_6643_() && amount > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (matches(stack, costId)) {
                int taken = Math.min(amount, stack.m_41613_());
                stack.m_41774_(taken);
                amount -= taken;
            }
        }
    }

    /** Spawns one unit per ready batch and drops finished orders. */
    public void tick() {
        long now = serverLevel.m_46467_();
        for (RecruitmentOrder order : List.copyOf(orders)) {
            if (now < order.readyAt) {
                continue;
            }
            Entity anchor = serverLevel.m_46003_(order.owner);
            for (QueuedBatch batch : order.queuedBatches) {
                if (!batch.isDone() && anchor != null) {
                    batch.spawnNextUnit(serverLevel, order.anchor, anchor, order.owner, true);
                }
            }
            if (order.queuedBatches.stream().allMatch(QueuedBatch::isDone)) {
                orders.remove(order);
            }
        }
    }
}
