package com.dramenix.noeabosses;

/** Closes a screen that an earlier test left open and lets the session show that, so a test sees only its own lines. */
final class Screens {
    static void settle() {
        GameSession.get().minecraft().m_91152_(null);
        GameSession.play("/noea credits");
    }

    private Screens() {
    }
}
