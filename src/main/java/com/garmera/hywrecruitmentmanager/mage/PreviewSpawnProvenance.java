/*
 * Marks preview actors on the server as explicit scene members and reports their spawns as command
 * spawns. mark writes a flag and a session UUID into persistent data, then asks MagePreviewService
 * to confirm ownership; if it refuses, mark removes both keys and throws. explicit later re-checks
 * the same conditions, and resolve uses it to replace a spawn type with COMMAND.
 */
package com.garmera.hywrecruitmentmanager.mage;

import com.garmera.hywrecruitmentmanager.mixin.PreviewMobSpawnTypeAccess;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;

public final class PreviewSpawnProvenance {
    public static final String EXPLICIT = "HYRMPreviewExplicitActor";
    public static final String SESSION = "HYRMPreviewSession";

    private PreviewSpawnProvenance() {
    }

    public static MobSpawnType resolve(MobSpawnType original, Entity actor) {
        return explicit(actor) ? MobSpawnType.COMMAND : original;
    }

    /**
     * Every condition must hold: a non-null actor and level, a preview entity, the side where
     * f_46443_ is false, both keys present, and the service still recognising the actor.
     */
    public static boolean explicit(Entity actor) {
        return actor != null && actor.m_9236_() != null && MagePreviewService.preview(actor)
                && !actor.m_9236_().f_46443_ && actor.getPersistentData().m_128471_(EXPLICIT)
                && actor.getPersistentData().m_128403_(SESSION)
                && MagePreviewService.explicitActor(actor);
    }

    public static void mark(Entity actor, UUID session) {
        if (!MagePreviewService.preview(actor) || actor.m_9236_().f_46443_ || session == null) {
            throw new IllegalArgumentException("An explicit preview actor requires a private server scene.");
        }
        actor.getPersistentData().m_128379_(EXPLICIT, true);
        actor.getPersistentData().m_128362_(SESSION, session);
        if (!MagePreviewService.explicitActor(actor)) {
            actor.getPersistentData().m_128473_(EXPLICIT);
            actor.getPersistentData().m_128473_(SESSION);
            throw new IllegalArgumentException("The preview scene does not own this actor.");
        }
        // Mobs also get COMMAND recorded through the mixin accessor when they are marked.
        if (actor instanceof Mob mob) ((PreviewMobSpawnTypeAccess) mob).hyrm$previewSpawnType(MobSpawnType.COMMAND);
    }
}
