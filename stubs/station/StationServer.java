/*
 * Serves the app's POST endpoints over the JDK HttpServer on localhost: the constructor loads the
 * data file into the tablas rows (lines that start with "#" or have no ":" are skipped), maps each
 * endpoint's last path segment to a handler, then starts listening. atender handles one request at
 * a time because it is synchronized. It merges query and body fields, so a body value wins on a
 * repeated name, and then dispatches. An unknown endpoint gets HTTP 404, and a handler's
 * RuntimeException becomes estatus 500 inside an HTTP 200 answer. insertar_comando runs the
 * command at once and stores its wrapped outcome, which obtener_resultado_comando withholds only
 * on the first poll.
 */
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
    static final java.text.SimpleDateFormat FECHA = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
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
        rutas.put("obtener_bombas.php", p -> ok(tabla("bomba")));
        rutas.put("obtener_productos_carburantes.php", p -> json(filtrar("carburante", "id_bomba", p.get("id_bomba"))));
        rutas.put("obtener_venta_bomba.php", this::ventaBomba);
        rutas.put("obtener_perifericos.php", this::perifericos);
        rutas.put("obtener_formas_pago.php", p -> ok(tabla("forma_pago")));
        rutas.put("obtener_clientes.php", p -> ok(tabla("cliente")));
        rutas.put("obtener_choferes.php", p -> {
            List<Map<String, String>> choferes = new ArrayList<>();
            for (Map<String, String> c : filtrar("chofer", "id_cliente", p.get("id_cliente"))) {
                choferes.add(mapa("id_chofer", c.get("id_chofer"), "nombre", c.get("nombre")));
            }
            return ok(choferes);
        });
        rutas.put("obtener_empresas_reembolso.php", p -> ok(tabla("empresa_reembolso")));
        rutas.put("obtener_uso_cfdi.php", p -> ok(tabla("uso_cfdi")));
        rutas.put("validar_transaccion.php", this::validarTransaccion);
        rutas.put("validar_vale.php", this::validarVale);
        rutas.put("revertir_estado_vales_detalle.php", this::revertirVales);
        rutas.put("canjear_vale.php", this::canjearVales);
        rutas.put("insertar_comando.php", this::insertarComando);
        rutas.put("obtener_resultado_comando.php", this::resultadoComando);
        rutas.put("obtener_ticket_impresion.php", p -> {
            Map<String, String> t = buscar("transaccion", "id_transaccion", p.get("id_transaccion"));
            return t == null ? error(1, "No existe la transaccion " + p.get("id_transaccion"))
                    : ok(resultado("Ticket de la transaccion " + t.get("id_transaccion"), t, "TICKET DE VENTA"));
        });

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
                "fecha_actual", FECHA.format(new java.util.Date())));
        ticket.put("totales", mapa("subtotal", dinero(subtotal), "iva", dinero(total - subtotal), "total", dinero(total)));
        ticket.put("detalles", detalles);
        ticket.put("formas_pago_list", new ArrayList<Object>(filtrar("pago", "id_transaccion", id)));
        ticket.put("encabezado", new ArrayList<Object>(tabla("encabezado")));
        ticket.put("pie", new ArrayList<Object>(tabla("pie")));
        return ok(ticket);
    }

    private String ventaBomba(Map<String, String> p) {
        Map<String, String> v = ventaPendiente(p.get("id_bomba"));
        return v == null ? error(1, "La bomba " + p.get("id_bomba") + " no tiene venta pendiente") : ok(v);
    }

    /** Store products of the pump's island; pump 0 (an invoice of tickets, no pump): every island's. */
    private String perifericos(Map<String, String> p) {
        if ("0".equals(p.get("id_bomba"))) {
            return ok(tabla("periferico"));
        }
        Map<String, String> b = buscar("bomba", "id_bomba", p.get("id_bomba"));
        return b == null ? error(1, "No existe la bomba " + p.get("id_bomba")) : ok(filtrar("periferico", "id_isla", b.get("id_isla")));
    }

    /** A ticket that can be invoiced: its amount, its main payment form (its description) and its age in days. */
    private String validarTransaccion(Map<String, String> p) {
        Map<String, String> t = buscar("transaccion", "id_transaccion", p.get("id_transaccion"));
        if (t == null) {
            return error(1, "No existe la transaccion " + p.get("id_transaccion"));
        }
        if (t.get("facturado").equals("1")) {
            return error(1, "La transaccion " + t.get("id_transaccion") + " ya fue facturada");
        }
        long dias;
        try {
            dias = (System.currentTimeMillis() - FECHA.parse(t.get("fecha_venta")).getTime()) / 86400000L;
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        List<Map<String, String>> pagos = filtrar("pago", "id_transaccion", t.get("id_transaccion"));
        return ok(mapa("id_transaccion", t.get("id_transaccion"), "monto", dinero(total(t)), "tiempo_factura", String.valueOf(dias),
                "forma_pago", pagos.isEmpty() ? "" : pagos.get(0).get("forma_pago").replaceFirst("^\\d+ - ", "")));
    }

    /** "monto-id_cliente" of a voucher; with transaccion=true it is kept in use for this capture. */
    private String validarVale(Map<String, String> p) {
        Map<String, String> v = buscar("vale", "codigo", p.get("barcode"));
        if (v == null) {
            return error(1, "el vale " + p.get("barcode") + " no existe");
        }
        if (v.get("estado").equals("2")) {
            return error(1, "el vale " + v.get("numero") + " ya fue canjeado");
        }
        Map<String, String> c = buscar("cliente", "id_cliente", v.get("id_cliente"));
        if (c.get("dispersion").equals("1")) {
            return error(2, c.get("nombre"));
        }
        if ("true".equals(p.get("transaccion"))) {
            if (v.get("estado").equals("1")) {
                return error(1, "el vale " + v.get("numero") + " esta en uso");
            }
            v.put("estado", "1");
        }
        return ok(v.get("monto") + "-" + v.get("id_cliente"));
    }

    /** Puts the vouchers named by id_vales and lista_vales ("12,13," / "345,346,") back in the available state. */
    private String revertirVales(Map<String, String> p) {
        String[] ids = p.getOrDefault("id_vales", "").split(",");
        String[] numeros = p.getOrDefault("lista_vales", "").split(",");
        for (int i = 0; i < ids.length && !ids[i].isEmpty(); i++) {
            Map<String, String> v = buscar("vale", "id_vale", ids[i]);
            if (v == null || i >= numeros.length || !v.get("numero").equals(numeros[i])) {
                return error(1, "no existe el vale " + ids[i]);
            }
            if (v.get("estado").equals("1")) {
                v.put("estado", "0");
            }
        }
        return ok("");
    }

    /** Pays a pump's pending sale with the vouchers of lst_vales; answers the new transaction's id. */
    private String canjearVales(Map<String, String> p) {
        Map<String, String> venta = buscar("venta", "id_venta", p.get("id_venta"));
        if (venta == null || !venta.get("estado").equals("0")) {
            return error(1, "la venta " + p.get("id_venta") + " no esta pendiente");
        }
        List<Map<String, String>> vales = new ArrayList<>();
        double monto = 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{15}").matcher(p.getOrDefault("lst_vales", ""));
        while (m.find()) {
            Map<String, String> v = buscar("vale", "codigo", m.group());
            if (v == null || v.get("estado").equals("2")) {
                return error(1, "el vale " + m.group() + " no se puede canjear");
            }
            vales.add(v);
            monto += Double.parseDouble(v.get("monto"));
        }
        if (vales.isEmpty()) {
            return error(1, "no hay vales que canjear");
        }
        for (Map<String, String> v : vales) {
            v.put("estado", "2");
        }
        Map<String, String> t = nuevaTransaccion(p.get("id_aplicacion"), vales.get(0).get("id_cliente"), venta);
        agregarDetalle(t, venta.get("producto"), venta.get("cantidad"), venta.get("precio"), venta.get("monto"));
        agregarPago(t, "1000", dinero(monto), "", "", "");
        return ok(t.get("id_transaccion"));
    }

    private String insertarComando(Map<String, String> p) {
        if (p.getOrDefault("req", "").isEmpty()) {
            return error(1, "Comando vacio");
        }
        // 103 and 130 come encrypted (Base64, so no "|" in them); the other commands in clear.
        String req = p.get("req").contains("|") ? p.get("req") : descifrar(p.get("req"));
        if (req == null) {
            return error(1, "Comando cifrado no valido");
        }
        Map<String, String> c = mapa("secuencia", String.valueOf(tabla("comando").size() + 1), "req", p.get("req"),
                "id_aplicacion", p.getOrDefault("id_aplicacion", "0"), "consultas", "0");
        try {
            c.put("resultado", ok(ejecutar(req.split("\\|", -1), c.get("id_aplicacion"))));
        } catch (IllegalArgumentException e) {
            c.put("resultado", error(1, e.getMessage()));
        }
        tabla("comando").add(c);
        return ok(c.get("secuencia"));
    }

    /**
     * Undoes Proceso.cifrar with the settings' xxtea_llave and crc_codigo: Base64 of XXTEA (as the
     * org.xxtea library), a random digit before the text and after every 4 characters, and the text
     * followed by "==" and the CRC-32 of text + "##" + crc_codigo. Null when any of it fails.
     */
    private String descifrar(String cifrado) {
        Map<String, String> ajuste = tabla("ajuste").get(0);
        byte[] claro;
        try {
            claro = xxtea(java.util.Base64.getDecoder().decode(cifrado), ajuste.get("xxtea_llave").getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (claro == null) {
            return null;
        }
        String conDigitos = new String(claro, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < conDigitos.length(); i++) {
            if (i % 5 != 0) {
                sb.append(conDigitos.charAt(i));
            }
        }
        int igual = sb.lastIndexOf("==");
        if (igual < 0) {
            return null;
        }
        String texto = sb.substring(0, igual);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update((texto + "##" + ajuste.get("crc_codigo")).getBytes(StandardCharsets.UTF_8));
        return sb.substring(igual + 2).equals(String.format("%08X", crc.getValue())) ? texto : null;
    }

    /** XXTEA decryption of org.xxtea's XXTEA.decrypt: little-endian words, the last one the length. */
    static byte[] xxtea(byte[] datos, byte[] clave) {
        int[] v = palabras(datos), k = palabras(java.util.Arrays.copyOf(clave, 16));
        int n = v.length - 1;
        if (n < 1) {
            return null;
        }
        int y = v[0], z, p, delta = 0x9E3779B9;
        for (int sum = (6 + 52 / (n + 1)) * delta; sum != 0; sum -= delta) {
            int e = sum >>> 2 & 3;
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
            }
            z = v[n];
            y = v[0] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z));
        }
        int largo = v[n];
        if (largo < 4 * n - 3 || largo > 4 * n) {
            return null;
        }
        byte[] b = new byte[largo];
        for (int i = 0; i < largo; i++) {
            b[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
        }
        return b;
    }

    private static int[] palabras(byte[] b) {
        int[] v = new int[(b.length + 3) >>> 2];
        for (int i = 0; i < b.length; i++) {
            v[i >>> 2] |= (b[i] & 0xff) << ((i & 3) << 3);
        }
        return v;
    }

    /** Pending on the first query, as the pumps take a moment; then the outcome the command had when it was inserted. */
    private String resultadoComando(Map<String, String> p) {
        Map<String, String> c = buscar("comando", "secuencia", p.get("secuencia"));
        if (c == null) {
            return error(2, "No existe la secuencia " + p.get("secuencia"));
        }
        if (c.get("consultas").equals("0")) {
            c.put("consultas", "1");
            return ok(mapa("terminado", "0"));
        }
        return c.get("resultado");
    }

    // ---- commands (the "|"-separated strings that the app's Proceso builds); each checks all its
    // rules before it changes the data, so a refused command changes nothing.

    private Map<String, Object> ejecutar(String[] c, String idAplicacion) {
        switch (c[0]) {
            case "111":
            case "101": {
                Map<String, String> venta = null;
                if (!c[3].equals("0")) {
                    venta = ventaPendiente(c[3], "id_venta");
                    si(venta == null, "La venta " + c[3] + " no existe o ya fue cobrada");
                }
                boolean factura = c[0].equals("101");
                if (factura) {
                    usoCfdi(c[19]);
                }
                si(agregarProductos(null, c[13], c[14], null) == 0 && venta == null, "La venta no tiene conceptos");
                int l = factura ? 21 : 19;
                String[] formas = c[l].split("<"), montos = c[l + 1].split("<", -1), bancos = c[l + 2].split("<", -1),
                        cuentas = c[l + 3].split("<", -1), empresas = c[l + 4].split("<", -1);
                double[] pagos = new double[formas.length];
                for (int i = 0; i < formas.length && !formas[i].isEmpty(); i++) {
                    pagos[i] = Double.parseDouble(montos[i]);
                }
                Map<String, String> t = nuevaTransaccion(idAplicacion, c[1], venta);
                t.put("id_turno", c[11]);
                t.put("id_isla", c[12]);
                if (venta != null) {
                    agregarDetalle(t, venta.get("producto"), venta.get("cantidad"), venta.get("precio"), venta.get("monto"));
                }
                agregarProductos(t, c[13], c[14], null);
                for (int i = 0; i < formas.length && !formas[i].isEmpty(); i++) {
                    agregarPago(t, formas[i], dinero(pagos[i]), bancos[i], cuentas[i], empresas[i]);
                }
                if (venta != null) {
                    venta.put("estado", "1");
                }
                if (factura) {
                    t.put("facturado", "1");
                    t.put("uso_cfdi", c[19]);
                    return resultado("Factura registrada: transaccion " + t.get("id_transaccion"), t, "FACTURA F-" + t.get("id_transaccion"));
                }
                return resultado("Venta registrada: transaccion " + t.get("id_transaccion") + ", total $ " + dinero(total(t)), t, "TICKET DE VENTA");
            }
            case "106": {
                usoCfdi(c[5]);
                List<Map<String, String>> tickets = new ArrayList<>();
                int conceptos = agregarProductos(null, c[7], c[8], c[9]);
                for (String id : c[6].split(",")) {
                    if (id.isEmpty()) {
                        continue;
                    }
                    Map<String, String> ticket = buscar("transaccion", "id_transaccion", id);
                    si(ticket == null, "No existe la transaccion " + id);
                    si(ticket.get("facturado").equals("1"), "La transaccion " + id + " ya fue facturada");
                    tickets.add(ticket);
                    conceptos += filtrar("detalle", "id_transaccion", id).size();
                }
                si(conceptos == 0, "La factura no tiene conceptos");
                Map<String, String> t = nuevaTransaccion(idAplicacion, c[1], null);
                for (Map<String, String> ticket : tickets) {
                    String id = ticket.get("id_transaccion");
                    ticket.put("facturado", "1");
                    for (Map<String, String> d : filtrar("detalle", "id_transaccion", id)) {
                        agregarDetalle(t, d.get("nombre") + " (ticket " + id + ")", d.get("volumen"), d.get("precio"), d.get("monto"));
                    }
                }
                agregarProductos(t, c[7], c[8], c[9]);
                agregarPago(t, c[2], dinero(total(t)), c[3], c[4], "");
                t.put("facturado", "1");
                t.put("uso_cfdi", c[5]);
                return resultado("Factura registrada: transaccion " + t.get("id_transaccion"), t, "FACTURA F-" + t.get("id_transaccion"));
            }
            case "102": {
                Map<String, String> tag = tag(c[1]);
                Map<String, String> datos = new LinkedHashMap<>(tag);
                datos.remove("nip");
                datos.put("cuantos_choferes", String.valueOf(filtrar("chofer", "id_cliente", tag.get("par_id_cliente")).size()));
                Map<String, Object> r = mensaje("Tag " + c[1] + ": " + tag.get("par_descripcion") + " " + tag.get("par_placa"));
                r.put("datos", datos);
                return r;
            }
            case "103": {
                Map<String, String> tag = tag(c[1]);
                nips(tag, c[6], c[8], c[9]);
                Map<String, String> f = carburante(c[10], c[2]);
                // A full tank (especie 3) is the tank's capacity that the command carries.
                double cantidad = cantidad(c[4].equals("3") ? c[11] : c[5]);
                double precio = Double.parseDouble(f.get("precio"));
                double litros = c[4].equals("2") ? cantidad / precio : cantidad;
                double monto = c[4].equals("2") ? cantidad : cantidad * precio;
                si(c[4].equals("1") && limite(tag.get("par_volumen_max")) > 0 && litros > limite(tag.get("par_volumen_max")), "Excede el volumen maximo del tag");
                si(c[4].equals("2") && limite(tag.get("par_monto_max")) > 0 && monto > limite(tag.get("par_monto_max")), "Excede el monto maximo del tag");
                // With inventory control, the tag's inventory of this fuel (the station's fuels 1, 2, 3 in order).
                boolean controlInventario = Boolean.parseBoolean(c[12]);
                String inventario = controlInventario ? "par_inventario_producto_" + new String[]{"uno", "dos", "tres"}[Integer.parseInt(c[2]) - 1] : "";
                si(controlInventario && litros > limite(tag.get(inventario)), "Excede el inventario del tag de " + f.get("nombre") + ": " + litrosTexto(limite(tag.get(inventario))) + " L");
                cobrar(tag, monto);
                if (controlInventario) {
                    tag.put(inventario, litrosTexto(limite(tag.get(inventario)) - litros));
                }
                return mensaje("Bomba " + c[10] + " autorizada: " + f.get("nombre") + " " + litrosTexto(litros) + " L ($ " + dinero(monto) + ")");
            }
            case "130": {
                Map<String, String> tag = tag(c[1]);
                nips(tag, c[6], c[8], c[9]);
                Map<String, String> pr = buscar("periferico", "id_producto", c[4]);
                si(pr == null, "No existe el producto " + c[4]);
                double cantidad = cantidad(c[5]);
                si(Double.parseDouble(pr.get("existencia")) < cantidad, "Sin existencia suficiente de " + pr.get("nombre"));
                double monto = cantidad * Double.parseDouble(pr.get("precio"));
                cobrar(tag, monto);
                pr.put("existencia", String.valueOf((int) (Double.parseDouble(pr.get("existencia")) - cantidad)));
                return mensaje("Tag " + c[1] + ", bomba " + c[10] + ": " + (int) cantidad + " x " + pr.get("nombre") + " ($ " + dinero(monto) + ")");
            }
            case "112": {
                Map<String, String> f = carburante(c[4], c[1]);
                return mensaje("Preset bomba " + c[4] + ": " + f.get("nombre") + " " + (c[2].equals("2") ? "$ " + dinero(cantidad(c[3])) : litrosTexto(cantidad(c[3])) + " L"));
            }
            case "142": {
                Map<String, String> f = carburante(c[1], c[2]);
                double monto = 0;
                List<Map<String, String>> vales = new ArrayList<>();
                for (String codigo : c[6].split("<")) {
                    if (codigo.isEmpty()) {
                        continue;
                    }
                    Map<String, String> v = buscar("vale", "codigo", codigo);
                    si(v == null || v.get("estado").equals("2") || !v.get("id_cliente").equals(c[3]), "El vale " + codigo + " no se puede canjear");
                    vales.add(v);
                    monto += Double.parseDouble(v.get("monto"));
                }
                si(monto == 0, "No hay vales que canjear");
                for (Map<String, String> v : vales) {
                    v.put("estado", "2");
                }
                return mensaje("Bomba " + c[1] + " autorizada con vales: " + f.get("nombre") + " $ " + dinero(monto));
            }
            case "107":
            case "115": {
                Map<String, String> venta = ventaPendiente(c[1]);
                si(venta == null, "La bomba " + c[1] + " no tiene venta pendiente");
                String litros = venta.get("producto") + " " + venta.get("cantidad") + " L (venta " + venta.get("id_venta") + ")";
                if (c[0].equals("115")) {
                    Map<String, String> t = nuevaTransaccion(idAplicacion, "0", venta);
                    agregarDetalle(t, venta.get("producto"), venta.get("cantidad"), venta.get("precio"), venta.get("monto"));
                    return resultado("Boleto de rifa R-" + t.get("id_transaccion") + ", bomba " + c[1] + ": " + litros, t, "BOLETO DE RIFA R-" + t.get("id_transaccion"));
                }
                Map<String, String> cliente = buscar("cliente", "id_cliente", c[3]);
                si(c[2].equals("N") && cliente == null, "No existe el cliente " + c[3]);
                venta.put("estado", "1");
                if (c[2].equals("N")) {
                    return mensaje("Consignacion bomba " + c[1] + ": " + litros + ", " + cliente.get("nombre") + ", PEMEX " + (c.length > 5 ? c[5] : ""));
                }
                return mensaje((c[2].equals("A") ? "Autojarreo" : "Jarreo") + " bomba " + c[1] + ": " + litros);
            }
            case "113": {
                Map<String, String> venta = buscar("venta", "id_venta", c[2]);
                Map<String, String> cliente = buscar("cliente", "id_cliente", c[1]);
                si(venta == null, "No existe la venta " + c[2]);
                si(cliente == null, "No existe el cliente " + c[1]);
                int puntos = (int) (Double.parseDouble(venta.get("monto")) / 10);
                cliente.put("puntos", String.valueOf(Integer.parseInt(cliente.getOrDefault("puntos", "0")) + puntos));
                return mensaje("Puntos: " + cliente.get("nombre") + " suma " + puntos + " por la venta " + c[2] + " de la bomba "
                        + venta.get("id_bomba") + " (" + venta.get("cantidad") + " L); total " + cliente.get("puntos"));
            }
            case "200": {
                Map<String, String> estacion = tabla("estacion").get(0);
                String turno = estacion.get("id_turno");
                int n = 0;
                double total = 0;
                for (Map<String, String> t : filtrar("transaccion", "id_turno", turno)) {
                    n++;
                    total += total(t);
                }
                estacion.put("id_turno", String.valueOf(Integer.parseInt(turno) + 1));
                return mensaje("Corte del turno " + turno + " por " + c[1] + ": " + n + " transacciones, $ " + dinero(total));
            }
            default:
                throw new IllegalArgumentException("Comando desconocido " + c[0]);
        }
    }

    private static void si(boolean condicion, String mensaje) {
        if (condicion) {
            throw new IllegalArgumentException(mensaje);
        }
    }

    private Map<String, Object> mensaje(String mensaje) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("terminado", "1");
        r.put("mensaje", mensaje);
        return r;
    }

    /** A finished ticket command: its message, its transaction and the ticket lines. */
    private Map<String, Object> resultado(String mensaje, Map<String, String> t, String titulo) {
        Map<String, Object> r = mensaje(mensaje);
        r.put("id_transaccion", t.get("id_transaccion"));
        r.put("impresion", lineas(t, titulo));
        return r;
    }

    private Map<String, String> ventaPendiente(String valor, String... campo) {
        Map<String, String> pendiente = null;
        for (Map<String, String> v : filtrar("venta", campo.length > 0 ? campo[0] : "id_bomba", valor)) {
            if (v.get("estado").equals("0")) {
                pendiente = v;
            }
        }
        return pendiente;
    }

    private Map<String, String> tag(String id) {
        Map<String, String> tag = buscar("tag", "id_tag", id);
        si(tag == null, "Tag no registrado: " + id);
        return tag;
    }

    private void nips(Map<String, String> tag, String nip, String idChofer, String nipChofer) {
        si(tag.get("par_nip").equals("1") && !tag.get("nip").equals(nip), "NIP incorrecto");
        if (!idChofer.isEmpty() && !idChofer.equals("0")) {
            Map<String, String> chofer = buscar("chofer", "id_chofer", idChofer);
            si(chofer == null || !chofer.get("id_cliente").equals(tag.get("par_id_cliente")), "El chofer " + idChofer + " no es del cliente");
            si(!chofer.get("nip").equals(nipChofer), "NIP del chofer incorrecto");
        }
    }

    private void cobrar(Map<String, String> tag, double monto) {
        double saldo = Double.parseDouble(tag.get("par_saldo"));
        si(monto > saldo, "Saldo insuficiente: $ " + dinero(saldo));
        tag.put("par_saldo", dinero(saldo - monto));
    }

    private Map<String, String> carburante(String bomba, String producto) {
        for (Map<String, String> f : filtrar("carburante", "id_bomba", bomba)) {
            if (f.get("id_producto").equals(producto)) {
                return f;
            }
        }
        throw new IllegalArgumentException("La bomba " + bomba + " no despacha el producto " + producto);
    }

    private void usoCfdi(String clave) {
        si(buscar("uso_cfdi", "clave", clave) == null, "Uso de CFDI no valido: " + clave);
    }

    private static double cantidad(String texto) {
        double cantidad;
        try {
            cantidad = Double.parseDouble(texto);
        } catch (NumberFormatException e) {
            cantidad = 0;
        }
        si(cantidad <= 0, "Cantidad no valida: " + texto);
        return cantidad;
    }

    private static double limite(String texto) {
        return texto == null || texto.isEmpty() ? 0 : Double.parseDouble(texto);
    }

    private Map<String, String> nuevaTransaccion(String idAplicacion, String idCliente, Map<String, String> venta) {
        Map<String, String> cliente = buscar("cliente", "id_cliente", idCliente);
        si(!idCliente.equals("0") && cliente == null, "No existe el cliente " + idCliente);
        int id = 0;
        for (Map<String, String> t : tabla("transaccion")) {
            id = Math.max(id, Integer.parseInt(t.get("id_transaccion")));
        }
        Map<String, String> t = new LinkedHashMap<>(tabla("transaccion").get(0));
        t.putAll(mapa("id_transaccion", String.valueOf(id + 1), "tipo", "1", "id_aplicacion", idAplicacion, "impreso", "0",
                "reimprimir", "0", "facturado", "0", "id_cliente", idCliente, "tipo_cliente", cliente == null ? "Contado" : "Credito",
                "razon_social", cliente == null ? "Publico en general" : cliente.get("nombre"),
                "id_venta", venta == null ? "0" : venta.get("id_venta"), "id_bomba", venta == null ? "0" : venta.get("id_bomba"),
                "id_isla", venta == null ? "0" : venta.get("id_isla"), "id_turno", tabla("estacion").get(0).get("id_turno"),
                "fecha_venta", FECHA.format(new java.util.Date())));
        tabla("transaccion").add(t);
        return t;
    }

    private void agregarDetalle(Map<String, String> t, String nombre, String cantidad, String precio, String monto) {
        tabla("detalle").add(mapa("id_transaccion", t.get("id_transaccion"), "nombre", nombre, "clave_unidad", "LTR",
                "volumen", cantidad, "precio", precio, "monto", monto));
    }

    /**
     * Store products given as ids and quantities ("101<102<" or "101,102,"), checked; with a transaction t they
     * go on its lines and their stock goes down (without, nothing changes). Answers how many there are.
     */
    private int agregarProductos(Map<String, String> t, String ids, String cantidades, String montos) {
        String[] id = ids.split("[<,]"), cant = cantidades.split("[<,]");
        int i = 0;
        for (; i < id.length && !id[i].isEmpty(); i++) {
            Map<String, String> pr = buscar("periferico", "id_producto", id[i]);
            si(pr == null, "No existe el producto " + id[i]);
            double cantidad = cantidad(cant[i]);
            double existencia = Double.parseDouble(pr.get("existencia"));
            si(existencia < cantidad, "Sin existencia suficiente de " + pr.get("nombre"));
            double monto = montos == null ? cantidad * Double.parseDouble(pr.get("precio")) : Double.parseDouble(montos.split("[<,]")[i]);
            if (t == null) {
                continue;
            }
            pr.put("existencia", String.valueOf((int) (existencia - cantidad)));
            tabla("detalle").add(mapa("id_transaccion", t.get("id_transaccion"), "nombre", pr.get("nombre"), "clave_unidad", pr.get("unidad"),
                    "volumen", String.valueOf(cantidad), "precio", pr.get("precio"), "monto", dinero(monto)));
        }
        return i;
    }

    private void agregarPago(Map<String, String> t, String forma, String monto, String banco, String cuenta, String empresa) {
        Map<String, String> f = buscar("forma_pago", "id", forma);
        Map<String, String> e = buscar("empresa_reembolso", "id_empresa_reembolso", empresa);
        tabla("pago").add(mapa("id_transaccion", t.get("id_transaccion"), "forma_pago", f == null ? forma : forma + " - " + f.get("descripcion"),
                "monto", monto, "banco", banco, "cuenta", cuenta, "emp_rem", e == null ? "" : e.get("nombre")));
    }

    private double total(Map<String, String> t) {
        double total = 0;
        for (Map<String, String> d : filtrar("detalle", "id_transaccion", t.get("id_transaccion"))) {
            total += Double.parseDouble(d.get("monto"));
        }
        return total;
    }

    /** The ticket lines, in the tags the app's BackGroundImpresion prints. */
    private List<Object> lineas(Map<String, String> t, String titulo) {
        Map<String, String> e = tabla("estacion").get(0);
        List<Object> l = new ArrayList<>(List.of("LGOGL", "<BC>" + e.get("nombre_comercial"), "<NC>" + e.get("tipo") + " " + e.get("id_estacion"),
                "<NC>RFC: " + e.get("rfc"), "<NC>Per. CRE: " + e.get("numeroCRE")));
        for (Map<String, String> en : tabla("encabezado")) {
            l.add("<NC>" + en.get("linea"));
        }
        l.add("<BC>" + titulo);
        l.add("Transaccion: " + t.get("id_transaccion"));
        l.add("Fecha: " + t.get("fecha_venta"));
        l.add(String.format("Bomba: %02d  Isla: %02d  Turno: %s", Integer.parseInt(t.get("id_bomba")), Integer.parseInt(t.get("id_isla")), t.get("id_turno")));
        l.add("Cliente: " + t.get("id_cliente") + " - " + t.get("razon_social"));
        if (t.containsKey("uso_cfdi")) {
            l.add("Uso CFDI: " + t.get("uso_cfdi"));
        }
        l.add("--------------------------------");
        for (Map<String, String> d : filtrar("detalle", "id_transaccion", t.get("id_transaccion"))) {
            l.add(d.get("nombre"));
            l.add(String.format("%10s %9s %11s", d.get("volumen"), "$ " + d.get("precio"), "$ " + d.get("monto")));
        }
        l.add("--------------------------------");
        l.add("<BL>TOTAL: $ " + dinero(total(t)));
        for (Map<String, String> p : filtrar("pago", "id_transaccion", t.get("id_transaccion"))) {
            l.add(p.get("forma_pago") + "  $ " + p.get("monto") + (p.get("banco").isEmpty() ? "" : " *" + p.get("banco") + " " + p.get("cuenta") + "*"));
        }
        if (!titulo.startsWith("FACTURA")) {
            String webId = webId(t);
            l.add("WebId: " + webId);
            l.add("barq_" + webId);
        }
        for (Map<String, String> pie : tabla("pie")) {
            l.add("<NC>" + pie.get("linea"));
        }
        for (int i = 1; i < l.size(); i++) {
            if (!l.get(i).toString().startsWith("bar")) {
                l.set(i, l.get(i) + "\n");
            }
        }
        return l;
    }

    /** The ticket's web id: "t", copy digit, pump (2), transaction (9) and two check digits (module 97). */
    static String webId(Map<String, String> t) {
        String codigo = String.format("0%02d%09d", Integer.parseInt(t.get("id_bomba")), Integer.parseInt(t.get("id_transaccion")));
        long verificador = Long.parseLong(codigo.substring(0, 3) + "89" + codigo.substring(3));
        return String.format("t%s%02d", codigo, 98 - (verificador * 100) % 97);
    }

    static String dinero(double monto) {
        return String.format(java.util.Locale.ROOT, "%.2f", monto);
    }

    static String litrosTexto(double litros) {
        return String.format(java.util.Locale.ROOT, "%.3f", litros);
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
