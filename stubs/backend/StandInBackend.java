// Stand-in for the app's web backend (http://203.0.113.10/...), used by the tests and the start command.
// It keeps everything in memory and listens on 127.0.0.1 only, on the port of the system property
// http.proxyPort: the app's HTTP clients use it as their proxy, so requests arrive with absolute URIs
// (GET http://203.0.113.10/api/login.php?... HTTP/1.1) and are answered here; nothing is forwarded.
// Every answer is computed from the state held here and the request.
// Money rules:
//   simular?valor=V       -> V (USD) * rate, rounded half-up to 2 decimals, Brazilian format ("1.234,56").
//   simularJuros?valor=V  -> fee in US cents = US$ 5.00 + 1% of V, i.e. round_half_up(500 + V*100*0.01),
//                            written as a Brazilian number with 2 decimals ("512,00"); the app divides by 100.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.math.*;
import java.net.*;
import java.text.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInBackend {
    private static StandInBackend instance;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String TEXT = "text/plain; charset=utf-8", BAD_SESSION = "Sessão inválida, faça login novamente";
    /** Profile fields besides name/email/password; the query parameter is the lower-cased key. */
    private static final String[] PROFILE = {"cpf", "dataNasc", "telefone", "endereco", "numero", "cidade", "estado", "pais", "cep"};
    /** Beneficiary fields of transactions and favorites; the query parameter is the lower-cased key. */
    private static final String[] BENEFICIARY = {"nome", "emailBeneficiario", "cpf", "banco", "agencia", "digAgencia", "conta", "digConta", "tipoConta"};

    public volatile String minimumVersion = "1.0.0";
    /** Price of one US dollar in BRL. */
    public volatile double rate = 5.25;

    private final HttpServer server;
    private final Map<String, Map<String, String>> users = new HashMap<>();   // key(email) -> profile incl. password
    private final Map<String, String> sessions = new HashMap<>();            // key(email) -> current session hash
    private final Map<String, List<Map<String, String>>> favorites = new HashMap<>();
    private final Map<Integer, Map<String, Object>> transactions = new TreeMap<>();
    private final Map<Integer, String> owners = new HashMap<>();
    private final Map<Integer, byte[]> receipts = new HashMap<>();
    private final List<Map<String, String>> support = new ArrayList<>();
    private final List<String> resets = new ArrayList<>();
    private int nextId = 1;

    /** Starts the backend once per class loader (later calls return the running one). All its threads are daemons. */
    public static synchronized StandInBackend start() {
        if (instance == null) instance = new StandInBackend();
        return instance;
    }

    private StandInBackend() {
        Integer port = Integer.getInteger("http.proxyPort");
        if (port == null) throw new IllegalStateException("system property http.proxyPort is not set");
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-backend"); t.setDaemon(true); return t; }));
        Thread starter = new Thread(server::start); // the server's dispatcher thread inherits daemon status from this one
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // ---- what it holds (copies) ----
    public synchronized Map<String, String> user(String email) { Map<String, String> u = users.get(key(email)); return u == null ? null : new LinkedHashMap<>(u); }
    public synchronized String sessionHash(String email) { return sessions.get(key(email)); }
    public synchronized List<Map<String, Object>> transactionsOf(String email) { return txList(key(email)); }
    public synchronized List<Map<String, String>> favoritesOf(String email) { return copy(favorites.getOrDefault(key(email), List.of())); }
    public synchronized List<Map<String, String>> supportMessages() { return copy(support); }
    /** Emails for which a password-reset mail was "sent", in order. */
    public synchronized List<String> resetRequests() { return new ArrayList<>(resets); }
    /** Receipt bytes uploaded for a transaction (its file name is the transaction's comprovanteDollarx), or null. */
    public synchronized byte[] receiptOf(int id) { byte[] b = receipts.get(id); return b == null ? null : b.clone(); }
    /** Forgets all users, sessions, transactions, favorites, receipts and messages (settings stay). */
    public synchronized void reset() {
        users.clear(); sessions.clear(); favorites.clear(); transactions.clear(); owners.clear();
        receipts.clear(); support.clear(); resets.clear(); nextId = 1;
    }

    // ---- HTTP ----
    private record Reply(int status, String type, byte[] body) {}

    private void handle(HttpExchange ex) {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = String.valueOf(ex.getRequestURI().getPath()).replaceAll("^/+|/+$", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Reply r;
            try {
                synchronized (this) { r = route(ex.getRequestMethod(), path, q, ex.getRequestHeaders().getFirst("Content-Type"), body); }
            } catch (RuntimeException e) {
                r = plain(500, "stand-in backend error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) ex.getResponseBody().write(r.body);
        } catch (IOException ignored) { } // client went away
    }

    private Reply route(String method, String path, Map<String, String> q, String ctype, byte[] body) {
        if (path.startsWith("comprovantes/dollarx/")) return receipt(path.substring("comprovantes/dollarx/".length()));
        boolean post = "POST".equals(method);
        String me = key(q.get("email"));
        return switch (path) {
            case "" -> page("DollarX", "");
            case "quem-somos" -> page("Quem somos", "");
            case "valores" -> page("Valores", "<p>1 USD = R$ " + brl(BigDecimal.valueOf(rate)) + "</p><p>Taxa: US$ 5,00 + 1% do valor.</p>");
            case "politica-de-privacidade" -> page("Política de privacidade", "");
            case "api/androidminimumversion.php" -> plain(200, minimumVersion);
            case "api/precos.php" -> ok("result", obj("valorDollar", rate));
            case "simular", "simularJuros" -> simulate(q.get("valor"), path.equals("simularJuros"));
            case "api/hashverify.php" -> ok("result", session(q) != null);
            case "api/login.php" -> login(q);
            case "api/signup.php" -> signup(q);
            case "api/forgot.php" -> forgot(users.get(me));
            case "api/changepassword.php" -> changePassword(q);
            case "api/userinfo.php" -> userInfo(q);
            case "api/userupdate.php" -> userUpdate(q);
            case "api/newtransacao.php" -> newTransaction(q);
            case "api/transacoes.php" -> session(q) == null ? ok("errorNum", 1, "errorDesc", BAD_SESSION) : ok("errorNum", 0, "result", txList(me));
            case "api/transacaodeposito.php" -> deposit(q);
            case "api/favorites.php" -> session(q) == null ? ok("result", List.of(), "errorNum", "1", "errorDesc", BAD_SESSION)
                    : ok("result", copy(favorites.getOrDefault(me, List.of())), "errorNum", "0", "errorDesc", "");
            case "api/newfavorite.php" -> newFavorite(q);
            case "uploadcomprovante" -> post ? upload(ctype, body) : plain(405, "use POST");
            case "suporte-enviar" -> post ? supportMessage(body) : plain(405, "use POST");
            default -> plain(404, "not found: /" + path);
        };
    }

    // ---- accounts ----
    private Reply signup(Map<String, String> q) {
        String email = arg(q, "email").replace(' ', '+'), pass = q.getOrDefault("password", ""), name = arg(q, "name"), last = arg(q, "last");
        if (email.isEmpty() || pass.isEmpty() || name.isEmpty()) return result(false, 2, "Preencha todos os campos obrigatórios");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return result(false, 3, "Email inválido");
        if (users.containsKey(key(email))) return result(false, 1, "Email já cadastrado");
        users.put(key(email), obj("name", last.isEmpty() ? name : name + " " + last, "email", email, "password", pass));
        return result(true, 0, "");
    }

    private Reply login(Map<String, String> q) {
        Map<String, String> u = users.get(key(q.get("email")));
        if (u == null || !u.get("password").equals(q.get("password"))) return result(false, 1, "Email ou senha incorretos");
        return ok("result", true, "errorNum", 0, "errorDesc", "", "hash", newSession(q));
    }

    private Reply forgot(Map<String, String> u) {
        if (u == null) return fail("Email não cadastrado");
        resets.add(u.get("email")); // the reset mail counts as sent
        return ok("result", true, "errorDesc", "");
    }

    private Reply changePassword(Map<String, String> q) {
        Map<String, String> u = session(q);
        String pass = q.getOrDefault("newpassword", "");
        if (u == null || pass.isEmpty()) return fail(u == null ? BAD_SESSION : "Senha inválida");
        u.put("password", pass);
        return ok("result", true, "hash", newSession(q));
    }

    private Reply userInfo(Map<String, String> q) {
        Map<String, String> u = session(q);
        if (u == null) return ok("errorNum", 1, "errorDesc", BAD_SESSION);
        Map<String, String> r = obj("name", u.get("name"), "email", u.get("email"));
        for (String k : PROFILE) r.put(k, u.getOrDefault(k, "null"));
        return ok("errorNum", 0, "result", r);
    }

    private Reply userUpdate(Map<String, String> q) {
        Map<String, String> u = session(q);
        if (u == null) return fail(BAD_SESSION);
        if (!arg(q, "name").isEmpty()) u.put("name", arg(q, "name"));
        for (String k : PROFILE) {
            String v = q.get(k.toLowerCase(Locale.ROOT));
            if (v != null && v.isBlank()) u.remove(k); else if (v != null) u.put(k, v.trim());
        }
        return ok("result", true);
    }

    // ---- money ----
    private Reply simulate(String valor, boolean fee) {
        BigDecimal v;
        try { v = new BigDecimal(valor.trim()); } catch (RuntimeException e) { v = null; }
        if (v == null || v.signum() < 0) return plain(400, "valor inválido");
        return plain(200, brl(fee ? BigDecimal.valueOf(500).add(v.movePointRight(2).multiply(new BigDecimal("0.01"))).setScale(0, RoundingMode.HALF_UP)
                : v.multiply(BigDecimal.valueOf(rate))));
    }

    private Reply newTransaction(Map<String, String> q) {
        if (session(q) == null) return fail(BAD_SESSION);
        String valor = arg(q, "valor");
        if (!valor.matches("[0-9]+")) return fail("Valor inválido");
        double total;
        try { total = Double.parseDouble(q.getOrDefault("total", "").replaceAll("[\\s\\u00a0\\u202fR$]", "")); } catch (NumberFormatException e) { total = -1; }
        if (!(total >= 0 && total < Double.POSITIVE_INFINITY)) return fail("Total inválido");
        int id = nextId++;
        Map<String, Object> t = obj("id", id, "valor", valor, "total", total, "pagamento", "Transferência",
                "status", "Aguardando Pagamento", "statusDollarx", "Aguardando Pagamento", "valorDollar", rate);
        t.putAll(beneficiary(q));
        for (String k : new String[]{"digAgencia", "digConta"}) if ("".equals(t.get(k))) t.put(k, "null");
        t.put("comprovanteDollarx", "none");
        t.put("created_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        transactions.put(id, t);
        owners.put(id, key(q.get("email")));
        return ok("result", true, "newid", String.valueOf(id));
    }

    private Reply deposit(Map<String, String> q) {
        if (session(q) == null) return result(false, 1, BAD_SESSION);
        int id;
        try { id = Integer.parseInt(arg(q, "transacao")); } catch (NumberFormatException e) { id = -1; }
        Map<String, Object> t = transactions.get(id);
        if (t == null || !owners.get(id).equals(key(q.get("email")))) return result(false, 2, "Transação não encontrada");
        t.put("status", "Comprovante Enviado");
        t.put("statusDollarx", "Comprovante Enviado");
        return result(true, 0, "");
    }

    private Reply newFavorite(Map<String, String> q) {
        if (session(q) == null) return result(false, 1, BAD_SESSION);
        Map<String, String> f = beneficiary(q);
        if (f.get("nome").isEmpty()) return result(false, 2, "Nome do favorecido obrigatório");
        List<Map<String, String>> list = favorites.computeIfAbsent(key(q.get("email")), k -> new ArrayList<>());
        list.removeIf(o -> List.of("cpf", "banco", "agencia", "conta").stream().allMatch(k -> o.get(k).equals(f.get(k)))); // same account: replace
        list.add(f);
        return result(true, 0, "");
    }

    // ---- receipts and support ----
    private Reply upload(String ctype, byte[] body) {
        Map<String, Object[]> parts = multipart(ctype, body);
        int id;
        try { id = Integer.parseInt(new String((byte[]) parts.get("idTransferencia")[1], UTF_8).trim()); } catch (RuntimeException e) { id = -1; }
        Map<String, Object> t = transactions.get(id);
        Object[] file = parts.get("file");
        if (t == null || file == null) return json(t == null ? 404 : 400, obj("idTransferencia", 0));
        String original = file[0] == null ? "" : ((String) file[0]).replaceAll(".*[/\\\\]", "");
        receipts.put(id, (byte[]) file[1]);
        t.put("comprovanteDollarx", "comprovante_" + id + "_" + (original.isEmpty() ? "arquivo" : original.replaceAll("[^A-Za-z0-9._-]", "_")));
        return ok("idTransferencia", id);
    }

    private Reply receipt(String file) {
        for (Map.Entry<Integer, Map<String, Object>> e : transactions.entrySet())
            if (file.equals(e.getValue().get("comprovanteDollarx")) && receipts.containsKey(e.getKey())) {
                String type = URLConnection.guessContentTypeFromName(file);
                return new Reply(200, type == null ? "application/octet-stream" : type, receipts.get(e.getKey()));
            }
        return plain(404, "comprovante não encontrado: " + file);
    }

    private Reply supportMessage(byte[] body) {
        Map<String, String> m = new LinkedHashMap<>();
        try {
            JsonObject o = GSON.fromJson(new String(body, UTF_8), JsonObject.class);
            for (String k : new String[]{"name", "message", "email"}) m.put(k, o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "");
        } catch (RuntimeException e) {
            m.put("message", "");
        }
        if (m.get("message").isBlank()) return json(400, obj("result", false, "errorDesc", "Mensagem vazia ou inválida"));
        support.add(m);
        return ok("result", true);
    }

    // ---- helpers ----
    private static String key(String email) { return email == null ? "" : email.trim().replace(' ', '+').toLowerCase(Locale.ROOT); }
    private static String arg(Map<String, String> q, String k) { return q.getOrDefault(k, "").trim(); }

    /** The user whose current session hash is the request's hash, or null. */
    private Map<String, String> session(Map<String, String> q) {
        String hash = q.get("hash"), k = key(q.get("email"));
        return hash != null && !hash.isEmpty() && hash.equals(sessions.get(k)) ? users.get(k) : null;
    }

    private String newSession(Map<String, String> q) {
        String hash = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key(q.get("email")), hash);
        return hash;
    }

    private static Map<String, String> beneficiary(Map<String, String> q) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String k : BENEFICIARY) f.put(k, arg(q, k.toLowerCase(Locale.ROOT)));
        return f;
    }

    private List<Map<String, Object>> txList(String owner) {
        List<Map<String, Object>> l = new ArrayList<>();
        transactions.forEach((id, t) -> { if (owners.get(id).equals(owner)) l.add(new LinkedHashMap<>(t)); });
        return l;
    }

    private static <V> List<Map<String, V>> copy(List<Map<String, V>> l) {
        List<Map<String, V>> c = new ArrayList<>();
        for (Map<String, V> m : l) c.add(new LinkedHashMap<>(m));
        return c;
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> obj(Object... kv) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (V) kv[i + 1]);
        return m;
    }

    private static Reply json(int status, Object o) { return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(UTF_8)); }
    private static Reply ok(Object... kv) { return json(200, obj(kv)); }
    private static Reply fail(String desc) { return ok("result", false, "errorDesc", desc); }
    private static Reply result(boolean ok, int num, String desc) { return ok("result", ok, "errorNum", num, "errorDesc", desc); }
    private static Reply plain(int status, String line) { return new Reply(status, TEXT, (line + "\n").getBytes(UTF_8)); }

    private static Reply page(String title, String content) {
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>DollarX - " + title
                + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>").getBytes(UTF_8));
    }

    /** Brazilian number format, rounded half-up: thousands dots, decimal comma, two decimals ("1.234,56"). */
    static String brl(BigDecimal v) {
        DecimalFormatSymbols s = new DecimalFormatSymbols(Locale.ROOT);
        s.setDecimalSeparator(',');
        s.setGroupingSeparator('.');
        DecimalFormat f = new DecimalFormat("#,##0.00", s);
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f.format(v);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (!p.isEmpty()) m.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** Value of a "; key=value" parameter in a header (quotes removed), or null. */
    private static String headerParam(String header, String key) {
        if (header != null) for (String p : header.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith(key + "=")) return p.substring(key.length() + 1).replaceAll("^\"|\"$", "");
        }
        return null;
    }

    /** multipart/form-data parts by name: {filename or null, content bytes}. */
    private static Map<String, Object[]> multipart(String ctype, byte[] body) {
        Map<String, Object[]> parts = new HashMap<>();
        String boundary = headerParam(ctype, "boundary");
        if (boundary == null) return parts;
        byte[] delim = ("--" + boundary).getBytes(ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(ISO_8859_1);
        for (int pos = indexOf(body, delim, 0); pos >= 0; ) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int headEnd = indexOf(body, crlf2, start), next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            int end = Math.max(headEnd + 4, body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next);
            String disposition = null;
            for (String line : new String(body, start, headEnd - start, UTF_8).split("\r\n"))
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) disposition = line;
            String name = headerParam(disposition, "name");
            if (name != null) parts.put(name, new Object[]{headerParam(disposition, "filename"), Arrays.copyOfRange(body, headEnd + 4, end)});
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        for (int i = from; i <= a.length - b.length; i++) if (Arrays.equals(a, i, i + b.length, b, 0, b.length)) return i;
        return -1;
    }
}
