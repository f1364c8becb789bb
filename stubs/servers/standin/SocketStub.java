// Stand-in for the site's socket.io server (live status) on 127.0.0.1:PORT over TLS, started by
// AlarmServiceStub. It takes the token from the connection's query and the client-options event,
// sends system-status-reload:<system id> when a PGM of that system is set, and sends any other
// event on request, standing in for an alarm panel (auto-reload-channel:<id>).
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

public class SocketStub {

    /** The port that a page's socket params name. */
    public static final int PORT = 3001;

    public static volatile String token;
    public static volatile String clientOptions;

    private static SocketIOServer server;

    static void start(String keyStore, String password) throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(PORT);
        config.setKeyStore(new FileInputStream(keyStore));
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword(password);
        config.setSSLProtocol("TLSv1.2");
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> token = client.getHandshakeData().getSingleUrlParam("token"));
        server.addEventListener("client-options", String.class, (client, options, ack) -> clientOptions = options);
        server.start();
    }

    /** Sends the event with its data (JSON text) to every connected client. */
    public static void send(String event, String json) throws IOException {
        server.getBroadcastOperations().sendEvent(event, new ObjectMapper().readValue(json, Map.class));
    }
}
