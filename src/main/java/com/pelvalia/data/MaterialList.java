/*
 * Builds a material list from the optional "materials" array of a JSON object, and compares lists
 * element by element. A missing array gives an empty list. A non-object element, or a failure in
 * Material.fromJson, makes fromJson throw.
 */
package com.pelvalia.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialList {
	
	static final String TAG = MaterialList.class.getSimpleName();
	
    public List<Material> materials = new ArrayList<Material>();
    
    public static MaterialList fromJson( JSONObject jsonObject ) throws JSONException {
        MaterialList materialList = new MaterialList();

        JSONArray jsonMaterials = jsonObject.optJSONArray( "materials" );
        if (jsonMaterials != null) {
	        for( int i = 0; i < jsonMaterials.length(); i++ ) {
	            materialList.materials.add( Material.fromJson( jsonMaterials.getJSONObject( i ) ) );
	        }
        }

        return materialList;
    }
    
    static boolean equalsNullSafe( Object a, Object b ) {
    	return a != null ? a.equals( b ) : b == null;
    } 
    
    @Override
    public boolean equals(Object obj) {
    	if( !( obj instanceof MaterialList ) ) {
    		return false;
    	}
    	MaterialList other = (MaterialList)obj;
    	// Lists of different sizes differ; lists of equal size match only if each position is
    	// equal by Material.equals, so order matters.
    	if( materials.size() != other.materials.size() ) {
    		return false;
    	}
    	for( int i = 0; i < materials.size(); i++ ) {
    		if( !materials.get( i ).equals( other.materials.get( i ) ) ) {
    			return false;
    		}
    	}
    	return true;
    }
}
