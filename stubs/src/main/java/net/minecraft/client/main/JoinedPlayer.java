// The launcher's stand-in for another player joined to the integrated server, as to a world opened to LAN: it logs in with its own connection, and its light client (its own Minecraft with its player, level, connection, open screen and keys, without ticks of its own but while one of its keys is held down) runs the client-side handlers of what the server sends it; a console line "@NAME ..." is played by it, and what it is shown is printed with its name.
package net.minecraft.client.main;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkHooks;

final class JoinedPlayer {
    final String name;
    private final MinecraftServer server;
    private final Minecraft minecraft;
    private final LocalPlayer localPlayer;
    private final ClientWorld clientWorld;
    private final PlayerHands hands;
    private final Consumer<String> print;
    private ServerPlayer player;
    private String shownScreen;
    private Screen drawnScreen;
    private Screen shownScreenInstance;
    private String shownTitle;
    private List<String> screenText = List.of();
    /** The keys each client holds while another is the current one. */
    private static final Map<Minecraft, Runnable> HELD_KEYS = new WeakHashMap<>();

    private JoinedPlayer(MinecraftServer server, String name, Consumer<String> print, Runnable tick) {
        this.server = server;
        this.name = name;
        this.print = text -> print.accept("[" + name + "] " + text);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel overworld = server.m_129783_();
        player = new ServerPlayer(server, overworld, profile);
        Main.onServer(() -> Main.run("placing " + name + " in " + overworld, () -> server.m_6846_().m_11261_(new Connection(this::receive), player)));
        // Its client, made as the game makes one, and then the console's client is the current one again.
        Minecraft console = Minecraft.m_91087_();
        minecraft = new Minecraft(console.f_91069_, 854, 480);
        Minecraft.makeCurrent(console);
        ClientLevel level = new ClientLevel(minecraft, overworld.m_46472_(), overworld.m_7328_(), overworld.m_141937_(), overworld.m_141928_());
        minecraft.m_91156_(level);
        ClientPacketListener connection = new ClientPacketListener(minecraft);
        connection.addPlayer(profile);
        minecraft.setConnection(connection);
        localPlayer = new LocalPlayer(minecraft, level, profile);
        localPlayer.m_20234_(player.m_19879_());
        localPlayer.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        asClient(() -> level.m_7967_(localPlayer));
        minecraft.setPlayer(localPlayer);
        clientWorld = new ClientWorld(minecraft);
        // While one of its keys is held down the game ticks (as the console's client), and so does its client, for what its keys do at a tick.
        hands = new PlayerHands(this.print, () -> {
            tick.run();
            Main.run(name + "'s client tick", () -> {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                if (minecraft.f_91080_ == null) minecraft.handleKeybinds();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            });
        });
        hands.logIn(minecraft, player, localPlayer);
    }

