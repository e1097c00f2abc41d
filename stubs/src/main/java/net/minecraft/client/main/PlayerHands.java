// The launcher's stand-in for the player's hands: each console line starting with '!' is a key, a click, typing or an action with the held item, handed to the game as its keyboard and mouse handlers and its client and server interaction handlers hand them on.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

final class PlayerHands {
    static final String USAGE = "!key NAME..., !keydown NAME, !keyup NAME, !sneak, !click LABEL, !click X Y, !type [LABEL:] TEXT, !look TYPE-OR-NAME, !use, !useon, !place, "
            + "!interact, !attack, !hold SLOT, !break";
    /** What the mouse does in the world, which it cannot while a screen is open. */
    private static final List<String> WORLD_ACTIONS = List.of("use", "useon", "place", "interact", "attack", "break");
    private static final int LEFT_BUTTON = 0;
    private static final int RIGHT_BUTTON = 1;
    private static final int PRESS = 1;
    private static final int RELEASE = 0;
    private static final int KEY_LEFT_SHIFT = 340;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_END = 269;
    /** The ticks a tapped key is held down, and then up before the next tap. */
    private static final int TAP_TICKS = 2;

    private final Consumer<String> print;
    /** One game tick, while a tapped key is down and between the keys of a line that taps several. */
    private final Runnable tick;
    private Minecraft minecraft;
    private ServerPlayer player;
    private LocalPlayer localPlayer;
    /** The server's entity the player looks at, set by !look. */
    private Entity looked;
    /** Whether the hands are handing an input to the client now, and what the server sent the client meanwhile. */
    private boolean acting;
    private final List<Runnable> received = new ArrayList<>();

    PlayerHands(Consumer<String> print, Runnable tick) {
        this.print = print;
        this.tick = tick;
    }

    void logIn(Minecraft minecraft, ServerPlayer player, LocalPlayer localPlayer) {
        this.minecraft = minecraft;
        this.player = player;
        this.localPlayer = localPlayer;
    }

    /**
     * What the server sends this player's client. The game's client runs it between its frames, never inside the
     * key or click handler whose request it answers, so what comes while the hands act runs once they have.
     */
    void receive(Runnable work) {
        if (acting) received.add(work);
        else work.run();
    }

    private void runReceived() {
        acting = false;
        while (!received.isEmpty()) received.remove(0).run();
    }

    /** One input line without its '!': the word names the action, the rest is its argument. */
    void act(String line) {
        acting = true;
        try {
            actNow(line);
        } finally {
            runReceived();
        }
    }

    private void actNow(String line) {
        String[] parts = line.trim().split("\\s+", 2);
        String argument = parts.length > 1 ? parts[1].trim() : "";
        syncToClient();
        String action = parts[0].toLowerCase(Locale.ROOT);
        if (minecraft.f_91080_ != null && WORLD_ACTIONS.contains(action)) {
            print.accept("[hands] the mouse is on the open screen (Escape closes it)");
            return;
        }
        switch (action) {
            case "key" -> tap(argument.split("\\s+"));
            case "keydown" -> pressKey(argument, PRESS);
            case "keyup" -> pressKey(argument, RELEASE);
            case "sneak" -> sneak();
            case "click" -> click(argument);
            case "type" -> type(argument);
            case "look" -> look(argument);
            case "use" -> use();
            case "useon", "place" -> useOnBlock();
            case "interact" -> interact();
            case "attack" -> attack();
            case "hold" -> hold(argument);
            case "break" -> breakBlock();
            default -> print.accept("[hands] unknown input: " + line + " (" + USAGE + ")");
        }
    }

    /**
     * What the connection carries between the player's two sides after each tick: the server's inventory to
     * the client's player, and the client's shift key and moves to the server.
     */
    void syncToClient() {
        Inventory server = player.m_150109_();
        Inventory client = localPlayer.m_150109_();
        List<List<ItemStack>> from = List.of(server.f_35974_, server.f_35975_, server.f_35976_);
        List<List<ItemStack>> to = List.of(client.f_35974_, client.f_35975_, client.f_35976_);
        for (int part = 0; part < from.size(); part++) {
            for (int slot = 0; slot < from.get(part).size(); slot++) to.get(part).set(slot, from.get(part).get(slot).m_41777_());
        }
        client.f_35977_ = server.f_35977_;
        if (player.m_6144_() != localPlayer.m_6144_()) player.m_20260_(localPlayer.m_6144_());
        player.f_8906_.handlePlayerInput(new ServerboundPlayerInputPacket(localPlayer));
        // The move player packet: where the client's own moves took its player since the server placed it (a rider's vehicle goes instead).
        if (!localPlayer.m_20159_() && !localPlayer.m_20182_().equals(localPlayer.lastSentPosition)) {
            player.f_8906_.m_7185_(new ServerboundMovePlayerPacket(localPlayer));
            localPlayer.lastSentPosition = localPlayer.m_20182_();
        }
        // The server ends an item's use, finished or stopped; the client's player ends its own with it.
        if (localPlayer.m_6117_() && !player.m_6117_()) localPlayer.m_5810_();
        if (looked != null && (looked.m_213877_() || !looked.m_6084_())) {
            looked = null;
            minecraft.f_91077_ = null;
        }
    }

