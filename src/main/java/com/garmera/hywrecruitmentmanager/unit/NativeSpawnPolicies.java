package com.garmera.hywrecruitmentmanager.unit;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.data.BehaviorExtensions;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.unit.roster.UnitRoster;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.entity.PartEntity;

/**
 * Spawn policy checks for native descendants, plus a per-thread marker for spawns the mod runs
 * itself.
 */
public final class NativeSpawnPolicies {
    /**
     * Nesting depth rather than a flag, so an inner configured call that returns does not end the
     * outer region.
     */
    private static final ThreadLocal<Integer> CONFIGURED = ThreadLocal.withInitial(() -> 0);

    private NativeSpawnPolicies() {}

    public static void configured(Runnable spawn) {
        int depth = CONFIGURED.get();
        CONFIGURED.set(depth + 1);
        try {
            spawn.run();
        } finally {
            // The outermost call removes the entry, and inner calls restore the outer depth, even
            // when spawn throws.
            if (depth == 0) {
                CONFIGURED.remove();
            } else {
                CONFIGURED.set(depth);
            }
        }
    }

    /**
     * Whether the current thread is running inside a {@link #configured(Runnable)} region.
     */
    public static boolean configured() {
        return CONFIGURED.get() > 0;
    }

    /**
     * Runs {@code spawn} inside the {@link #configured(Runnable)} region and returns its result.
     */
    public static boolean configuredInsert(BooleanSupplier spawn) {
        // One-element array because the lambda may only capture effectively final locals; if spawn
        // throws, the exception propagates and nothing is returned.
        boolean[] inserted = {false};
        configured(() -> inserted[0] = spawn.getAsBoolean());
        return inserted[0];
    }

    /**
     * Whether a descendant should be blocked under {@code policy}: initial children follow
     * {@code spawnNativeCompanions}, children of a dying source follow {@code blockNativeDeathSpawns}
     * and all others follow {@code blockNativeSummons}.
     */
    public static boolean block(BehaviorExtensions policy, boolean initialChild, boolean sourceDying, boolean sourceDiscarded) {
        if (sourceDiscarded) {
            // A source that was discarded rather than killed never blocks its descendants.
            return false;
        }
        return initialChild
                ? !policy.spawnNativeCompanions()
                : sourceDying ? policy.blockNativeDeathSpawns() : policy.blockNativeSummons();
    }

    public static boolean block(Mob source, Mob descendant, boolean initialChild) {
        // The source itself and its own multipart pieces are never blocked. This check runs before
        // the dummy check, so even a preview dummy keeps its parts.
        if (source == descendant || essential(source, descendant)) {
            return false;
        }
        // Preview dummies block every other descendant, whatever their settings.
        if (MagePreviewService.isDummy(source)) {
            return true;
        }
        if (!NativeTemplateSettings.managed(source)) {
            return false;
        }
        // A removed source whose removal reason is a discard is treated as a phase change, not a death.
        boolean sourceDiscarded = source.m_213877_()
                && source.m_146911_() == Entity.RemovalReason.DISCARDED;
        return block(NativeTemplateSettings.behavior(source).extensions(),
                initialChild, source.m_21224_(), sourceDiscarded);
    }

    /**
     * The policy gate for a saved spawn origin; an unreadable behavior never blocks.
     */
    public static boolean block(SpawnDescendants.Origin origin) {
        // A saved origin is always judged as a non-initial child of a source that was not
        // discarded.
        if (origin == null || SpawnDescendants.configured(origin)) {
            return false;
        }
        try {
            EntityBehavior behavior = TemplateCodec.GSON.fromJson(
                    origin.policy().m_128461_("behavior"), EntityBehavior.class);
            // A behavior that parses to null does not block; parse failures land in the catch
            // below.
            return behavior != null && block(
                    behavior.extensions(),
                    false,
                    origin.policy().m_128471_("sourceDying"),
                    false);
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    private static boolean essential(Mob source, Entity descendant) {
        // getParts can be null even on a multipart entity. Parts are matched by identity.
        if (source.isMultipartEntity() && source.getParts() != null) {
            for (PartEntity<?> part : source.getParts()) {
                if (part == descendant) {
                    return true;
                }
            }
        }
        return descendant instanceof PartEntity<?> part && part.getParent() == source;
    }

    /** Removes a helper's server-side management links, detaches it and discards it. */
    public static void remove(Mob helper) {
        // Roster, combat and movement links are dropped only on a server level; the last three
        // calls run on either side.
        if (helper.m_9236_() instanceof ServerLevel level) {
            UnitRoster.get(level.m_7654_()).remove(helper.m_20148_());
            CombatService.forget(helper);
            MovementService.cancelOwnUnit(helper);
        }
        helper.m_8127_();
        helper.m_20153_();
        helper.m_146870_();
    }
}
