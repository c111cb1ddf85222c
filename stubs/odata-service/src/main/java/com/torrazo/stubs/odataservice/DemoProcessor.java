// Stand-in for the customer's OData service (used only for local runs and tests): reads and writes entities.
package com.torrazo.stubs.odataservice;

import java.net.URI;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.ContextURL.Suffix;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.prefer.Preferences.Return;
import org.apache.olingo.server.api.processor.CountEntityCollectionProcessor;
import org.apache.olingo.server.api.processor.EntityProcessor;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.EntitySerializerOptions;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriParameter;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.queryoption.ExpandItem;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.FilterOption;
import org.apache.olingo.server.api.uri.queryoption.OrderByItem;
import org.apache.olingo.server.api.uri.queryoption.OrderByOption;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.core.uri.parser.Parser;

/**
 * Entity sets (with $filter, $orderby, $skip, $top, $count, $expand, $select), /$count, single entities by key
 * (also through one or more navigation segments), POST with deep insert and bindings, PUT, PATCH and DELETE.
 */
public class DemoProcessor implements CountEntityCollectionProcessor, EntityProcessor {

  private final Storage storage;
  private OData odata;
  private ServiceMetadata serviceMetadata;

  public DemoProcessor(Storage storage) {
    this.storage = storage;
  }

  @Override
  public void init(OData odata, ServiceMetadata serviceMetadata) {
    this.odata = odata;
    this.serviceMetadata = serviceMetadata;
  }

  /** What a resource path addresses: the entity set of the result, its entities, and whether it is single. */
  private static final class Target {
    EdmEntitySet set;
    List<Entity> entities;
    boolean single;
  }

  private static ODataApplicationException error(String message, HttpStatusCode status) {
    return new ODataApplicationException(message, status.getStatusCode(), Locale.ROOT);
  }

  private static int key(List<UriParameter> keys) throws ODataApplicationException {
    try {
      return Integer.parseInt(keys.get(0).getText());
    } catch (NumberFormatException e) {
      throw error("Bad key " + keys.get(0).getText(), HttpStatusCode.BAD_REQUEST);
    }
  }

  private Target resolve(UriInfo uriInfo) throws ODataApplicationException {
    List<UriResource> parts = uriInfo.getUriResourceParts();
    if (!(parts.get(0) instanceof UriResourceEntitySet)) {
      throw error("Only entity sets are supported", HttpStatusCode.NOT_IMPLEMENTED);
    }
    UriResourceEntitySet first = (UriResourceEntitySet) parts.get(0);
    Target t = new Target();
    t.set = first.getEntitySet();
    t.entities = storage.read(t.set.getName());
    if (!first.getKeyPredicates().isEmpty()) {
      Entity e = storage.read(t.set.getName(), key(first.getKeyPredicates()));
      if (e == null) {
        throw error("No entity " + t.set.getName() + "(" + key(first.getKeyPredicates()) + ")",
            HttpStatusCode.NOT_FOUND);
      }
      t.entities = new ArrayList<>(List.of(e));
      t.single = true;
    }
    for (UriResource part : parts.subList(1, parts.size())) {
      if (!(part instanceof UriResourceNavigation)) {
        if (part.getKind() == UriResourceKind.count) {
          continue;
        }
        throw error("Path segment " + part + " is not supported", HttpStatusCode.NOT_IMPLEMENTED);
      }
      UriResourceNavigation nav = (UriResourceNavigation) part;
      String name = nav.getProperty().getName();
      EdmEntitySet targetSet = (EdmEntitySet) t.set.getRelatedBindingTarget(name);
      List<Entity> related = t.entities.isEmpty() ? new ArrayList<>()
          : storage.related(t.set.getName(), Storage.id(t.entities.get(0)), name);
      t.set = targetSet;
      t.entities = related;
      t.single = !nav.getProperty().isCollection();
      if (!nav.getKeyPredicates().isEmpty()) {
        int id = key(nav.getKeyPredicates());
        related.removeIf(e -> Storage.id(e) != id);
        if (related.isEmpty()) {
          throw error("No entity " + targetSet.getName() + "(" + id + ") there", HttpStatusCode.NOT_FOUND);
        }
        t.single = true;
      }
    }
    return t;
  }

