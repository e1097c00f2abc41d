// Stand-in for DataFixerUpper's Either: one of two values, left or right
package com.mojang.datafixers.util;

import java.util.Optional;

public abstract class Either<L, R> {
    private Either() {
    }

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    public static <L, R> Either<L, R> left(L value) {
        // These anonymous classes do not override equals or hashCode, while DataFixerUpper's Left
        // and Right compare by value.
        return new Either<>() {
            @Override
            public Optional<L> left() {
                return Optional.of(value);
            }

            @Override
            public Optional<R> right() {
                return Optional.empty();
            }
        };
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>() {
            @Override
            public Optional<L> left() {
                return Optional.empty();
            }

            @Override
            public Optional<R> right() {
                return Optional.of(value);
            }
        };
    }
}
