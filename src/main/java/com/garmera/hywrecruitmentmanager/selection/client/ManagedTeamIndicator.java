/*
 * Draws a coloured team-marker quad above managed, marked mobs and works out which one the camera
 * is looking at. Each render tick start clears a per-frame cache of selected entities; render()
 * fills it lazily on the first marker drawn that frame. visible() chooses which entities get a
 * marker: all of them in team-colour mode, otherwise only the looked-at one or members of the
 * staff team in ClientStaffInput. lookedAt() caches its raycast per level, game tick and camera
 * pose, so many marker checks in one frame share one trace.
 */
package com.garmera.hywrecruitmentmanager.selection.client;

import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.config.ClientModConfig;
import ydmsama.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.client.utils.ClientRelationHelper;
import ydmsama.hundred_years_war.client.utils.CommandPickSanitizer;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;
import ydmsama.hundred_years_war.main.utils.RelationSystem;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = net.minecraftforge.api.distmarker.Dist.CLIENT)
public final class ManagedTeamIndicator {
    private static final ResourceLocation TEXTURE = new ResourceLocation("hundred_years_war","textures/gui/team_indicator.png");
    /**
     * Cache key and result for lookedAt(); cachedTick of -1 never matches a real tick, which
     * forces a new trace.
     */
    private static ClientLevel cachedLevel; private static long cachedTick = -1L; private static Vec3 cachedEye; private static Vec3 cachedLook; private static Entity lookedAt; private static float cachedPitch; private static float cachedYaw;
    /**
     * Identity-based, so entities are matched by reference, not by equals; selectionReady marks it
     * as filled for the current frame.
     */
    private static final Set<Entity> selected = Collections.newSetFromMap(new IdentityHashMap<>()); private static boolean selectionReady;
    /**
     * Leaving a level drops every cached reference, so lookedAt() cannot hand back an entity from
     * the old level.
     */
    @SubscribeEvent public static void frame(TickEvent.RenderTickEvent event) { if (event.phase == TickEvent.Phase.START) { selectionReady = false; selected.clear(); if (Minecraft.m_91087_().f_91073_ == null) { cachedTick = -1L; lookedAt = null; cachedLevel = null; cachedEye = null; cachedLook = null; } } }
    private static boolean managed(Entity entity) { return entity instanceof Mob mob && mob instanceof RelationOwnerMarkedEntity marked && marked.hyw$hasRelationIdentityMarker(); }
    /**
     * Walks up the local player's vehicle chain, so no marker is drawn on any entity in that
     * chain.
     */
    public static boolean visible(Entity entity) { LocalPlayer player = Minecraft.m_91087_().f_91074_; for (Entity vehicle = player == null ? null : player.m_20202_(); vehicle != null; vehicle = vehicle.m_20202_()) if (vehicle == entity) return false;
        // BaseCombatEntity instances are excluded, and so are riders whose command unit is a
        // different mob, so a mounted group gets one marker.
        return !(entity instanceof BaseCombatEntity) && !entity.m_20145_() && entity.m_6084_() && managed(entity) && (!(entity instanceof Mob mob) || com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats.commandUnit(mob)==mob) && (HotKeyManager.getTeamColorMode() || lookedAt() == entity || ClientStaffInput.inTeam(entity)); }
    private static Entity lookedAt() {
        // There are two cache hits for the same level, tick and eye position: matching pitch and
        // yaw exactly, or a look vector within 1e-7 squared distance of the cached one.
        Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_==null||mc.f_91074_==null||!ClientModConfig.shouldRenderTeamIndicatorOnLookedAtEntity()) return null; Camera camera=mc.f_91063_.m_109153_(); Vec3 eye=camera.m_90583_(); if(cachedLevel==mc.f_91073_&&cachedTick==mc.f_91073_.m_46467_()&&cachedEye!=null&&cachedEye.m_82557_(eye)<0.0000001D&&cachedPitch==camera.m_90589_()&&cachedYaw==camera.m_90590_()) return lookedAt; Vec3 look=Vec3.m_82498_(camera.m_90589_(),camera.m_90590_()); if(cachedLevel==mc.f_91073_&&cachedTick==mc.f_91073_.m_46467_()&&cachedEye!=null&&cachedEye.m_82557_(eye)<0.0000001D&&cachedLook.m_82557_(look)<0.0000001D) return lookedAt;
        // Traces 50 blocks; 2500 is 50 squared, so on a terrain miss any entity on the ray can
        // win. The winning entity is stored as its command unit, so looking at a rider picks its
        // unit. When the sanitizer returns null, null is returned and lookedAt keeps the null set
        // before the trace.
        cachedPitch=camera.m_90589_();cachedYaw=camera.m_90590_();cachedLevel=mc.f_91073_; cachedTick=mc.f_91073_.m_46467_(); cachedEye=eye; cachedLook=look; lookedAt=null; Vec3 end=eye.m_82549_(look.m_82490_(50.0)); BlockHitResult terrain=mc.f_91073_.m_45547_(new ClipContext(eye,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,mc.f_91074_)); terrain=CommandPickSanitizer.sanitizeBlockHitResult(mc.f_91073_,mc.f_91074_,eye,end,terrain); if(terrain==null) return null; double best=terrain.m_6662_()==net.minecraft.world.phys.HitResult.Type.MISS?2500.0:eye.m_82557_(terrain.m_82450_()); for(Entity entity:mc.f_91073_.m_6249_(mc.f_91074_,new AABB(eye,end).m_82400_(1.0),value->value.m_6084_()&&value.m_6087_()&&(value instanceof BaseCombatEntity||managed(value)))){Optional<Vec3> hit=entity.m_20191_().m_82400_(0.3).m_82371_(eye,end); if(hit.isPresent()&&eye.m_82557_(hit.get())<best){best=eye.m_82557_(hit.get());lookedAt=com.garmera.hywrecruitmentmanager.mounts.client.ClientMountSeats.commandUnit(entity);}} return lookedAt; }
    /**
     * CONTROL gives green and HOSTILE gives red; every other relation, including null, gives
     * yellow.
     */
    public static int relationColor(Entity e) { RelationSystem.RelationType r=ClientRelationHelper.getInstance().getRelationWithPlayer(e); return r==RelationSystem.RelationType.CONTROL?0x00FF00:r==RelationSystem.RelationType.HOSTILE?0xFF0000:0xFFFF00; }
    /**
     * Scaling by 1/ScaleRuntime.get(entity) cancels the entity's scale before lifting the marker
     * 0.45 above its height. Size is max(width, height*0.2)*0.55, clamped to 0.45–1.3: width 0.6
     * and height 1.95 give 0.33, which clamps to 0.45. The negative x scale mirrors the quad
     * horizontally.
     */
    @SubscribeEvent public static void render(RenderLivingEvent.Post<?,?> event) { LivingEntity entity=event.getEntity(); if(!visible(entity)) return; PoseStack pose=event.getPoseStack(); pose.m_85836_(); float scale=(float)(1.0/ScaleRuntime.get(entity)); pose.m_85841_(scale,scale,scale); pose.m_85837_(0D,entity.m_20206_()+0.45D,0D); pose.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_()); float size=Mth.m_14036_(Math.max(entity.m_20205_(),entity.m_20206_()*0.2F)*0.55F,0.45F,1.3F); pose.m_85841_(-size,size,size);
        // Alpha darkens the RGB rather than setting transparency: an unselected yellow marker
        // becomes 0.65, 0.65, 0. The selection is copied once per frame, not once per entity.
        if(!selectionReady){selected.addAll(SelectionHandler.getInstance().getSelectedEntities());selectionReady=true;} float alpha=selected.contains(entity)?1F:0.65F; int color=relationColor(entity); float r=((color>>16)&255)/255F*alpha,g=((color>>8)&255)/255F*alpha,b=(color&255)/255F*alpha; VertexConsumer consumer=event.getMultiBufferSource().m_6299_(RenderType.m_110473_(TEXTURE)); PoseStack.Pose matrix=pose.m_85850_(); vertex(consumer,matrix,-0.5F,-0.5F,0F,1F,r,g,b);vertex(consumer,matrix,0.5F,-0.5F,1F,1F,r,g,b);vertex(consumer,matrix,0.5F,0.5F,1F,0F,r,g,b);vertex(consumer,matrix,-0.5F,0.5F,0F,0F,r,g,b); pose.m_85849_(); }
    /**
     * Each vertex gets the same fixed light and overlay values and an up-facing normal, so the
     * marker's brightness does not depend on the light where the entity stands.
     */
    private static void vertex(VertexConsumer c,PoseStack.Pose m,float x,float y,float u,float v,float r,float g,float b){c.m_252986_(m.m_252922_(),x,y,0F).m_85950_(r,g,b,1F).m_7421_(u,v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(m.m_252943_(),0F,1F,0F).m_5752_();}
}
