/*
 * Turns each held-slot reading into an action code: 0 when a slot is first held, 1 on every tenth
 * call after that, and 2 when release, consume, disallowance or a slot switch ends it; a block
 * lasts until release.
 */
package com.dramenix.noeabosses;

public final class HakaiHoldInput {
    private int slot = -1;
    private boolean blocked;
    private int ticks;

    public int slot() { return slot; }
    public void consume() { blocked = true; }

    /** 0=start, 1=refresh, 2=stop, -1=ignore. */
    public int update(int downSlot, boolean allowed) {
        if (downSlot < 0) { boolean had = slot >= 0; slot = -1; blocked = false; ticks = 0; return had ? 2 : -1; }
        if (!allowed || blocked || slot >= 0 && slot != downSlot) { blocked = true; boolean had = slot >= 0; slot = -1; return had ? 2 : -1; }
        if (slot < 0) { slot = downSlot; ticks = 0; return 0; }
        return ++ticks % 10 == 0 ? 1 : -1;
    }
}
