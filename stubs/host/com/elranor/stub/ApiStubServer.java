/*
 * Stand-in for the loyalty-card app's REST API server, the backend that
 * com.elranor.zippyapi.ZippyApiService talks to. Written from the app's own callers and model
 * classes, for local runs and Robolectric tests. It listens on 127.0.0.1 only and keeps all data
 * in memory, seeded at start-up with a few plain entries (see seed()).
 */
package com.elranor.stub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-process use: {@code ApiStubServer s = ApiStubServer.start(0)}, then {@code s.url()},
 * {@code s.port()}, {@code s.lastPhoneCode()}, {@code s.expireTokens()} and {@code s.stop()}.
 * {@code main} starts it on the port given as first argument (default 8080).
 */
public final class ApiStubServer {

    /**
     * token() needs both values to match exactly; any other pair is refused with 401 and the
     * OAuth2 error invalid_client.
     */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /** The grant URL that ZippyApi.loginWithFacebook sends, and ZippyApiService.GRANT_TYPE_FACEBOOK. */
    public static final List<String> FACEBOOK_GRANTS = List.of(
            "https://api.cardwallet.example/security/grants/facebook",
            "https://api.rewards-app.example/security/grants/facebook");
    /**
     * Sent as expires_in, and in milliseconds for expiry: a token issued at time T expires at T +
     * 3600 * 1000 = T + 3,600,000 ms.
     */
    public static final long TOKEN_LIFETIME_SECONDS = 3600;
    /**
     * A bit in a user's verified flags: the seeded demo user has 1 | 4 = 5. updateUser clears it
     * when phone_primary changes, and verifyPhone sets it again.
     */
    public static final int VERIFIED_PHONE = 4;

