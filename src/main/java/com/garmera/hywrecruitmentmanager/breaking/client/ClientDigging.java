/*
 * Client-side state for issuing dig orders from the free camera. arm starts a selection, going
 * through the shape screen in area mode. mouse then turns clicks into a start block, a live
 * preview and finally a pending list. flush sends that list as a DigNetwork.Request once no
 * movement, combat, formation or mount order is in flight and the selection intent has not
 * changed. All state is static and shared by the input handler, the end-of-tick handler and the
 * render handler. The tick re-runs update and flush, and cancels the selection when the level
 * changes, RTS actions go inactive or "hyrm_dig" stops being the active hotkey.
 */
package com.garmera.hywrecruitmentmanager.breaking.client;

import com.garmera.hywrecruitmentmanager.breaking.BreakingRules;
import com.garmera.hywrecruitmentmanager.breaking.DigNetwork;
import com.garmera.hywrecruitmentmanager.breaking.DigService;
import com.garmera.hywrecruitmentmanager.combat.client.ClientCombat;
import com.garmera.hywrecruitmentmanager.editor.data.BlockBreakingSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.formation.client.ClientFormation;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMount;
import com.garmera.hywrecruitmentmanager.movement.client.ClientMovement;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.selection.client.NativeRtsActions;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.config.keys.HotKeyManager;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ClientDigging {
    /**
     * True while waiting for the clicks of a selection; cleared when the order is finalised or
     * cancelled.
     */
    private static boolean armed;
    private static boolean dragging;
    /**
     * Flipped by toggleMode: true collects single blocks, false fills areaShape between two
     * clicks.
     */
    private static boolean individual;
    /**
     * Fixed at arm time from breakThroughOnly; makes the first click issue a one-block order.
     */
    private static boolean breakThrough;
    /**
     * Remember that a press was swallowed, so mouse also swallows the matching release.
     */
    private static boolean capturedLeft;
    private static boolean capturedRight;
    private static DigAreaShape areaShape = DigAreaShape.CUBOID;
    private static BlockPos start;
    /**
     * Insertion-ordered and duplicate-free; its order becomes the order of the sent block list.
     */
    private static final Set<BlockPos> preview = new LinkedHashSet<>();
    private static final Set<BlockPos> accepted = new LinkedHashSet<>();
    /**
     * Selection intent captured at the first click; flush drops the order if the current intent
     * differs.
     */
    private static List<UUID> intent = List.of();
    private static List<BlockPos> pending = List.of();
    /**
     * The level accepted was stored for; a different level seen by tick wipes accepted and the
     * selection.
     */
    private static ClientLevel session;

    private ClientDigging() {}

    /**
     * True when at least one selected, eligible mob has a block-breaking mode other than OFF.
     */
    public static boolean capable() {
        return ClientSelection.selectedEntities().stream()
                .filter(Mob.class::isInstance).map(Mob.class::cast)
                .anyMatch(mob -> ClientSelection.isEligible(mob)
                        && NativeTemplateSettings.behavior(mob).blockBreaking().mode()
                        != BlockBreakingSpec.Mode.OFF);
    }

    /** True when some selected mob breaks through and none of them can dig. */
    public static boolean breakThroughOnly() {
        // Read once so both stream checks see the same entities; an empty selection gives false.
        List<Entity> selected = ClientSelection.selectedEntities();
        return selected.stream().filter(Mob.class::isInstance).map(Mob.class::cast)
                .anyMatch(mob -> NativeTemplateSettings.behavior(mob).blockBreaking().mode()
                        == BlockBreakingSpec.Mode.BREAK_THROUGH)
            && selected.stream().filter(Mob.class::isInstance).map(Mob.class::cast)
                .noneMatch(mob -> NativeTemplateSettings.behavior(mob).blockBreaking().mode()
                        == BlockBreakingSpec.Mode.DIG);
    }

    /** Label describing the current dig mode. */
    public static String modeLabel() {
        // Area mode reads, for example, "Area (Staircase Down)".
        return individual ? "Blocks" : "Area (" + areaShape.label() + ")";
    }

    public static boolean hasPending() { return !pending.isEmpty(); }

    /** The block under the cursor while a break-through target is being chosen. */
    public static BlockPos breakThroughPreview() {
        // Null unless a break-through selection is armed, the dig hotkey is active, RTS actions
        // are on and the camera is still; pick can still return null on a miss.
        if (armed && breakThrough && "hyrm_dig".equals(HotKeyManager.getCurrentActive())
                && NativeRtsActions.active() && !cameraMoving()) {
            return pick();
        }
        return null;
    }

    /**
     * Discards any drag in progress but keeps armed, so selection continues in the new mode.
     */
    public static void toggleMode() {
        individual = !individual;
        preview.clear();
        start = null;
        dragging = false;
    }

    public static void arm() {
        // Pressing again while armed or dragging cancels, so the key works as a toggle.
        if (armed || dragging) {
            cancelPreview();
            return;
        }
        HotKeyManager.setCurrentActive("");
        breakThrough = breakThroughOnly();
        if (breakThrough) {
            // Break-through orders always target a single block.
            beginSelection();
        } else if (!individual) {
            // Area mode asks for a shape before selection starts.
            Minecraft.m_91087_().m_91152_(new DigAreaShapeScreen());
        } else {
            beginSelection();
        }
    }

    /**
     * Called by DigAreaShapeScreen after the player picks a shape.
     */
    static void chooseShape(DigAreaShape shape) {
        areaShape = shape;
        beginSelection();
    }

    private static void beginSelection() {
        armed = true;
        dragging = false;
        start = null;
        preview.clear();
        // Marks dig as the active hotkey; tick cancels the selection once another tool takes it.
        HotKeyManager.setCurrentActive("hyrm_dig");
    }

    public static void cancelPreview() {
        armed = false;
        dragging = false;
        start = null;
        preview.clear();
        // Also drops a finalised order that flush has not yet sent.
        pending = List.of();
        // Cleared only when dig owns it, so another tool's hotkey is left alone.
        if ("hyrm_dig".equals(HotKeyManager.getCurrentActive())) {
            HotKeyManager.setCurrentActive("");
        }
    }

    /**
     * Ignored when there is no level or its dimension differs. The new list replaces the old one,
     * and session is set so tick's level-change check does not wipe it.
     */
    public static void accept(ResourceLocation dimension, List<BlockPos> blocks) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(dimension)) return;
        session = minecraft.f_91073_;
        accepted.clear();
        accepted.addAll(blocks);
    }

    /**
     * Returns true when the event is consumed. Button 0 is left, 1 right, 2 middle; action 1 is
     * press, 0 release. Releases of swallowed presses are consumed first, even after the selection
     * ended.
     */
    public static boolean mouse(int button, int action) {
        if (button == 1 && action == 0 && capturedRight) {
            capturedRight = false;
            return true;
        }
        if (button == 0 && action == 0 && capturedLeft) {
            capturedLeft = false;
            return true;
        }
        if (!armed && !dragging) return false;
        // Losing RTS actions cancels the selection and lets the event pass through.
        if (!NativeRtsActions.active()) { cancelPreview(); return false; }
        if (button == 2) return false;
        // While the camera rotates or rolls, left and right events are swallowed without changing
        // the selection.
        if (cameraMoving()) {
            if (button == 0) capturedLeft = action == 1;
            if (button == 1) capturedRight = action == 1;
            return button == 0 || button == 1;
        }
        // A right press cancels; capturedRight makes its release consumed too.
        if (button == 1) {
            capturedRight = action == 1;
            cancelPreview();
            return true;
        }
        if (button != 0) return false;
        // NativeRtsActions gets the left click first; if it consumes it, dig does nothing.
        if (NativeRtsActions.mouse(button, action)) return true;

        // Break-through sends one block. Other pending order types are cancelled so only the dig
        // goes out, and flush is tried at once; if it has to wait, tick retries.
        if (action == 1 && breakThrough) {
            capturedLeft = true;
            BlockPos target = pick();
            // A miss consumes the click but stays armed for another try.
            if (target == null) return true;
            intent = ClientSelection.orderIntent();
            pending = List.of(target);
            preview.clear();
            dragging = false;
            armed = false;
            ClientMovement.cancelPending();
            ClientCombat.cancelPending();
            ClientFormation.cancelPending();
            ClientMount.cancelPending();
            HotKeyManager.setCurrentActive("");
            flush();
            return true;
        }

        // First click anchors start; a miss leaves dragging false and still armed, so the next
        // click retries.
        if (action == 1 && !dragging) {
            capturedLeft = true;
            start = pick(); dragging = start != null; preview.clear();
            intent = ClientSelection.orderIntent(); update();
            return true;
        }
        // Second click recomputes the preview at the final cursor and freezes it into pending.
        // With an empty preview the other orders are kept and flush returns at once.
        if (action == 1 && dragging) {
            capturedLeft = true;
            update();
            pending = List.copyOf(preview);
            preview.clear();
            dragging = false;
            armed = false;
            if (!pending.isEmpty()) {
                ClientMovement.cancelPending();
                ClientCombat.cancelPending();
                ClientFormation.cancelPending();
                ClientMount.cancelPending();
            }
            HotKeyManager.setCurrentActive("");
            flush();
            return true;
        }
        // Any other left event during a selection, such as a release, is consumed.
        return true;
    }

    /** Ray-pick the exact block in the direction the camera is looking. */
    private static BlockPos pick() {
        // Rays from the free camera reach 200 blocks; without a free camera nothing can be picked.
        if (Freecam.getFreeCamera() == null) return null;
        HitResult hit = Freecam.getFreeCamera().camPick(200.0, 0f, true, false);
        return hit instanceof BlockHitResult block && block.m_6662_() != HitResult.Type.MISS
            ? block.m_82425_() : null;
    }

    /**
     * Runs from tick, render and mouse. Area mode rebuilds the preview on every call. Individual
     * mode never clears it, so each call adds the block under the cursor, and sweeping the cursor
     * collects blocks.
     */
    private static void update() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!dragging || minecraft.f_91073_ == null || start == null || cameraMoving()) return;
        BlockPos end = pick();
        if (end == null) return;
        if (!individual) preview.clear();
        List<BlockPos> candidates = individual
            ? List.of(end)
            : areaShape.blocks(start, end, 8192);
        int inspected = 0;
        for (BlockPos pos : candidates) {
            if (++inspected > 8192
                    || preview.size() >= DigService.MAX_BLOCKS) break;
            // Keeps a candidate only when the first level check is false, m_60795_ is false and
            // BreakingRules.tier is above zero.
            if (!minecraft.f_91073_.m_151570_(pos)
                    && !minecraft.f_91073_.m_8055_(pos).m_60795_()
                    && BreakingRules.tier(minecraft.f_91073_, pos) > 0) {
                preview.add(pos.m_7949_());
            }
        }
    }

    private static boolean cameraMoving() {
        return Freecam.isRotateCamera() || Freecam.getCamRollButtonHoldTicks() > 0;
    }

    /**
     * Leaves pending in place while it waits, so the next tick tries again.
     */
    private static void flush() {
        if (pending.isEmpty()) return;
        // Wait until no movement, combat, formation or mount order is still in flight.
        if (ClientMovement.hasInFlight() || ClientCombat.hasInFlight()
                || ClientFormation.hasInFlight() || ClientMount.hasInFlight()) {
            return;
        }
        // A changed selection discards the order instead of sending it to different units.
        if (!ClientSelection.orderIntent().equals(intent)) { pending = List.of(); return; }
        Optional<SelectionSnapshot> snapshot = ClientSelection.readyForOrder(intent);
        // No snapshot yet means pending is kept for a later tick.
        if (snapshot.isEmpty()) return;
        // The request carries the snapshot's dimension and revision, the block list and the
        // break-through flag; pending is cleared only after sending.
        DigNetwork.send(new DigNetwork.Request(snapshot.get().dimension(),
            snapshot.get().state().revision(), pending, breakThrough));
        pending = List.of();
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // A level change, including to null, clears accepted, both capture flags and the
        // selection.
        if (session != minecraft.f_91073_) {
            session = minecraft.f_91073_; accepted.clear();
            capturedLeft = false;
            capturedRight = false;
            cancelPreview();
        }
        if (!NativeRtsActions.active()) { cancelPreview(); return; }
        if (!"hyrm_dig".equals(HotKeyManager.getCurrentActive()) && armed) {
            cancelPreview();
        }
        update();
        flush();
        if (minecraft.f_91073_ != null) {
            // Drops accepted blocks whose state now passes m_60795_, the same test update uses to
            // exclude candidates.
            accepted.removeIf(pos -> minecraft.f_91073_.m_8055_(pos).m_60795_());
        }
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Draws only at this stage and only with the free camera on.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || !Freecam.isEnabled()) return;
        update(); Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        PoseStack poseStack = event.getPoseStack(); Vec3 camera = event.getCamera().m_90583_();
        // Translating by the negative camera position lets world-space boxes draw in view; the
        // push here must stay paired with the pop at the end.
        poseStack.m_85836_(); poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        // Accepted blocks are outlined in orange, grown by 0.005; preview blocks in green, grown
        // by 0.008, so a preview box sits just outside an accepted one at the same spot.
        for (BlockPos pos : accepted) LevelRenderer.m_109646_(poseStack, lines, new AABB(pos).m_82400_(0.005), 1f, 0.65f, 0.1f, 1f);
        for (BlockPos pos : preview) LevelRenderer.m_109646_(poseStack, lines, new AABB(pos).m_82400_(0.008), 0.2f, 1f, 0.5f, 1f);
        // The line batch is ended before the pose is popped.
        buffers.m_109912_(RenderType.m_110504_()); poseStack.m_85849_();
    }
}
