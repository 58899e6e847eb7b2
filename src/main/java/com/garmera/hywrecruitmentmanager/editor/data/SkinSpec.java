/*
 * Pairs a file name with a Base64 PNG; an empty PNG means no custom skin and forces the name to
 * empty. The constructor checks the name and the encoded length, then decodes and validates the
 * image, and remembers validated strings in a shared, synchronized access-ordered map of at most
 * 256 entries so repeated values skip decoding. fromFile checks the source file, re-encodes it
 * through ImageIO and passes the result to the constructor, which enforces the 12 KB limit.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/// A validated PNG skin, stored as Base64 together with its file name.
public record SkinSpec(String name, String png) {
    /**
     * Up to 12,288 bytes are allowed after decoding, which is why the encoded text is capped at
     * 12,288 × 4 / 3 = 16,384 characters.
     */
    public static final int MAX_BYTES=12_288, MAX_JSON=17_000; public static final SkinSpec DEFAULT=new SkinSpec("","");
    private static final Map<String,Boolean> VALID = new LinkedHashMap<>(16,.75f,true);
    /**
     * Names must be non-blank, at most 96 characters, free of control characters and free of path
     * separators. Bad Base64 and failed PNG checks are both rethrown as IllegalArgumentException.
     * Once the cache passes 256 entries, the entry at the head of its order is evicted.
     */
    public SkinSpec { name=name==null?"":name; png=png==null?"":png; if(png.isEmpty()){name="";
        } else { if(name.isBlank()||name.length()>96||name.chars().anyMatch(Character::isISOControl)||name.contains("/")||name.contains("\\"))throw new IllegalArgumentException("Invalid skin filename"); if(png.length()>(MAX_BYTES*4/3))throw new IllegalArgumentException("Skin PNG exceeds 12 KB; use a smaller texture"); try { synchronized(VALID){ if(!VALID.containsKey(png)){validate(Base64.getDecoder().decode(png)); VALID.put(png,true); if(VALID.size()>256){var it=VALID.keySet().iterator(); it.next(); it.remove();}}} } catch(IOException|IllegalArgumentException invalid){throw new IllegalArgumentException("Invalid skin PNG: "+invalid.getMessage(),invalid);} } }
    /**
     * Decodes again on every call, returning a new array each time.
     */
    public boolean custom(){return !png.isEmpty();} public byte[] bytes(){return Base64.getDecoder().decode(png);}
    /**
     * The file itself may be up to 4 MB, but after re-encoding it must fit 12 KB, or the
     * constructor throws IllegalArgumentException.
     */
    public static SkinSpec fromFile(Path path) throws IOException {if(Files.size(path)>4L*1024*1024)throw new IOException("Choose a PNG smaller than 4 MB"); byte[] bytes=Files.readAllBytes(path); validateSource(bytes); BufferedImage image=javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes)); ByteArrayOutputStream out=new ByteArrayOutputStream(); javax.imageio.ImageIO.write(image,"PNG",out); return new SkinSpec(path.getFileName().toString(),Base64.getEncoder().encodeToString(out.toByteArray()));}
    private static void validate(byte[] bytes)throws IOException{if(bytes.length>MAX_BYTES)throw new IOException("Skin PNG exceeds 12 KB"); validateSource(bytes);}
    /**
     * Requires at least 33 bytes, covering the standard PNG signature and the IHDR chunk. It reads
     * width and height as big-endian ints at offsets 16 and 20, allows 16–256 per side, and
     * requires a full decode to match those header dimensions.
     */
    private static void validateSource(byte[] bytes)throws IOException{if(bytes.length<33||bytes[0]!=(byte)0x89||bytes[1]!='P'||bytes[2]!='N'||bytes[3]!='G'||bytes[4]!=(byte)0x0D||bytes[5]!=(byte)0x0A||bytes[6]!=(byte)0x1A||bytes[7]!=(byte)0x0A)throw new IOException("Choose a PNG image"); var header=ByteBuffer.wrap(bytes); int width=header.getInt(16), height=header.getInt(20); if(width<16||height<16||width>256||height>256)throw new IOException("Texture dimensions must be 16–256 pixels per side"); BufferedImage image=javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes)); if(image==null||image.getWidth()!=width||image.getHeight()!=height)throw new IOException("Cannot decode PNG");}
    /** Whether a type id belongs to the blocked hundred_years_war namespace. */
    public static boolean blockedType(String type){return type!=null&&type.startsWith("hundred_years_war:");}
}
