package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's server: the client REST API (/vxclient/rest, /vxauth/rest), the download
 * of voicemails and recorded calls (/vxclient/file/download) and the web portal pages, served over
 * HTTPS on a loopback port. Everything it answers comes from its own in-memory state, which the
 * app's requests change and the seed methods (addUser, addCall, addMessage, ...) fill.
 * <p>
 * A request is a form post: {@code method} names the call, {@code companyUserId} and {@code userKey}
 * are the user's credentials, the other fields are the call's arguments. Replies are Zend REST XML
 * ({@code <Vxclient23><method>...<status>success</status></method></Vxclient23>}) or JSON, as the
 * app's parsers expect; wrong credentials get the error -32021.
 * <p>
 * The certificate comes from the keystore made at build time (target/api-server.p12; system
 * properties apiserver.keystore and apiserver.keystorePassword override it).
 */
public final class ApiServer {

    public static final String API_VERSION = "23";
    public static final int INVALID_CREDENTIALS = -32021;

    private static final ZoneId PACIFIC = ZoneId.of("America/Los_Angeles");
    private static final DateTimeFormatter PACIFIC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<String> JSON_CALLS = new LinkedHashSet<>(Arrays.asList(
            "getCompanyUserOptions", "getViewAttributes", "getCompanyDirectory", "getRateBatch"));
    private static final Set<String> JSON_RESULT_CALLS = new LinkedHashSet<>(Arrays.asList(
            "registerGcmToken", "unregisterGcmToken"));
    private static final String[] FEATURES = {"REACH_ME_NUMBERS", "CALL_RECORDING", "SEND_FAX", "FAX_ENDPOINT",
            "CONFERENCE_MEMBERS", "CHAT_TRANSLATOR", "SMS_MESSAGING"};

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 100;

    private final List<User> users = new ArrayList<>();
    private final List<CompanyNumber> numbers = new ArrayList<>();
    private final List<Rate> rates = new ArrayList<>();
    private final List<Receptionist> receptionists = new ArrayList<>();
    private final List<TmiList> tmiLists = new ArrayList<>();
    private final Map<String, LiveCall> liveCalls = new LinkedHashMap<>();
    private final Map<String, List<String>> conferences = new LinkedHashMap<>();
    private final Map<String, String> loginCodes = new LinkedHashMap<>();
    private final Map<String, String> viewAttributes = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private String apiVersion = API_VERSION;
    private String loginType = "nativeLogin-email";
    private String companyName = "Example Company";
    private int maxConferenceMembers = 5;

    public ApiServer(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ApiServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        viewAttributes.put("currency", "USD");
        viewAttributes.put("locale", "en_US");
        viewAttributes.put("showProfile", "1");
        viewAttributes.put("showCancelAccount", "0");
        viewAttributes.put("onnetDiscovery", "1");
        viewAttributes.put("zeroRateLabel", "Free");
        viewAttributes.put("helpURL", "/help");
        viewAttributes.put("emailSupport", "mailto:support@localhost");
        viewAttributes.put("hasInvites", "0");
        viewAttributes.put("smsMessageCharacterLimit", "160");
        viewAttributes.put("richMediaMessaging", "0");
    }

