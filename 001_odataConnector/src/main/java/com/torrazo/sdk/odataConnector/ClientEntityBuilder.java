/*
 * Turns an EntitySimpleData tree into an Olingo ClientEntity for OData create or update requests.
 * It looks up each field's declared type in the EDM through EDMManager.
 * buildClientEntityParameters reads the "Fields" element and passes each field to buildIt, which
 * recurses through complex values, collections and navigation properties and converts leaf strings
 * with buildProperty. It then calls buildExpanded for the "Expanded_Entities" element. buildIt
 * returns plain properties in its list but hands inline entities and sets back through the
 * clientInlineDeepEntity and clientInlineDeepEntitySet fields, which each calling loop attaches as
 * a link and then clears. Because entityName and those fields are shared, mutable state that
 * changes during a build, calls on one instance must not overlap.
 */
package com.torrazo.sdk.odataConnector;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.sdk.odataConnector.data.EntitySimpleData;
import com.torrazo.sdk.odataConnector.step.ODATAstepAdaptor;
import com.torrazo.xpi.sdk.SDKException;

import java.math.BigDecimal;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.domain.ClientCollectionValue;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientInlineEntity;
import org.apache.olingo.client.api.domain.ClientInlineEntitySet;
import org.apache.olingo.client.api.domain.ClientLinkType;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;

/*
 * Converts EntitySimpleData to ClientEntity.
 */
public class ClientEntityBuilder {
	/**
	 * Matched case-insensitively by getElement against the root's children; its element holds the
	 * entity's own properties.
	 */
	public static final String FIELDS = "Fields";
	/**
	 * Also matched case-insensitively by getElement; its element holds the deep-insert navigation
	 * entries handled by buildExpanded.
	 */
	public static final String EXPANDED = "Expanded_Entities";
	/**
	 * Separator of the path strings buildIt composes, e.g. "Order/@/Address/@/City"; String.split
	 * treats it as a regex, and none of its characters are special there.
	 */
	public static final String COMPLEX_DELIMITED = "/@/";
	/**
	 * Compared with EdmPrimitiveTypeKind.name() in buildIt to spot collections of String.
	 */
	public static final String EDMTYPE = "String";
	/**
	 * Root entity built by buildClientEntityParameters; buildExpanded adds navigation links to it,
	 * so it must be created first.
	 */
	ClientEntity clientEntity;
	EntitySimpleData data;
	ODataClient client;
	String namespace;
	String resourceName;
	/**
	 * Entity type used as lookup scope when buildIt has no parent complex; nested entity branches
	 * in buildIt swap it and restore it, while buildExpanded does not restore it.
	 */
	String entityName;
	/**
	 * Collection value being filled by buildIt's non-entity collection branch; reassigned on every
	 * such collection.
	 */
	ClientCollectionValue<ClientValue> collectionInfo = null;
	/**
	 * Pending single inline entity set by buildIt's single-entity navigation branch, attached and
	 * then cleared by the loop that called buildIt.
	 */
	public ClientInlineEntity clientInlineDeepEntity = null;
	/**
	 * Pending inline entity set set by buildIt's entity-collection branch, attached and then
	 * cleared by the loop that called buildIt.
	 */
	public ClientInlineEntitySet clientInlineDeepEntitySet = null;
	public ClientInlineEntity clientInlineDeepEntity1 = null;
	public ClientEntity newEntity = null;
	/**
	 * Entity for the current row inside buildExpanded.
	 */
	ClientEntity expandedMainEntity = null;
	ClientEntity expandedInlineEntity = null;
	
	/**
	 * Unless the package-private fields are assigned afterwards, client stays null and
	 * buildClientEntityParameters fails with a NullPointerException that it wraps in SDKException.
	 */
	public ClientEntityBuilder()
	{
		
	}
	public ClientEntityBuilder(EntitySimpleData data, ODataClient client, String namespace, String resource, String entityName)
	{
		this.client = client;
		this.data = data;
		this.namespace = namespace;
		this.resourceName = resource;
		this.entityName = entityName;
	}


