// Stand-in for Brigadier's StringRange: start and end of a parsed piece of input
package com.mojang.brigadier.context;

import com.mojang.brigadier.ImmutableStringReader;

public class StringRange {
    private final int start;
    private final int end;

    public StringRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static StringRange at(int pos) {
        return new StringRange(pos, pos);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public static StringRange encompassing(StringRange a, StringRange b) {
        return new StringRange(Math.min(a.start, b.start), Math.max(a.end, b.end));
    }

    public int getStart() {
        return start;
    }

    public boolean isEmpty() {
        return start == end;
    }
}
