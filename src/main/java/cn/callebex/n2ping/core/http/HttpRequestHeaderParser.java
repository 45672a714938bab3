package cn.callebex.n2ping.core.http;

import cn.callebex.n2ping.core.nat.NatSession;
import cn.callebex.n2ping.core.tcpip.CommonMethods;

import java.util.Locale;

/**
 * Finds the host name in the first data a TCP connection sends: the Host header of an HTTP
 * request or the server name (SNI) of a TLS ClientHello.
 */
public class HttpRequestHeaderParser {

    /**
     * Sets session.RemoteHost when the data starts an HTTP request with a Host header or a TLS
     * ClientHello with a server name, and returns it; otherwise returns null.
     */
    public static String parseHttpRequestHeader(NatSession session, byte[] buffer, int offset, int count) {
        String host = null;
        try {
            if (buffer[offset] == 0x16) {
                host = getSNI(buffer, offset, count);
            } else if (buffer[offset] >= 'A' && buffer[offset] <= 'Z') {
                host = getHttpHost(buffer, offset, count);
            }
        } catch (Exception e) {
            host = null;
        }
        if (host != null) {
            session.RemoteHost = host;
        }
        return host;
    }

    static String getHttpHost(byte[] buffer, int offset, int count) {
        String headerString = new String(buffer, offset, count);
        String[] headerLines = headerString.split("\\r\\n");
        String requestLine = headerLines[0];
        if (!requestLine.matches("^[A-Z]+ \\S+ HTTP/1\\.[01]$")) {
            return null;
        }
        for (int i = 1; i < headerLines.length; i++) {
            String[] nameValueStrings = headerLines[i].split(":", 2);
            if (nameValueStrings.length == 2
                    && nameValueStrings[0].trim().toLowerCase(Locale.ENGLISH).equals("host")) {
                return nameValueStrings[1].trim();
            }
        }
        return null;
    }

    /** Server name from a TLS ClientHello record, or null. */
    static String getSNI(byte[] buffer, int offset, int count) {
        int limit = offset + count;
        // record header (5): type 22, version, length; handshake header (4): type 1, length
        if (count < 43 || buffer[offset + 5] != 0x01) {
            return null;
        }
        // client version (2) and random (32)
        offset += 5 + 4 + 2 + 32;
        offset += 1 + (buffer[offset] & 0xFF); // session id
        offset += 2 + (CommonMethods.readShort(buffer, offset) & 0xFFFF); // cipher suites
        offset += 1 + (buffer[offset] & 0xFF); // compression methods
        int extensionsEnd = Math.min(limit, offset + 2 + (CommonMethods.readShort(buffer, offset) & 0xFFFF));
        offset += 2;
        while (offset + 4 <= extensionsEnd) {
            int type = CommonMethods.readShort(buffer, offset) & 0xFFFF;
            int length = CommonMethods.readShort(buffer, offset + 2) & 0xFFFF;
            offset += 4;
            if (type == 0) {
                // server name list length (2), name type (1), name length (2), name
                int nameLength = CommonMethods.readShort(buffer, offset + 3) & 0xFFFF;
                if (buffer[offset + 2] == 0 && offset + 5 + nameLength <= extensionsEnd) {
                    return new String(buffer, offset + 5, nameLength);
                }
                return null;
            }
            offset += length;
        }
        return null;
    }
}
