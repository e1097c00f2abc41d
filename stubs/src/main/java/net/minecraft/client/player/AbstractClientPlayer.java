// Stand-in for the client's player base: its skin comes from its player info; DragonMineZ makes it a GeckoLib animatable
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class AbstractClientPlayer extends Player implements GeoEntity {
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("textures/entity/player/wide/steve.png");
    public final ClientLevel f_108545_;
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_108545_ = level;
    }

    protected PlayerInfo m_108558_() {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // Looked up afresh on every call; the game's version keeps the entry once found.
        return connection == null ? null : connection.m_104949_(m_20148_());
    }

    public ResourceLocation m_108560_() {
        PlayerInfo info = m_108558_();
        // No entry gives Steve's skin here; the game picks the default skin from the player's
        // UUID.
        return info == null ? DEFAULT_SKIN : info.m_105337_();
    }

    public String m_108564_() {
        PlayerInfo info = m_108558_();
        return info == null ? "default" : info.m_105336_();
    }

    @Override
    public boolean m_5833_() {
        PlayerInfo info = m_108558_();
        return info != null && info.m_105325_() == net.minecraft.world.level.GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        PlayerInfo info = m_108558_();
        return info != null && info.m_105325_() == net.minecraft.world.level.GameType.CREATIVE;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
