/*
 * Writes a SeatSync as a dimension string capped at MAX_DIMENSION_LENGTH, then the rider's entity
 * id and UUID, then the mount's entity id and UUID, then a presence flag followed, when set, by
 * the seat's automatic flag and three doubles. decode reads the same fields in the same order, so
 * any change to one side must be mirrored in the other. Decoding is strict: a flag byte other than
 * 0 or 1, trailing bytes, and runtime failures, including SeatSync's constructor checks, all
 * surface as DecoderException.
 */
package com.garmera.hywrecruitmentmanager.mounts.network;

import com.garmera.hywrecruitmentmanager.mounts.data.SeatSpec;

import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Wire format for one server-owned mounted-seat update. */
public final class SeatPackets {
  /**
   * SeatSync's constructor enforces this same cap, so every constructed packet fits the string
   * write.
   */
  public static final int MAX_DIMENSION_LENGTH = 256;

  private SeatPackets() {}

  public static void encode(SeatSync packet, FriendlyByteBuf buffer) {
    buffer.m_130072_(packet.dimension().toString(), MAX_DIMENSION_LENGTH);
    buffer.m_130130_(packet.riderEntityId());
    buffer.m_130077_(packet.riderId());
    buffer.m_130130_(packet.mountEntityId());
    buffer.m_130077_(packet.mountId());
    // The flag separates an update from a removal; when it is false, no seat bytes follow.
    buffer.writeBoolean(packet.seat() != null);
    if (packet.seat() != null) {
      buffer.writeBoolean(packet.seat().automatic());
      buffer.writeDouble(packet.seat().x());
      buffer.writeDouble(packet.seat().y());
      buffer.writeDouble(packet.seat().z());
    }
  }

  public static SeatSync decode(FriendlyByteBuf buffer) {
    try {
      ResourceLocation dimension = new ResourceLocation(buffer.m_130136_(MAX_DIMENSION_LENGTH));
      int riderEntityId = buffer.m_130242_();
      UUID riderId = buffer.m_130259_();
      int mountEntityId = buffer.m_130242_();
      UUID mountId = buffer.m_130259_();
      SeatSpec seat =
          readBoolean(buffer)
              ? new SeatSpec(
                  readBoolean(buffer),
                  buffer.readDouble(),
                  buffer.readDouble(),
                  buffer.readDouble())
              : null;
      SeatSync packet =
          new SeatSync(
              dimension,
              riderEntityId,
              riderId,
              mountEntityId,
              mountId,
              seat);
      // The whole message must be consumed, so for example a removal followed by a stray seat
      // block is rejected.
      if (buffer.isReadable()) {
        throw new DecoderException("Trailing bytes in mounted seat packet");
      }
      return packet;
    } catch (DecoderException ex) {
      throw ex;
    } catch (RuntimeException ex) {
      throw new DecoderException("Invalid mounted seat packet", ex);
    }
  }

  /**
   * Unlike buffer.readBoolean, which treats any nonzero byte as true, this accepts only 0 or 1; a
   * byte of 2 throws.
   */
  private static boolean readBoolean(FriendlyByteBuf buffer) {
    int value = buffer.readUnsignedByte();
    if (value > 1) {
      throw new DecoderException("Invalid mounted seat flag");
    }
    return value == 1;
  }
}
