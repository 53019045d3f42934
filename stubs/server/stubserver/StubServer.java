// Stand-in for the app's server, for tests and the start; not the real server.
// StubServer: the HTTP side (127.0.0.1 only), one dispatch on the path to small handlers.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubserver.StubState.ApiError;
import stubserver.StubState.User;

/**
 * Serves the app's API from an in-memory {@link StubState}. Base URL: http://127.0.0.1:port/;
 * every request carries devid, uid, token as query parameters. Errors are HTTP 422 with the
 * plain-text body "code message".
 */
public final class StubServer {

    /** One request as the handlers see it: parsed query parameters and the raw body. */
    private record Call(Map<String, String> params, byte[] raw) {
        private static final ObjectMapper JSON = new ObjectMapper();

        String param(String name) { return params.getOrDefault(name, ""); }

        /** The body as JSON; an empty body is an empty object. Bad JSON is error 100. */
        JsonNode body() {
            String text = new String(raw, StandardCharsets.UTF_8);
            if (text.isBlank()) return JSON.createObjectNode();
            try { return JSON.readTree(text); }
            catch (IOException e) { throw new ApiError(StubState.MISSING_PARAMETER, "body is not JSON"); }
        }

        String required(String name) {
            String v = params.get(name);
            if (v == null || v.isEmpty())
                throw new ApiError(StubState.MISSING_PARAMETER, "missing parameter " + name);
            return v;
        }

        int requiredInt(String name) {
            String v = required(name);
            try { return Integer.parseInt(v); }
            catch (NumberFormatException e) {
                throw new ApiError(StubState.MISSING_PARAMETER, "bad parameter " + name + "=" + v);
            }
        }
    }

    private interface Handler { JsonNode handle(Call call) throws IOException; }

    private final ObjectMapper mapper = new ObjectMapper();
    private final StubState state;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile boolean verbose;

