/*
 * Turns skin keys into texture ids for rendering: get dispatches on the key's prefix, loading
 * bundled, other-resource and config-folder skins at once on the calling thread and http(s) skins
 * on a two-thread pool, returning the default skin until a load finishes. Every loader runs the
 * same chain: normalize to a square image, record the scale, build the waist profile from the
 * untouched alpha, fill torso holes, then register a DynamicTexture and put its id into CACHE. The
 * concurrent maps and sets are shared between the render thread and the pool, and forget clears
 * all of them for one key.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.fml.loading.FMLPaths;

import pro.lordara.lovsplayer.body.BodyRuntime;
import pro.lordara.lovsplayer.util.NaturalOrder;

/**
 * Подгружает скины (по URL — в фоновых потоках), конвертирует старые (64x32) skin'ы в новый формат
 * (64x64) и регистрирует как DynamicTexture.
 *
 * Скин по URL не блокирует отрисовку: пока не загружен — рисуется дефолтный.
 */
public final class SkinCache {
    /**
     * Key to registered texture id; a hit here makes get return without any loading.
     */
    private static final Map<String, ResourceLocation> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, WaistProfile> WAIST_PROFILES = new ConcurrentHashMap<>();
    /**
     * Keys whose front torso face has an empty row or an inner transparent pixel; such keys never
     * get a WaistProfile.
     */
    private static final Set<String> WAIST_HOLES = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> SKIN_SCALES = new ConcurrentHashMap<>();
    /**
     * Holds http keys with a submitted load so repeated get calls in later frames do not queue the
     * same download twice.
     */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * Keys that failed once; get returns the default for them until forget removes the entry.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    /**
     * Daemon threads, so a stuck download cannot keep the JVM from exiting.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "aotnpc-skin-loader");
        t.setDaemon(true);
        return t;
    });
    /** Лимит загружаемого скина: 1 МБ — с запасом для HD-скинов (128×128 и т.п.). */
    private static final int MAX_BYTES = 1024 * 1024;

    /** Префикс: встроенный скин — urlOrKey = "jar:katsuki_bakugou" → assets/lovsplayer/textures/npc_skins/katsuki_bakugou.png. */
    public static final String JAR_PREFIX = "jar:";
    /** Префикс: универсальный ресурс любого мода — urlOrKey = "res:asset_px:textures/npc/leona.png". */
    public static final String RESOURCE_PREFIX = "res:";
    /** Папка в assets/lovsplayer/textures/ со встроенными скинами. */
    public static final String JAR_DIR = "textures/npc_skins";
    /**
     * Classpath text file read by listBundled: one skin name per line, blank lines and lines
     * starting with '#' skipped.
     */
    private static final String BUNDLED_INDEX = "/assets/aotnpc/npc_skins_index.txt";

    /**
     * Возвращает ResourceLocation для текущего скина.
     * Если скин ещё не загружен — поставит в очередь и вернёт дефолтный.
     * Принимает префиксы: обычный http(s)-URL, "jar:путь", "res:namespace:путь" или "configskin:путь".
     */
    public static ResourceLocation get(String url) {
        // Null or blank keys never touch the caches.
        if (url == null || url.isBlank()) return DefaultPlayerSkin.getDefaultTexture();

        ResourceLocation cached = CACHE.get(url);
        if (cached != null) return cached;
        if (FAILED.contains(url)) return DefaultPlayerSkin.getDefaultTexture();

        if (url.startsWith(JAR_PREFIX)) {
            String relative = url.substring(JAR_PREFIX.length());
            String path = JAR_DIR + "/" + relative + ".png";
            // Resource ids accept only lowercase letters, digits and "/._-", so a name such as
            // "jar:Katsuki" falls back to a raw classpath read instead of the resource manager.
            if (!path.matches("[a-z0-9/._-]+")) return loadBundledDirect(url, relative);
            return loadBundled(url, BodyRuntime.id(path));
        }
        if (url.startsWith(RESOURCE_PREFIX)) {
            // tryParse returns null for a malformed id, which is marked failed at once so it is
            // not parsed again every frame.
            ResourceLocation loc = ResourceLocation.tryParse(url.substring(RESOURCE_PREFIX.length()));
            if (loc == null) {
                FAILED.add(url);
                return DefaultPlayerSkin.getDefaultTexture();
            }
            return loadBundled(url, loc);
        }
        if (url.startsWith("configskin:")) {
            // Config skins are read synchronously, like the jar and res branches; only plain URLs
            // go to the pool.
            return loadConfigSkin(url);
        }

        // Set.add is true only for the first caller, so exactly one task is submitted per URL
        // until load clears PENDING.
        if (PENDING.add(url)) {
            POOL.submit(() -> load(url));
        }
        // Any scheme reaches this point; load itself rejects non-http(s) keys and marks them
        // failed.
        return DefaultPlayerSkin.getDefaultTexture();
    }

