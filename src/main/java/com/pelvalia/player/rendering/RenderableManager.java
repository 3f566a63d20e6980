/*
 * Creates renderables for POI nodes, QR code nodes and materials. Requests for the same url share
 * one download: the first request starts a background fetch into the cache folder, later ones join
 * the pending set, and the result comes back on the main looper. The caches hold weak references,
 * so renderables nobody holds can be collected. release resets live renderables when the GL
 * context goes, and clear forgets the caches. Call setLayer before requesting, because it chooses
 * the download folder.
 */
package com.pelvalia.player.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import com.pelvalia.core.content.MediaType;
import com.pelvalia.core.model.TextureHandle;
import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.renderables.VideoRenderable;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.core.scenegraph.drivers.Driver;
import com.pelvalia.core.scenegraph.modifiers.MaterialModifier;
import com.pelvalia.core.scenegraph.modifiers.Modifier;
import com.pelvalia.data.POI;
import com.pelvalia.data.config.ArConfig;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.loader.LoadCallback;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.player.R;
import com.pelvalia.player.rendering.renderable.ThrobberRenderable;
import com.pelvalia.player.rendering.renderable.WebRenderable;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.PoiNode;
import com.pelvalia.player.scenegraph.QrCodeNode;
import com.pelvalia.util.ViewBitmaps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the renderables of the AR view: per POI the one its content needs, textures for
 * materials, and the loading, overlay and backdrop pictures. Files are fetched on a background
 * thread; the load callbacks run on the main thread, and what they make is cached weakly by url.
 */
public class RenderableManager {

    /**
     * Used both as the log tag and as the name of each loader thread.
     */
    static final String TAG = RenderableManager.class.getSimpleName();

    /**
     * Size in pixels of the picture of a QR code node.
     */
    private static final int QR_WIDTH = 512;
    /**
     * 512 / 128 gives an aspect of 4, so a QR code node's quad is 4 x 1.
     */
    private static final int QR_HEIGHT = 128;

    /**
     * Listeners waiting per url. Its monitor also guards renderableCache, so a cache check and a
     * pending insert happen as one step.
     */
    final Map<String, Set<PendingRenderable>> pendingRenderables = new HashMap<String, Set<PendingRenderable>>();

    /**
     * Material requests waiting per url; its monitor also guards textureCache in clear.
     */
    final Map<String, Set<TextureRequest>> pendingTextures = new HashMap<String, Set<TextureRequest>>();

    /**
     * Weak, so a cached renderable lasts only while something else holds it.
     */
    final Map<String, WeakReference<Renderable>> renderableCache = new HashMap<String, WeakReference<Renderable>>();

    /**
     * Keyed by url plus texture flags, so the same file with other flags is a separate entry.
     */
    final Map<TextureKey, WeakReference<TextureHandle>> textureCache = new HashMap<TextureKey, WeakReference<TextureHandle>>();

    final GenericShaderManager shaderManager;

    private final Context context;
    /**
     * Every load callback is posted here, and WebRenderable gets it too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Names the cache subfolder of downloads started while it is set.
     */
    private Layer20 layer;

    /**
     * Each of these three is made on first use and then shared.
     */
    private Renderable loadingRenderable;
    private Renderable overlayRenderable;
    private Renderable backdropRenderable;

    /**
     * Nothing is loaded here; the context supplies the cache folder, resources and strings.
     */
    public RenderableManager(Context context, ArConfig config, GenericShaderManager shaderManager) {
        this.context = context;
        this.shaderManager = shaderManager;
    }

    /**
     * An image at the size of its picture, height 1.
     */
    public static Renderable createImageRenderable(ImageTexture texture, GenericShaderManager shaderManager) {
        // Without blending, the picture's transparency does not show through.
        return createImageRenderable(texture, shaderManager, false);
    }

    /**
     * @param blend whether the picture's transparency shows through
     */
    public static Renderable createImageRenderable(ImageTexture texture, GenericShaderManager shaderManager, boolean blend) {
        // Size 0 x 0 takes the picture's own aspect at height 1.
        return new ImageRenderable(texture, 0, 0, blend);
    }

