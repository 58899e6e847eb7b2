/*
 * Keeps the client's queue of formation orders for the current selection and sends them to the
 * server one at a time. It also draws a ground preview while the player drags out a formation in
 * the free camera. Orders enter through enqueue, which checks the selection and trims the queue;
 * flush then sends the head once digging, movement, combat and mount commands are neither ahead of
 * it nor in flight. accept clears the single in-flight slot when the matching response arrives and
 * calls flush again, and the end-of-tick handler drops stale or timed-out orders. All state is
 * static and tied to sessionLevel, and reset wipes it on a level change or logout. A drag runs
 * beginDrag, then updateDrag on every tick and render, then finishDrag, which turns the drag into
 * a PLACE order.
 */
package com.garmera.hywrecruitmentmanager.formation.client;

import com.garmera.hywrecruitmentmanager.breaking.client.ClientDigging;
import com.garmera.hywrecruitmentmanager.combat.client.ClientCombat;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationLayout;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationShape;
import com.garmera.hywrecruitmentmanager.formation.layout.FormationSpec;
import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.formation.network.FormationRequest;
import com.garmera.hywrecruitmentmanager.formation.network.FormationResponse;
import com.garmera.hywrecruitmentmanager.formation.terrain.FormationTerrain;
import com.garmera.hywrecruitmentmanager.mounts.client.ClientMount;
import com.garmera.hywrecruitmentmanager.movement.client.ClientMovement;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.garmera.hywrecruitmentmanager.unit.data.UnitCategory;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import ydmsama.hundred_years_war.client.freecam.formation.FormationDragHandler;
import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import ydmsama.hundred_years_war.client.utils.CommandPickSanitizer;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.DraggedFormationLayout;
import ydmsama.hundred_years_war.main.utils.BlockTargetingHelper;

