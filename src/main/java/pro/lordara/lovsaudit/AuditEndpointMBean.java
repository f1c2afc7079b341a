/*
 * JMX operations for a client: version, catalogue and busy reads, lease heartbeat, and outbox
 * pending and acknowledge.
 */
package pro.lordara.lovsaudit;

import java.io.IOException;

public interface AuditEndpointMBean {

    int getProtocolVersion();

    String[] getCatalog();

    String[] getBusyPlayers();

    void heartbeat();

    String[] pending(int limit)
            throws IOException;

    void acknowledge(String id)
            throws IOException;

}
