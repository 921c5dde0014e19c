// Stand-in for the content server behind ContentManagerQS.BASE_URL: a small HTTP server on
// 127.0.0.1 that answers proxy-form requests (GET http://host/<base path>/<file>) with the files of
// a folder. A run points the app at it with the JVM's http.proxyHost and http.proxyPort.
package contentserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContentServer implements Runnable {
    private final ServerSocket socket;
    private final File folder;
    private final String basePath;

    /** Serves folder under basePath and makes it the JVM's HTTP proxy. */
    public ContentServer(File folder, String baseUrl) throws IOException {
        this.folder = folder;
        this.basePath = URI.create(baseUrl).getPath();
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + socket.getLocalPort());
        Thread thread = new Thread(this, "ContentServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers each connection on a thread of its own, as a real server would. */
    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                new Thread(() -> {
                    try (client) {
                        answer(client);
                    } catch (IOException e) {
                        // the connection ended
                    }
                }).start();
            } catch (IOException e) {
                // wait for the next
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = in.readLine().split(" ");
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) { }
        String path = URI.create(request[1]).getPath();
        File file = path.startsWith(basePath + "/") ? new File(folder, path.substring(basePath.length() + 1)) : null;
        OutputStream out = client.getOutputStream();
        if (!request[0].equals("GET") || file == null || !file.isFile() || path.contains("..")) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
        }
        out.flush();
    }

    public void close() throws IOException {
        socket.close();
    }
}
