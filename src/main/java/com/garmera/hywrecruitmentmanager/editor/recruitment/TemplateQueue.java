/*
 * Validates an incoming recruitment order that names any unit type in the mod's own namespace,
 * then carries the owner and the matched template through per-thread state so the units being
 * queued can be tagged. The begin method checks line and unit counts, total experience cost, and
 * boss and miniboss caps against roster units plus units still waiting in queues. It sets the
 * context only when every check passes. The select, attach and end methods must then run on the
 * same thread, in that order, for each order. The pending method scans every level's recruitment
 * orders to count an owner's queued units of one rank.
 */
package com.garmera.hywrecruitmentmanager.editor.recruitment;

import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateSpawner;
import com.garmera.hywrecruitmentmanager.mixin.ManagedRecruitmentBatchAccess;
import com.garmera.hywrecruitmentmanager.mixin.ManagedRecruitmentOrderAccess;
import com.garmera.hywrecruitmentmanager.mixin.ManagedRecruitmentOrdersAccess;
import com.garmera.hywrecruitmentmanager.unit.data.UnitRank;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import ydmsama.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import ydmsama.hundred_years_war.main.recruitment.RecruitmentOrderManager;

/**
 * Validates managed recruitment orders and binds queued units to their native template entries.
 */
public final class TemplateQueue {
    /**
     * Holds state only between begin and end on one thread; null means the current order is
     * unmanaged or was rejected, which turns select and attach into no-ops.
     */
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    private TemplateQueue() {
    }

    public static void begin(ServerPlayer owner, List<RecruitmentOrderPacket.RecruitmentEntry> lines) {
        // Cleared first so an unmanaged or rejected order never inherits an owner or template left
        // by an earlier order on this thread.
        CONTEXT.remove();

        boolean managed = lines.stream().anyMatch(line -> line.unitTypeId().startsWith("hyw_recruitment_manager:"));
        if (!managed) return;

        if (lines.size() > 64) throw new IllegalArgumentException("Too many recruitment lines");
        int count = 0, bosses = 0, minis = 0;
        long experience = 0;
        for (RecruitmentOrderPacket.RecruitmentEntry line : lines) {
            // The running total is updated inside the test, so the line that pushes the order past
            // 256 throws; lines of 200 and 100 pass the first (count 200) and fail on the second
            // (count 300).
            if (line.quantity() < 1 || line.quantity() > 256 || (count += line.quantity()) > 256) {
                throw new IllegalArgumentException("Recruit at most 256 units per order");
            }
            Optional<UnitTemplate> match = NativeTemplateCatalog.find(
                    line.categoryId(), line.unitTypeId(), line.level());
            // Namespaced lines must resolve to a template, while other unmatched lines are skipped
            // below and add nothing to cost or caps.
            if (line.unitTypeId().startsWith("hyw_recruitment_manager:") && match.isEmpty()) {
                throw new IllegalArgumentException("Unknown managed recruitment level");
            }
            if (match.isEmpty()) continue;
            TemplateSpawner.validate(owner.m_284548_(), match.get());
            // Accumulated in a long and checked after each line; 256 units costing 10,000,000 each
            // give 2,560,000,000, above Integer.MAX_VALUE, so the order throws.
            experience += (long) line.quantity() * match.get().xpCost();
            if (experience > Integer.MAX_VALUE) throw new IllegalArgumentException("Experience cost overflow");
            if (match.get().rank() == UnitRank.BOSS) bosses += line.quantity();
            if (match.get().rank() == UnitRank.MINIBOSS) minis += line.quantity();
        }
        UnitRoster roster = UnitRoster.get(owner.f_8924_);
        // Roster count, queued units and this order are summed as a long; with a cap of 3, one
        // boss on the roster, one pending and two ordered give 4, so it throws.
        if (bosses > 0 && (long) roster.count(owner.m_20148_(), UnitRank.BOSS)
                + pending(owner.f_8924_, owner.m_20148_(), UnitRank.BOSS) + bosses
                > HyrmConfig.MAX_BOSSES_PER_PLAYER.get()) {
            throw new IllegalArgumentException("Boss limit includes units waiting in recruitment");
        }
        if (minis > 0 && (long) roster.count(owner.m_20148_(), UnitRank.MINIBOSS)
                + pending(owner.f_8924_, owner.m_20148_(), UnitRank.MINIBOSS) + minis
                > HyrmConfig.MAX_MINIBOSSES_PER_PLAYER.get()) {
            throw new IllegalArgumentException("Miniboss limit includes units waiting in recruitment");
        }

        // The template stays null until select is called for a specific line.
        CONTEXT.set(new Context(owner.m_20148_(), null));
    }

    /**
     * Swaps in the catalog match for the line about to be queued; a line with no match stores
     * null, so attach leaves its units untagged.
     */
    public static void select(String categoryId, String unitTypeId, int level) {
        Context current = CONTEXT.get();
        if (current == null) return;
        CONTEXT.set(new Context(current.owner,
                NativeTemplateCatalog.find(categoryId, unitTypeId, level).orElse(null)));
    }

    public static void attach(QueuedTemplate unit) {
        Context current = CONTEXT.get();
        if (current == null || current.template == null) return;
        unit.hyrm$assign(current.template, current.owner);
    }

    /**
     * Must run once queuing finishes so this order's owner and template cannot reach a later call
     * on the same thread.
     */
    public static void end() {
        CONTEXT.remove();
    }

    /**
     * Casts each order, batch and unit to the access interfaces, so every entry must implement
     * them. Entries before a batch's next index are skipped, and untagged units are never counted.
     */
    public static int pending(MinecraftServer server, UUID owner, UnitRank rank) {
        int count = 0;
        for (ServerLevel level : server.m_129785_()) {
            for (Object orderObject : ((ManagedRecruitmentOrdersAccess)
                    RecruitmentOrderManager.get(level)).hyrm$orders()) {
                ManagedRecruitmentOrderAccess order = (ManagedRecruitmentOrderAccess) orderObject;
                for (Object batchObject : order.hyrm$batches()) {
                    ManagedRecruitmentBatchAccess batch = (ManagedRecruitmentBatchAccess) batchObject;
                    List<?> units = batch.hyrm$units();
                    for (int index = batch.hyrm$next(); index < units.size(); index++) {
                        QueuedTemplate unit = (QueuedTemplate) units.get(index);
                        if (unit.hyrm$template() != null
                                && owner.equals(unit.hyrm$owner())
                                && unit.hyrm$template().rank() == rank) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    private record Context(UUID owner, UnitTemplate template) {
    }
}
