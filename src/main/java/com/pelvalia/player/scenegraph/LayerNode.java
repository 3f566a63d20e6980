/*
 * Keeps one layer's content by id: named nodes, geo anchor nodes and POI nodes. It also keeps two
 * indexes that group POI nodes by the reference image they are anchored to and by the POI id they
 * are anchored to. addPoi and removePoi keep the pois map and both indexes in step. The layer id
 * prefixes reference image keys through layerKey. A GeoOrientationNode exists only when a
 * SensorTracker was given.
 */
package com.pelvalia.player.scenegraph;

import com.pelvalia.data.AnchorPoi;
import com.pelvalia.data.AnchorReferenceImage;
import com.pelvalia.data.AnchorType;
import com.pelvalia.data.POI;
import com.pelvalia.util.SensorTracker;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LayerNode extends JNINode {
	private static final String TAG = LayerNode.class.getSimpleName();
	
    private GeoOrientationNode geoOrientation;

	private String layerId;
	
    /**
     * These are raw maps. The casts in the getters fix their value types: NamedNode,
     * GeoAnchorNode, PoiNode, and Sets of PoiNode for the two indexes.
     */
    private Map nodes;
    private Map anchors;
    private Map pois;
    private Map referenceImagePois;
    private Map poisByPoiId;
	
    public LayerNode(String layerId, SensorTracker sensor) {
        this.layerId = layerId;

        // Without a sensor, getGeoOrientation returns null.
        if (sensor != null) {
        	geoOrientation = new GeoOrientationNode(sensor);
        }
        
        nodes = new HashMap();
        anchors = new HashMap();
        pois = new HashMap();
        referenceImagePois = new HashMap();
        poisByPoiId = new HashMap();

        setLabel("layer:" + layerId);
    }
    
    public void putNode(String name, NamedNode node) {
        nodes.put(name, node);
    }
    
    public NamedNode getNode(String name) {
        return (NamedNode) nodes.get(name);
    }
	
	public void putAnchor(String anchorId, GeoAnchorNode anchor) {
		anchors.put(anchorId, anchor);
	}
	
	public GeoAnchorNode getAnchor(String anchorId) {
		return (GeoAnchorNode) anchors.get(anchorId);
	}
	
	public Collection getAnchors() {
		return anchors.values();
	}
	
	public void addPoi(String poiId, PoiNode poi) {
		pois.put(poiId, poi);
		
		POI poiObject = poi.getPoi();
		
		if (poiObject.anchor.getType() == AnchorType.REFERENCE_IMAGE) {
			// The index key carries the layer prefix: for layer "L1" and image "img" the key is
			// "L1_img". getReferenceImagePois must be called with the same prefixed form.
			String referenceImageId = layerKey(((AnchorReferenceImage) poiObject.anchor).getReferenceImage());
			
			// The set is created the first time a POI uses this image. removePoi never removes
			// sets, so after every POI is removed the lookup returns an empty set, not null.
			if (!referenceImagePois.containsKey(referenceImageId)) {
				referenceImagePois.put(referenceImageId, new HashSet());
			}
			
			Set referenceImagePoiSet = (Set) referenceImagePois.get(referenceImageId);
			
			// Each add and remove locks the set itself, so code that iterates a returned set can
			// lock it the same way.
			synchronized (referenceImagePoiSet) {
				referenceImagePoiSet.add(poi);
			}
		}
		
		if (poiObject.anchor.getType() == AnchorType.POI) {
			String poiIdentifier = ((AnchorPoi) poiObject.anchor).getPoi();
			
			// POI-anchored entries are keyed by the anchored POI id as given, with no layer
			// prefix.
			if (!poisByPoiId.containsKey(poiIdentifier)) {
				poisByPoiId.put(poiIdentifier, new HashSet());
			}
			
			Set poisByPoiIdSet = (Set) poisByPoiId.get(poiIdentifier);
			
			synchronized (poisByPoiIdSet) {
				poisByPoiIdSet.add(poi);
			}
		}
	}

	public GeoAnchorNode removeAnchor(String anchorId) {
		return (GeoAnchorNode) anchors.remove(anchorId);
	}
	
	public Collection getPois() {
		return pois.values();
	}

	public PoiNode getPoi(String poiId) {
		return (PoiNode) pois.get(poiId);
	}
	
	/**
	 * poiId must be registered, because the removed node is used directly to find its index
	 * entries.
	 */
	public PoiNode removePoi(String poiId) {
		PoiNode poi = (PoiNode) pois.remove(poiId);
		
		POI poiObject = poi.getPoi();
		
		if (poiObject.anchor.getType() == AnchorType.REFERENCE_IMAGE) {
			String referenceImageId = layerKey(((AnchorReferenceImage) poiObject.anchor).getReferenceImage());
			
			if (referenceImagePois.containsKey(referenceImageId)) {
				Set referenceImagePoiSet = (Set) referenceImagePois.get(referenceImageId);
				synchronized (referenceImagePoiSet) {
					referenceImagePoiSet.remove(poi);
				}
			}
		}
		
		if (poiObject.anchor.getType() == AnchorType.POI) {
			// This uses a null check instead of containsKey. A key that was never indexed is
			// skipped either way.
			Set poisByPoiIdSet = (Set) poisByPoiId.get(((AnchorPoi) poiObject.anchor).getPoi());
			if (poisByPoiIdSet != null) {
				synchronized (poisByPoiIdSet) {
					poisByPoiIdSet.remove(poi);
				}
			}
		}
		
		return poi;
	}
	
	public GeoOrientationNode getGeoOrientation() {
		return geoOrientation;
	}
	
	/**
	 * Returns null if no POI was ever indexed under this key.
	 */
	public Set getReferenceImagePois(String referenceImageId) {
		return (Set) referenceImagePois.get(referenceImageId);
	}

	public Set getPoisByPoiId(String poiId) {
		return (Set) poisByPoiId.get(poiId);
	}
	
	public String getLayerId() {
		return layerId;
	}
	
	public String layerKey(String assetId) {
		return layerId + "_" + assetId;
	}
}
