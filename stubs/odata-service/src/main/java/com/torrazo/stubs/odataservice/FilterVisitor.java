// Stand-in for the customer's OData service (used only for local runs and tests): evaluates $filter.
package com.torrazo.stubs.odataservice;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;

/**
 * Evaluates an expression against one entity. Numbers become BigDecimal, so values of different numeric types
 * compare. Supports eq ne gt ge lt le and or over primitive properties and literals.
 */
public class FilterVisitor implements ExpressionVisitor<Object> {

  private final Entity entity;

  public FilterVisitor(Entity entity) {
    this.entity = entity;
  }

  /** True if the expression is true for the entity. */
  public static boolean matches(Expression expression, Entity entity) throws ODataApplicationException {
    try {
      return Boolean.TRUE.equals(expression.accept(new FilterVisitor(entity)));
    } catch (ExpressionVisitException e) {
      throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT, e);
    }
  }

  /** Orders values of the same kind. */
  private static int compare(Object a, Object b) throws ODataApplicationException {
    if (a instanceof BigDecimal && b instanceof BigDecimal) {
      return ((BigDecimal) a).compareTo((BigDecimal) b);
    }
    if (a instanceof Comparable && a.getClass() == b.getClass()) {
      @SuppressWarnings("unchecked")
      Comparable<Object> ca = (Comparable<Object>) a;
      return ca.compareTo(b);
    }
    throw badRequest("Cannot compare " + a + " with " + b);
  }

  private static Object normalize(Object v) {
    return v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v;
  }

  private static ODataApplicationException badRequest(String message) {
    return new ODataApplicationException(message, HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
  }

  private static ODataApplicationException notImplemented(String what) {
    return new ODataApplicationException(what + " is not supported by this service",
        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
  }

  @Override
  public Object visitBinaryOperator(BinaryOperatorKind op, Object left, Object right) throws ODataApplicationException {
    switch (op) {
      case AND:
        return Boolean.TRUE.equals(left) && Boolean.TRUE.equals(right);
      case OR:
        return Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right);
      case EQ:
        return left == null || right == null ? left == right : compare(left, right) == 0;
      case NE:
        return left == null || right == null ? left != right : compare(left, right) != 0;
      case GT:
        return left != null && right != null && compare(left, right) > 0;
      case GE:
        return left != null && right != null && compare(left, right) >= 0;
      case LT:
        return left != null && right != null && compare(left, right) < 0;
      case LE:
        return left != null && right != null && compare(left, right) <= 0;
      // Only and, or and the six comparison operators are evaluated in this stub, while OData V4
      // also defines has and the arithmetic operators add, sub, mul, div and mod; those reach this
      // branch and get 501.
      default:
        throw notImplemented("Operator " + op);
    }
  }

  @Override
  public Object visitBinaryOperator(BinaryOperatorKind op, Object left, List<Object> right)
      throws ODataApplicationException {
    throw notImplemented("Operator " + op);
  }

  @Override
  public Object visitUnaryOperator(UnaryOperatorKind op, Object operand) throws ODataApplicationException {
    // The unary operators that OData V4 defines for $filter, not and negation, both get 501 in
    // this stub.
    throw notImplemented("Operator " + op);
  }

  @Override
  public Object visitMethodCall(MethodKind method, List<Object> args) throws ODataApplicationException {
    // Every built-in function that OData V4 defines for $filter, such as contains, startswith,
    // tolower or year, gets 501 in this stub.
    throw notImplemented("Function " + method);
  }

  @Override
  public Object visitLiteral(Literal literal) throws ODataApplicationException {
    EdmType type = literal.getType();
    String text = literal.getText();
    if (type == null || "null".equals(text)) {
      return null;
    }
    if (!(type instanceof EdmPrimitiveType)) {
      throw notImplemented("Literal " + text);
    }
    if (text.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) { // any numeric literal, without precision checks
      return new BigDecimal(text);
    }
    EdmPrimitiveType pt = (EdmPrimitiveType) type;
    try {
      return normalize(pt.valueOfString(pt.fromUriLiteral(text), null, null, null, null, null, pt.getDefaultType()));
    } catch (EdmPrimitiveTypeException e) {
      throw badRequest("Bad literal " + text);
    }
  }

  @Override
  public Object visitMember(Member member) throws ODataApplicationException {
    List<UriResource> parts = member.getResourcePath().getUriResourceParts();
    if (parts.size() != 1 || !(parts.get(0) instanceof UriResourcePrimitiveProperty)) {
      throw notImplemented("Path " + parts);
    }
    Property p = entity.getProperty(((UriResourcePrimitiveProperty) parts.get(0)).getProperty().getName());
    return p == null ? null : normalize(p.getValue());
  }

  @Override
  public Object visitLambdaExpression(String functionName, String variableName, Expression expression)
      throws ODataApplicationException {
    throw notImplemented("Lambda " + functionName);
  }

  @Override
  public Object visitAlias(String aliasName) throws ODataApplicationException {
    throw notImplemented("Alias " + aliasName);
  }

  @Override
  public Object visitTypeLiteral(EdmType type) throws ODataApplicationException {
    throw notImplemented("Type literal");
  }

  @Override
  public Object visitLambdaReference(String variableName) throws ODataApplicationException {
    throw notImplemented("Lambda reference");
  }

  @Override
  public Object visitEnum(EdmEnumType type, List<String> enumValues) throws ODataApplicationException {
    throw notImplemented("Enum");
  }
}
