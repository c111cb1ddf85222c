// Stand-in for the customer's OData service (used only for local runs and tests): the in-memory data store.
package com.torrazo.stubs.odataservice;

import java.net.URI;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.geo.Geospatial;
import org.apache.olingo.commons.api.edm.geo.Geospatial.Dimension;
import org.apache.olingo.commons.api.edm.geo.Point;
import org.apache.olingo.commons.api.edm.geo.SRID;

/**
 * Entities of the sets Products, Categories and Suppliers, plus the links between them.
 * Entities are Olingo {@link Entity} objects holding only their own (primitive and complex) properties;
 * navigation links are kept apart and always both ways (a link and its partner). Every method hands out
 * copies, so callers may change what they get without touching the store. Thread-safe.
 */
public class Storage {

  /** A navigation property: the set it leads to, its partner there, and whether it is a collection. */
  private static final class Nav {
    final String target;
    final String partner;
    final boolean collection;

    Nav(String target, String partner, boolean collection) {
      this.target = target;
      this.partner = partner;
      this.collection = collection;
    }
  }

  private static final Map<String, Nav> NAVS = new HashMap<>();

  static {
    NAVS.put("Products/Categories", new Nav("Categories", "Products", true));
    NAVS.put("Products/Supplier", new Nav("Suppliers", "Products", false));
    NAVS.put("Categories/Products", new Nav("Products", "Categories", true));
    NAVS.put("Suppliers/Products", new Nav("Products", "Supplier", true));
  }

  private final Map<String, List<Entity>> sets = new LinkedHashMap<>();
  /** "Products(1)/Categories" -> IDs of the linked Categories. */
  private final Map<String, Set<Integer>> links = new HashMap<>();

  /** A new store seeded with 3 products, 2 categories and 2 suppliers. */
  public Storage() {
    for (String set : new String[] {"Products", "Categories", "Suppliers"}) {
      sets.put(set, new ArrayList<>());
    }
    create("Categories", entity(1, prop("Name", "Food")));
    create("Categories", entity(2, prop("Name", "Beverages")));
    create("Suppliers", supplier(1, "Exotic Liquids", "NE 228th", "Sammamish", "WA", "98074", "USA",
        -122.03547668457, 47.6316604614258));
    create("Suppliers", supplier(2, "Tokyo Traders", "NE 40th", "Redmond", "WA", "98052", "USA",
        -122.107711791992, 47.6472206115723));
    create("Products", product(1, "Bread", "Whole grain bread", "1992-01-01T00:00:00Z", 4, 2.5));
    create("Products", product(2, "Coffee", "Ground coffee, 1 kg", "2001-03-15T00:00:00Z", 3, 14.5));
    create("Products", product(3, "Cranberry Juice", "Organic cranberry juice, 12-pack", "2005-08-03T00:00:00Z", 5,
        22.99));
    link("Products", 1, "Categories", 1);
    link("Products", 2, "Categories", 2);
    link("Products", 3, "Categories", 1);
    link("Products", 3, "Categories", 2);
    link("Products", 1, "Supplier", 1);
    link("Products", 2, "Supplier", 2);
    link("Products", 3, "Supplier", 2);
  }

  // ---------------------------------------------------------------- reading

  /** Copies of all entities of a set, in insertion order (empty for an unknown set). */
  public synchronized List<Entity> read(String entitySet) {
    List<Entity> out = new ArrayList<>();
    for (Entity e : sets.getOrDefault(entitySet, Collections.emptyList())) {
      out.add(copy(e));
    }
    return out;
  }

  /** A copy of the entity with that ID, or null. */
  public synchronized Entity read(String entitySet, int id) {
    Entity e = find(entitySet, id);
    return e == null ? null : copy(e);
  }

  /** Copies of the entities linked to entitySet(id) through navigation property nav. */
  public synchronized List<Entity> related(String entitySet, int id, String nav) {
    Nav n = nav(entitySet, nav);
    List<Entity> out = new ArrayList<>();
    for (int target : links.getOrDefault(key(entitySet, id, nav), Collections.emptySet())) {
      Entity e = find(n.target, target);
      if (e != null) {
        out.add(copy(e));
      }
    }
    return out;
  }

