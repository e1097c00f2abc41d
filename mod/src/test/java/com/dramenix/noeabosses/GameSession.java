package com.dramenix.noeabosses;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;

import com.dragonminez.common.network.NetworkHandler;
import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The one game session the tests share: the stand-in launcher loads the mod as Forge does, starts
 * an integrated server and logs one player in. Each line played is chat or a command, followed by
 * 20 ticks, and gives back what the player was shown.
 */
final class GameSession {
    private static Main session;
    /** What the player saw in the first moments after joining; the character creator is then closed, as the player may. */
    private static List<String> joined;

    static synchronized Main get() {
        if (session == null) {
            try {
                session = Main.start("Tester", 20261218L);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            // Beerus and Whis visit Earth by chance every minute or so: the shared session puts their next chance out of reach, so their arrival never interrupts a test's replies.
            DivineVisitorSavedData.get(session.server().m_129783_()).scheduleNextCheck(Long.MAX_VALUE);
            joined = session.shown();
            session.minecraft().m_91152_(null);
        }
        return session;
    }

    static List<String> joined() {
        get();
        return joined;
    }

    static List<String> play(String line) {
        return get().play(line);
    }

    /** Sends a request from the client to the server and plays a tick's line, returning what the player sees. */
    static List<String> send(Object request) {
        NetworkHandler.sendToServer(request);
        return play("");
    }

    /** The joined player of that name creates a Saiyan on the character creator it was sent, and is returned. */
    static ServerPlayer createSaiyan(String name) {
        play("@" + name + " !click saiyan");
        play("@" + name + " !click Confirm");
        return get().server().m_6846_().m_11255_(name);
    }

    /** Puts back the player's persistent data as it was saved before a test: keys added since go, the saved ones come back. */
    static void putBackPersistentData(CompoundTag data) {
        CompoundTag persistent = get().player().getPersistentData();
        for (String key : Set.copyOf(persistent.m_128431_())) persistent.m_128473_(key);
        persistent.m_128391_(data);
    }

    /** Travels to Deep Space flying, as a player must there: its void has no ground. */
    static List<String> toDeepSpace() {
        get().player().m_150110_().f_35935_ = true;
        return play("/noeaspace travel");
    }

    /** Where the player stands now and whether it flies; put() brings the player back there, with no fall behind it, after a test that moves it. */
    record Spot(ServerLevel level, double x, double y, double z, boolean flying) {
        static Spot ofPlayer() {
            ServerPlayer player = get().player();
            return new Spot(player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_150110_().f_35935_);
        }

        void put() {
            ServerPlayer player = get().player();
            player.m_8999_(level, x, y, z, 0.0F, 0.0F);
            player.m_150110_().f_35935_ = flying;
            player.f_19789_ = 0.0F;
        }
    }

    private GameSession() {
    }
}
