/*
 * Carries custom skin requests from a client to the server, and result replies back, on one
 * versioned channel. register has to run before send. The server handler throttles each player,
 * applies the skin through apply when allowed, and replies with success or a failure message. The
 * client hands replies to the skin screen. Per-player throttle stamps live in a static map that is
 * touched only from the main-thread handler.
 */
package com.garmera.hywrecruitmentmanager.editor.network;

import com.garmera.hywrecruitmentmanager.editor.client.CustomSkinScreen;
import com.garmera.hywrecruitmentmanager.editor.data.SkinSpec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.runtime.CustomSkinRuntime;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.unit.menu.UnitControlMenu;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Network channel for custom skin editing requests and replies. */
public final class CustomSkinNetwork {
  /**
   * The version is "1" and both sides accept only "1", so a peer with any other version is
   * refused.
   */
  private static final SimpleChannel CHANNEL=NetworkRegistry.newSimpleChannel(new ResourceLocation("hyw_recruitment_manager","custom_skin"),
      ()->"1",v->"1".equals(v),v->"1".equals(v));
  /**
   * Holds the last request stamp per player; WeakHashMap drops an entry once its player object is
   * otherwise unreachable.
   */
  private static final Map<ServerPlayer,Integer> LAST=new WeakHashMap<>();
  private CustomSkinNetwork(){}

  public static void register(){
    // Request is message index 0, sent to the server. The encoder writes the unit id, then the
    // skin as Gson JSON capped at SkinSpec.MAX_JSON, and the decoder reads them back in that
    // order.
    CHANNEL.messageBuilder(Request.class,0,NetworkDirection.PLAY_TO_SERVER).encoder((m,b)->{
      b.m_130077_(m.unit()); b.m_130072_(TemplateCodec.GSON.toJson(m.skin()),SkinSpec.MAX_JSON);
    }).decoder(b->new Request(b.m_130259_(),TemplateCodec.GSON.fromJson(b.m_130136_(SkinSpec.MAX_JSON),SkinSpec.class))).consumerMainThread((m,c)->{
      // With no sending player, the packet is ignored and no reply is sent.
      ServerPlayer p=c.get().getSender(); if(p==null) return;
      // The stamp is stored even for rejected requests. For example, stamps 100 then 103 count as
      // recent, while 100 then 105 do not.
      int now=p.f_8924_.m_129921_(); boolean recent=LAST.containsKey(p)&&now-LAST.get(p)<5; LAST.put(p,now);
      // Short-circuiting means a throttled request never reaches apply.
      boolean success=!recent && apply(p,m);
      // Fake players get no reply packet.
      if(!(p instanceof FakePlayer)) CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new Reply(m.unit(),success,
          success?"Skin applied.":"Skin was not applied. The unit must be nearby, controllable and not an HYW unit."));
    }).add();
    // Reply is index 1, sent to the client. Its message has a 256 limit on both encode and decode,
    // and on receipt it is passed to CustomSkinScreen.accept only on the client dist.
    CHANNEL.messageBuilder(Reply.class,1,NetworkDirection.PLAY_TO_CLIENT).encoder((m,b)->{
      b.m_130077_(m.unit()); b.writeBoolean(m.success()); b.m_130072_(m.message(),256);
    }).decoder(b->new Reply(b.m_130259_(),b.readBoolean(),b.m_130136_(256))).consumerMainThread((m,c)->
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->CustomSkinScreen.accept(m))).add();
  }

  /** Applies the requested skin to the unit if the player may control it, then publishes it. */
  public static boolean apply(ServerPlayer player,Request r){
    // All checks must hold: a skin was decoded, the lookup on player.m_284548_() by the unit UUID
    // returns a Mob, CustomSkinRuntime allows it, and the player is eligible to control it.
    if(r.skin()!=null&&player.m_284548_().m_8791_(r.unit()) instanceof Mob mob
        &&CustomSkinRuntime.allowed(mob)&&UnitControlMenu.eligible(player,mob)){
      CustomSkinRuntime.set(mob,r.skin()); ScaleRuntime.publish(mob);
      return true;
    }
    return false;
  }

  /**
   * Client-side entry point; the outcome comes back later as a Reply.
   */
  public static void send(UUID unit,SkinSpec skin){ CHANNEL.sendToServer(new Request(unit,skin)); }
  public record Request(UUID unit,SkinSpec skin){}
  public record Reply(UUID unit,boolean success,String message){}
}
