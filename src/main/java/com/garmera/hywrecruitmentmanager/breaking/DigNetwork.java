/*
 * Carries dig orders between client and server on one channel. Both sides must report protocol
 * version 2. The client sends a Request with a dimension, a selection revision, block positions
 * and a break-through flag. The server checks it against the player's selection snapshot, then
 * either hands the blocks to DigService for the selected mobs or, in break-through mode, issues a
 * move onto a single block. The server sends Sync with the player's dig blocks back, and the
 * client passes them to ClientDigging. register must run before send or sync.
 */
package com.garmera.hywrecruitmentmanager.breaking;

import com.garmera.hywrecruitmentmanager.breaking.client.ClientDigging;
import com.garmera.hywrecruitmentmanager.editor.data.BlockBreakingSpec;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.movement.MovementService;
import com.garmera.hywrecruitmentmanager.movement.data.MovementOrder;
import com.garmera.hywrecruitmentmanager.movement.network.MovementNetwork;
import com.garmera.hywrecruitmentmanager.movement.network.MovementRequest;
import com.garmera.hywrecruitmentmanager.movement.network.MovementResponse;
import com.garmera.hywrecruitmentmanager.selection.SelectionService;
import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class DigNetwork {
    private static final SimpleChannel CHANNEL=NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager","digging"),()->"2",v->"2".equals(v),v->"2".equals(v));
    private DigNetwork() {}
    public record Request(ResourceLocation dimension,long revision,List<BlockPos> blocks,boolean breakThrough) {
        /**
         * Plain dig requests default breakThrough to false.
         */
        public Request(ResourceLocation dimension,long revision,List<BlockPos> blocks){this(dimension,revision,blocks,false);}
        /**
         * Copies the list and rejects a negative revision or more than MAX_BLOCKS blocks. The
         * check runs when a request is built on the client and again when one is decoded on the
         * server.
         */
        public Request{blocks=List.copyOf(blocks);if(revision<0||blocks.size()>DigService.MAX_BLOCKS)throw new IllegalArgumentException("Invalid digging request");}}
    private record Sync(ResourceLocation dimension,List<BlockPos> blocks) {}

    public static void register(){
        // The encoder's field order (dimension, revision, blocks, flag) must match the decoder's
        // order.
        CHANNEL.messageBuilder(Request.class,0,NetworkDirection.PLAY_TO_SERVER)
                .encoder((m,b)->{b.m_130085_(m.dimension);b.m_130103_(m.revision);write(b,m.blocks);b.writeBoolean(m.breakThrough);})
                .decoder(b->new Request(b.m_130281_(),b.m_130258_(),read(b),b.readBoolean()))
                .consumerMainThread((m,c)->{ServerPlayer p=c.get().getSender();if(p!=null)apply(p,m);}).add();
        CHANNEL.messageBuilder(Sync.class,1,NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m,b)->{b.m_130085_(m.dimension);write(b,m.blocks);})
                .decoder(b->new Sync(b.m_130281_(),read(b)))
                .consumerMainThread((m,c)->DistExecutor.safeRunWhenOn(Dist.CLIENT,()->new Delivery(m)::run)).add();
    }
    /**
     * Writes the count followed by each position; read expects the same layout.
     */
    private static void write(FriendlyByteBuf b,Collection<BlockPos> pos){b.m_130130_(pos.size());pos.forEach(b::m_130064_);}
    /**
     * The count is validated before any positions are read. A negative or oversized count throws
     * DecoderException, and the packet is dropped.
     */
    private static List<BlockPos> read(FriendlyByteBuf b){int n=b.m_130242_();if(n<0||n>DigService.MAX_BLOCKS)throw new DecoderException("Too many dig blocks");ArrayList<BlockPos> p=new ArrayList<>();for(int i=0;i<n;++i)p.add(b.m_130135_());return List.copyOf(p);}
    public static void send(Request request){CHANNEL.sendToServer(request);}
    public static void apply(ServerPlayer player,Request request){
        SelectionSnapshot selection=SelectionService.snapshot(player);
        // Stale requests are dropped: a dead or spectating player, a different dimension, or a
        // selection revision that changed since the client built the request.
        if(!player.m_6084_()||player.m_5833_()||!selection.dimension().equals(request.dimension)||selection.state().revision()!=request.revision)return;
        // Selected ids are resolved in the player's level. Missing entities and non-Mob entities
        // are dropped.
        List<Mob> mobs=selection.state().selected().stream().map(player.m_284548_()::m_8791_).filter(Mob.class::isInstance).map(Mob.class::cast).toList();
        if(request.breakThrough){
            // Break-through needs exactly one block and at least one selected mob whose template
            // is in BREAK_THROUGH mode.
            if(request.blocks.size()!=1||mobs.stream().noneMatch(mob->NativeTemplateSettings.behavior(mob).blockBreaking().mode()==BlockBreakingSpec.Mode.BREAK_THROUGH))return;
            BlockPos pos=request.blocks.get(0);
            if(!player.m_284548_().m_46805_(pos)||!player.m_284548_().m_6857_().m_61937_(pos))return;
            VoxelShape shape=player.m_284548_().m_8055_(pos).m_60812_(player.m_284548_(),pos);
            // Targets the centre of the block's top surface. The height is the block's y plus the
            // collision shape's maximum Y, or plus 1 when the shape is empty. For example, a
            // bottom slab at y=64 gives 64.5, and a full block gives 65.
            Vec3 target=new Vec3(pos.m_123341_()+.5,pos.m_123342_()+(shape.m_83281_()?1:shape.m_83297_(Direction.Axis.Y)),pos.m_123343_()+.5);
            MovementResponse movement=MovementService.executeBreakThrough(player,new MovementRequest(request.dimension,request.revision,0L,false,MovementOrder.move(target)));
            // Keeps only accepted units. A BaseCombatEntity returned without orders is given a
            // single move to the target, and units still without orders are dropped.
            List<MovementResponse.UnitResult> units=movement.units().stream().filter(unit->unit.status().accepted())
                    .map(unit->unit.orders()==null&&player.m_284548_().m_8791_(unit.entityId())instanceof BaseCombatEntity?
                            new MovementResponse.UnitResult(unit.entityId(),unit.status(),List.of(MovementOrder.move(target))):unit)
                    .filter(unit->unit.orders()!=null).toList();
            // A response is sent only when at least one unit remains.
            if(!units.isEmpty())MovementNetwork.sendResponse(player,MovementService.response(-1,units));
            return;
        }
        // Ordinary requests hand the blocks to DigService for all resolved mobs.
        DigService.assign(player,mobs,request.blocks);
    }
    public static void sync(ServerPlayer player,Collection<BlockPos> blocks){
        // Fake players are skipped. The list is cut to MAX_BLOCKS so the client's read check
        // accepts it.
        if(!(player instanceof FakePlayer)&&!player.m_9232_())CHANNEL.send(PacketDistributor.PLAYER.with(()->player),new Sync(player.m_9236_().m_46472_().m_135782_(),blocks.stream().limit(DigService.MAX_BLOCKS).toList()));
    }
    /**
     * Keeps the client-only ClientDigging call in its own nested type, which is only run on the
     * client.
     */
    private record Delivery(Sync packet){
        private void run(){ClientDigging.accept(packet.dimension,packet.blocks);}
    }
}
