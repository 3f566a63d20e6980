package com.pelvalia.sdk;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.localytics.AnalyticsHelper;
import com.pelvalia.player.events.AugmentClickEvent;
import com.pelvalia.player.events.AugmentFocusEvent;
import com.pelvalia.player.events.AugmentShownEvent;
import com.pelvalia.player.events.AugmentTapEvent;
import com.pelvalia.player.events.FullscreenEvent;
import com.pelvalia.player.events.LayerChangedEvent;
import com.pelvalia.player.events.PoiClickEvent;
import com.pelvalia.player.events.QrRecognizedEvent;
import com.pelvalia.player.events.VideoPlaybackEvent;
import com.pelvalia.player.ui.ArFragment;
import com.pelvalia.player.vision.qrcode.QRCodeController;
import com.pelvalia.sdk.data.Poi;
import com.pelvalia.util.DataConverter;

/**
 * All events for this fragment come here.
 * SDK fragment listeners are called from here.
 */
public class SdkEventBridge {

    /**
     * Every handler calls fragment.listener without a null check; the fragment starts with a client
     * that does nothing, so it is null only if null is passed to setSdkClient.
     */
    private final LayarSDKFragment fragment;

    SdkEventBridge(LayarSDKFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns "DET" only for an ArFragment whose content is detached; any other current fragment,
     * including one that is not an ArFragment, reports "AR".
     */
    private String getModeName() {
        return (fragment.currentFragment instanceof ArFragment
                && ((ArFragment)fragment.currentFragment).isContentDetached()) ? "DET" : "AR";
    }

    public void onEvent(final AugmentClickEvent e) {
        fragment.listener.onAugmentClicked(DataConverter.toSdkLayer(e.getLayer()),
                DataConverter.toSdkPoi(e.getPoi()));

    }

    public void onEvent(final AugmentFocusEvent e) {
        fragment.listener.onAugmentFocused(DataConverter.toSdkLayer(e.getLayer()),
                DataConverter.toSdkPoi(e.getPoi()));
    }

    public void onEvent(final AugmentShownEvent e) {
        fragment.listener.onAugmentShown(DataConverter.toSdkLayer(e.getLayer()),
                DataConverter.toSdkPoi(e.getPoi()));
    }

    /**
     * The tap is logged for analytics and then reported as a click, using the fragment's current
     * layer rather than a layer from the event.
     */
    public void onEvent(final AugmentTapEvent e) {
        AnalyticsHelper.logAugmentClick(fragment.getCurrentLayer(),
                e.poi, fragment.analyticsLabelFor(e.poi), getModeName());
        // Player: also trigger a click event
        fragment.listener.onAugmentClicked(DataConverter.toSdkLayer(fragment.getCurrentLayer()),
                DataConverter.toSdkPoi(e.poi));
    }

    public void onEvent(final LayerChangedEvent e) {
        // Events without layer info are dropped and the listener is not told.
        if (e.getLayerInfo() != null) {
            final Layer20 layer = e.getLayerInfo().getLayer();
            // Only the first context name is passed on; an empty context list gives null.
            String context = layer.contexts.length > 0 ? layer.contexts[0].name : null;
            fragment.listener.onLayerLaunched(DataConverter.toSdkLayer(layer), context);
        }
    }

    public void onEvent(final PoiClickEvent e) {
        // Click event without a layer, carrying only the POI id
        final Poi poi = new Poi(e.getPoiId(), null, null, null, null, null);
        // The layer is null here, so onAugmentClicked must accept a null layer.
        fragment.listener.onAugmentClicked(null, poi);
    }

    public void onEvent(final QrRecognizedEvent e) {
        fragment.listener.onQRCodeRecognized(e.getContent());
    }

    public void onEvent(final FullscreenEvent e) {
        // Fullscreen events without a POI are not logged.
        if (e.poi != null) {
            AnalyticsHelper.logFullscreen(fragment.getCurrentLayer(), e.poi,
                    fragment.analyticsLabelFor(e.poi), e.detail, getModeName());
        }
    }

    public void onEvent(final VideoPlaybackEvent e) {
        final Layer20 layer = fragment.getCurrentLayer();
        // Without a POI, playback is logged as QR video, with an id generated from the URL.
        if (e.poi != null) {
            AnalyticsHelper.logVideoPlayback(layer, e.poi,
                    fragment.analyticsLabelFor(e.poi), e.detail, getModeName());
        } else {
            AnalyticsHelper.logQrVideoPlayback(QRCodeController.generateQRCodeId(e.url), e.url);
        }

        // Without a POI, report the video as a QR code POI
        Poi poi = DataConverter.toSdkPoi(e.poi);
        if (poi == null) {
            // This fallback POI has id "qr", content type "video/mp4" and the video URL as its
            // URI; the other fields are null.
            poi = new Poi("qr", "video/mp4", e.url, null, null, null);
        }
        fragment.listener.onVideoPlaybackStarted(DataConverter.toSdkLayer(layer), poi);
    }
}
