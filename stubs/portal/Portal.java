// Stand-in for the document portal docs.portal.example: an HTTPS server on 127.0.0.1:443 answering
// GET /view.php?t=TOKEN with the file named TOKEN in the given folder. Its key: -Djavax.net.ssl.keyStore.
package portal;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.net.ssl.SSLContext;

public class Portal {
    public static HttpsServer start(Path folder) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/view.php", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            Path file = folder.resolve(query.substring(query.indexOf('=') + 1));
            if (!query.startsWith("t=") || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/pdf");
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
    }
}
