// Stand-in for Minecraft's EntityRenderDispatcher: only what lovsplayer calls, plus the host's player renderers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public final EntityModelSet entityModels;
    /** Renderers for other entity classes, as the host registers them. */
    public final Map<Class<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new EnumMap<>(PlayerSkin.Model.class);
    private Quaternionf cameraOrientation = new Quaternionf();

    /** Builds the wide and slim player renderers from the model set, as a resource reload does. */
    public EntityRenderDispatcher(EntityModelSet entityModels) {
        this.entityModels = entityModels;
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(entityModels);
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() { return playerRenderers; }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player)
            return (EntityRenderer<? super T>) playerRenderers.get(player.getSkin().model());
        return (EntityRenderer<? super T>) renderers.get(entity.getClass());
    }

    /** Called by the host before drawing a frame: the camera whose orientation billboards face. */
    public void prepare(Level level, Camera camera, Entity crosshairPickEntity) {
        this.cameraOrientation = camera.rotation();
    }

    public Quaternionf cameraOrientation() { return cameraOrientation; }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack stack, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        stack.pushPose();
        stack.translate(x, y, z);
        renderer.render(entity, yaw, partialTick, stack, buffers, light);
        stack.popPose();
    }
}
