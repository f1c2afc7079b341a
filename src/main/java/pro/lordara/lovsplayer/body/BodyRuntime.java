/*
 * Holds the mod namespace and a shared logger, and builds resource locations in that namespace; it
 * cannot be instantiated.
 */
package pro.lordara.lovsplayer.body;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BodyRuntime {
	public static final String MODID = "lovsplayer";
	public static final Logger LOG = LoggerFactory.getLogger("AoTBody");
	public static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath(MODID, path); }
	private BodyRuntime() {}
}
