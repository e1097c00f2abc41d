package com.dramenix.noeabosses;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import net.minecraft.client.main.Main;

/**
 * The one game session the tests share: the stand-in launcher loads the mod as Forge does, starts
 * an integrated server and logs one player in. Each line played is chat or a command, followed by
 * 20 ticks, and gives back what the player was shown.
 */
final class GameSession {
    private static Main session;

    static synchronized Main get() {
        if (session == null) {
            try {
                session = Main.start("Tester", 20261218L);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return session;
    }

    static List<String> play(String line) {
        return get().play(line);
    }

    private GameSession() {
    }
}
