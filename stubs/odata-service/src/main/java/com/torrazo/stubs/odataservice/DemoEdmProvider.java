// Stand-in for the customer's OData service (used only for local runs and tests): the entity data model.
package com.torrazo.stubs.odataservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationPropertyBinding;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;

/** Namespace ODataDemo, container DemoService, entity sets Products, Categories, Suppliers. */
public class DemoEdmProvider extends CsdlAbstractEdmProvider {

  public static final String NAMESPACE = "ODataDemo";
  public static final String CONTAINER_NAME = "DemoService";
  public static final FullQualifiedName CONTAINER = new FullQualifiedName(NAMESPACE, CONTAINER_NAME);

  public static final FullQualifiedName PRODUCT = new FullQualifiedName(NAMESPACE, "Product");
  public static final FullQualifiedName CATEGORY = new FullQualifiedName(NAMESPACE, "Category");
  public static final FullQualifiedName SUPPLIER = new FullQualifiedName(NAMESPACE, "Supplier");
  public static final FullQualifiedName ADDRESS = new FullQualifiedName(NAMESPACE, "Address");

  public static final String PRODUCTS = "Products";
  public static final String CATEGORIES = "Categories";
  public static final String SUPPLIERS = "Suppliers";

  /** Entity set name -> entity type. */
  public static FullQualifiedName typeOfSet(String entitySet) {
    switch (entitySet) {
      case PRODUCTS: return PRODUCT;
      case CATEGORIES: return CATEGORY;
      case SUPPLIERS: return SUPPLIER;
      default: return null;
    }
  }

  private static CsdlProperty prop(String name, EdmPrimitiveTypeKind kind) {
    return new CsdlProperty().setName(name).setType(kind.getFullQualifiedName());
  }

  private static CsdlPropertyRef key() {
    return new CsdlPropertyRef().setName("ID");
  }

  private static CsdlNavigationProperty nav(String name, FullQualifiedName type, boolean collection, String partner) {
    return new CsdlNavigationProperty().setName(name).setType(type).setCollection(collection).setPartner(partner);
  }

  @Override
  public CsdlEntityType getEntityType(FullQualifiedName name) {
    if (PRODUCT.equals(name)) {
      return new CsdlEntityType().setName(PRODUCT.getName())
          .setKey(Collections.singletonList(key()))
          .setProperties(Arrays.asList(
              prop("ID", EdmPrimitiveTypeKind.Int32).setNullable(false),
              prop("Name", EdmPrimitiveTypeKind.String),
              prop("Description", EdmPrimitiveTypeKind.String),
              prop("ReleaseDate", EdmPrimitiveTypeKind.DateTimeOffset),
              prop("Rating", EdmPrimitiveTypeKind.Int16),
              prop("Price", EdmPrimitiveTypeKind.Double)))
          .setNavigationProperties(Arrays.asList(
              nav("Categories", CATEGORY, true, "Products"),
              nav("Supplier", SUPPLIER, false, "Products")));
    }
    if (CATEGORY.equals(name)) {
      return new CsdlEntityType().setName(CATEGORY.getName())
          .setKey(Collections.singletonList(key()))
          .setProperties(Arrays.asList(
              prop("ID", EdmPrimitiveTypeKind.Int32).setNullable(false),
              prop("Name", EdmPrimitiveTypeKind.String)))
          .setNavigationProperties(Collections.singletonList(nav("Products", PRODUCT, true, "Categories")));
    }
    if (SUPPLIER.equals(name)) {
      return new CsdlEntityType().setName(SUPPLIER.getName())
          .setKey(Collections.singletonList(key()))
          .setProperties(Arrays.asList(
              prop("ID", EdmPrimitiveTypeKind.Int32).setNullable(false),
              prop("Name", EdmPrimitiveTypeKind.String),
              new CsdlProperty().setName("Address").setType(ADDRESS),
              prop("Location", EdmPrimitiveTypeKind.GeographyPoint),
              prop("Concurrency", EdmPrimitiveTypeKind.Int32)))
          .setNavigationProperties(Collections.singletonList(nav("Products", PRODUCT, true, "Supplier")));
    }
    return null;
  }

  @Override
  public CsdlComplexType getComplexType(FullQualifiedName name) {
    if (ADDRESS.equals(name)) {
      List<CsdlProperty> props = new ArrayList<>();
      for (String p : new String[] {"Street", "City", "State", "ZipCode", "Country"}) {
        props.add(prop(p, EdmPrimitiveTypeKind.String));
      }
      return new CsdlComplexType().setName(ADDRESS.getName()).setProperties(props);
    }
    return null;
  }

  private static CsdlNavigationPropertyBinding binding(String path, String target) {
    return new CsdlNavigationPropertyBinding().setPath(path).setTarget(target);
  }

  @Override
  public CsdlEntitySet getEntitySet(FullQualifiedName container, String name) {
    if (!CONTAINER.equals(container)) {
      return null;
    }
    switch (name) {
      case PRODUCTS:
        return new CsdlEntitySet().setName(PRODUCTS).setType(PRODUCT).setNavigationPropertyBindings(Arrays.asList(
            binding("Categories", CATEGORIES), binding("Supplier", SUPPLIERS)));
      case CATEGORIES:
        return new CsdlEntitySet().setName(CATEGORIES).setType(CATEGORY)
            .setNavigationPropertyBindings(Collections.singletonList(binding("Products", PRODUCTS)));
      case SUPPLIERS:
        return new CsdlEntitySet().setName(SUPPLIERS).setType(SUPPLIER)
            .setNavigationPropertyBindings(Collections.singletonList(binding("Products", PRODUCTS)));
      default:
        return null;
    }
  }

  @Override
  public CsdlEntityContainer getEntityContainer() {
    List<CsdlEntitySet> sets = new ArrayList<>();
    for (String s : new String[] {PRODUCTS, CATEGORIES, SUPPLIERS}) {
      sets.add(getEntitySet(CONTAINER, s));
    }
    return new CsdlEntityContainer().setName(CONTAINER_NAME).setEntitySets(sets);
  }

  @Override
  public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName container) {
    if (container == null || CONTAINER.equals(container)) {
      return new CsdlEntityContainerInfo().setContainerName(CONTAINER);
    }
    return null;
  }

  @Override
  public List<CsdlSchema> getSchemas() {
    CsdlSchema schema = new CsdlSchema().setNamespace(NAMESPACE);
    schema.setEntityTypes(Arrays.asList(getEntityType(PRODUCT), getEntityType(CATEGORY), getEntityType(SUPPLIER)));
    schema.setComplexTypes(Collections.singletonList(getComplexType(ADDRESS)));
    schema.setEntityContainer(getEntityContainer());
    return Collections.singletonList(schema);
  }
}
