// Stand-in for the app's server, for tests and the start; not the real server.
// StubState: the in-memory data (users, devices, rings, config, notifications, boards, problem
// reports), loaded once from a seed.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/** All server data. Every public method is synchronized; returned trees are copies. */
final class StubState {

    /** Thrown by handlers; becomes HTTP 422 with body "code message". */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    static final int MISSING_PARAMETER = 100, UPDATE_USER_INFORMATION = 130, NO_PERMISSION = 1031, UNKNOWN_USER = 2;
    /** Ring status of a ring made from photographed pages, until someone types them in. */
    static final int BEING_RINGIFIED = 3;
    /** Device actions of user/deactivate: the whole user, or only the calling device. */
    static final int DEACTIVATE = 1, FORGET_DEVICE = 2;

    /** Metadata fields of a ring, in reply order (ring/getLOR). */
    static final List<String> METADATA_FIELDS = List.of("id", "lastupdate", "title", "privatetitle",
            "canshare", "status", "sharingstatus", "sharelink", "ringifynote", "usedbynum",
            "wassharedwithall", "sharePermission", "editPermission", "settingsPermission",
            "ringEditPermission", "ringSharePermission");

    static final class User {
        final String uid;
        long userId;                        // the numeric id board posts name their sender by
        String firstName, lastName, phoneNumber;
        /** {id, addr, verified ("true"/"false")} in order; the first is the user's e-mail. */
        final List<ObjectNode> emails = new ArrayList<>();
        long lastupdate;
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
    private final Map<Integer, TreeMap<Integer, byte[]>> ringifyPages = new HashMap<>();  // by ring, then page
    private final Map<Integer, List<byte[]>> images = new HashMap<>();  // ring id -> page PNGs
    /** Config key -> value, changed at configLastupdate. */
    private final Map<String, String> config = new TreeMap<>();
    private long configLastupdate;
    /** Each {id, lastupdate, uids: [...], ...}; a user sees those naming its uid. */
    private final List<ObjectNode> notifications = new ArrayList<>();
    private final List<byte[]> feedbacks = new ArrayList<>();
    private int nextEntryId = 1, nextContactId = 1, nextPropertyId = 1, nextUserNo = 1, nextEmailId = 1;
    private final Map<String, Board> boards = new LinkedHashMap<>();   // by "type:id"
    private long nextUserId = 1, nextPostId = 1;
    private final Map<String, String> pushIds = new HashMap<>();       // uid -> push registration id
    private final List<ObjectNode> invitations = new ArrayList<>();

