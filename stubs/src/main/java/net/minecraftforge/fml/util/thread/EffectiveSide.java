// Stand-in for Forge's effective side lookup: the logical side of the running thread.
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

public final class EffectiveSide {
    private static final ThreadLocal<LogicalSide> SIDE = ThreadLocal.withInitial(() -> LogicalSide.CLIENT);

    private EffectiveSide() {
    }

    public static LogicalSide get() {
        return SIDE.get();
    }

    /** The host marks which logical side the current thread is running. */
    public static void set(LogicalSide side) {
        SIDE.set(side);
    }
}
