// Stand-in for SpongePowered Mixin's CallbackInfoReturnable (not the real class): a cancellable callback carrying a return value.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        super(name, cancellable);
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public boolean getReturnValueZ() {
        return returnValue != null && (Boolean) returnValue;
    }

    public float getReturnValueF() {
        return returnValue == null ? 0F : (Float) returnValue;
    }

    public void setReturnValue(R returnValue) {
        // Unlike Mixin's CancellationException, this stub throws IllegalStateException when the
        // callback is not cancellable.
        cancel();
        this.returnValue = returnValue;
    }
}
