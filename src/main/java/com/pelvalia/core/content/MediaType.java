/*
 * Sorts MIME types into content categories, each with a priority number. fromMimeType returns the
 * first constant in declaration order whose list holds the type, ignoring case, or null when none
 * does.
 */
package com.pelvalia.core.content;

public enum MediaType {		
	/**
	 * With no MIME types listed, ICON is never returned by fromMimeType.
	 */
	ICON(100), 
	GIF(100, "image/gif"), 
	IMAGE(50, "image/vnd.layar.generic", "image/png", "image/jpeg"), 
	MODEL(50, "model/vnd.layar.l3d"), 
	HTML(3, "text/html"), 
	VIDEO(1, "video/vnd.layar.generic", "video/mp4", "video/avi"),
	VIDEO_SPLITALPHA(1, "video/vnd.layar.splitalpha");
    
    public static MediaType fromMimeType(String mime) {
    	for (MediaType type : MediaType.values()) {
    		if (type.matchesMimeType(mime)) {
    			return type;
    		}
    	}
    	return null;
    }
    
    private final String[] mimeTypes;
    
    private final int priority;
    
    private MediaType(int priority, String ...mimeTypes) {
    	this.priority = priority;
    	this.mimeTypes = mimeTypes;
    }
    
    public boolean matchesMimeType(String mime) {
    	for (String m : mimeTypes) {
    		// mime is the receiver here, so passing null throws NullPointerException as soon as
    		// any type is listed.
    		if (mime.equalsIgnoreCase(m)) {
    			return true;
    		}
    	}
    	return false;
    }    
}