    /** Logs the player in as a player joins: on the server, then its client; what the server sends as it joins reaches that client. */
    static JoinedPlayer join(MinecraftServer server, String name, Consumer<String> print, Runnable tick) {
        JoinedPlayer joined = new JoinedPlayer(server, name, print, tick);
        Main.onServer(() -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined.player)));
        joined.show();
        return joined;
    }

    /** What the server sends this player's client, as its hands let it in (they are made after the login's first packets). */
    private void receive(Runnable work) {
        if (hands == null) asClient(work);
        else hands.receive(() -> asClient(work));
    }

    /** Runs work as this player's client: its Minecraft is the current one, and what it sends the server comes from its player. */
    void asClient(Runnable work) {
        asClient(minecraft, () -> player, work);
    }

    /** Runs work as that client, with the keys it holds; then the client before is the current one again, with its keys. */
    static void asClient(Minecraft client, Supplier<ServerPlayer> player, Runnable work) {
        Minecraft previous = Minecraft.makeCurrent(client);
        ServerPlayer sender = NetworkHooks.getLocalServerPlayer();
        NetworkHooks.setLocalServerPlayer(player.get());
        switchKeys(previous, client);
        try {
            work.run();
        } finally {
            switchKeys(client, previous);
            NetworkHooks.setLocalServerPlayer(sender);
            Minecraft.makeCurrent(previous);
        }
    }

    /** Each client has keys of its own: the one leaving keeps what it holds, the one coming finds its own (none at first). */
    private static void switchKeys(Minecraft leaving, Minecraft coming) {
        if (leaving == coming) return;
        Runnable mappings = KeyMapping.keep();
        Runnable keys = InputConstants.keep();
        HELD_KEYS.put(leaving, () -> {
            mappings.run();
            keys.run();
        });
        HELD_KEYS.getOrDefault(coming, () -> {
            KeyMapping.m_90854_();
            InputConstants.releaseAll();
        }).run();
    }

    /** One line this player plays: a command, its hands ('!'), or chat. */
    void play(String line) {
        if (line.startsWith("/")) {
            Main.onServer(() -> Main.run("command " + line, () -> server.m_129892_().m_230957_(player.m_20203_(), line)));
        } else if (line.startsWith("!")) {
            asClient(() -> Main.run("input " + line, () -> act(line.substring(1).trim())));
        } else {
            server.m_6846_().m_240416_(Component.m_237113_("<" + name + "> " + line), false);
        }
    }

    /** Its hands as the console's are, on the screen it was sent, as last drawn, with its own keys. */
    private void act(String input) {
        draw();
        if (!input.toLowerCase(Locale.ROOT).equals("sneak")) {
            hands.act(input);
            return;
        }
        // The player command packet: the client's player sneaks or stands, and the server's follows.
        localPlayer.m_20260_(!localPlayer.m_6144_());
        hands.syncToClient();
        print.accept(localPlayer.m_6144_() ? "[sneaking]" : "[standing]");
    }

    /** After the server's tick: its client follows the server's world, runs its queued work, and its screen ticks. */
    void tick() {
        asClient(() -> {
            Main.run(name + "'s client world", () -> clientWorld.sync(player, localPlayer));
            // The server's time packet: the client's clock follows its level's on the server.
            minecraft.f_91073_.setGameTime(player.m_284548_().m_46467_());
            Main.run(name + "'s client work", minecraft::m_18699_);
            if (minecraft.f_91080_ != null) Main.run(name + "'s screen tick", minecraft.f_91080_::m_86600_);
            Main.run(name + "'s connection", hands::syncToClient);
            draw();
        });
        show();
    }

    /** Prints the messages and titles the player was sent, and its screen when it changes. */
    void show() {
        ServerPlayer respawned = server.m_6846_().m_11259_(player.m_20148_());
        if (respawned != null && respawned != player) {
            player = respawned;
            hands.logIn(minecraft, player, localPlayer);
        }
        for (ServerPlayer.SentMessage message : player.takeMessages()) {
            if (message.actionBar()) print.accept("[action bar] " + message.message().getString());
            else print.accept(message.message().getString());
        }
        asClient(() -> {
            for (Packet<?> packet : player.f_8906_.takeSentPackets()) {
                if (packet instanceof ClientboundSetTitleTextPacket title) showTitle("[title] " + title.m_179392_().getString());
                else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) showTitle("[subtitle] " + subtitle.m_179386_().getString());
                else if (packet instanceof ClientboundPlayerPositionPacket position) minecraft.m_91403_().m_5682_(position);
                else if (packet instanceof ClientboundPlayerCombatKillPacket kill) minecraft.m_91403_().m_5771_(kill);
            }
        });
        // A screen shows once a frame has drawn it: at once when it opens or closes, and what changes on it once a line.
        if (minecraft.f_91080_ == drawnScreen && drawnScreen != shownScreenInstance) showScreen();
    }

    /** Prints its screen as last drawn, when it changed. */
    void showScreen() {
        if (minecraft.f_91080_ != drawnScreen) return;
        String screen = Main.describe(drawnScreen, screenText);
        if (!screen.equals(shownScreen) && (shownScreen != null || drawnScreen != null)) print.accept(screen);
        shownScreen = screen;
        shownScreenInstance = drawnScreen;
    }

    /** One frame of its open screen, as its client draws it: the text drawn is what the player reads on it. */
    private void draw() {
        Screen screen = minecraft.f_91080_;
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        if (screen != null) Main.run("rendering " + name + "'s " + screen.getClass().getName(), () -> screen.m_88315_(graphics, 0, 0, 1.0F));
        drawnScreen = screen;
        screenText = Main.textOf(graphics.drawn());
    }

    private void showTitle(String title) {
        if (!title.equals(shownTitle)) print.accept(title);
        shownTitle = title;
    }

    /** Leaves the server, as the disconnect button does. */
    void leave() {
        Main.onServer(() -> {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.m_6846_().m_11286_(player);
        });
    }
}
