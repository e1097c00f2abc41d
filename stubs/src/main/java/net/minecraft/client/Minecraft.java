// Stand-in for the game client: keeps its player, level, screen, font, options, window, renderers and sound manager
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The fields that the code reads under both their SRG and mapped names (player, level, options) are kept in
 * pairs; {@link #m_91156_} and {@link #setPlayer} set both.
 */
public class Minecraft {
    /**
     * This is fixed at false, while the game sets it when running on macOS.
     */
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    public final File f_91069_;
    public final Options f_91066_;
    public final Options options;
    public final Font f_91062_;
    public final Font font;
    public final GameRenderer f_91063_;
    public final LevelRenderer f_91060_;
    public final Gui f_91065_;
    public final ParticleEngine f_91061_;
    public final KeyboardHandler f_91068_;
    public LocalPlayer f_91074_;
    public LocalPlayer player;
    public ClientLevel f_91073_;
    public ClientLevel level;
    public Screen f_91080_;
    public HitResult f_91077_;
    public boolean f_90980_ = true;
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ToastComponent toasts = new ToastComponent();
    private final SoundManager soundManager = new SoundManager();
    private ResourceManager resourceManager;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private boolean pause;
    private float frameTime;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        this(new File("."), 854, 480);
    }

    public Minecraft(File gameDirectory, int width, int height) {
        instance = this;
        this.f_91069_ = gameDirectory;
        this.f_91066_ = new Options();
        this.options = this.f_91066_;
        this.f_91062_ = new Font();
        this.font = this.f_91062_;
        this.window = new Window(width, height);
        this.mainRenderTarget = new TextureTarget(width, height, true, f_91002_);
        this.f_91063_ = new GameRenderer();
        this.f_91060_ = new LevelRenderer();
        this.f_91065_ = new Gui(this);
        this.f_91061_ = new ParticleEngine();
        this.f_91068_ = new KeyboardHandler(this);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this);
    }

    public static Minecraft m_91087_() {
        // This makes a client on first use, while the game only returns the one built at startup.
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    /** The host runs the clients of joined players in its own process: makes this one the current client while its work runs, and gives back the one before. */
    public static Minecraft makeCurrent(Minecraft client) {
        Minecraft previous = instance;
        instance = client;
        return previous;
    }

    public void m_91152_(Screen screen) {
        if (screen == null && this.f_91073_ == null) {
            screen = new TitleScreen();
        } else if (screen == null && this.f_91074_ != null && this.f_91074_.m_21224_()) {
            screen = new DeathScreen(null, false);
        }
        Screen old = this.f_91080_;
        if (screen != null) {
            // A listener's replacement screen is not used, while Forge's setScreen opens the
            // event's new screen instead.
            if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(old, screen))) {
                return;
            }
        }
        if (old != null && screen != old) {
            old.m_7861_();
        }
        this.f_91080_ = screen;
        if (screen != null) {
            // The keys held go up: their releases go to the screen now.
            KeyMapping.m_90854_();
            screen.m_6575_(this, this.window.m_85445_(), this.window.m_85446_());
        }
    }

    public void setScreen(Screen screen) {
        m_91152_(screen);
    }

    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            this.pendingRunnables.add(task);
        }
    }

    public void m_18699_() {
        Runnable task;
        while ((task = this.pendingRunnables.poll()) != null) {
            task.run();
        }
    }

    /** handleKeybinds: the perspective key cycles the camera, first person, behind, in front. */
    public void handleKeybinds() {
        // Only the perspective key is handled, while the game also reads the hotbar, inventory,
        // chat and other keys and refreshes the renderers after a camera change.
        while (this.f_91066_.f_92101_.m_90859_()) {
            this.f_91066_.m_92157_(CameraType.values()[(this.f_91066_.m_92176_().ordinal() + 1) % CameraType.values().length]);
        }
    }

    public void m_91156_(ClientLevel level) {
        this.f_91073_ = level;
        this.level = level;
        this.f_91061_.m_107342_(level);
        this.f_91060_.m_109701_(level);
    }

    public void setPlayer(LocalPlayer player) {
        this.f_91074_ = player;
        this.player = player;
        this.cameraEntity = player;
    }

    public boolean m_91104_() {
        // This field is never set here, so the method always returns false, while the game sets it
        // each frame when a pausing screen is open in single player.
        return this.pause;
    }

    public boolean m_91302_() {
        // This is always true, while the game reports whether its window has focus.
        return true;
    }

    public boolean m_18695_() {
        return Thread.currentThread() == this.gameThread;
    }

    public float m_91296_() {
        // This is zero until setFrameTime is called, while the game returns its timer's partial
        // tick.
        return this.frameTime;
    }

    public void setFrameTime(float frameTime) {
        this.frameTime = frameTime;
    }

    public Window m_91268_() {
        return this.window;
    }

    public RenderTarget m_91385_() {
        return this.mainRenderTarget;
    }

    public RenderBuffers m_91269_() {
        return this.renderBuffers;
    }

    public RenderBuffers renderBuffers() {
        return m_91269_();
    }

    /** createWorldOpenFlows: the flow that opens a world of the game's saves. */
    public WorldOpenFlows m_231466_() {
        return new WorldOpenFlows(this);
    }

    public TextureManager m_91097_() {
        return this.textureManager;
    }

    public ResourceManager m_91098_() {
        return this.resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public EntityRenderDispatcher m_91290_() {
        return this.entityRenderDispatcher;
    }

    public EntityModelSet m_167973_() {
        return this.entityModels;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return this.blockEntityRenderDispatcher;
    }

    public BlockRenderDispatcher m_91289_() {
        return this.blockRenderer;
    }

    public ToastComponent m_91300_() {
        return this.toasts;
    }

    public SoundManager m_91106_() {
        return this.soundManager;
    }

    public ClientPacketListener m_91403_() {
        // This returns whatever setConnection gave, while the game returns the player's
        // connection, or null while there is no player.
        return this.connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public Entity m_91288_() {
        return this.cameraEntity;
    }
}
