package com.dramenix.noeabosses.client;

/** Marks that a character preview (not the world) is being drawn; previews may nest. */
public final class PreviewRenderContext {
    private static int depth;

    private PreviewRenderContext() {}

    public static void enter() {
        depth++;
    }

    public static void exit() {
        if (depth > 0) depth--;
    }

    public static boolean active() {
        return depth > 0;
    }
}