    /**
     * An image fitted into width x height with its aspect kept; 0 for both gives the picture's
     * own aspect at height 1.
     */
    public static Renderable createSizedImageRenderable(ImageTexture texture, GenericShaderManager shaderManager, float width, float height) {
        // Measured first at 0 x 0, so its width is the picture's aspect and its height is 1.
        ImageRenderable renderable = new ImageRenderable(texture, 0, 0, true);
        if (width > 0 && height > 0) {
            // Shrink the side that would stick out of the box.
            float aspect = renderable.getWidth() / renderable.getHeight();
            // Example: a 400 x 200 picture has aspect 2. A 1 x 1 box gives 1 x 0.5, and a 3 x 1
            // box fails this test and gives 2 x 1.
            if (aspect > width / height) {
                return new ImageRenderable(texture, width, width / aspect, true);
            }
            return new ImageRenderable(texture, height * aspect, height, true);
        }
        return renderable;
    }

    /**
     * The image stretched over exactly width x height.
     */
    public static Renderable createRenderable(ImageTexture texture, GenericShaderManager shaderManager, float width, float height) {
        // The picture's aspect is not kept, so it may look stretched.
        return new ImageRenderable(texture, width, height, true);
    }

    public static Renderable createModelRenderable(String uri, GenericShaderManager shaderManager) {
        // Only the path is kept; the file is read when rendering.
        return new ModelRenderable(uri);
    }

    /**
     * A renderable without a picture, to be given one later.
     */
    public Renderable createRenderable() {
        // With no texture it measures 1 x 1.
        return new ImageRenderable(null, 0, 0, true);
    }

    /**
     * Requests the renderable the POI's content needs and hands it to the node (0: the
     * renderable). Web pages and videos are made at once, pictures and models once loaded.
     */
    public void requestRenderables(PoiNode node) {
        // A POI with content needs a mime type and a url; without both it falls back to its
        // imageUrl as an icon, and with neither nothing is requested. Web pages and videos reach
        // the node at once with id 0. A mime type MediaType does not know gives no renderable at
        // all.
        POI poi = node.getPoi();
        if (poi.content != null && poi.content.contentType != null && poi.content.url != null) {
            MediaType type = MediaType.fromMimeType(poi.content.contentType);
            if (type == MediaType.HTML) {
                node.onRenderableReady(0, new WebRenderable(context, handler, poi, shaderManager, getLoadingRenderable()));
            } else if (type == MediaType.VIDEO || type == MediaType.VIDEO_SPLITALPHA) {
                VideoRenderable video = new VideoRenderable(context, poi, poi.content.url, this, shaderManager);
                video.setSplitAlpha(type == MediaType.VIDEO_SPLITALPHA);
                node.onRenderableReady(0, video);
                if (poi.content.previewImage != null) {
                    // The video itself is the listener, and id 1 tells the preview apart from the
                    // video's own renderable.
                    requestRenderable(poi.content.previewImage, MediaType.IMAGE, video, 1, 0, 0);
                }
            } else if (type != null) {
                requestRenderable(poi.content.url, type, node, 0, 0, 0);
            }
        } else if (poi.imageUrl != null) {
            requestRenderable(poi.imageUrl, MediaType.ICON, node, 0, 0, 0);
        }
    }

    /**
     * Gives the node the picture at url, at width x height.
     */
    public void bindNode(final JNINode node, String url, float width, float height) {
        // The id is ignored, because the node takes one renderable.
        requestRenderable(url, MediaType.IMAGE, new RenderableListener() {
            @Override
            public void onRenderableReady(int id, Renderable renderable) {
                node.setRenderable(renderable);
            }
        }, 0, width, height);
    }

