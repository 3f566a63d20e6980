/*
 * Binds a layer session's POIs and the tracker's targets to the AR scene graph, and turns touches
 * into selection, clicks and QR handling. onEvent builds the layer's node tree and registers this
 * fragment with the session; onPoisChanged then adds, rebuilds or removes POI nodes through
 * addPoiNodes and removePoiNodes. onTrackingUpdate stamps each tracked id in trackedTimes, creates
 * reference and QR nodes on first sighting, then poses, fades or drops them, and finishes delayed
 * POI removals. detachNodes moves the POIs of tracked images off the tracker, and resetDetachment
 * puts them back; both share detachResult and detachedNodes. onCreate, then onCreateView, must run
 * before onEvent, since they create the detectors, sceneGraph and renderableManager that later
 * calls use.
 */
package com.pelvalia.player.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.pelvalia.TrackingCallback;
import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.scenegraph.DetachmentResult;
import com.pelvalia.core.scenegraph.SceneGraph;
import com.pelvalia.core.scenegraph.SceneGraphUtils;
import com.pelvalia.data.AnchorGeolocation;
import com.pelvalia.data.AnchorPoi;
import com.pelvalia.data.AnchorReferenceImage;
import com.pelvalia.data.AnchorType;
import com.pelvalia.data.GeoPOI;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiLifecycle;
import com.pelvalia.data.ReferenceImage;
import com.pelvalia.data.config.ArConfig;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.localytics.AnalyticsHelper;
import com.pelvalia.localytics.AnalyticsSession;
import com.pelvalia.localytics.AnalyticsTracker;
import com.pelvalia.localytics.TrackingLogger;
import com.pelvalia.player.CameraSettings;
import com.pelvalia.player.MainHandlers;
import com.pelvalia.player.R;
import com.pelvalia.player.events.AugmentClickEvent;
import com.pelvalia.player.events.AugmentFocusEvent;
import com.pelvalia.player.events.LayerChangedEvent;
import com.pelvalia.player.events.PoiClickEvent;
import com.pelvalia.player.events.QrRecognizedEvent;
import com.pelvalia.player.geo.session.GeoSession;
import com.pelvalia.player.rendering.ImageTexture;
import com.pelvalia.player.rendering.ReadyListener;
import com.pelvalia.player.rendering.RenderableManager;
import com.pelvalia.player.rendering.Screenshot;
import com.pelvalia.player.rendering.ScreenshotListener;
import com.pelvalia.player.scenegraph.BackgroundNode;
import com.pelvalia.player.scenegraph.GeoAnchorNode;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.LayerNode;
import com.pelvalia.player.scenegraph.NamedNode;
import com.pelvalia.player.scenegraph.PoiNode;
import com.pelvalia.player.scenegraph.QrCodeNode;
import com.pelvalia.player.scenegraph.QrCodeNodes;
import com.pelvalia.player.scenegraph.RadarNode;
import com.pelvalia.player.vision.qrcode.QRCodeController;
import com.pelvalia.player.vision.reference.ReferenceImageSource;
import com.pelvalia.session.LayerDataListener;
import com.pelvalia.session.LayerListener;
import com.pelvalia.session.LayerSession;
import com.pelvalia.tracking.TrackingController;
import com.pelvalia.util.AppContextHolder;
import com.pelvalia.util.DeviceQuirks;
import com.pelvalia.util.DisplayHelper;
import com.pelvalia.util.sensor.ArStateProvider;
import com.pelvalia.util.location.SensorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment that renders the POIs and tracked reference images of a layer in the AR scene graph.
 */
public class ArFragment extends ArBaseFragment implements LayerListener, LayerDataListener, ReadyListener, ScreenshotListener, TrackingCallback, ArStateProvider {

    /**
     * Log tag, used only for the debug and error lines in onTrackingUpdate and resetDetachment.
     */
    private static final String TAG = ArFragment.class.getSimpleName();

    /**
     * Last POI passed to selectPoi, compared by reference to skip repeated selections; null when
     * nothing is selected.
     */
    private POI selectedPoi;
    /**
     * Session of the current layer, replaced only in onEvent and null while no layer is shown;
     * several methods cast it to ReferenceImageSource when reference images are involved.
     */
    private LayerSession layerSource;

    /**
     * Added as a StatusListener in onCreate, so it receives every image found, lost, added and
     * removed notification, and it is restarted with each new layer.
     */
    private AnalyticsSession analyticsSession;
    /**
     * Logs reference image targets, their loss and the detached or AR state.
     */
    private AnalyticsTracker analytics;
    /**
     * Logs pose data for QR code nodes and stops logging when their code is lost.
     */
    private TrackingLogger trackingLogger;

    /**
     * Taken from arView in onCreateView; every node add and remove in this class goes through it.
     */
    private SceneGraph sceneGraph;
    /**
     * Root node of the current layer, holding POI nodes by POI id, geo anchors and named reference
     * image nodes by key; null while no layer is set, and most methods assume it is set.
     */
    private LayerNode poiNodes;
    /**
     * Container for QR code nodes, existing only while setTrackingEnabled(true) is in effect.
     */
    private QrCodeNodes qrCodeNodes;
    /**
     * Only created when the layer node has a geo orientation node, so every radar call is guarded
     * for null.
     */
    private RadarNode radarNode;
    /**
     * Created with each layer; during tracking updates it stands in as the pose target for
     * reference ids whose own node is absent or lost.
     */
    private BackgroundNode backgroundNode;
    private RenderableManager renderableManager;
    private CameraSettings cameraSettings;
    /**
     * Most recent non-empty array of tracked ids, kept through frames with no targets so
     * detachTrackedImages and getReferenceImages still have keys after tracking stops or is
     * disabled.
     */
    private String[] lastKeys;

    /**
     * Holds StatusListener objects in a raw set, so adding the same listener twice keeps one entry
     * and notification order follows hash order.
     */
    private Set listeners = new HashSet();
    /**
     * Only its top edge is read, to push the radar down when it is created in onEvent.
     */
    private Rect visibleBounds = new Rect(0, 0, 0, 0);
    /**
     * Remembered so that a radar node created later in onEvent starts with the same enabled state.
     */
    private boolean uiEnabled = true;
   
    /**
     * Created only on pre-Honeycomb devices, transparent and gone, and added to the root view.
     */
    View backdropView;

    /**
     * Non-null only on pre-Honeycomb devices; registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver redrawReceiver;
    
    /**
     * POIs removed from the layer whose lifecycle had not finished yet; each tracking update
     * deletes the ones that have finished, and a layer change discards them.
     */
    private Set pendingPois = new HashSet();
    