    // ---- keyboard ----

    /**
     * Taps each key in turn as fingers do: a key is held down over two ticks, then let go for two before the next,
     * so the presses of `LEFT_CONTROL LEFT_CONTROL` come four ticks apart, a double tap.
     */
    private void tap(String[] names) {
        for (int i = 0; i < names.length; i++) {
            if (i > 0) ticks(TAP_TICKS);
            if (!pressKey(names[i], PRESS)) continue;
            ticks(TAP_TICKS);
            pressKey(names[i], RELEASE);
        }
    }

    private void ticks(int count) {
        runReceived();
        for (int i = 0; i < count; i++) tick.run();
        acting = true;
    }

    /** A key by its name (A, 1, ESCAPE, F3...) or a key mapping by its name (key.jump...), bound or not, pressed or let go, false when there is none; a held key stays down over the ticks between lines. */
    private boolean pressKey(String name, int action) {
        KeyMapping mapping = KeyMapping.get(name);
        InputConstants.Key key = mapping != null ? mapping.getKey() : null;
        if (key == InputConstants.UNKNOWN) {
            // An unbound mapping is pressed as the key the player binds it to in Controls presses it, with no screen open.
            if (minecraft.f_91080_ == null) mapping.m_7249_(action == PRESS);
            return true;
        }
        if (key != null && key.m_84868_() == InputConstants.Type.MOUSE) {
            mouseButton(key.m_84873_(), action);
            return true;
        }
        int code = key != null ? key.m_84873_() : keyCode(name);
        if (code < 0) {
            print.accept("[hands] no key or key mapping named " + name);
            return false;
        }
        keyboard(code, action);
        return true;
    }

    /** Holds the sneak key down, or lets it go when it is held. */
    private void sneak() {
        boolean down = !InputConstants.m_84830_(window(), KEY_LEFT_SHIFT);
        keyboard(KEY_LEFT_SHIFT, down ? PRESS : RELEASE);
        print.accept(down ? "[sneaking]" : "[standing]");
    }

    private void keyboard(int code, int action) {
        minecraft.f_91068_.m_90893_(window(), code, 0, action, 0);
    }

    private long window() {
        return minecraft.m_91268_().m_85439_();
    }

    /** GLFW key codes by their names. */
    private static int keyCode(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (key.length() == 1 && (Character.isLetter(key.charAt(0)) || Character.isDigit(key.charAt(0)))) return key.charAt(0);
        if (key.matches("F([1-9]|1[0-2])")) return 289 + Integer.parseInt(key.substring(1));
        return switch (key) {
            case "SPACE" -> 32;
            case "ESCAPE", "ESC" -> 256;
            case "ENTER" -> 257;
            case "TAB" -> 258;
            case "BACKSPACE" -> KEY_BACKSPACE;
            case "DELETE" -> 261;
            case "RIGHT" -> 262;
            case "LEFT" -> 263;
            case "DOWN" -> 264;
            case "UP" -> 265;
            case "HOME" -> 268;
            case "END" -> KEY_END;
            case "LEFT_SHIFT", "SHIFT" -> KEY_LEFT_SHIFT;
            case "LEFT_CONTROL", "CONTROL", "CTRL" -> 341;
            case "LEFT_ALT", "ALT" -> 342;
            default -> -1;
        };
    }

    // ---- mouse and screens ----