    private static SSLContext createSslContext() throws IOException {
        String path = System.getProperty("apiserver.keystore", "target/api-server.p12");
        char[] password = System.getProperty("apiserver.keystorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot set up TLS from " + path, e);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 2) {
            User user = apiServer.addUser(args[1], args[2], args.length > 3 ? args[3] : "+13105550100",
                    args.length > 4 ? args[4] : "+13105550199");
            System.out.println("user " + user.login + " companyUserId " + user.companyUserId);
        }
        apiServer.start();
        System.out.println("ApiServer listening on localhost:" + apiServer.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The host name with port, as the app's ApiUrls.setHost expects it. */
    public String getHost() {
        return "localhost:" + getPort();
    }

    // ---------------------------------------------------------------------------------------- seeds

    public synchronized User addUser(String login, String password, String did, String mobileNumber) {
        User user = new User(nextId(), login, password, did, mobileNumber, randomHex(16), randomHex(8));
        user.extension = String.valueOf(100 + users.size() + 1);
        users.add(user);
        CompanyNumber own = addNumber(user, did, login);
        user.cid = own.did;
        user.defaultSenderRoute = own.id;
        return user;
    }

    /** A company number routed to the user; it becomes one of the user's caller ids and SMS sender ids. */
    public synchronized CompanyNumber addNumber(User owner, String did, String name) {
        CompanyNumber number = new CompanyNumber(nextId(), did, name, owner);
        numbers.add(number);
        return number;
    }

    public synchronized Call addCall(User user, String from, String to, boolean outbound, boolean missed,
                                     int durationSeconds, long startMillis) {
        Call call = new Call("call-" + nextId(), from, to, outbound, missed, durationSeconds, startMillis / 1000);
        user.calls.add(call);
        return call;
    }

    public synchronized Message addMessage(User user, boolean inbound, String from, String to, String body) {
        Message message = new Message(nextId(), 4, inbound, from, to, body, System.currentTimeMillis());
        user.messages.add(message);
        return message;
    }

    /** A voicemail (type 1) left for the user; the app downloads its audio by message id. */
    public synchronized Message addVoicemail(User user, String from, int durationSeconds, byte[] audio) {
        Message message = new Message(nextId(), 1, true, from, user.did, "", System.currentTimeMillis());
        message.duration = durationSeconds;
        message.audio = audio;
        message.filename = "voicemail/" + message.id + ".wav";
        user.messages.add(message);
        return message;
    }

    public synchronized Rate addRate(String prefix, String destination, String countryCode, String callPrice,
                                     String smsPrice, boolean forbidden) {
        Rate rate = new Rate(prefix, destination, countryCode, callPrice, smsPrice, forbidden);
        rates.add(rate);
        return rate;
    }

    public synchronized Receptionist addReceptionist(CompanyNumber number, String name, String promptText) {
        Receptionist receptionist = new Receptionist(nextId(), number, name, promptText);
        receptionists.add(receptionist);
        return receptionist;
    }

    /** A call in progress for the user, known by its http listener id (ringing until accepted). */
    public synchronized LiveCall addLiveCall(User user, String from, String to, boolean ringing) {
        LiveCall call = new LiveCall("listener-" + nextId(), user, from, to);
        call.state = ringing ? "ringing" : "answered";
        liveCalls.put(call.httpListenerId, call);
        return call;
    }

    public synchronized void setFeature(User user, String feature, String behaviorCode, String declineMessage) {
        user.features.put(feature, new String[] {behaviorCode, declineMessage});
    }

    public synchronized void setApiVersion(String version) {
        apiVersion = version;
    }

    /** "nativeLogin-email" or "nativeLogin-mobile-otp", as announced by the sign-in configuration. */
    public synchronized void setLoginType(String type) {
        loginType = type;
    }

    // ---------------------------------------------------------------------------------------- state

    public synchronized List<String> getConference(String conferenceId) {
        return conferences.get(conferenceId);
    }

    /** The code last texted to the mobile number by sendLoginCode, null if none is pending. */
    public synchronized String getLoginCode(String mobileNumber) {
        return loginCodes.get(digits(mobileNumber));
    }

    /** Names of the methods called so far, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    // ------------------------------------------------------------------------------------- requests

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            if (exchange.getRequestURI().getRawQuery() != null) {
                params.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                params.putAll(parseMultipart(body, contentType));
            } else {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                if (path.startsWith("/vxclient/file/download")) {
                    reply = download(params);
                } else if (path.startsWith("/vxclient/rest") || path.startsWith("/vxauth/rest")) {
                    reply = call(params);
                } else if (path.startsWith("/vxlogin")) {
                    reply = portal(params);
                } else if (path.startsWith("/signupvx") || path.startsWith("/help")) {
                    reply = html(200, companyName);
                } else {
                    reply = html(404, "Not found");
                }
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "application/xml", xmlFail("error", -32603, String.valueOf(e)).body);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply call(Map<String, String> p) {
        String method = p.getOrDefault("method", "");
        requests.add(method);
        switch (method) {
            case "getInitOptions":
                return apiVersion.equals(p.get("apiVersion"))
                        ? xmlOk(method, new Xml())
                        : xmlFail(method, -32044, "API version " + p.get("apiVersion") + " is not supported");
            case "getSignupLoginConfig":
                return signupLoginConfig();
            case "login":
                return login(method, findUser(p.get("username")), p.get("password"));
            case "sendLoginCode":
                return sendLoginCode(method, p.get("mobileNumber"));
            case "loginWithCode":
                return loginWithCode(method, p.get("mobileNumber"), p.get("code"));
            default:
                break;
        }
        User user = authenticate(p.get("companyUserId"), p.get("userKey"));
        if (user == null) {
            if (JSON_CALLS.contains(method)) {
                return json(map("code", String.valueOf(INVALID_CREDENTIALS), "message", "Invalid credentials"));
            } else if (JSON_RESULT_CALLS.contains(method)) {
                return jsonResult(false, INVALID_CREDENTIALS);
            }
            return xmlFail(method, INVALID_CREDENTIALS, "Invalid credentials");
        }
        switch (method) {
            case "ping":
                return xmlOk(method, new Xml().el("time", System.currentTimeMillis() / 1000));
            case "getDataSummary":
                return xmlOk(method, dataSummary(user));
            case "getCompanyUserOptions":
                return companyUserOptions(user);
            case "getViewAttributes":
                return viewAttributes();
            case "getCompanyDirectory":
                return directory();
            case "getCompanyUsers":
                return xmlOk(method, companyUsers());
            case "getCompanyAccounts":
                return xmlOk(method, companyAccounts());
            case "getIvrMenus":
                return xmlOk(method, ivrMenus());
            case "getTmiLists":
                return xmlOk(method, tmiLists());
            case "getWebViewToken":
                String token = randomHex(12);
                user.webTokens.add(token);
                return xmlOk(method, new Xml().el("response", token));
            case "getCallHistory":
                return xmlOk(method, callHistory(user, parsePacific(p.get("since"))));
            case "getMessageHistory":
                return xmlOk(method, messageHistory(user, parsePacific(p.get("since"))));
            case "updateMessageStatusBatch":
                return xmlOk(method, updateMessageStatus(user, p.get("status"), indexed(p, "messages")));
            case "sendSms":
                return sendSms(method, user, p);
            case "updateCallSeenFlag":
                return updateCallSeen(method, user, p.get("uid"), "1".equals(p.get("seen")));
            case "setCallerId":
                return setCallerId(method, user, p.get("callerId"));
            case "updateDefaultSenderId":
                return updateDefaultSenderId(method, user, p.get("didRouteId"));
            case "getRateBatch":
                return rateBatch(values(p, "phoneNumbers"));
            case "registerGcmToken":
                return jsonResult(true, 0);
            case "unregisterGcmToken":
                return jsonResult(true, 0);
            case "updatePassword":
                return updatePassword(method, user, p.get("newPassword"));
            case "setFindMeNumbers":
                return setFindMeNumbers(method, user, p);
            case "dialThrough":
                return dialThrough(method, user, p.get("mobileNumber"), p.get("destination"));
            case "uploadCallStatistics":
                return xmlOk(method, new Xml());
            case "acceptCall":
            case "bargeIn":
            case "declineCall":
            case "sendToVoicemail":
            case "holdCall":
            case "unholdCall":
            case "toggleCallRecording":
            case "transferCall":
                return callControl(method, user, p.get("httpListenerId"), p.get("destination"));
            case "conferenceStart":
            case "conferenceJoin":
                return conference(method, user, p.get("httpListenerId"), values(p, "listenerIds"));
            default:
                return xmlFail(method, -32601, "Unknown method " + method);
        }
    }

    private User authenticate(String companyUserId, String userKey) {
        for (User user : users) {
            if (String.valueOf(user.companyUserId).equals(companyUserId) && user.userKey.equals(userKey)) {
                return user;
            }
        }
        return null;
    }

    private User findUser(String login) {
        for (User user : users) {
            if (login != null && (login.equalsIgnoreCase(user.login) || login.equalsIgnoreCase(user.email))) {
                return user;
            }
        }
        return null;
    }

    private User findUserByMobile(String mobileNumber) {
        for (User user : users) {
            if (sameNumber(user.mobileNumber, mobileNumber)) {
                return user;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------- sign-in

    private Reply signupLoginConfig() {
        String base = "https://" + getHost();
        return json(map(
                "Signup", List.of(map("type", "inAppSignup", "signupUrl", base + "/signupvx")),
                "Login", List.of(map("type", loginType, "providerCode", "native", "loginUrl", base + "/vxauth/rest",
                        "logoUrl", base + "/logo.png")),
                "Environment", map("mixpanelToken", "", "portalEndpoint", base + "/signupvx")));
    }

    private Reply login(String method, User user, String password) {
        if (user == null || !user.password.equals(password)) {
            return xmlFail(method, INVALID_CREDENTIALS, "Invalid user name or password");
        }
        return xmlOk(method, userInfo(user));
    }

    private Reply sendLoginCode(String method, String mobileNumber) {
        if (findUserByMobile(mobileNumber) == null) {
            return xmlFail(method, -32022, "No account uses this mobile number");
        }
        loginCodes.put(digits(mobileNumber), String.format(Locale.US, "%04d", random.nextInt(10000)));
        return xmlOk(method, new Xml());
    }

    private Reply loginWithCode(String method, String mobileNumber, String code) {
        User user = findUserByMobile(mobileNumber);
        String expected = loginCodes.get(digits(mobileNumber));
        if (user == null || expected == null || !expected.equals(code)) {
            return xmlFail(method, INVALID_CREDENTIALS, "Invalid verification code");
        }
        loginCodes.remove(digits(mobileNumber));
        return xmlOk(method, userInfo(user));
    }

    private Reply updatePassword(String method, User user, String newPassword) {
        if (newPassword == null || newPassword.isEmpty()) {
            return xmlFail(method, -32602, "The new password is empty");
        }
        changePassword(user, newPassword);
        return xmlOk(method, userInfo(user));
    }

    /** Sets a new password; it also renews the user key, which ends the sessions signed in with the old one. */
    public synchronized void changePassword(User user, String newPassword) {
        user.password = newPassword;
        user.userKey = randomHex(16);
    }

    private Xml userInfo(User u) {
        return new Xml().el("companyUserId", u.companyUserId).el("userKey", u.userKey).el("did", u.did)
                .el("sipUsername", "u" + u.companyUserId).el("sipPassword", u.sipPassword)
                .el("sipServer", "localhost").el("sipIP", "127.0.0.1")
                .el("turnIP", "127.0.0.1").el("turnServer", "localhost")
                .el("turnUsername", "u" + u.companyUserId).el("turnPassword", u.sipPassword)
                .el("companyName", companyName).el("companyId", 1)
                .el("firstName", u.firstName).el("lastName", u.lastName).el("email", u.email)
                .el("mobileNumber", u.mobileNumber).el("voxox_id", u.companyUserId).el("i_acl_user", u.companyUserId)
                .el("smsNumber", u.did).el("signupCountry", "us").el("mpAlias", u.login)
                .el("isAdmin", u.admin ? 1 : 0).el("tmiEnabled", tmiLists.isEmpty() ? 0 : 1)
                .el("hasValidated", 1).el("loginEnabled", 1).el("isValidationRequired", 0)
                .el("billingModel", "prepaid").el("smsAttempts", 0).el("banned", 0)
                .el("balance", money(u.balance)).el("cid", u.cid);
    }

    // ---------------------------------------------------------------------------------------- account

    private Xml dataSummary(User u) {
        Xml x = new Xml().el("sipIP", "127.0.0.1").el("sipServer", "localhost")
                .el("turnIP", "127.0.0.1").el("turnServer", "localhost")
                .el("turnPassword", u.sipPassword).el("turnUsername", "u" + u.companyUserId)
                .el("username", u.login).el("userkey", u.userKey).el("userId", u.companyUserId)
                .el("did", u.did).el("displayDid", u.did).el("cid", u.cid).el("balance", money(u.balance))
                .el("productId", 1).el("callingPlan", "payg").el("textingPlanId", 1).el("textingPlan", "payg")
                .el("vmCount", countNew(u, 1)).el("faxCount", 0).el("recCount", countNew(u, 3))
                .el("smsVerified", 1).el("paymentVerified", 1).el("findmeOn", u.findMeEnabled ? 1 : 0)
                .el("hasBanner", 0).el("isAdmin", u.admin ? 1 : 0).el("tmiEnabled", tmiLists.isEmpty() ? 0 : 1);
        x.open("findmeNumbers").open("deviceSettings").el("enabled", u.findMeEnabled ? 1 : 0).el("timeout", 20)
                .close("deviceSettings").open("reachMeNumbers");
        for (int i = 0; i < u.findMe.size(); i++) {
            FindMe f = u.findMe.get(i);
            x.open("key_" + i).el("offnetNumber", f.offnetNumber).el("label", f.label).el("enabled", f.enabled ? 1 : 0)
                    .el("priority", f.priority).el("timeout", f.timeout).close("key_" + i);
        }
        x.close("reachMeNumbers").el("routeType", u.findMeRouteType).close("findmeNumbers");
        x.open("callerIds");
        for (CompanyNumber n : numbersOf(u)) {
            x.open("callerId").el("name", n.name).el("e164", n.did).close("callerId");
        }
        x.close("callerIds").open("senderIds");
        int i = 0;
        for (CompanyNumber n : numbersOf(u)) {
            x.open("key_" + i).el("didRouteId", n.id).el("didRouteTypeCode", "SMS")
                    .el("isDefault", n.id == u.defaultSenderRoute ? 1 : 0)
                    .el("srcCompanyAccountId", n.id).el("destCompanyAccountId", u.companyUserId);
            companyAccount(x, "srcCompanyAccount", n.id, "DID", n.name, n.did);
            companyAccount(x, "destCompanyAccount", u.companyUserId, "USER", u.login, u.did);
            x.close("key_" + i++);
        }
        return x.close("senderIds");
    }

    private static void companyAccount(Xml x, String tag, int id, String type, String name, String did) {
        x.open(tag).el("id", id).el("accountTypeCode", type).el("name", name).el("did", digits(did)).el("e164", did)
                .el("didLookup", did).el("created", "").el("modified", "").close(tag);
    }

    private List<CompanyNumber> numbersOf(User u) {
        List<CompanyNumber> list = new ArrayList<>();
        for (CompanyNumber n : numbers) {
            if (n.owner == u) {
                list.add(n);
            }
        }
        return list;
    }

    private static int countNew(User u, int type) {
        int count = 0;
        for (Message m : u.messages) {
            if (m.type == type && m.status == 1) {
                count++;
            }
        }
        return count;
    }

    private Reply companyUserOptions(User u) {
        Map<String, Object> options = new LinkedHashMap<>();
        for (String feature : FEATURES) {
            String[] value = u.features.getOrDefault(feature, new String[] {"FEATURE_ENABLED", ""});
            Map<String, Object> option = map("featureBehaviorCode", value[0], "declineMessage", value[1]);
            if ("REACH_ME_NUMBERS".equals(feature)) {
                option.put("quantityLimit", u.reachMeLimit);
                option.put("quantityInUse", u.findMe.size());
            }
            options.put(feature, option);
        }
        return json(options);
    }

    private Reply viewAttributes() {
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : viewAttributes.entrySet()) {
            String value = e.getValue().startsWith("/") ? "https://" + getHost() + e.getValue() : e.getValue();
            Map<String, Object> attribute = map("value", value);
            if ("currency".equals(e.getKey())) {
                attribute.put("enumOptions", List.of(map("code", "USD"), map("code", "EUR")));
            } else if ("locale".equals(e.getKey())) {
                attribute.put("enumOptions", List.of(map("code", "en_US"), map("code", "es_US")));
            }
            attributes.put(e.getKey(), attribute);
        }
        return json(attributes);
    }