    /**
     * Copy of the node references when content gets detached.
     */
    DetachmentResult detachResult;
    
    /**
     * Set of all detached nodes.  When detachment state gets reset, all these nodes
     * get put back into the scene graph.
     */
    private Set detachedNodes = new HashSet();
  
    /**
     * Table of all currently tracked targets and the time when they were last found.
     */
    private Map trackedTimes = new HashMap();   
    
    /**
     * The poi that was just touched.
     */
    private String touchedKey;
    
    /**
     * Key of the QR code node pressed by the current touch, used to match ACTION_UP against the
     * node pressed on ACTION_DOWN.
     */
    private String selectedKey;
    
    /**
     * Created in onCreate, paused and resumed with the fragment, and passed to each LayerNode and
     * RadarNode.
     */
    private DisplayHelper displayHelper;

    /**
     * Builds the ReferenceImage for a tracked key and stamps the tracker's target width and
     * height, elements 0 and 1 of targetSize, on it; returns null when the source has no image for
     * the key, and needs a tracking controller to exist.
     */
    private ReferenceImage loadReferenceImage(ReferenceImageSource source, String key) {
        // Record the target dimensions on the image.
        float[] dimensions = getTrackingController().targetSize(key);
        ReferenceImage image = source.getReferenceImage(key);
        if (image != null) {
            image.setSize(dimensions[0], dimensions[1]);
        }
        return image;
    }
    
