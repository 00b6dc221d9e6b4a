package app.protocol;

import java.nio.ByteOrder;

/**
 * Wire settings. The server address is one setting, "host:port"; while it is unset, each
 * connection goes to the address its caller names. Runs set it with -Dmessenger.server=host:port.
 */
public class ProtocolSettings {
    /** The field codec writes big-endian, so the reader must read it so. */
    public static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;

    public static volatile String server = System.getProperty("messenger.server");

    public static String host(String named) {
        String s = server;
        return s != null ? s.substring(0, s.lastIndexOf(':')) : named;
    }

    public static int port(int named) {
        String s = server;
        return s != null ? Integer.parseInt(s.substring(s.lastIndexOf(':') + 1)) : named;
    }
}