    /** Builds the state from seed JSON ({"users":[...],"rings":[...],"config":{...},
     *  "notifications":[...],"boards":[...]}); null or blank = empty. */
    StubState(ObjectMapper mapper, String seedJson) throws java.io.IOException {
        configLastupdate = System.currentTimeMillis();
        if (seedJson == null || seedJson.isBlank()) return;
        JsonNode seed = mapper.readTree(seedJson);
        long now = configLastupdate;
        seed.path("config").fields().forEachRemaining(e -> config.put(e.getKey(), e.getValue().asText()));
        for (JsonNode n : seed.path("notifications")) notifications.add(stamped(n, now));
        for (JsonNode r : seed.path("rings")) bumpIds(r);
        for (JsonNode r : seed.path("rings")) {
            ObjectNode ring = normalizeRing(r, now);
            rings.put(ring.get("id").asInt(), ring);
            List<byte[]> pages = new ArrayList<>();
            for (JsonNode image : r.path("images")) pages.add(Base64.getDecoder().decode(image.asText()));
            images.put(ring.get("id").asInt(), pages);
        }
        for (JsonNode u : seed.path("users")) {
            User user = new User(u.path("uid").asText(null));
            if (user.uid == null || users.containsKey(user.uid))
                throw new IllegalArgumentException("seed user without uid or duplicate uid: " + u);
            user.userId = nextUserId++;
            user.firstName = text(u, "firstName");
            user.lastName = text(u, "lastName");
            user.phoneNumber = text(u, "phoneNumber");
            user.lastupdate = u.path("lastupdate").asLong(now);
            for (JsonNode e : u.path("emails"))
                addEmail(user, e.path("addr").asText(), e.path("verified").asBoolean(false));
            for (JsonNode id : u.path("rings")) {
                if (!rings.containsKey(id.asInt()))
                    throw new IllegalArgumentException("user " + user.uid + " names unknown ring " + id);
                user.rings.add(id.asInt());
            }
            users.put(user.uid, user);
        }
        for (ObjectNode ring : rings.values())
            if (!ring.hasNonNull("usedbynum")) ring.put("usedbynum", usersOf(ring.get("id").asInt()));
        for (JsonNode b : seed.path("boards")) seedBoard(b);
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
            user.userId = nextUserId++;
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

    /** Where pushes for the user go from now on. */
    synchronized void registerPush(User user, String regId) {
        pushIds.put(user.uid, regId);
    }

    synchronized String pushId(String uid) {
        return pushIds.get(uid);
    }

    /** The user's details as user/register and the "user" change carry them. */
    synchronized ObjectNode userDetails(User user) {
        ObjectNode out = F.objectNode();
        out.put("uid", user.uid);
        out.put("userId", user.userId);
        out.put("firstName", user.firstName);
        out.put("lastName", user.lastName);
        out.put("email", user.emails.isEmpty() ? null : user.emails.get(0).get("addr").asText());
        out.put("phoneNumber", user.phoneNumber);
        ArrayNode emails = out.putArray("emails");
        for (ObjectNode e : user.emails) emails.add(e.deepCopy());
        out.put("lastupdate", user.lastupdate);
        return out;
    }

    /** New names, then each e-mail operation in order: U (id, addr), A (addr), D (id). A blank
     *  added address is nothing to add; a blank changed address or an unknown id is error 130
     *  and changes nothing. */
    synchronized void updateUser(User user, JsonNode update) {
        List<ObjectNode> emails = new ArrayList<>();
        for (ObjectNode e : user.emails) emails.add(e.deepCopy());
        int nextId = nextEmailId;
        for (JsonNode op : update.path("emails")) {
            String addr = op.path("addr").asText("").trim();
            ObjectNode target = emails.stream().filter(e -> e.get("id").asInt() == op.path("id").asInt(-1)).findFirst().orElse(null);
            switch (op.path("op").asText()) {
                case "A" -> { if (!addr.isEmpty()) emails.add(emailNode(nextId++, addr, false)); }
                case "U" -> {
                    if (addr.isEmpty()) throw new ApiError(UPDATE_USER_INFORMATION, "empty e-mail address");
                    if (target == null) throw new ApiError(UPDATE_USER_INFORMATION, "unknown e-mail " + op.path("id"));
                    target.put("addr", addr).put("verified", "false");
                }
                case "D" -> {
                    if (target == null) throw new ApiError(UPDATE_USER_INFORMATION, "unknown e-mail " + op.path("id"));
                    emails.remove(target);
                }
                default -> throw new ApiError(UPDATE_USER_INFORMATION, "unknown e-mail operation " + op.path("op"));
            }
        }
        nextEmailId = nextId;
        user.emails.clear();
        user.emails.addAll(emails);
        user.firstName = update.path("firstName").asText(user.firstName);
        user.lastName = update.path("lastName").asText(user.lastName);
        user.lastupdate = Math.max(System.currentTimeMillis(), user.lastupdate + 1);
    }

    /** What changed for the user since the times asked about: one member per kind with news. */
    synchronized ObjectNode changes(User user, JsonNode request) {
        ObjectNode reply = F.objectNode();
        for (JsonNode asked : request.path("changerequest")) {
            long since = asked.path("lastupdate").asLong(0);
            switch (asked.path("infotype").asText()) {
                case "config" -> {
                    if (configLastupdate <= since) break;
                    ObjectNode c = reply.putObject("config");
                    c.put("lastupdate", configLastupdate);
                    ArrayNode values = c.putArray("config");
                    config.forEach((key, value) -> values.addObject().put("key", key).put("value", value));
                }
                case "notifs" -> newer(reply, "notifs", notifications, user, since);
                case "boards" -> newer(reply, "boards", boardsListed(user), user, since);
                case "user" -> { if (user.lastupdate > since) reply.set("user", userDetails(user)); }
                default -> { }
            }
        }
        return reply;
    }

    /** Signs out every device of the user (DEACTIVATE) or only this one (FORGET_DEVICE). */
    synchronized void deactivate(User user, String devid, int action) {
        if (action != DEACTIVATE && action != FORGET_DEVICE)
            throw new ApiError(MISSING_PARAMETER, "bad parameter action=" + action);
        devices.values().removeIf(d -> d.user() == user && (action == DEACTIVATE || d.devid().equals(devid)));
        user.hasDevice = devices.values().stream().anyMatch(d -> d.user() == user);
    }

    synchronized void addFeedback(byte[] zip) {
        feedbacks.add(zip.clone());
    }

    synchronized List<byte[]> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    private void addEmail(User user, String addr, boolean verified) {
        user.emails.add(emailNode(nextEmailId++, addr, verified));
    }

    private static ObjectNode emailNode(int id, String addr, boolean verified) {
        ObjectNode e = F.objectNode();
        e.put("id", id);
        e.put("addr", addr);
        e.put("verified", String.valueOf(verified));
        return e;
    }

    /** Adds {lastupdate, name: [...]} with the user's items newer than since, if there are any. */
    private static void newer(ObjectNode reply, String name, List<ObjectNode> items, User user, long since) {
        List<ObjectNode> news = new ArrayList<>();
        for (ObjectNode item : items) {
            boolean seen = false;
            for (JsonNode uid : item.path("uids")) seen |= uid.asText().equals(user.uid);
            if (seen && item.get("lastupdate").asLong() > since) news.add(item);
        }
        if (news.isEmpty()) return;
        ObjectNode out = reply.putObject(name);
        out.put("lastupdate", news.stream().mapToLong(n -> n.get("lastupdate").asLong()).max().getAsLong());
        ArrayNode list = out.putArray(name);
        for (ObjectNode item : news) list.add(item.deepCopy().without("uids"));
    }

    private static ObjectNode stamped(JsonNode in, long now) {
        ObjectNode out = in.deepCopy();
        if (!out.hasNonNull("lastupdate")) out.put("lastupdate", now);
        return out;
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

    /** Takes the ring off the user's list; a ring no user has any more is gone. */
    synchronized void leaveRing(User user, int ringId) {
        ring(user, ringId);
        user.rings.remove(ringId);
        if (usersOf(ringId) == 0) rings.remove(ringId);
    }

    // ---- boards: a ring's board and chats, their posts, what each user has read ----

    /** One post; from == null is a post of the system. The image is a solid colour. */
    record Post(long id, User from, String text, String imageColor, int width, int height, long time) {}

    static final class Board {
        final String type;                  // "ring" or "chat"
        final int id;
        String title;                       // a chat's own; a ring's board takes the ring's
        final TreeSet<String> members = new TreeSet<>();   // a chat's users (uid)
        final List<Post> posts = new ArrayList<>();
        final Map<String, Long> lastRead = new HashMap<>();          // uid -> last post id read
        final Map<String, Boolean> notifications = new HashMap<>();  // uid -> notify of new posts
        Board(String type, int id) { this.type = type; this.id = id; }
    }

    /** The board, if the user may see it (a ring's members, a chat's members); else ApiError 1031. */
    private Board board(User user, String type, int id) {
        Board board = boards.get(type + ":" + id);
        if ("ring".equals(type) && board == null && user.rings.contains(id)) {
            board = new Board(type, id);                    // a ring's board exists while it has none yet
            boards.put(type + ":" + id, board);
        }
        boolean member = board != null && ("ring".equals(type) ? user.rings.contains(id) : board.members.contains(user.uid));
        if (!member) throw new ApiError(NO_PERMISSION, "no permission");
        return board;
    }

    /** The board as the user sees it: title, settings, posts with sender and read mark. */
    synchronized ObjectNode boardFor(User user, String type, int id) {
        Board board = board(user, type, id);
        ObjectNode out = F.objectNode();
        out.put("id", id);
        out.put("type", type);
        JsonNode ring = rings.get(id);
        out.put("title", "ring".equals(type) ? ring.get("privatetitle").asText(ring.get("title").asText()) : board.title);
        out.put("lastupdate", board.posts.isEmpty() ? 0 : board.posts.get(board.posts.size() - 1).time());
        out.putObject("settings").put("notifications", board.notifications.getOrDefault(user.uid, true));
        long lastRead = board.lastRead.getOrDefault(user.uid, 0L);
        ArrayNode posts = out.putArray("posts");
        for (Post p : board.posts) posts.add(postFor(p, p.from() == user || p.id() <= lastRead));
        return out;
    }

    private ObjectNode postFor(Post p, boolean read) {
        ObjectNode out = F.objectNode();
        out.put("id", p.id());
        if (p.from() != null) {
            ObjectNode sender = out.putObject("sender");
            sender.put("userId", p.from().userId);
            sender.put("userNameFirst", (p.from().firstName + " " + (p.from().lastName == null ? "" : p.from().lastName)).trim());
        }
        out.put("text", p.text());
        out.put("hasmedia", p.imageColor() != null);
        out.put("timestamp", p.time());
        out.put("read", read);
        return out;
    }

    /** The user's boards as the "boards" change lists them: {id, type, title, lastupdate, uids}. */
    private List<ObjectNode> boardsListed(User user) {
        List<ObjectNode> listed = new ArrayList<>();
        for (Board board : new ArrayList<>(boards.values())) {
            ObjectNode out;
            try { out = boardFor(user, board.type, board.id); }
            catch (ApiError notTheirs) { continue; }
            out.remove(List.of("settings", "posts"));
            out.putArray("uids").add(user.uid);
            listed.add(out);
        }
        return listed;
    }

    /** Adds the user's text post to the board; the reply is the post as stored. */
    synchronized ObjectNode addPost(User user, String type, int id, String text) {
        Board board = board(user, type, id);
        Post post = new Post(nextPostId++, user, text, null, 0, 0, System.currentTimeMillis());
        board.posts.add(post);
        return postFor(post, true);
    }

    /** The user has read the board's posts up to this one. */
    synchronized void markRead(User user, String type, int id, long postId) {
        Board board = board(user, type, id);
        board.lastRead.merge(user.uid, postId, Math::max);
    }

    synchronized ObjectNode updateBoardSettings(User user, String type, int id, boolean notifications) {
        board(user, type, id).notifications.put(user.uid, notifications);
        return (ObjectNode) boardFor(user, type, id).get("settings");
    }

    /** The image of a post on a board the user may see, as PNG; else ApiError 1031. */
    synchronized byte[] postContent(User user, long postId) {
        for (Board board : boards.values())
            for (Post p : board.posts)
                if (p.id() == postId && p.imageColor() != null) {
                    board(user, board.type, board.id);
                    return solidPng(p.width(), p.height(), p.imageColor());
                }
        throw new ApiError(NO_PERMISSION, "no permission");
    }

    /** A PNG of one colour ("#rrggbb"). */
    static byte[] solidPng(int width, int height, String color) {
        int rgb = Integer.parseInt(color.substring(1), 16);
        byte[] row = new byte[1 + 3 * width];
        for (int x = 0; x < width; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16); row[2 + 3 * x] = (byte) (rgb >> 8); row[3 + 3 * x] = (byte) rgb;
        }
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream(), out = new java.io.ByteArrayOutputStream();
        for (int y = 0; y < height; y++) raw.writeBytes(row);
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        java.io.ByteArrayOutputStream idat = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0});
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(out, "IHDR", ihdr.array());
        pngChunk(out, "IDAT", idat.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(java.io.ByteArrayOutputStream out, String type, byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        out.writeBytes(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A seed board: {"type","id","title","members":[uid],"lastread":{uid:postId},"posts":[
     *  {"id","from":uid (none = system),"text","image":{"color","width","height"},"time"}]}. */
    private void seedBoard(JsonNode in) {
        Board board = new Board(in.path("type").asText("ring"), in.path("id").asInt());
        board.title = in.path("title").asText("");
        for (JsonNode m : in.path("members")) board.members.add(m.asText());
        for (JsonNode p : in.path("posts")) {
            long id = p.hasNonNull("id") ? p.get("id").asLong() : nextPostId;
            nextPostId = Math.max(nextPostId, id + 1);
            JsonNode image = p.get("image");
            board.posts.add(new Post(id, p.hasNonNull("from") ? users.get(p.get("from").asText()) : null, text(p, "text"),
                    image == null ? null : image.path("color").asText("#808080"),
                    image == null ? 0 : image.path("width").asInt(320), image == null ? 0 : image.path("height").asInt(240),
                    p.path("time").asLong(System.currentTimeMillis())));
        }
        in.path("lastread").fields().forEachRemaining(e -> board.lastRead.put(e.getKey(), e.getValue().asLong()));
        boards.put(board.type + ":" + board.id, board);
    }

    /** Makes a ring for the user from a photographed list's metadata; its pages come next. */
    synchronized int ringify(User user, String title, String note) {
        ObjectNode in = F.objectNode();
        in.put("id", rings.isEmpty() ? 1 : rings.lastKey() + 1);
        in.put("title", title);
        in.put("ringifynote", note);
        in.put("status", BEING_RINGIFIED);
        in.put("usedbynum", 1);
        ObjectNode ring = normalizeRing(in, System.currentTimeMillis());
        int id = ring.get("id").asInt();
        rings.put(id, ring);
        ringifyPages.put(id, new TreeMap<>());
        user.rings.add(id);
        return id;
    }

    /** Stores a page (JPEG) of the user's ring being ringified; returns how many pages it has. */
    synchronized int addRingifyPage(User user, int ringId, int index, byte[] jpeg) {
        TreeMap<Integer, byte[]> pages = ringifyPages.get(ringId);
        if (pages == null || !user.rings.contains(ringId))
            throw new ApiError(NO_PERMISSION, "no permission");
        if (jpeg.length < 2 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8)
            throw new ApiError(MISSING_PARAMETER, "page is not a JPEG image");
        pages.put(index, jpeg);
        ObjectNode ring = rings.get(ringId);
        ring.put("imagesnum", pages.size());
        ring.put("lastupdate", Math.max(System.currentTimeMillis(), ring.get("lastupdate").asLong() + 1));
        return pages.size();
    }

    /** Page image (PNG) of the user's ring; a thumbnail is a quarter of its size each way. */
    synchronized byte[] ringImage(User user, int ringId, int index, boolean thumbnail) {
        ring(user, ringId);
        List<byte[]> pages = images.getOrDefault(ringId, List.of());
        if (index < 0 || index >= pages.size())
            throw new ApiError(MISSING_PARAMETER, "no image " + index);
        return thumbnail ? scaled(pages.get(index), 4) : pages.get(index);
    }

    private static byte[] scaled(byte[] png, int divisor) {
        try {
            BufferedImage full = ImageIO.read(new ByteArrayInputStream(png));
            BufferedImage small = new BufferedImage(Math.max(1, full.getWidth() / divisor),
                    Math.max(1, full.getHeight() / divisor), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(full, 0, 0, small.getWidth(), small.getHeight(), null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets the given fields (title, privatetitle, info, status need editPermission, generatecallerid
     *  settingsPermission), stamps a newer lastupdate and returns a copy of the whole ring. */
    synchronized ObjectNode updateRing(User user, int ringId, Map<String, String> fields) {
        ObjectNode ring = rings.get(ringId);
        boolean settings = fields.containsKey("generatecallerid"), edit = fields.size() > (settings ? 1 : 0);
        if (ring == null || !user.rings.contains(ringId) || (settings && ring.get("settingsPermission").asInt() == 0)
                || (edit && ring.get("editPermission").asInt() == 0))
            throw new ApiError(NO_PERMISSION, "no permission");
        fields.forEach((field, value) -> {
            switch (field) {
                case "status" -> ring.put(field, Integer.parseInt(value));
                case "generatecallerid" -> ring.put(field, "1".equals(value));
                default -> ring.put(field, value);
            }
        });
        ring.put("lastupdate", Math.max(System.currentTimeMillis(), ring.get("lastupdate").asLong() + 1));
        return ring.deepCopy();
    }

    /** The ring, if the user is in it and may edit it; else ApiError 1031. */
    private ObjectNode editableRing(User user, int ringId) {
        ObjectNode ring = rings.get(ringId);
        if (ring == null || !user.rings.contains(ringId) || ring.get("editPermission").asInt() == 0)
            throw new ApiError(NO_PERMISSION, "no permission");
        return ring;
    }

    /** Moves the ring's lastupdate (and returns it) so the next list of rings brings it again. */
    private long touch(ObjectNode ring) {
        long now = Math.max(System.currentTimeMillis(), ring.get("lastupdate").asLong() + 1);
        ring.put("lastupdate", now);
        return now;
    }

    /** Copies of the ring's contacts with these ids; an id the ring lacks is ApiError 100. */
    synchronized List<JsonNode> contacts(User user, int ringId, JsonNode recs) {
        ObjectNode ring = ring(user, ringId);
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode rec : recs) {
            JsonNode contact = null;
            for (JsonNode e : ring.path("ringentries"))
                for (JsonNode c : e.path("contacts"))
                    if (c.path("id").asInt() == rec.asInt()) contact = c;
            if (contact == null) throw new ApiError(MISSING_PARAMETER, "no contact " + rec + " in ring " + ringId);
            found.add(contact);
        }
        return found;
    }

    /** Adds the entry and its contacts to the ring under new ids; every contact needs a title. */
    synchronized void addEntry(User user, int ringId, JsonNode entry) {
        ObjectNode ring = editableRing(user, ringId), copy = F.objectNode();
        ArrayNode contacts = copy.putArray("contacts");
        for (JsonNode c : entry.path("contacts")) {
            if (c.path("title").asText("").isBlank()) throw new ApiError(MISSING_PARAMETER, "contact without title");
            ObjectNode contact = c.deepCopy();
            contact.remove(List.of("id", "lastupdate"));
            for (JsonNode p : contact.path("properties")) ((ObjectNode) p).remove("id");
            contacts.add(contact);
        }
        if (contacts.isEmpty()) throw new ApiError(MISSING_PARAMETER, "entry without contacts");
        ((ArrayNode) ring.get("ringentries")).add(normalizeEntry(copy, touch(ring)));
    }

    /** Makes the ring shared with its contacts (CUR), if it may be shared; returns a copy. */
    synchronized ObjectNode shareAsCUR(User user, int ringId, String publicTitle, boolean withAll, boolean createLink, String linkBase) {
        ring(user, ringId);
        ObjectNode ring = rings.get(ringId);
        if (ring.get("canshare").asInt() == 0) throw new ApiError(NO_PERMISSION, "no permission");
        ring.put("sharingstatus", 4);
        if (publicTitle != null && !publicTitle.isBlank()) ring.put("title", publicTitle);
        if (withAll) ring.put("wassharedwithall", 1);
        if (createLink && ring.path("sharelink").isNull()) {
            byte[] bytes = new byte[6];
            random.nextBytes(bytes);
            ring.put("sharelink", linkBase + HexFormat.of().formatHex(bytes));
        }
        touch(ring);
        return ring.deepCopy();
    }

    /** Records whom the user invited (ring 0: to the app). */
    synchronized void invite(User user, int ringId, JsonNode body) {
        ObjectNode invitation = F.objectNode();
        invitation.put("uid", user.uid);
        invitation.put("ringid", ringId);
        invitation.set("others", body.path("others").isArray() ? body.get("others").deepCopy() : F.arrayNode());
        invitation.set("fromrings", body.path("fromrings").isObject() ? body.get("fromrings").deepCopy() : F.objectNode());
        invitations.add(invitation);
    }

    synchronized List<JsonNode> invitations() {
        List<JsonNode> copies = new ArrayList<>();
        for (ObjectNode invitation : invitations) copies.add(invitation.deepCopy());
        return copies;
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
        out.put("imagesnum", in.path("imagesnum").asInt(in.path("images").size()));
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
        for (String s : List.of("relation", "roleInRing", "title"))
            out.put(s, in.path(s).asText(""));
        out.put("subtitle", in.path("subtitle").asText(null));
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