    private Reply directory() {
        List<Object> entries = new ArrayList<>();
        for (User u : users) {
            entries.add(map("companyUserId", String.valueOf(u.companyUserId), "companyId", "1",
                    "companyUserDid", u.did, "enabled", "1", "statusId", "1", "extension", u.extension,
                    "login", u.login, "firstName", u.firstName, "lastName", u.lastName, "email", u.email,
                    "mobileNumber", u.mobileNumber, "partnerId", "1", "statusName", "Available",
                    "statusCode", "AVAILABLE"));
        }
        return json(map("directory", entries));
    }

    private Xml companyUsers() {
        Xml x = new Xml();
        for (int i = 0; i < users.size(); i++) {
            User u = users.get(i);
            x.open("key_" + i).el("companyUserId", u.companyUserId).el("firstName", u.firstName)
                    .el("lastName", u.lastName).el("statusId", 1).el("enabled", 1).el("isDept", 0)
                    .el("mobileAppEnabled", 1).el("abbreviatedDialingId", u.extension).el("dialedNumber", u.extension)
                    .el("followMeGroupId", 0).el("dnd", 0).el("followMeGroupCount", u.findMe.size())
                    .el("offnetNumber", u.findMe.isEmpty() ? "" : u.findMe.get(0).offnetNumber).close("key_" + i);
        }
        return x;
    }

