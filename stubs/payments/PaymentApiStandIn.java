// Stand-in for the card-payment API server, which can't be had here: it speaks the app's
// JSON-over-HTTP payment protocol and keeps all its state (card tokens, receipts) in memory.
package payments;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

public class PaymentApiStandIn {

    static final String DATA_FILE = "stubs/payments/payment-api-data.json";
    static final String SETTINGS_FILE = "src/main/assets/talrono.properties";
    static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> cards = new HashMap<>(); // card token -> cardDetails
    private final List<JsonObject> receipts = new ArrayList<>();
    private final Map<String, JsonObject> receiptsById = new HashMap<>();
    private final Map<String, BigDecimal> remaining = new HashMap<>();
    private int nextReceiptId = 100001;

    PaymentApiStandIn(JsonObject data) {
        this.data = data;
    }

    public static HttpServer start(int port) throws IOException {
        String json = Files.readString(Path.of(DATA_FILE), StandardCharsets.UTF_8);
        PaymentApiStandIn api = new PaymentApiStandIn(JsonParser.parseString(json).getAsJsonObject());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", api::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static int settingsPort() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
            settings.load(in);
        }
        String key = "server." + settings.getProperty("serverId", "").trim();
        String url = settings.getProperty(key);
        if (url == null) {
            throw new IOException("No " + key + " in " + SETTINGS_FILE);
        }
        URI uri = URI.create(url.trim());
        return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(settingsPort());
        int port = server.getAddress().getPort();
        System.out.println("Payment API stand-in listening on http://localhost:" + port + "/");
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = route(exchange, body);
            }
        } catch (ApiError e) {
            status = e.status;
            answer = message(e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = message("Malformed request: " + e.getMessage());
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    JsonElement route(HttpExchange exchange, String body) {
        checkCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        if (method.equals("GET") && path.equals("/transactions")) {
            return listReceipts(exchange.getRequestURI().getRawQuery());
        }
        if (method.equals("GET") && path.matches("/merchants/[^/]+")) {
            JsonObject merchant = merchant(URLDecoder.decode(path.substring(11), StandardCharsets.UTF_8));
            JsonObject details = new JsonObject();
            for (String key : new String[] {"judoId", "tradingName", "appearsOnStatementAs"}) {
                details.add(key, merchant.get(key));
            }
            return details;
        }
        if (method.equals("POST") && path.matches("/transactions/(payments|preauths|tokenpayments|collections)")) {
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) {
                throw new ApiError(400, "Malformed request: a JSON object is expected");
            }
            JsonObject req = parsed.getAsJsonObject();
            return switch (path.substring(14)) {
                case "payments" -> cardPayment(req, "Payment");
                case "preauths" -> cardPayment(req, "PreAuth");
                case "tokenpayments" -> tokenPayment(req);
                default -> collection(req);
            };
        }
        throw new ApiError(404, "Not found");
    }

    void checkCredentials(String header) {
        if (header != null && header.startsWith("Basic ")) {
            try {
                byte[] decoded = Base64.getDecoder().decode(header.substring(6).trim());
                String pair = new String(decoded, StandardCharsets.UTF_8);
                for (JsonElement e : data.getAsJsonArray("credentials")) {
                    JsonObject c = e.getAsJsonObject();
                    if (pair.equals(string(c, "token") + ":" + string(c, "secret"))) {
                        return;
                    }
                }
            } catch (IllegalArgumentException e) {
                // not valid base64: answered with 401 below
            }
        }
        throw new ApiError(401, "Invalid API credentials");
    }

    JsonObject merchant(String judoId) {
        String digits = judoId == null ? "" : judoId.replaceAll("\\D", "");
        for (JsonElement m : data.getAsJsonArray("merchants")) {
            if (digits.equals(string(m.getAsJsonObject(), "judoId"))) {
                return m.getAsJsonObject();
            }
        }
        throw new ApiError(404, "Unknown judo id: " + judoId);
    }

    JsonObject cardPayment(JsonObject req, String type) {
        JsonObject merchant = merchant(string(req, "judoId"));
        BigDecimal amount = positiveAmount(req);
        String number = String.valueOf(string(req, "cardNumber")).replace(" ", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            throw new ApiError(402, "Card declined: invalid card number");
        }
        String expiry = String.valueOf(string(req, "expiryDate"));
        if (!expiry.matches("(0[1-9]|1[0-2])/\\d{2}")) {
            throw new ApiError(402, "Card declined: invalid expiry date");
        }
        int month = Integer.parseInt(expiry.substring(0, 2));
        if (YearMonth.of(2000 + Integer.parseInt(expiry.substring(3)), month).isBefore(YearMonth.now())) {
            throw new ApiError(402, "Card declined: card expired");
        }
        // Any number that passes the Luhn check, with an unexpired date and a 3- or 4-digit CV2,
        // is approved here without further checks, whereas a real card payment is also sent to the
        // card issuer, which can still decline it.
        checkCv2(req);
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        String token = String.format("%024x", new BigInteger(1, bytes));
        JsonObject card = new JsonObject();
        card.addProperty("cardLastFour", number.substring(number.length() - 4));
        card.addProperty("cardToken", token);
        card.addProperty("cardType", cardType(number));
        card.addProperty("endDate", expiry);
        cards.put(token, card);
        return issueReceipt(type, merchant, amount, req, req, token);
    }

    JsonObject tokenPayment(JsonObject req) {
        JsonObject merchant = merchant(string(req, "judoId"));
        BigDecimal amount = positiveAmount(req);
        String token = string(req, "cardToken");
        if (token == null || !cards.containsKey(token)) {
            throw new ApiError(402, "Card declined: unknown card token");
        }
        checkCv2(req);
        return issueReceipt("Payment", merchant, amount, req, req, token);
    }

    JsonObject collection(JsonObject req) {
        String receiptId = string(req, "receiptId");
        JsonObject preAuth = receiptId == null ? null : receiptsById.get(receiptId);
        if (preAuth == null || !"PreAuth".equals(string(preAuth, "type"))) {
            throw new ApiError(404, "Unknown pre-auth receipt: " + receiptId);
        }
        BigDecimal left = remaining.get(receiptId);
        BigDecimal amount = amount(req);
        if (amount.signum() <= 0 || amount.compareTo(left) > 0) {
            String text = String.format(Locale.ROOT, "Amount exceeds the pre-auth's remaining %.2f", left);
            throw new ApiError(400, text);
        }
        remaining.put(receiptId, left.subtract(amount));
        String token = string(preAuth.getAsJsonObject("cardDetails"), "cardToken");
        return issueReceipt("Collection", merchant(string(preAuth, "judoId")), amount, preAuth, req, token);
    }

    JsonObject listReceipts(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String part : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = part.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String consumer = query.get("yourConsumerReference");
        if (consumer == null || consumer.isEmpty()) {
            throw new ApiError(400, "yourConsumerReference is required");
        }
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "10"));
        int offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
        boolean ascending = "time-ascending".equals(query.get("sort"));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject r : receipts) {
            if (consumer.equals(string(r, "yourConsumerReference"))) {
                matching.add(ascending ? matching.size() : 0, r);
            }
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < matching.size() && page.size() < pageSize; i++) {
            page.add(matching.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("receipts", page);
        return answer;
    }

    /** Records a receipt; its consumer and payment references are taken from the two given objects. */
    JsonObject issueReceipt(String type, JsonObject merchant, BigDecimal amount, JsonObject consumerRefFrom,
            JsonObject paymentRefFrom, String token) {
        String id = String.valueOf(nextReceiptId++);
        JsonObject r = new JsonObject();
        r.addProperty("receiptId", id);
        r.addProperty("type", type);
        r.addProperty("result", "Success");
        r.addProperty("createdAt", LocalDateTime.now().format(CREATED_AT));
        r.add("judoId", merchant.get("judoId"));
        r.add("merchantName", merchant.get("tradingName"));
        r.add("appearsOnStatementAs", merchant.get("appearsOnStatementAs"));
        r.addProperty("amount", amount);
        r.addProperty("netAmount", amount);
        r.addProperty("currency", "GBP");
        r.addProperty("yourConsumerReference", string(consumerRefFrom, "yourConsumerReference"));
        r.addProperty("yourPaymentReference", string(paymentRefFrom, "yourPaymentReference"));
        r.add("cardDetails", cards.get(token).deepCopy());
        receipts.add(r);
        receiptsById.put(id, r);
        if (type.equals("PreAuth")) {
            remaining.put(id, amount);
        }
        return r;
    }

    static BigDecimal amount(JsonObject req) {
        JsonElement amount = req.get("amount");
        return amount == null || amount.isJsonNull() ? BigDecimal.ZERO : amount.getAsBigDecimal();
    }

    static BigDecimal positiveAmount(JsonObject req) {
        BigDecimal amount = amount(req);
        if (amount.signum() <= 0) {
            throw new ApiError(400, "Amount must be positive");
        }
        return amount;
    }

    static void checkCv2(JsonObject req) {
        if (!String.valueOf(string(req, "cv2")).matches("\\d{3,4}")) {
            throw new ApiError(402, "Card declined: invalid CV2");
        }
    }

    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
        }
        return sum % 10 == 0;
    }

    static String cardType(String number) {
        int two = Integer.parseInt(number.substring(0, 2));
        int four = Integer.parseInt(number.substring(0, 4));
        if (number.startsWith("4")) {
            return "VISA";
        } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MASTERCARD";
        } else if (two == 50 || (two >= 56 && two <= 69)) {
            return "MAESTRO";
        }
        return "UNKNOWN";
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }
}
