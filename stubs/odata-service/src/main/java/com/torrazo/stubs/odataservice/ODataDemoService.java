// Stand-in for the customer's OData service (used only for local runs and tests): the Jetty server and main class.
package com.torrazo.stubs.odataservice;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataHttpHandler;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;

/**
 * An in-memory OData V4 service on 127.0.0.1 with root http://127.0.0.1:PORT/ODataDemo.svc/.
 * Usage: {@code ODataDemoService PORT [USER PASSWORD basic|digest]}.
 */
public final class ODataDemoService {

  public static final String SERVICE_PATH = "/ODataDemo.svc";
  private static final String STORAGE_ATTRIBUTE = Storage.class.getName();
  private static final String ROLE = "odata";

  private ODataDemoService() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1 && args.length != 4) {
      System.err.println("usage: ODataDemoService PORT [USER PASSWORD basic|digest]");
      System.exit(2);
    }
    int port = Integer.parseInt(args[0]);
    Server server = args.length == 4 ? start(port, args[1], args[2], args[3]) : start(port, null, null, null);
    System.out.println("OData service stand-in at " + serviceRoot(server)
        + (args.length == 4 ? " (" + args[3] + " authentication)" : ""));
    server.join();
  }

  /** Starts a server without authentication; port 0 picks a free port. */
  public static Server start(int port) throws Exception {
    return start(port, null, null, null);
  }

  /**
   * Starts (without blocking) a server on 127.0.0.1 with its own freshly seeded {@link Storage}.
   *
   * @param port   0 picks a free port; see {@link #port(Server)}
   * @param user   null for no authentication; otherwise every request must authenticate as this user
   * @param scheme "basic" or "digest" (used only when user is given)
   */
  public static Server start(int port, String user, String password, String scheme) throws Exception {
    Storage storage = new Storage();
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);

    ServletContextHandler context = new ServletContextHandler(
        user == null ? ServletContextHandler.NO_SESSIONS : ServletContextHandler.SECURITY);
    context.setContextPath("/");
    context.addServlet(new ServletHolder(new ODataServlet(storage)), SERVICE_PATH + "/*");
    if (user != null) {
      context.setSecurityHandler(security(user, password == null ? "" : password, scheme));
    }
    server.setHandler(context);
    server.setAttribute(STORAGE_ATTRIBUTE, storage);
    try {
      server.start();
    } catch (Exception e) {
      server.stop();
      throw e;
    }
    return server;
  }

  /** The in-memory store of a server started by {@link #start}. */
  public static Storage storage(Server server) {
    return (Storage) server.getAttribute(STORAGE_ATTRIBUTE);
  }

  /** The port the server listens on. */
  public static int port(Server server) {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /** http://127.0.0.1:PORT/ODataDemo.svc/ */
  public static String serviceRoot(Server server) {
    return "http://127.0.0.1:" + port(server) + SERVICE_PATH + "/";
  }

  private static ConstraintSecurityHandler security(String user, String password, String scheme) {
    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    if ("basic".equalsIgnoreCase(scheme)) {
      security.setAuthenticator(new BasicAuthenticator());
    } else if ("digest".equalsIgnoreCase(scheme)) {
      security.setAuthenticator(new DigestAuthenticator());
    } else {
      throw new IllegalArgumentException("Authentication scheme must be basic or digest, not " + scheme);
    }
    UserStore users = new UserStore();
    users.addUser(user, new Password(password), new String[] {ROLE});
    HashLoginService login = new HashLoginService("ODataDemo");
    login.setUserStore(users);

    Constraint constraint = new Constraint(scheme.toUpperCase(), ROLE);
    constraint.setAuthenticate(true);
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setPathSpec("/*");
    mapping.setConstraint(constraint);

    security.setRealmName("ODataDemo");
    security.setLoginService(login);
    security.addConstraintMapping(mapping);
    return security;
  }

  /** Hands every request to Olingo's handler with the demo model and processor. */
  private static final class ODataServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final transient Storage storage;

    ODataServlet(Storage storage) {
      this.storage = storage;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
      OData odata = OData.newInstance();
      ODataHttpHandler handler = odata.createHandler(
          odata.createServiceMetadata(new DemoEdmProvider(), new ArrayList<>()));
      handler.register(new DemoProcessor(storage));
      handler.process(request, response);
    }
  }
}
