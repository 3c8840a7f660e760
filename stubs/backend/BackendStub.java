/*
 * Stand-in for the app's backend server, which can't be had here: a small HTTP server on 127.0.0.1 over an
 * in-memory H2 database (schema and sample rows in obras.sql beside this file). It answers every `ope` the app
 * sends, as the app reads the replies (two status characters, then the JSON), and keeps what it is sent.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=backend.BackendStub -Dexec.classpathScope=test [-Dexec.args=PORT]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class BackendStub {

    private final Connection db;
    private final HttpServer server;
    // Files that GET_DOCUMENT has placed under /tmp/docus_obra/, served by their path
    private final Map<String, byte[]> placed = new HashMap<>();

    public static void main(String[] args) throws Exception {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8049);
        System.out.println("Backend stand-in listening on " + stub.url());
    }

    // Loads the schema and sample rows afresh and listens on the port (0: a free one)
    public static BackendStub start(int port) throws Exception {
        return new BackendStub(port);
    }

    private BackendStub(int port) throws Exception {
        db = DriverManager.getConnection("jdbc:h2:mem:obras;DB_CLOSE_DELAY=-1");
        db.createStatement().execute("RUNSCRIPT FROM 'stubs/backend/obras.sql' CHARSET 'UTF-8'");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() throws SQLException {
        server.stop(0);
        db.close();
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] reply;
            if (path.startsWith("/tmp/")) {
                reply = file(path);
                if (reply == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
            } else {
                Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
                params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                reply = answer(params).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            }
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private synchronized byte[] file(String path) throws Exception {
        if (path.startsWith("/tmp/fotos_obra/OB_FOTO_")) {
            String id = path.substring(path.lastIndexOf('_') + 1, path.lastIndexOf('.'));
            JSONArray rows = query("SELECT FOTO FROM OB_FOTOS WHERE ID = ?", id);
            return rows.length() == 0 ? null : (byte[]) rows.optJSONObject(0).opt("foto");
        }
        return placed.get(path);
    }

    private static String ok(JSONObject json) throws Exception {
        return "00" + json.put("success", 1);
    }

    private static String refuse(String message) throws Exception {
        return "01" + new JSONObject().put("success", 0).put("error_message", message);
    }

    synchronized String answer(Map<String, String> p) throws Exception {
        String user = p.get("user"), ope = p.getOrDefault("ope", "");
        JSONArray login = query("SELECT PERSONA_CODIGO FROM USUARIOS WHERE USUARIO = ? AND PASSWD = ?", user, p.get("passwd"));
        if (ope.equals("CONNECT"))
            return login.length() == 1 ? "00" : "01Usuario o contraseña incorrectos.";
        if (login.length() == 0)
            return refuse("Usuario no autorizado.");
        String codemp = p.get("codemp"), pedido = p.get("numero_pedido");
        JSONObject json = new JSONObject();
        switch (ope) {
            case "PROYECTOS_LISTA":
                JSONArray projects = query("SELECT NUMERO_PEDIDO, CODEMP, TIPO, TIPO_INSTALACION, DIV_TIPO_INST, DIV_ESTADO,"
                        + " DIV_NUMERO_PEDIDO, DIV_COLOR, NOMBRE_CLIENTE, RSOCIAL_CLIENTE, DOMICILIO FROM OB_PROYECTOS"
                        + " WHERE TECNICO = ? AND ESTADO <> 'CIERRE_TECNICO' ORDER BY NUMERO_PEDIDO", user);
                for (int i = 0; i < projects.length(); i++)
                    json.put(projects.getJSONObject(i).getString("numero_pedido"), projects.getJSONObject(i));
                return "00" + json;
            case "APP_GET_VERSION":
                JSONObject config = query("SELECT VERSION, URL FROM CONFIG").getJSONObject(0);
                return "00" + json.put("VERSION", config.get("version")).put("URL", config.get("url"));
            case "GET_TYPES":
                return ok(json.put("types", column("SELECT TIPO FROM TIPOS_TRABAJO")));
            case "GET_TIPOS_HORA":
                return ok(json.put("types", column("SELECT TIPO FROM TIPOS_HORA")));
            case "PROYECTOS_UNO":
                JSONArray flags = query("SELECT VIS_MATERIALES, CASE WHEN RESPONSABLE = ? THEN 'S' ELSE 'N' END AS RESPONSABLE_DE_OBRA"
                        + " FROM OB_PROYECTOS WHERE NUMERO_PEDIDO = ? AND CODEMP = ?", user, pedido, codemp);
                return flags.length() == 0 ? refuse("Proyecto no encontrado.") : "00" + flags.getJSONObject(0);
            case "CIERRE_TECNICO":
                return update("UPDATE OB_PROYECTOS SET ESTADO = 'CIERRE_TECNICO' WHERE NUMERO_PEDIDO = ? AND CODEMP = ?", pedido, codemp);
            case "GET_PROJECT":
                JSONArray project = query("SELECT * FROM OB_PROYECTOS WHERE NUMERO_PEDIDO = ?", pedido);
                return project.length() == 0 ? refuse("Proyecto no encontrado.") : ok(json.put("project", project.get(0)));
            case "UPD_DATA_PROJECT":
                return update("UPDATE OB_PROYECTOS SET COMENTARIOS_TECNICOS = ?, NOTA_INTERNA = ?, OBSERVACIONES_OBRA = ?,"
                        + " OBSERVACIONES_CLIENTE = ?, COMENTARIOS_COMER = ?, COMENTARIOS_COMER_ADM = ? WHERE NUMERO_PEDIDO = ?",
                        p.get("comentarios_tecnicos"), p.get("nota_interna"), p.get("observaciones_obra"),
                        p.get("observaciones_cliente"), p.get("comentarios_comer"), p.get("comentarios_comer_adm"), pedido);
            case "GET_HOURS":
                return ok(json.put("hours", query("SELECT CODEMP, NUMERO_PEDIDO, PERSONA_CODIGO, TIPO, FECHA, CANTIDAD, VALIDADO"
                        + " FROM OB_HORAS WHERE CODEMP = ? AND NUMERO_PEDIDO = ? ORDER BY FECHA", codemp, pedido)));
            case "INSERT_HOUR":
                double hours = Double.parseDouble(p.get("horas").replace(',', '.'));
                double logged = query("SELECT COALESCE(SUM(CANTIDAD), 0) AS TOTAL FROM OB_HORAS WHERE USUARIO = ? AND FECHA = ?",
                        user, p.get("fecha")).getJSONObject(0).getDouble("total");
                if (logged + hours > 10)
                    return "01" + json.put("success", 0).put("error_cause", "MAX_HOURS");
                return update("INSERT INTO OB_HORAS (CODEMP, NUMERO_PEDIDO, PERSONA_CODIGO, USUARIO, TIPO, TIPO_TRABAJO, FECHA, CANTIDAD)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", codemp, pedido, login.getJSONObject(0).get("persona_codigo"), user,
                        p.get("tipo"), p.get("tipo_trabajo"), p.get("fecha"), hours);
            case "GET_DOCUMENTS":
                return ok(json.put("documents", query("SELECT TIPO, DESCRIPCION, IMAGEN_TIPO, ORDEN FROM OB_DOCUMENTOS"
                        + " WHERE CODEMP = ? AND NUMERO_PEDIDO = ? ORDER BY ORDEN", codemp, pedido)));
            case "GET_DOCUMENT":
                JSONArray document = query("SELECT IMAGEN_TIPO, CONTENIDO FROM OB_DOCUMENTOS WHERE CODEMP = ? AND NUMERO_PEDIDO = ?"
                        + " AND ORDEN = ?", codemp, pedido, p.get("orden"));
                if (document.length() == 0)
                    return refuse("Documento no encontrado.");
                placed.put("/tmp/docus_obra/OB_DOCU_" + codemp + "_" + pedido + "_" + p.get("orden") + "."
                        + document.getJSONObject(0).getString("imagen_tipo"),
                        document.getJSONObject(0).getString("contenido").getBytes(StandardCharsets.UTF_8));
                return ok(json);
            case "GET_MATERIALS":
                String materials = "SELECT CODART, DESCRIPCION, CANTIDAD, FECHA, PRECIO, TIPO FROM OB_MATERIALES"
                        + " WHERE CODEMP = ? AND NUMERO_PEDIDO = ? AND TIPO = ?";
                return ok(json.put("materials_libre", query(materials, codemp, pedido, "LIBRE"))
                        .put("materials_almacen", query(materials, codemp, pedido, "ALMACEN"))
                        .put("materials_despachado", query("SELECT CODART, DESCRIPCION, CANTIDAD FROM OB_MATERIALES_DESPACHADOS"
                                + " WHERE CODEMP = ? AND NUMERO_PEDIDO = ?", codemp, pedido)));
            case "INSERT_MATERIAL_DESPACHADO":
                JSONArray added = new JSONArray(p.getOrDefault("jsonArrayMaterial", "[]"));
                if (added.length() == 0)
                    return refuse("No hay materiales nuevos.");
                for (int i = 0; i < added.length(); i++) {
                    JSONObject m = added.getJSONObject(i);
                    insertMaterial(codemp, pedido, m.optString("codart"), m.optString("descripcion"), m.optDouble("cantidad"),
                            m.optDouble("precio", 0), m.optString("fecha"), m.optString("tipo"));
                }
                return ok(json);
            case "INSERT_MATERIAL":
                insertMaterial(codemp, pedido, p.get("codart"), p.get("descripcion"), Double.parseDouble(p.get("cantidad")),
                        Double.parseDouble(p.get("precio")), p.get("fecha"), p.get("tipo"));
                return ok(json);
            case "GET_DIVIDENDO":
                return ok(json.put("dividendo", query("SELECT DIV_ANTENAS AS ANTENAS, DIV_BLOQUES AS BLOQUES, DIV_VIVIENDAS"
                        + " AS VIVIENDAS, DIV_OTROS AS OTROS FROM OB_PROYECTOS WHERE NUMERO_PEDIDO = ?", pedido).opt(0)));
            case "UPD_DIVIDENDO":
                return update("UPDATE OB_PROYECTOS SET DIV_ANTENAS = ?, DIV_BLOQUES = ?, DIV_VIVIENDAS = ?, DIV_OTROS = ?"
                        + " WHERE NUMERO_PEDIDO = ?", Integer.parseInt(p.get("antenas")), Integer.parseInt(p.get("bloques")),
                        Integer.parseInt(p.get("viviendas")), Integer.parseInt(p.get("otros")), pedido);
            case "GET_CABECERAS":
                return ok(json.put("cabeceras", query("SELECT CABECERA, VIVIENDA FROM OB_CABECERAS WHERE CODEMP = ?"
                        + " AND NUMERO_PEDIDO = ? ORDER BY CABECERA", codemp, pedido)));
            case "INSERT_CABECERA":
                if (query("SELECT 1 FROM OB_CABECERAS WHERE CODEMP = ? AND NUMERO_PEDIDO = ? AND CABECERA = ?",
                        codemp, pedido, p.get("cabecera")).length() > 0)
                    return refuse("La cabecera ya existe.");
                return update("INSERT INTO OB_CABECERAS (CODEMP, NUMERO_PEDIDO, CABECERA, VIVIENDA) VALUES (?, ?, ?, ?)",
                        codemp, pedido, p.get("cabecera"), p.get("vivienda"));
            case "EDIT_CABECERA":
                return update("UPDATE OB_CABECERAS SET VIVIENDA = ? WHERE CODEMP = ? AND NUMERO_PEDIDO = ? AND CABECERA = ?",
                        p.get("vivienda"), codemp, pedido, p.get("cabecera"));
            case "DELETE_CABECERA":
                return update("DELETE FROM OB_CABECERAS WHERE CODEMP = ? AND NUMERO_PEDIDO = ? AND CABECERA = ?",
                        codemp, pedido, p.get("cabecera"));
            case "GET_FOTOS":
                return ok(json.put("fotos", query("SELECT 'OB_FOTO_' || CODEMP || '_' || NUMERO_PEDIDO || '_' || ID || '.jpg'"
                        + " AS NOMBRE, FECHA FROM OB_FOTOS WHERE CODEMP = ? AND NUMERO_PEDIDO = ? ORDER BY ID", codemp, pedido)));
            case "UPLOAD_FOTO":
            case "UPLOAD_FIRMA":
                boolean foto = ope.equals("UPLOAD_FOTO");
                byte[] image = Base64.getDecoder().decode(p.getOrDefault(foto ? "foto" : "firma", ""));
                if (image.length == 0)
                    return refuse("Falta la imagen.");
                return update(foto ? "INSERT INTO OB_FOTOS (CODEMP, NUMERO_PEDIDO, FOTO) VALUES (?, ?, ?)"
                        : "INSERT INTO OB_FIRMAS (CODEMP, NUMERO_PEDIDO, FIRMA) VALUES (?, ?, ?)", codemp, pedido, image);
            case "GET_AUSENCIAS":
                return ok(json.put("ausencias", query("SELECT FECHA_DESDE, FECHA_HASTA, MOTIVO FROM AUSENCIAS WHERE USUARIO = ?"
                        + " ORDER BY FECHA_DESDE", user)));
            default:
                return refuse("Operación desconocida: " + ope);
        }
    }

    private void insertMaterial(String codemp, String pedido, String codart, String descripcion, double cantidad,
                                double precio, String fecha, String tipo) throws Exception {
        update("INSERT INTO OB_MATERIALES VALUES (?, ?, ?, ?, ?, ?, ?, ?)", codemp, pedido, codart, descripcion, cantidad,
                precio, fecha, tipo);
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            statement.setObject(i + 1, values[i]);
        return statement;
    }

    // Runs an insert, update or delete: success when it touched a row
    private String update(String sql, Object... values) throws Exception {
        try (PreparedStatement statement = prepare(sql, values)) {
            return statement.executeUpdate() > 0 ? ok(new JSONObject()) : refuse("No existe el registro.");
        }
    }

    // The rows of a query, each an object keyed by its lower-case column names
    public synchronized JSONArray query(String sql, Object... values) throws Exception {
        JSONArray rows = new JSONArray();
        try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int c = 1; c <= meta.getColumnCount(); c++)
                    row.put(meta.getColumnLabel(c).toLowerCase(), rs.getObject(c) instanceof java.sql.Timestamp
                            ? rs.getString(c) : rs.getObject(c));
                rows.put(row);
            }
        }
        return rows;
    }

    private JSONArray column(String sql) throws Exception {
        JSONArray values = new JSONArray();
        JSONArray rows = query(sql);
        for (int i = 0; i < rows.length(); i++)
            values.put(rows.getJSONObject(i).get(rows.getJSONObject(i).keys().next()));
        return values;
    }
}
