/*
 * Records animation and spell-state snapshots for preview entities on one side, and replays them
 * onto the matching entities on the other. The betterCombat, hywAttack and gecko writers store a
 * per-kind sequence counter in the entity's persistent data, next to the animation arguments.
 * accept later reads those values from the tag's "ForgeData" compound and replays each kind only
 * when its sequence differs from the last one seen, using the weak per-entity maps as memory.
 * snapshot, castTargetSnapshot and castDataSnapshot copy spell and Epic Fight state into a tag,
 * and accept, castTargetAccept and castDataAccept apply it back. All mod access goes through
 * reflection, and its failures are swallowed, so an absent mod leaves the entity as it was.
 */
package com.garmera.hywrecruitmentmanager.mage;

import com.garmera.hywrecruitmentmanager.combat.client.BetterCombatHumanoidAnimations;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedCombatCompatNetwork;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.ModList;

public final class PreviewNativeVisuals {
    /**
     * Last replayed sequence per entity, one map per animation kind. Weak keys let entities that
     * are no longer referenced drop out without explicit cleanup.
     */
    private static final Map<Entity, Long> BC_STAMPS = new WeakHashMap<>();
    private static final Map<Entity, Long> GEO_STAMPS = new WeakHashMap<>();
    private static final Map<Entity, Long> HYW_STAMPS = new WeakHashMap<>();
    /**
     * Counts Epic Fight replays that reach the end of accept's final block without throwing. It is
     * read through epicFrames().
     */
    private static long epicFrames;
    /**
     * Identifies a native cast by spell, phase and sequence, so accept can tell a new cast from a
     * repeated snapshot of the same one.
     */
    private record NativeCast(String spell, int phase, long sequence) {}
    private static final Map<Entity, NativeCast> NATIVE_CASTS = new WeakHashMap<>();

    public static long epicFrames() {
        return epicFrames;
    }

    /**
     * Last Epic Fight animation name replayed per entity. accept uses it to choose between
     * restarting the animation and only resyncing its time.
     */
    private static final Map<Entity, String> EPIC_STAMPS = new WeakHashMap<>();

    private PreviewNativeVisuals() {
    }

    /**
     * Returns for non-preview mobs, so ordinary mobs never gain these keys. The sequence is the
     * previously stored value plus one, so each call yields a new number even with identical
     * arguments, and accept replays that number once.
     */
    public static void betterCombat(Mob mob, String name, int duration, float upswing, boolean offhand) {
        if (!MagePreviewService.preview(mob)) {
            return;
        }
        var d = mob.getPersistentData();
        d.m_128356_("PreviewBCSequence", d.m_128454_("PreviewBCSequence") + 1);
        d.m_128359_("PreviewBCName", name);
        d.m_128405_("PreviewBCDuration", duration);
        d.m_128350_("PreviewBCUpswing", upswing);
        d.m_128379_("PreviewBCOffhand", offhand);
    }

    /**
     * Same pattern as betterCombat, using the PreviewHyw keys. hand and stop are forwarded
     * unchanged to handleAttackAnimation during replay.
     */
    public static void hywAttack(Mob actor, int hand, String name, float length, float upswing, boolean stop) {
        if (!MagePreviewService.preview(actor)) {
            return;
        }
        var d = actor.getPersistentData();
        d.m_128356_("PreviewHywSequence", d.m_128454_("PreviewHywSequence") + 1);
        d.m_128405_("PreviewHywHand", hand);
        d.m_128359_("PreviewHywName", name);
        d.m_128350_("PreviewHywLength", length);
        d.m_128350_("PreviewHywUpswing", upswing);
        d.m_128379_("PreviewHywStop", stop);
    }

    /**
     * Also returns when the level flag f_46443_ is set, which is the side where accept replays.
     * Null controller or animation names are stored as empty strings, and accept turns an empty
     * controller back into null.
     */
    public static void gecko(Entity entity, String controller, String animation, boolean stop) {
        if (entity.m_9236_().f_46443_ || !MagePreviewService.preview(entity)) {
            return;
        }
        var d = entity.getPersistentData();
        d.m_128356_("PreviewGeoSequence", d.m_128454_("PreviewGeoSequence") + 1);
        d.m_128359_("PreviewGeoController", Objects.toString(controller, ""));
        d.m_128359_("PreviewGeoAnimation", Objects.toString(animation, ""));
        d.m_128379_("PreviewGeoStop", stop);
    }