    private Xml companyAccounts() {
        Xml x = new Xml();
        for (int i = 0; i < numbers.size(); i++) {
            CompanyNumber n = numbers.get(i);
            x.open("key_" + i).el("companyAccountId", n.id).el("did", n.did).el("name", n.name)
                    .open("companyAccountType").el("id", 1).el("code", "DID").el("description", "Phone number")
                    .el("modified", "").el("created", "").close("companyAccountType");
            for (String route : new String[] {"defaultRoute", "todRoute"}) {
                x.open(route).el("routeType", "USER").el("sendToValue", n.owner.extension)
                        .el("sendToDisplay", n.owner.login);
                for (String day : new String[] {"monday", "tuesday", "wednesday", "thursday", "friday",
                        "saturday", "sunday"}) {
                    x.el(day, "00:00-23:59");
                }
                x.close(route);
            }
            x.close("key_" + i);
        }
        return x;
    }

    private Xml ivrMenus() {
        Xml x = new Xml();
        for (int i = 0; i < receptionists.size(); i++) {
            Receptionist r = receptionists.get(i);
            x.open("key_" + i).el("companyAccountId", r.number.id).el("ivrMenuId", r.id).el("companyId", 1)
                    .el("name", r.name).el("promptFileId", "").el("digitalGreetingFileId", "")
                    .el("personalGreetingFileId", "").el("uploadGreetingFileId", "").el("ttsVoice", "female")
                    .el("ttsLanguage", "en-US").el("faxEmail", "").el("repeatCount", 3).el("created", "")
                    .el("modified", "").el("promptFilepath", "").el("promptDisplayName", r.name)
                    .el("promptExtension", "").el("promptText", r.promptText).open("options");
            for (int k = 0; k < r.options.size(); k++) {
                String[] o = r.options.get(k);
                x.open("key_" + k).el("ivrMenuOptionId", r.id * 100 + k).el("ivrMenuId", r.id).el("name", o[1])
                        .el("optionKey", o[0]).el("ivrActionTypeId", 1).el("actionCommand", o[2])
                        .el("promptFileId", "").el("created", "").el("modified", "").el("promptFilepath", "")
                        .el("promptDisplayName", o[1]).el("promptExtension", "").el("promptText", "")
                        .close("key_" + k);
            }
            x.close("options").close("key_" + i);
        }
        return x;
    }