    /**
     * Creates a PoiNode given a POI.
     */
    private void addPoiNodes(POI poi) {

        // Each POI gets its own node, then the anchor type decides where it hangs and whether it
        // is registered at once or left waiting for its parent or for tracking.
        PoiNode poiNode = new PoiNode(poi, renderableManager);
        poiNode.setLayer(layerSource.getLayer());
        
        // Determine how to parent the node.
        switch (poi.anchor.getType()) {
            case GEOLOCATION: {
                // A new anchor is seeded with the last known location if there is one; otherwise
                // it waits for the next onLocationChanged.
                Location location = SensorHelper.getLastLocation();
                AnchorGeolocation geoAnchor = (AnchorGeolocation) poi.anchor;
                GeoAnchorNode anchor = new GeoAnchorNode(geoAnchor);
                if (location != null) {
                    anchor.update(location.getLatitude(), location.getLongitude(), (float) location.getAltitude());
                }
                // The anchor is stored under the POI id so that removal and replacement can find
                // and destroy it, and it hangs under the layer's geo orientation node.
                poiNodes.putAnchor(poi.id, anchor);
                sceneGraph.add(poiNodes.getGeoOrientation(), anchor);

                // register with scene graph
                poiNodes.addPoi(poi.id, poiNode);
                sceneGraph.add(anchor, poiNode);

                // Geolocated POIs are registered at once, since their anchor does not depend on
                // any tracked image.
                poiNode.register();

                // add radar marker
                if (radarNode != null && !geoAnchor.isUserLocation()) {
                    // A user-location anchor gets no radar marker; any other one is marked on the
                    // radar under the POI id, at the anchor's latitude and longitude.
                    Location poiLocation = new Location("poi");
                    poiLocation.setLatitude(geoAnchor.getLatitude());
                    poiLocation.setLongitude(geoAnchor.getLongitude());
                    
                    radarNode.getRadarRenderable().putLocation(poi.id, poiLocation);
                }

                break;
            }
            case POI: {
                
                // The node is stored even when its parent POI is not there yet, so that adding the
                // parent later attaches it through the child loop below.
                AnchorPoi anchor = (AnchorPoi) poi.anchor;

                // register with scene graph
                poiNodes.addPoi(poi.id, poiNode);
                
                // Attach and register only when the parent POI node exists; otherwise the node
                // stays out of the scene graph.
                PoiNode parent = poiNodes.getPoi(anchor.getPoi());
                if (parent != null) {
                    sceneGraph.add(parent, poiNode);
                    poiNode.register();
                }
                break;
            }
            case REFERENCE_IMAGE: {
                AnchorReferenceImage ref = (AnchorReferenceImage) poi.anchor;
                // Keys are scoped by layer id, matching the keys that poiNodes and detachResult
                // use.
                String key = scopeKey(ref.getReferenceImage());

                // fetch the image reference
                NamedNode referenceNode = poiNodes.getNode(key);
                if (referenceNode == null) {
                    // The named reference node is created on first use with the image URL from the
                    // session, which must then be a ReferenceImageSource.
                    referenceNode = new NamedNode(key, ((ReferenceImageSource) layerSource).getImageUrl(key));
                    poiNodes.putNode(key, referenceNode);
                    sceneGraph.add(poiNodes, referenceNode);
                }
                // A reference node created hidden by a tracking update is shown once a POI hangs
                // from it.
                referenceNode.setHidden(false);
                
                // handle detached content
                boolean detachedContent = false;
                // While content is detached, a POI whose image has a detach target hangs from that
                // target and joins detachedNodes, so resetDetachment later moves it back under the
                // reference node.
                JNINode parent = referenceNode;
                if (detachResult != null) {
                    JNINode target = detachResult.getNode(key);
                    if (target != null) {
                        parent = target;
                        detachedContent = true;
                    }
                }

                // register with scene graph
                poiNodes.addPoi(poi.id, poiNode);
                sceneGraph.add(parent, poiNode);
                
                if (detachedContent) {
                    detachedNodes.add(poiNode);
                }

                // Reference image POIs are registered only when their image is currently tracked
                // or their content is detached; others are only attached and wait.
                if (detachedContent || trackedTimes.containsKey(key)) {
                    poiNode.register();
                }

                break;
            }
        }
        
        // update poi tree
        Set children = poiNodes.getPoisByPoiId(poi.id);
        if (children != null) {
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                PoiNode childNode = (PoiNode) iter.next();
                sceneGraph.add(poiNode, childNode);
                childNode.register();
            }
        }
    }
    
    /**
     * Unregisters a POI node and removes all children from the scene graph.  
     */
    private void removePoiNodes(POI poi) {
        
        // Children are only taken out of the scene graph, not destroyed or removed from poiNodes,
        // so they can be hung under the POI again if it is re-added.
        Set children = poiNodes.getPoisByPoiId(poi.id);
        if (children != null) {
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                PoiNode childNode = (PoiNode) iter.next();
                sceneGraph.remove(childNode);
            }
        }
        
        // The node leaves detachedNodes before it is destroyed, so resetDetachment never
        // reattaches a destroyed node.
        PoiNode poiNode = poiNodes.removePoi(poi.id);
        if (poiNode != null) {
            detachedNodes.remove(poiNode);
            sceneGraph.remove(poiNode);
            poiNode.destroy();
        }
        
        // clean up geo anchors
        if (poi.type == 3) {
            GeoAnchorNode anchor = poiNodes.removeAnchor(poi.id);
            if (anchor != null) {
                sceneGraph.remove(anchor);
                anchor.destroy();
            }
            
            // remove radar marker
            if (radarNode != null) {
                radarNode.getRadarRenderable().removeLocation(poi.id);
            }
        }
    }
    
    /**
     * Prefixes an image name with the layer id, for example layer id L7 and image cover give
     * L7_cover; with no layer the name is returned unchanged.
     */
    public String scopeKey(String refImg) {
        if (poiNodes != null) {
            return poiNodes.getLayerId() + "_" + refImg;
        }
        return refImg;
    }
    
    /**
     * Specifies the visible bounds to see where certain UI elements will end up. For example,
     * the radar button will snap to the upper right.
     */
    public void setVisibleBounds(Rect bounds) {
        // Copies the values into the existing Rect instead of keeping the caller's object.
        visibleBounds.set(bounds);
    }

    /**
     * Moves every geo anchor of the layer to the new device position and hands the position to the
     * radar; with no layer only the radar is updated. The location must not be null.
     */
    @Override
    public void onLocationChanged(Location location) {
        Iterator geoNodeIter = poiNodes != null ? poiNodes.getAnchors().iterator() : null;
        if (geoNodeIter != null) {
            while(geoNodeIter.hasNext()) {
                GeoAnchorNode geoNode = (GeoAnchorNode) geoNodeIter.next();
                geoNode.update(location.getLatitude(), location.getLongitude(), (float) location.getAltitude());
            }
        }
        
        if (radarNode != null) {
            radarNode.getRadarRenderable().setLocation(location);
        }
    }

    /**
     * Called when pick event happens on scene graph.
     */
    @Override
    public void onPick(PickResult result) {
        // A miss, or a pick on anything other than a POI, clears the selection; without a layer
        // there is none.
        if (layerSource == null) {
            return;
        }
        // The second argument of select is false on both branches, as in the other selection calls
        // of this fragment.
        if (result == null || !(result.node instanceof PoiNode)) {
            layerSource.getSelection().select(null, false);
        } else {
            PoiNode poiNode = (PoiNode) result.node;
            layerSource.getSelection().select(poiNode.getPoi(), false);
        }
    }

    /**
     * Called when the state of poi selection changes.
     */
    @Override
    public void selectPoi(POI poi, boolean force) {
        // Selection changes are detected by reference; the old node is unfocused before the new
        // one is focused, and a POI with no node is skipped but still becomes selectedPoi.
        if (poi != selectedPoi) {
            
            PoiNode poiNode;
            
            if (this.selectedPoi != null) {
                poiNode = poiNodes.getPoi(this.selectedPoi.id);
                if (poiNode != null) {
                    poiNode.unfocus();
                }
            }
            
            if (poi != null) {
                poiNode = poiNodes.getPoi(poi.id);
                if (poiNode != null) {
                    poiNode.focus();
                }
            }
            
            // Update radar highlighting.
            if (radarNode != null) {
                // Only a selected type 3 POI lights its radar marker; any other selection, or
                // none, turns radar highlighting off.
                if (poi != null && poi.type == 3) {
                    radarNode.getRadarRenderable().highlight(poi.id);
                    radarNode.getRadarRenderable().setHighlighted(true);
                } else {
                    radarNode.getRadarRenderable().setHighlighted(false);
                }
            }
            
            // The focus event carries the new selection, which is null when cleared, and needs
            // layerSource to be set.
            this.selectedPoi = poi;
            MainHandlers.getBus().post(new AugmentFocusEvent(this.layerSource.getLayer(), this.selectedPoi));
        }
    }

    /**
     * Layer updates need no handling here. No-op.
     */
    @Override
    public void onLayerUpdated(Layer20 layer, int anchorFlags) {
    }

    /**
     * Updates the scene graph for added, replaced and removed POIs.
     */
    @Override
    public void onPoisChanged(Layer20 layer, List added, List replaced, List removed) {
        // Lists are handled in the order added, replaced, removed, so a POI that is both added and
        // replaced in one call is created first and then updated.
        Iterator iter;
        PoiNode poiNode;
        
        iter = added.iterator();
        while (iter.hasNext()) {
            POI poi = (POI) iter.next();
            addPoiNodes(poi);
        }
        
        iter = replaced.iterator();
        while (iter.hasNext()) {
            POI poi = (POI) iter.next();
            
            // if poi does not exist, add it
            poiNode = poiNodes.getPoi(poi.id);
            // A replaced POI with no node yet is simply added.
            if (poiNode == null) {
                addPoiNodes(poi);
            } else if (!poiNode.updatePoi(poi, false)) {
                // the existing poi could not take the update
                Set children = poiNodes.getPoisByPoiId(poi.id);
                if (children != null) {
                    Iterator iter2 = children.iterator();
                    while (iter2.hasNext()) {
                        PoiNode childNode = (PoiNode) iter2.next();
                        sceneGraph.remove(childNode);
                    }
                }
                
                // remove the old POI and replace it with a new one
                poiNodes.removePoi(poi.id);
                // Teardown mirrors removePoiNodes, except that the children stay registered in
                // poiNodes and the radar marker is kept.
                detachedNodes.remove(poiNode);
                sceneGraph.remove(poiNode);
                poiNode.destroy();
                
                // clean up geo anchors
                if (poi.type == 3) {
                    GeoAnchorNode anchor = poiNodes.removeAnchor(poi.id);
                    if (anchor != null) {
                        sceneGraph.remove(anchor);
                        anchor.destroy();
                    }
                }
                
                addPoiNodes(poi);
            } else if (poi.anchor.getType() == AnchorType.GEOLOCATION) {
                // if POI is of type geolocation, update the tracking data
                GeoAnchorNode geoAnchor = poiNodes.getAnchor(poi.id);
                if (poiNode != null) {
                    // A geolocated POI that took the update only needs its anchor pointed at the
                    // new geolocation.
                    geoAnchor.setGeolocation((AnchorGeolocation) poi.anchor);
                }
            }
            
            if (poi.type == 3 && radarNode != null) {
                // Runs for every replaced type 3 POI, whatever path it took above, placing its
                // radar marker from the GeoPOI mapX and mapY fields rather than from its anchor.
                GeoPOI geoPoi = (GeoPOI) poi;
                Location poiLocation = new Location("poi");
                poiLocation.setLatitude(geoPoi.mapX);
                poiLocation.setLongitude(geoPoi.mapY);
                radarNode.getRadarRenderable().putLocation(poi.id, poiLocation);
            }
        }
        
        iter = removed.iterator();
        while (iter.hasNext()) {
            POI poi = (POI) iter.next();
            // Removal waits for the POI's lifecycle: a finished POI goes at once, an unfinished
            // one waits in pendingPois until a tracking update finds it finished.
            poi.lifecycle.setState(PoiLifecycle.STATE_REMOVED);
            if (poi.lifecycle.isFinished()) {
                removePoiNodes(poi);
            } else {
                pendingPois.add(poi);
            }
        }

        // make sure the background has the correct renderable after pois get added
        backgroundNode.setRenderable(renderableManager.getOverlayRenderable());
        
        // start tracking all currently tracked reference images
        if (layerSource != null && layerSource instanceof ReferenceImageSource) {
            // Tracking is restarted for every id already in trackedTimes, so images seen before
            // their POIs arrived stay actively tracked.
            ReferenceImageSource refSource = (ReferenceImageSource) layerSource;
            Iterator trackedIter = trackedTimes.keySet().iterator();
            while (trackedIter.hasNext()) {
                String key = (String) trackedIter.next();
                refSource.startTracking(key);
            }
        }

        // Listeners hear of the change only after the scene graph holds the new nodes.
        notifyListenersUpdated();
    }

    /**
     * Duplicate listeners are ignored by the set.
     */
    public void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    public void setCameraSettings(CameraSettings settings) {
        // Kept for QRCodeController.handleCode when a QR node is tapped.
        cameraSettings = settings;
    }

    /**
     * Shows tracking results.
     */
    @Override
    public void onTrackingUpdate(TrackingController trackingController, String[] idsOfTrackedTargets) {
        // One timestamp per frame serves both for stamping sightings and for measuring age, so all
        // ages within a frame are consistent.
        long currTime = System.currentTimeMillis();
        
        // remember the ids tracked in this frame, if there are any
        if (idsOfTrackedTargets.length > 0) {
            // An empty frame leaves lastKeys as it was.
            this.lastKeys = idsOfTrackedTargets;
        }

        if (backgroundNode != null) {
            backgroundNode.setEnabled(false);
        }

        for (int i = 0; i < idsOfTrackedTargets.length; i++) {
            String id = idsOfTrackedTargets[i];

            // add to tracked time list
            if (!trackedTimes.containsKey(id)) {
                // A first sighting notifies listeners once: QR codes report their data, reference
                // images are added, actively tracked and get a named node if they have none.
                trackedTimes.put(id, currTime);

                if (trackingController.isQrCode(id)) {
                    
                    // notify QR code is found
                    notifyImageFound(id, trackingController.qrCodeData(id));
                    
                } else {
                    
                    // notify reference image is found
                    notifyImageAdded(id);

                    // start to actively track the image
                    if (layerSource instanceof ReferenceImageSource) {
                        ((ReferenceImageSource) layerSource).startTracking(id);
                    }

                    // create and register the reference image node
                    if (poiNodes != null && poiNodes.getNode(id) == null) {
                        // The new node is hidden unless its image already has POIs or the session
                        // has loaded it; addPoiNodes unhides it once a POI hangs from it.
                        NamedNode refImageNode = new NamedNode(id, ((ReferenceImageSource) layerSource).getImageUrl(id));
                        boolean isLoaded = ((ReferenceImageSource) layerSource).isLoaded(id);

                        // only show image nodes that can be detached or show their POI's
                        boolean show = false;
                        Set imagePois = poiNodes.getReferenceImagePois(id);
                        if (imagePois != null && imagePois.size() > 0) {
                            show = true;
                        }
                        refImageNode.setHidden(!(show || isLoaded));

                        sceneGraph.add(poiNodes, refImageNode);
                        poiNodes.putNode(id, refImageNode);
                    }
                }
            }
            
            // update the timestamp, even if we're starting tracking on this frame
            trackedTimes.put(id, currTime);
        }

        // update data on tracked id's
        Iterator iter = trackedTimes.keySet().iterator();
        
        // Every id in trackedTimes is visited, including ones not reported this frame, so stale
        // ids can fade out and be dropped.
        while (iter.hasNext()) {
            String id = (String) iter.next();
            NamedNode refImageNode = null;
            
            if (qrCodeNodes != null && trackingController.isQrCode(id)) {
                
                // find the qr code node
                refImageNode = qrCodeNodes.getNode(id);
                if (refImageNode == null) {
                    // A QR node is created only once the tracker has data for the code;
                    // registering, logging the scan and posting QrRecognizedEvent happen once per
                    // node, as later frames find it in qrCodeNodes.
                    String data = trackingController.qrCodeData(id);
                    if (data != null) {
                        QrCodeNode qrNode = new QrCodeNode(id, trackingController.qrCodeData(id));
                        refImageNode = qrNode;
                        renderableManager.register(qrNode);
                        sceneGraph.add(qrCodeNodes, refImageNode);
                        qrCodeNodes.addNode(qrNode);
                        
                        // log the newly scanned code
                        AnalyticsHelper.logQrScanned(id, data);
                        
                        // notify scanner process
                        MainHandlers.getBus().post(new QrRecognizedEvent(data));
                    }
                }
                
                // update the tracking logger
                this.trackingLogger.logTracking(id, (QrCodeNode) refImageNode);
                
            } else if (poiNodes != null) {
                
                // find the reference image node
                refImageNode = poiNodes.getNode(id);
                if (refImageNode == null || refImageNode.isLost()) {
                    // A reference id with no live node falls back to the background node, so the
                    // pose and fade below still apply to something.
                    refImageNode = backgroundNode;
                }
                
                // update the analytics logger
                this.analytics.logTarget(id, poiNodes.getReferenceImagePois(id));
                
            }

            // get the matrix, or forget the id if there is none
            float[] matrix = trackingController.modelViewMatrix(id);

            if (matrix == null) {
                
                // Removing through the keySet iterator also removes the entry from trackedTimes,
                // which is the only way to change the map while walking it.
                iter.remove();

                // Losses are reported like first sightings: QR codes to listeners with their data
                // plus the tracking logger, reference images to listeners plus analytics.
                if (trackingController.isQrCode(id)) {
                    notifyImageLost(id, trackingController.qrCodeData(id));
                    this.trackingLogger.stopLogging(id);
                } else {
                    notifyImageRemoved(id);
                    this.analytics.logTargetLost(id);
                }
                
            } else {

                // get the elapsed time
                long elapsedTime = currTime - (Long) trackedTimes.get(id);

                // if time exceeds standard, hide the node
                if (elapsedTime > 800) {
                    
                    // An id unseen for more than 800 ms is dropped and its node disabled; the same
                    // id seen again later counts as a new sighting.
                    iter.remove();

                    Log.d(TAG, "refImageNode = " + refImageNode);
                    Log.d(TAG, "elapsed = " + elapsedTime);

                    if (refImageNode != null) {
                        refImageNode.setEnabled(false);
                    }
                    
                    if (trackingController.isQrCode(id)) {
                        notifyImageLost(id, trackingController.qrCodeData(id));
                        this.trackingLogger.stopLogging(id);
                    } else {
                        notifyImageRemoved(id);
                        this.analytics.logTargetLost(id);
                    }
                    
                } else {
                
                    // show the node
                    float alpha = elapsedTime > 400 ? 1.0f - (elapsedTime - 400f) / 400f : 1f;
                    if (refImageNode != null) {
                        refImageNode.setEnabled(true);
                        // Size, pose and alpha are applied on every frame in the window, so a node
                        // keeps following the target until it is dropped.
                        refImageNode.setSize(trackingController.targetSize(id));
                        refImageNode.setPose(matrix);
                        refImageNode.setAlpha(alpha);
                    }
                }
            }
        }
        
        // Deferred removals from onPoisChanged finish here once the POI's lifecycle reports
        // finished.
        iter = pendingPois.iterator();
        while (iter.hasNext()) {
            POI poi = (POI) iter.next();
            if (poi.lifecycle.isFinished()) {
                removePoiNodes(poi);
                iter.remove();
            }
        }
    }

    /**
     * Notifies subscribed listeners of the event.
     */
    public void notifyImageFound(String key, String data) {
        // Listeners run in hash order on the calling thread.
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((StatusListener) iter.next()).onImageFound(key, data);
        }
    }

    /**
     * Sets the active state of the AR view.
     */
    public void setCameraActive(boolean active) {
        // Does nothing when the base fragment has no AR view.
        if (arView != null) {
            arView.setActive(active);
        }
    }