	/**
	 * Builds ClientEntityParameters according to EntitySimpleData object.
	 */
	public ClientEntity buildClientEntityParameters() throws Exception
	{
		try {
			// Named namespace.entityName, e.g. "NS" and "Order" give NS.Order.
			clientEntity = client.getObjectFactory().newEntity(new FullQualifiedName(namespace, entityName));
			// The root data is expected to be a list whose children include "Fields" and
			// optionally "Expanded_Entities"; another shape throws ClassCastException, wrapped
			// below.
			ArrayList<EntitySimpleData> xpiEntity =(ArrayList<EntitySimpleData>) data.getData();
			ArrayList<EntitySimpleData> fields = getElement(xpiEntity, FIELDS);
			// If no "Fields" child exists, getElement returns null and this loop throws a
			// NullPointerException, which the catch below turns into SDKException.
			for (EntitySimpleData entitySimpleData : fields)
			{
				// Plain properties come back in the returned list; a navigation result arrives
				// through the pending-link fields instead.
				clientEntity.getProperties().addAll(buildIt(entitySimpleData,"",""));
				// A navigation field leaves its inline entity or set for this loop to attach.
				if(clientInlineDeepEntity != null)
					clientEntity.addLink(clientInlineDeepEntity);
				else if(clientInlineDeepEntitySet != null)
					clientEntity.addLink(clientInlineDeepEntitySet);
				// Cleared after every field; if both were pending, only the entity was attached
				// and the set is dropped.
				clientInlineDeepEntity = null;
				clientInlineDeepEntitySet = null;
			}
			// Runs after the fields, so the root entity exists; its navigation links are added
			// next to the field links above.
			buildExpanded(xpiEntity);
		} catch (SDKException e) {
			//rethrow SDKException without wrapping.
			throw e;
		} catch (Exception e) {
			// Any other failure, including NullPointerException or ClassCastException from an
			// unexpected tree shape, becomes an SDKException whose message carries the original
			// exception's toString.
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE, "failed to build ClientEntityParameters. " + e);
		}
		return clientEntity;
	}

	//build deep insert/updates
	private void buildExpanded(ArrayList<EntitySimpleData> xpiEntity) throws Exception
	{
		// With no "Expanded_Entities" child there is no deep insert and the method does nothing.
		ArrayList<EntitySimpleData> expanded = getElement(xpiEntity, EXPANDED);
		if(expanded != null)
		{
			// Kept so every navigation lookup in this loop uses the root type, since entityName is
			// overwritten below and is not restored at the end.
			String originalEntityName = entityName;
			for (EntitySimpleData entitySimpleData : expanded) {
				// URI.create throws IllegalArgumentException for a name that is not a valid URI
				// reference. For a collection with no rows this URI stays on the link, since only
				// the row loop nulls it.
				URI uri = URI.create(entitySimpleData.getName());
				ClientLinkType type = ClientLinkType.ENTITY_NAVIGATION;
				String navigationName = entitySimpleData.getName();
				ArrayList<EntitySimpleData> rows =(ArrayList<EntitySimpleData>) entitySimpleData.getData();

				// The entry's name must be a navigation property of the root type; a null result
				// would make the next line throw.
				EdmElement edmElement = EDMManager.getEdmElementByName(resourceName,namespace,originalEntityName,navigationName);
				entityName = edmElement.getName();
				// Single-valued navigation: each row becomes its own ClientInlineEntity link, so
				// several rows add several links with the same name.
				if(!edmElement.isCollection())
				{
					for(EntitySimpleData row : rows)
					{
						// On the first row this holds the navigation property name set above; on
						// later rows it holds the target type name left by the previous row.
						String originalEntName = entityName;
						entityName = edmElement.getType().getName();
						expandedMainEntity =  client.getObjectFactory().newEntity(new FullQualifiedName(namespace,entityName));
						ArrayList<EntitySimpleData> fields = (ArrayList<EntitySimpleData>) row.getData();
						// The first child of each row is taken as its "Fields" element; an empty
						// row throws IndexOutOfBoundsException.
						EntitySimpleData field = fields.get(0);
						// Getting the  "Fields" object
						ArrayList<EntitySimpleData> properties = (ArrayList<EntitySimpleData>) field.getData();
						Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In builtit ["+originalEntityName+"' '"+entityName+"' '"+navigationName+"] ");

						for (EntitySimpleData entitySimpleData2 : properties)
						{
							//building each field of the entity
							String parentName = originalEntName.equals("")?edmElement.getType().getName():originalEntName+COMPLEX_DELIMITED+edmElement.getType().getName();

							// Worked example: for navigation Customer of type Person, the first
							// row gives "Customer/@/Person" and later rows "Person/@/Person";
							// buildIt keeps only the second-to-last path segment, so both scope
							// lookups to Person.
							expandedMainEntity.getProperties().addAll(buildIt(entitySimpleData2,parentName,""));
							// Attached to this row's entity rather than the root, so nested
							// navigations stay under the row they came from.
							if(clientInlineDeepEntity != null)
							{
								expandedMainEntity.addLink(clientInlineDeepEntity);
								Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In buildExpended expendedMainEntity = ["+expandedMainEntity.toString()+"] ");
								clientInlineDeepEntity = null;
							}
							else if(clientInlineDeepEntitySet != null)
							{
								expandedMainEntity.addLink(clientInlineDeepEntitySet);
								Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In buildExpended expendedMainEntity = ["+expandedMainEntity.toString()+"] ");
								clientInlineDeepEntitySet = null;
							}
						}
						// No link URI, as in the collection branch: the client would send it as a binding.
						uri = null;
						// Added to the root entity, so every row hangs directly off the root and
						// not off the previous row.
						ClientInlineEntity clientLinks = new ClientInlineEntity(uri, type, navigationName, expandedMainEntity);
						clientEntity.getNavigationLinks().add(clientLinks);
						Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In buildExpended clientEntity = ["+clientEntity.toString()+"] ");

					}
				}
				else
				{
					// Collection navigation: all rows go into one entity set, which is wrapped in
					// a single link after the loop.
					ClientEntitySet entitySet = client.getObjectFactory().newEntitySet();
					for(EntitySimpleData row : rows)
					{
						String origEntityName = entityName;
						entityName = edmElement.getType().getName();
						expandedMainEntity = client.getObjectFactory().newEntity(new FullQualifiedName(namespace,entityName));
						ArrayList<EntitySimpleData> fields = (ArrayList<EntitySimpleData>) row.getData();
						EntitySimpleData field = fields.get(0);
						// Getting the  "Fields" object
						ArrayList<EntitySimpleData> properties = (ArrayList<EntitySimpleData>) field.getData();
						Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In builtit ["+origEntityName+"' '"+entityName+"' '"+navigationName+"] ");

						for (EntitySimpleData entitySimpleData2 : properties)
						{
							//building each field of the entity
							String parentName = origEntityName.equals("")?edmElement.getType().getName():origEntityName+COMPLEX_DELIMITED+edmElement.getType().getName();
							expandedMainEntity.getProperties().addAll(buildIt(entitySimpleData2,parentName,""));
							// Checks the set before the entity, the reverse of the single-valued
							// branch; if both are pending, only one is attached here and the other
							// waits for the next field.
							if(clientInlineDeepEntitySet != null)
							{
								expandedMainEntity.addLink(clientInlineDeepEntitySet);
								Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In buildExpended expendedMainEntity = ["+expandedMainEntity.toString()+"] ");
								clientInlineDeepEntitySet = null;
							}
							else if(clientInlineDeepEntity != null)
							{
								expandedMainEntity.addLink(clientInlineDeepEntity);
								Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In buildExpended expendedMainEntity = ["+expandedMainEntity.toString()+"] ");
								clientInlineDeepEntity = null;
							}
						}
						uri = null;
						entitySet.getEntities().add(expandedMainEntity);
					}
					// Built even when rows is empty, which gives an empty inline set.
					ClientInlineEntitySet clientLinks = new ClientInlineEntitySet(uri,ClientLinkType.ENTITY_SET_NAVIGATION,navigationName, entitySet);

					clientEntity.getNavigationLinks().add(clientLinks);
					Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In buildExpended clientEntity = ["+clientEntity.toString()+"] ");

				}
			}
		}
	}

	/**
	 * Returns the data of the first child whose name matches case-insensitively, or null if none
	 * matches; a child with a null name throws NullPointerException.
	 */
	private ArrayList<EntitySimpleData> getElement(ArrayList<EntitySimpleData> xpiEntity, String elementName)
	{
		for (EntitySimpleData entitySimpleData : xpiEntity)
		{
			if(entitySimpleData.getName().equalsIgnoreCase(elementName))
			{
				return (ArrayList<EntitySimpleData>) entitySimpleData.getData();
			}
		}

		return null;

	}

	/**
	 * recursive function that get an EntitySimpleData and returns ArrayList of ClientProperty.
	 * Complex and Collection properties built using recursive calls.
	 */
	private ArrayList<ClientProperty> buildIt(EntitySimpleData data, String parentComplex , String originalEntity) throws Exception {
		// Stays empty for navigation fields and for ignored ones, so callers can addAll without
		// checks.
		ArrayList<ClientProperty> props = new ArrayList<ClientProperty>();
		EdmElement edmElement = null;
		// Worked example: parentComplex "Order/@/Address" and name "City" give
		// "Order/@/Address/@/City"; the split below yields three segments, so parentComplex
		// becomes "Address".
		String fullName =  parentComplex.equals("") ? data.getName():parentComplex+COMPLEX_DELIMITED+data.getName();
		// Splitting "" gives one element, so fieldHierarchy[0] always exists. Every call in this
		// class passes "" here, so lookups go through entityName or parentComplex.
		String [] fieldHierarchy = originalEntity.split(COMPLEX_DELIMITED);
		String [] fieldLevelHierarchy = fullName.split(COMPLEX_DELIMITED);
		originalEntity = fieldHierarchy[0];
		// With one segment parentComplex stays as passed, which is "" for top-level fields.
		if(fieldLevelHierarchy.length > 1)
			parentComplex  = fieldLevelHierarchy[fieldLevelHierarchy.length - 2];
		if(originalEntity != null)
		{
			if(originalEntity.equalsIgnoreCase(""))
			{
				if(parentComplex != null)
				{
					if(parentComplex.equalsIgnoreCase(""))
					{
						// With no parent, the name is looked up in the current entity type.
						edmElement = EDMManager.getEdmElementByName(resourceName, namespace, entityName, fullName);

					}
					else
					{
						// Inside a complex value or nested entity the lookup is scoped to the
						// parent type, though fullName still holds the whole path.
						edmElement = EDMManager.getEdmElementByName(resourceName, namespace, parentComplex, fullName);

					}
				}
			}
			else
			{
				edmElement = EDMManager.getEdmElementByName(resourceName, namespace, originalEntity, fullName);

			}
		}
		EdmPrimitiveTypeKind edmType = null;
		EdmTypeKind propertyKind = null;
		// With no EDM element both kinds stay null; a Complex input then goes to the plain complex
		// branch and a Simple input to the warning at the end.
		if(edmElement != null)
		{
			// Entity and enum kinds are cast to EdmTypeKind and any other kind to
			// EdmPrimitiveTypeKind; a return value of the other enum type throws
			// ClassCastException.
			if(edmElement.getType().getKind().equals(EdmTypeKind.ENTITY)){
				propertyKind =  (EdmTypeKind) EDMManager.getODataElementType(edmElement);
			}
			else if(edmElement.getType().getKind().equals(EdmTypeKind.ENUM)){
				propertyKind =  (EdmTypeKind) EDMManager.getODataElementType(edmElement);
				Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","EdmTypeKind propertyKind = ["+propertyKind+"] ");

			}
			else{
				edmType =  (EdmPrimitiveTypeKind) EDMManager.getODataElementType(edmElement);
				Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","EdmPrimitiveTypeKind  edmType"+" "+" =["+edmType+"] ");

			}
		}

		// Simple non-enum field: it is converted only when a primitive kind was found; otherwise
		// nothing is added and no warning is logged.
		if(data.getElementGeneralType().equals(EntitySimpleData.Type.Simple) && ((edmElement != null) && !edmElement.getType().getKind().equals(EdmTypeKind.ENUM))){
			Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","EntitySimpleData.Type.Simple"+" "+" data= ["+data+"] ");

			if(edmType != null && data != null){
				props.add(buildProperty(edmType, data));
			}
		}else if(data.getElementGeneralType().equals(EntitySimpleData.Type.Simple) && ((edmElement != null) && edmElement.getType().getKind().equals(EdmTypeKind.ENUM) && (propertyKind != null))){
			Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","EntitySimpleData.Type.Simple  ENUM  data= ["+data+"] ");

			if(data != null){ 
				String enumVal = (String) data.getData();
				// The enum type name is the namespace plus the type's simple name, e.g. NS.Color,
				// and the raw string is passed as the member value without checking it.
				props.add(client.getObjectFactory().newEnumProperty(data.getName(), client.getObjectFactory().newEnumValue(namespace+"."+edmElement.getType().getName(), enumVal)));
			}
		}   
		else if(data.getElementGeneralType().equals(EntitySimpleData.Type.Complex))
		{
			boolean isCollection = false;
			if(edmElement != null)
				isCollection = edmElement.isCollection();
			// Plain complex value: taken when the element has neither a primitive nor an entity or
			// enum kind, including when no EDM element was found.
			if(edmType == null && propertyKind == null) 
			{
				ArrayList<EntitySimpleData> children = (ArrayList<EntitySimpleData>) data.getData();
				ClientComplexValue complex = null;
				ArrayList<ClientProperty> complexProps = null;
				String pName = null;

				if(edmElement != null){
					complex = client.getObjectFactory().newComplexValue(edmElement.getType().getFullQualifiedName().getFullQualifiedNameAsString());
					// Last segment of the qualified name, e.g. "NS.Address" gives "Address";
					// children are then looked up in the complex type itself.
					pName=edmElement.getType().getFullQualifiedName().getFullQualifiedNameAsString().substring(edmElement.getType().getFullQualifiedName().getFullQualifiedNameAsString().lastIndexOf(".")+1);
				}
				else if(data != null){
					// Without EDM metadata the type name is formed from the namespace plus the
					// field name, and children keep the composed path as their parent.
					complex = client.getObjectFactory().newComplexValue(namespace+"."+data.getName());
				}

				// Added before the children are built; the complex value is filled through its
				// reference below.
				props.add(client.getObjectFactory().newComplexProperty(data.getName(), complex));
				for (EntitySimpleData entitySimpleData : children)
				{
					String parentName = parentComplex.equals("") ? data.getName():parentComplex+COMPLEX_DELIMITED+data.getName();
					if(pName != null){
						complexProps = buildIt(entitySimpleData, pName,"");
					}else{
						complexProps = buildIt(entitySimpleData, parentName,"");
					}
					for (ClientProperty clientProperty : complexProps) 
						complex.add(clientProperty);
				}
			} 
			else 
				if(isCollection && (!edmElement.getType().getKind().equals(EdmTypeKind.ENTITY)))
				{
					// isCollection can only be true when an EDM element exists, so edmElement is
					// non-null in this and the following branches.
					collectionInfo = client.getObjectFactory().
							newCollectionValue(edmElement.getType().getFullQualifiedName().getFullQualifiedNameAsString());
					props.add(client.getObjectFactory().newCollectionProperty(data.getName(), collectionInfo));
					ArrayList<EntitySimpleData> children = (ArrayList<EntitySimpleData>) data.getData();
					for (EntitySimpleData entitySimpleData : children)
					{
						String parentName = parentComplex.equals("") ? data.getName():parentComplex+COMPLEX_DELIMITED+data.getName();
						// For a String element type the children get no parent scope, so they
						// resolve against entityName. An enum element type has no edmType.
						ArrayList<ClientProperty> complexProps = edmType != null && edmType.name().equals(EDMTYPE) ? buildIt(entitySimpleData,"","") 
								:buildIt(entitySimpleData, parentName,"");
								// Only each child's value goes into the collection; its name is
								// dropped.
								for(ClientProperty clientProperty : complexProps)
									if(clientProperty.hasComplexValue())
										collectionInfo.add(clientProperty.getComplexValue());
									else if(clientProperty.hasPrimitiveValue())
										collectionInfo.add(clientProperty.getPrimitiveValue());
									else if(clientProperty.hasCollectionValue())
										collectionInfo.add(clientProperty.getCollectionValue());
									else if(clientProperty.hasEnumValue())
										collectionInfo.add(clientProperty.getEnumValue());

					}	
				}
				else if(edmElement.getType().getKind().equals(EdmTypeKind.ENTITY) && isCollection)
				{
					Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In builtit ENTITY "+" isCollection ["+isCollection+"] ");
					// Restored after the loop so sibling fields resolve against the outer type
					// again.
					String originalEntityName = entityName;
					ClientEntitySet entitySet = client.getObjectFactory().newEntitySet();
					String navigationName = data.getName();
					ArrayList<EntitySimpleData> rows = (ArrayList<EntitySimpleData>) data.getData();

					//One entity per row, collected into an inline entity set.
					for(EntitySimpleData row : rows)
					{
						entityName = edmElement.getType().getName();
						// Cleared so the set built for the previous row is not attached to this
						// row's entity by the first field check below.
						clientInlineDeepEntitySet = null;

						ClientEntity expandedEntity = client.getObjectFactory().newEntity(new FullQualifiedName(namespace,entityName));
						ArrayList<EntitySimpleData> fields = (ArrayList<EntitySimpleData>) row.getData();
						EntitySimpleData field = fields.get(0);
						ArrayList<EntitySimpleData> properties = (ArrayList<EntitySimpleData>) field.getData();
						Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In builtit ["+originalEntityName+"' '"+entityName+"' '"+navigationName+"] ");

						for (EntitySimpleData entitySimpleData : properties)
						{
							//building each field of the entity
							String parentName = parentComplex.equals("") ? edmElement.getType().getName():parentComplex+COMPLEX_DELIMITED+edmElement.getType().getName(); 
							// parentName ends with the target type name, so buildIt scopes each
							// field's lookup to that type.
							expandedEntity.getProperties().addAll(buildIt(entitySimpleData,parentName,""));

							if(clientInlineDeepEntitySet != null)
							{
								expandedEntity.addLink(clientInlineDeepEntitySet);
								clientInlineDeepEntitySet = null;
							}
							else if(clientInlineDeepEntity != null)
							{
								expandedEntity.addLink(clientInlineDeepEntity);
								clientInlineDeepEntity = null;
							}
						}
						entitySet.getEntities().add(expandedEntity);
						// Rebuilt after each row over the same entitySet, so after the loop the
						// pending set holds every row and is left for the caller to attach; with
						// no rows nothing is created here.
						clientInlineDeepEntitySet = client.getObjectFactory().newDeepInsertEntitySet(navigationName, entitySet);
						Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In builtit ["+clientInlineDeepEntitySet.toString()+"] ");

					}
					entityName = originalEntityName;
				}
				else if(edmElement.getType().getKind().equals(EdmTypeKind.ENTITY) && !isCollection)
				{
					Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In builtit ENTITY "+" isCollection ["+isCollection+"] ");

					String originalEntityName = entityName;
					// Replaced by the target type name inside the loop before any lookup uses it.
					entityName = data.getName();
					String navigationName = data.getName();
					ArrayList<EntitySimpleData> rows = (ArrayList<EntitySimpleData>) data.getData();

					for(EntitySimpleData row : rows)
					{
						entityName = edmElement.getType().getName();
						// Only the pending set is cleared per row; a pending entity is handled by
						// the checks below.
						clientInlineDeepEntitySet = null;

						ClientEntity expandedEntity = client.getObjectFactory().newEntity(new FullQualifiedName(namespace,entityName));
						ArrayList<EntitySimpleData> fields = (ArrayList<EntitySimpleData>) row.getData();
						EntitySimpleData field = fields.get(0);
						ArrayList<EntitySimpleData> properties = (ArrayList<EntitySimpleData>) field.getData();
						Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In builtit ["+originalEntityName+"' '"+entityName+"' '"+navigationName+"] ");

						for (EntitySimpleData entitySimpleData : properties)
						{
							//building each field of the entity
							String parentName = parentComplex.equals("") ? edmElement.getType().getName():parentComplex+COMPLEX_DELIMITED+edmElement.getType().getName(); 
							expandedEntity.getProperties().addAll(buildIt(entitySimpleData,parentName,""));

							if(clientInlineDeepEntity != null)
							{
								expandedEntity.addLink(clientInlineDeepEntity);
								clientInlineDeepEntity = null;
							}
							else if(clientInlineDeepEntitySet != null)
							{
								expandedEntity.addLink(clientInlineDeepEntitySet);
								clientInlineDeepEntitySet = null;
							}
						}
						// Reassigned per row, so with several rows only the last row's entity
						// stays pending for the caller.
						clientInlineDeepEntity = client.getObjectFactory().newDeepInsertEntity(navigationName, expandedEntity);
						Logger.logMessage(LogLevel.LEVEL_DEBUG, "magicxpi.component.oData.step","In builtit ["+clientInlineDeepEntity.toString()+"] ");

					}				
					entityName = originalEntityName;
				}
				else{
					//Geo point value.
					props.add(EDMGeoHelper.buildPointProperty(client,edmType,data));
				}
		} else {

			// Reached for a Simple field with no EDM element, a Simple enum with no kind, or any
			// other general type; the element contributes no property.
			Logger.logMessage(LogLevel.LEVEL_WARN, "magicxpi.component.oData.step", "Element [" + fullName + "] ignored. null value");
		}

		return props;
	}

	/**
	 * builds and returns a property
	 * @throws SDKException
	 */
	private ClientProperty buildProperty(EdmPrimitiveTypeKind edmType, EntitySimpleData entitySimpleData) throws SDKException
	{
		// The leaf value is expected as a String; a non-String value throws ClassCastException
		// here, outside the try, so it is not wrapped.
		String data = (String) entitySimpleData.getData();
		ClientProperty prop = null;
		try {
			switch(edmType)
			{
				case Binary: {

					//decode from base64
					byte [] decodedBytes = java.util.Base64.getMimeDecoder().decode(data);
					// The MIME decoder skips characters outside the Base64 alphabet, such as line
					// breaks, so wrapped Base64 text still decodes.
					prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().buildBinary(decodedBytes));
				} break;
				case Boolean: {
					// Case-insensitive: "TRUE", "t", "Yes", "y" and "1" give true; anything else,
					// e.g. "no" or "2", gives false without error.
					boolean boolValue = data.equalsIgnoreCase("true") || data.equalsIgnoreCase("t") || data.equalsIgnoreCase("yes") || data.equalsIgnoreCase("y") || data.equalsIgnoreCase("1");
					prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().buildBoolean(boolValue));
				} break;
				case Byte: {
					// Edm.Byte is unsigned 0 to 255, so it is held in a Short; Short.valueOf by
					// itself accepts values up to 32767.
					Short shortValue = Short.valueOf(data);
					prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(shortValue).build());
				} break;
				case SByte: {
					// Edm.SByte is signed; "128" exceeds Byte's range and throws
					// NumberFormatException, which is caught below.
					Byte byteValue = Byte.valueOf(data);
					prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(byteValue).build());
				} break;
				case String: prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().buildString(data));
				break;
				case Date: {
					// SimpleDateFormat is lenient by default, so an out-of-range month or day
					// rolls over instead of failing, and text after the date is ignored.
					Date date = getDate("yyyy-MM-dd", data);
					prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(date).build());
				} break;
				case DateTimeOffset: {
					// Every 'T' becomes a space so the ISO separator matches the pattern. Parsing
					// stops at the end of the pattern, so fractional seconds and a zone offset are
					// ignored and the time is read in the JVM default zone. HH is the 24-hour
					// field.
					Date dt = getDate("yyyy-MM-dd HH:mm:ss", data.replace('T', ' '));
					prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(dt).build());
				} break;
				case TimeOfDay: {
					// Only the time of day is parsed, so the Date falls on the epoch day in the
					// JVM default zone.
					Date time = getDate("HH:mm:ss", data);
					prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(time).build());
				} break;
				// The text must be a plain decimal number, e.g. "90.5"; BigDecimal rejects ISO
				// forms such as "PT1M".
				case Duration: prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().buildDuration(new BigDecimal(data)));
				break;
				case Decimal: prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().buildDecimal(new BigDecimal (data)));
				break;
				case Single: {
					// Float.valueOf accepts forms such as "1e3" and "NaN", and values beyond float
					// range become infinity rather than failing.
					Float floatValue = Float.valueOf(data);
					prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(floatValue).build());
				} break;
				case Double: prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().buildDouble(Double.parseDouble(data)));
				break;
				case Guid: {
					// UUID.fromString needs the hyphenated five-group form.
					UUID uid = UUID.fromString(data);
					prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().setType(edmType).setValue(uid).build());
				} break;
				// parseShort throws for values outside -32768 to 32767.
				case Int16: prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().buildInt16(Short.parseShort(data)));
				break;
				// Integer.valueOf takes decimal only, as Long.valueOf does for Int64 below.
				case Int32: prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().buildInt32(Integer.valueOf(data)));
				break;
				// Leading zeros are decimal digits, so "010" gives 10.
				case Int64: prop = client.getObjectFactory().newPrimitiveProperty(entitySimpleData.getName(), client.getObjectFactory().newPrimitiveValueBuilder().buildInt64(Long.valueOf(data)));
				break;
				case Stream: throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE, "[Stream] datatype was not supported.");
				// Any other kind leaves prop null, which is returned and added to buildIt's list
				// as is.
				default:
					break;
			}
		} catch (Exception e) {
			// The cause is kept only in the log; the thrown SDKException carries just the property
			// name.
			Logger.logMessage(LogLevel.LEVEL_ERROR, "magicxpi.component.oData.step", "failed to convert property. ["+entitySimpleData.getName()+"]", e, 1);
			throw new SDKException(ODATAstepAdaptor.ERR_INFRASTRUCTURE, "failed to convert property. ["+entitySimpleData.getName()+"]");
		}

		return prop;
	}

	/**
	 * converts string into Date
	 * @throws ParseException
	 */
	private Date getDate(String format, String value) throws ParseException
	{
		// A new formatter is made per call because SimpleDateFormat keeps parse state and is not
		// thread-safe.
		DateFormat formatter = new SimpleDateFormat(format);
		// parse reads from the start of the text and throws ParseException if the beginning does
		// not match the pattern.
		return formatter.parse(value);
	}

}