  // ---------------------------------------------------------------- writing

  /**
   * Stores the entity's own properties (navigation links in it are ignored) and returns a copy of what was stored.
   * If it has no ID, or its ID is already taken in the set, it gets max(ID)+1.
   */
  private Entity create(String entitySet, Entity entity) {
    List<Entity> list = list(entitySet);
    Property idProp = entity.getProperty("ID");
    Integer id = idProp == null || idProp.getValue() == null ? null : ((Number) idProp.getValue()).intValue();
    if (id == null || find(entitySet, id) != null) {
      int max = 0;
      for (Entity e : list) {
        max = Math.max(max, id(e));
      }
      id = max + 1;
    }
    Entity stored = new Entity();
    for (Property p : entity.getProperties()) {
      if (!"ID".equals(p.getName())) {
        stored.addProperty(copy(p));
      }
    }
    stored.getProperties().add(0, prop("ID", id));
    stored.setType(DemoEdmProvider.typeOfSet(entitySet).getFullQualifiedNameAsString());
    stored.setId(URI.create(entitySet + "(" + id + ")"));
    list.add(stored);
    return copy(stored);
  }

  /**
   * Deep insert: creates the entity, then each entity nested inline in its navigation properties (recursively,
   * each in its own set), and links them both ways. Returns a copy of the created top-level entity.
   */
  public synchronized Entity createDeep(String entitySet, Entity entity) {
    Entity created = create(entitySet, entity);
    int id = id(created);
    for (Link l : entity.getNavigationLinks()) {
      String target = nav(entitySet, l.getTitle()).target;
      List<Entity> inline = new ArrayList<>();
      if (l.getInlineEntity() != null) {
        inline.add(l.getInlineEntity());
      }
      if (l.getInlineEntitySet() != null) {
        inline.addAll(l.getInlineEntitySet().getEntities());
      }
      for (Entity child : inline) {
        link(entitySet, id, l.getTitle(), id(createDeep(target, child)));
      }
    }
    return read(entitySet, id);
  }

  /**
   * PUT (merge = false): every property not given becomes null. PATCH (merge = true): only the given properties
   * change. The ID never changes. Returns a copy of the result, or null if there is no such entity.
   */
  public synchronized Entity update(String entitySet, int id, Entity changes, boolean merge) {
    Entity stored = find(entitySet, id);
    if (stored == null) {
      return null;
    }
    if (!merge) {
      stored.getProperties().removeIf(p -> !"ID".equals(p.getName()));
    }
    for (Property p : changes.getProperties()) {
      if (!"ID".equals(p.getName())) {
        merge(stored.getProperties(), p, merge);
      }
    }
    return copy(stored);
  }

  /** Deletes the entity and its links; false if there is no such entity. */
  public synchronized boolean delete(String entitySet, int id) {
    Entity e = find(entitySet, id);
    if (e == null) {
      return false;
    }
    for (String navKey : NAVS.keySet()) {
      if (navKey.startsWith(entitySet + "/")) {
        unlinkAll(entitySet, id, navKey.substring(entitySet.length() + 1));
      }
    }
    list(entitySet).remove(e);
    return true;
  }

  /**
   * Links entitySet(id) to the target entity through nav, and back through the partner; a single-valued end
   * (Product.Supplier) is replaced.
   */
  private void link(String entitySet, int id, String nav, int targetId) {
    Nav n = nav(entitySet, nav);
    if (!n.collection) {
      unlinkAll(entitySet, id, nav);
    }
    if (!nav(n.target, n.partner).collection) {
      unlinkAll(n.target, targetId, n.partner);
    }
    links.computeIfAbsent(key(entitySet, id, nav), k -> new LinkedHashSet<>()).add(targetId);
    links.computeIfAbsent(key(n.target, targetId, n.partner), k -> new LinkedHashSet<>()).add(id);
  }

  /** The Int32 key of an entity. */
  public static int id(Entity entity) {
    return ((Number) entity.getProperty("ID").getValue()).intValue();
  }

  // ---------------------------------------------------------------- internals

