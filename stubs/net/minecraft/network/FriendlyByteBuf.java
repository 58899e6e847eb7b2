// Stand-in for Minecraft's FriendlyByteBuf (not the real class): game encodings (varints, strings, UUIDs, NBT, positions, enums, collections) over a wrapped netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf extends ByteBuf {
    public static final int DEFAULT_MAX_STRING_LENGTH = 32767;
    private static final int MAX_NBT_BYTES = 2097152;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    // ---- varints ----

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int m_130242_() {
        int result = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = readByte();
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
    }

    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0L) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long m_130258_() {
        long result = 0L;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new DecoderException("VarLong too big");
            byte b = readByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
    }

    // ---- strings, ids ----

    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, DEFAULT_MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String m_130277_() {
        return m_130136_(DEFAULT_MAX_STRING_LENGTH);
    }

    public String m_130136_(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = m_130242_();
        if (length > maxBytes) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        }
        if (length < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > readableBytes()) throw new DecoderException("Not enough bytes for a string of " + length + " bytes");
        String text = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (text.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130070_(id.toString());
    }

    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(DEFAULT_MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        int ordinal = m_130242_();
        T[] values = type.getEnumConstants();
        // Out-of-range ordinals raise a DecoderException in this stub; Minecraft indexes the enum
        // constants array directly, so a bad ordinal there fails with an
        // ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) throw new DecoderException("Invalid ordinal " + ordinal + " for " + type.getSimpleName());
        return values[ordinal];
    }

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        writeLong(pos.m_121878_());
        return this;
    }

    public BlockPos m_130135_() {
        return BlockPos.m_122022_(readLong());
    }

    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength) throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    // ---- items ----

    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // This stub writes the whole stack as one compound tag after the presence flag, unlike
        // Minecraft, which writes the item's registry id as a varint, the count as a byte and then
        // only the stack's tag, so bytes from this stub do not match the game's wire layout.
        if (stack.m_41619_()) {
            writeBoolean(false);
        } else {
            writeBoolean(true);
            m_130079_(stack.m_41739_(new CompoundTag()));
        }
        return this;
    }

    /**
     * This stub rebuilds the stack from a single compound tag, and a missing tag after a true flag
     * gives the empty stack; Minecraft instead reads an item id varint, a count byte and then the
     * tag.
     */
    public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        CompoundTag tag = m_130260_();
        return tag == null ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
    }

    // ---- NBT ----

    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        try {
            NbtIo.m_128941_(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new EncoderException(e);
        }
        return this;
    }

    /**
     * This stub checks the 2097152-byte limit only after the whole tag has been parsed, by
     * comparing reader indices; Minecraft passes a size accounter into the NBT reader, so an
     * oversized tag fails during parsing, before all of it is read.
     */
    public CompoundTag m_130260_() {
        int start = readerIndex();
        CompoundTag tag = m_130261_();
        if (readerIndex() - start > MAX_NBT_BYTES) {
            throw new DecoderException("Tried to read NBT tag that was too big; tried to allocate: " + (readerIndex() - start) + " bytes where max allowed: " + MAX_NBT_BYTES);
        }
        return tag;
    }

    public CompoundTag m_130261_() {
        try {
            return NbtIo.m_128934_(new ByteBufInputStream(this));
        } catch (IOException | IndexOutOfBoundsException e) {
            throw new DecoderException(e);
        }
    }

    // ---- collections ----

    public <T> void m_236828_(Collection<T> values, BiConsumer<FriendlyByteBuf, T> writer) {
        m_130130_(values.size());
        for (T value : values) writer.accept(this, value);
    }

    public <T, C extends Collection<T>> C m_236838_(IntFunction<C> factory, Function<FriendlyByteBuf, T> reader) {
        int size = m_130242_();
        if (size < 0 || size > readableBytes()) throw new DecoderException("Invalid collection size " + size);
        C result = factory.apply(size);
        for (int i = 0; i < size; i++) result.add(reader.apply(this));
        return result;
    }

    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader) {
        return m_236838_(ArrayList::new, reader);
    }

    public <K, V> void m_236831_(Map<K, V> map, BiConsumer<FriendlyByteBuf, K> keyWriter, BiConsumer<FriendlyByteBuf, V> valueWriter) {
        m_130130_(map.size());
        map.forEach((key, value) -> {
            keyWriter.accept(this, key);
            valueWriter.accept(this, value);
        });
    }

    public <K, V, M extends Map<K, V>> M m_236841_(IntFunction<M> factory, Function<FriendlyByteBuf, K> keyReader,
                                                   Function<FriendlyByteBuf, V> valueReader) {
        int size = m_130242_();
        if (size < 0 || size > readableBytes()) throw new DecoderException("Invalid map size " + size);
        M result = factory.apply(size);
        for (int i = 0; i < size; i++) {
            K key = keyReader.apply(this);
            result.put(key, valueReader.apply(this));
        }
        return result;
    }

    public <K, V> Map<K, V> m_236847_(Function<FriendlyByteBuf, K> keyReader, Function<FriendlyByteBuf, V> valueReader) {
        return m_236841_(HashMap::new, keyReader, valueReader);
    }

    public <T> void m_236821_(T value, BiConsumer<FriendlyByteBuf, T> writer) {
        writeBoolean(value != null);
        if (value != null) writer.accept(this, value);
    }

    public <T> T m_236868_(Function<FriendlyByteBuf, T> reader) {
        return readBoolean() ? reader.apply(this) : null;
    }

    // ---- ByteBuf, delegated to the wrapped buffer ----

    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int a) { return source.release(a); }
    @Override public int capacity() { return source.capacity(); }
    @Override public ByteBuf capacity(int a) { source.capacity(a); return this; }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public ByteBufAllocator alloc() { return source.alloc(); }
    @Override public ByteOrder order() { return source.order(); }
    @Override public ByteBuf order(ByteOrder a) { return source.order(a); }
    @Override public ByteBuf unwrap() { return source.unwrap(); }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { return source.asReadOnly(); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public ByteBuf readerIndex(int a) { source.readerIndex(a); return this; }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf writerIndex(int a) { source.writerIndex(a); return this; }
    @Override public ByteBuf setIndex(int a, int b) { source.setIndex(a, b); return this; }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int a) { return source.isReadable(a); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int a) { return source.isWritable(a); }
    @Override public ByteBuf clear() { source.clear(); return this; }
    @Override public ByteBuf markReaderIndex() { source.markReaderIndex(); return this; }
    @Override public ByteBuf resetReaderIndex() { source.resetReaderIndex(); return this; }
    @Override public ByteBuf markWriterIndex() { source.markWriterIndex(); return this; }
    @Override public ByteBuf resetWriterIndex() { source.resetWriterIndex(); return this; }
    @Override public ByteBuf discardReadBytes() { source.discardReadBytes(); return this; }
    @Override public ByteBuf discardSomeReadBytes() { source.discardSomeReadBytes(); return this; }
    @Override public ByteBuf ensureWritable(int a) { source.ensureWritable(a); return this; }
    @Override public int ensureWritable(int a, boolean b) { return source.ensureWritable(a, b); }
    @Override public boolean getBoolean(int a) { return source.getBoolean(a); }
    @Override public byte getByte(int a) { return source.getByte(a); }
    @Override public short getUnsignedByte(int a) { return source.getUnsignedByte(a); }
    @Override public short getShort(int a) { return source.getShort(a); }
    @Override public short getShortLE(int a) { return source.getShortLE(a); }
    @Override public int getUnsignedShort(int a) { return source.getUnsignedShort(a); }
    @Override public int getUnsignedShortLE(int a) { return source.getUnsignedShortLE(a); }
    @Override public int getMedium(int a) { return source.getMedium(a); }
    @Override public int getMediumLE(int a) { return source.getMediumLE(a); }
    @Override public int getUnsignedMedium(int a) { return source.getUnsignedMedium(a); }
    @Override public int getUnsignedMediumLE(int a) { return source.getUnsignedMediumLE(a); }
    @Override public int getInt(int a) { return source.getInt(a); }
    @Override public int getIntLE(int a) { return source.getIntLE(a); }
    @Override public long getUnsignedInt(int a) { return source.getUnsignedInt(a); }
    @Override public long getUnsignedIntLE(int a) { return source.getUnsignedIntLE(a); }
    @Override public long getLong(int a) { return source.getLong(a); }
    @Override public long getLongLE(int a) { return source.getLongLE(a); }
    @Override public char getChar(int a) { return source.getChar(a); }
    @Override public float getFloat(int a) { return source.getFloat(a); }
    @Override public double getDouble(int a) { return source.getDouble(a); }
    @Override public ByteBuf getBytes(int a, ByteBuf b) { source.getBytes(a, b); return this; }
    @Override public ByteBuf getBytes(int a, ByteBuf b, int c) { source.getBytes(a, b, c); return this; }
    @Override public ByteBuf getBytes(int a, ByteBuf b, int c, int d) { source.getBytes(a, b, c, d); return this; }
    @Override public ByteBuf getBytes(int a, byte[] b) { source.getBytes(a, b); return this; }
    @Override public ByteBuf getBytes(int a, byte[] b, int c, int d) { source.getBytes(a, b, c, d); return this; }
    @Override public ByteBuf getBytes(int a, ByteBuffer b) { source.getBytes(a, b); return this; }
    @Override public ByteBuf getBytes(int a, OutputStream b, int c) throws IOException { source.getBytes(a, b, c); return this; }
    @Override public int getBytes(int a, GatheringByteChannel b, int c) throws IOException { return source.getBytes(a, b, c); }
    @Override public int getBytes(int a, FileChannel b, long c, int d) throws IOException { return source.getBytes(a, b, c, d); }
    @Override public CharSequence getCharSequence(int a, int b, Charset c) { return source.getCharSequence(a, b, c); }
    @Override public ByteBuf setBoolean(int a, boolean b) { source.setBoolean(a, b); return this; }
    @Override public ByteBuf setByte(int a, int b) { source.setByte(a, b); return this; }
    @Override public ByteBuf setShort(int a, int b) { source.setShort(a, b); return this; }
    @Override public ByteBuf setShortLE(int a, int b) { source.setShortLE(a, b); return this; }
    @Override public ByteBuf setMedium(int a, int b) { source.setMedium(a, b); return this; }
    @Override public ByteBuf setMediumLE(int a, int b) { source.setMediumLE(a, b); return this; }
    @Override public ByteBuf setInt(int a, int b) { source.setInt(a, b); return this; }
    @Override public ByteBuf setIntLE(int a, int b) { source.setIntLE(a, b); return this; }
    @Override public ByteBuf setLong(int a, long b) { source.setLong(a, b); return this; }
    @Override public ByteBuf setLongLE(int a, long b) { source.setLongLE(a, b); return this; }
    @Override public ByteBuf setChar(int a, int b) { source.setChar(a, b); return this; }
    @Override public ByteBuf setFloat(int a, float b) { source.setFloat(a, b); return this; }
    @Override public ByteBuf setDouble(int a, double b) { source.setDouble(a, b); return this; }
    @Override public ByteBuf setBytes(int a, ByteBuf b) { source.setBytes(a, b); return this; }
    @Override public ByteBuf setBytes(int a, ByteBuf b, int c) { source.setBytes(a, b, c); return this; }
    @Override public ByteBuf setBytes(int a, ByteBuf b, int c, int d) { source.setBytes(a, b, c, d); return this; }
    @Override public ByteBuf setBytes(int a, byte[] b) { source.setBytes(a, b); return this; }
    @Override public ByteBuf setBytes(int a, byte[] b, int c, int d) { source.setBytes(a, b, c, d); return this; }
    @Override public ByteBuf setBytes(int a, ByteBuffer b) { source.setBytes(a, b); return this; }
    @Override public int setBytes(int a, InputStream b, int c) throws IOException { return source.setBytes(a, b, c); }
    @Override public int setBytes(int a, ScatteringByteChannel b, int c) throws IOException { return source.setBytes(a, b, c); }
    @Override public int setBytes(int a, FileChannel b, long c, int d) throws IOException { return source.setBytes(a, b, c, d); }
    @Override public ByteBuf setZero(int a, int b) { source.setZero(a, b); return this; }
    @Override public int setCharSequence(int a, CharSequence b, Charset c) { return source.setCharSequence(a, b, c); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public char readChar() { return source.readChar(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public ByteBuf readBytes(int a) { return source.readBytes(a); }
    @Override public ByteBuf readSlice(int a) { return source.readSlice(a); }
    @Override public ByteBuf readRetainedSlice(int a) { return source.readRetainedSlice(a); }
    @Override public ByteBuf readBytes(ByteBuf a) { source.readBytes(a); return this; }
    @Override public ByteBuf readBytes(ByteBuf a, int b) { source.readBytes(a, b); return this; }
    @Override public ByteBuf readBytes(ByteBuf a, int b, int c) { source.readBytes(a, b, c); return this; }
    @Override public ByteBuf readBytes(byte[] a) { source.readBytes(a); return this; }
    @Override public ByteBuf readBytes(byte[] a, int b, int c) { source.readBytes(a, b, c); return this; }
    @Override public ByteBuf readBytes(ByteBuffer a) { source.readBytes(a); return this; }
    @Override public ByteBuf readBytes(OutputStream a, int b) throws IOException { source.readBytes(a, b); return this; }
    @Override public int readBytes(GatheringByteChannel a, int b) throws IOException { return source.readBytes(a, b); }
    @Override public CharSequence readCharSequence(int a, Charset b) { return source.readCharSequence(a, b); }
    @Override public int readBytes(FileChannel a, long b, int c) throws IOException { return source.readBytes(a, b, c); }
    @Override public ByteBuf skipBytes(int a) { source.skipBytes(a); return this; }
    @Override public ByteBuf writeBoolean(boolean a) { source.writeBoolean(a); return this; }
    @Override public ByteBuf writeByte(int a) { source.writeByte(a); return this; }
    @Override public ByteBuf writeShort(int a) { source.writeShort(a); return this; }
    @Override public ByteBuf writeShortLE(int a) { source.writeShortLE(a); return this; }
    @Override public ByteBuf writeMedium(int a) { source.writeMedium(a); return this; }
    @Override public ByteBuf writeMediumLE(int a) { source.writeMediumLE(a); return this; }
    @Override public ByteBuf writeInt(int a) { source.writeInt(a); return this; }
    @Override public ByteBuf writeIntLE(int a) { source.writeIntLE(a); return this; }
    @Override public ByteBuf writeLong(long a) { source.writeLong(a); return this; }
    @Override public ByteBuf writeLongLE(long a) { source.writeLongLE(a); return this; }
    @Override public ByteBuf writeChar(int a) { source.writeChar(a); return this; }
    @Override public ByteBuf writeFloat(float a) { source.writeFloat(a); return this; }
    @Override public ByteBuf writeDouble(double a) { source.writeDouble(a); return this; }
    @Override public ByteBuf writeBytes(ByteBuf a) { source.writeBytes(a); return this; }
    @Override public ByteBuf writeBytes(ByteBuf a, int b) { source.writeBytes(a, b); return this; }
    @Override public ByteBuf writeBytes(ByteBuf a, int b, int c) { source.writeBytes(a, b, c); return this; }
    @Override public ByteBuf writeBytes(byte[] a) { source.writeBytes(a); return this; }
    @Override public ByteBuf writeBytes(byte[] a, int b, int c) { source.writeBytes(a, b, c); return this; }
    @Override public ByteBuf writeBytes(ByteBuffer a) { source.writeBytes(a); return this; }
    @Override public int writeBytes(InputStream a, int b) throws IOException { return source.writeBytes(a, b); }
    @Override public int writeBytes(ScatteringByteChannel a, int b) throws IOException { return source.writeBytes(a, b); }
    @Override public int writeBytes(FileChannel a, long b, int c) throws IOException { return source.writeBytes(a, b, c); }
    @Override public ByteBuf writeZero(int a) { source.writeZero(a); return this; }
    @Override public int writeCharSequence(CharSequence a, Charset b) { return source.writeCharSequence(a, b); }
    @Override public int indexOf(int a, int b, byte c) { return source.indexOf(a, b, c); }
    @Override public int bytesBefore(byte a) { return source.bytesBefore(a); }
    @Override public int bytesBefore(int a, byte b) { return source.bytesBefore(a, b); }
    @Override public int bytesBefore(int a, int b, byte c) { return source.bytesBefore(a, b, c); }
    @Override public int forEachByte(ByteProcessor a) { return source.forEachByte(a); }
    @Override public int forEachByte(int a, int b, ByteProcessor c) { return source.forEachByte(a, b, c); }
    @Override public int forEachByteDesc(ByteProcessor a) { return source.forEachByteDesc(a); }
    @Override public int forEachByteDesc(int a, int b, ByteProcessor c) { return source.forEachByteDesc(a, b, c); }
    @Override public ByteBuf copy() { return source.copy(); }
    @Override public ByteBuf copy(int a, int b) { return source.copy(a, b); }
    @Override public ByteBuf slice() { return source.slice(); }
    @Override public ByteBuf retainedSlice() { return source.retainedSlice(); }
    @Override public ByteBuf slice(int a, int b) { return source.slice(a, b); }
    @Override public ByteBuf retainedSlice(int a, int b) { return source.retainedSlice(a, b); }
    @Override public ByteBuf duplicate() { return source.duplicate(); }
    @Override public ByteBuf retainedDuplicate() { return source.retainedDuplicate(); }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public ByteBuffer nioBuffer(int a, int b) { return source.nioBuffer(a, b); }
    @Override public ByteBuffer internalNioBuffer(int a, int b) { return source.internalNioBuffer(a, b); }
    @Override public ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public ByteBuffer[] nioBuffers(int a, int b) { return source.nioBuffers(a, b); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public String toString(Charset a) { return source.toString(a); }
    @Override public String toString(int a, int b, Charset c) { return source.toString(a, b, c); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public boolean equals(Object a) { return source.equals(a); }
    @Override public int compareTo(ByteBuf a) { return source.compareTo(a); }
    @Override public String toString() { return source.toString(); }
    @Override public ByteBuf retain(int a) { source.retain(a); return this; }
    @Override public ByteBuf retain() { source.retain(); return this; }
    @Override public ByteBuf touch() { source.touch(); return this; }
    @Override public ByteBuf touch(Object a) { source.touch(a); return this; }
}
