// Stand-in for Forge's non-null supplier: a supplier that never returns null.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}