  private void unlinkAll(String entitySet, int id, String nav) {
    Nav n = nav(entitySet, nav);
    Set<Integer> targets = links.remove(key(entitySet, id, nav));
    if (targets != null) {
      for (int t : targets) {
        Set<Integer> back = links.get(key(n.target, t, n.partner));
        if (back != null) {
          back.remove(id);
        }
      }
    }
  }

  private static Nav nav(String entitySet, String nav) {
    Nav n = NAVS.get(entitySet + "/" + nav);
    if (n == null) {
      throw new IllegalArgumentException("No navigation property " + nav + " on " + entitySet);
    }
    return n;
  }

  private static String key(String entitySet, int id, String nav) {
    return entitySet + "(" + id + ")/" + nav;
  }

  private List<Entity> list(String entitySet) {
    List<Entity> list = sets.get(entitySet);
    if (list == null) {
      throw new IllegalArgumentException("No entity set " + entitySet);
    }
    return list;
  }

  private Entity find(String entitySet, int id) {
    for (Entity e : list(entitySet)) {
      if (id(e) == id) {
        return e;
      }
    }
    return null;
  }

  /** Puts the property into the list; with merge, a complex value is merged into the complex value there. */
  private static void merge(List<Property> properties, Property p, boolean merge) {
    Property old = properties.stream().filter(x -> x.getName().equals(p.getName())).findFirst().orElse(null);
    if (merge && old != null && old.getValue() instanceof ComplexValue && p.getValue() instanceof ComplexValue) {
      ComplexValue merged = new ComplexValue();
      merged.getValue().addAll(((ComplexValue) old.getValue()).getValue());
      for (Property nested : ((ComplexValue) p.getValue()).getValue()) {
        merge(merged.getValue(), nested, true);
      }
      properties.set(properties.indexOf(old), new Property(old.getType(), old.getName(), ValueType.COMPLEX, merged));
    } else if (old != null) {
      properties.set(properties.indexOf(old), copy(p));
    } else {
      properties.add(copy(p));
    }
  }

  private static Entity copy(Entity e) {
    Entity c = new Entity();
    c.setType(e.getType());
    c.setId(e.getId());
    for (Property p : e.getProperties()) {
      c.addProperty(copy(p));
    }
    return c;
  }

  private static Property copy(Property p) {
    // The JSON deserializer marks geography values PRIMITIVE; the serializer writes GeoJSON only for GEOSPATIAL.
    ValueType valueType = p.getValue() instanceof Geospatial ? ValueType.GEOSPATIAL : p.getValueType();
    return new Property(p.getType(), p.getName(), valueType, p.getValue());
  }

  // ---------------------------------------------------------------- seed helpers

  private static Property prop(String name, Object value) {
    return new Property(null, name, ValueType.PRIMITIVE, value);
  }

  private static Entity entity(int id, Property... props) {
    Entity e = new Entity();
    e.addProperty(prop("ID", id));
    for (Property p : props) {
      e.addProperty(p);
    }
    return e;
  }

  private static Entity product(int id, String name, String description, String releaseDate, int rating,
      double price) {
    return entity(id, prop("Name", name), prop("Description", description),
        prop("ReleaseDate", Timestamp.from(Instant.parse(releaseDate))), prop("Rating", (short) rating),
        prop("Price", price));
  }

  private static Entity supplier(int id, String name, String street, String city, String state, String zip,
      String country, double longitude, double latitude) {
    ComplexValue address = new ComplexValue();
    String[] names = {"Street", "City", "State", "ZipCode", "Country"};
    String[] values = {street, city, state, zip, country};
    for (int i = 0; i < names.length; i++) {
      address.getValue().add(prop(names[i], values[i]));
    }
    Point location = new Point(Dimension.GEOGRAPHY, SRID.valueOf("4326"));
    location.setX(longitude);
    location.setY(latitude);
    return entity(id, prop("Name", name),
        new Property(DemoEdmProvider.ADDRESS.getFullQualifiedNameAsString(), "Address", ValueType.COMPLEX, address),
        new Property("Edm.GeographyPoint", "Location", ValueType.GEOSPATIAL, location),
        prop("Concurrency", 0));
  }
}
