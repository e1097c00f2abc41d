// Stand-in for Minecraft's server player: the messages sent to it (kept in order for the console to print), its game mode, connection, respawn point, advancements, teleporting between levels, and the level it is saved in.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl f_8906_;
    public int f_8943_;
    private final PlayerAdvancements advancements;
    private final List<SentMessage> messages = new ArrayList<>();
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private boolean disconnected;
    private Entity camera;
    private Component tabListDisplayName;
    private boolean hasTabListName;
    /** Whether the client's own player flies, and the motion its flight gives it, as its movement packets tell the server. */
    public boolean clientFlying;
    public Vec3 clientFlightMotion = Vec3.f_82478_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), level.m_220361_(), profile);
        this.f_8924_ = server;
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.advancements = new PlayerAdvancements(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, null, this);
        this.camera = this;
    }

    /** The level the player is in is saved with it, so it joins there again. */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
    }

    /** die: a death that stands is told to the player's client. */
    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (f_20890_) f_8906_.m_9829_(new ClientboundPlayerCombatKillPacket(m_19879_(), Component.m_237110_("death.attack." + source.m_19385_(), m_5446_())));
    }

    @Override
    protected boolean flownByClient() {
        return clientFlying;
    }

    @Override
    protected Vec3 clientFlightMotion() {
        return clientFlightMotion;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public ServerLevel serverLevel() {
        return m_284548_();
    }

    // ---- messages ----

    /** A message as the player received it: chat and system lines, or the action bar above the hotbar. */
    public record SentMessage(Component message, boolean actionBar) {
    }

    @Override
    public void m_213846_(Component message) {
        m_240418_(message, false);
    }

    public void sendSystemMessage(Component message) {
        m_213846_(message);
    }

    public void m_240418_(Component message, boolean overlay) {
        messages.add(new SentMessage(message, overlay));
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        m_240418_(message, overlay);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        m_240418_(message, actionBar);
    }

    /** Hands over the messages sent since the last call and forgets them. */
    public List<SentMessage> takeMessages() {
        List<SentMessage> taken = new ArrayList<>(messages);
        messages.clear();
        return taken;
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }


    // ---- game mode ----

    @Override
    public boolean m_5833_() {
        return f_8941_ != null && f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_ != null && f_8941_.m_9290_() == GameType.CREATIVE;
    }

    /** setGameMode: the player's abilities follow the new mode, and its client is told. */
    public boolean m_143403_(GameType gameMode) {
        if (!f_8941_.m_143473_(gameMode)) return false;
        f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.Type.CHANGE_GAME_MODE, gameMode.m_46392_()));
        return true;
    }

    // ---- travel ----

    /** teleportTo: a rider gets off first. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        Level from = m_9236_();
        if (level != from) {
            m_284127_(level);
            level.m_7967_(this);
            m_7678_(x, y, z, yRot, xRot);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_()));
            return;
        }
        m_7678_(x, y, z, yRot, xRot);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8999_(level, x, y, z, yRot, xRot);
    }

    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    public BlockPos m_8961_() {
        return respawnPosition;
    }

    public float m_8962_() {
        return respawnAngle;
    }

    public boolean m_8964_() {
        return respawnForced;
    }

    public void m_9158_(ResourceKey<Level> dimension, BlockPos position, float angle, boolean forced, boolean sendMessage) {
        if (position == null) {
            this.respawnDimension = Level.f_46428_;
            this.respawnPosition = null;
            this.respawnAngle = 0.0F;
            this.respawnForced = false;
            return;
        }
        if (sendMessage && !(position.equals(respawnPosition) && dimension.equals(respawnDimension))) {
            m_213846_(Component.m_237115_("block.minecraft.set_spawn"));
        }
        this.respawnDimension = dimension;
        this.respawnPosition = position;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }

    /** Takes over what a respawned player keeps from its old body; with keepEverything (or keepInventory) the inventory and experience too. */
    public void m_9015_(ServerPlayer that, boolean keepEverything) {
        f_8941_.m_143473_(that.f_8941_.m_9290_());
        this.respawnDimension = that.respawnDimension;
        this.respawnPosition = that.respawnPosition;
        this.respawnAngle = that.respawnAngle;
        this.respawnForced = that.respawnForced;
        this.advancements.takeOver(that.advancements);
        if (keepEverything || m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            m_150109_().m_36035_(that.m_150109_().m_36026_(new ListTag()));
            this.f_36078_ = that.f_36078_;
        }
        String persisted = "PlayerPersisted";
        if (that.getPersistentData().m_128441_(persisted)) {
            getPersistentData().m_128365_(persisted, that.getPersistentData().m_128469_(persisted).m_6426_());
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
    }

    // ---- connection, camera, advancements ----

    public boolean m_9232_() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    public Entity m_8954_() {
        return camera == null ? this : camera;
    }

    public void m_9213_(Entity entity) {
        this.camera = entity == null ? this : entity;
    }

    public PlayerAdvancements m_8960_() {
        return advancements;
    }

    public PlayerAdvancements getAdvancements() {
        return m_8960_();
    }

    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), new Vec2(m_146909_(), m_146908_()), m_284548_(),
                f_8924_.m_7779_(m_36316_()) ? 4 : 0, m_7755_().getString(), m_5446_(), f_8924_, this);
    }

    /** refreshTabListName: Forge's tab-list listeners decide the name shown in the player list anew. */
    public void refreshTabListName() {
        PlayerEvent.TabListNameFormat event = new PlayerEvent.TabListNameFormat(this);
        MinecraftForge.EVENT_BUS.post(event);
        tabListDisplayName = event.getDisplayName();
        hasTabListName = true;
    }

    /** getTabListDisplayName: null shows the plain name. */
    public Component m_8957_() {
        if (!hasTabListName) refreshTabListName();
        return tabListDisplayName;
    }
}
