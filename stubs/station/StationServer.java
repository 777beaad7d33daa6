import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the fuel station's PHP server (the real one commands the pumps; this one does not).
 * JDK only. It answers each endpoint the app calls (POST form fields, JSON answers) from the request
 * and from its data, read at start from a plain file (station.txt beside it: one record a line,
 * "table: field=value | field=value"); what the app changes is kept in memory while it runs.
 * Wrapped answers are {"estatus":0,"estatus_mensaje":"","respuesta":"<JSON text>"}.
 *
 * Start: java stubs/station/StationServer.java [port] [data file]
 */
public class StationServer {
    final Map<String, List<Map<String, String>>> tablas = new LinkedHashMap<>();
    private final Map<String, Function<Map<String, String>, String>> rutas = new LinkedHashMap<>();
    private final HttpServer http;

    public StationServer(int port, Path datos) throws IOException {
        for (String linea : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
            int dosPuntos = linea.indexOf(':');
            if (linea.startsWith("#") || dosPuntos < 0) {
                continue;
            }
            Map<String, String> fila = new LinkedHashMap<>();
            for (String campo : linea.substring(dosPuntos + 1).split("\\|")) {
                int igual = campo.indexOf('=');
                fila.put(campo.substring(0, igual).trim(), campo.substring(igual + 1).trim());
            }
            tabla(linea.substring(0, dosPuntos).trim()).add(fila);
        }
        rutas.put("login.php", this::login);
        rutas.put("obtener_licencia.php", p -> error(1, "Licencia no valida"));
        rutas.put("obtener_fin_transaccion_bt.php", p -> pendiente(p, "impreso", "0"));
        rutas.put("obtener_ticket_imprimir.php", p -> pendiente(p, "reimprimir", "1"));
        rutas.put("obtener_ticket_transaccion.php", this::ticket);
        rutas.put("obtener_ticket_transaccion_remota.php", this::ticket);
        rutas.put("marcar_transaccion_ticket.php", p -> marcar(p, "impreso", "1"));
        rutas.put("marcar_transaccion_remota_ticket.php", p -> marcar(p, "impreso", "1"));

        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StationServer s = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/station/station.txt"));
        System.out.println("Station server stand-in at http://localhost:" + s.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath().replaceAll("^.*/", "");
        Map<String, String> p = new LinkedHashMap<>();
        String cuerpo;
        try (InputStream in = ex.getRequestBody()) {
            cuerpo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String query = ex.getRequestURI().getRawQuery();
        for (String par : ((query == null ? "" : query) + "&" + cuerpo).split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                p.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
            }
        }
        Function<Map<String, String>, String> f = rutas.get(ruta);
        String json;
        try {
            json = f == null ? error(404, "No existe el servicio " + ruta) : f.apply(p);
        } catch (RuntimeException e) {
            json = error(500, "Error: " + e);
        }
        System.out.println(ruta + " " + p + " -> " + json);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(f == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- endpoints

    private String login(Map<String, String> p) {
        Map<String, String> u = buscar("usuario", "usuario", p.get("usuario"));
        if (u == null || !u.get("password").equals(p.get("password"))) {
            return error(1, "Usuario o contraseña incorrectos");
        }
        Map<String, String> sesion = new LinkedHashMap<>(u);
        sesion.remove("password");
        return ok(sesion);
    }

    /** The first transaction of this terminal whose campo holds valor, as id_transaccion and tipo. */
    private String pendiente(Map<String, String> p, String campo, String valor) {
        for (Map<String, String> t : tabla("transaccion")) {
            if (t.get("id_aplicacion").equals(p.get("id_aplicacion")) && t.get(campo).equals(valor)) {
                if (campo.equals("reimprimir")) {
                    t.put("reimprimir", "0");
                }
                return ok(mapa("id_transaccion", t.get("id_transaccion"), "tipo", t.get("tipo")));
            }
        }
        return error(1, "No existe");
    }

    private String marcar(Map<String, String> p, String campo, String valor) {
        Map<String, String> t = buscar("transaccion", "id_transaccion", p.get("id_transaccion"));
        if (t == null) {
            return error(1, "No existe la transaccion " + p.get("id_transaccion"));
        }
        t.put(campo, valor);
        return ok("");
    }

    /** A transaction's ticket: station, transaction, sale, lines, payment forms, totals, header and foot. */
    private String ticket(Map<String, String> p) {
        String id = p.get("id_transaccion");
        Map<String, String> t = buscar("transaccion", "id_transaccion", id);
        if (t == null) {
            return error(1, "No existe la transaccion " + id);
        }
        List<Object> detalles = new ArrayList<>();
        double total = 0;
        for (Map<String, String> d : filtrar("detalle", "id_transaccion", id)) {
            detalles.add(d);
            total += Double.parseDouble(d.get("monto"));
        }
        double subtotal = Math.round(total / 1.16 * 100) / 100.0;
        Map<String, Object> ticket = new LinkedHashMap<>();
        ticket.put("estacion", tabla("estacion").get(0));
        ticket.put("transaccion", t);
        ticket.put("venta", mapa("id_venta", t.get("id_venta"), "id_bomba", t.get("id_bomba"), "id_isla", t.get("id_isla"),
                "id_posicion", t.get("id_bomba"), "id_turno", t.get("id_turno"), "fecha_venta", t.get("fecha_venta"),
                "fecha_actual", new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date())));
        ticket.put("totales", mapa("subtotal", String.format("%.2f", subtotal), "iva", String.format("%.2f", total - subtotal),
                "total", String.format("%.2f", total)));
        ticket.put("detalles", detalles);
        ticket.put("formas_pago_list", new ArrayList<Object>(filtrar("pago", "id_transaccion", id)));
        ticket.put("encabezado", new ArrayList<Object>(tabla("encabezado")));
        ticket.put("pie", new ArrayList<Object>(tabla("pie")));
        return ok(ticket);
    }

    // ---- data

    List<Map<String, String>> tabla(String nombre) {
        return tablas.computeIfAbsent(nombre, k -> new ArrayList<>());
    }

    List<Map<String, String>> filtrar(String nombre, String campo, String valor) {
        List<Map<String, String>> filas = new ArrayList<>();
        for (Map<String, String> f : tabla(nombre)) {
            if (f.get(campo).equals(valor)) {
                filas.add(f);
            }
        }
        return filas;
    }

    Map<String, String> buscar(String nombre, String campo, String valor) {
        List<Map<String, String>> filas = filtrar(nombre, campo, valor);
        return filas.isEmpty() ? null : filas.get(0);
    }

    static Map<String, String> mapa(String... camposYValores) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < camposYValores.length; i += 2) {
            m.put(camposYValores[i], camposYValores[i + 1]);
        }
        return m;
    }

    // ---- JSON

    static String ok(Object respuesta) {
        return "{\"estatus\":0,\"estatus_mensaje\":\"\",\"respuesta\":" + json(respuesta instanceof String ? respuesta : json(respuesta)) + "}";
    }

    static String error(int estatus, String mensaje) {
        return "{\"estatus\":" + estatus + ",\"estatus_mensaje\":" + json(mensaje) + ",\"respuesta\":\"\"}";
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            sb.append('[');
            for (Object e : (List<?>) o) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e));
            }
            return sb.append(']').toString();
        }
        if (o == null || o instanceof Number) {
            return String.valueOf(o);
        }
        sb.append('"');
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