    private Xml tmiLists() {
        Xml x = new Xml();
        for (int i = 0; i < tmiLists.size(); i++) {
            TmiList t = tmiLists.get(i);
            x.open("key_" + i).el("tmiListId", t.id).el("companyId", 1).el("listName", t.listName)
                    .el("tmiKeywordId", t.id).el("joinKeyword", t.joinKeyword)
                    .el("subscriberCount", t.subscribers.size()).el("manualSubscriberCount", 0)
                    .el("companyName", companyName).el("sendStatus", "ACTIVE")
                    .open("tmiList").el("id", t.id).el("listName", t.listName).el("engagementType", "KEYWORD")
                    .el("timezone", PACIFIC.getId()).el("deleted", 0).el("modified", "").el("created", "")
                    .close("tmiList").open("tmiWelcomeMessageDto");
            for (int k = 0; k < t.welcomeMessages.size(); k++) {
                x.open("key_" + k).el("id", k + 1).el("subject", "Welcome").el("body", t.welcomeMessages.get(k))
                        .el("sendDelayDays", 0).el("sendDelayTime", "00:00").el("timezone", PACIFIC.getId())
                        .el("deleted", 0).el("created", "").el("modified", "").close("key_" + k);
            }
            x.close("tmiWelcomeMessageDto").close("key_" + i);
        }
        return x;
    }

    private Reply setCallerId(String method, User u, String callerId) {
        for (CompanyNumber n : numbersOf(u)) {
            if (sameNumber(n.did, callerId)) {
                u.cid = n.did;
                return xmlOk(method, new Xml());
            }
        }
        return xmlFail(method, -32030, "The caller id " + callerId + " is not one of your numbers");
    }

    private Reply updateDefaultSenderId(String method, User u, String didRouteId) {
        for (CompanyNumber n : numbersOf(u)) {
            if (String.valueOf(n.id).equals(didRouteId)) {
                u.defaultSenderRoute = n.id;
                return xmlOk(method, new Xml());
            }
        }
        return xmlFail(method, -32031, "Unknown sender id " + didRouteId);
    }

    private Reply setFindMeNumbers(String method, User u, Map<String, String> p) {
        List<FindMe> list = new ArrayList<>();
        for (Map<String, String> entry : indexed(p, "numbers")) {
            String number = entry.getOrDefault("offnetNumber", "");
            for (User other : users) {
                if (sameNumber(other.did, number)) {
                    return xmlFail(method, -32049, "The number " + number + " belongs to another cloud phone account");
                }
            }
            list.add(new FindMe(number, entry.getOrDefault("label", ""), "1".equals(entry.get("enabled")),
                    parseInt(entry.get("priority"), list.size()), parseInt(entry.get("timeout"), 20)));
        }
        u.findMeEnabled = "1".equals(p.get("enabled"));
        u.findMeRouteType = parseInt(p.get("routeType"), u.findMeRouteType);
        u.findMe.clear();
        u.findMe.addAll(list);
        return xmlOk(method, new Xml());
    }

    private Reply dialThrough(String method, User u, String mobileNumber, String destination) {
        if (digits(destination).isEmpty() || digits(mobileNumber).isEmpty()) {
            return xmlFail(method, -32602, "Mobile number and destination are required");
        }
        u.dialThroughs.add(new String[] {mobileNumber, destination});
        return xmlOk(method, new Xml());
    }

    // ---------------------------------------------------------------------------------------- history

    private Xml callHistory(User u, long since) {
        Xml x = new Xml();
        int i = 0;
        for (Call c : u.calls) {
            if (since < 0 || c.startEpoch * 1000 >= since || c.modified >= since) {
                x.open("key_" + i).el("uid", c.uid).el("companyId", 1).el("companyUserId", u.companyUserId)
                        .el("from", c.from).el("to", c.to).el("fromName", c.fromName).el("toName", "")
                        .el("dialedNumber", c.outbound ? c.to : c.from).el("dialedName", "")
                        .el("startEpoch", c.startEpoch).el("stopEpoch", c.startEpoch + c.duration)
                        .el("duration", c.duration).el("outbound", c.outbound ? 1 : 0).el("missed", c.missed ? 1 : 0)
                        .el("seen", c.seen ? 1 : 0).el("blocked", 0).el("isExtCall", c.extension ? 1 : 0)
                        .close("key_" + i++);
            }
        }
        return x;
    }

    private Reply updateCallSeen(String method, User u, String uid, boolean seen) {
        for (Call c : u.calls) {
            if (c.uid.equals(uid)) {
                c.seen = seen;
                c.modified = System.currentTimeMillis();
                return xmlOk(method, new Xml());
            }
        }
        return xmlFail(method, -32032, "Unknown call " + uid);
    }