    /** A mouse button as the mouse handler gives it: Forge's event first, then the open screen or the button's key mapping. */
    private boolean mouseButton(int button, int action) {
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, 0))) return false;
        if (minecraft.f_91080_ == null) KeyMapping.m_90837_(InputConstants.Type.MOUSE.getOrCreate(button), action == PRESS);
        return true;
    }

    /** Clicks the open screen at a point (X Y, as the screen's printed text gives them), or the middle of the shown button, field or other widget that carries this label. */
    private void click(String label) {
        Screen screen = minecraft.f_91080_;
        if (screen != null && label.matches("-?\\d+(\\.\\d+)?\\s+-?\\d+(\\.\\d+)?")) {
            String[] point = label.split("\\s+");
            clickAt(screen, Double.parseDouble(point[0]), Double.parseDouble(point[1]));
            return;
        }
        AbstractWidget widget = screen == null ? null : widget(screen, label);
        if (widget == null) {
            print.accept(screen == null ? "[hands] no screen is open" : "[hands] no shown, active widget labelled " + label);
            return;
        }
        clickOn(screen, widget);
    }

    private void clickOn(Screen screen, AbstractWidget widget) {
        clickAt(screen, widget.drawnCentre().x(), widget.drawnCentre().y());
    }

    /** The left button pressed and let go at a point, handed to the screen as the mouse handler hands them. */
    private void clickAt(Screen screen, double x, double y) {
        if (mouseButton(LEFT_BUTTON, PRESS)) screen.m_6375_(x, y, LEFT_BUTTON);
        if (minecraft.f_91080_ == screen && mouseButton(LEFT_BUTTON, RELEASE)) screen.m_6348_(x, y, LEFT_BUTTON);
    }

    private static AbstractWidget widget(Screen screen, String label) {
        List<Object> widgets = new ArrayList<>(screen.f_169369_);
        widgets.addAll(screen.m_6702_());
        for (Object each : widgets) {
            if (each instanceof AbstractWidget widget && widget.f_93624_ && widget.f_93623_ && widget.m_6035_() != null
                    && widget.m_6035_().getString().equalsIgnoreCase(label)) {
                return widget;
            }
        }
        return null;
    }

    /** Types into the text field with the label before ':' (clicked first), or else into the focused one: its text is erased, then the new text typed. */
    private void type(String argument) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            print.accept("[hands] no screen is open");
            return;
        }
        int colon = argument.indexOf(':');
        String text = argument;
        if (colon >= 0 && widget(screen, argument.substring(0, colon).trim()) instanceof EditBox field) {
            clickOn(screen, field);
            text = argument.substring(colon + 1).trim();
        }
        GuiEventListener focused = screen.m_7222_();
        if (!(focused instanceof EditBox field)) {
            print.accept("[hands] no text field is focused on " + screen.getClass().getSimpleName());
            return;
        }
        keyboard(KEY_END, PRESS);
        for (int erased = field.m_94155_().length(); erased > 0; erased--) keyboard(KEY_BACKSPACE, PRESS);
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            minecraft.f_91068_.m_90889_(window(), text.codePointAt(i), 0);
        }
    }

    // ---- the world ----

    /** Turns the player to the nearest living entity whose type (minecraft:zombie or zombie), name or UUID is given. */
    private void look(String target) {
        ResourceLocation type = ResourceLocation.m_135820_(target.toLowerCase(Locale.ROOT));
        String uuid = target.toLowerCase(Locale.ROOT);
        Entity nearest = null;
        List<Entity> candidates = new ArrayList<>();
        player.m_284548_().m_8583_().forEach(candidates::add);
        candidates.sort(Comparator.comparingDouble(entity -> entity.m_20280_(player)));
        for (Entity entity : candidates) {
            if (entity == player || entity.m_213877_() || !entity.m_6084_()) continue;
            if (EntitySelector.typeId(entity).equals(type) || entity.m_20149_().equals(uuid) || entity.m_7755_().getString().equalsIgnoreCase(target)
                    || entity.m_5446_().getString().equalsIgnoreCase(target)) {
                nearest = entity;
                break;
            }
        }
        if (nearest == null) {
            print.accept("[hands] nothing named or of type " + target + " in " + player.m_284548_().m_46472_().m_135782_());
            return;
        }
        Vec3 from = player.m_146892_();
        Vec3 to = nearest.m_20191_().m_82399_();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        float yRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        float xRot = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        for (Entity side : List.of(player, localPlayer)) {
            side.m_146922_(yRot);
            side.m_146926_(xRot);
            side.m_5616_(yRot);
        }
        looked = nearest;
        minecraft.f_91077_ = new EntityHitResult(clientSide(nearest), to);
        print.accept(String.format(Locale.ROOT, "[looking at] %s, %.1f blocks away", nearest.m_5446_().getString(), Math.sqrt(nearest.m_20280_(player))));
    }

    /** The client level's copy of a server entity, or the server's entity when the client holds none. */
    private Entity clientSide(Entity entity) {
        Entity copy = minecraft.f_91073_.m_6815_(entity.m_19879_());
        return copy != null && copy != localPlayer ? copy : entity;
    }

    /** Forge's use or attack key event; false when a listener stops the game's action. */
    private boolean interactionKey(int button) {
        return !MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, InteractionHand.MAIN_HAND));
    }

    /** Uses the held item in the air: on the client (Forge's event, then the item's use), then on the server. */
    private void use() {
        if (!mouseButton(RIGHT_BUTTON, PRESS) || !interactionKey(RIGHT_BUTTON)) return;
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack held = localPlayer.m_21120_(hand);
        if (!localPlayer.m_36335_().m_41519_(held.m_41720_())
                && !MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(localPlayer, hand))) {
            held.m_41720_().m_7203_(localPlayer.m_9236_(), localPlayer, hand);
        }
        Main.onServer(() -> {
            player.f_8941_.m_6261_(player, player.m_9236_(), player.m_21120_(hand), hand);
            player.m_21011_(hand, true);
        });
        mouseButton(RIGHT_BUTTON, RELEASE);
    }

    /** Uses the held item on the block aimed at; the client level takes the result from the server. */
    private void useOnBlock() {
        BlockHitResult hit = aimedBlock();
        if (hit != null && mouseButton(RIGHT_BUTTON, PRESS) && interactionKey(RIGHT_BUTTON)) {
            InteractionHand hand = InteractionHand.MAIN_HAND;
            if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(localPlayer, hand, hit.m_82425_()))) {
                Main.onServer(() -> player.f_8941_.m_7179_(player, player.m_9236_(), player.m_21120_(hand), hand, hit));
            }
            mouseButton(RIGHT_BUTTON, RELEASE);
        }
    }

    /** Right-clicks the entity looked at: on the client's copy when there is one, then on the server. */
    private void interact() {
        if (looked == null) {
            print.accept("[hands] not looking at an entity (use !look first)");
            return;
        }
        if (!mouseButton(RIGHT_BUTTON, PRESS) || !interactionKey(RIGHT_BUTTON)) return;
        Entity client = clientSide(looked);
        if (client != looked) localPlayer.m_36157_(client, InteractionHand.MAIN_HAND);
        Main.onServer(() -> {
            player.m_36157_(looked, InteractionHand.MAIN_HAND);
            player.m_21011_(InteractionHand.MAIN_HAND, true);
        });
        mouseButton(RIGHT_BUTTON, RELEASE);
    }

    /** Attacks the entity looked at: the mouse and attack key events, then the player's attack on both sides. */
    private void attack() {
        if (mouseButton(LEFT_BUTTON, PRESS) && interactionKey(LEFT_BUTTON)) {
            if (looked == null) {
                print.accept("[hands] not looking at an entity (use !look first)");
            } else {
                Entity client = clientSide(looked);
                if (client != looked) localPlayer.m_5706_(client);
                Main.onServer(() -> {
                    player.m_5706_(looked);
                    player.m_21011_(InteractionHand.MAIN_HAND, true);
                });
            }
        }
        mouseButton(LEFT_BUTTON, RELEASE);
    }

    /** Breaks the block aimed at. */
    private void breakBlock() {
        BlockHitResult hit = aimedBlock();
        if (hit != null && mouseButton(LEFT_BUTTON, PRESS) && interactionKey(LEFT_BUTTON)) {
            Main.onServer(() -> {
                if (!player.f_8941_.m_9280_(hit.m_82425_())) print.accept("[hands] the block at " + hit.m_82425_().m_123344_() + " stays");
            });
            mouseButton(LEFT_BUTTON, RELEASE);
        }
    }

    /** Selects a hotbar slot (1 to 9) on both sides and tells what it holds, with its tooltip. */
    private void hold(String slot) {
        if (!slot.matches("[1-9]")) {
            print.accept("[hands] a hotbar slot is 1 to 9");
            return;
        }
        player.m_150109_().f_35977_ = Integer.parseInt(slot) - 1;
        syncToClient();
        ItemStack held = localPlayer.m_21205_();
        if (held.m_41619_()) {
            print.accept("[holding] nothing");
            return;
        }
        // Its tooltip, as hovering over it in the inventory shows it.
        List<Component> tooltip = held.m_41651_(localPlayer, TooltipFlag.f_256752_);
        StringBuilder text = new StringBuilder("[holding] ").append(held.m_41613_()).append(' ').append(tooltip.get(0).getString());
        for (Component line : tooltip.subList(1, tooltip.size())) text.append("\n  ").append(line.getString());
        print.accept(text.toString());
    }

    /**
     * The block aimed at: what the view ray hits within reach, else the block one step ahead at the feet, else
     * the top of the ground ahead (a few blocks down at most); null, and said so, when there is none.
     */
    private BlockHitResult aimedBlock() {
        if (player.pick(player.getBlockReach(), 1.0F, false) instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK) return hit;
        BlockPos ahead = player.m_20183_().m_121945_(player.m_6350_());
        Direction face = player.m_6350_().m_122424_();
        for (int down = 0; down <= 4; down++, ahead = ahead.m_7495_(), face = Direction.UP) {
            if (!player.m_9236_().m_8055_(ahead).m_60795_()) return new BlockHitResult(Vec3.m_82512_(ahead), face, ahead, false);
        }
        print.accept("[hands] no block within reach ahead");
        return null;
    }
}
