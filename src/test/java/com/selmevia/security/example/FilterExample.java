/*
 * Builds a Jetty server bound only to the loopback address, with sessions, Shiro's
 * EnvironmentLoaderListener and ShiroFilter in front of a servlet that writes the request URI for
 * any GET. The listener sets up the Shiro environment that ShiroFilter reads at request time. The
 * tests reuse server() and add a connector before starting it.
 */
package com.selmevia.security.example;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.env.EnvironmentLoaderListener;
import org.apache.shiro.web.servlet.ShiroFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Hosts LocalAnonymousFilter in Jetty on localhost, as Shiro loads it from classpath:shiro.ini.
 * Argument: port.
 */
public class FilterExample {

	public static Server server(int port) {
		// Port 0 lets the OS choose; callers read the real port only after start.
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addEventListener(new EnvironmentLoaderListener());
		// Only REQUEST dispatches pass through Shiro; forwards and includes skip it.
		context.addFilter(ShiroFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.getWriter().println("Hello from " + request.getRequestURI());
			}
		}), "/*");
		server.setHandler(context);
		return server;
	}

	public static void main(String[] args) throws Exception {
		Server server = server(Integer.parseInt(args[0]));
		server.start();
		// join blocks until the server stops.
		server.join();
	}
}