    private Xml messageHistory(User u, long since) {
        Xml x = new Xml();
        int i = 0;
        for (Message m : u.messages) {
            if (since < 0 || m.created >= since || m.modified >= since) {
                x.open("key_" + i).el("messageType", m.type).el("messageId", m.id).el("inbound", m.inbound ? 1 : 0)
                        .el("from", m.from).el("to", m.to).el("body", m.body).el("created", pacific(m.created))
                        .el("status", m.status).el("clientUid", m.clientUid).el("filename", m.filename)
                        .el("duration", m.duration).el("fromName", "").el("dialedName", "")
                        .el("dialedNumber", m.inbound ? m.from : m.to).el("isExtCall", 0).close("key_" + i++);
            }
        }
        return x;
    }

    private Xml updateMessageStatus(User u, String status, List<Map<String, String>> entries) {
        Xml x = new Xml();
        for (int i = 0; i < entries.size(); i++) {
            Map<String, String> entry = entries.get(i);
            Message m = findMessage(u, entry.get("messageId"), entry.get("messageType"));
            boolean updated = m != null && ("2".equals(status) || "4".equals(status) || "1".equals(status));
            if (updated) {
                m.status = Integer.parseInt(status);
                m.modified = System.currentTimeMillis();
            }
            x.open("key_" + i).el("messageId", entry.get("messageId")).el("messageType", entry.get("messageType"))
                    .el("updated", updated ? 1 : 0).close("key_" + i);
        }
        return x;
    }

    private static Message findMessage(User u, String messageId, String messageType) {
        for (Message m : u.messages) {
            if (String.valueOf(m.id).equals(messageId) && String.valueOf(m.type).equals(messageType)) {
                return m;
            }
        }
        return null;
    }

    private Reply sendSms(String method, User u, Map<String, String> p) {
        String from = p.getOrDefault("from", "");
        String to = p.getOrDefault("to", "");
        CompanyNumber sender = null;
        for (CompanyNumber n : numbersOf(u)) {
            if (sameNumber(n.did, from)) {
                sender = n;
            }
        }
        if (sender == null) {
            return xmlFail(method, -32045, "Invalid outbound SMS id " + from);
        }
        if (digits(to).length() < 7) {
            return xmlFail(method, -32047, "SMS is not available for " + to);
        }
        if (u.balance <= 0) {
            return xmlFail(method, -32048, "Invalid billing status");
        }
        Message message = new Message(nextId(), 4, false, sender.did, to, p.getOrDefault("body", ""),
                System.currentTimeMillis());
        message.clientUid = p.getOrDefault("clientUid", "");
        u.messages.add(message);
        for (User other : users) {
            if (other != u && sameNumber(other.did, to)) {
                other.messages.add(new Message(nextId(), 4, true, sender.did, other.did, message.body, message.created));
            }
        }
        return xmlOk(method, new Xml().el("messageId", message.id).el("timestamp", pacific(message.created)));
    }

