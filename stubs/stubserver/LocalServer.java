// Stand-in for the web services the app asks (not reachable here): the airport station list, METAR
// history and the Geonames weather backup of AirportSearch, the point elevation services of
// elevation.ElevationWebService (Google, USGS, Geonames, MapQuest) and the HGT tile servers of
// HgtRepo. A plain JDK HTTP server on loopback that computes each answer from its own data files in
// stubs/data: stations.csv, metar.csv and tiles/<tile>.csv. The app's URL templates (string
// resources and Remote Config defaults) point at it; start it with
//   java -cp target/classes stubserver.LocalServer [port] [data folder]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LocalServer {
    public static final int DEFAULT_PORT = 8737;

    private final File dataDir;
    private HttpServer server;

    public LocalServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        new LocalServer(data).start(port);
        System.out.println("Local stand-in server on http://127.0.0.1:" + port + "/ serving " + data.getAbsolutePath());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath().replaceAll("/+", "/");
        Map<String, String> query = parseQuery(uri.getRawQuery());
        try {
            if (path.equals("/stations"))
                send(exchange, 200, "application/json", stations(query.get("bbox")).getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/metar"))
                send(exchange, 200, "text/xml", metar(query.get("ids"), Integer.parseInt(query.get("hours"))).getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/geonames/weather"))
                send(exchange, 200, "text/xml", geonamesWeather(number(query, "lat"), number(query, "lng")).getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/geonames/"))
                sendJson(exchange, geonamesElevation(path.substring("/geonames/".length()), number(query, "lat"), number(query, "lng")));
            else if (path.equals("/google/elevation"))
                sendJson(exchange, googleElevation(query.get("locations")));
            else if (path.equals("/usgs/pqs"))
                sendJson(exchange, usgsElevation(number(query, "y"), number(query, "x")));
            else if (path.equals("/mapquest/profile"))
                sendJson(exchange, mapquestElevation(query.get("latLngCollection")));
            else if (path.startsWith("/s3/") || path.startsWith("/usgs/"))
                sendTile(exchange, path.substring(path.lastIndexOf('/') + 1).replace(".hgt.zip", "").replace("hgt.zip", ""));
            else if (path.equals("/own/tile"))
                sendTile(exchange, tileName(Math.floor(number(query, "lat")), Math.floor(number(query, "lon"))));
            else if (path.equals("/help"))
                send(exchange, 200, "text/html", "<html><body><h3>Barometer</h3></body></html>".getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- airports

    private String stations(String bbox) throws IOException {
        String[] box = bbox.split(",");
        double minLat = Double.parseDouble(box[0]), minLon = Double.parseDouble(box[1]);
        double maxLat = Double.parseDouble(box[2]), maxLon = Double.parseDouble(box[3]);
        StringBuilder json = new StringBuilder("[");
        for (String[] s : rows("stations.csv")) {
            double lat = Double.parseDouble(s[2]), lon = Double.parseDouble(s[3]);
            if (lat < minLat || lat > maxLat || lon < minLon || lon > maxLon)
                continue;
            if (json.length() > 1)
                json.append(',');
            json.append(String.format(Locale.US, "{\"icaoId\":\"%s\",\"site\":\"%s\",\"lat\":%s,\"lon\":%s,\"elev\":%s,\"siteType\":[\"%s\"]}",
                    s[0], s[1], s[2], s[3], s[4], s[5].replace("|", "\",\"")));
        }
        return json.append(']').toString();
    }

    private static String raw(String[] m, String time) {
        // Visibility is always 9999 here, whereas a real METAR reports the observed value.
        return String.format(Locale.US, "%s %sZ %03d%02dKT 9999 %02d/%02d %s", m[0], time, Integer.parseInt(m[4]),
                Integer.parseInt(m[5]), Integer.parseInt(m[2]), Integer.parseInt(m[3]), m[6]);
    }

    private String metar(String icao, int hours) throws IOException {
        long now = System.currentTimeMillis();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><data>");
        for (String[] m : rows("metar.csv")) {
            int minutes = Integer.parseInt(m[1]);
            // The whole ids value must equal one station, so a comma-separated list matches
            // nothing, whereas the aviation weather service answers for each listed station.
            if (!m[0].equals(icao) || minutes > hours * 60)
                continue;
            long time = now - minutes * 60000L;
            // Milliseconds and a numeric zone: both Android's and the JDK's date parsers read it.
            xml.append("<METAR><raw_text>").append(raw(m, utc("ddHHmm", time))).append("</raw_text>")
                    .append("<station_id>").append(icao).append("</station_id>")
                    .append("<observation_time>").append(utc("yyyy-MM-dd'T'HH:mm:ss.SSS", time)).append("+0000</observation_time>")
                    .append("<temp_c>").append(m[2]).append("</temp_c><dewpoint_c>").append(m[3]).append("</dewpoint_c>")
                    .append("<wind_dir_degrees>").append(m[4]).append("</wind_dir_degrees><wind_speed_kt>").append(m[5])
                    .append("</wind_speed_kt></METAR>");
        }
        return xml.append("</data></response>").toString();
    }

    /**
     * The latest report of the nearest station that has reports, in Geonames' weather format.
     */
    private String geonamesWeather(double lat, double lon) throws IOException {
        Map<String, String[]> latestByStation = new HashMap<>();
        for (String[] m : rows("metar.csv")) {
            String[] latest = latestByStation.get(m[0]);
            if (latest == null || Integer.parseInt(m[1]) < Integer.parseInt(latest[1]))
                latestByStation.put(m[0], m);
        }
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] s : rows("stations.csv")) {
            double d = Math.hypot(Double.parseDouble(s[2]) - lat, (Double.parseDouble(s[3]) - lon) * Math.cos(Math.toRadians(lat)));
            if (d < best && latestByStation.containsKey(s[0])) {
                best = d;
                nearest = s;
            }
        }
        if (nearest == null)
            return "<geonames><status message=\"no observation found\" value=\"15\"/></geonames>";
        String[] latest = latestByStation.get(nearest[0]);
        long time = System.currentTimeMillis() - Integer.parseInt(latest[1]) * 60000L;
        // "GMT" ahead of the "+00:00" that the app appends keeps the zone readable for the JDK too.
        return "<geonames><observation><observation>" + raw(latest, utc("ddHHmm", time)) + "</observation>"
                + "<observationTime>" + utc("yyyy-MM-dd HH:mm:ss", time) + "GMT</observationTime>"
                + "<stationName>" + nearest[1] + "</stationName><ICAO>" + nearest[0] + "</ICAO>"
                + "<lat>" + nearest[2] + "</lat><lng>" + nearest[3] + "</lng><elevation>" + nearest[4] + "</elevation>"
                + "<temperature>" + latest[2] + "</temperature><dewPoint>" + latest[3] + "</dewPoint>"
                + "<windDirection>" + latest[4] + "</windDirection><windSpeed>" + latest[5] + "</windSpeed>"
                + "</observation></geonames>";
    }

    // ---- elevation

    private static String tileName(double lat, double lon) {
        return String.format(Locale.US, "%s%02d%s%03d", lat >= 0 ? "N" : "S", (int) Math.abs(lat), lon >= 0 ? "E" : "W", (int) Math.abs(lon));
    }

    private double[][] tile(String name) throws IOException {
        File file = new File(new File(dataDir, "tiles"), name + ".csv");
        if (!file.isFile())
            return null;
        List<double[]> grid = new ArrayList<>();
        for (String[] row : rows("tiles/" + name + ".csv")) {
            double[] values = new double[row.length];
            for (int i = 0; i < row.length; i++)
                values[i] = Double.parseDouble(row[i]);
            grid.add(values);
        }
        return grid.toArray(new double[0][]);
    }

    /**
     * Bilinear value of the tile's grid at the point; NaN where no tile data exists.
     */
    double elevation(double lat, double lon) throws IOException {
        double[][] grid = tile(tileName(Math.floor(lat), Math.floor(lon)));
        if (grid == null)
            return Double.NaN;
        int n = grid.length;
        double row = (Math.floor(lat) + 1 - lat) * (n - 1);
        double col = (lon - Math.floor(lon)) * (n - 1);
        int r = Math.min((int) row, n - 2), c = Math.min((int) col, n - 2);
        double fr = row - r, fc = col - c;
        return grid[r][c] * (1 - fr) * (1 - fc) + grid[r][c + 1] * (1 - fr) * fc
                + grid[r + 1][c] * fr * (1 - fc) + grid[r + 1][c + 1] * fr * fc;
    }

    private static double[] latLon(String pair) {
        String[] parts = pair.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private String googleElevation(String locations) throws IOException {
        // Only one location is read: a pipe-separated list, which Google accepts, leaves "b|c" in
        // the second part, parseDouble throws and the request ends in 400.
        double[] p = latLon(locations);
        double e = elevation(p[0], p[1]);
        if (Double.isNaN(e))
            return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        // Resolution is always 30 and no location is echoed, unlike Google's Elevation API, which
        // reports both for each result.
        return String.format(Locale.US, "{\"status\":\"OK\",\"results\":[{\"elevation\":%.2f,\"resolution\":%.1f}]}", e, 30.0);
    }

    private String usgsElevation(double lat, double lon) throws IOException {
        double e = elevation(lat, lon);
        // Only Elevation is returned, while the USGS point query also gives the units, data source
        // and coordinates.
        return String.format(Locale.US, "{\"USGS_Elevation_Point_Query_Service\":{\"Elevation_Query\":{\"Elevation\":%.2f}}}",
                Double.isNaN(e) ? -1000000.0 : e);
    }

    private String geonamesElevation(String method, double lat, double lon) throws IOException {
        double e = elevation(lat, lon);
        return String.format(Locale.US, "{\"%s\":%d}", method, Double.isNaN(e) ? -32768 : Math.round(e));
    }

    private String mapquestElevation(String latLng) throws IOException {
        // Only the first lat,lng pair is answered, where MapQuest returns a height for every pair
        // in the collection.
        double[] p = latLon(latLng);
        double e = elevation(p[0], p[1]);
        return String.format(Locale.US, "{\"elevationProfile\":[{\"distance\":0,\"height\":%d}]}", Double.isNaN(e) ? -32768 : Math.round(e));
    }

    /**
     * The tile's HGT file (big-endian 16-bit metres, rows north to south), zipped as one entry.
     */
    private void sendTile(HttpExchange exchange, String name) throws IOException {
        double[][] grid = tile(name);
        if (grid == null) {
            send(exchange, 404, "text/plain", ("no tile " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream hgt = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(hgt);
        // The tile's side is whatever the CSV holds, whereas real SRTM tiles are 1201 or 3601
        // samples square.
        for (double[] row : grid)
            for (double v : row)
                out.writeShort((int) Math.round(v));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(zip)) {
            ZipEntry entry = new ZipEntry(name + ".hgt");
            entry.setMethod(ZipEntry.STORED);
            byte[] bytes = hgt.toByteArray();
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(bytes);
            entry.setSize(bytes.length);
            entry.setCompressedSize(bytes.length);
            entry.setCrc(crc.getValue());
            zipOut.putNextEntry(entry);
            zipOut.write(bytes);
            zipOut.closeEntry();
        }
        send(exchange, 200, "application/zip", zip.toByteArray());
    }

    // ---- plumbing

    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, file).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#"))
                rows.add(line.split("\\s*,\\s*"));
        }
        return rows;
    }

    private static String utc(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    private static double number(Map<String, String> query, String key) {
        return Double.parseDouble(query.get(key));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null)
            return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
