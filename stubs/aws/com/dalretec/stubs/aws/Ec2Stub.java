/* Stand-in for AWS (placeholder, being written). */
package com.dalretec.stubs.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class Ec2Stub implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws java.io.IOException {
        exchange.sendResponseHeaders(501, -1);
        exchange.close();
    }
}