    /**
     * A cached renderable is handed over at once; otherwise the listener waits for the load of
     * url, which starts with the first request.
     */
    private void requestRenderable(String url, MediaType type, RenderableListener listener, int id, float width, float height) {
        // The lock spans the cache check and the pending insert, so two callers cannot both start
        // a load of the same url.
        synchronized (pendingRenderables) {
            WeakReference<Renderable> reference = renderableCache.get(url);
            Renderable renderable = reference != null ? reference.get() : null;
            if (renderable != null) {
                // A cache hit calls back synchronously on the caller's thread while the lock is
                // held.
                listener.onRenderableReady(id, renderable);
                return;
            }
            Set<PendingRenderable> pending = pendingRenderables.get(url);
            if (pending == null) {
                pending = new HashSet<PendingRenderable>();
                pendingRenderables.put(url, pending);
                // Only the first request's type and size reach the loader, and later requests for
                // the same url share its result.
                load(url, new RenderableLoader(this, type, width, height));
            }
            // Each request is added even when the same listener already waits.
            pending.add(new PendingRenderable(listener, id));
        }
    }

    /**
     * Hands the material its texture: from the cache, or once the image is loaded.
     */
    public void loadTexture(String url, MediaType type, MaterialModifier listener) {
        // The flags true and false match those of the TextureRequest queued below.
        TextureHandle texture = getTexture(new TextureKey(this, url, true, false));
        if (texture != null) {
            listener.onModelReady(texture);
            return;
        }
        synchronized (pendingTextures) {
            Set<TextureRequest> requests = pendingTextures.get(url);
            if (requests == null) {
                requests = new HashSet<TextureRequest>();
                pendingTextures.put(url, requests);
                load(url, new ImageLoader(this, type));
            }
            requests.add(new TextureRequest(listener, true, false));
        }
    }

    /**
     * Null when the key was never cached or its texture was collected.
     */
    TextureHandle getTexture(TextureKey key) {
        WeakReference<TextureHandle> reference = textureCache.get(key);
        return reference != null ? reference.get() : null;
    }