    /** Times are UTC. The app swaps the space for 'T', and ISO8601Utils needs the zone. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'+00:00'");
    /**
     * The fields updateUser copies from a body and userJson writes back, as "" when the account
     * has none.
     */
    private static final String[] PROFILE_FIELDS = {"first_name", "last_name", "title", "gender",
        "email_alternate", "address_line1", "address_line2", "suburb", "state", "postcode",
        "phone_primary", "phone_alternate", "profile_picture", "over_18", "dob"};
    /**
     * Matches "</users/12>", "/users/12" and "12"; each bracket is optional on its own, and a
     * leading minus is accepted, so "-5" parses and then fails find with 404.
     */
    private static final Pattern USER_URI = Pattern.compile("^<?(?:/users/)?(-?\\d+)>?$");
    /**
     * Either "/business/" or "/businesses/" is accepted before the id; the id has no sign.
     */
    private static final Pattern BUSINESS_URI = Pattern.compile("^<?(?:/business(?:es)?/)?(\\d+)>?$");
    /**
     * Unlike the user and business patterns, both brackets are required here:
     * "</qrcodes/02FREE0001/resolve/user>" gives the slug 02FREE0001 as group 1.
     */
    private static final Pattern MERGE_URI = Pattern.compile("^</qrcodes/([A-Za-z0-9]+)/resolve/user>$");
    /** Every logo and image is this 16x16 green square, big enough for the app's getPixel(2, 2). */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFk"
            + "lEQVR42mPQqzUiCTGMahjVMHw1AAB63t0BySdljwAAAABJRU5ErkJggg==");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService executor;
    private final String base;
    /**
     * Source of the 40-character hex access and refresh tokens, see randomHex.
     */
    private final SecureRandom secure = new SecureRandom();
    /**
     * Fixed seed: each new server issues the same sequence of phone verification codes, so runs
     * can be repeated.
     */
    private final Random phoneCodes = new Random(20240601L);

    /**
     * Linked maps keep insertion order, and ids only grow, so lists built from them come out in id
     * order.
     */
    private final Map<Integer, UserRec> users = new LinkedHashMap<>();
    private final Map<Integer, QrRec> qrcodes = new LinkedHashMap<>();
    private final Map<Integer, CardRec> cards = new LinkedHashMap<>();
    private final Map<Integer, Biz> businesses = new LinkedHashMap<>();
    private final Map<Integer, Reward> rewards = new LinkedHashMap<>();
    private final List<Place> places = new ArrayList<>();
    /**
     * Both maps hold the same Token object, one keyed by its access string, the other by its
     * refresh string; refreshing or revoking removes both entries.
     */
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    /**
     * Keyed by app id, the path part after /devices/appreleases/latest/.
     */
    private final Map<String, JsonObject> releases = new HashMap<>();
    /**
     * Keys are "refereeId:businessId", so a member can be referred to each business only once.
     */
    private final Set<String> referrals = new HashSet<>();
    /**
     * Every PUT /stats entry of every user, in arrival order; an entry's id is its position plus
     * one.
     */
    private final List<JsonObject> stats = new ArrayList<>();
    /**
     * The first account made, the seeded demo user, gets 1001, so its own code's slug is
     * "01U0001001".
     */
    private int nextUserId = 1001;
    private int nextQrId = 1;
    private int nextCardId = 1;
    private String lastPhoneCode;
    /**
     * Used as the HTTP status when a refresh token is unknown or already used.
     */
    private int refusedRefreshStatus = 400;
    /**
     * Null refuses nothing: addCard requires a non-blank bar_code before comparing, so a null here
     * never matches.
     */
    private String refusedCardNumber;

    // RECORDS //

    private static final class UserRec {
        /**
         * verified is a bit set (see VERIFIED_PHONE); status 1 means active, and both token() and
         * authenticate refuse any other value. An account made by a FACEBOOK_GRANTS login has
         * email "" and no password, so the password grant never matches it.
         */
        int id, verified, status = 1;
        String email = "", password, fbToken, origin, pendingPhoneCode;
        JsonElement agreement;
        final Map<String, String> profile = new HashMap<>();
        final Map<Integer, Wallet> wallets = new LinkedHashMap<>(); // business id -> wallet
        final Map<Integer, Claim> claims = new HashMap<>(); // reward id -> activations
    }

    /**
     * ownerId null means the code is free to be linked by merge; carried holds the points that
     * move into the new owner's wallets then.
     */
    private static final class QrRec {
        int id, status = 1;
        String slug;
        Integer ownerId;
        final Map<Integer, Integer> carried = new LinkedHashMap<>(); // business id -> points
    }

    /**
     * status comes from the card body, or 1 when the body has none.
     */
    private static final class CardRec {
        int id, userId, status;
        String name, barcodeType, barcode, image, description;
    }

    /**
     * referral is "R" + user id + "B" + business id, e.g. "R1001B2"; nothing here sets render to
     * false.
     */
    private static final class Wallet {
        int points;
        String referral;
        boolean render = true;
    }

    /**
     * count is how many times the caller has used a reward, last the UTC time of the latest use.
     */
    private static final class Claim {
        int count;
        LocalDateTime last;
    }

    /**
     * expiresAt is in epoch milliseconds, compared with System.currentTimeMillis().
     */
    private static final class Token {
        String access, refresh;
        int userId;
        long expiresAt;
    }

    /**
     * protocolRelativeLogo makes businessJson drop "http:" from the logo URL; checkinPoints,
     * refererAward and featureRefer go into the business's config object, and refer() reads the
     * last two.
     */
    private record Biz(int id, String name, String url, String address1, String address2, String suburb,
                       String state, String postcode, String phone, boolean protocolRelativeLogo,
                       double latitude, double longitude, int checkinPoints, int refererAward,
                       boolean featureRefer) { }

    /**
     * period is an ISO-8601 duration string passed through as is (e.g. "PT5M"); total caps how
     * often one user may claim the item.
     */
    private record Reward(int id, String type, String name, int businessId, String period, int total,
                          String finePrint, List<String> tags) { }

    /**
     * file() only lowercases and swaps spaces for hyphens: "Kids Corner" gives "kids-corner.png".
     */
    private record Place(int tagId, String title, double latitude, double longitude) {
        String file() {
            return title.toLowerCase().replace(' ', '-') + ".png";
        }
    }

    /**
     * status is the HTTP status and body the JSON sent; route builds it under the server lock,
     * handle sends it.
     */
    private record Reply(int status, JsonElement body) { }

    /** Answered as {"message": ...}, plus the OAuth2 "error" code on the token endpoint. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String error; // OAuth2 error code, or null

        /**
         * error is non-null only for token endpoint failures; handle then adds it to the body and
         * sends no WWW-Authenticate header.
         */
        ApiError(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    /**
     * Throws instead of returning, so a failed check ends the request at once; handle turns the
     * ApiError into the response.
     */
    private static void check(boolean ok, int status, String message) {
        if (!ok) {
            throw new ApiError(status, null, message);
        }
    }

    /**
     * invalid_client is answered 401 and every other OAuth2 error code 400; error must not be
     * null.
     */
    private static void checkGrant(boolean ok, String error, String message) {
        if (!ok) {
            throw new ApiError(error.equals("invalid_client") ? 401 : 400, error, message);
        }
    }

    // LIFECYCLE //

    private ApiStubServer(int port) throws IOException {
        // Bound to the loopback address only; backlog 0 leaves the queue length to the system
        // default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // Daemon threads don't keep the JVM alive, which is why main joins its own thread to keep
        // running.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        // One context for "/": every path reaches handle, which serves the images and routes the
        // rest itself.
        http.createContext("/", this::handle);
        // Read back from the bound address, so with port 0 the URL holds the port the system
        // picked.
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        // Seeding in the constructor means the data is there before start() lets the first request
        // in.
        seed();
    }

    /** Starts a freshly seeded server; port 0 picks a free port (see {@link #port()}). */
    public static ApiStubServer start(int port) throws IOException {
        ApiStubServer server = new ApiStubServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:8080 */
    public String url() {
        return base;
    }

    public void stop() {
        // stop(0) doesn't wait for running exchanges; shutdownNow then interrupts the handler
        // threads.
        http.stop(0);
        executor.shutdownNow();
    }

    /** The phone verification code issued most recently (also printed to stdout), or null. */
    public synchronized String lastPhoneCode() {
        return lastPhoneCode;
    }

    /** Test hook: every access token issued so far counts as expired; refresh tokens stay valid. */
    public synchronized void expireTokens() {
        // Set to 1 ms in the past: authenticate then answers 401 "Access token expired", while
        // presentedToken still finds the token, so revoke keeps working.
        accessTokens.values().forEach(t -> t.expiresAt = System.currentTimeMillis() - 1);
    }

    /** Test hook: the HTTP status that refuses an unknown refresh token (400 by default, as OAuth2 has it). */
    public synchronized void refuseRefreshTokensWith(int status) {
        // The refusal still carries the error invalid_grant, so a 401 set here comes without the
        // WWW-Authenticate header.
        refusedRefreshStatus = status;
    }

    /** Test hook: uploads of a card with this number are answered 503, as by a server that can't take them now. */
    public synchronized void refuseCardUploads(String number) {
        refusedCardNumber = number;
    }

    /** Test hook: the cards of the account with this email, as GET /security/ping lists them. */
    public synchronized List<JsonObject> cards(String email) {
        List<JsonObject> list = new ArrayList<>();
        // Cards are found by their owner's user id, so the email lookup is matched against every
        // card.
        cards.values().stream().filter(c -> c.userId == byEmail(email).id).forEach(c -> list.add(cardJson(c, true)));
        return list;
    }

    /** Test hook: the catalogue (and the businesses' reward lists) become empty. */
    public synchronized void clearCatalogue() {
        // businessJson and catalogue read rewards, so business reward lists and the catalogue turn
        // empty and claims answer 404; the users' Claim records stay.
        rewards.clear();
    }

    /** Test hook: the catalogue item's tags become these, e.g. an empty list. */
    public synchronized void setTags(int id, List<String> tags) {
        Reward r = rewards.get(id);
        // Records can't be changed, so a copy replaces the entry; putting an existing key keeps
        // its place in the linked map.
        rewards.put(id, new Reward(id, r.type(), r.name(), r.businessId(), r.period(), r.total(), r.finePrint(), tags));
    }

    public static void main(String[] args) throws Exception {
        // The first argument must be a whole number, e.g. 0 for a free port; without one the
        // server uses 8080.
        ApiStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("API stub listening on " + server.url());
        // Waits forever; the server ends through the shutdown hook, which stops it when the JVM
        // exits.
        Thread.currentThread().join();
    }

    // SEED DATA //

    private void seed() {
        // Business 1 has referrals on (award 100); business 2 has them off, so refer() refuses it
        // with 400, and its logo URL is sent protocol-relative.
        businesses.put(1, new Biz(1, "Corner Bakery", "https://bakery.example", "12 Market Street", "Shop 3",
                "Brisbane City", "QLD", "4000", "07 3000 0001", false, -27.4698, 153.0251, 10, 100, true));
        businesses.put(2, new Biz(2, "Riverside Coffee", "https://coffee.example", "88 River Road", "",
                "South Brisbane", "QLD", "4101", "07 3000 0002", true, -27.4810, 153.0234, 5, 50, false));

        // Tag ids 1 to 4 in this order, shared by the tags list and the catalogue's locations.
        places.add(new Place(1, "Ekka", -27.4513, 153.0335));
        places.add(new Place(2, "Main Arena", -27.4508, 153.0329));
        places.add(new Place(3, "Food Court", -27.4519, 153.0341));
        places.add(new Place(4, "Kids Corner", -27.4522, 153.0327));

        // Reward 3 is a competition: the catalogue lists it, but businessJson leaves it out of
        // business 1's rewards, which take type "reward" only.
        List.of(new Reward(1, "reward", "Free Small Coffee", 2, "PT5M", 1,
                        "One small coffee per member. Show this screen at the counter within 5 minutes.",
                        List.of("Food Court")),
                new Reward(2, "reward", "Half-price Pastry", 1, "PT5M", 2,
                        "Any pastry at half price, twice per member.", List.of("Food Court", "Ekka")),
                new Reward(3, "competition", "Win a Family Pass", 1, "PT1M", 1,
                        "One entry per member. The winner is drawn at the end of the show.",
                        List.of("Main Arena", "Ekka")),
                new Reward(4, "reward", "Kids Ride Token", 1, "PT3M", 1,
                        "One ride token per member, for children under 12.", List.of("Kids Corner")))
                .forEach(r -> rewards.put(r.id(), r));

        // The free codes get ids 1 to 3: the first carries 500 points at business 1, the second
        // 250 at business 2, the third nothing.
        addQr("02FREE0001", null).carried.put(1, 500);
        addQr("02FREE0002", null).carried.put(2, 250);
        addQr("02FREE0003", null);

        // Gets id 1001, its own code (id 4, slug "01U0001001") and a wallet at business 1.
        UserRec demo = newUser("demo@example.com", "demo1234", "Dana", "Demo");
        demo.verified = 1 | VERIFIED_PHONE;
        demo.profile.putAll(Map.of("gender", "female", "phone_primary", "0400000001", "postcode", "4000",
                "suburb", "Brisbane City", "dob", "1990-01-31", "over_18", "1"));
        // newUser already made the business 1 wallet, so get finds it; wallet() makes the business
        // 2 one with referral "R1001B2".
        demo.wallets.get(1).points = 1200;
        wallet(demo, 2).points = 80;
        // Code id 5, already linked, so merge refuses it for any other account.
        addQr("02LINK0001", demo.id);
        // Card id 1, built by newCard like an uploaded card.
        newCard(demo, obj("name", "Coffee Club", "bar_code_type", "CODE_128", "bar_code", "9300000000017",
                "image", "logoother.png", "description", "Demo card", "status", 1));

        // Served by GET /devices/appreleases/latest/com.elranor.
        releases.put("com.elranor", obj("id", 1, "app_id", "com.elranor", "version", "1", "version_name", "1.0",
                "binary_uri", "/devices/appreleases/1/binary.apk"));
    }

    /**
     * Ids are handed out in order; slugs are not checked for uniqueness.
     */
    private QrRec addQr(String slug, Integer ownerId) {
        QrRec q = new QrRec();
        q.id = nextQrId++;
        q.slug = slug;
        q.ownerId = ownerId;
        qrcodes.put(q.id, q);
        return q;
    }

    /** A new account gets its own card (slug "01U" + 7-digit user id) and a wallet at business 1. */
    private UserRec newUser(String email, String password, String firstName, String lastName) {
        // A null email becomes "", so byEmail can compare every account without a null check;
        // byEmail skips blank searches, so "" never matches.
        UserRec u = new UserRec();
        u.id = nextUserId++;
        u.email = email == null ? "" : email;
        u.password = password;
        u.profile.put("first_name", firstName);
        u.profile.put("last_name", lastName);
        users.put(u.id, u);
        // %07d pads the id: user 1002 gets the slug "01U0001002". The "01" prefix marks it for
        // deleteQr and for userJson's ordering.
        addQr(String.format("01U%07d", u.id), u.id);
        wallet(u, 1);
        return u;
    }

    private Wallet wallet(UserRec u, int businessId) {
        // An existing wallet is returned with its points untouched; a new one starts at 0 points.
        return u.wallets.computeIfAbsent(businessId, id -> {
            Wallet w = new Wallet();
            w.referral = "R" + u.id + "B" + id;
            return w;
        });
    }

    // HTTP //

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try {
            // Any GET under /static/ ending in .png is answered with the same image, with no token
            // and without taking the lock.
            if (method.equals("GET") && path.startsWith("/static/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", PNG);
                return;
            }
            Reply reply;
            // Same monitor as the synchronized test hooks, so only one request or hook at a time
            // reads or changes the maps and counters.
            synchronized (this) {
                reply = route(ex, method, path);
            }
            // Sending happens after the lock is released, so a slow client doesn't hold up others.
            sendJson(ex, reply.status(), reply.body());
        } catch (ApiError e) {
            // A 401 without an OAuth2 code comes from the bearer token checks, and only those
            // responses get the header.
            if (e.status == 401 && e.error == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            }
            sendJson(ex, e.status, e.error == null ? obj("message", e.getMessage())
                    : obj("error", e.error, "message", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, obj("message", "Internal error: " + e));
        } finally {
            // Runs on every path, so the exchange is closed even when sending failed.
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String method, String path) throws IOException {
        // Needs no token, and any name before ".json" gives the same list of places.
        if (method.equals("GET") && path.matches("/ekka/tags/[A-Za-z0-9_-]+\\.json")) {
            JsonArray tags = new JsonArray();
            places.forEach(p -> tags.add(obj("tag_id", p.tagId(), "icon", base + "/static/icons/" + p.file(),
                    "tag_name", p.title())));
            return ok(tags);
        }
        // Numeric path segments become "#", e.g. "POST /rewards/3/claim" -> "POST /rewards/#/claim".
        String key = method + " " + path.replaceAll("/+$", "").replaceAll("/\\d+(?=/|$)", "/#");
        switch (key) {
            // The only endpoints that work without a bearer token.
            case "POST /security/token": return token(form(ex));
            case "PUT /users": return addUser(unwrap(body(ex)));
            case "POST /users/trigger/reset/password": return resetPassword(form(ex));
            default: break;
        }
        // Runs before the endpoint is looked up, so an unknown endpoint called without a valid
        // token answers 401, not 404.
        UserRec me = authenticate(ex);
        String latest = "/devices/appreleases/latest/";
        if (method.equals("GET") && path.startsWith(latest)) {
            // The app id is taken as everything after the prefix, slashes included.
            JsonObject release = releases.get(path.substring(latest.length()));
            check(release != null, 404, "No release for this app");
            return ok(obj("object", release));
        }
        switch (key) {
            case "POST /security/token/revoke": return revoke(ex);
            case "GET /security/ping": return ok(obj("object", obj("user", userJson(me))));
            case "POST /users/#": return updateUser(me, pathId(path), unwrap(body(ex)));
            case "POST /users/token/verify/phone": return verifyPhone(me, form(ex));
            case "POST /users/merge": return merge(me, form(ex));
            case "POST /users/refer": return refer(me, form(ex));
            case "DELETE /qrcodes/#": return deleteQr(me, pathId(path));
            // Needs a valid token, but the answer doesn't depend on who calls.
            case "POST /business": return queryBusinesses(body(ex));
            case "GET /business/#": return ok(businessJson(find(businesses, pathId(path), "Business")));
            case "PUT /cards": return addCard(me, unwrap(body(ex)));
            case "POST /cards/#": return updateCard(me, pathId(path), unwrap(body(ex)));
            case "DELETE /cards/#": return deleteCard(me, pathId(path));
            case "PUT /stats": return putStats(me, body(ex));
            case "GET /stats": return getStats(me);
            case "POST /rewards/#/claim": return claim(me, pathId(path), form(ex));
            case "POST /reports/ekka/catalogue/v1": return catalogue(me, form(ex));
            default: throw new ApiError(404, null, "No such endpoint: " + method + " " + path);
        }
    }

    // AUTH //

    private Reply token(Map<String, String> f) {
        checkGrant(CLIENT_ID.equals(f.get("client_id")) && CLIENT_SECRET.equals(f.get("client_secret")),
                "invalid_client", "Unknown client");
        // A missing grant_type becomes "" and falls through to unsupported_grant_type, 400.
        String grant = f.getOrDefault("grant_type", "");
        UserRec user;
        if (grant.equals("password")) {
            user = byEmail(f.get("email"));
            // An account with a null password (made by a FACEBOOK_GRANTS login) can never use the
            // password grant.
            checkGrant(user != null && user.password != null && user.password.equals(f.get("password")),
                    "invalid_grant", "Invalid email or password");
        } else if (grant.equals("refresh_token")) {
            // remove makes refresh tokens single-use: a second refresh with the same token is
            // refused with refusedRefreshStatus.
            Token old = refreshTokens.remove(f.getOrDefault("refresh_token", ""));
            if (old == null) {
                throw new ApiError(refusedRefreshStatus, "invalid_grant", "Invalid or revoked refresh token");
            }
            // The old pair's access token stops working too, even if it had not expired.
            accessTokens.remove(old.access);
            user = users.get(old.userId);
        } else if (FACEBOOK_GRANTS.contains(grant)) {
            // The app sends only the Facebook access token, so its value identifies the user.
            String fb = f.getOrDefault("fb_token", "").trim();
            checkGrant(!fb.isEmpty(), "invalid_request", "fb_token is required");
            // Logging in again with the same token value finds the account made the first time.
            user = users.values().stream().filter(u -> fb.equals(u.fbToken)).findFirst().orElse(null);
            if (user == null) {
                // The new account has email "" and no password, but like any account gets its own
                // code and a business 1 wallet.
                user = newUser(null, null, "", "");
                user.fbToken = fb;
                user.origin = "facebook";
            }
        } else {
            throw new ApiError(400, "unsupported_grant_type", "Unsupported grant_type: " + grant);
        }
        // Checked for every grant; a refresh token is already used up by the time this refuses it.
        checkGrant(user != null && user.status == 1, "invalid_grant", "Account is not active");
        Token t = new Token();
        t.userId = user.id;
        // Two independent 40-character hex strings, see randomHex.
        t.access = randomHex();
        t.refresh = randomHex();
        t.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000;
        accessTokens.put(t.access, t);
        refreshTokens.put(t.refresh, t);
        return ok(obj("access_token", t.access, "token_type", "bearer", "expires_in", TOKEN_LIFETIME_SECONDS,
                "refresh_token", t.refresh, "scope", "user"));
    }

    /**
     * Order matters for the answer: a missing or unknown token, then an expired one, then an
     * inactive account; each gives 401 with its own message.
     */
    private UserRec authenticate(HttpExchange ex) {
        Token t = presentedToken(ex);
        check(t.expiresAt > System.currentTimeMillis(), 401, "Access token expired");
        UserRec u = users.get(t.userId);
        check(u != null && u.status == 1, 401, "Account is not active");
        return u;
    }

    private Token presentedToken(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        // regionMatches ignores case, so "bearer abc" is accepted; the token is what follows the
        // seven characters, trimmed.
        check(h != null && h.regionMatches(true, 0, "Bearer ", 0, 7), 401, "Missing bearer token");
        Token t = accessTokens.get(h.substring(7).trim());
        check(t != null, 401, "Invalid or revoked access token");
        return t;
    }

    /** Revokes the presented access token together with its refresh token. */
    private Reply revoke(HttpExchange ex) {
        // presentedToken skips the expiry check, so an expired access token can still be revoked.
        Token t = presentedToken(ex);
        accessTokens.remove(t.access);
        refreshTokens.remove(t.refresh);
        return ok(obj("message", "Token revoked"));
    }

    // USERS //

    private Reply addUser(JsonObject b) {
        // The email is trimmed before validation, the password is taken as sent and needs at least
        // 4 characters.
        String email = trim(str(b, "email"));
        String password = str(b, "password");
        check(validEmail(email), 400, "A valid email address is required");
        check(password != null && password.length() >= 4, 400, "The password must have at least 4 characters");
        check(byEmail(email) == null, 409, "Email address is already taken");
        UserRec u = newUser(email, password, trim(str(b, "first_name")), trim(str(b, "last_name")));
        // A missing gender stores null, which userJson writes as "".
        u.profile.put("gender", str(b, "gender"));
        u.origin = str(b, "origin");
        u.agreement = b.get("agreement");
        return new Reply(201, obj("object", userJson(u)));
    }

    /** Absent fields are left alone; a new phone_primary clears the phone bit and issues a code. */
    private Reply updateUser(UserRec me, int id, JsonObject b) {
        // find comes before the ownership check, so an unknown id answers 404 rather than 403.
        find(users, id, "User");
        check(id == me.id, 403, "You can only change your own account");
        String email = trim(str(b, "email"));
        // An email differing from the current one only in case is skipped, so the stored spelling
        // stays.
        if (email != null && !email.equalsIgnoreCase(me.email)) {
            check(validEmail(email), 400, "A valid email address is required");
            check(byEmail(email) == null, 409, "Email address is already taken");
            me.email = email;
        }
        for (String field : PROFILE_FIELDS) {
            // str gives null for an absent key or JSON null, which leaves the field alone; ""
            // counts as a value and clears it.
            String value = str(b, field);
            if (value == null) {
                continue;
            }
            // Compared before the put below: changing "0400000001" to "0400000002" clears the
            // phone bit, while sending the same number again keeps it.
            if (field.equals("phone_primary") && !value.equals(me.profile.getOrDefault(field, ""))) {
                me.verified &= ~VERIFIED_PHONE;
                me.pendingPhoneCode = null;
                // A blank number clears verification without issuing a code, so verifyPhone then
                // answers "No phone verification is pending".
                if (!value.isBlank()) {
                    // 100000 + nextInt(900000) lies in 100000..999999, so the code always has six
                    // digits.
                    me.pendingPhoneCode = String.format("%06d", 100000 + phoneCodes.nextInt(900000));
                    lastPhoneCode = me.pendingPhoneCode;
                    System.out.println("[api-stub] phone verification code for user " + me.id + " ("
                            + value + "): " + lastPhoneCode);
                }
            }
            me.profile.put(field, value);
        }
        return ok(obj("object", userJson(me)));
    }

    private Reply verifyPhone(UserRec me, Map<String, String> f) {
        check(me.pendingPhoneCode != null, 400, "No phone verification is pending");
        // The sent token is trimmed; a wrong code leaves the pending one in place, so the user can
        // try again.
        check(me.pendingPhoneCode.equals(f.getOrDefault("token", "").trim()), 400, "Invalid verification code");
        me.pendingPhoneCode = null;
        me.verified |= VERIFIED_PHONE;
        return ok(obj("object", userJson(me)));
    }

    private Reply resetPassword(Map<String, String> f) {
        String email = trim(f.get("email"));
        check(validEmail(email), 400, "A valid email address is required");
        UserRec u = byEmail(email);
        check(u != null, 404, "No account uses that email address");
        // The reset token is only printed; it is not stored and no endpoint reads it.
        System.out.println("[api-stub] password reset mail for user " + u.id + " <" + u.email + ">, reset token "
                + randomHex().substring(0, 12));
        return ok(obj("message", "A password reset email has been sent"));
    }

    /** Links a free QR code to the caller; the points it carries move into the caller's wallets. */
    private Reply merge(UserRec me, Map<String, String> f) {
        Matcher m = MERGE_URI.matcher(f.getOrDefault("merge", "").trim());
        check(m.matches(), 400, "merge must look like </qrcodes/{slug}/resolve/user>");
        // target is required and must name the caller's own account, else 403.
        check(userByUri(f.get("target"), true) == me, 403, "Codes can only be linked to your own account");
        // Slugs match without regard to case.
        QrRec q = qrcodes.values().stream().filter(c -> c.slug.equalsIgnoreCase(m.group(1)))
                .findFirst().orElseThrow(() -> new ApiError(404, null, "Unknown QR code"));
        // A code the caller already owns passes, so merging it again just moves whatever it still
        // carries, nothing after the first time.
        check(q.ownerId == null || q.ownerId == me.id, 400, "This card is already registered to another account");
        q.ownerId = me.id;
        // Merging 02FREE0001 into the demo account adds its 500 points at business 1: 1200 becomes
        // 1700.
        q.carried.forEach((biz, points) -> wallet(me, biz).points += points);
        // Emptied so the same points can't be moved twice.
        q.carried.clear();
        return ok(obj("object", userJson(me)));
    }

    /** Unlinks a code from the caller, so it is free again. The account's own "01" code stays. */
    private Reply deleteQr(UserRec me, int id) {
        QrRec q = find(qrcodes, id, "QR code");
        check(q.ownerId != null && q.ownerId == me.id, 403, "This QR code is not linked to your account");
        // Checked after ownership, so another account's code answers 403 before this.
        check(!q.slug.startsWith("01"), 400, "The account's own card can't be removed");
        // carried points are not given back, so a freed code carries none.
        q.ownerId = null;
        return ok(obj("object", userJson(me)));
    }

    /**
     * Records that the referee joined a business through the referer. A code names the referer's
     * wallet, and so the business; without one, referer and business must be given. The referee is
     * a user URI, or the owner of a scanned code as </qrcodes/{slug}/resolve/user>, or else the
     * caller. The caller must be one of the two; the referer earns the business's referer_award
     * once per referee.
     */
    private Reply refer(UserRec me, Map<String, String> f) {
        String code = f.getOrDefault("code", "").trim();
        // A code sent as a URI keeps only its last segment: ".../R1001B1" gives "R1001B1"; with no
        // '/' lastIndexOf is -1 and the whole string stays.
        code = code.substring(code.lastIndexOf('/') + 1);
        UserRec referer = userByUri(f.get("referer"), false);
        Matcher byCode = MERGE_URI.matcher(f.getOrDefault("referee", "").trim());
        // A code that matches but has no owner answers 404; a blank referee means the caller;
        // otherwise it must be a user URI.
        UserRec referee = byCode.matches() ? qrcodes.values().stream()
                .filter(q -> q.ownerId != null && q.slug.equalsIgnoreCase(byCode.group(1))).findFirst()
                .map(q -> users.get(q.ownerId)).orElseThrow(() -> new ApiError(404, null, "No member has this QR code"))
                : blank(f.get("referee")) ? me : userByUri(f.get("referee"), true);
        Biz biz = blank(f.get("business")) ? null : bizByUri(f.get("business"));
        if (!code.isEmpty()) {
            UserRec owner = null;
            int codeBiz = 0;
            // Scans every wallet of every user for the code, ignoring case; the last match found
            // wins.
            for (UserRec u : users.values()) {
                for (Map.Entry<Integer, Wallet> e : u.wallets.entrySet()) {
                    if (code.equalsIgnoreCase(e.getValue().referral)) {
                        owner = u;
                        codeBiz = e.getKey();
                    }
                }
            }
            check(owner != null, 404, "Unknown referral code");
            // A referer or business given along with the code must agree with it; the code then
            // decides both.
            check(referer == null || referer == owner, 400, "The referral code belongs to someone else");
            check(biz == null || biz.id() == codeBiz, 400, "The referral code is for another business");
            referer = owner;
            biz = businesses.get(codeBiz);
        }
        // A business must be given when no code is, so business and referer are both known from
        // here on.
        check(referer != null && biz != null, 400, "A referral code, or a referer and a business, is required");
        check(me == referer || me == referee, 403, "You can only record referrals you take part in");
        check(referer != referee, 400, "You can't refer yourself");
        check(biz.featureRefer(), 400, "Referrals are not enabled for " + biz.name());
        // add returns false for a known key, e.g. "1002:1", so a second referral of a member to a
        // business answers 409.
        check(referrals.add(referee.id + ":" + biz.id()), 409,
                "This member has already been referred to " + biz.name());
        // Business 1 awards 100 points, added to the referer's wallet there, made if missing.
        wallet(referer, biz.id()).points += biz.refererAward();
        // Only makes sure the referee has a wallet at the business; the referee earns no points.
        wallet(referee, biz.id());
        return ok(obj("object", obj("referer", "</users/" + referer.id + ">", "referee", "</users/" + referee.id + ">",
                "business", "</business/" + biz.id() + ">", "points_awarded", biz.refererAward())));
    }

    // CARDS AND STATS //

    private Reply addCard(UserRec me, JsonObject b) {
        // The owner field is optional; if given it must be the caller.
        check(blank(str(b, "user")) || userByUri(str(b, "user"), true) == me, 403,
                "Cards can only be added to your own account");
        check(!blank(str(b, "bar_code")), 400, "A card number (bar_code) is required");
        check(!str(b, "bar_code").equals(refusedCardNumber), 503, "Cards can't be saved just now");
        CardRec c = newCard(me, b);
        JsonObject o = cardJson(c, false);
        if ("ekka".equalsIgnoreCase(c.name)) {
            // Show tickets: the first letter of the number gives the ticket type.
            String type = c.barcode.startsWith("C") ? "Child" : c.barcode.startsWith("F") ? "Family" : "Adult";
            o.add("metadata", obj("ekka", obj("TicketType", type)));
        }
        // 201, and unlike userJson's card list the card is written without its owner's "user"
        // field.
        return new Reply(201, obj("object", o));
    }

    private CardRec newCard(UserRec owner, JsonObject b) {
        CardRec c = new CardRec();
        c.id = nextCardId++;
        c.userId = owner.id;
        c.status = 1;
        c.name = c.barcodeType = c.image = c.description = ""; // the app sorts cards by name
        // applyCard overrides the defaults with whatever the body holds; status stays 1 when the
        // body has none.
        applyCard(c, b);
        cards.put(c.id, c);
        return c;
    }

    private Reply updateCard(UserRec me, int id, JsonObject b) {
        // Unknown id answers 404, a card of another account 403.
        CardRec c = ownCard(me, id);
        applyCard(c, b);
        return ok(obj("object", cardJson(c, false)));
    }

    private Reply deleteCard(UserRec me, int id) {
        cards.remove(ownCard(me, id).id);
        return ok(obj("message", "Card deleted"));
    }

    private CardRec ownCard(UserRec me, int id) {
        CardRec c = find(cards, id, "Card");
        check(c.userId == me.id, 403, "This card belongs to another account");
        return c;
    }

    private static void applyCard(CardRec c, JsonObject b) {
        // status must be a number when present; anything else makes getAsInt throw, answered 500.
        c.status = b.has("status") && !b.get("status").isJsonNull() ? b.get("status").getAsInt() : c.status;
        // Each field changes only when the body has it, so an update can send just the fields it
        // changes.
        c.name = orElse(str(b, "name"), c.name);
        c.barcodeType = orElse(str(b, "bar_code_type"), c.barcodeType);
        c.barcode = orElse(str(b, "bar_code"), c.barcode);
        c.image = orElse(str(b, "image"), c.image);
        c.description = orElse(str(b, "description"), c.description);
    }

    private Reply putStats(UserRec me, JsonObject body) {
        // The whole body is stored unchanged, not unwrapped, with the sender's URI and a UTC
        // receipt time.
        JsonObject entry = obj("id", stats.size() + 1, "user", "</users/" + me.id + ">", "received", now(),
                "stats", body);
        stats.add(entry);
        return new Reply(201, obj("object", entry));
    }

    /** Not called by the app: lets a test read back what PUT /stats stored for the caller. */
    private Reply getStats(UserRec me) {
        JsonArray mine = new JsonArray();
        // Matches on the stored "user" string, so only the caller's own entries come back.
        stats.stream().filter(s -> s.get("user").getAsString().equals("</users/" + me.id + ">")).forEach(mine::add);
        return ok(obj("collection", mine));
    }

    // BUSINESSES AND CATALOGUE //

    /** Supports the app's query, "in" on "id"; "_limit" > 0 caps the list. */
    private Reply queryBusinesses(JsonObject body) {
        List<Biz> result = new ArrayList<>(businesses.values());
        // A body without "query" applies no filter and lists every business.
        JsonElement query = body.has("query") ? body.get("query") : new JsonArray();
        check(query.isJsonArray(), 400, "query must be an array");
        for (JsonElement e : query.getAsJsonArray()) {
            JsonObject q = e.getAsJsonObject();
            // Only {"type":"in","field":"id","value":[...]} is understood; any other clause
            // answers 400.
            check("in".equals(str(q, "type")) && "id".equals(str(q, "field")) && q.has("value")
                    && q.get("value").isJsonArray(), 400, "Unsupported query: " + e);
            Set<Integer> ids = new HashSet<>();
            q.getAsJsonArray("value").forEach(v -> ids.add(v.getAsInt()));
            // Each clause narrows the list further, so several clauses must all hold.
            result.removeIf(b -> !ids.contains(b.id()));
        }
        int limit = body.has("_limit") ? body.get("_limit").getAsInt() : 0;
        JsonArray list = new JsonArray();
        // total counts matches before the limit: ids [1, 2] with _limit 1 list business 1 and give
        // total 2.
        result.stream().limit(limit > 0 ? limit : Long.MAX_VALUE).forEach(b -> list.add(businessJson(b)));
        return ok(obj("collection", list, "total", result.size()));
    }

    private Reply catalogue(UserRec me, Map<String, String> f) {
        // The user field is optional; if given it must be the caller.
        checkSelf(me, f.get("user"));
        JsonArray list = new JsonArray();
        for (Reward r : rewards.values()) {
            // Activations are the caller's own, so two users see different counts for the same
            // item.
            list.add(obj("id", r.id(), "type", r.type(), "name", r.name(), "image", rewardImage(r),
                    "fine_print", r.finePrint(), "business", businessJson(businesses.get(r.businessId())),
                    "tags", r.tags(), "activations", activationJson(r, me.claims.get(r.id()))));
        }
        JsonArray locations = new JsonArray();
        places.forEach(p -> locations.add(obj("title", p.title(), "logo", base + "/static/logos/" + p.file(),
                "image", base + "/static/images/" + p.file(), "latitude", p.latitude(), "longitude", p.longitude())));
        return ok(obj("collection", list, "locations", locations, "timestamp", now()));
    }

    /** Uses one activation (count + 1, last = now); refused once count reaches total. */
    private Reply claim(UserRec me, int id, Map<String, String> f) {
        checkSelf(me, f.get("user"));
        Reward r = find(rewards, id, "Reward");
        // A first claim makes a Claim at count 0 before the check, so the check reads 0 and
        // passes.
        Claim c = me.claims.computeIfAbsent(id, k -> new Claim());
        // Reward 2 has total 2: the first two claims pass, the third answers 400.
        check(c.count < r.total(), 400, r.type().equals("competition")
                ? "You have already entered this competition" : "You have already used this reward");
        c.count++;
        c.last = LocalDateTime.now(ZoneOffset.UTC);
        return ok(obj("object", activationJson(r, c)));
    }

    // JSON SHAPES //

    private JsonObject userJson(UserRec u) {
        JsonObject o = obj("id", u.id, "status", u.status, "verified", u.verified, "uri", "</users/" + u.id + ">",
                "email", u.email);
        for (String field : PROFILE_FIELDS) {
            o.addProperty(field, orElse(u.profile.get(field), ""));
        }
        JsonArray codes = new JsonArray();
        // The account's own "01" code comes first, then the others by id: the demo user's list is
        // id 4, then id 5.
        qrcodes.values().stream().filter(q -> q.ownerId != null && q.ownerId == u.id)
                .sorted((a, b) -> a.slug.startsWith("01") != b.slug.startsWith("01")
                        ? (a.slug.startsWith("01") ? -1 : 1) : Integer.compare(a.id, b.id))
                .forEach(q -> codes.add(obj("id", q.id, "slug", q.slug, "status", q.status)));
        JsonArray points = new JsonArray();
        // Points are sent as strings, e.g. "1200", one entry per wallet in the order the wallets
        // were made.
        u.wallets.forEach((biz, w) -> points.add(obj("points", String.valueOf(w.points),
                "business", "</business/" + biz + ">", "referral", w.referral, "render", w.render)));
        JsonArray list = new JsonArray();
        cards.values().stream().filter(c -> c.userId == u.id).forEach(c -> list.add(cardJson(c, true)));
        o.add("qr_code", codes);
        o.add("points", points);
        o.add("cards", list);
        return o;
    }

    private static JsonObject cardJson(CardRec c, boolean withUser) {
        JsonObject o = obj("id", c.id, "name", c.name, "bar_code_type", c.barcodeType, "bar_code", c.barcode,
                "image", c.image, "description", c.description, "status", c.status);
        if (withUser) {
            o.addProperty("user", "</users/" + c.userId + ">");
        }
        return o;
    }

    private JsonObject businessJson(Biz b) {
        String logo = base + "/static/logos/business-" + b.id() + ".png";
        JsonArray list = new JsonArray();
        rewards.values().stream().filter(r -> r.businessId() == b.id() && r.type().equals("reward"))
                .forEach(r -> list.add(obj("id", r.id(), "name", r.name(), "image", rewardImage(r),
                        "fine_print", r.finePrint())));
        return obj("id", b.id(), "status", 1, "name", b.name(), "uri", "</business/" + b.id() + ">", "url", b.url(),
                "address_line1", b.address1(), "address_line2", b.address2(), "suburb", b.suburb(),
                "state", b.state(), "postcode", b.postcode(), "phone_primary", b.phone(),
                "logo", b.protocolRelativeLogo() ? logo.substring("http:".length()) : logo, "rewards", list,
                "location", obj("latitude", b.latitude(), "longitude", b.longitude()),
                "config", obj("checkin_max", 1, "checkin_max_interval", "P1D", "checkin_points", b.checkinPoints(),
                        "display_qrcode", 1, "checkin_interval", "PT1H", "referer_award", b.refererAward(),
                        "feature_refer", b.featureRefer()));
    }

    private String rewardImage(Reward r) {
        return base + "/static/images/reward-" + r.id() + ".png";
    }

    private static JsonObject activationJson(Reward r, Claim c) {
        // No Claim means no use yet: count 0, remain equal to total, last null. After one claim of
        // reward 2, remain is 2 - 1 = 1.
        int count = c == null ? 0 : c.count;
        return obj("last", c == null ? null : c.last.format(STAMP), "period", r.period(), "count", count,
                "remain", r.total() - count, "total", r.total());
    }

    // HELPERS //

    private UserRec byEmail(String email) {
        // Blank searches match nobody; otherwise the trimmed email is compared ignoring case with
        // each account's.
        return blank(email) ? null : users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim()))
                .findFirst().orElse(null);
    }

    /** Parses "</users/N>" (also "/users/N" or "N"); null when absent and not required. */
    private UserRec userByUri(String uri, boolean required) {
        // A blank URI is an error only when required; otherwise it gives null.
        check(!required || !blank(uri), 400, "A user URI is required");
        if (blank(uri)) {
            return null;
        }
        Matcher m = USER_URI.matcher(uri.trim());
        check(m.matches(), 400, "Not a user URI: " + uri);
        return find(users, Integer.parseInt(m.group(1)), "User");
    }

    private Biz bizByUri(String uri) {
        Matcher m = BUSINESS_URI.matcher(uri.trim());
        check(m.matches(), 400, "Not a business URI: " + uri);
        return find(businesses, Integer.parseInt(m.group(1)), "Business");
    }

    private void checkSelf(UserRec me, String userUri) {
        // A blank URI passes; otherwise it must parse and name the caller.
        check(blank(userUri) || userByUri(userUri, false) == me, 403, "You can only act for your own account");
    }

    private static <T> T find(Map<Integer, T> map, int id, String what) {
        T value = map.get(id);
        check(value != null, 404, what + " " + id + " not found");
        return value;
    }

    private static int pathId(String path) {
        // Takes the first all-digit segment: "/rewards/3/claim" gives 3. Routes that call this
        // matched a "#" in their key, so one exists.
        Matcher m = Pattern.compile("/(\\d+)(?=/|$)").matcher(path);
        m.find();
        return Integer.parseInt(m.group(1));
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement e;
        try {
            // An empty or blank body counts as {}, so endpoints read every field as absent.
            e = text.isBlank() ? new JsonObject() : new JsonParser().parse(text);
        } catch (RuntimeException bad) {
            throw new ApiError(400, null, "The body is not valid JSON");
        }
        // Arrays and plain values are refused with 400, since every caller reads fields.
        check(e.isJsonObject(), 400, "The body must be a JSON object");
        return e.getAsJsonObject();
    }

    /** The app writes User, UserUpdateBody, UserAddBody and CardBody bodies as {"object": {...}}. */
    private static JsonObject unwrap(JsonObject body) {
        // A body without an "object" object is used as it is.
        return body.has("object") && body.get("object").isJsonObject() ? body.getAsJsonObject("object") : body;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Pairs are split on '&' and decoded, '+' becoming a space; a key without '=' gets "", and
        // a repeated key keeps its last value.
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Primitives come back as text (4 gives "4", true gives "true"); objects and arrays come
        // back as their JSON text.
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Builds an object from key/value pairs; values go through Gson, so null gives JSON null. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        // Keys and values must alternate, so an even number of arguments is needed.
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(STAMP);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static String orElse(String value, String fallback) {
        return value != null ? value : fallback;
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private String randomHex() {
        // 20 random bytes make 40 lower-case hex characters.
        byte[] bytes = new byte[20];
        secure.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        System.out.println("[api-stub] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                + " -> " + status);
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact length is sent, so the body goes out with a Content-Length rather than
        // chunked; try-with-resources closes the stream after writing.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