  private static List<Entity> filter(List<Entity> entities, FilterOption filter) throws ODataApplicationException {
    if (filter == null) {
      return entities;
    }
    List<Entity> out = new ArrayList<>();
    for (Entity e : entities) {
      if (FilterVisitor.matches(filter.getExpression(), e)) {
        out.add(e);
      }
    }
    return out;
  }

  private static void orderBy(List<Entity> entities, OrderByOption orderBy) throws ODataApplicationException {
    if (orderBy == null) {
      return;
    }
    Map<Entity, List<Object>> keys = new IdentityHashMap<>();
    for (Entity e : entities) {
      List<Object> k = new ArrayList<>();
      for (OrderByItem item : orderBy.getOrders()) {
        k.add(FilterVisitor.eval(item.getExpression(), e));
      }
      keys.put(e, k);
    }
    List<ODataApplicationException> failures = new ArrayList<>();
    entities.sort((a, b) -> {
      for (int i = 0; i < orderBy.getOrders().size(); i++) {
        try {
          int c = FilterVisitor.compare(keys.get(a).get(i), keys.get(b).get(i));
          if (c != 0) {
            return orderBy.getOrders().get(i).isDescending() ? -c : c;
          }
        } catch (ODataApplicationException e) {
          failures.add(e);
        }
      }
      return 0;
    });
    if (!failures.isEmpty()) {
      throw failures.get(0);
    }
  }

  /**
   * Makes the entity ready to serialize: absolute id and edit link, a navigation link for every navigation
   * property, and the expanded ones inlined (recursively for nested $expand).
   */
  private void prepare(Entity entity, EdmEntitySet set, ExpandOption expand, String baseUri)
      throws ODataApplicationException {
    String self = baseUri + "/" + set.getName() + "(" + Storage.id(entity) + ")";
    entity.setId(URI.create(self));
    Link edit = new Link();
    edit.setRel("edit");
    edit.setHref(self);
    entity.setEditLink(edit);
    entity.getNavigationLinks().clear();
    for (String name : set.getEntityType().getNavigationPropertyNames()) {
      Link link = new Link();
      link.setTitle(name);
      link.setRel("http://docs.oasis-open.org/odata/ns/related/" + name);
      link.setHref(self + "/" + name);
      entity.getNavigationLinks().add(link);
    }
    if (expand == null) {
      return;
    }
    for (ExpandItem item : expand.getExpandItems()) {
      List<EdmNavigationProperty> navs = new ArrayList<>();
      if (item.isStar()) {
        for (String name : set.getEntityType().getNavigationPropertyNames()) {
          navs.add(set.getEntityType().getNavigationProperty(name));
        }
      } else {
        UriResource part = item.getResourcePath().getUriResourceParts().get(0);
        if (!(part instanceof UriResourceNavigation)) {
          throw error("Cannot expand " + part, HttpStatusCode.NOT_IMPLEMENTED);
        }
        navs.add(((UriResourceNavigation) part).getProperty());
      }
      for (EdmNavigationProperty nav : navs) {
        EdmEntitySet target = (EdmEntitySet) set.getRelatedBindingTarget(nav.getName());
        List<Entity> related = filter(storage.related(set.getName(), Storage.id(entity), nav.getName()),
            item.getFilterOption());
        for (Entity r : related) {
          prepare(r, target, item.getExpandOption(), baseUri);
        }
        Link link = entity.getNavigationLink(nav.getName());
        if (nav.isCollection()) {
          EntityCollection inline = new EntityCollection();
          inline.getEntities().addAll(related);
          link.setInlineEntitySet(inline);
        } else if (!related.isEmpty()) {
          link.setInlineEntity(related.get(0));
        }
      }
    }
  }

  private ContextURL context(URI serviceRoot, EdmEntitySet set, ExpandOption expand, SelectOption select,
      boolean single) throws ODataLibraryException {
    ContextURL.Builder b = ContextURL.with().serviceRoot(serviceRoot).entitySet(set)
        .selectList(odata.createUriHelper().buildContextURLSelectList(set.getEntityType(), expand, select));
    return (single ? b.suffix(Suffix.ENTITY) : b).build();
  }

