// Stand-in for the customer's OData service (used only for local runs and tests): evaluates $filter and $orderby.
package com.torrazo.stubs.odataservice;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.Instant;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;

/**
 * Evaluates an expression against one entity. Numbers become BigDecimal and date/time values become Instant,
 * so values of different numeric types compare. Supports eq ne gt ge lt le and or not in, + - * div mod,
 * (nested) property paths, and the string functions contains, startswith, endswith, tolower, toupper, length, trim.
 */
public class FilterVisitor implements ExpressionVisitor<Object> {

  private final Entity entity;

  public FilterVisitor(Entity entity) {
    this.entity = entity;
  }

  /** Evaluates the expression for the entity. */
  public static Object eval(Expression expression, Entity entity) throws ODataApplicationException {
    try {
      return expression.accept(new FilterVisitor(entity));
    } catch (ExpressionVisitException e) {
      throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT, e);
    }
  }

  /** True if the expression is true for the entity. */
  public static boolean matches(Expression expression, Entity entity) throws ODataApplicationException {
    return Boolean.TRUE.equals(eval(expression, entity));
  }

  /** Orders values of the same kind; null sorts first. */
  public static int compare(Object a, Object b) throws ODataApplicationException {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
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
    if (v instanceof BigDecimal) {
      return v;
    }
    if (v instanceof Number) {
      return new BigDecimal(v.toString());
    }
    if (v instanceof Calendar) {
      return ((Calendar) v).toInstant();
    }
    if (v instanceof java.sql.Date || v instanceof java.sql.Time) {
      return v.toString();
    }
    if (v instanceof Date) {
      return ((Date) v).toInstant();
    }
    if (v instanceof TemporalAccessor && ((TemporalAccessor) v).isSupported(ChronoField.INSTANT_SECONDS)) {
      return Instant.from((TemporalAccessor) v);
    }
    return v;
  }

  private static ODataApplicationException badRequest(String message) {
    return new ODataApplicationException(message, HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
  }

  private static ODataApplicationException notImplemented(String what) {
    return new ODataApplicationException(what + " is not supported by this service",
        HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
  }

  private static BigDecimal number(Object v) throws ODataApplicationException {
    if (v instanceof BigDecimal) {
      return (BigDecimal) v;
    }
    throw badRequest("Not a number: " + v);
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
      default:
        break;
    }
    if (left == null || right == null) {
      return null;
    }
    switch (op) {
      case ADD:
        return number(left).add(number(right));
      case SUB:
        return number(left).subtract(number(right));
      case MUL:
        return number(left).multiply(number(right));
      case DIV:
        if (number(right).signum() == 0) {
          throw badRequest("Division by zero");
        }
        return number(left).divide(number(right), MathContext.DECIMAL64);
      case MOD:
        if (number(right).signum() == 0) {
          throw badRequest("Division by zero");
        }
        return number(left).remainder(number(right));
      default:
        throw notImplemented("Operator " + op);
    }
  }

  @Override
  public Object visitBinaryOperator(BinaryOperatorKind op, Object left, List<Object> right)
      throws ODataApplicationException {
    if (op != BinaryOperatorKind.IN) {
      throw notImplemented("Operator " + op);
    }
    for (Object r : right) {
      if (left == null ? r == null : r != null && compare(left, r) == 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Object visitUnaryOperator(UnaryOperatorKind op, Object operand) throws ODataApplicationException {
    if (op == UnaryOperatorKind.NOT) {
      return operand == null ? null : !Boolean.TRUE.equals(operand);
    }
    if (op == UnaryOperatorKind.MINUS) {
      return operand == null ? null : number(operand).negate();
    }
    throw notImplemented("Operator " + op);
  }

  @Override
  public Object visitMethodCall(MethodKind method, List<Object> args) throws ODataApplicationException {
    for (Object a : args) {
      if (a == null) {
        return null;
      }
    }
    String s = args.isEmpty() ? null : Objects.toString(args.get(0));
    switch (method) {
      case CONTAINS:
        return s.contains(args.get(1).toString());
      case STARTSWITH:
        return s.startsWith(args.get(1).toString());
      case ENDSWITH:
        return s.endsWith(args.get(1).toString());
      case TOLOWER:
        return s.toLowerCase(Locale.ROOT);
      case TOUPPER:
        return s.toUpperCase(Locale.ROOT);
      case TRIM:
        return s.trim();
      case LENGTH:
        return BigDecimal.valueOf(s.length());
      default:
        throw notImplemented("Function " + method);
    }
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
    List<Property> properties = entity.getProperties();
    Object value = null;
    for (UriResource part : member.getResourcePath().getUriResourceParts()) {
      if (!(part instanceof UriResourceProperty) || properties == null) {
        throw notImplemented("Path segment " + part);
      }
      String name = ((UriResourceProperty) part).getProperty().getName();
      Property p = properties.stream().filter(x -> x.getName().equals(name)).findFirst().orElse(null);
      value = p == null ? null : p.getValue();
      properties = value instanceof ComplexValue ? ((ComplexValue) value).getValue() : null;
      if (value == null) {
        return null;
      }
    }
    return normalize(value);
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
