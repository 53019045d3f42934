// Stand-in for the app's server, for tests and the start; not the real server.
// StubState: the in-memory data (users, devices, rings), loaded once from a seed.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** All server data. Every public method is synchronized; returned trees are copies. */
final class StubState {

    /** Thrown by handlers; becomes HTTP 422 with body "code message". */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    static final int MISSING_PARAMETER = 100, NO_PERMISSION = 1031, UNKNOWN_USER = 2;

    /** Metadata fields of a ring, in reply order (ring/getLOR). */
    static final List<String> METADATA_FIELDS = List.of("id", "lastupdate", "title", "privatetitle",
            "canshare", "status", "sharingstatus", "sharelink", "ringifynote", "usedbynum",
            "wassharedwithall", "sharePermission", "editPermission", "settingsPermission",
            "ringEditPermission", "ringSharePermission");

    static final class User {
        final String uid;
        String firstName, lastName, email, phoneNumber;
        final TreeSet<Integer> rings = new TreeSet<>();
        boolean hasDevice;
        User(String uid) { this.uid = uid; }
    }

    record Device(String devid, User user, String token) {}

    private static final JsonNodeFactory F = JsonNodeFactory.instance;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();   // by uid, seed order
    private final Map<String, Device> devices = new HashMap<>();     // by devid
    private final TreeMap<Integer, ObjectNode> rings = new TreeMap<>();
    private int nextEntryId = 1, nextContactId = 1, nextPropertyId = 1, nextUserNo = 1;

    /** Builds the state from seed JSON ({"users":[...],"rings":[...]}); null or blank = empty. */
    StubState(ObjectMapper mapper, String seedJson) throws java.io.IOException {
        if (seedJson == null || seedJson.isBlank()) return;
        JsonNode seed = mapper.readTree(seedJson);
        long now = System.currentTimeMillis();
        for (JsonNode r : seed.path("rings")) bumpIds(r);
        for (JsonNode r : seed.path("rings")) {
            ObjectNode ring = normalizeRing(r, now);
            rings.put(ring.get("id").asInt(), ring);
        }
        for (JsonNode u : seed.path("users")) {
            User user = new User(u.path("uid").asText(null));
            if (user.uid == null || users.containsKey(user.uid))
                throw new IllegalArgumentException("seed user without uid or duplicate uid: " + u);
            user.firstName = text(u, "firstName");
            user.lastName = text(u, "lastName");
            user.email = text(u, "email");
            user.phoneNumber = text(u, "phoneNumber");
            for (JsonNode id : u.path("rings")) {
                if (!rings.containsKey(id.asInt()))
                    throw new IllegalArgumentException("user " + user.uid + " names unknown ring " + id);
                user.rings.add(id.asInt());
            }
            users.put(user.uid, user);
        }
        for (ObjectNode ring : rings.values())
            if (!ring.hasNonNull("usedbynum")) ring.put("usedbynum", usersOf(ring.get("id").asInt()));
    }

    // ---- users and devices ----

    /** Signs a device in: known devid = same user and token; else first free seed user or a new one. */
    synchronized Device register(String devid) {
        Device known = devices.get(devid);
        if (known != null) return known;
        User user = users.values().stream().filter(u -> !u.hasDevice).findFirst().orElse(null);
        if (user == null) {
            String uid;
            do uid = "u" + nextUserNo++; while (users.containsKey(uid));
            user = new User(uid);
            users.put(uid, user);
        }
        user.hasDevice = true;
        Device device = new Device(devid, user, newToken());
        devices.put(devid, device);
        return device;
    }

