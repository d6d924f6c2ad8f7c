// Stand-in for the app's PHP web services (/webserv/*.php on the hosts the code names), which can't be
// reached here. It keeps users, phones, supervisors, promoters, novedad types and generic-table rows
// from stubs/server/datos.json, stores the marks and novedades it receives and computes every answer
// from those (contract: the callers in the app). The app reaches it through the JVM's
// http.proxyHost / http.proxyPort settings, so no URL in the code changes.
package webserv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServidorWeb implements HttpHandler {

    private final JSONObject datos;
    private final List<JSONObject> marcas = new ArrayList<>();
    private final List<JSONObject> novedades = new ArrayList<>();
    private HttpServer servidor;

    public ServidorWeb(File archivo) throws IOException, JSONException {
        datos = new JSONObject(new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts on 127.0.0.1 at a free port and returns the port. */
    public int iniciar() throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/webserv/", this);
        servidor.start();
        return servidor.getAddress().getPort();
    }

    public void detener() {
        servidor.stop(0);
    }

    /** The marks received so far, as their query parameters. */
    public synchronized List<JSONObject> marcas() {
        return new ArrayList<>(marcas);
    }

    @Override
    public void handle(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath();
        String nombre = ruta.substring(ruta.lastIndexOf('/') + 1).replace(".php", "");
        Map<String, String> p = parametros(intercambio.getRequestURI().getRawQuery());
        JSONObject respuesta;
        try {
            respuesta = responder(nombre, p);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] cuerpo = (respuesta == null ? "{}" : respuesta.toString()).getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        intercambio.sendResponseHeaders(respuesta == null ? 404 : 200, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }

    private synchronized JSONObject responder(String nombre, Map<String, String> p) throws JSONException {
        switch (nombre) {
            case "webService_usuario1": return conectar(p, true);
            case "webService_usuario": return conectar(p, false);
            case "webService_marcacionesv3": return marcacion(p);
            case "webService_tgenerica": return tablaGenerica(p);
            case "webService_novedad": return novedad(p);
            case "webService_abmnovedad": return abmNovedad(p);
            default: return null;
        }
    }

    // webService_usuario1 (with version, auto_envio and opciones) and webService_usuario
    private JSONObject conectar(Map<String, String> p, boolean conVersion) throws JSONException {
        JSONObject usuario = usuario(p.get("usuarioid"));
        JSONObject fila = new JSONObject();
        if (falta(p, "usuarioid", "conectar", "imei") || (conVersion && falta(p, "version"))) {
            fila.put("usuarioid", 4);
        } else if (usuario == null) {
            fila.put("usuarioid", 2);
        } else if (!usuario.getString("imei").equals(p.get("imei"))) {
            fila.put("usuarioid", 3);
        } else if (conVersion && usuario.getInt("activo") != 1) {
            fila.put("usuarioid", 5);
        } else {
            fila.put("usuarioid", 1);
            if (conVersion) {
                fila.put("auto_envio", usuario.getInt("auto_envio"));
                fila.put("opciones", usuario.getInt("opciones"));
            }
        }
        return new JSONObject().put("user_sync", new JSONArray().put(fila));
    }

    private JSONObject marcacion(Map<String, String> p) throws JSONException {
        JSONObject usuario = usuario(p.get("usuarioid"));
        int retorno;
        if (usuario == null) {
            retorno = -2;
        } else if (!usuario.getString("imei").equals(p.get("imei"))) {
            retorno = -3;
        } else {
            marcas.add(new JSONObject(p));
            retorno = Integer.parseInt(p.get("id"));
        }
        return new JSONObject().put("marcaciones", new JSONArray().put(new JSONObject().put("usuarioid", retorno)));
    }

    private JSONObject tablaGenerica(Map<String, String> p) throws JSONException {
        if (falta(p, "usuarioid", "por_empresa")) return error(1);
        JSONObject usuario = usuario(p.get("usuarioid"));
        if (usuario == null) return error(2);
        boolean porEmpresa = "1".equals(p.get("por_empresa"));
        JSONArray filas = new JSONArray();
        JSONArray tabla = datos.getJSONArray("tablagenerica");
        String dueno = porEmpresa ? usuario.getString("empresa") : usuario.getString("usuarioid");
        for (int i = 0; i < tabla.length(); i++) {
            JSONObject fila = tabla.getJSONObject(i);
            if (dueno.equals(fila.optString(porEmpresa ? "empresa" : "usuarioid"))) {
                filas.put(new JSONObject().put("descripcion", fila.getString("descripcion")).put("tipo", fila.getString("tipo"))
                        .put("valor1char", fila.getString("valor1char")).put("valor1float", fila.getDouble("valor1float"))
                        .put("valor2float", fila.getDouble("valor2float")));
            }
        }
        return filas.length() == 0 ? error(3) : tabla(filas);
    }

    private JSONObject novedad(Map<String, String> p) throws JSONException {
        if (falta(p, "usuarioid", "tipo")) return error(1);
        String tipo = p.get("tipo");
        if (tipo.equals("5")) return marcasDelDia(p.get("usuarioid"));
        JSONObject usuario = usuario(p.get("usuarioid"));
        if (usuario == null) return error(2);
        JSONArray filas = new JSONArray();
        JSONArray usuarios = datos.getJSONArray("usuarios");
        switch (tipo) {
            case "1":
                if (!esSupervisor(usuario)) return error(3);
                for (JSONObject promotor : promotores(usuario.getString("usuarioid"))) {
                    filas.put(persona(1, promotor));
                }
                return tabla(filas);
            case "2":
                JSONArray tipos = datos.getJSONArray("tipos_novedad");
                for (int i = 0; i < tipos.length(); i++) {
                    filas.put(new JSONObject().put("cod", 2).put("id", tipos.getJSONObject(i).getString("id"))
                            .put("nombre_novedad", tipos.getJSONObject(i).getString("nombre")));
                }
                return tabla(filas);
            case "3":
                if (falta(p, "supervisor", "filtro")) return error(1);
                for (JSONObject promotor : promotores(p.get("supervisor"))) {
                    JSONObject fila = estadoDelDia(promotor);
                    if (pasaFiltro(p.get("filtro"), fila.getString("tipo"))) filas.put(fila);
                }
                return filas.length() == 0 ? error(3) : tabla(filas);
            case "4":
                // a manager sees every supervisor, a supervisor only itself
                for (int i = 0; i < usuarios.length(); i++) {
                    JSONObject otro = usuarios.getJSONObject(i);
                    if (esSupervisor(otro) && ("gerente".equals(usuario.optString("rol")) || otro == usuario)) {
                        filas.put(persona(4, otro));
                    }
                }
                return filas.length() == 0 ? error(3) : tabla(filas);
            default:
                return error(1);
        }
    }

    private JSONObject abmNovedad(Map<String, String> p) throws JSONException {
        if (falta(p, "usuarioid", "id_promotor", "id_novedad", "fecha_desde", "fecha_hasta")) return error(1);
        JSONObject usuario = usuario(p.get("usuarioid"));
        if (usuario == null) return error(2);
        if (!esSupervisor(usuario)) return error(3);
        JSONObject promotor = usuario(p.get("id_promotor"));
        boolean valida = promotor != null && usuario.getString("usuarioid").equals(promotor.optString("supervisor"))
                && tipoNovedad(p.get("id_novedad")) != null
                && p.get("fecha_desde").matches("\\d{4}-\\d{2}-\\d{2}") && p.get("fecha_hasta").matches("\\d{4}-\\d{2}-\\d{2}")
                && p.get("fecha_desde").compareTo(p.get("fecha_hasta")) <= 0;
        if (!valida) return error(0);
        novedades.add(new JSONObject(p));
        return error(4);
    }

    // tipo=5: the marks of today of the promoter whose phone number is given
    private JSONObject marcasDelDia(String telefono) throws JSONException {
        JSONArray filas = new JSONArray();
        JSONArray usuarios = datos.getJSONArray("usuarios");
        for (int i = 0; i < usuarios.length(); i++) {
            if (telefono.equals(usuarios.getJSONObject(i).getString("telefono"))) {
                for (JSONObject marca : marcasDeHoy(usuarios.getJSONObject(i).getString("usuarioid"))) {
                    filas.put(new JSONObject().put("field1", 4).put("estado", 1)
                            .put("latitud", Double.parseDouble(marca.getString("latitud")))
                            .put("longitud", Double.parseDouble(marca.getString("longitud")))
                            .put("lugar", marca.optString("lugar")).put("tipo", tipoMarca(marca))
                            .put("hora", marca.getString("fecha").substring(11)));
                }
            }
        }
        if (filas.length() == 0) filas.put(new JSONObject().put("field1", 4).put("estado", 0));
        return tabla(filas);
    }

    // tipo=3: the newest mark of today, else a novedad covering today, else absent
    private JSONObject estadoDelDia(JSONObject promotor) throws JSONException {
        JSONObject fila = persona(3, promotor).put("nro_telefono", promotor.getString("telefono"))
                .put("tipo", "Ausente").put("hora", "").put("lugar", "");
        List<JSONObject> deHoy = marcasDeHoy(promotor.getString("usuarioid"));
        String hoy = hoy();
        if (!deHoy.isEmpty()) {
            JSONObject ultima = deHoy.get(deHoy.size() - 1);
            fila.put("tipo", tipoMarca(ultima)).put("hora", ultima.getString("fecha").substring(11)).put("lugar", ultima.optString("lugar"));
        } else {
            for (JSONObject novedad : novedades) {
                if (novedad.getString("id_promotor").equals(promotor.getString("usuarioid"))
                        && novedad.getString("fecha_desde").compareTo(hoy) <= 0 && novedad.getString("fecha_hasta").compareTo(hoy) >= 0) {
                    fila.put("tipo", "Novedad").put("lugar", tipoNovedad(novedad.getString("id_novedad")).getString("nombre"));
                }
            }
        }
        return fila;
    }

    private List<JSONObject> marcasDeHoy(String usuarioid) throws JSONException {
        List<JSONObject> deHoy = new ArrayList<>();
        String hoy = hoy();
        for (JSONObject marca : marcas) {
            if (marca.getString("usuarioid").equals(usuarioid) && marca.getString("fecha").startsWith(hoy)) deHoy.add(marca);
        }
        deHoy.sort((a, b) -> a.optString("fecha").compareTo(b.optString("fecha")));
        return deHoy;
    }

    private static boolean pasaFiltro(String filtro, String tipo) {
        switch (filtro) {
            case "Ausentes": return tipo.equals("Ausente");
            case "Ingresos y Salidas": return tipo.equals("Ingreso") || tipo.equals("Salida");
            case "Ingresos": return tipo.equals("Ingreso");
            case "Salidas": return tipo.equals("Salida");
            case "Novedades": return tipo.equals("Novedad");
            case "Visitas": return tipo.equals("Visita");
            default: return true;
        }
    }

    private static String tipoMarca(JSONObject marca) {
        switch (marca.optString("tipomarcacion")) {
            case "I": return "Ingreso";
            case "S": return "Salida";
            default: return "Visita";
        }
    }

    private JSONObject usuario(String usuarioid) throws JSONException {
        JSONArray usuarios = datos.getJSONArray("usuarios");
        for (int i = 0; i < usuarios.length(); i++) {
            if (usuarios.getJSONObject(i).getString("usuarioid").equals(usuarioid)) return usuarios.getJSONObject(i);
        }
        return null;
    }

    private List<JSONObject> promotores(String supervisor) throws JSONException {
        List<JSONObject> lista = new ArrayList<>();
        JSONArray usuarios = datos.getJSONArray("usuarios");
        for (int i = 0; i < usuarios.length(); i++) {
            if (supervisor.equals(usuarios.getJSONObject(i).optString("supervisor"))) lista.add(usuarios.getJSONObject(i));
        }
        return lista;
    }

    private JSONObject tipoNovedad(String id) throws JSONException {
        JSONArray tipos = datos.getJSONArray("tipos_novedad");
        for (int i = 0; i < tipos.length(); i++) {
            if (tipos.getJSONObject(i).getString("id").equals(id)) return tipos.getJSONObject(i);
        }
        return null;
    }

    private static boolean esSupervisor(JSONObject usuario) {
        return "supervisor".equals(usuario.optString("rol"));
    }

    private static JSONObject persona(int cod, JSONObject usuario) throws JSONException {
        return new JSONObject().put("cod", cod).put("id", usuario.getString("usuarioid"))
                .put("apellido", usuario.getString("apellido")).put("nombre", usuario.getString("nombre"));
    }

    private static JSONObject error(int codigo) throws JSONException {
        return tabla(new JSONArray().put(new JSONObject().put("field1", codigo)));
    }

    private static JSONObject tabla(JSONArray filas) throws JSONException {
        return new JSONObject().put("tabla", filas);
    }

    private static boolean falta(Map<String, String> p, String... nombres) {
        for (String nombre : nombres) {
            if (p.get(nombre) == null || p.get(nombre).trim().isEmpty()) return true;
        }
        return false;
    }

    private static String hoy() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static Map<String, String> parametros(String consulta) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (consulta == null) return p;
        for (String par : consulta.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) p.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
        }
        return p;
    }
}
