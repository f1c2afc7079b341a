// Stand-in for Minecraft's ModelManager: only what lovsplayer calls (it is only passed along).
package net.minecraft.client.resources.model;

/** The baked models of the resource packs; nothing in the stand-in reads them. */
public class ModelManager {
}