  private static URI root(ODataRequest request) {
    return URI.create(request.getRawBaseUri() + "/");
  }

  // ---------------------------------------------------------------- reading

  @Override
  public void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
      ContentType format) throws ODataApplicationException, ODataLibraryException {
    Target t = resolve(uriInfo);
    List<Entity> list = filter(t.entities, uriInfo.getFilterOption());
    orderBy(list, uriInfo.getOrderByOption());
    int count = list.size();
    int skip = uriInfo.getSkipOption() == null ? 0 : uriInfo.getSkipOption().getValue();
    int top = uriInfo.getTopOption() == null ? Integer.MAX_VALUE : uriInfo.getTopOption().getValue();
    list = list.subList(Math.min(skip, count), (int) Math.min((long) skip + top, count));
    EntityCollection collection = new EntityCollection();
    for (Entity e : list) {
      prepare(e, t.set, uriInfo.getExpandOption(), request.getRawBaseUri());
      collection.getEntities().add(e);
    }
    if (uriInfo.getCountOption() != null && uriInfo.getCountOption().getValue()) {
      collection.setCount(count);
    }
    EntityCollectionSerializerOptions options = EntityCollectionSerializerOptions.with()
        .id(request.getRawBaseUri() + "/" + t.set.getName())
        .contextURL(context(root(request), t.set, uriInfo.getExpandOption(), uriInfo.getSelectOption(), false))
        .count(uriInfo.getCountOption()).expand(uriInfo.getExpandOption()).select(uriInfo.getSelectOption())
        .build();
    response.setContent(odata.createSerializer(format)
        .entityCollection(serviceMetadata, t.set.getEntityType(), collection, options).getContent());
    response.setStatusCode(HttpStatusCode.OK.getStatusCode());
    response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
  }

  @Override
  public void countEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo)
      throws ODataApplicationException, ODataLibraryException {
    Target t = resolve(uriInfo);
    int count = filter(t.entities, uriInfo.getFilterOption()).size();
    response.setContent(odata.createFixedFormatSerializer().count(count));
    response.setStatusCode(HttpStatusCode.OK.getStatusCode());
    response.setHeader(HttpHeader.CONTENT_TYPE, ContentType.TEXT_PLAIN.toContentTypeString());
  }

  @Override
  public void readEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType format)
      throws ODataApplicationException, ODataLibraryException {
    Target t = resolve(uriInfo);
    if (t.entities.isEmpty()) { // a single-valued navigation property with nothing linked
      response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
      return;
    }
    writeEntity(request, response, t.set, t.entities.get(0), uriInfo.getExpandOption(), uriInfo.getSelectOption(),
        format, HttpStatusCode.OK);
  }

  private void writeEntity(ODataRequest request, ODataResponse response, EdmEntitySet set, Entity entity,
      ExpandOption expand, SelectOption select, ContentType format, HttpStatusCode status)
      throws ODataApplicationException, ODataLibraryException {
    prepare(entity, set, expand, request.getRawBaseUri());
    EntitySerializerOptions options = EntitySerializerOptions.with()
        .contextURL(context(root(request), set, expand, select, true)).expand(expand).select(select).build();
    response.setContent(odata.createSerializer(format)
        .entity(serviceMetadata, set.getEntityType(), entity, options).getContent());
    response.setStatusCode(status.getStatusCode());
    response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
  }

  // ---------------------------------------------------------------- writing

  private EdmEntitySet writableSet(UriInfo uriInfo, boolean withKey) throws ODataApplicationException {
    List<UriResource> parts = uriInfo.getUriResourceParts();
    if (parts.size() != 1 || !(parts.get(0) instanceof UriResourceEntitySet)
        || ((UriResourceEntitySet) parts.get(0)).getKeyPredicates().isEmpty() == withKey) {
      throw error("Write requests must address " + (withKey ? "Set(key)" : "an entity set"),
          HttpStatusCode.NOT_IMPLEMENTED);
    }
    return ((UriResourceEntitySet) parts.get(0)).getEntitySet();
  }

  private static Return preferredReturn(OData odata, ODataRequest request) {
    return odata.createPreferences(request.getHeaders(HttpHeader.PREFER)).getReturn();
  }

  @Override
  public void createEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
      ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
    EdmEntitySet set = writableSet(uriInfo, false);
    Entity posted = odata.createDeserializer(requestFormat, serviceMetadata)
        .entity(request.getBody(), set.getEntityType()).getEntity();
    Entity created;
    try {
      created = storage.createDeep(set.getName(), posted);
    } catch (IllegalArgumentException e) {
      throw error(e.getMessage(), HttpStatusCode.BAD_REQUEST);
    }
    int id = Storage.id(created);
    String location = request.getRawBaseUri() + "/" + set.getName() + "(" + id + ")";
    response.setHeader(HttpHeader.LOCATION, location);
    if (preferredReturn(odata, request) == Return.MINIMAL) {
      response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
      response.setHeader(HttpHeader.ODATA_ENTITY_ID, location);
      response.setHeader(HttpHeader.PREFERENCE_APPLIED, "return=minimal");
      return;
    }
    // The reply inlines what was deep-inserted, as read back from the store.
    ExpandOption expand = null;
    String expandText = deepExpand(List.of(posted));
    if (!expandText.isEmpty()) {
      try {
        expand = new Parser(serviceMetadata.getEdm(), odata)
            .parseUri(set.getName() + "(" + id + ")", "$expand=" + expandText, null, request.getRawBaseUri())
            .getExpandOption();
      } catch (Exception e) {
        throw error("Cannot expand " + expandText + ": " + e.getMessage(), HttpStatusCode.INTERNAL_SERVER_ERROR);
      }
    }
    writeEntity(request, response, set, created, expand, null, responseFormat, HttpStatusCode.CREATED);
  }

  /** "$expand" text naming the navigation properties that carry inline entities, e.g. "Products($expand=Supplier)". */
  private static String deepExpand(List<Entity> entities) {
    Map<String, List<Entity>> inline = new LinkedHashMap<>();
    for (Entity e : entities) {
      for (Link l : e.getNavigationLinks()) {
        List<Entity> children = inline.computeIfAbsent(l.getTitle(), k -> new ArrayList<>());
        if (l.getInlineEntity() != null) {
          children.add(l.getInlineEntity());
        }
        if (l.getInlineEntitySet() != null) {
          children.addAll(l.getInlineEntitySet().getEntities());
        }
      }
    }
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, List<Entity>> e : inline.entrySet()) {
      String nested = deepExpand(e.getValue());
      sb.append(sb.length() == 0 ? "" : ",").append(e.getKey())
          .append(nested.isEmpty() ? "" : "($expand=" + nested + ")");
    }
    return sb.toString();
  }

  @Override
  public void updateEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
      ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
    EdmEntitySet set = writableSet(uriInfo, true);
    int id = key(((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getKeyPredicates());
    Entity changes = odata.createDeserializer(requestFormat, serviceMetadata)
        .entity(request.getBody(), set.getEntityType()).getEntity();
    Entity updated;
    try {
      updated = storage.update(set.getName(), id, changes, request.getMethod() == HttpMethod.PATCH);
    } catch (IllegalArgumentException e) {
      throw error(e.getMessage(), HttpStatusCode.BAD_REQUEST);
    }
    if (updated == null) {
      throw error("No entity " + set.getName() + "(" + id + ")", HttpStatusCode.NOT_FOUND);
    }
    if (preferredReturn(odata, request) == Return.REPRESENTATION) {
      response.setHeader(HttpHeader.PREFERENCE_APPLIED, "return=representation");
      writeEntity(request, response, set, updated, null, null, responseFormat, HttpStatusCode.OK);
    } else {
      response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
    }
  }

  @Override
  public void deleteEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo)
      throws ODataApplicationException, ODataLibraryException {
    EdmEntitySet set = writableSet(uriInfo, true);
    int id = key(((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getKeyPredicates());
    if (!storage.delete(set.getName(), id)) {
      throw error("No entity " + set.getName() + "(" + id + ")", HttpStatusCode.NOT_FOUND);
    }
    response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
  }
}
