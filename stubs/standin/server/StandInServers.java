// The stand-ins for the fair's outside servers, started together by the start command and the tests.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Starts every stand-in server on this machine, each on the port the sample urlconfig names. */
public final class StandInServers {
    private static final List<StandInServer> SERVERS = new ArrayList<>();

    private StandInServers() {
    }

    public static synchronized List<StandInServer> startAll() throws IOException {
        if (SERVERS.isEmpty()) {
            // One line a server: add yours here.
            SERVERS.add(new UpdateServer(18081).addApp("asamplefair"));
            SERVERS.add(new FileServer(18088).putAll("/rss/", new File("stubs/standin/server/rss")));
            SERVERS.add(new FavouritesSyncServer(18083));
            SERVERS.add(new MatchmakingServer(18085).addSampleAttendees());
            SERVERS.add(new EventRegistrationServer(18084).addSampleEvents());
            SERVERS.add(new ReviewServer(18087));
            SERVERS.add(new FileServer(18086).putAll("/barcode/samplefair/", new File("stubs/standin/server/barcodes")));
            SERVERS.add(new FileServer(18082).putAll("/files/", new File("stubs/standin/server/files")));
        }
        for (StandInServer server : SERVERS) {
            try {
                server.start();
            } catch (java.net.BindException e) {
                // Another process on this machine serves the port already.
                System.out.println("port " + server.getPort() + " is in use: " + server.getClass().getSimpleName() + " not started");
            }
        }
        return SERVERS;
    }
}
