package com.dramenix.noeabosses;

/** Accepts only non-negative revisions newer than the current one. */
public final class FusionCompositionRevisionPolicy {
    public static boolean accepts(long currentRevision, long incomingRevision) {
        return incomingRevision >= 0L && incomingRevision > currentRevision;
    }

    private FusionCompositionRevisionPolicy() {}
}