    /** Перечисляет все встроенные скины. */
    public static List<String> listBundled() {
        // Merges two sources, resource-manager listing and the index file, into one de-duplicated
        // list of names without extension.
        List<String> out = new ArrayList<>();
        try {
            Map<ResourceLocation, Resource> found = Minecraft.getInstance().getResourceManager()
                    .listResources(JAR_DIR, rl -> rl.getPath().endsWith(".png"));
            for (ResourceLocation rl : found.keySet()) {
                // Packs from other namespaces may expose the same folder; only this namespace's
                // entries are listed.
                if (!"lovsplayer".equals(rl.getNamespace())) continue;
                String path = rl.getPath();
                String prefix = JAR_DIR + "/";
                // Requires at least one character between the folder prefix and the four-character
                // ".png" suffix.
                if (!path.startsWith(prefix) || path.length() <= prefix.length() + 4) continue;
                // Example: "textures/npc_skins/leona.png" yields "leona".
                String name = path.substring(prefix.length(), path.length() - 4);
                if (!out.contains(name)) out.add(name);
            }
        } catch (Exception e) {
            BodyRuntime.LOG.warn("Не удалось перечислить встроенные скины: {}", e.toString());
        }
        try (InputStream in = SkinCache.class.getResourceAsStream(BUNDLED_INDEX)) {
            if (in != null) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                for (String line : text.split("\\R")) {
                    String name = line.trim();
                    if (!name.isBlank() && !name.startsWith("#") && !out.contains(name)) out.add(name);
                }
            }
        } catch (Exception e) {
            BodyRuntime.LOG.warn("Не удалось прочитать индекс встроенных скинов: {}", e.toString());
        }
        // Natural order puts "skin2" before "skin10", unlike plain string order.
        out.sort(NaturalOrder.INSTANCE);
        return out;
    }

    /** Сбросить кеш скина. */
    public static void forget(String url) {
        if (url == null) return;
        // Removing from PENDING does not cancel a download already running; when it finishes it
        // can put the key back into CACHE.
        CACHE.remove(url);
        WAIST_PROFILES.remove(url);
        WAIST_HOLES.remove(url);
        SKIN_SCALES.remove(url);
        FAILED.remove(url);
        PENDING.remove(url);
    }

    /** Профиль среза пояса для скина или null, если среза нет. */
    public static WaistProfile waistProfile(String url) {
        return url == null ? null : WAIST_PROFILES.get(url);
    }

    /** true, если в передней грани торса HD-скина есть настоящие дырки. */
    public static boolean waistHasHoles(String url) {
        return url != null && WAIST_HOLES.contains(url);
    }

    public static int skinScale(String url) {
        // Scales below 1 are clamped, so callers can safely divide by the result.
        return url == null ? 1 : Math.max(1, SKIN_SCALES.getOrDefault(url, 1));
    }

    public static NativeImage skinImage(String url) {
        // Goes through get, so asking for pixels of an unloaded URL also starts its download.
        ResourceLocation location = get(url);
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(location);
        // Returns null whenever the texture registered under the id is not a DynamicTexture.
        return texture instanceof DynamicTexture dynamic ? dynamic.getPixels() : null;
    }

    /** Построчный профиль передней грани торса (строки 20..32 в координатах 64×64). */
    public record WaistProfile(int scale, float[] positiveX, float[] negativeX, float[] positiveU, float[] negativeU,
            float[] sampleV, int[] firstPixel, int[] lastPixel, float[][] fillU, boolean upperCut, boolean lowerCut) {}

    /**
     * Runs on a pool thread; every failure path clears PENDING so the key is not left stuck.
     */
    private static void load(String url) {
        try {
            // Принимаем только http(s).
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                throw new IllegalArgumentException("bad scheme");
            URL u = URI.create(url).toURL();
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "AoTNpc/1.0 (Minecraft mod)");
            byte[] bytes;
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int total = 0;
                int read;
                // Counting before writing stops a response over MAX_BYTES after at most one extra
                // 8 KB buffer, without trusting any declared length.
                while ((read = in.read(buf)) > 0) {
                    total += read;
                    if (total > MAX_BYTES) throw new IllegalStateException("skin too large");
                    out.write(buf, 0, read);
                }
                bytes = out.toByteArray();
            }

            NativeImage raw;
            try (InputStream ms = new ByteArrayInputStream(bytes)) {
                raw = NativeImage.read(ms);
            }
            // normalize throws for odd sizes, which lands in the outer catch and marks the URL
            // failed.
            NativeImage image = normalize(raw);
            SKIN_SCALES.put(url, Math.max(1, image.getWidth() / 64));
            // The profile is taken before sealHdTorsoHoles, because sealing fills the very
            // transparent pixels the profile measures.
            rememberWaistProfile(url, image);
            sealHdTorsoHoles(image);

            // Hashing the URL gives a fixed-length lowercase path valid in a resource id.
            ResourceLocation loc = BodyRuntime.id("skins/" + sha1(url));
            // Registration is deferred to the client thread; CACHE is filled only after it
            // succeeds, so get never returns an unregistered id.
            Minecraft.getInstance().execute(() -> {
                try {
                    Minecraft.getInstance().getTextureManager().register(loc, new DynamicTexture(image));
                    CACHE.put(url, loc);
                } catch (Exception e) {
                    // Rolls back the data recorded on the pool thread so a failed key carries no
                    // stale scale or profile.
                    WAIST_PROFILES.remove(url);
                    WAIST_HOLES.remove(url);
                    SKIN_SCALES.remove(url);
                    FAILED.add(url);
                    BodyRuntime.LOG.warn("Не удалось зарегистрировать текстуру скина {}", url, e);
                } finally {
                    PENDING.remove(url);
                }
            });
        } catch (Exception e) {
            FAILED.add(url);
            PENDING.remove(url);
            BodyRuntime.LOG.warn("Не удалось загрузить скин {}: {}", url, e.toString());
        }
    }

    /**
     * Поддерживает любой квадратный скин со стороной, кратной 64 (64×64, 128×128, 256×256…).
     * Legacy-формат 2:1 (64×32 и кратные) достраивается до квадрата: руки и ноги
     * зеркально копируются в нижние слоты. Другие форматы отсекаются явно.
     */
    private static NativeImage normalize(NativeImage src) {
        // Returns a square image whose side is a multiple of 64; a square input is returned as is,
        // a 2:1 input is copied into a new image and closed, and any other input is closed before
        // the throw.
        int w = src.getWidth(), h = src.getHeight();
        if (w == h) {
            if (w % 64 != 0) {
                src.close();
                throw new IllegalStateException("skin side must be a multiple of 64, got " + w);
            }
            return src;
        }
        // Example: 128×64 passes with s = 2 and becomes 128×128; 100×50 fails because 100 is not a
        // multiple of 64.
        if (w != h * 2 || w % 64 != 0) {
            src.close();
            throw new IllegalStateException("unsupported skin size " + w + "x" + h);
        }
        int s = w / 64;
        NativeImage out = new NativeImage(w, w, true);
        // Starts the lower half fully transparent so slots not filled below stay empty.
        out.fillRect(0, 0, w, w, 0);

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                out.setPixelRGBA(x, y, src.getPixelRGBA(x, y));
            }
        }

        // Copies the 12×12 side and front areas of the right arm (44,20) and right leg (4,20),
        // flipped, into the left arm and left leg slots at y 52.
        copyMirrored(out, 44 * s, 20 * s, 12 * s, 12 * s, 36 * s, 52 * s);
        copyMirrored(out, 4 * s, 20 * s, 12 * s, 12 * s, 20 * s, 52 * s);

        // Same flip for the 4×4 top faces at y 16, placed at y 48 above the copied limb sides.
        copyMirrored(out, 44 * s, 16 * s, 4 * s, 4 * s, 36 * s, 48 * s);
        copyMirrored(out, 4 * s, 16 * s, 4 * s, 4 * s, 20 * s, 48 * s);

        src.close();
        return out;
    }

    private static ResourceLocation loadConfigSkin(String url) {
        try {
            // Taking the real path lets the checks below compare against a root with symlinks
            // resolved.
            Path root = FMLPaths.CONFIGDIR.get().toRealPath();
            // Example: "configskin:../x.png" normalizes outside the root and is rejected by the
            // first startsWith test.
            Path path = root.resolve(url.substring("configskin:".length())).normalize();
            // The second test resolves links, so a link inside the folder pointing elsewhere is
            // also rejected; size is checked before reading.
            if (!path.startsWith(root) || !path.toRealPath().startsWith(root)
                    || !path.toString().endsWith(".png") || Files.size(path) > MAX_BYTES)
                throw new IllegalArgumentException("Invalid body skin path");
            try (InputStream in = Files.newInputStream(path)) {
                NativeImage image = normalize(NativeImage.read(in));
                SKIN_SCALES.put(url, Math.max(1, image.getWidth() / 64));
                rememberWaistProfile(url, image);
                sealHdTorsoHoles(image);
                ResourceLocation generated = BodyRuntime.id("skins/config_" + sha1(url));
                Minecraft.getInstance().getTextureManager().register(generated, new DynamicTexture(image));
                CACHE.put(url, generated);
                return generated;
            }
        } catch (Exception error) {
            FAILED.add(url);
            BodyRuntime.LOG.warn("Cannot load character skin {}: {}", url, error.toString());
            return DefaultPlayerSkin.getDefaultTexture();
        }
    }

    private static ResourceLocation loadBundled(String url, ResourceLocation source) {
        try {
            // The resource manager gives Optional.empty for a missing id; that case is turned into
            // an exception so it follows the failure path.
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(source);
            if (resource.isEmpty()) throw new IllegalStateException("skin resource not found");
            try (InputStream ms = resource.get().open()) {
                NativeImage image = normalize(NativeImage.read(ms));
                SKIN_SCALES.put(url, Math.max(1, image.getWidth() / 64));
                rememberWaistProfile(url, image);
                sealHdTorsoHoles(image);
                ResourceLocation generated = BodyRuntime.id("skins/bundled_" + sha1(url));
                Minecraft.getInstance().getTextureManager().register(generated, new DynamicTexture(image));
                CACHE.put(url, generated);
                return generated;
            }
        } catch (Exception e) {
            // Помечаем как failed — не дёргаем resourceManager каждый кадр.
            FAILED.add(url);
            BodyRuntime.LOG.warn("Не удалось загрузить встроенный скин {}: {}", url, e.toString());
            return DefaultPlayerSkin.getDefaultTexture();
        }
    }

    private static ResourceLocation loadBundledDirect(String url, String relative) {
        // Builds the same asset path as the jar branch of get but reads it straight from the
        // classpath, which does not enforce the resource id character rule.
        String classpath = "/assets/lovsplayer/" + JAR_DIR + "/" + relative + ".png";
        try (InputStream ms = SkinCache.class.getResourceAsStream(classpath)) {
            if (ms == null) throw new IllegalStateException("skin resource not found");
            NativeImage image = normalize(NativeImage.read(ms));
            SKIN_SCALES.put(url, Math.max(1, image.getWidth() / 64));
            rememberWaistProfile(url, image);
            sealHdTorsoHoles(image);
            ResourceLocation generated = BodyRuntime.id("skins/bundled_" + sha1(url));
            Minecraft.getInstance().getTextureManager().register(generated, new DynamicTexture(image));
            CACHE.put(url, generated);
            return generated;
        } catch (Exception e) {
            FAILED.add(url);
            BodyRuntime.LOG.warn("Не удалось напрямую загрузить встроенный скин {}: {}", url, e.toString());
            return DefaultPlayerSkin.getDefaultTexture();
        }
    }

    /** В HD-скине заливает прозрачные пиксели граней торса цветом ближайшего непрозрачного пикселя. */
    private static void sealHdTorsoHoles(NativeImage image) {
        // Skips 64×64 skins and non-square images; the coordinates below assume a square image
        // whose side is a multiple of 64.
        if (image == null || image.getWidth() <= 64 || image.getWidth() != image.getHeight()) return;
        int scale = image.getWidth() / 64;
        // The six torso faces of the standard skin layout in 64-grid units: top and bottom first,
        // then right side, front, left side and back.
        fillTransparentFace(image, 20, 16, 28, 20, scale);
        fillTransparentFace(image, 28, 16, 36, 20, scale);
        fillTransparentFace(image, 16, 20, 20, 32, scale);
        fillTransparentFace(image, 20, 20, 28, 32, scale);
        fillTransparentFace(image, 28, 20, 32, 32, scale);
        fillTransparentFace(image, 32, 20, 40, 32, scale);
    }

    /** Читает снимок исходной области, чтобы залитые пиксели не служили источником для соседних. */
    private static void fillTransparentFace(NativeImage image, int x1, int y1, int x2, int y2, int scale) {
        int minX = x1 * scale;
        int minY = y1 * scale;
        int width = (x2 - x1) * scale;
        int height = (y2 - y1) * scale;
        // Copies the face into an array first; filled pixels are written only to the image, so
        // they never become sources for later holes.
        int[] source = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                source[y * width + x] = image.getPixelRGBA(minX + x, minY + y);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!transparent(source[y * width + x])) continue;
                int nearest = nearestOpaque(source, width, height, x, y);
                // Alpha is forced to 255; a face with no opaque pixel yields 0 and stays
                // transparent.
                if (!transparent(nearest)) image.setPixelRGBA(minX + x, minY + y, nearest | 0xFF000000);
            }
        }
    }

    /**
     * Searches square rings of growing Chebyshev radius and returns the first ring's opaque pixel
     * with the smallest Manhattan distance.
     */
    private static int nearestOpaque(int[] pixels, int width, int height, int x, int y) {
        int limit = Math.max(width, height);
        for (int radius = 1; radius <= limit; radius++) {
            int best = 0;
            int bestDistance = Integer.MAX_VALUE;
            int minY = Math.max(0, y - radius);
            int maxY = Math.min(height - 1, y + radius);
            int minX = Math.max(0, x - radius);
            int maxX = Math.min(width - 1, x + radius);
            for (int sy = minY; sy <= maxY; sy++)
                for (int sx = minX; sx <= maxX; sx++) {
                    // Skips cells inside the ring, which were already checked at a smaller radius.
                    if (Math.max(Math.abs(sx - x), Math.abs(sy - y)) != radius) continue;
                    int candidate = pixels[sy * width + sx];
                    if (transparent(candidate)) continue;
                    // Example: at radius 1 an edge neighbour (distance 1) beats a diagonal one
                    // (distance 2); on a tie the first cell scanned, top row first, is kept.
                    int distance = Math.abs(sx - x) + Math.abs(sy - y);
                    if (distance < bestDistance) {
                        best = candidate;
                        bestDistance = distance;
                    }
                }
            if (bestDistance != Integer.MAX_VALUE) return best;
        }
        // Zero is fully transparent, which tells fillTransparentFace to leave the pixel alone.
        return 0;
    }

    /** Строит профиль передней грани торса HD-скина: прозрачные края строк дают срез пояса,
     * прозрачность внутри строки или пустая строка считаются дыркой. */
    private static void rememberWaistProfile(String key, NativeImage image) {
        // Clears old results first, so a reload of the same key never keeps a stale profile or
        // hole flag.
        WAIST_PROFILES.remove(key);
        WAIST_HOLES.remove(key);
        if (key == null || image == null || image.getWidth() <= 64 || image.getWidth() != image.getHeight()) return;
        int scale = image.getWidth() / 64;
        int rows = 12 * scale;
        float[] positiveX = new float[rows];
        float[] negativeX = new float[rows];
        float[] positiveU = new float[rows];
        float[] negativeU = new float[rows];
        float[] sampleV = new float[rows];
        int[] firstPixel = new int[rows];
        int[] lastPixel = new int[rows];
        float[][] fillU = new float[rows][8 * scale];
        boolean upperCut = false;
        boolean lowerCut = false;
        boolean hasRealHole = false;
        // Front torso face in scaled pixels: x from 20*scale up to 28*scale exclusive, rows from
        // 20*scale.
        int u0 = 20 * scale;
        int u1 = 28 * scale;
        int v0 = 20 * scale;
        for (int row = 0; row < rows; row++) {
            int y = v0 + row;
            int first = u0;
            while (first < u1 && transparent(image.getPixelRGBA(first, y))) first++;
            int last = u1 - 1;
            while (last >= u0 && transparent(image.getPixelRGBA(last, y))) last--;
            // A row with no opaque pixel counts as a hole; the entries still get full-width values
            // so the arrays have no gaps.
            if (first >= u1 || last < u0) {
                hasRealHole = true;
                firstPixel[row] = 8 * scale;
                lastPixel[row] = -1;
                positiveX[row] = 4f;
                negativeX[row] = -4f;
                positiveU[row] = 20f + 0.5f / scale;
                negativeU[row] = 28f - 0.5f / scale;
                // Rows in the first half of the face (6 of 12 units) set upperCut, the rest
                // lowerCut.
                if (row < 6 * scale) upperCut = true; else lowerCut = true;
                sampleV[row] = (y + 0.5f) / scale;
                continue;
            }
            // Example at scale 2: u0 = 40, u1 = 56; a row with first = 42 and last = 55 gives
            // lowCut 2, highCut 0, lastPixel 15, positiveX 3, negativeX -4, positiveU 21.25, negativeU
            // 27.75.
            int lowCut = first - u0;
            int highCut = u1 - 1 - last;
            firstPixel[row] = lowCut;
            lastPixel[row] = 8 * scale - 1 - highCut;
            positiveX[row] = 4f - lowCut / (float) scale;
            negativeX[row] = -4f + highCut / (float) scale;
            positiveU[row] = (first + 0.5f) / scale;
            negativeU[row] = (last + 0.5f) / scale;
            if (lowCut > 0 || highCut > 0) {
                if (row < 6 * scale) upperCut = true; else lowerCut = true;
            }
            // Fills fillU for every pixel between the opaque edges, pointing each transparent one
            // at a nearby opaque source.
            for (int px = firstPixel[row]; px <= lastPixel[row]; px++) {
                int source = u0 + px;
                if (transparent(image.getPixelRGBA(source, y))) {
                    hasRealHole = true;
                    int distance = 1;
                    // Widens the distance while both pixels at that distance are still transparent
                    // and inside [first, last].
                    while (source - distance >= first && source + distance <= last
                            && transparent(image.getPixelRGBA(source - distance, y))
                            && transparent(image.getPixelRGBA(source + distance, y))) {
                        distance++;
                    }
                    // Prefers the left opaque pixel; otherwise takes the right one if still in
                    // range, else keeps the transparent source.
                    if (source - distance >= first && !transparent(image.getPixelRGBA(source - distance, y))) {
                        source -= distance;
                    } else if (source + distance <= last) {
                        source += distance;
                    }
                }
                fillU[row][px] = (source + 0.5f) / scale;
            }
            sampleV[row] = (y + 0.5f) / scale;
        }
        // A real hole wins over cuts; a profile is stored only when there are no holes and at
        // least one edge is trimmed.
        if (hasRealHole) {
            WAIST_HOLES.add(key);
        } else if (upperCut || lowerCut) {
            WAIST_PROFILES.put(key, new WaistProfile(scale, positiveX, negativeX, positiveU, negativeU, sampleV,
                    firstPixel, lastPixel, fillU, upperCut, lowerCut));
        }
    }

    private static boolean transparent(int rgba) {
        // Alpha sits in the top byte; values under 16 count as transparent, so near-invisible
        // pixels are treated as empty too.
        return ((rgba >>> 24) & 0xFF) < 16;
    }

    private static void copyMirrored(NativeImage img, int sx, int sy, int w, int h, int dx, int dy) {
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Flips horizontally: source column x goes to dx + w - 1 - x, so x = 0 lands on
                // the right edge of the target area.
                img.setPixelRGBA(dx + (w - 1 - x), dy + y, img.getPixelRGBA(sx + x, sy + y));
            }
        }
    }

    private static String sha1(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, 40 characters for SHA-1.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Falls back to the string's hash in hex if the digest cannot be created; names stay
            // valid but can collide.
            return Integer.toHexString(s.hashCode());
        }
    }

    private SkinCache() {}
}
