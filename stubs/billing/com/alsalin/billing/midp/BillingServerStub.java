// Stand-in for the MAS billing server, which cannot be had: an HTTP server on an ephemeral
// loopback port. It answers 'N' (unpaid) with an OTA-SUBSCRIBER-ID header holding the id it
// assigned to the caller; only a test's own call to pay() makes it answer 'Y'.
package com.alsalin.billing.midp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class BillingServerStub implements HttpHandler {
	final HttpServer server;
	final Map<String, String> subscribers = new HashMap<String, String>();
	boolean paid;
	int requests;

	public BillingServerStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/MasCmd?c=TrialActiveRun";
	}

	public synchronized void pay() {
		paid = true;
	}

	public synchronized int requests() {
		return requests;
	}

	public synchronized String subscriberOf(String caller) {
		String id = subscribers.get(caller);
		if (id == null) {
			id = "SUB" + (subscribers.size() + 1);
			subscribers.put(caller, id);
		}
		return id;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		requests++;
		byte[] body = (paid ? "Y" : "N").getBytes("US-ASCII");
		exchange.getResponseHeaders().set("OTA-SUBSCRIBER-ID", subscriberOf(exchange.getRemoteAddress().getAddress().getHostAddress()));
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}
}
