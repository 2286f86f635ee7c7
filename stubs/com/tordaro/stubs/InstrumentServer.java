// Stand-in for the instrument server, which can't be had here: a local HTTP server on 127.0.0.1 that
// answers http://instruments.example/piano/instruments with the list of the instrument folders it
// holds (instruments/NAME: instrument.json, samples named by note, icon.png, preview.wav) and serves
// the files that list names. Runs and tests reach it through http.proxyHost/http.proxyPort.
package com.tordaro.stubs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

public class InstrumentServer implements HttpHandler {

    /** The instrument folders beside this file. */
    public static final File DATA = new File("stubs/com/tordaro/stubs/instruments");

    private final File folder;
    private final HttpServer server;
    private final JsonFactory json = new JsonFactory();

    /** Serves the instrument folders under folder on a free port of 127.0.0.1. */
    public InstrumentServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts a server for DATA and points plain-HTTP requests of this JVM at it. */
    public static InstrumentServer start() throws IOException {
        InstrumentServer instrumentServer = new InstrumentServer(DATA);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + instrumentServer.server.getAddress().getPort());
        return instrumentServer;
    }

    public void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request line carries the whole URL; the list names its files by it.
        URI url = URI.create("http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath());
        String[] segments = url.getPath().split("/");
        byte[] body = null;
        if (url.getPath().equals("/piano/instruments")) {
            body = list(url).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (segments.length >= 2 && !segments[segments.length - 2].startsWith(".")) {
            // .../NAME/FILE: a file of one instrument folder.
            File file = new File(new File(folder, segments[segments.length - 2]), segments[segments.length - 1]);
            if (file.isFile()) body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png" : "audio/wav");
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    /**
     * One object a folder: instrument.json's fields as they stand, then name, size, the sample
     * URLs, and the icon and preview URLs when the folder holds them.
     */
    String list(URI url) throws IOException {
        StringWriter text = new StringWriter();
        JsonGenerator out = json.createGenerator(text);
        out.writeStartArray();
        String[] names = folder.list();
        Arrays.sort(names);
        for (String name : names) {
            File directory = new File(folder, name);
            out.writeStartObject();
            JsonParser metadata = json.createParser(new File(directory, "instrument.json"));
            metadata.nextToken();
            while (metadata.nextToken() == JsonToken.FIELD_NAME) out.copyCurrentStructure(metadata);
            metadata.close();
            out.writeStringField("name", name);
            String[] files = directory.list();
            Arrays.sort(files);
            long size = 0;
            out.writeArrayFieldStart("sounds");
            for (String file : files) {
                if (!file.endsWith(".wav") || file.equals("preview.wav")) continue;
                out.writeString(url.resolve(name + "/" + file).toString());
                size += new File(directory, file).length();
            }
            out.writeEndArray();
            out.writeStringField("size", (size + 1023) / 1024 + "KB");
            if (new File(directory, "icon.png").isFile()) out.writeStringField("image", url.resolve(name + "/icon.png").toString());
            if (new File(directory, "preview.wav").isFile()) out.writeStringField("preview_url", url.resolve(name + "/preview.wav").toString());
            out.writeEndObject();
        }
        out.writeEndArray();
        out.close();
        return text.toString();
    }
}