    /** The user whose device has this uid and token, else ApiError 2. */
    synchronized User authenticate(String uid, String token) {
        for (Device d : devices.values())
            if (d.user().uid.equals(uid) && d.token().equals(token)) return d.user();
        throw new ApiError(UNKNOWN_USER, "unknown or deactivated user");
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private int usersOf(int ringId) {
        return (int) users.values().stream().filter(u -> u.rings.contains(ringId)).count();
    }

    // ---- rings ----

    /** Metadata of each of the user's rings, ordered by id. */
    synchronized List<ObjectNode> ringsMetadata(User user) {
        List<ObjectNode> list = new ArrayList<>();
        for (int id : user.rings) {
            ObjectNode ring = rings.get(id), meta = F.objectNode();
            if (ring == null) continue;
            for (String field : METADATA_FIELDS) meta.set(field, ring.get(field).deepCopy());
            list.add(meta);
        }
        return list;
    }

    /** A copy of the whole ring, if the user is in it; else ApiError 1031. */
    synchronized ObjectNode ring(User user, int ringId) {
        ObjectNode ring = rings.get(ringId);
        if (ring == null || !user.rings.contains(ringId))
            throw new ApiError(NO_PERMISSION, "no permission");
        return ring.deepCopy();
    }

    /** Sets the given fields (null = unchanged) if the user may edit the ring, else ApiError 1031;
     *  the ring's lastupdate moves on. A copy of the whole ring after. */
    synchronized ObjectNode updateRing(User user, int ringId, String title, String privateTitle, String info, Integer status) {
        ObjectNode ring = rings.get(ringId);
        if (ring == null || !user.rings.contains(ringId) || ring.get("editPermission").asInt() == 0)
            throw new ApiError(NO_PERMISSION, "no permission to edit this ring");
        if (status != null && (status < 0 || status > 5))
            throw new ApiError(MISSING_PARAMETER, "bad parameter status=" + status);
        if (title != null) ring.put("title", title);
        if (privateTitle != null) ring.put("privatetitle", privateTitle);
        if (info != null) ring.put("info", info);
        if (status != null) ring.put("status", status);
        ring.put("lastupdate", Math.max(System.currentTimeMillis(), ring.get("lastupdate").asLong() + 1));
        return ring.deepCopy();
    }

    // ---- seed normalization: fill defaults, stamp lastupdate, assign missing ids ----

    /** Makes later auto-assigned ids start above every id given in the seed. */
    private void bumpIds(JsonNode ring) {
        for (JsonNode e : ring.path("ringentries")) {
            nextEntryId = Math.max(nextEntryId, e.path("id").asInt() + 1);
            for (JsonNode c : e.path("contacts")) {
                nextContactId = Math.max(nextContactId, c.path("id").asInt() + 1);
                for (JsonNode p : c.path("properties"))
                    nextPropertyId = Math.max(nextPropertyId, p.path("id").asInt() + 1);
            }
        }
    }

    /** Ring with exactly the reply fields (in reply order), defaults filled in. A missing
     *  lastupdate is the load time for a ring and the parent's lastupdate below it. */
    private ObjectNode normalizeRing(JsonNode in, long now) {
        if (!in.path("id").canConvertToInt() || in.path("id").asInt() <= 0 || rings.containsKey(in.path("id").asInt()))
            throw new IllegalArgumentException("seed ring without positive unique id: " + in.path("title"));
        ObjectNode out = F.objectNode();
        out.put("id", in.get("id").asInt());
        out.put("lastupdate", in.path("lastupdate").asLong(now));
        out.put("title", in.path("title").asText(""));
        out.put("privatetitle", in.path("privatetitle").asText(out.get("title").asText()));
        out.put("canshare", in.path("canshare").asInt(1));
        out.put("status", in.path("status").asInt(1));
        out.put("sharingstatus", in.path("sharingstatus").asInt(0));
        out.put("sharelink", text(in, "sharelink"));
        out.put("ringifynote", text(in, "ringifynote"));
        if (in.hasNonNull("usedbynum")) out.put("usedbynum", in.get("usedbynum").asInt());
        else out.putNull("usedbynum");            // set once users are known
        out.put("wassharedwithall", in.path("wassharedwithall").asInt(0));
        for (String p : List.of("sharePermission", "editPermission", "settingsPermission",
                "ringEditPermission", "ringSharePermission"))
            out.put(p, in.path(p).asInt(1));
        out.put("info", in.path("info").asText(""));
        out.put("generatecallerid", in.path("generatecallerid").asBoolean(false));
        out.put("imagesnum", in.path("imagesnum").asInt(0));
        out.put("direction", in.path("direction").asInt(0));
        ArrayNode entries = out.putArray("ringentries");
        long stamp = out.get("lastupdate").asLong();   // children default to their ring's time
        for (JsonNode e : in.path("ringentries")) entries.add(normalizeEntry(e, stamp));
        return out;
    }

    private ObjectNode normalizeEntry(JsonNode in, long parentTime) {
        ObjectNode out = F.objectNode();
        out.put("id", in.hasNonNull("id") ? in.get("id").asInt() : nextEntryId++);
        out.put("lastupdate", in.path("lastupdate").asLong(parentTime));
        out.put("status", in.path("status").asInt(1));
        ArrayNode contacts = out.putArray("contacts");
        for (JsonNode c : in.path("contacts")) contacts.add(normalizeContact(c, out.get("lastupdate").asLong()));
        return out;
    }

    private ObjectNode normalizeContact(JsonNode in, long parentTime) {
        ObjectNode out = F.objectNode();
        out.put("id", in.hasNonNull("id") ? in.get("id").asInt() : nextContactId++);
        out.put("lastupdate", in.path("lastupdate").asLong(parentTime));
        for (String s : List.of("relation", "roleInRing", "title", "subtitle"))
            out.put(s, in.path(s).asText(""));
        out.put("hasring", in.path("hasring").asBoolean(false));
        out.put("hasringya", in.path("hasringya").asBoolean(false));
        out.put("userId", in.path("userId").asInt(0));
        ArrayNode props = out.putArray("properties");
        for (JsonNode p : in.path("properties")) {
            ObjectNode prop = props.addObject();
            prop.put("id", p.hasNonNull("id") ? p.get("id").asInt() : nextPropertyId++);
            prop.put("type", p.path("type").asText(""));
            prop.put("value", p.path("value").asText(""));
        }
        return out;
    }

    /** The field as text, or null when missing or null. */
    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }
}
