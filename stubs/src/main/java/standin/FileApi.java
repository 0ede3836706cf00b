// Stand-in for the public file API that the Updater asks (not its code): it lists and serves the jars in
// <folder>/<projectId>/, as README.md describes.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FileApi {
  /** Serves on the loopback address; port 0 takes a free one. With a key, a listing asked without it gets 403. */
  public static HttpServer start(int port, final File folder, final String key) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", (HttpExchange exchange) -> {
      byte[] body = new byte[0];
      int status = 200;
      String path = exchange.getRequestURI().getPath();
      String query = String.valueOf(exchange.getRequestURI().getQuery());
      if (path.equals("/servermods/files") && key != null && !key.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
        status = 403;
      } else if (path.equals("/servermods/files") && query.startsWith("projectIds=")) {
        String projectId = query.substring("projectIds=".length());
        File[] jars = new File(folder, projectId).listFiles((dir, name) -> name.endsWith(".jar"));
        jars = jars != null ? jars : new File[0];
        Arrays.sort(jars, Comparator.comparingLong(File::lastModified));
        JSONArray files = new JSONArray();
        for (File jar : jars) {
          JSONObject file = new JSONObject();
          // The title here is the jar name less .jar, and only name, fileName and downloadUrl are
          // listed; the real listing carries the title given on upload and more fields, such as
          // releaseType and gameVersion.
          file.put("name", jar.getName().substring(0, jar.getName().length() - 4));
          file.put("fileName", jar.getName());
          file.put("downloadUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + projectId
              + "/" + URLEncoder.encode(jar.getName(), "UTF-8").replace("+", "%20"));
          files.add(file);
        }
        body = files.toJSONString().getBytes("UTF-8");
      } else if (path.startsWith("/files/") && new File(folder, path.substring(7)).isFile()) {
        body = Files.readAllBytes(new File(folder, path.substring(7)).toPath());
      } else {
        status = 404;
      }
      exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  /** java -cp cmdportals-stubs-1.0.jar standin.FileApi <port> <folder> [api-key] */
  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
    System.out.println("File API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
  }
}