/** Client-side selected formation queue, preview, acknowledgement, and reconciliation. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ClientFormation {
    /**
     * MAX_PENDING caps queued orders plus the one in flight. TIMEOUT_NANOS is 15 seconds and
     * applies both to an unanswered request and to a queue head that has waited too long.
     */
    private static final int MAX_PENDING = 64; private static final long TIMEOUT_NANOS = 15_000_000_000L;
    /**
     * Compared by identity, so any new ClientLevel instance makes the next entry point call reset.
     */
    private static ClientLevel sessionLevel;
    private static final ArrayDeque<Pending> pending = new ArrayDeque<>();
    /**
     * inFlightSuperseded records that cancelPending ran while a request was out, so accepting that
     * request neither sets lastApplied nor notifies the other families. lastApplied keeps the last
     * accepted PLACE so later edits can reuse its anchor.
     */
    private static InFlight inFlight; private static boolean inFlightSuperseded; private static Pending lastApplied;
    /**
     * Starts at 0 and is only incremented, never reset with the session, so it does not produce
     * the -1 that accept treats as an unsolicited update.
     */
    private static long nextRequestId;
    private static boolean dragging; private static long dragStarted; private static Vec3 dragStart,dragEnd;
    /**
     * dragIntent is the order intent captured when the drag starts; finishDrag and updateDrag
     * compare it with the live intent. The default spec is a grid of 8 columns with gap 0.5 and
     * yaw 0, matching what reset restores.
     */
    private static List<UUID> dragIntent=List.of(); private static FormationSpec preferred=new FormationSpec(FormationShape.GRID,8,0.5,0);
    /**
     * baseGap is the spacing before the wheel's spacing multiplier. preview holds planned slots,
     * and resolvedPreview holds those that got a terrain height.
     */
    private static double baseGap=0.5; private static List<FormationLayout.Slot> preview=List.of();
    /**
     * These cache fields let updateDrag skip re-planning when nothing relevant changed since the
     * last pass.
     */
    private static List<ResolvedPreview> resolvedPreview=List.of(); private static Vec3 cachedDragEnd; private static FormationSpec cachedDragSpec;
    private static List<FormationLayout.Member> cachedGeometry=List.of(); private static CombinedPreview cachedCombined;
    /**
     * Long.MIN_VALUE marks the cache as empty.
     */
    private static long cachedTerrainTick=Long.MIN_VALUE;
    /**
     * Every member of one combined shape maps to the same CombinedPreview instance, which
     * combinedSelection checks by identity.
     */
    private static final Map<UUID,CombinedPreview> combined=new HashMap<>();
    private ClientFormation(){}
    public static boolean hasGenericSelection(){
        return com.garmera.hywrecruitmentmanager.mounts.client.ClientMount.hasManagedSelection();
    }
    /**
     * Eligible means a non-empty selection of at most 256 entities with no repeated ids, where
     * each entity passes isEligible and no block entities are selected.
     */
    private static boolean allSelectedEligible(){
        List<net.minecraft.world.entity.Entity> s=ClientSelection.selectedEntities();
        return !s.isEmpty()&&s.size()<=256&&s.stream().map(net.minecraft.world.entity.Entity::m_20148_).distinct().count()==s.size()
            &&s.stream().allMatch(ClientSelection::isEligible)&&SelectionHandler.getInstance().getSelectedBlockEntities().isEmpty();
    }
    public static boolean isDragging(){return dragging;}
    public static boolean hasInFlight(){return inFlight!=null;}
    /**
     * An empty queue reports Long.MAX_VALUE, so flush never sees it as older than another family's
     * queue.
     */
    public static long pendingSince(){return pending.isEmpty()?Long.MAX_VALUE:pending.peekFirst().createdNanos();}

    /** Clears the locally queued formation orders and any drag without affecting the accepted server order. */
    public static void cancelPending(){
        // Marking the in-flight request as superseded keeps its later acceptance from updating
        // local state.
        pending.clear();lastApplied=null;if(inFlight!=null)inFlightSuperseded=true;cancelDrag();
    }

    /**
     * Needs a level, a player and an enabled free camera, plus a ground hit under the cursor. It
     * resets state first if the level changed.
     */
    public static boolean beginDrag(){
        Minecraft mc=Minecraft.m_91087_();
        if(mc.f_91073_==null||mc.f_91074_==null||!Freecam.isEnabled())return false;
        if(sessionLevel!=mc.f_91073_)reset(mc.f_91073_);
        Vec3 p=pickGround();
        if(p==null)return false;
        dragging=true;dragStarted=System.nanoTime();dragStart=p;dragEnd=p;
        dragIntent=List.copyOf(ClientSelection.orderIntent());preview=List.of();
        invalidatePreview();
        return true;
    }

    /**
     * Returns false when no drag was running, when the drag was cancelled, or when the drag was
     * too short to count as one, which leaves the input to be handled as a click. Returns true
     * when the drag was consumed, even if it was refused with a message.
     */
    public static boolean finishDrag(){
        if(!dragging)return false;
        // Takes the final cursor position and reruns the cancel checks, which can clear dragging.
        updateDrag();
        if(!dragging)return false;
        // Copies the drag values before cancelDrag clears them, so the rest of the method works on
        // the copies.
        boolean drag=aboveThreshold();Vec3 anchor=dragStart,end=dragEnd;List<UUID> intent=dragIntent;cancelDrag();
        if(!drag)return false;
        if(!allSelectedEligible()){showReason("mixed_unmanaged");return true;}
        if(!intent.equals(ClientSelection.orderIntent())){showReason("selection_changed");return true;}
        FormationSpec spec=draggedSpec(anchor,end);
        if(spec!=null){
            // A normal selection goes through dragAnchor to convert the drag start into a layout
            // anchor. A combined shape uses the raw start as its rotation center. baseGap returns
            // to 0.5 because the dragged spec already includes the wheel multiplier.
            baseGap=0.5;preferred=spec;enqueue(FormationRequest.Action.PLACE,combinedSelection()==null?FormationLayout.dragAnchor(anchor,spec,members()):anchor,spec,HotKeyManager.getQueueMode());
        }
        return true;
    }

    public static void cancelDrag(){dragging=false;dragStart=null;dragEnd=null;dragIntent=List.of();preview=List.of();invalidatePreview();}
    private static void invalidatePreview(){
        cachedDragEnd=null;cachedDragSpec=null;cachedGeometry=List.of();cachedCombined=null;
        cachedTerrainTick=Long.MIN_VALUE;resolvedPreview=List.of();
    }

    /**
     * Cancels the drag if the level changed, the player is missing or dead, the free camera is
     * off, or mc.f_91080_ is set.
     */
    public static void updateDrag(){
        if(!dragging)return;
        Minecraft mc=Minecraft.m_91087_();
        if(mc.f_91073_!=sessionLevel||mc.f_91074_==null||!mc.f_91074_.m_6084_()||!Freecam.isEnabled()||mc.f_91080_!=null){cancelDrag();return;}
        Vec3 p=pickGround();
        // A missed pick keeps the previous end point instead of ending the drag.
        if(p!=null)dragEnd=p;
        // Below the threshold, or after the selection changes or becomes ineligible, the preview
        // is cleared but the drag continues.
        if(!aboveThreshold()||!allSelectedEligible()||!dragIntent.equals(ClientSelection.orderIntent())){preview=List.of();invalidatePreview();return;}
        List<FormationLayout.Member> m=members(); FormationSpec spec=draggedSpec(dragStart,dragEnd,m);
        if(spec==null){
            preview=List.of();invalidatePreview();return;
        }
        // Positions are zeroed, so the cache compares only sizes, categories and spacing; units
        // moving does not force a re-plan.
        List<FormationLayout.Member> geometry=m.stream().map(x->new FormationLayout.Member(x.id(),x.width(),Vec3.f_82478_,x.category(),x.height(),x.desiredDistance())).toList();
        CombinedPreview shape=combinedSelection();long tick=mc.f_91073_.m_46467_();
        // Reuses the last result if the end, spec, geometry and combined shape are unchanged and
        // fewer than 4 game ticks passed. For example, a cache made at tick 100 serves ticks 100
        // to 103 and is rebuilt at 104. The tick>=cached check forces a rebuild if game time goes
        // backwards.
        if(dragEnd.equals(cachedDragEnd)&&spec.equals(cachedDragSpec)&&geometry.equals(cachedGeometry)&&java.util.Objects.equals(shape,cachedCombined)
                &&tick>=cachedTerrainTick&&tick-cachedTerrainTick<4)return;
        cachedDragEnd=dragEnd;cachedDragSpec=spec;cachedGeometry=geometry;cachedCombined=shape;cachedTerrainTick=tick;
        try {
            Vec3 anchor=shape==null?FormationLayout.dragAnchor(dragStart,spec,m):dragStart;
            preview=shape==null?FormationLayout.plan(anchor,spec,m).slots():shape.rotate(anchor,spec.yaw());
            resolvePreview(geometry);
        } catch(IllegalArgumentException unsupportedDimensions){
            preview=List.of();resolvedPreview=List.of();
        }
    }

    /**
     * "none" releases the formation. Any id not listed, including "loose", falls back to GRID.
     */
    public static boolean selectPreset(String id){
        if("none".equals(id))return release();
        FormationShape shape=switch(id){case "line","line_loose"->FormationShape.LINE;case "circle"->FormationShape.CIRCLE;case "wedge"->FormationShape.WEDGE;default->FormationShape.GRID;};
        // Loose variants triple the base gap. Yaw comes from the current camera.
        baseGap="loose".equals(id)||"line_loose".equals(id)?1.5:0.5;float yaw=Minecraft.m_91087_().f_91063_.m_109153_().m_90590_();
        // For example, line_loose with a multiplier of 2 asks for a gap of 3.0, capped at MAX_GAP.
        // Columns are kept from the previous spec.
        preferred=new FormationSpec(shape,preferred.columns(),Math.min(FormationSpec.MAX_GAP,baseGap*CommandWheelHandler.getInstance().getFormationSpacingMultiplier()),yaw);
        return enqueue(FormationRequest.Action.PLACE,editAnchor(),preferred,HotKeyManager.getQueueMode());
    }

    /**
     * placeAt and release are always sent as immediate orders, never queued.
     */
    public static boolean placeAt(Vec3 anchor){return enqueue(FormationRequest.Action.PLACE,anchor,preferred,false);}
    public static boolean release(){return enqueue(FormationRequest.Action.RELEASE,null,null,false);}

    /**
     * A multiplier below 1 counts as 1. The current formation is re-placed at once at its edit
     * anchor.
     */
    public static void spacingChanged(int multiplier){
        preferred=new FormationSpec(preferred.shape(),preferred.columns(),Math.min(FormationSpec.MAX_GAP,baseGap*Math.max(1,multiplier)),preferred.yaw());
        enqueue(FormationRequest.Action.PLACE,editAnchor(),preferred,false);
    }

    /**
     * A null target is ignored rather than sent.
     */
    public static void face(Vec3 target,boolean queued){
        if(target!=null)enqueue(FormationRequest.Action.FACE_TARGET,target,preferred,queued);
    }
    /**
     * A non-finite yaw is rejected before it can be stored in preferred.
     */
    public static void face(float yaw,boolean queued){
        if(!Float.isFinite(yaw))return;
        preferred=new FormationSpec(preferred.shape(),preferred.columns(),preferred.gap(),yaw);
        enqueue(FormationRequest.Action.FACE,editAnchor(),preferred,queued);
    }
    public static boolean combine(){return enqueue(FormationRequest.Action.COMBINE,null,null,false);}
    public static boolean dissolveCombined(){return enqueue(FormationRequest.Action.DISSOLVE_COMBINED,null,null,false);}

    /**
     * Returns false if the player is missing or dead, the selection is mixed, the intent is empty,
     * a PLACE has no anchor, or the queue is full; it returns true once the order is queued.
     */
    private static boolean enqueue(FormationRequest.Action action,Vec3 anchor,FormationSpec spec,boolean queued){
        Minecraft mc=Minecraft.m_91087_();if(mc.f_91073_==null||mc.f_91074_==null||!mc.f_91074_.m_6084_())return false;
        if(sessionLevel!=mc.f_91073_)reset(mc.f_91073_);
        if(!allSelectedEligible()){showReason("mixed_unmanaged");return false;}
        List<UUID> intent=List.copyOf(ClientSelection.orderIntent());
        if(intent.isEmpty()||(action==FormationRequest.Action.PLACE&&anchor==null))return false;
        if(!queued){
            // An immediate order replaces the pending orders of the other command families.
            ClientDigging.cancelPreview();
            ClientMovement.cancelPending();ClientCombat.cancelPending();
            ClientMount.cancelPending();
        }
        // Queued orders for a different selection are dropped.
        pending.removeIf(q->!q.intended().equals(intent));
        // Immediate orders and releases replace the whole queue, while queued orders are appended.
        if(!queued||action==FormationRequest.Action.RELEASE)pending.clear();
        // The in-flight request counts toward the cap, so 63 queued plus 1 in flight already
        // counts as full.
        if(pending.size()+(inFlight==null?0:1)>=MAX_PENDING){showReason("queue_full");return false;}
        // createdNanos drives both the timeout and the cross-family ordering in flush.
        pending.addLast(new Pending(mc.f_91073_.m_46472_().m_135782_(),intent,action,anchor,spec,queued,System.nanoTime()));
        flush();return true;
    }

    /**
     * Sends at most one request per call.
     */
    private static void flush(){
        // Holds back while digging has pending work, or while movement or combat has a queue head
        // created earlier than ours, so the families send in creation order.
        if(com.garmera.hywrecruitmentmanager.breaking.client.ClientDigging.hasPending())return;
        if(com.garmera.hywrecruitmentmanager.movement.client.ClientMovement.pendingSince()<pendingSince()||
           ClientCombat.pendingSince()<pendingSince())return;
        // Waits until no other command family has a request in flight.
        if(pending.isEmpty()||inFlight!=null||com.garmera.hywrecruitmentmanager.movement.client.ClientMovement.hasInFlight()||
           ClientCombat.hasInFlight()||com.garmera.hywrecruitmentmanager.mounts.client.ClientMount.hasInFlight())return;
        Minecraft mc=Minecraft.m_91087_();if(mc.f_91073_==null||mc.f_91074_==null||!mc.f_91074_.m_6084_()||mc.f_91073_!=sessionLevel)return;
        Pending next=pending.peekFirst();
        // A head from another dimension means the level changed under the queue, so all state is
        // reset.
        if(!next.dimension().equals(mc.f_91073_.m_46472_().m_135782_())){reset(mc.f_91073_);return;}
        // Waits until the selection is ready; the snapshot's revision travels with the request.
        Optional<SelectionSnapshot> ready=ClientSelection.readyForOrder(next.intended());
        if(ready.isEmpty())return;
        // The id is assigned only when sending, and the superseded flag is cleared for the new
        // request.
        long id=nextRequestId++;pending.removeFirst();inFlight=new InFlight(id,next,System.nanoTime());inFlightSuperseded=false;
        FormationNetwork.send(new FormationRequest(next.dimension(),ready.get().state().revision(),id,next.action(),next.anchor(),next.spec(),next.queued()));
    }

    /**
     * Responses that arrive after the session changed are ignored.
     */
    public static void accept(FormationResponse response){
        Minecraft mc=Minecraft.m_91087_();
        if(mc.f_91073_==null||mc.f_91074_==null||!mc.f_91074_.m_6084_()||mc.f_91073_!=sessionLevel)return;
        // Combined-shape bookkeeping runs for any accepted response with slots.
        // "combined_dissolved" unlinks the listed members. "combined", or any non-queued response
        // that touches a combined member, rebuilds one shared shape from the response slots.
        if(response.accepted()&&!response.slots().isEmpty()){
            if(response.reason().equals("combined_dissolved"))response.slots().forEach(s->combined.remove(s.memberId()));
            else if(response.reason().equals("combined")||(!response.reason().equals("queued")&&response.slots().stream().anyMatch(s->combined.containsKey(s.memberId())))){
                CombinedPreview shape=new CombinedPreview(response.slots());response.slots().forEach(s->combined.put(s.memberId(),shape));}
        }
        // Id -1 marks a server-initiated update. On arrival it tells movement and combat the
        // formation took over, then shows the reason; the in-flight request is left alone.
        if(response.requestId()==-1L){
            if(response.accepted()&&(response.reason().equals("arrived")||response.reason().equals("waypoint_reached"))){
                List<UUID> ids=response.slots().stream().map(FormationLayout.Slot::memberId).toList();
                ClientMovement.formationAccepted(ids);
                ClientCombat.ordersReplaced(ids);
            }
            showReason(response.reason());return;
        }
        // A response for anything other than the current request is stale and dropped.
        if(inFlight==null||inFlight.requestId()!=response.requestId())return;
        Pending acknowledged=inFlight.order();inFlight=null;
        if(response.accepted()){
            // A superseded acceptance changes nothing locally.
            if(!inFlightSuperseded){
                // Any accepted action other than PLACE clears lastApplied, so edits fall back to
                // the selection center.
                lastApplied=acknowledged.action()==FormationRequest.Action.PLACE?acknowledged:null;
                if(acknowledged.action()==FormationRequest.Action.RELEASE)acknowledged.intended().forEach(combined::remove);
                // A queued FACE or FACE_TARGET that came back without slots leaves movement and
                // combat orders in place. Every other accepted order replaces them.
                if(!(acknowledged.queued()&&response.slots().isEmpty()&&
                    (acknowledged.action()==FormationRequest.Action.FACE||acknowledged.action()==FormationRequest.Action.FACE_TARGET))){
                    ClientMovement.formationAccepted(acknowledged.intended());
                    ClientCombat.ordersReplaced(acknowledged.intended());
                }
            }
        } else {
            // On rejection, queued orders for the same selection are discarded because they would
            // build on the refused one.
            pending.removeIf(q->q.intended().equals(acknowledged.intended()));showReason(response.reason());
        }
        // Sends the next order whether the response was accepted or rejected.
        flush();
    }

    /**
     * Runs once per tick, in the END phase.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){
        if(event.phase!=TickEvent.Phase.END)return;
        Minecraft mc=Minecraft.m_91087_();
        // Any session mismatch resets to the current level, which may be null.
        if(mc.f_91073_==null||mc.f_91074_==null||!mc.f_91074_.m_6084_()||mc.f_91073_!=sessionLevel){reset(mc.f_91073_);return;}
        updateDrag();
        List<UUID> intent=ClientSelection.orderIntent();boolean eligible=allSelectedEligible();
        // If the selection is no longer eligible, every queued order is dropped; otherwise only
        // those for a different intent are.
        if(pending.removeIf(q->!q.intended().equals(intent)||!eligible))showReason("selection_changed");
        long now=System.nanoTime();
        // A timeout on either the request or the queue head clears both.
        if((inFlight!=null&&now-inFlight.sentNanos()>TIMEOUT_NANOS)||(!pending.isEmpty()&&now-pending.peekFirst().createdNanos()>TIMEOUT_NANOS)){
            inFlight=null;pending.clear();showReason("timeout");
        }
        flush();
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event){reset(null);}
    private static FormationSpec draggedSpec(Vec3 start,Vec3 end){return draggedSpec(start,end,members());}
    /**
     * Returns null when no members can be measured.
     */
    private static FormationSpec draggedSpec(Vec3 start,Vec3 end,List<FormationLayout.Member> selected){
        if(selected.isEmpty())return null;
        double gap=Math.min(FormationSpec.MAX_GAP,0.5*CommandWheelHandler.getInstance().getFormationSpacingMultiplier());
        // The pitch is the narrowest width times √2 plus the gap. For example, width 0.6 and gap
        // 0.5 give about 1.349.
        double pitch=selected.stream().mapToDouble(FormationLayout.Member::width).min().orElse(0.6)*Math.sqrt(2)+gap;
        Vec3 delta=end.m_82546_(start);double length=Math.sqrt(delta.m_165925_());
        // With that pitch, a 10-block drag gives floor(7.41)+1 = 8 columns, clamped to between 1
        // and MAX_COLUMNS.
        int columns=Math.max(1,Math.min(FormationSpec.MAX_COLUMNS,(int)Math.floor(length/pitch)+1));
        // The yaw comes from the drag direction; the last spec argument is the drag length capped
        // at 200.
        float yaw=(float)Math.toDegrees(Math.atan2(-delta.f_82481_,-delta.f_82479_));
        return new FormationSpec(FormationShape.GRID,columns,gap,yaw,Math.min(200.0,length));
    }
    /**
     * A drag counts only after 100 ms and once the squared distance reaches 4, meaning the ends
     * are at least 2 blocks apart.
     */
    private static boolean aboveThreshold(){return dragStart!=null&&dragEnd!=null&&System.nanoTime()-dragStarted>=100_000_000L
        &&dragStart.m_82546_(dragEnd).m_165925_()>=4;}

    /**
     * One member per command unit. A non-positive, NaN or oversized width, or a non-finite
     * position, empties the whole result, which makes draggedSpec return null.
     */
    private static List<FormationLayout.Member> members(){
        ArrayList<FormationLayout.Member> result=new ArrayList<>();java.util.HashSet<UUID> ids=new java.util.HashSet<>();
        for(net.minecraft.world.entity.Entity entity:ClientSelection.selectedEntities())if(ClientSelection.isEligible(entity)){
            net.minecraft.world.entity.Entity unit=com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats.commandUnit(entity);
            // Several selected riders can resolve to the same command unit, so repeats are
            // skipped.
            if(!ids.add(unit.m_20148_()))continue;
            net.minecraft.world.entity.Entity drive=com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats.drivingEntity(unit);
            net.minecraft.world.phys.AABB hitbox=previewBounds(unit,drive);
            // Mounted units are measured by the combined bounds of the unit and the entity it rides.
            double width=Math.max(hitbox.m_82362_(),hitbox.m_82385_()),height=hitbox.m_82376_();
            double desired=1;
            // Units of this class use the larger of their own and the driver's dimensions, plus
            // their own desired spacing, instead of the merged bounds.
            if(unit instanceof BaseCombatEntity nativeUnit){
                width=Math.max(unit.m_20205_(),drive.m_20205_());height=Math.max(unit.m_20206_(),drive.m_20206_());desired=nativeUnit.getSameFormationDesiredDistance();
            }
            // The !(width>0) form also rejects NaN.
            if(!(width>0)||width>FormationLayout.MAX_WIDTH)return List.of();Vec3 r=drive.m_20182_();
            if(!Double.isFinite(r.f_82479_)||!Double.isFinite(r.f_82480_)||!Double.isFinite(r.f_82481_))return List.of();
            result.add(new FormationLayout.Member(unit.m_20148_(),width,r,ClientSelection.category(unit),height,desired));
        }
        return result;
    }

    /** Formation geometry follows actual subgroup occupancy, not only the seated command hitbox. */
    private static net.minecraft.world.phys.AABB previewBounds(net.minecraft.world.entity.Entity unit,net.minecraft.world.entity.Entity drive){
        // An unmounted unit uses its own box unchanged.
        net.minecraft.world.phys.AABB hitbox=drive.m_20191_();
        if(drive!=unit){
            hitbox=hitbox.m_82367_(unit.m_20191_());
            // Widen to a square around the driver large enough to cover the combined box at any yaw.
            double radius=Math.max(Math.max(Math.abs(hitbox.f_82288_-drive.m_20185_()),Math.abs(hitbox.f_82291_-drive.m_20185_())),
                Math.max(Math.abs(hitbox.f_82290_-drive.m_20189_()),Math.abs(hitbox.f_82293_-drive.m_20189_())))*Math.sqrt(2.0);
            // For example, a merged box reaching 1 block from the driver on x and 0.5 on z gives a
            // radius of about 1.414, so the square spans about 2.83 blocks per side.
            hitbox=new net.minecraft.world.phys.AABB(drive.m_20185_()-radius,hitbox.f_82289_,drive.m_20189_()-radius,
                drive.m_20185_()+radius,hitbox.f_82292_,drive.m_20189_()+radius);
        }
        return hitbox;
    }

    /** Returns the combined shape only when every selected unit belongs to that same shape. */
    private static CombinedPreview combinedSelection(){
        List<UUID> ids=ClientSelection.orderIntent();if(ids.isEmpty())return null;
        CombinedPreview shape=combined.get(ids.get(0));
        // The slot count must equal the selection size, so a shape that is only partly selected is
        // not used.
        return shape!=null&&shape.slots.size()==ids.size()&&ids.stream().allMatch(id->combined.get(id)==shape)?shape:null;
    }

    private record CombinedPreview(List<FormationLayout.Slot> slots){
        /**
         * Rotates the stored shape about its centroid by the difference between the requested yaw
         * and the first slot's yaw, then moves it to the anchor. Vertical offsets are kept.
         */
        List<FormationLayout.Slot> rotate(Vec3 anchor,float requestedYaw){
            Vec3 center=slots.stream().map(FormationLayout.Slot::target).reduce(Vec3.f_82478_,Vec3::m_82549_).m_82490_(1.0/slots.size());
            // For example, a request of 90 with a first-slot yaw of 0 turns offset (1,0,0) into
            // (0,0,1) and adds 90 to each slot's yaw.
            double angle=Math.toRadians(requestedYaw-slots.get(0).yaw()),cos=Math.cos(angle),sin=Math.sin(angle);
            return slots.stream().map(s->{Vec3 o=s.target().m_82546_(center);return new FormationLayout.Slot(s.memberId(),anchor.m_82520_(o.f_82479_*cos-o.f_82481_*sin,o.f_82480_,o.f_82479_*sin+o.f_82481_*cos),(float)(s.yaw()+Math.toDegrees(angle)));}).toList();
        }
    }

    /**
     * The average of the members' current positions, or null when none can be measured.
     */
    private static Vec3 center(){
        List<FormationLayout.Member> m=members();if(m.isEmpty())return null;Vec3 s=Vec3.f_82478_;for(var x:m)s=s.m_82549_(x.current());return s.m_82490_(1.0/m.size());
    }
    /**
     * Anchor priority: the newest queued PLACE for this intent, then the in-flight PLACE, then
     * lastApplied, then the center. A null center makes enqueue reject a PLACE.
     */
    private static Vec3 editAnchor(){
        List<UUID> intent=ClientSelection.orderIntent();Pending queued=pending.peekLast();
        if(queued!=null&&queued.action()==FormationRequest.Action.PLACE&&queued.intended().equals(intent))return queued.anchor();
        if(inFlight!=null&&inFlight.order().action()==FormationRequest.Action.PLACE&&inFlight.order().intended().equals(intent))
            return inFlight.order().anchor();
        if(lastApplied!=null&&lastApplied.intended().equals(intent))return lastApplied.anchor();return center();
    }
    private static Vec3 pickGround(){
        if(Freecam.getFreeCamera()==null)return null;
        // Free-camera pick, up to 200 blocks; only block hits are accepted.
        HitResult hit=CommandPickSanitizer.sanitizeCommandHitResult(Freecam.getFreeCamera().camPick(200,0,true,false),200);
        if(!(hit instanceof net.minecraft.world.phys.BlockHitResult b))return null;
        ClientLevel level=Minecraft.m_91087_().f_91073_;BlockPos p=BlockTargetingHelper.resolveCommandTargetPos(level,b);
        if(p==null)return null;
        // Stands on the top of the collision shape, or one block up when the shape is empty,
        // centered on the block in x and z.
        VoxelShape shape=level.m_8055_(p).m_60812_(level,p);double y=shape.m_83281_()?1:shape.m_83297_(net.minecraft.core.Direction.Axis.Y);
        return new Vec3(p.m_123341_()+0.5,p.m_123342_()+y,p.m_123343_()+0.5);
    }
    /**
     * Matches each preview slot to its command unit and its measured geometry and gives it a
     * ground height.
     */
    private static void resolvePreview(List<FormationLayout.Member> geometry){
        HashMap<UUID,net.minecraft.world.entity.Entity> entities=new HashMap<>();
        ClientSelection.selectedEntities().stream().map(com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats::commandUnit)
            .forEach(entity->entities.put(entity.m_20148_(),entity));
        HashMap<UUID,FormationLayout.Member> measures=new HashMap<>();geometry.forEach(m->measures.put(m.id(),m));
        ArrayList<ResolvedPreview> result=new ArrayList<>();
        for(FormationLayout.Slot slot:preview){
            net.minecraft.world.entity.Entity entity=entities.get(slot.memberId());FormationLayout.Member measure=measures.get(slot.memberId());
            // Units that left the selection since planning are skipped.
            if(entity==null||measure==null)continue;
            net.minecraft.world.entity.Entity placementEntity=com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats.drivingEntity(entity);
            // Mob drivers get a terrain-probed height; other entities keep the planned y.
            double y=placementEntity instanceof net.minecraft.world.entity.Mob mob
                ?FormationTerrain.preview(mob,slot.target(),previewBounds(entity,placementEntity)).map(v->v.f_82480_).orElse(Double.NaN):
                    slot.target().f_82480_;
            // A failed probe yields NaN, and that slot is left out of the preview.
            if(Double.isFinite(y))result.add(new ResolvedPreview(slot,y,measure));
        }
        resolvedPreview=List.copyOf(result);
    }

    /**
     * Converts the resolved preview into slots for the external drag handler, with quantized
     * sizes, a ranged flag and the floored height.
     */
    public static List<FormationDragHandler.PreviewSlot> nativePreview(){
        ArrayList<FormationDragHandler.PreviewSlot> slots=new ArrayList<>();
        for(ResolvedPreview entry:resolvedPreview){
            FormationLayout.Member measure=entry.member();FormationLayout.Slot slot=entry.slot();
            var native_=new DraggedFormationLayout.Slot(slot.memberId(),
                slot.target().f_82479_,slot.target().f_82481_,quantizedDimension(measure.width()),quantizedDimension(measure.height()),
                nativeCategory(measure.category()),measure.category()==UnitCategory.RANGED_INFANTRY||measure.category()==UnitCategory.RANGED_CAVALRY);
            slots.add(new FormationDragHandler.PreviewSlot(native_,Mth.m_14107_(entry.y())));
        }
        return List.copyOf(slots);
    }
    /**
     * Rounds up to the next sixteenth, with a minimum of 1/16. For example, 0.6 becomes 0.625; the
     * epsilon keeps an exact value such as 0.5 from being bumped to 0.5625.
     */
    private static float quantizedDimension(double v){double scaled=v*16.0;return (float)(Math.max(1.0,Math.ceil(scaled-1e-6))/16.0);}
    /**
     * Both cavalry kinds and both infantry kinds collapse into one category each; any unlisted
     * category maps to OTHER.
     */
    private static DraggedFormationLayout.UnitCategory nativeCategory(UnitCategory c){
        return switch(c){case MELEE_CAVALRY,RANGED_CAVALRY->DraggedFormationLayout.UnitCategory.CAVALRY;
            case MELEE_INFANTRY,RANGED_INFANTRY->DraggedFormationLayout.UnitCategory.INFANTRY;
            case SIEGE->DraggedFormationLayout.UnitCategory.SIEGE;default->DraggedFormationLayout.UnitCategory.OTHER;};
    }

    /**
     * Refreshes the drag first, so the drawn preview matches the current cursor.
     */
    public static void renderPreview(PoseStack pose,Camera camera){
        updateDrag();if(resolvedPreview.isEmpty())return;
        MultiBufferSource.BufferSource buffers=Minecraft.m_91087_().m_91269_().m_110104_();
        VertexConsumer consumer=buffers.m_6299_(RenderType.m_110504_());Vec3 cam=camera.m_90583_();
        for(ResolvedPreview e:resolvedPreview){
            // The radius is half the quantized width, and never below 0.1.
            double r=Math.max(0.1,quantizedDimension(e.member().width())/2.0);
            Vec3 point=new Vec3(e.slot().target().f_82479_,e.y()+0.035,e.slot().target().f_82481_).m_82546_(cam);
            DraggedFormationLayout.UnitCategory category=nativeCategory(e.member().category());
            float[]color=category==DraggedFormationLayout.UnitCategory.CAVALRY?new float[]{0.95F,0.72F,0.2F}:
                category==DraggedFormationLayout.UnitCategory.INFANTRY?new float[]{0.25F,0.9F,0.42F}:
                category==DraggedFormationLayout.UnitCategory.SIEGE?new float[]{0.95F,0.34F,0.22F}:new float[]{0.25F,0.72F,0.95F};
            // Each slot is a flat box 0.02 tall, raised 0.035 above the ground and drawn relative
            // to the camera.
            LevelRenderer.m_109646_(pose,consumer,new AABB(point.f_82479_-r,point.f_82480_,point.f_82481_-r,point.f_82479_+r,point.f_82480_+0.02,point.f_82481_+r),
                color[0],color[1],color[2],0.9F);
        }
        buffers.m_109912_(RenderType.m_110504_());
    }
    /**
     * Pairs a slot with its resolved ground height and the member measurements that sized it.
     */
    private record ResolvedPreview(FormationLayout.Slot slot,double y,FormationLayout.Member member){}
    /**
     * Reasons are looked up as translation keys and shown only when a player exists.
     */
    private static void showReason(String reason){var player=Minecraft.m_91087_().f_91074_;if(player!=null)player.m_5661_(Component.m_237115_("formation.hyw_recruitment_manager.reason."+reason),true);}
    /**
     * Clears all session state and the preferred spec; nextRequestId is left alone.
     */
    private static void reset(ClientLevel level){
        combined.clear();pending.clear();inFlight=null;inFlightSuperseded=false;lastApplied=null;sessionLevel=level;cancelDrag();preferred=new FormationSpec(FormationShape.GRID,8,0.5,0);baseGap=0.5;
    }
    /**
     * A queued order, captured with its dimension and the selection intent it targets.
     */
    private record Pending(ResourceLocation dimension,List<UUID> intended,FormationRequest.Action action,Vec3 anchor,FormationSpec spec,boolean queued,long createdNanos){}
    /**
     * The one request awaiting a response, with its send time for the timeout.
     */
    private record InFlight(long requestId,Pending order,long sentNanos){}
}
