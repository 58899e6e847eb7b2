// Stand-in for Minecraft's ResourceLocationException (not the real class): a malformed resource location.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