// =========================== GESTURE HANDLING

    GestureMode touchMode = null;

    /**
     * Handle finger touches.
     */
    @Override
    protected boolean onTouch(MotionEvent event, PickResult result) {
        // A touch over empty space clears POI and QR highlighting and ends a renderable gesture,
        // but leaves any other gesture mode alone.
        if (result == null) {
            this.highlightKey(null);
            this.setSelectedKey(null);
            if (this.touchMode == GestureMode.POI) {
                this.touchMode = null;
            }
        } else if (result.node instanceof JNINode) {
            Renderable renderable = ((JNINode) result.node).getRenderable();
            if (renderable.isTouchSupported()) {
                // A renderable gesture starts only on ACTION_DOWN and only when no other gesture
                // owns the touches; later events reach the renderable while the mode stays POI and
                // the pick hits a touch-capable renderable.
                if (this.touchMode == null && ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)) {
                    this.touchMode = GestureMode.POI;
                }
                
                if (this.touchMode == GestureMode.POI) {
                    renderable.handleTouch(event, result);
                }
            }
        }
        
        // While any gesture owns the touches (a renderable's, or a scale, shove, move or rotate of
        // detached content), POI and QR highlighting is cleared and the event is consumed.
        boolean gestureActive = (this.touchMode != null);
        // The renderable's gesture ends when the finger is lifted.
        if (this.touchMode == GestureMode.POI && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            this.touchMode = null;
        }
        
        // The detectors see events only while content is detached, so outside that state touches
        // never move detached content.
        if (this.isContentDetached()) {
            this.scaleDetector.onTouchEvent(event);
            this.dragDetector.a(event);
            this.moveDetector.a(event);
            this.rotateDetector.a(event);
        }
        
        if (gestureActive || result == null) {
            this.highlightKey(null);
            this.setSelectedKey(null);
            return true;
        } else if (result.node instanceof PoiNode) {
            PoiNode poiNode = (PoiNode) result.node;
    
            // POIs click on release only when the release lands on the POI highlighted at press;
            // any other action is consumed without effect.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    this.highlightKey(poiNode.getPoi().id);
                    return true;
    
                case MotionEvent.ACTION_UP:
                    if (this.touchedKey == poiNode.getPoi().id) {
                        poiNode.click();
                        MainHandlers.getBus().post(new AugmentClickEvent(this.layerSource.getLayer(), poiNode.getPoi()));
                        // A click focuses the node, posts AugmentClickEvent and then lets the
                        // session handle it, which needs layerSource to be set.
                        this.layerSource.handlePoiClick(poiNode.getPoi());
                    }
                    this.highlightKey(null);
                    return true;

                default:
                    return true;
            }
        } else if (result.node instanceof QrCodeNode) {
            QrCodeNode qrNode = (QrCodeNode) result.node;
    
            // QR codes follow the same press and release rule, using selectedKey in place of
            // touchedKey.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    this.setSelectedKey(qrNode.getKey());
                    return true;
    
                case MotionEvent.ACTION_UP:
                    // handle the touch and take the scanned clicked code
                    if (this.selectedKey == qrNode.getKey()) { 
                        // Logging the tap and posting PoiClickEvent happen only when handleCode
                        // reports that it handled the code.
                        if (QRCodeController.handleCode(this.getActivity(), cameraSettings, qrNode.getCode())) {
                            AnalyticsHelper.logQrTapped(qrNode.getKey(), qrNode.getCode());
                            MainHandlers.getBus().post(new PoiClickEvent(qrNode.getCode()));
                        }
                    }
                    this.setSelectedKey(null);
                    return true;

                default:
                    return true;
            }
        }
        
        // Picks on other node types clear both highlights; every path through this method consumes
        // the event by returning true.
        this.highlightKey(null);
        this.setSelectedKey(null);
        
        return true;
    }

    /**
     * Notification of a change in scale.
     */
    private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleListener(this);

    /**
     * Notification of a drag event.
     */
    private com.a.a.a.a.e dragListener = new DragListener(this);

    private com.a.a.a.a.c rotateListener = new RotateListener(this);

    private com.a.a.a.a.g moveListener = new MoveListener(this);

    /**
     * Built in onCreate from the listener fields above, which field initializers set before
     * onCreate runs.
     */
    private ScaleGestureDetector scaleDetector;
    private com.a.a.a.a.d dragDetector;
    private com.a.a.a.a.b rotateDetector;
    private com.a.a.a.a.f moveDetector;