    private Reply rateBatch(List<String> phoneNumbers) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String number : phoneNumbers) {
            String d = digits(number).replaceFirst("^(00|011)", "");
            Rate best = null;
            for (Rate r : rates) {
                if (d.startsWith(r.prefix) && (best == null || r.prefix.length() > best.prefix.length())) {
                    best = r;
                }
            }
            if (best != null) {
                result.put(number, map("call", best.asJson(best.callPrice), "sms", best.asJson(best.smsPrice)));
            }
        }
        return json(result);
    }

    private Reply download(Map<String, String> p) {
        User u = authenticate(p.get("companyUserId"), p.get("userKey"));
        if (u == null) {
            return html(401, "Invalid credentials");
        }
        Message m = findMessage(u, p.get("messageId"), p.get("messageType"));
        if (m == null || m.audio == null) {
            return html(404, "No such file");
        }
        return new Reply(200, "audio/wav", m.audio);
    }

    private Reply portal(Map<String, String> p) {
        for (User u : users) {
            if (String.valueOf(u.companyUserId).equals(p.get("tempAuthCompanyUserId"))
                    && u.webTokens.contains(p.get("tempAuthToken"))) {
                return html(200, companyName + " " + p.getOrDefault("requestedPath", "/"));
            }
        }
        return html(401, "Invalid token");
    }

    // ------------------------------------------------------------------------------------- live calls

    private Reply callControl(String method, User u, String listenerId, String destination) {
        LiveCall call = liveCalls.get(listenerId);
        if (call == null) {
            return xmlFail(method, -32033, "Unknown call " + listenerId);
        }
        boolean ringing = "ringing".equals(call.state);
        boolean answered = "answered".equals(call.state);
        switch (method) {
            case "acceptCall":
                if (!ringing) {
                    return xmlFail(method, -32034, "The call is not ringing");
                }
                call.state = "answered";
                break;
            case "declineCall":
            case "sendToVoicemail":
                if (!ringing) {
                    return xmlFail(method, -32034, "The call is not ringing");
                }
                call.state = "declineCall".equals(method) ? "declined" : "voicemail";
                addCall(call.user, call.from, call.to, false, true, 0, System.currentTimeMillis());
                break;
            case "bargeIn":
                if (!answered) {
                    return xmlFail(method, -32035, "The call is not in progress");
                }
                call.bargedIn.add(u.companyUserId);
                break;
            case "holdCall":
            case "unholdCall":
                if (!answered) {
                    return xmlFail(method, -32035, "The call is not in progress");
                }
                call.held = "holdCall".equals(method);
                break;
            case "toggleCallRecording":
                if (!answered) {
                    return xmlFail(method, -32035, "The call is not in progress");
                }
                toggleRecording(call);
                break;
            default:
                if (!answered || digits(destination).isEmpty()) {
                    return xmlFail(method, -32035, "The call cannot be transferred");
                }
                call.state = "transferred";
                call.transferredTo = destination;
                break;
        }
        return xmlOk(method, new Xml());
    }

    private void toggleRecording(LiveCall call) {
        long now = System.currentTimeMillis();
        if (call.recordingSince == 0) {
            call.recordingSince = now;
            return;
        }
        int seconds = (int) Math.max(1, (now - call.recordingSince) / 1000);
        call.recordingSince = 0;
        Message recording = new Message(nextId(), 3, false, call.from, call.to, "", now);
        recording.duration = seconds;
        recording.audio = silence(seconds);
        recording.filename = "recording/" + recording.id + ".wav";
        call.user.messages.add(recording);
    }

    private Reply conference(String method, User u, String listenerId, List<String> others) {
        LiveCall call = liveCalls.get(listenerId);
        if (call == null || !"answered".equals(call.state)) {
            return xmlFail(method, 414, "The call " + listenerId + " is not in progress");
        }
        String[] feature = u.features.getOrDefault("CONFERENCE_MEMBERS", new String[] {"FEATURE_ENABLED", ""});
        if (!"FEATURE_ENABLED".equals(feature[0])) {
            return xmlFail(method, 413, feature[1]);
        }
        if ("conferenceJoin".equals(method) && call.conferenceId == null) {
            return xmlFail(method, 414, "The call " + listenerId + " is not in a conference");
        }
        List<String> members = "conferenceJoin".equals(method)
                ? conferences.get(call.conferenceId) : new ArrayList<>(List.of(listenerId));
        for (String other : others) {
            LiveCall joining = liveCalls.get(other);
            if (joining == null || !"answered".equals(joining.state)) {
                return xmlFail(method, 414, "The call " + other + " is not in progress");
            }
        }
        if (members.size() + others.size() > maxConferenceMembers) {
            return xmlFail(method, 413, "A conference has at most " + maxConferenceMembers + " members");
        }
        String conferenceId = call.conferenceId != null ? call.conferenceId : "conference-" + nextId();
        call.conferenceId = conferenceId;
        for (String other : others) {
            liveCalls.get(other).conferenceId = conferenceId;
            members.add(other);
        }
        conferences.put(conferenceId, members);
        return xmlOk(method, new Xml().el("conferenceid", conferenceId));
    }

    // ---------------------------------------------------------------------------------------- helpers

    private int nextId() {
        return nextId++;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte value : b) {
            sb.append(String.format("%02x", value));
        }
        return sb.toString();
    }

    static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    static boolean sameNumber(String a, String b) {
        String da = digits(a);
        String db = digits(b);
        if (da.isEmpty() || db.isEmpty()) {
            return false;
        }
        int n = Math.min(9, Math.min(da.length(), db.length()));
        return da.substring(da.length() - n).equals(db.substring(db.length() - n));
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** Server time as the app sends and reads it: "yyyy-MM-dd HH:mm:ss" in US/Pacific. */
    public static String pacific(long millis) {
        return PACIFIC_FORMAT.format(Instant.ofEpochMilli(millis).atZone(PACIFIC));
    }

    /** The inverse of {@link #pacific(long)}; -1 for an absent or unreadable time. */
    public static long parsePacific(String text) {
        if (text == null || text.isEmpty()) {
            return -1;
        }
        try {
            return LocalDateTime.parse(text.trim(), PACIFIC_FORMAT).atZone(PACIFIC).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A silent 8 kHz 8-bit mono WAV file of the given length. */
    public static byte[] silence(int seconds) {
        int samples = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16);
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        writeInt(out, 8000);
        writeInt(out, 8000);
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, samples);
        byte[] data = new byte[samples];
        Arrays.fill(data, (byte) 0x80);
        out.writeBytes(data);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static Map<String, String> parseMultipart(byte[] body, String contentType) {
        Map<String, String> params = new LinkedHashMap<>();
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The values of fields named prefix[0], prefix[1], ... in order. */
    static List<String> values(Map<String, String> params, String prefix) {
        List<String> list = new ArrayList<>();
        for (int i = 0; params.containsKey(prefix + "[" + i + "]"); i++) {
            list.add(params.get(prefix + "[" + i + "]"));
        }
        return list;
    }

    /** The entries of fields named prefix[i][field], in order of i. */
    static List<Map<String, String>> indexed(Map<String, String> params, String prefix) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            String key = e.getKey();
            if (key.startsWith(prefix + "[") && key.endsWith("]") && key.contains("][")) {
                int index = Integer.parseInt(key.substring(prefix.length() + 1, key.indexOf(']')));
                while (list.size() <= index) {
                    list.add(new LinkedHashMap<>());
                }
                list.get(index).put(key.substring(key.indexOf("][") + 2, key.length() - 1), e.getValue());
            }
        }
        return list;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(String.valueOf(e.getKey()))).append(':')
                        .append(toJson(e.getValue()));
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(item));
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            sb.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
        return sb.toString();
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply jsonResult(boolean success, int errorCode) {
        Map<String, Object> result = map("success", success);
        if (!success) {
            result.put("errors", map("errorCode", errorCode));
        }
        return json(map("result", result));
    }

    private static Reply html(int status, String text) {
        return new Reply(status, "text/html", ("<html><body>" + Xml.escape(text) + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static Reply xmlOk(String method, Xml body) {
        return xml(method, body.el("status", "success"));
    }

    private static Reply xmlFail(String method, int code, String message) {
        return xml(method, new Xml().el("status", "failed").el("code", code).el("message", message));
    }

    private static Reply xml(String method, Xml body) {
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Vxclient23 generator=\"zend\" version=\"1.0\"><"
                + method + ">" + body.sb + "</" + method + "></Vxclient23>";
        return new Reply(200, "text/xml; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class Xml {
        final StringBuilder sb = new StringBuilder();

        static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        Xml el(String name, Object value) {
            sb.append('<').append(name).append('>').append(escape(value == null ? "" : String.valueOf(value)))
                    .append("</").append(name).append('>');
            return this;
        }

        Xml open(String name) {
            sb.append('<').append(name).append('>');
            return this;
        }

        Xml close(String name) {
            sb.append("</").append(name).append('>');
            return this;
        }
    }

    // ---------------------------------------------------------------------------------------- model

    public static final class User {
        public final int companyUserId;
        public final String login;
        public final String did;
        public String mobileNumber;
        public String firstName = "";
        public String lastName = "";
        public String email = "";
        public String extension;
        public double balance = 10;
        public boolean admin;
        public int reachMeLimit = 3;
        String password;
        String userKey;
        String cid;
        int defaultSenderRoute;
        boolean findMeEnabled;
        int findMeRouteType = 2;
        final String sipPassword;
        final List<FindMe> findMe = new ArrayList<>();
        final List<Call> calls = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        final Set<String> webTokens = new LinkedHashSet<>();
        final List<String[]> dialThroughs = new ArrayList<>();
        final Map<String, String[]> features = new LinkedHashMap<>();

        User(int companyUserId, String login, String password, String did, String mobileNumber, String userKey,
             String sipPassword) {
            this.companyUserId = companyUserId;
            this.login = login;
            this.password = password;
            this.did = did;
            this.mobileNumber = mobileNumber;
            this.userKey = userKey;
            this.sipPassword = sipPassword;
        }

        public String getPassword() {
            return password;
        }

        public String getUserKey() {
            return userKey;
        }

        public List<Call> getCalls() {
            return calls;
        }

        public List<Message> getMessages() {
            return messages;
        }

        /** Dial-through calls asked for: {mobile number, destination}. */
        public List<String[]> getDialThroughs() {
            return dialThroughs;
        }
    }

    public static final class FindMe {
        public final String offnetNumber;
        public final String label;
        public final boolean enabled;
        public final int priority;
        public final int timeout;

        FindMe(String offnetNumber, String label, boolean enabled, int priority, int timeout) {
            this.offnetNumber = offnetNumber;
            this.label = label;
            this.enabled = enabled;
            this.priority = priority;
            this.timeout = timeout;
        }
    }

    public static final class Call {
        public final String uid;
        public final String from;
        public final String to;
        public final boolean outbound;
        public final boolean missed;
        public final int duration;
        public final long startEpoch;
        public String fromName = "";
        public boolean extension;
        public boolean seen;
        long modified;

        Call(String uid, String from, String to, boolean outbound, boolean missed, int duration, long startEpoch) {
            this.uid = uid;
            this.from = from;
            this.to = to;
            this.outbound = outbound;
            this.missed = missed;
            this.duration = duration;
            this.startEpoch = startEpoch;
            this.seen = outbound;
            this.modified = startEpoch * 1000;
        }
    }

    /** A message of the message history: type 1 voicemail, 3 recorded call, 4 SMS; status 1 new, 2 read, 4 deleted. */
    public static final class Message {
        public final int id;
        public final int type;
        public final boolean inbound;
        public final String from;
        public final String to;
        public final String body;
        public final long created;
        public int status = 1;
        public String clientUid = "";
        public String filename = "";
        public double duration;
        byte[] audio;
        long modified;

        Message(int id, int type, boolean inbound, String from, String to, String body, long created) {
            this.id = id;
            this.type = type;
            this.inbound = inbound;
            this.from = from;
            this.to = to;
            this.body = body;
            this.created = created;
            this.modified = created;
        }
    }

    public static final class CompanyNumber {
        public final int id;
        public final String did;
        public final String name;
        public final User owner;

        CompanyNumber(int id, String did, String name, User owner) {
            this.id = id;
            this.did = did;
            this.name = name;
            this.owner = owner;
        }
    }

    public static final class Rate {
        public final String prefix;
        public final String destination;
        public final String countryCode;
        public final String callPrice;
        public final String smsPrice;
        public final boolean forbidden;

        Rate(String prefix, String destination, String countryCode, String callPrice, String smsPrice,
             boolean forbidden) {
            this.prefix = prefix;
            this.destination = destination;
            this.countryCode = countryCode;
            this.callPrice = callPrice;
            this.smsPrice = smsPrice;
            this.forbidden = forbidden;
        }

        Map<String, Object> asJson(String price) {
            return map("destination", destination, "country", destination, "countryCode", countryCode,
                    "region", "", "price", price, "discountMinutes", "", "discountPercent", "",
                    "forbidden", forbidden ? "Y" : "N");
        }
    }

    public static final class Receptionist {
        public final int id;
        public final CompanyNumber number;
        public final String name;
        public final String promptText;
        final List<String[]> options = new ArrayList<>();

        Receptionist(int id, CompanyNumber number, String name, String promptText) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.promptText = promptText;
        }
    }

    public static final class TmiList {
        public final int id;
        public final String listName;
        public final String joinKeyword;
        public final List<String> subscribers = new ArrayList<>();
        public final List<String> welcomeMessages = new ArrayList<>();

        TmiList(int id, String listName, String joinKeyword) {
            this.id = id;
            this.listName = listName;
            this.joinKeyword = joinKeyword;
        }
    }

    public static final class LiveCall {
        public final String httpListenerId;
        public final User user;
        public final String from;
        public final String to;
        public String state;
        public boolean held;
        public String transferredTo;
        public String conferenceId;
        public final List<Integer> bargedIn = new ArrayList<>();
        long recordingSince;

        LiveCall(String httpListenerId, User user, String from, String to) {
            this.httpListenerId = httpListenerId;
            this.user = user;
            this.from = from;
            this.to = to;
        }

        public boolean isRecording() {
            return recordingSince != 0;
        }
    }
}
