/*
 * Helps the Hibernate 5 integration decide which persistence-unit location to use and exposes two
 * named monitors. checkForRootURLScanningBug returns true only for a non-null vfs URL, with a
 * scanner other than the named JBoss descriptor class, whose archive has no entries. The other
 * methods forward enter, exit and isActive to MonitorUtil under one of two fixed keys, so each
 * pair of methods works on its own independent monitor.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import java.io.IOException;
import java.net.URL;
import java.util.jar.JarInputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class PersistenceUnitURLUtil {

    static final Logger log = LoggerFactory.getInstance().productPrefix("Hibernate5");

    private static final String ORIGINAL_URL_MONITOR_KEY = "ORIGINAL_URL_MONITOR";
    private static final String SCAN_DISABLE_KEY = "SCAN_DISABLE_KEY";

    /**
     * JBoss may use the deployment root as the new PersistenceUnitInfo location and then
     * not scan the classes at all. To work around this we can use the original location to
     * avoid duplicate mapping exceptions.
     */
    public static boolean checkForRootURLScanningBug(URL originalURL, Object scanner) {
        if (originalURL == null)
            return false;

        // if 'vfs' protocol is not used don't check
        if (!"vfs".equals(originalURL.getProtocol()))
            return false;

        // if instance is our replacement for the class then don't use the original URL
        if (scanner != null && "org.jboss.as.jpa.hibernate5.VirtualFileSystemArchiveDescriptor".equals(scanner.getClass().getName()))
            return false;

        try (java.io.InputStream in = originalURL.openStream()) {
            JarInputStream jarInputStream = new JarInputStream(in);
            try {
                boolean originalIsEmpty = jarInputStream.getNextJarEntry() == null;

                if (originalIsEmpty) {
                    log.warn("Original Persistence unit URL location is empty, using it to avoid duplicate mapping exceptions.");
                }

                return originalIsEmpty;

            } finally {
                jarInputStream.close();
            }
        } catch (IOException e) {
            log.error(e);
            return false;
        }
    }

    public static void enterOriginalURLMonitor() {
        MonitorUtil.enter(ORIGINAL_URL_MONITOR_KEY);
    }

    public static void exitOriginalURLMonitor() {
        MonitorUtil.exit(ORIGINAL_URL_MONITOR_KEY);
    }

    public static boolean isActiveOriginalURLMonitor() {
        return MonitorUtil.isActive(ORIGINAL_URL_MONITOR_KEY);
    }


    public static void enterScanDisableMonitor() {
        MonitorUtil.enter(SCAN_DISABLE_KEY);
    }

    public static void exitScanDisableMonitor() {
        MonitorUtil.exit(SCAN_DISABLE_KEY);
    }

    public static boolean isActiveScanDisableMonitor() {
        return MonitorUtil.isActive(SCAN_DISABLE_KEY);
    }

}
