// Stand-in for the NDK resources server that "Online installation" asks for its download links.
// Run: java stubs/ResourceServer.java DIR PORT. On 127.0.0.1:PORT, GET /resources answers the JSON
// with the links of the .tar.gz (v17_x64) and the .tar.xz (v24) lying in DIR, and GET /NAME serves DIR/NAME.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ResourceServer {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        String base = "http://127.0.0.1:" + args[1] + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File(dir, name);
            try (OutputStream out = exchange.getResponseBody()) {
                if (name.equals("resources")) {
                    byte[] json = ("{\"data\":{\"ndk\":{\"default\":{\"v17_x64\":\"" + base + find(dir, ".tar.gz")
                            + "\",\"v24\":\"" + base + find(dir, ".tar.xz") + "\"}}}}").getBytes();
                    exchange.sendResponseHeaders(200, json.length);
                    out.write(json);
                } else if (file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    Files.copy(file.toPath(), out);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        });
        server.start();
    }

    private static String find(File dir, String suffix) {
        for (String name : dir.list()) {
            if (name.endsWith(suffix)) {
                return name;
            }
        }
        return "";
    }
}