// ================== NODE MANIPULATION FUNCTIONS

    /**
     * Reparents the visible nodes to the detach root for driving.
     */
    public boolean detachNodes(List nodes) {
        // add poi nodes to detached set
        Iterator iter = nodes.iterator();
        // The POIs of every node to detach join detachedNodes first, so resetDetachment can put
        // them back under their reference nodes.
        while (iter.hasNext()) {
            NamedNode node = (NamedNode) iter.next();
            Set poiSet = poiNodes.getReferenceImagePois(node.getKey());
            if (poiSet != null) {
                this.detachedNodes.addAll(poiSet);            
            }
        }
        
        // do not attempt to detach content if user is not tracking any images
        if (nodes.size() > 0) {
            
            // do the detachment
            detachResult = SceneGraphUtils.detach(this.arView, 500000, (NamedNode[]) nodes.toArray(new NamedNode[nodes.size()]));
            analytics.logState("DET"); // log as detached
            
            // bind detached plane nodes and acquire image sizes
            JNINode[] imageNodes = detachResult.imageNodes();
            JNINode[] backdropNodes = detachResult.backdropNodes();
            for (int i = 0; i < imageNodes.length; i++) {
                
                String key = ((NamedNode) nodes.get(i)).getKey();
                String url = ((ReferenceImageSource) layerSource).getImageUrl(key);
                
                // A key with no image URL gets no bound image and no backdrop; otherwise the image
                // and the backdrop are sized from the tracker's target width and height.
                if (url != null) {
                    float[] dim = this.getTrackingController().targetSize(key);
                    renderableManager.bindNode(imageNodes[i], url, dim[0], dim[1]);
                    
                    if (backdropNodes[i] != null) {
                        // The backdrop bitmap is decoded from resources for each detached image.
                        Bitmap backdrop = BitmapFactory.decodeResource(getResources(), R.drawable.layar_detach_backdrop);
                        backdropNodes[i].setRenderable(RenderableManager.createRenderable(new ImageTexture(backdrop), this.arView.getShaderManager(), dim[0], dim[1]));
                    }
                }
                
            }
            
            // zoom out
            this.arView.zoomTo(0.5f, 500, 0);
            
            // disable tracking
            this.getTrackingController().enableTracking(false);
            
            return true;
        }
        
        // An empty list detaches nothing and returns false, leaving tracking and zoom as they
        // were.
        return false;
    }
    
    /**
     * Marks the key represented by the POI as selected.
     */
    public void highlightKey(String key) {
        // Keys are compared by reference; the previous POI goes back to full brightness and the
        // new one is dimmed to half only if it has image keys.
        if (this.touchedKey != key) {
            PoiNode poiNode;
            
            if (this.touchedKey != null) {
                poiNode = this.poiNodes.getPoi(this.touchedKey);
                if (poiNode != null) {
                    poiNode.setBrightness(1);
                }
            }
            
            if (key != null) {
                poiNode = this.poiNodes.getPoi(key);
                if (poiNode != null && (poiNode.getPoi().imageKeys != null && poiNode.getPoi().imageKeys.length > 0)) {
                    poiNode.setBrightness(0.5f);
                }
            }
            
            // The key is stored even when the node was not dimmed, so press and release matching
            // in onTouch still works for such POIs.
            this.touchedKey = key;
        }
    }

    /**
     * Notifies subscribed listeners of the event.
     */
    public void notifyImageLost(String key, String data) {
        // Listeners run in hash order on the calling thread.
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((StatusListener) iter.next()).onImageLost(key, data);
        }
    }

