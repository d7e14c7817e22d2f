/*
 * Stand-in for Flickr's REST API and its photo hosts, which can't be reached here. A small HTTP
 * server on 127.0.0.1 answers the three methods that Cr_flickr calls (flickr.photosets.getPhotos,
 * flickr.galleries.getPhotos, flickr.photos.search) in Flickr's JSON form from the photo list in
 * stubs/flickr/photos.json, refuses an unknown api_key with stat "fail", and serves each photo
 * ("_s.jpg" thumbnail and ".jpg" photo) as a small solid image whose colour is made from the
 * photo's id. Under /files/ it serves files by their path from the working folder, for a
 * screen's dataURL or eventPath. start() also sends the https hosts api.flickr.com and
 * farm<N>.static.flickr.com to it.
 */
package com.elvotra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrStub {

    private static final String PORT_PROPERTY = "flickr.stub.port";
    private static final Pattern PHOTO_PATH = Pattern.compile("/(\\w+)/([^_/]+)_([^_/]+)(_s)?\\.jpg");

    /**
     * Starts the server and the https redirect once per JVM; returns the server's base URL.
     */
    public static synchronized String start() throws IOException {
        String port = System.getProperty(PORT_PROPERTY);
        if (port == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", FlickrStub::handle);
            server.start();
            int serverPort = server.getAddress().getPort();
            port = String.valueOf(serverPort);
            System.setProperty(PORT_PROPERTY, port);
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().matches("api\\.flickr\\.com|farm\\d+\\.static\\.flickr\\.com")) {
                        throw new IOException("no route to " + url.getHost() + " here");
                    }
                    return new URL("http", "127.0.0.1", serverPort, url.getFile()).openConnection();
                }
            });
        }
        return "http://127.0.0.1:" + port;
    }

    // the colour (0xRRGGBB) of a photo's images
    public static int colorOf(String photoId) {
        return (photoId.hashCode() * 0x9E3779B1) >>> 8;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "image/jpeg";
        try {
            Matcher photoPath = PHOTO_PATH.matcher(path);
            if (path.equals("/services/rest/")) {
                body = answer(query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (path.startsWith("/files/")) {
                File file = new File(path.substring("/files/".length()));
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                type = "text/plain";
            } else if (photoPath.matches() && findPhoto(photoPath.group(1), photoPath.group(2), photoPath.group(3))) {
                body = image(photoPath.group(2), photoPath.group(4) != null);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static JSONObject data() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/flickr/photos.json").toPath()), StandardCharsets.UTF_8));
    }

    private static boolean findPhoto(String server, String id, String secret) throws IOException, JSONException {
        JSONArray photos = data().getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            if (photo.getString("id").equals(id) && photo.getString("secret").equals(secret)
                    && photo.getString("server").equals(server)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject answer(Map<String, String> params) throws IOException, JSONException {
        JSONObject data = data();
        if (!strings(data.getJSONArray("apiKeys")).contains(params.get("api_key"))) {
            return fail(100, "Invalid API Key (Key not found)");
        }
        String method = String.valueOf(params.get("method"));
        String listKey;
        String wanted;
        switch (method) {
            case "flickr.photosets.getPhotos":
                listKey = "sets";
                wanted = params.get("photoset_id");
                break;
            case "flickr.galleries.getPhotos":
                listKey = "galleries";
                wanted = params.get("gallery_id");
                break;
            case "flickr.photos.search":
                listKey = "tags";
                wanted = params.get("tags");
                break;
            default:
                return fail(112, "Method \"" + method + "\" not found");
        }
        int perPage = params.containsKey("per_page") ? Integer.parseInt(params.get("per_page")) : 100;
        List<String> wantedValues = Arrays.asList(String.valueOf(wanted).split(","));
        JSONArray found = new JSONArray();
        int total = 0;
        JSONArray photos = data.getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            // A search matches only the tags argument, on any one of its comma-separated tags, and
            // ignores Flickr's other search arguments, such as text.
            List<String> values = listKey.equals("tags") ? Arrays.asList(photo.getString("tags").split(" "))
                    : strings(photo.getJSONArray(listKey));
            if (values.stream().anyMatch(wantedValues::contains)) {
                total++;
                if (found.length() < perPage) {
                    found.put(new JSONObject().put("id", photo.getString("id")).put("secret", photo.getString("secret"))
                            .put("server", photo.getString("server")).put("farm", photo.getInt("farm"))
                            .put("title", photo.getString("title")));
                }
            }
        }
        if (total == 0 && !listKey.equals("tags")) {
            return fail(1, (listKey.equals("sets") ? "Photoset" : "Gallery") + " not found");
        }
        // page and pages are always 1 and any page argument is ignored, unlike Flickr, which
        // counts pages from total and per_page and returns the page asked for; here, matches past
        // per_page only add to total.
        JSONObject page = new JSONObject().put("page", 1).put("pages", 1).put("perpage", perPage)
                .put("total", total).put("photo", found);
        // The photoset answer carries only the paging fields and the photo list, unlike Flickr's,
        // which also gives the set's id, owner and title.
        return new JSONObject().put(listKey.equals("sets") ? "photoset" : "photos", page).put("stat", "ok");
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("stat", "fail").put("code", code).put("message", message);
    }

    private static byte[] image(String photoId, boolean thumbnail) throws IOException {
        // Every image is one solid colour. The thumbnail is 75x75 like Flickr's _s square, but the
        // plain .jpg photo is 240x160, whereas Flickr serves its suffixless size at 500 pixels on
        // the longest side.
        BufferedImage image = new BufferedImage(thumbnail ? 75 : 240, thumbnail ? 75 : 160, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, colorOf(photoId));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