    /**
     * Fetches url into a local file on a background thread and tells the callback on the main
     * thread. A failed load drops the requests waiting for it.
     */
    private void load(final String url, final LoadCallback callback) {
        // The folder is chosen at request time from the current layer, e.g. layer id "abc" gives
        // cacheDir/renderables/abc, and no layer gives "shared".
        final File folder = new File(context.getCacheDir(), "renderables/" + (layer != null ? layer.getId() : "shared"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks on the network or the disk, which is why this runs off the main thread.
                final File file = fetch(url, folder);
                // Switches to the main thread, so callbacks and any view work they do run there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (file != null) {
                            callback.onData(url, file.getAbsolutePath());
                        } else {
                            // The error is reported before the waiting requests are dropped, so
                            // the next request for the url starts a fresh load.
                            callback.onError(url);
                            synchronized (pendingRenderables) {
                                pendingRenderables.remove(url);
                            }
                            synchronized (pendingTextures) {
                                pendingTextures.remove(url);
                            }
                        }
                    }
                });
            }
        }, TAG);
        // Daemon, so a hanging download does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Web addresses are downloaded once into folder; anything else names a local file. Null when
     * it cannot be had. Blocks: call it off the main thread.
     */
    public static File fetch(String url, File folder) {
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            File file = new File(Uri.parse(url).getPath());
            return file.exists() ? file : null;
        }
        // The name is the hex of the url's hashCode, an underscore and the last path segment, e.g.
        // "..._logo.png".
        File file = new File(folder, Integer.toHexString(url.hashCode()) + "_" + Uri.parse(url).getLastPathSegment());
        // A copy already on disk is reused without any network request.
        if (file.exists()) {
            return file;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Every download carries the application's extra headers from PlayerConfig.
            for (Map.Entry<String, String> header : PlayerConfig.getInstance().getHttpHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Any status other than 200 counts as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Could not load " + url + ": " + connection.getResponseCode());
                return null;
            }
            // The folder may not exist yet on the first download.
            folder.mkdirs();
            // Data goes to a ".part" file first and is renamed when complete, so an interrupted
            // download never passes the exists check above.
            File part = new File(folder, file.getName() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Streams are closed even when reading fails; the exception then reaches the catch
                // below.
                out.close();
                in.close();
            }
            // A failed rename also counts as no file.
            return part.renameTo(file) ? file : null;
        } catch (Exception e) {
            Log.e(TAG, "Could not load " + url, e);
            // Any failure returns null, and load then reports an error to the callback.
            return null;
        }
    }

    /**
     * Makes the QR code node pickable and gives it its picture: the kind of code with its art,
     * and the code's text.
     */
    public void register(QrCodeNode node) {
        // The node adds its scale driver, brightness and pickable modifiers to these.
        node.setDrivers(new Driver[0]);
        // Starts from empty arrays, which the node builds on.
        node.setModifiers(new Modifier[0]);
        // Index 0 is the drawable and index 1 is the name string.
        int[] kind = qrKind(node.getCode());
        Map<Integer, String> texts = new HashMap<Integer, String>();
        texts.put(R.id.title, context.getString(kind[1]));
        texts.put(R.id.text, node.getCode());
        // The template is drawn at 512 x 128 with the kind's name as title and the code's own
        // text.
        Bitmap picture = ViewBitmaps.renderLayoutWithText(context, R.layout.layar_view_qrcode_template, QR_WIDTH, QR_HEIGHT, texts);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), kind[0]);
        // If the art cannot be decoded, the picture keeps the template as drawn.
        if (icon != null) {
            // The kind's art goes over the template's icon: 32dp square, 6dp from the left,
            // centred vertically.
            float density = context.getResources().getDisplayMetrics().density;
            int size = (int) (32 * density);
            int left = (int) (6 * density);
            // Example at density 2: size 64, left 12 and top (128 - 64) / 2 = 32, all in picture
            // pixels.
            int top = (QR_HEIGHT - size) / 2;
            new Canvas(picture).drawBitmap(icon, null, new Rect(left, top, left + size, top + size), null);
        }
        // The quad is 4 x 1, matching the picture's aspect.
        node.onRenderableReady(0, createRenderable(new ImageTexture(picture), shaderManager, (float) QR_WIDTH / QR_HEIGHT, 1f));
    }

    /**
     * The art and the name of the kind of a code, by its scheme.
     */
    private static int[] qrKind(String code) {
        // Lower case, so a scheme such as "HTTP:" still matches. Order matters: Play links are
        // tested before http, so a Play store web address gets the Play art.
        String lower = code.toLowerCase();
        if (lower.startsWith("layar:")) {
            return new int[] {R.drawable.layar_qrcode_icon_layar, R.string.qrcode_layer};
        } else if (lower.startsWith("market:") || lower.contains("play.google.com")) {
            return new int[] {R.drawable.layar_qrcode_icon_googleplay, R.string.qrcode_googleplay};
        } else if (lower.startsWith("http:") || lower.startsWith("https:")) {
            return new int[] {R.drawable.layar_qrcode_icon_web, R.string.qrcode_web};
        } else if (lower.startsWith("tel:")) {
            return new int[] {R.drawable.layar_qrcode_icon_tel, R.string.qrcode_tel};
        } else if (lower.startsWith("mailto:")) {
            return new int[] {R.drawable.layar_qrcode_icon_email, R.string.qrcode_email};
        } else if (lower.startsWith("sms:") || lower.startsWith("smsto:")) {
            return new int[] {R.drawable.layar_qrcode_icon_sms, R.string.qrcode_sms};
        } else if (lower.startsWith("geo:")) {
            return new int[] {R.drawable.layar_qrcode_icon_geo, R.string.qrcode_geo};
        } else if (lower.startsWith("begin:vcard")) {
            return new int[] {R.drawable.layar_qrcode_icon_vcard, R.string.qrcode_vcard};
        }
        // A scheme not listed above, or none at all, gets the unknown art and name.
        return new int[] {R.drawable.layar_qrcode_icon_unknown, R.string.qrcode_unknown};
    }

    /**
     * The spinner a POI shows until its own renderable is there; one for all POIs.
     */
    public Renderable getLoadingRenderable() {
        // Made on the first call and then returned to every POI.
        if (loadingRenderable == null) {
            loadingRenderable = new ThrobberRenderable(context, shaderManager);
        }
        return loadingRenderable;
    }

    /**
     * Shown over a tracked image that has no content of the layer.
     */
    public Renderable getOverlayRenderable() {
        if (overlayRenderable == null) {
            // Decoded from resources once and drawn on a 1 x 1 quad.
            overlayRenderable = createRenderable(new ImageTexture(BitmapFactory.decodeResource(context.getResources(), R.drawable.layar_vision_no_content_icon)), shaderManager, 1f, 1f);
        }
        return overlayRenderable;
    }

    /**
     * Shown behind a tracked image until the layer's content is there.
     */
    public Renderable getBackdropRenderable() {
        if (backdropRenderable == null) {
            // Decoded from resources once and drawn on a 1 x 1 quad.
            backdropRenderable = createRenderable(new ImageTexture(BitmapFactory.decodeResource(context.getResources(), R.drawable.layar_detach_backdrop)), shaderManager, 1f, 1f);
        }
        return backdropRenderable;
    }

    /**
     * The layer whose files are loaded; null when there is none.
     */
    public void setLayer(Layer20 layer) {
        // Affects only loads started after this call.
        this.layer = layer;
    }

    /**
     * Resets every renderable made here, e.g. when the GL context goes.
     */
    public void release() {
        // Live renderables are collected under the lock and reset outside it.
        List<Renderable> renderables = new ArrayList<Renderable>();
        synchronized (pendingRenderables) {
            for (WeakReference<Renderable> reference : renderableCache.values()) {
                if (reference.get() != null) {
                    renderables.add(reference.get());
                }
            }
        }
        // The shared ones are added even if never made; the null check in the loop skips them.
        renderables.add(loadingRenderable);
        renderables.add(overlayRenderable);
        renderables.add(backdropRenderable);
        for (Renderable renderable : renderables) {
            if (renderable != null) {
                renderable.reset();
            }
        }
    }

    /**
     * Forgets the cached renderables and textures. Loads under way still reach their requests.
     */
    public void clear() {
        // The pending maps are left alone, so requests already waiting are still served.
        synchronized (pendingRenderables) {
            renderableCache.clear();
        }
        synchronized (pendingTextures) {
            textureCache.clear();
        }
    }

    /**
     * A picture on a quad of width x height; 0 x 0 takes the picture's aspect at height 1.
     */
    static class ImageRenderable implements Renderable {

        /**
         * May be null for a renderable made without a picture.
         */
        final ImageTexture texture;
        final float width;
        final float height;
        final boolean blend;

        ImageRenderable(ImageTexture texture, float width, float height, boolean blend) {
            this.texture = texture;
            this.width = width;
            this.height = height;
            this.blend = blend;
        }

        /**
         * Example: with no set width, a 400 x 200 bitmap gives 2, and no bitmap gives 1.
         */
        float getWidth() {
            if (width > 0) {
                return width;
            }
            Bitmap bitmap = texture != null ? texture.getBitmap() : null;
            return bitmap != null && bitmap.getHeight() > 0 ? (float) bitmap.getWidth() / bitmap.getHeight() : 1f;
        }

        float getHeight() {
            // Height 0 or less falls back to 1.
            return height > 0 ? height : 1f;
        }

        @Override
        public boolean handleTouch(MotionEvent event, PickResult result) {
            // Touches are never handled, so picking passes through.
            return false;
        }

        @Override
        public boolean isTouchSupported() {
            return false;
        }

        /**
         * The picture stays in the texture; the renderer uploads it again.
         */
        @Override
        public void reset() {
        }
    }

    /**
     * A 3D model read from its file by the renderer.
     */
    static class ModelRenderable implements Renderable {

        /**
         * The model file's path, kept as given.
         */
        final String uri;

        ModelRenderable(String uri) {
            this.uri = uri;
        }

        @Override
        public boolean handleTouch(MotionEvent event, PickResult result) {
            return false;
        }

        @Override
        public boolean isTouchSupported() {
            return false;
        }

        @Override
        public void reset() {
        }
    }
}
