// Stand-in for the two elevation web APIs the app calls (Google Elevation API, XML/JSON output; OpenTopoData v1), answering from a local elevation grid.
package elevationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 that answers
 * <ul>
 * <li>{@code GET /maps/api/elevation/xml?locations=LAT,LNG|LAT,LNG...} and
 * {@code .../json?...} like the Google Elevation API ({@code ElevationResponse} with
 * status, result/location/lat, lng, elevation, resolution; the key is not checked), and</li>
 * <li>{@code GET /v1/DATASET[,DATASET...]?locations=LAT,LNG|...} like OpenTopoData
 * ({"results": [{"dataset", "elevation", "location": {"lat", "lng"}}], "status": "OK"}, at
 * most 100 locations, elevation null outside the grid).</li>
 * </ul>
 * Elevations are read bilinearly from an ESRI ASCII grid file (header lines ncols, nrows,
 * xllcorner or xllcenter, yllcorner or yllcenter, cellsize, optional NODATA_value; then nrows
 * lines of ncols values, north row first; x is longitude and y latitude in degrees, values in
 * metres).
 *
 * <p>Start it with {@code ElevationServer.start(port, gridFile)} (port 0 picks a free one, see
 * {@link #getPort()}) and end it with {@link #stop()}, or from the command line:
 * {@code java -cp target/classes elevationserver.ElevationServer PORT GRIDFILE}. The app is
 * pointed at it through the settings {@code geo.ElevationService.googleElevationUrlKey} and
 * {@code openTopoDataUrlKey} set to {@code http://127.0.0.1:PORT}.
 */
public class ElevationServer {

    private static final int MAX_OPEN_TOPO_LOCATIONS = 100;

    private final HttpServer server;
    private final Grid grid;

    private ElevationServer(HttpServer server, Grid grid) {
        this.server = server;
        this.grid = grid;
    }

    public static ElevationServer start(int port, File gridFile) throws IOException {
        Grid grid = Grid.read(gridFile);
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final ElevationServer elevationServer = new ElevationServer(httpServer, grid);
        httpServer.createContext("/maps/api/elevation/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                elevationServer.handleGoogle(exchange);
            }
        });
        httpServer.createContext("/v1/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                elevationServer.handleOpenTopoData(exchange);
            }
        });
        httpServer.start();
        return elevationServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ElevationServer PORT GRIDFILE");
            System.exit(2);
        }
        ElevationServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Elevation server on http://127.0.0.1:" + server.getPort());
    }

    // ---------------------------------------------------------------------------------------------

    private void handleGoogle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String format = path.substring(path.lastIndexOf('/') + 1);
        if (!format.equals("xml") && !format.equals("json")) {
            send(exchange, 404, "text/plain", "Not Found");
            return;
        }
        boolean xml = format.equals("xml");
        // Only plain LAT,LNG pairs are read; an encoded polyline with the enc: prefix, or the path
        // and samples parameters that the Google Elevation API also takes, arrive here without
        // locations and get INVALID_REQUEST, and no cap is put on how many locations one request
        // holds.
        List<double[]> locations = parseLocations(query(exchange).get("locations"));
        if (locations == null || locations.isEmpty()) {
            String message = "Invalid request. Missing the 'locations' parameter.";
            if (xml) {
                send(exchange, 400, "application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<ElevationResponse>\n <status>INVALID_REQUEST</status>\n <error_message>" + message
                        + "</error_message>\n</ElevationResponse>\n");
            } else {
                send(exchange, 400, "application/json; charset=UTF-8", "{\n   \"error_message\" : \"" + message
                        + "\",\n   \"results\" : [],\n   \"status\" : \"INVALID_REQUEST\"\n}\n");
            }
            return;
        }
        // Taken from the grid cell size alone, so it is the same for every location whatever its
        // latitude; a cellsize of 0.001 gives 111.31949 in the reply.
        double resolution = grid.cellSize * 111319.49;
        StringBuilder body = new StringBuilder();
        if (xml) {
            body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse>\n <status>OK</status>\n");
            for (double[] location : locations) {
                // A point outside the grid or on a no-data cell is answered with elevation 0 and
                // status OK, whereas the Google Elevation API has a value for every point on
                // Earth.
                Double elevation = grid.elevation(location[0], location[1]);
                body.append(" <result>\n  <location>\n   <lat>").append(number(location[0])).append("</lat>\n   <lng>")
                        .append(number(location[1])).append("</lng>\n  </location>\n  <elevation>")
                        .append(number(elevation == null ? 0 : elevation)).append("</elevation>\n  <resolution>")
                        .append(number(resolution)).append("</resolution>\n </result>\n");
            }
            body.append("</ElevationResponse>\n");
            send(exchange, 200, "application/xml; charset=UTF-8", body.toString());
        } else {
            body.append("{\n   \"results\" : [\n");
            for (int i = 0; i < locations.size(); i++) {
                double[] location = locations.get(i);
                Double elevation = grid.elevation(location[0], location[1]);
                body.append("      {\n         \"elevation\" : ").append(number(elevation == null ? 0 : elevation))
                        .append(",\n         \"location\" : {\n            \"lat\" : ").append(number(location[0]))
                        .append(",\n            \"lng\" : ").append(number(location[1]))
                        .append("\n         },\n         \"resolution\" : ").append(number(resolution))
                        .append("\n      }").append(i < locations.size() - 1 ? ",\n" : "\n");
            }
            body.append("   ],\n   \"status\" : \"OK\"\n}\n");
            send(exchange, 200, "application/json; charset=UTF-8", body.toString());
        }
    }

    private void handleOpenTopoData(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String datasets = URLDecoder.decode(path.substring("/v1/".length()), "UTF-8");
        // Only the first dataset name is used and echoed in every result, and any name is
        // accepted; OpenTopoData falls back to the next listed dataset where the first has no
        // data, and rejects a name it does not know.
        String dataset = datasets.split(",")[0];
        String locationsParam = query(exchange).get("locations");
        // Only LAT,LNG pairs are read, not the encoded polylines OpenTopoData also takes, and its
        // interpolation and nodata_value parameters are ignored, so values are always bilinear and
        // a gap is always null.
        List<double[]> locations = parseLocations(locationsParam);
        if (dataset.isEmpty()) {
            sendOpenTopoError(exchange, "No dataset name provided.");
            return;
        }
        if (locations == null || locations.isEmpty()) {
            sendOpenTopoError(exchange, "Invalid locations: '" + (locationsParam == null ? "" : locationsParam) + "'.");
            return;
        }
        if (locations.size() > MAX_OPEN_TOPO_LOCATIONS) {
            sendOpenTopoError(exchange, "Too many locations provided (" + locations.size() + "), the limit is "
                    + MAX_OPEN_TOPO_LOCATIONS + ".");
            return;
        }
        StringBuilder body = new StringBuilder("{\n  \"results\": [\n");
        for (int i = 0; i < locations.size(); i++) {
            double[] location = locations.get(i);
            Double elevation = grid.elevation(location[0], location[1]);
            body.append("    {\n      \"dataset\": \"").append(dataset).append("\",\n      \"elevation\": ")
                    .append(elevation == null ? "null" : number(elevation))
                    .append(",\n      \"location\": {\n        \"lat\": ").append(number(location[0]))
                    .append(",\n        \"lng\": ").append(number(location[1])).append("\n      }\n    }")
                    .append(i < locations.size() - 1 ? ",\n" : "\n");
        }
        body.append("  ],\n  \"status\": \"OK\"\n}\n");
        send(exchange, 200, "application/json", body.toString());
    }

    private static void sendOpenTopoError(HttpExchange exchange, String message) throws IOException {
        send(exchange, 400, "application/json", "{\n  \"error\": \"" + message.replace("\"", "'")
                + "\",\n  \"status\": \"INVALID_REQUEST\"\n}\n");
    }

    /** "lat,lng|lat,lng" into {lat, lng} pairs; null when a pair does not parse or is out of range. */
    private static List<double[]> parseLocations(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        List<double[]> locations = new ArrayList<>();
        for (String pair : text.split("\\|")) {
            String[] parts = pair.split(",");
            if (parts.length != 2) {
                return null;
            }
            try {
                double lat = Double.parseDouble(parts[0].trim());
                double lng = Double.parseDouble(parts[1].trim());
                if (lat < -90 || lat > 90 || lng < -180 || lng > 180) {
                    return null;
                }
                locations.add(new double[]{lat, lng});
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return locations;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                String name = eq < 0 ? part : part.substring(0, eq);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static String number(double value) {
        String text = String.format(Locale.ENGLISH, "%.7f", value);
        return text.replaceAll("0+$", "").replaceAll("\\.$", ".0");
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** An ESRI ASCII grid held in memory, with values at the cell centres. */
    static final class Grid {
        final int cols;
        final int rows;
        final double westCentre;
        final double northCentre;
        final double cellSize;
        final double noData;
        final double[][] values;

        private Grid(int cols, int rows, double westCentre, double northCentre, double cellSize, double noData,
                     double[][] values) {
            this.cols = cols;
            this.rows = rows;
            this.westCentre = westCentre;
            this.northCentre = northCentre;
            this.cellSize = cellSize;
            this.noData = noData;
            this.values = values;
        }

        static Grid read(File file) throws IOException {
            Map<String, Double> header = new HashMap<>();
            List<Double> numbers = new ArrayList<>();
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.US_ASCII)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] words = line.trim().split("\\s+");
                    if (words[0].isEmpty()) {
                        continue;
                    }
                    if (Character.isLetter(words[0].charAt(0))) {
                        header.put(words[0].toLowerCase(Locale.ENGLISH), Double.parseDouble(words[1]));
                    } else {
                        for (String word : words) {
                            numbers.add(Double.parseDouble(word));
                        }
                    }
                }
            }
            int cols = header.get("ncols").intValue();
            int rows = header.get("nrows").intValue();
            double cellSize = header.get("cellsize");
            double west = header.containsKey("xllcenter") ? header.get("xllcenter") : header.get("xllcorner") + cellSize / 2;
            double south = header.containsKey("yllcenter") ? header.get("yllcenter") : header.get("yllcorner") + cellSize / 2;
            double noData = header.containsKey("nodata_value") ? header.get("nodata_value") : -9999;
            if (numbers.size() != cols * rows) {
                throw new IOException(file + ": " + numbers.size() + " values, expected " + cols * rows);
            }
            double[][] values = new double[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    values[r][c] = numbers.get(r * cols + c);
                }
            }
            return new Grid(cols, rows, west, south + (rows - 1) * cellSize, cellSize, noData, values);
        }

        /** Bilinear between the four surrounding cell centres; null outside the grid or on no-data. */
        Double elevation(double lat, double lon) {
            double x = (lon - westCentre) / cellSize;
            double y = (northCentre - lat) / cellSize;
            if (x < 0 || y < 0 || x > cols - 1 || y > rows - 1) {
                return null;
            }
            int c0 = Math.min((int) Math.floor(x), cols - 2 < 0 ? 0 : cols - 2);
            int r0 = Math.min((int) Math.floor(y), rows - 2 < 0 ? 0 : rows - 2);
            int c1 = Math.min(c0 + 1, cols - 1);
            int r1 = Math.min(r0 + 1, rows - 1);
            double fx = x - c0, fy = y - r0;
            double v00 = values[r0][c0], v01 = values[r0][c1], v10 = values[r1][c0], v11 = values[r1][c1];
            if (v00 == noData || v01 == noData || v10 == noData || v11 == noData) {
                return null;
            }
            return v00 * (1 - fx) * (1 - fy) + v01 * fx * (1 - fy) + v10 * (1 - fx) * fy + v11 * fx * fy;
        }
    }
}