// ================= TRACKING FUNCTIONS

    public void setTrackingEnabled(boolean state) {
        
        // The QR container is created before QR tracking is switched on, and destroyed only after
        // it is switched off; enabling twice reuses the existing container.
        if (state && qrCodeNodes == null) {
            qrCodeNodes = new QrCodeNodes();
            sceneGraph.add(this.arView.getRoot(), qrCodeNodes);
        }
        
        // With no tracking controller only the container is created or destroyed.
        TrackingController ctrl = getTrackingController();
        if (ctrl != null) {
            ctrl.setQrTracking(state);
        }
        
        if (!state && qrCodeNodes != null) {
            sceneGraph.remove(qrCodeNodes);
            qrCodeNodes.destroy();
            qrCodeNodes = null;
        }
    }
    
// ================ TOUCH HELPER FUNCTIONS

    /**
     * Marks the key represented by the QR code as selected.
     */
    public void setSelectedKey(String key) {
        // Mirrors highlightKey for QR nodes; a non-null key, or a change away from one, needs
        // qrCodeNodes to exist, which QR tracking ensures.
        if (this.selectedKey != key) {
            QrCodeNode qrNode;
            
            if (this.selectedKey != null) {
                qrNode = this.qrCodeNodes.getNode(this.selectedKey);
                if (qrNode != null) {
                    qrNode.setBrightness(1.0f);
                }
            }
            
            if (key != null) {
                qrNode = this.qrCodeNodes.getNode(key);
                if (qrNode != null) {
                    qrNode.setBrightness(0.5f);
                }
            }
            
            this.selectedKey = key;
        }
    }
    
// ============== UI FUNCTIONS

    /**
     * Changes the visibility of the location button.
     */
    public void setLocationButtonHidden(boolean value) {
        // Only the radar responds; with no radar the call does nothing.
        if (radarNode != null) {
            radarNode.setEnabled(!value);
        }
    }

    @Override
    public void createScreenshot(Screenshot screenshot) {
        // Passes the request straight to the AR view.
        this.arView.takeScreenshot(screenshot);
    }

// ================ OPENGL RENDER MANAGEMENT FUNCTIONS

    /**
     * Deletes all renderables on all nodes and the scene graph.
     */
    public void releaseRenderables() {
       
        // Renderables are dropped everywhere but every node stays in the scene graph, so drawing
        // can resume after onPause without rebuilding the layer.
        renderableManager.release();
        
        if (poiNodes != null) {
            Iterator iter = poiNodes.getPois().iterator();
            while (iter.hasNext()) {
                PoiNode node = (PoiNode) iter.next();
                node.resetRenderables();
            }
        }

        if (qrCodeNodes != null) {
            Iterator iter = qrCodeNodes.getNodes().iterator();
            while (iter.hasNext()) {
                QrCodeNode node = (QrCodeNode) iter.next();
                node.resetRenderables();
            }
        }
        
        // Detached image and backdrop nodes are reset too, since their renderables were made for
        // detachment and not through the POI nodes.
        if (detachResult != null) {
            JNINode[] imageNodes = detachResult.imageNodes();
            for (int i = 0; i < imageNodes.length; i++) {
                if (imageNodes[i] != null) {
                    Renderable renderable = imageNodes[i].getRenderable();
                    if (renderable != null) {
                        renderable.reset();
                    }
                }
            }

            JNINode[] backdropNodes = detachResult.backdropNodes();
            for (int i = 0; i < backdropNodes.length; i++) {
                if (backdropNodes[i] != null) {
                    Renderable renderable = backdropNodes[i].getRenderable();
                    if (renderable != null) {
                        renderable.reset();
                    }
                }
            }
        }
    }

    /**
     * Listeners run in hash order on the calling thread.
     */
    public void notifyImageAdded(String key) {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((StatusListener) iter.next()).onImageAdded(key);
        }
    }

    public void setUiEnabled(boolean enabled) {
        // The flag is stored so a radar created by a later layer change starts in the same state.
        this.uiEnabled = enabled;
        if (radarNode != null) {
            radarNode.setEnabled(enabled);
        }
    }

    /**
     * Listeners run in hash order on the calling thread.
     */
    public void notifyImageRemoved(String key) {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((StatusListener) iter.next()).onImageRemoved(key);
        }
    }