    private StubServer(int port, String seedJson) throws IOException {
        state = new StubState(mapper, seedJson);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.createContext("/board/getPostContent", this::servePostContent);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on the port (0 = any free one) with the seed file's data (null = empty state). */
    public static StubServer start(int port, File seedFile) throws IOException {
        String seed = seedFile == null ? null : Files.readString(seedFile.toPath(), StandardCharsets.UTF_8);
        return new StubServer(port, seed);
    }

    /** Starts on the port (0 = any free one) with the seed given as JSON text (null = empty state). */
    public static StubServer start(int port, String seedJson) throws IOException {
        return new StubServer(port, seedJson);
    }

    public int port() { return http.getAddress().getPort(); }

    /** The problem reports uploaded so far, each the zip's bytes, oldest first. */
    public List<byte[]> feedbackZips() { return state.feedbacks(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Usage: StubServer &lt;port&gt; [seed.json]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: StubServer <port> [seed.json]");
            System.exit(1);
        }
        StubServer server = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        server.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("StubServer (stand-in, not the real server) at http://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }

    // ---- dispatch: "METHOD path" -> handler; add new endpoints here ----

    private Handler route(String method, String path) {
        return switch (path) {
            case "/user/register" -> "POST".equals(method) ? this::register : null;
            case "/ring/getLOR" -> "GET".equals(method) ? this::getLOR : null;
            case "/ring/getRing" -> "GET".equals(method) ? this::getRing : null;
            case "/ring/deleteRing" -> "POST".equals(method) ? this::deleteRing : null;
            case "/user/registerPush" -> "POST".equals(method) ? this::registerPush : null;
            case "/board/getBoard" -> "GET".equals(method) ? this::getBoard : null;
            case "/board/addPost" -> "POST".equals(method) ? this::addPost : null;
            case "/board/markRead" -> "POST".equals(method) ? this::markRead : null;
            case "/board/updateSettings" -> "POST".equals(method) ? this::updateBoardSettings : null;
            case "/ring/ringifySetMetaData" -> "POST".equals(method) ? this::ringifySetMetaData : null;
            case "/ring/ringifyUploadImage" -> "POST".equals(method) ? this::ringifyUploadImage : null;
            case "/user/updateUserInformation" -> "POST".equals(method) ? this::updateUserInformation : null;
            case "/user/getAllChanges" -> "POST".equals(method) ? this::getAllChanges : null;
            case "/user/deactivate" -> "POST".equals(method) ? this::deactivate : null;
            case "/user/provideFeedback" -> "POST".equals(method) ? this::provideFeedback : null;
            case "/ring/getRingImage" -> "GET".equals(method) ? this::getRingImage : null;
            case "/ring/updateRing" -> "POST".equals(method) ? this::updateRing : null;
            case "/ring/addContactsFromRings" -> "POST".equals(method) ? this::addContactsFromRings : null;
            case "/ring/addEntries" -> "POST".equals(method) ? this::addEntries : null;
            case "/ring/shareAsCUR" -> "POST".equals(method) ? this::shareAsCUR : null;
            case "/user/inviteUsers" -> "POST".equals(method) ? this::inviteUsers : null;
            default -> null;
        };
    }

    // ---- handlers ----

    private JsonNode register(Call call) {
        StubState.Device device = state.register(call.required("devid"));
        ObjectNode reply = state.userDetails(device.user());
        reply.put("devToken", device.token());
        reply.put("devID", device.devid());
        reply.put("userSignedIn", true);
        return reply;
    }

    private JsonNode updateUserInformation(Call call) {
        state.updateUser(signedIn(call), call.body());
        return mapper.createObjectNode();
    }

    private JsonNode getAllChanges(Call call) {
        return state.changes(signedIn(call), call.body());
    }

    private JsonNode deactivate(Call call) {
        state.deactivate(signedIn(call), call.param("devid"), call.requiredInt("action"));
        return mapper.createObjectNode();
    }

    /** Keeps the uploaded zip as it came. */
    private JsonNode provideFeedback(Call call) {
        signedIn(call);
        state.addFeedback(call.raw());
        return mapper.createObjectNode();
    }

    private JsonNode getLOR(Call call) {
        User user = signedIn(call);
        ObjectNode reply = mapper.createObjectNode();
        var metadata = state.ringsMetadata(user);
        reply.put("lastupdate", metadata.stream().mapToLong(m -> m.get("lastupdate").asLong()).max().orElse(0));
        reply.putArray("ringsMetadata").addAll(metadata);
        return reply;
    }

    private JsonNode getRing(Call call) {
        User user = signedIn(call);
        return state.ring(user, call.requiredInt("ringid"));
    }

    private JsonNode deleteRing(Call call) {
        state.leaveRing(signedIn(call), call.requiredInt("ringid"));
        return mapper.createObjectNode();
    }

    private JsonNode registerPush(Call call) {
        String regId = call.body().path("regid").asText("");
        if (regId.isEmpty()) throw new ApiError(StubState.MISSING_PARAMETER, "missing regid");
        state.registerPush(signedIn(call), regId);
        return mapper.createObjectNode();
    }

    /** The push registration id the user's device handed in, or null: for tests. */
    public String pushId(String uid) { return state.pushId(uid); }

    private JsonNode getBoard(Call call) {
        return state.boardFor(signedIn(call), call.required("boardtype"), call.requiredInt("boardid"));
    }

    private JsonNode addPost(Call call) {
        String text = call.body().path("text").asText("");
        if (text.isBlank()) throw new ApiError(StubState.MISSING_PARAMETER, "missing text");
        return state.addPost(signedIn(call), call.required("boardtype"), call.requiredInt("boardid"), text);
    }

    private JsonNode markRead(Call call) {
        long postId;
        try { postId = Long.parseLong(call.required("postid")); }
        catch (NumberFormatException e) { throw new ApiError(StubState.MISSING_PARAMETER, "bad parameter postid"); }
        state.markRead(signedIn(call), call.required("boardtype"), call.requiredInt("boardid"), postId);
        return mapper.createObjectNode();
    }

    private JsonNode updateBoardSettings(Call call) {
        return state.updateBoardSettings(signedIn(call), call.required("boardtype"), call.requiredInt("boardid"),
                call.body().path("notifications").asBoolean(true));
    }

    /** GET board/getPostContent?postId=: the post's image as PNG bytes; errors as elsewhere. */
    private void servePostContent(HttpExchange ex) throws IOException {
        int status = 200;
        String contentType = "image/png";
        byte[] bytes;
        try {
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            long postId;
            try { postId = Long.parseLong(params.getOrDefault("postId", "")); }
            catch (NumberFormatException e) { throw new ApiError(StubState.MISSING_PARAMETER, "bad parameter postId"); }
            User user = state.authenticate(params.getOrDefault("uid", ""), params.getOrDefault("token", ""));
            bytes = state.postContent(user, postId);
        } catch (ApiError e) {
            status = 422;
            contentType = "text/plain";
            bytes = (e.code + " " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        if (verbose) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** A new ring from photographed pages: made at once, being ringified, its pages to follow. */
    private JsonNode ringifySetMetaData(Call call) {
        User user = signedIn(call);
        String title = call.body().path("title").asText("");
        if (title.isBlank()) throw new ApiError(StubState.MISSING_PARAMETER, "missing title");
        ObjectNode reply = mapper.createObjectNode();
        reply.put("ringid", state.ringify(user, title, call.body().path("ringifynote").asText("")));
        reply.put("imagesnum", 0);
        return reply;
    }

    /** One page (a JPEG body) of a ring being ringified; the reply counts the pages stored. */
    private JsonNode ringifyUploadImage(Call call) {
        User user = signedIn(call);
        if (!"image/jpeg".equals(call.param("imageformat")))
            throw new ApiError(StubState.MISSING_PARAMETER, "bad parameter imageformat");
        int ringId = call.requiredInt("ringid");
        ObjectNode reply = mapper.createObjectNode();
        reply.put("ringid", ringId);
        reply.put("imagesnum", state.addRingifyPage(user, ringId, call.requiredInt("imageindex"), call.raw()));
        return reply;
    }

    /** The page image itself (PNG bytes), not JSON. */
    private JsonNode getRingImage(Call call) {
        User user = signedIn(call);
        return BinaryNode.valueOf(state.ringImage(user, call.requiredInt("ringid"), call.requiredInt("imageindex"),
                "thumbnail".equals(call.param("imagesize"))));
    }

    /** Changes the fields given; a missing one stays as it is. Replies the whole ring. */
    private JsonNode updateRing(Call call) {
        User user = signedIn(call);
        Map<String, String> fields = new HashMap<>();
        for (String field : List.of("title", "privatetitle", "info", "status", "generatecallerid"))
            if (call.params().containsKey(field)) fields.put(field, call.params().get(field));
        return state.updateRing(user, call.requiredInt("ringid"), fields);
    }

    /** Body {"all":[{"ringid":r,"recs":[contact ids]}]}: copies of those contacts join the ring. */
    private JsonNode addContactsFromRings(Call call) {
        User user = signedIn(call);
        int ringId = call.requiredInt("ringid");
        List<JsonNode> contacts = new ArrayList<>();
        for (JsonNode from : call.body().path("all"))
            contacts.addAll(state.contacts(user, from.path("ringid").asInt(), from.path("recs")));
        for (JsonNode contact : contacts)
            state.addEntry(user, ringId, mapper.createObjectNode().set("contacts", mapper.createArrayNode().add(contact)));
        return mapper.createObjectNode();
    }

    /** Body {"ringentries":[{"contacts":[...]}]}: each entry joins the ring with new ids. */
    private JsonNode addEntries(Call call) {
        User user = signedIn(call);
        int ringId = call.requiredInt("ringid");
        for (JsonNode entry : call.body().path("ringentries")) state.addEntry(user, ringId, entry);
        return mapper.createObjectNode();
    }

    /** Shares the ring with its contacts; createlink=true gives it a share link. Body as inviteUsers. Replies the ring. */
    private JsonNode shareAsCUR(Call call) {
        User user = signedIn(call);
        int ringId = call.requiredInt("ringid");
        ObjectNode ring = state.shareAsCUR(user, ringId, call.params().get("publictitle"),
                "true".equals(call.param("sharewithall")), "true".equals(call.param("createlink")),
                "http://127.0.0.1:" + port() + "/r/");
        state.invite(user, ringId, call.body());
        return ring;
    }

    /** Body {"others":[{"name","emails","phones"}],"fromrings":{"all":[...]}}: the invitees are recorded. */
    private JsonNode inviteUsers(Call call) {
        state.invite(signedIn(call), 0, call.body());
        return mapper.createObjectNode();
    }

    /** The invitations recorded so far, oldest first, each {"uid","ringid","others","fromrings"}. */
    public List<JsonNode> invitations() { return state.invitations(); }

    private User signedIn(Call call) {
        return state.authenticate(call.param("uid"), call.param("token"));
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status;
        String contentType, body;
        byte[] binary = null;                      // an image reply is sent as it is
        try {
            Handler handler = route(method, path);
            if (handler == null) {
                status = route("GET", path) != null || route("POST", path) != null ? 405 : 404;
                contentType = "text/plain";
                body = status == 405 ? "method not allowed" : "not found";
            } else {
                Map<String, String> params = query(ex.getRequestURI().getRawQuery());
                byte[] raw;
                try (InputStream in = ex.getRequestBody()) { raw = in.readAllBytes(); }

                JsonNode reply = handler.handle(new Call(params, raw));
                status = 200;
                contentType = "application/json";
                body = mapper.writeValueAsString(reply);
                if (reply.isBinary()) binary = reply.binaryValue();
            }
        } catch (ApiError e) {
            status = 422;
            contentType = "text/plain";
            body = e.code + " " + e.getMessage();
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            status = 500;
            contentType = "text/plain";
            body = "internal error: " + e;
        }
        if (verbose) System.err.println(method + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = binary != null ? binary : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", binary != null ? "image/png" : contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new ApiError(StubState.MISSING_PARAMETER, "bad query encoding: " + pair);
            }
        }
        return params;
    }
}
