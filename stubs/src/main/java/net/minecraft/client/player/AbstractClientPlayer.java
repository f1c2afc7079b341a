// Stand-in for Minecraft's AbstractClientPlayer: only what lovsplayer calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** A player on the client; its skin (the default one for its UUID) and game mode are plain fields the host sets from the player info. */
public abstract class AbstractClientPlayer extends Player {
    public PlayerSkin skin;
    public GameType gameMode = GameType.SURVIVAL;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        skin = DefaultPlayerSkin.get(profile.getId());
    }

    public PlayerSkin getSkin() { return skin; }

    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
}