// =============== STATE HANDLING FUNCTIONS

    @Override
    public boolean isReady() {
        // Ready only when a layer exists and its selection is not empty.
        return layerSource != null && !layerSource.getSelection().isEmpty();
    }

    /**
     * Informs listeners that the POIs have been updated.
     */
    public void notifyListenersUpdated() {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((StatusListener) iter.next()).onListenersUpdated();
        }
    }

    /**
     * True when the key has at least one reference image POI in the current layer; false with no
     * layer.
     */
    public boolean hasNodes(String key) {
        if (poiNodes != null) {
            Set imagePois = poiNodes.getReferenceImagePois(key);
            if (imagePois != null && imagePois.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the POI that is selected in the layer.
     */
    public POI getSelectedPoi() {
        return selectedPoi;
    }

// ================ LIFECYCLE FUNCTIONS

    @Override
    public void onCreate(Bundle state) {
        // Creates the helpers that later lifecycle steps use; the analytics session is added as a
        // listener so it hears of every image found, lost, added or removed.
        super.onCreate(state);
        displayHelper = DisplayHelper.create(getActivity().getBaseContext());
        analyticsSession = new AnalyticsSession();
        this.addListener(analyticsSession);
        trackingLogger = new TrackingLogger();
        analytics = new AnalyticsTracker();
        
        // The redraw receiver exists only on pre-Honeycomb devices, matching the backdrop view
        // created in onCreateView.
        if (DeviceQuirks.isPreHoneycomb) {
            redrawReceiver = new FlashReceiver(this);
        }
        
        // create gesture detectors
        scaleDetector = new ScaleGestureDetector(getActivity(), scaleListener);
        dragDetector = new com.a.a.a.a.d(getActivity(), dragListener);
        rotateDetector = new com.a.a.a.a.b(getActivity(), rotateListener);
        moveDetector = new com.a.a.a.a.f(getActivity(), moveListener);
    }

    /**
     * Called to do initial creation of the fragment's UI.
     */
    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        // The base fragment sets up arView here, which the scene graph, renderable manager and
        // listeners below need.
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, parent, state);

        if (DeviceQuirks.isPreHoneycomb) {
            backdropView = new View(getActivity());
            backdropView.setBackgroundResource(android.R.color.transparent);
            backdropView.setVisibility(View.GONE);
            root.addView(backdropView);
        }

        sceneGraph = this.arView.getSceneGraph();

        ArConfig config = AppContextHolder.getInstance().getArConfig();
        
        // create render manager
        renderableManager = new RenderableManager(getActivity(), config, this.arView.getShaderManager());
        
        arView.addScreenshotListener(this);
        arView.addReadyListener(this);
        // The default clip range, also used whenever the layer is not a GeoSession.
        arView.setClipRange(0.04f, 20f);
       
        return root;
    }

    /**
     * Called when a layer change occurs and sets or destroys the layer scene graph.
     */
    public void onEvent(LayerChangedEvent event) {
        // Sessions are compared by reference, so a repeated event for the current session changes
        // nothing.
        if (layerSource != event.getSession()) {
            
            // clear targets
            this.getTrackingController().clearTargets();
            
            // finishes the detachment
            if (isContentDetached()) {
                // Detachment is undone before the old nodes are destroyed, because resetDetachment
                // looks up the old layer's reference nodes and re-enables tracking.
                resetDetachment();
            }
            
            // Teardown destroys the layer node, radar and background, clears the renderable
            // manager and unregisters this fragment from the session, its selection and its
            // messages.
            if (layerSource != null) { // layer is being destroyed

                // remove and destroy the layer's nodes
                sceneGraph.remove(poiNodes);
                poiNodes.destroy();
                poiNodes = null;
                // POIs still fading out went with the layer's nodes.
                pendingPois.clear();

                if (radarNode != null) {
                    sceneGraph.remove(radarNode);
                    radarNode.destroy();
                    radarNode = null;
                }

                if (backgroundNode != null) {
                    backgroundNode.destroy();
                    backgroundNode = null;
                }

                renderableManager.clear();
                renderableManager.setLayer(null);

                // remove all layer listeners and selection listener
                layerSource.removeListener(this);
                layerSource.getSelection().removeListener(this);
                layerSource.getMessages().removeListener(this);
            }
            
            // The new session may be null, which leaves the fragment with no layer.
            layerSource = event.getSession();
            
            if (layerSource != null) {
                // hand the layer to the renderable manager
                renderableManager.setLayer(layerSource.getLayer());
                
                // notify the analytics session we have a layer
                analyticsSession.startSession(layerSource.getLayer());
                
                // create the layer node graph
                poiNodes = new LayerNode(layerSource.getLayer().getId(), displayHelper);
                sceneGraph.add(arView.getRoot(), poiNodes);
                
                if (poiNodes.getGeoOrientation() != null) {
                    sceneGraph.add(poiNodes, poiNodes.getGeoOrientation());
    
                    // Radar values scale with density; for example density 2 and a width of 1080
                    // pass 956, 112 plus the top inset, 112, 112 and 12.
                    float scale = getResources().getDisplayMetrics().density;
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    
                    radarNode = new RadarNode(getActivity(), displayHelper, this.arView.getShaderManager(), 
                            screenWidth - 62 * scale, 56 * scale + visibleBounds.top, 56 * scale, 56 * scale, 6 * scale);
                    radarNode.onLocationUpdate(SensorHelper.getLastLocation());
                    radarNode.setEnabled(uiEnabled);
                    sceneGraph.add(arView.getOverlayRoot(), radarNode);
                }
    
                // The background starts with the backdrop renderable; onPoisChanged switches it to
                // the overlay renderable.
                backgroundNode = new BackgroundNode();
                backgroundNode.setRenderable(renderableManager.getBackdropRenderable());
                sceneGraph.add(poiNodes, backgroundNode);
    
                // register the layer listeners
                layerSource.addListener(this);
                layerSource.getSelection().addListener(this);
                layerSource.getMessages().addListener(this);
                
                // notify the analytics tracker
                analytics.setLayer(layerSource.getLayer());
                
                // set the clip range
                if (layerSource instanceof GeoSession) {
                    arView.setClipRange(1f, 20000f);
                } else {
                    arView.setClipRange(0.04f, 20f);
                }
            } else {
                // With no layer the analytics session restarts without one and the clip range
                // returns to the default.
                analyticsSession.startSession(null);
                arView.setClipRange(0.04f, 20f);
            }
        }
    }

    /**
     * Unregisters from the event bus and releases the renderables.
     */
    @Override
    public void onPause() {
        // Unregistering from the bus comes first, so no layer event arrives while renderables are
        // being released.
        MainHandlers.getBus().unregister(this);
        super.onPause();
        displayHelper.pause();
        releaseRenderables();
    }

    /**
     * Registers with the event bus.
     */
    @Override
    public void onResume() {
        // Events that arrive again after resume for the current session are ignored by onEvent, so
        // the scene is not rebuilt.
        super.onResume();
        MainHandlers.getBus().registerSticky(this);
        displayHelper.resume();
    }

    /**
     * Registers the redraw receiver.
     */
    @Override
    public void onStart() {
        // Registers the redraw receiver only when onCreate created one.
        super.onStart();
        if (redrawReceiver != null) {
            getActivity().registerReceiver(redrawReceiver, new IntentFilter("com.pelvalia.redraw_ui"));
        }
    }

    /**
     * Unregisters the redraw receiver if it is active.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Unregisters only the receiver that onStart registered, so both happen under the same
        // condition.
        if (redrawReceiver != null) {
            getActivity().unregisterReceiver(redrawReceiver);
        }
    }

    /**
     * Puts all detached content back under its reference image nodes and enables tracking again.
     */
    public void resetDetachment() {
        // Every detached node is moved back under its reference node, looked up by the scoped key
        // of its reference image anchor; a node whose reference node is absent is logged and left
        // without a parent.
        Iterator iter = detachedNodes.iterator();
        while (iter.hasNext()) {
            PoiNode node = (PoiNode) iter.next();
            node.removeFromParent();
            String id = scopeKey(((AnchorReferenceImage)node.getPoi().anchor).getReferenceImage());
            NamedNode refNode = poiNodes.getNode(id);
            if (refNode != null) {
                sceneGraph.add(refNode, node);
            } else {
                Log.e(TAG, "Reference image node = null for key: " + id);
            }
        }
        
        // Zoom returns to 1 after detachNodes zoomed out to 0.5.
        arView.zoomTo(1f, 200, 0);
        
        // All detachment state is cleared before tracking restarts, so the next tracking update
        // sees a normal AR scene.
        SceneGraphUtils.clearDetachNode(arView);
        this.detachedNodes.clear();
        this.detachResult = null;
        this.analytics.logState("AR"); // log as AR
        
        // remove any remaining tracked images
        this.trackedTimes.clear();
        
        // enable tracking
        this.getTrackingController().enableTracking(true);
    }

    /**
     * Detaches any images that are currently being tracked.
     */
    public boolean detachTrackedImages() {
        // Prefers the ids tracked now and falls back to lastKeys when none are; keys without a
        // named node are skipped, and poiNodes must exist.
        List refImageNodes = new ArrayList();
        if (trackedTimes.size() > 0) {
            Iterator iter = trackedTimes.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                NamedNode refImageNode = poiNodes.getNode(key);
                if (refImageNode != null) {
                    refImageNodes.add(refImageNode);
                }
            }            
        } else if (lastKeys != null && lastKeys.length > 0) {
            for (int i = 0; i < lastKeys.length; i++) {
                NamedNode refImageNode = poiNodes.getNode(lastKeys[i]);
                if (refImageNode != null) {
                    refImageNodes.add(refImageNode);
                }
            }
        }
        // Returns false when no node was found, leaving tracking on.
        return detachNodes(refImageNodes);
    }

    /**
     * Returns a list of all ReferenceImages that are being tracked.
     */
    public List getReferenceImages() {
        // While detached the images come from lastKeys, since tracking is off and trackedTimes is
        // not refilled; otherwise they come from the ids tracked now. A session that is not a
        // ReferenceImageSource yields an empty list.
        List images = new ArrayList();
        if (layerSource instanceof ReferenceImageSource) {
            ReferenceImageSource source = (ReferenceImageSource) layerSource;
            if (detachResult != null) {
                for (int i = 0; i < lastKeys.length; i++) {
                    ReferenceImage image = loadReferenceImage(source, lastKeys[i]);
                    if (image != null) {
                        images.add(image);
                    }
                }
            } else {
                Iterator iter = trackedTimes.keySet().iterator();
                while (iter.hasNext()) {
                    ReferenceImage image = loadReferenceImage(source, (String)iter.next());
                    if (image != null) {
                        images.add(image);
                    }
                }
            }
        }
        return images;
    }

    /**
     * Detaches a single named node; on success lastKeys becomes just that key, so
     * getReferenceImages reports it while detached. Returns false with no layer or no node for the
     * key.
     */
    public boolean trackImage(String image) {
        if (poiNodes != null) {
            NamedNode imageNode = poiNodes.getNode(image);
            if (imageNode != null) {
                if (detachNodes(Collections.singletonList(imageNode))) {
                    lastKeys = new String[1];
                    lastKeys[0] = image;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Detached content always counts as tracked; otherwise a tracked key counts only if it has
     * reference image POIs.
     */
    public boolean hasTrackedImages() {
        if (detachResult == null) {
            Iterator iter = trackedTimes.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                if (hasNodes(key)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isContentDetached() {
        // Detached exactly while detachResult is set, from detachNodes until resetDetachment.
        return this.detachResult != null;
    }
    
    public boolean isDetachedReady() {
        // Not ready when nothing is detached; otherwise ready once the fit driver of the
        // detachment has completed.
        if (this.detachResult == null) {
            return false;
        }
        return this.detachResult.getFitDriver().isComplete();
    }

    public boolean hasTrackedKeys() {
        // Counts every id tracked now, QR codes included.
        return this.trackedTimes.size() > 0;
    }
    
}
