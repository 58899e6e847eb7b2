/*
 * Carries mount controls from client to server, and a mode reply back, on one channel. The client
 * calls send for vertical flight input, and toggle or jump for ride controls. Each becomes a
 * message whose decoder validates it before the server main thread hands it to FlyingMountControl
 * or PlayerMountControl. A successful toggle answers the sender with a Mode message, which the
 * client forwards to PlayerMountKeys.
 */
package com.garmera.hywrecruitmentmanager.mounts.network;

import com.garmera.hywrecruitmentmanager.mounts.FlyingMountControl;
import com.garmera.hywrecruitmentmanager.mounts.PlayerMountControl;
import com.garmera.hywrecruitmentmanager.mounts.client.PlayerMountKeys;

import io.netty.handler.codec.DecoderException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FlyingMountNetwork {
    /**
     * Both sides use version "2". Messages are indexed 0 for Input, 1 for Controls and 2 for Mode,
     * and these indexes must match on client and server.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "flight_input"),
            () -> "2", version -> "2".equals(version), version -> "2".equals(version));

    private FlyingMountNetwork() {
    }

    public static void register() {
        CHANNEL.messageBuilder(Input.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((input, buffer) -> buffer.m_130130_(input.mountId).writeByte(input.vertical))
                .decoder(buffer -> {
                    // vertical is written as one byte and read back signed, so only -1, 0 and 1
                    // pass. A call like send(5, 2) decodes to 2, and the packet is rejected.
                    var input = new Input(buffer.m_130242_(), buffer.readByte());
                    if (input.mountId < 0 || input.vertical < -1 || input.vertical > 1 || buffer.readableBytes() != 0)
                        throw new DecoderException("Invalid flying mount input");
                    return input;
                })
                .consumerMainThread((input, context) -> {
                    var sender = context.get().getSender();
                    // A null sender means no server player sent the packet, so the input is
                    // dropped.
                    if (sender != null) FlyingMountControl.input(sender, input.mountId, input.vertical);
                })
                .add();
        CHANNEL.messageBuilder(Controls.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder((controls, buffer) -> buffer.m_130130_(controls.mountId)
                        .writeBoolean(controls.toggle)
                        .writeBoolean(controls.jump))
                .decoder(buffer -> {
                    var controls = new Controls(buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean());
                    if (controls.mountId < 0 || buffer.readableBytes() != 0)
                        throw new DecoderException("Invalid mount control");
                    return controls;
                })
                .consumerMainThread((controls, context) -> {
                    var sender = context.get().getSender();
                    if (sender == null) return;
                    // Toggle and jump share one message. When toggle is true the jump flag is
                    // ignored; otherwise the jump flag carries the held state.
                    if (controls.toggle) {
                        // A reply is sent only when the toggle succeeds and the sender's m_20202_
                        // is a Mob. It carries the requested mount id together with that mob's
                        // current autonomy.
                        if (PlayerMountControl.toggle(sender, controls.mountId)
                                && sender.m_20202_() instanceof Mob mount)
                            CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                                    new Mode(controls.mountId, PlayerMountControl.autonomous(mount)));
                    } else PlayerMountControl.jumpInput(sender, controls.mountId, controls.jump);
                })
                .add();
        CHANNEL.messageBuilder(Mode.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((mode, buffer) -> buffer.m_130130_(mode.mountId).writeBoolean(mode.autonomous))
                .decoder(buffer -> new Mode(buffer.m_130242_(), buffer.readBoolean()))
                .consumerMainThread((mode, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> PlayerMountKeys.accept(mode.mountId, mode.autonomous))).add();
    }

    public static void send(int mountId, int vertical) {
        CHANNEL.sendToServer(new Input(mountId, vertical));
    }

    public static void toggle(int mountId) {
        CHANNEL.sendToServer(new Controls(mountId, true, false));
    }

    /**
     * Sends toggle as false so the server treats the message as a jump update, with held passed
     * through unchanged.
     */
    public static void jump(int mountId, boolean held) {
        CHANNEL.sendToServer(new Controls(mountId, false, held));
    }

    private record Input(int mountId, int vertical) {
    }

    private record Controls(int mountId, boolean toggle, boolean jump) {
    }

    private record Mode(int mountId, boolean autonomous) {
    }
}
