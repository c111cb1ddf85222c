// Stand-in for the customer's OData service (used only for local runs and tests): reads and writes entities.
package com.torrazo.stubs.odataservice;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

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
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.core.uri.parser.Parser;

/**
 * Entity sets (with $filter, $skip, $top, $count, $expand of one level, $select), /$count, single entities by key,
 * POST with deep insert, PUT, PATCH and DELETE.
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

  private static ODataApplicationException error(String message, HttpStatusCode status) {
    return new ODataApplicationException(message, status.getStatusCode(), Locale.ROOT);
  }

  /** The key of Set(key). */
  private static int key(UriInfo uriInfo) {
    UriParameter key = ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getKeyPredicates().get(0);
    // Only the first key predicate is read, as a decimal int, so only single integer keys can be
    // addressed in this stub, while OData V4 also defines composite keys and keys of other
    // primitive types such as strings or GUIDs.
    return Integer.parseInt(key.getText());
  }

  /** The entity set of a request to Set or Set/$count (withKey false) or to Set(key) (withKey true). */
  private static EdmEntitySet entitySet(UriInfo uriInfo, boolean withKey) throws ODataApplicationException {
    List<UriResource> parts = uriInfo.getUriResourceParts();
    int size = parts.get(parts.size() - 1).getKind() == UriResourceKind.count ? parts.size() - 1 : parts.size();
    if (size != 1 || !(parts.get(0) instanceof UriResourceEntitySet)
        || ((UriResourceEntitySet) parts.get(0)).getKeyPredicates().isEmpty() == withKey) {
      throw error("Only an entity set, its /$count and one entity by key can be addressed",
          HttpStatusCode.NOT_IMPLEMENTED);
    }
    return ((UriResourceEntitySet) parts.get(0)).getEntitySet();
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

  /**
   * Makes the entity ready to serialize: absolute id and edit link, a navigation link for every navigation
   * property, and the expanded ones inlined (one level).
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
      if (item.isStar() || item.getExpandOption() != null || item.getFilterOption() != null) {
        throw error("Only $expand of navigation properties by name, one level, is supported",
            HttpStatusCode.NOT_IMPLEMENTED);
      }
      EdmNavigationProperty nav = ((UriResourceNavigation) item.getResourcePath().getUriResourceParts().get(0))
          .getProperty();
      EdmEntitySet target = (EdmEntitySet) set.getRelatedBindingTarget(nav.getName());
      List<Entity> related = storage.related(set.getName(), Storage.id(entity), nav.getName());
      for (Entity r : related) {
        prepare(r, target, null, baseUri);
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
    EdmEntitySet set = entitySet(uriInfo, false);
    // Any $orderby gets 501 in this stub, so results keep the order the store returns them in,
    // while OData V4 defines $orderby as a system query option for sorting a collection.
    if (uriInfo.getOrderByOption() != null) {
      throw error("$orderby is not supported", HttpStatusCode.NOT_IMPLEMENTED);
    }
    List<Entity> list = filter(storage.read(set.getName()), uriInfo.getFilterOption());
    int count = list.size();
    int skip = uriInfo.getSkipOption() == null ? 0 : uriInfo.getSkipOption().getValue();
    int top = uriInfo.getTopOption() == null ? Integer.MAX_VALUE : uriInfo.getTopOption().getValue();
    // All entities inside the $skip/$top window go out in one response, and no @odata.nextLink is
    // ever written, because this stub never splits results into server-side pages.
    list = list.subList(Math.min(skip, count), (int) Math.min((long) skip + top, count));
    EntityCollection collection = new EntityCollection();
    for (Entity e : list) {
      prepare(e, set, uriInfo.getExpandOption(), request.getRawBaseUri());
      collection.getEntities().add(e);
    }
    if (uriInfo.getCountOption() != null && uriInfo.getCountOption().getValue()) {
      collection.setCount(count);
    }
    EntityCollectionSerializerOptions options = EntityCollectionSerializerOptions.with()
        .id(request.getRawBaseUri() + "/" + set.getName())
        .contextURL(context(root(request), set, uriInfo.getExpandOption(), uriInfo.getSelectOption(), false))
        .count(uriInfo.getCountOption()).expand(uriInfo.getExpandOption()).select(uriInfo.getSelectOption())
        .build();
    response.setContent(odata.createSerializer(format)
        .entityCollection(serviceMetadata, set.getEntityType(), collection, options).getContent());
    response.setStatusCode(HttpStatusCode.OK.getStatusCode());
    response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
  }

  @Override
  public void countEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo)
      throws ODataApplicationException, ODataLibraryException {
    EdmEntitySet set = entitySet(uriInfo, false);
    int count = filter(storage.read(set.getName()), uriInfo.getFilterOption()).size();
    response.setContent(odata.createFixedFormatSerializer().count(count));
    response.setStatusCode(HttpStatusCode.OK.getStatusCode());
    response.setHeader(HttpHeader.CONTENT_TYPE, ContentType.TEXT_PLAIN.toContentTypeString());
  }

  @Override
  public void readEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType format)
      throws ODataApplicationException, ODataLibraryException {
    EdmEntitySet set = entitySet(uriInfo, true);
    int id = key(uriInfo);
    Entity entity = storage.read(set.getName(), id);
    if (entity == null) {
      throw error("No entity " + set.getName() + "(" + id + ")", HttpStatusCode.NOT_FOUND);
    }
    writeEntity(request, response, set, entity, uriInfo.getExpandOption(), uriInfo.getSelectOption(),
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

  @Override
  public void createEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
      ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
    EdmEntitySet set = entitySet(uriInfo, false);
    Entity posted = odata.createDeserializer(requestFormat, serviceMetadata)
        .entity(request.getBody(), set.getEntityType()).getEntity();
    Entity created = storage.createDeep(set.getName(), posted);
    int id = Storage.id(created);
    response.setHeader(HttpHeader.LOCATION, request.getRawBaseUri() + "/" + set.getName() + "(" + id + ")");
    // The reply inlines (one level) what was deep-inserted, as read back from the store.
    ExpandOption expand = null;
    String expandText = posted.getNavigationLinks().stream().map(Link::getTitle).distinct()
        .collect(Collectors.joining(","));
    if (!expandText.isEmpty()) {
      try {
        expand = new Parser(serviceMetadata.getEdm(), odata)
            .parseUri(set.getName() + "(" + id + ")", "$expand=" + expandText, null, request.getRawBaseUri())
            .getExpandOption();
      } catch (Exception e) {
        throw error("Cannot expand " + expandText + ": " + e.getMessage(), HttpStatusCode.INTERNAL_SERVER_ERROR);
      }
    }
    // The reply is always 201 with the entity in the body, because this stub never reads the
    // Prefer header, through which OData V4 clients can ask for return=minimal.
    writeEntity(request, response, set, created, expand, null, responseFormat, HttpStatusCode.CREATED);
  }

  @Override
  public void updateEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
      ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
    EdmEntitySet set = entitySet(uriInfo, true);
    int id = key(uriInfo);
    Entity changes = odata.createDeserializer(requestFormat, serviceMetadata)
        .entity(request.getBody(), set.getEntityType()).getEntity();
    if (storage.update(set.getName(), id, changes, request.getMethod() == HttpMethod.PATCH) == null) {
      throw error("No entity " + set.getName() + "(" + id + ")", HttpStatusCode.NOT_FOUND);
    }
    // The reply is always 204 with no body for both PUT and PATCH, because this stub never reads
    // the Prefer header, through which OData V4 clients can ask for return=representation.
    response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
  }

  @Override
  public void deleteEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo)
      throws ODataApplicationException, ODataLibraryException {
    EdmEntitySet set = entitySet(uriInfo, true);
    int id = key(uriInfo);
    if (!storage.delete(set.getName(), id)) {
      throw error("No entity " + set.getName() + "(" + id + ")", HttpStatusCode.NOT_FOUND);
    }
    response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
  }
}
