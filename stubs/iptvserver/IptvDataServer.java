package iptvserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Stand-in for the IPTV data server, another program that can't be had here. It serves a folder
 * on TCP port 10008, one command per connection, answering as the app's IptvDataClient reads:
 * <ul>
 * <li>#DOWNLOAD_PLAYLISTS: "#PLAYLISTS_DOWNLOAD_OK" when the folder has playlist.m3u, else
 * "#PLAYLISTS_DOWNLOAD_ERROR";</li>
 * <li>#FETCH_PLAYLIST: the line count of playlist.m3u, then its lines (UTF-8);</li>
 * <li>#FETCH_EPG: the size of epg.xml (plain, gzip or zip) as a little-endian 32-bit integer,
 * then its bytes;</li>
 * <li>#FETCH_LOGO and a name on the next line: the bytes of logos/name (nothing if missing).</li>
 * </ul>
 * Start: {@code java -cp target/classes iptvserver.IptvDataServer FOLDER [ADDRESS]} (ADDRESS to
 * bind, 127.0.0.1 by default).
 */
public class IptvDataServer implements Runnable {
    public static final int PORT = 10008;

    private final File folder;
    private final ServerSocket server;

    public IptvDataServer(File folder, String address) throws IOException {
        this.folder = folder;
        server = new ServerSocket(PORT, 50, InetAddress.getByName(address));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java iptvserver.IptvDataServer FOLDER [ADDRESS]");
            System.exit(2);
        }
        IptvDataServer server = new IptvDataServer(new File(args[0]), args.length > 1 ? args[1] : "127.0.0.1");
        System.out.println("Serving " + args[0] + " on " + server.server.getLocalSocketAddress());
        server.run();
    }

    /** Answers connections, one after the other, until close(). */
    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException e) {
                if (!server.isClosed())
                    System.err.println("IptvDataServer: " + e.getMessage());
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        String command = in.readLine();
        File playlist = new File(folder, "playlist.m3u");
        if ("#DOWNLOAD_PLAYLISTS".equals(command)) {
            out.write(((playlist.isFile() ? "#PLAYLISTS_DOWNLOAD_OK" : "#PLAYLISTS_DOWNLOAD_ERROR") + "\n").getBytes(StandardCharsets.UTF_8));
        } else if ("#FETCH_PLAYLIST".equals(command) && playlist.isFile()) {
            List<String> lines = Files.readAllLines(playlist.toPath(), StandardCharsets.UTF_8);
            StringBuilder reply = new StringBuilder().append(lines.size()).append('\n');
            for (String line : lines)
                reply.append(line).append('\n');
            out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("#FETCH_EPG".equals(command)) {
            File epg = new File(folder, "epg.xml");
            byte[] data = epg.isFile() ? Files.readAllBytes(epg.toPath()) : new byte[0];
            out.write(new byte[] { (byte) data.length, (byte) (data.length >> 8), (byte) (data.length >> 16), (byte) (data.length >> 24) });
            out.write(data);
        } else if ("#FETCH_LOGO".equals(command)) {
            File logos = new File(folder, "logos");
            String name = in.readLine();
            File logo = new File(logos, name == null ? "" : name);
            // Only files right inside the logos folder are served.
            if (name != null && logo.isFile() && logos.getCanonicalFile().equals(logo.getCanonicalFile().getParentFile()))
                out.write(Files.readAllBytes(logo.toPath()));
        }
        out.flush();
    }
}