    /**
     * Fills tag with two kinds of state: the synced spell data bytes when MageBridge reports the
     * spell mod available, then the current Epic Fight animation id and its elapsed time. The two
     * halves fail independently, so a reflection error in the first still lets the second run.
     */
    public static void snapshot(Entity entity, CompoundTag tag) {
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        if (MageBridge.available()) {
            try {
                var magic = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
                Object data = magic.getMethod("getPlayerMagicData", LivingEntity.class).invoke(null, living);
                Object synced = magic.getMethod("getSyncedData").invoke(data);
                var api = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData");
                // The finally block releases this buffer whether or not write succeeds.
                var buffer = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
                try {
                    api.getMethod("write", FriendlyByteBuf.class, api).invoke(null, buffer, synced);
                    // Payloads over 4096 bytes are dropped without notice. PreviewMagicData is
                    // then absent, so accept skips its spell-data step.
                    if (buffer.readableBytes() <= 4096) {
                        byte[] bytes = new byte[buffer.readableBytes()];
                        buffer.readBytes(bytes);
                        tag.m_128382_("PreviewMagicData", bytes);
                    }
                } finally {
                    buffer.release();
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            }
        }
        // Without the epicfight mod the Epic keys are never written, so accept skips that replay.
        if (!ModList.get().isLoaded("epicfight")) {
            return;
        }
        try {
            var patch = epicPatch(living);
            if (patch == null) {
                return;
            }
            var animator = patch.getClass().getMethod("getAnimator").invoke(patch);
            // getPlayerFor is found by parameter count alone through method() and is invoked with
            // a single null argument.
            var player = method(animator.getClass(), "getPlayerFor", 1).invoke(animator, new Object[] {null});
            var animation = player.getClass().getMethod("getRealAnimation").invoke(player);
            if (animation == null) {
                return;
            }
            Object id = Class.forName("yesman.epicfight.api.asset.AssetAccessor")
                    .getMethod("registryName").invoke(animation);
            // Name and time are written together, so a PreviewEpicAnimation written here is always
            // accompanied by PreviewEpicTime.
            if (id != null) {
                tag.m_128359_("PreviewEpicAnimation", id.toString());
                tag.m_128350_("PreviewEpicTime", ((Number)player.getClass()
                        .getMethod("getElapsedTime").invoke(player)).floatValue());
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Records the target of the current cast only for the two recognised cast data classes. Any
     * other or absent cast data leaves tag untouched. For the area variant, the area entity's
     * integer id from m_19879_ is stored next to the UUID, and castTargetAccept looks that id up
     * in its actors map.
     */
    public static void castTargetSnapshot(Entity entity, CompoundTag tag) {
        if (!(entity instanceof LivingEntity living) || !MageBridge.available()) {
            return;
        }
        try {
            var api = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            var magic = api.getMethod("getPlayerMagicData", LivingEntity.class).invoke(null, living);
            var data = api.getMethod("getAdditionalCastData").invoke(magic);
            if (data == null) {
                return;
            }
            var type = data.getClass().getName();
            if (!type.equals("io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData")
                    && !type.equals("io.redspace.ironsspellbooks.spells.TargetedTargetAreaCastData")) {
                return;
            }
            Object target = data.getClass().getMethod("getTargetUUID").invoke(data);
            if (target instanceof java.util.UUID id) {
                tag.m_128362_("PreviewCastTarget", id);
            }
            // endsWith is enough here because type has already matched one of the two exact names
            // above.
            if (type.endsWith("TargetedTargetAreaCastData")
                    && data.getClass().getMethod("getAreaEntity").invoke(data)
                    instanceof Entity area) {
                tag.m_128405_("PreviewCastArea", area.m_19879_());
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Serializes any cast data that implements ICastDataSerializable, together with its class
     * name. castDataAccept uses that name to refuse decoding the bytes into a different class.
     */
    public static void castDataSnapshot(Entity entity, CompoundTag tag) {
        if (!(entity instanceof LivingEntity living) || !MageBridge.available()) {
            return;
        }
        try {
            var magic = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            var data = magic.getMethod("getPlayerMagicData", LivingEntity.class).invoke(null, living);
            var value = magic.getMethod("getAdditionalCastData").invoke(data);
            var serializable = Class.forName("io.redspace.ironsspellbooks.api.spells.ICastDataSerializable");
            if (value == null || !serializable.isInstance(value)) {
                return;
            }
            var protocol = Class.forName("io.redspace.ironsspellbooks.api.network.ISerializable");
            var buffer = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            try {
                protocol.getMethod("writeToBuffer", FriendlyByteBuf.class).invoke(value, buffer);
                // Over 16384 bytes nothing is written; castDataAccept applies the same cap when
                // reading.
                if (buffer.readableBytes() > 16384) {
                    return;
                }
                byte[] bytes = new byte[buffer.readableBytes()];
                buffer.readBytes(bytes);
                tag.m_128382_("PreviewCastData", bytes);
                tag.m_128359_("PreviewCastDataType", value.getClass().getName());
            } finally {
                buffer.release();
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Rebuilds cast data for the spell named by PreviewSpell: the spell's empty cast data is
     * filled from the recorded bytes and set on the entity's MagicData. Nothing changes if the
     * spell cannot be resolved, the class name differs from PreviewCastDataType, decoding throws,
     * or bytes remain unread.
     */
    public static void castDataAccept(Entity entity, CompoundTag tag) {
        if (!(entity instanceof LivingEntity living)
                || !tag.m_128441_("PreviewCastData") || !tag.m_128441_("PreviewSpell")
                || !MageBridge.available()) {
            return;
        }
        byte[] bytes = tag.m_128463_("PreviewCastData");
        if (bytes.length > 16384) {
            return;
        }
        try {
            Object spell = MageBridge.spell(tag.m_128461_("PreviewSpell"));
            if (spell == null) {
                return;
            }
            var api = Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell");
            Object data = api.getMethod("getEmptyCastData").invoke(spell);
            var serializable = Class.forName("io.redspace.ironsspellbooks.api.spells.ICastDataSerializable");
            if (data == null || !serializable.isInstance(data)
                    || !data.getClass().getName().equals(tag.m_128461_("PreviewCastDataType"))) {
                return;
            }
            var protocol = Class.forName("io.redspace.ironsspellbooks.api.network.ISerializable");
            var buffer = new FriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(bytes));
            try {
                protocol.getMethod("readFromBuffer", FriendlyByteBuf.class).invoke(data, buffer);
                // Leftover bytes mean the payload did not match the expected cast data layout.
                if (buffer.readableBytes() != 0) {
                    return;
                }
            } finally {
                buffer.release();
            }
            // Reached only after a full, exact decode, so a partial read never replaces the
            // existing cast data.
            var magic = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            var magicData = magic.getMethod("getPlayerMagicData", LivingEntity.class).invoke(null, living);
            magic.getMethod("setAdditionalCastData",
                    Class.forName("io.redspace.ironsspellbooks.api.spells.ICastData"))
                    .invoke(magicData, data);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Forwards a raw event byte to entities that implement IClientEventEntity. Other entities, and
     * a missing spell mod, are ignored.
     */
    public static void spellEntityEvent(Entity entity, byte event) {
        try {
            var interaction = Class.forName("io.redspace.ironsspellbooks.api.network.IClientEventEntity");
            if (interaction.isInstance(entity)) {
                interaction.getMethod("handleClientEvent", byte.class).invoke(entity, event);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Recreates target cast data from castTargetSnapshot's keys. The target is matched by UUID
     * among the values of actors, and the first match wins; without a living match nothing
     * changes. The area variant is built only when PreviewCastArea is present and resolves to an
     * entity in actors. Otherwise plain TargetEntityCastData for the target is set.
     */
    public static void castTargetAccept(Entity entity, CompoundTag tag, Map<Integer, Entity> actors) {
        if (!(entity instanceof LivingEntity living)
                || !tag.m_128403_("PreviewCastTarget") || !MageBridge.available()) {
            return;
        }
        Entity target = actors.values().stream()
                .filter(value -> value.m_20148_().equals(
                        tag.m_128342_("PreviewCastTarget")))
                .findFirst().orElse(null);
        if (!(target instanceof LivingEntity selected)) {
            return;
        }
        try {
            var api = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            var magic = api.getMethod("getPlayerMagicData", LivingEntity.class).invoke(null, living);
            Entity area = actors.get(tag.m_128451_("PreviewCastArea"));
            Object data;
            if (tag.m_128441_("PreviewCastArea") && area != null) {
                var areaType = Class.forName(
                        "io.redspace.ironsspellbooks.entity.spells.target_area.TargetedAreaEntity");
                data = Class.forName("io.redspace.ironsspellbooks.spells.TargetedTargetAreaCastData")
                        .getConstructor(LivingEntity.class, areaType)
                        .newInstance(selected, area);
            } else {
                data = Class.forName(
                        "io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData")
                        .getConstructor(LivingEntity.class).newInstance(selected);
            }
            api.getMethod("setAdditionalCastData",
                    Class.forName("io.redspace.ironsspellbooks.api.spells.ICastData"))
                    .invoke(magic, data);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Replays a tag's recorded state onto entity, and runs only when the level flag f_46443_ is
     * set, the side opposite the writers. The steps run in order: synced spell data, the three
     * sequenced animation kinds, then Epic Fight. A non-living entity or a missing
     * PreviewEpicAnimation ends the method only after the earlier steps.
     */
    public static void accept(Entity entity, CompoundTag tag) {
        if (!entity.m_9236_().f_46443_) {
            return;
        }
        if (entity instanceof LivingEntity living && tag.m_128441_("PreviewMagicData")) {
            try {
                var magic = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
                Object data = magic.getMethod("getPlayerMagicData", LivingEntity.class).invoke(null, living);
                var api = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData");
                var buffer = new FriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(tag.m_128463_("PreviewMagicData")));
                try {
                    // incoming is decoded once and applied at the end. The casting-start path
                    // decodes its own copy from a fresh buffer because this one has already been
                    // read.
                    Object incoming = api.getMethod("read", FriendlyByteBuf.class).invoke(null, buffer);
                    var nativeMob = Class.forName("io.redspace.ironsspellbooks.api.entity.IMagicEntity");
                    // Native magic mobs receive the data through setSyncedSpellData; any other
                    // living entity receives it through its MagicData.
                    if (nativeMob.isInstance(entity)) {
                        var stamp = new NativeCast(tag.m_128461_("PreviewSpell"), tag.m_128451_("PreviewCastPhase"), tag.m_128454_("PreviewCastSequence"));
                        var previous = NATIVE_CASTS.put(entity, stamp);
                        // The first stamp seen for an entity triggers castComplete before anything
                        // is applied.
                        if (previous == null) nativeMob.getMethod("castComplete").invoke(entity);
                        // A new cast in phase 2 first pushes a casting state so the native mob starts its cast visuals.
                        if (stamp.phase() == 2 && !stamp.spell().isBlank() && !stamp.equals(previous)) {
                            var startBuffer = new FriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(tag.m_128463_("PreviewMagicData")));
                            try {
                                Object started = api.getMethod("read", FriendlyByteBuf.class).invoke(null, startBuffer);
                                // The started copy is flagged as casting with the recorded spell,
                                // PreviewSpellLevel and "mainhand", pushed, and then overwritten
                                // by incoming below. Example: stamps (spellA,2,7) followed by
                                // (spellA,2,7) again push the start once; a later (spellA,2,8)
                                // pushes it again.
                                api.getMethod("setIsCasting", boolean.class, String.class, int.class, String.class)
                                        .invoke(started, true, stamp.spell(), tag.m_128451_("PreviewSpellLevel"), "mainhand");
                                nativeMob.getMethod("setSyncedSpellData", api).invoke(entity, started);
                            } finally { startBuffer.release(); }
                        }
                        nativeMob.getMethod("setSyncedSpellData", api).invoke(entity, incoming);
                    } else {
                        magic.getMethod("setSyncedData", api).invoke(data, incoming);
                    }
                } finally {
                    buffer.release();
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            }
        }

        // Each animation is replayed only when its sequence number changes.
        var forgeData = tag.m_128469_("ForgeData");
        // Map.put returns the previous stamp, so one call both records and compares. Example: with
        // 3 stored, a tag carrying 3 compares equal and nothing replays; a tag carrying 4 replays
        // and stores 4. A first sighting returns null and always replays. Only Mob entities take
        // this path.
        if (entity instanceof Mob mob && forgeData.m_128441_("PreviewBCSequence")
                && !Objects.equals(BC_STAMPS.put(entity, forgeData.m_128454_("PreviewBCSequence")),
                forgeData.m_128454_("PreviewBCSequence"))) {
            BetterCombatHumanoidAnimations.accept(new ManagedCombatCompatNetwork.Animation(
                    entity.m_19879_(), entity.m_20148_(),
                    forgeData.m_128461_("PreviewBCName"), forgeData.m_128451_("PreviewBCDuration"),
                    forgeData.m_128457_("PreviewBCUpswing"), forgeData.m_128471_("PreviewBCOffhand")));
        }
        // Requires the bettercombat mod to be loaded. When it is absent, && short-circuits before
        // put, so no stamp is stored.
        if (ModList.get().isLoaded("bettercombat") && forgeData.m_128441_("PreviewHywSequence")
                && !Objects.equals(HYW_STAMPS.put(entity, forgeData.m_128454_("PreviewHywSequence")),
                forgeData.m_128454_("PreviewHywSequence"))) {
            try {
                Class.forName("ydmsama.hundred_years_war.client.utils.BetterCombatClientCompatBridge")
                        .getMethod("handleAttackAnimation", int.class, boolean.class, int.class,
                                String.class, float.class, float.class)
                        .invoke(null, entity.m_19879_(), forgeData.m_128471_("PreviewHywStop"), forgeData.m_128451_("PreviewHywHand"),
                                forgeData.m_128461_("PreviewHywName"), forgeData.m_128457_("PreviewHywLength"), forgeData.m_128457_("PreviewHywUpswing"));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            }
        }
        if (forgeData.m_128441_("PreviewGeoSequence")
                && !Objects.equals(GEO_STAMPS.put(entity, forgeData.m_128454_("PreviewGeoSequence")),
                forgeData.m_128454_("PreviewGeoSequence"))) {
            try {
                // Entities that are not GeoEntity still have their stamp recorded, so the same
                // sequence is not tried again.
                var api = Class.forName("software.bernie.geckolib.animatable.GeoEntity");
                if (api.isInstance(entity)) {
                    // PreviewGeoStop selects stopTriggeredAnimation instead of triggerAnim; both
                    // take a controller name and an animation name.
                    api.getMethod(forgeData.m_128471_("PreviewGeoStop") ? "stopTriggeredAnimation" : "triggerAnim",
                            String.class, String.class)
                            .invoke(entity,
                            forgeData.m_128461_("PreviewGeoController").isEmpty()
                                    ? null : forgeData.m_128461_("PreviewGeoController"),
                            forgeData.m_128461_("PreviewGeoAnimation"));
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            }
        }

        if (!(entity instanceof LivingEntity living) || !tag.m_128441_("PreviewEpicAnimation")) {
            return;
        }
        try {
            var patch = epicPatch(living);
            if (patch == null) {
                return;
            }
            String name = tag.m_128461_("PreviewEpicAnimation");
            var animation = Class.forName("yesman.epicfight.api.animation.AnimationManager")
                    .getMethod("byKey", String.class).invoke(null, name);
            if (animation == null) {
                return;
            }
            var animator = patch.getClass().getMethod("getAnimator").invoke(patch);
            var player = method(animator.getClass(), "getPlayerFor", 1)
                    .invoke(animator, new Object[] {null});
            // elapsed is the recorded time, and local is the client player's current time.
            float elapsed = tag.m_128457_("PreviewEpicTime");
            float local = ((Number)player.getClass().getMethod("getElapsedTime").invoke(player))
                    .floatValue();
            // The name is stored before playback, so a failure below still counts this name as
            // seen.
            var previous = EPIC_STAMPS.put(entity, name);
            // Restart on a new animation or when the server time jumped back; otherwise only resync drift.
            if (!name.equals(previous) || elapsed < local - 0.15F) {
                // Example: with local 1.0 and elapsed 0.8, 0.8 < 0.85, so the animation restarts
                // at 0 and the player is fetched again. The 0.2 gap then exceeds 0.15, so the time
                // is set to 0.8. With elapsed 0.95 neither step runs. The gap test still uses the
                // local value read before any restart.
                method(patch.getClass(), "playAnimationInClientSide", 2)
                        .invoke(patch, animation, 0.0F);
                player = method(animator.getClass(), "getPlayerFor", 1)
                        .invoke(animator, new Object[] {null});
            }
            if (Math.abs(local - elapsed) > 0.15F) {
                player.getClass().getMethod("setElapsedTime", float.class).invoke(player, elapsed);
            }
            epicFrames++;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Looks up the LivingEntityPatch capability for living; both callers treat a null result as
     * nothing to do.
     */
    private static Object epicPatch(LivingEntity living) throws ReflectiveOperationException {
        var caps = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
        var patch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
        return caps.getMethod("getEntityPatch", Entity.class, Class.class)
                .invoke(null, living, patch);
    }

    /**
     * Returns the first public method, inherited ones included, with the given name and parameter
     * count, so callers need not know parameter types. When none matches it throws
     * NoSuchMethodException carrying the name, which the callers' catch blocks absorb.
     */
    private static Method method(Class<?> api, String name, int count)
            throws NoSuchMethodException {
        for (var method : api.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
