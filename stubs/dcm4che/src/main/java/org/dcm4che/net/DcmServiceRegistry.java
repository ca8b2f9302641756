/*
 * Stand-in for dcm4che 1.x (not served by any registry): SOP class UID to service.
 */
package org.dcm4che.net;

import java.util.concurrent.ConcurrentHashMap;

public class DcmServiceRegistry {
    private final ConcurrentHashMap<String, DcmService> services = new ConcurrentHashMap<String, DcmService>();

    DcmServiceRegistry() {
    }

    public void bind(String cuid, DcmService service) {
        services.put(cuid, service);
    }

    public void unbind(String cuid) {
        services.remove(cuid);
    }

    public DcmService lookup(String cuid) {
        return cuid == null ? null : services.get(cuid);
    }
}
