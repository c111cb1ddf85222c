/*
 * Indexes an EDM schema's entity types and complex types by their simple names in two maps that
 * are filled once, in the constructor. The getters return the maps themselves.
 */
package com.torrazo.sdk.odataConnector;

import java.util.HashMap;
import java.util.List;

import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmSchema;
import org.apache.olingo.commons.core.edm.EdmComplexTypeImpl;
import org.apache.olingo.commons.core.edm.EdmEntityTypeImpl;

public class ODataSchemaImpl {
	
	private HashMap<String, EdmEntityTypeImpl> entityTypes;
	private HashMap<String, EdmComplexTypeImpl> complexTypes;
	
	public ODataSchemaImpl(EdmSchema edmSchema){
		this.entityTypes = new HashMap<String, EdmEntityTypeImpl>();
		this.complexTypes = new HashMap<String, EdmComplexTypeImpl>();
		
		this.initEntitiesTypes(edmSchema.getEntityTypes());		
		this.initComplexTypes(edmSchema.getComplexTypes());
	}
	
	public HashMap<String, EdmEntityTypeImpl> getEntityTypes(){
		return this.entityTypes;
	}
	
	public HashMap<String, EdmComplexTypeImpl> getComplexTypes(){
		return this.complexTypes;
	}

	
	private void initComplexTypes(List<EdmComplexType> complexes) {
		for(EdmComplexType complex : complexes){
			// The cast throws ClassCastException for any implementation other than
			// EdmComplexTypeImpl. A repeated name replaces the earlier entry.
			this.complexTypes.put(complex.getName(), (EdmComplexTypeImpl) complex);
		}
	}

	private void initEntitiesTypes(List<EdmEntityType>  entities) {
		for(EdmEntityType entity : entities){
			// The same cast and replace-on-duplicate rules apply here to entity types.
			this.entityTypes.put(entity.getName(), (EdmEntityTypeImpl) entity);
		}
	}

	
}
