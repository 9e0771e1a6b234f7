/*
 * Checks that Audit prints only the levels that are switched on to standard output, that
 * setAuditOff silences it and that errors go to standard error.
 */
package pnm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AuditTest {
    @Test
    void levelDecidesWhatIsAudited() throws Exception {
        Audit.initAudit(2, "audittest");
        Audit.setAuditOn(Audit.APPL_IFC_LEVEL);
        // With APPL_IFC_LEVEL on, the APPL_LEVEL and APPL_IFC_LEVEL messages print but
        // SYS_IFC_LEVEL does not, and checkLevel agrees with what printed.
        String out = Capture.stdout(() -> {
            Audit.audit(Audit.APPL_LEVEL, "caller", "appl");
            Audit.audit(Audit.APPL_IFC_LEVEL, "caller", "ifc");
            Audit.audit(Audit.SYS_IFC_LEVEL, "caller", "sys");
        });
        assertTrue(out.contains("AUDIT: Process: audittest level: 3 Called by: caller Message: appl"), out);
        assertTrue(out.contains("Message: ifc"), out);
        assertFalse(out.contains("Message: sys"), out);
        assertTrue(Audit.checkLevel(Audit.APPL_IFC_LEVEL));
        assertFalse(Audit.checkLevel(Audit.SYS_IFC_LEVEL));

        Audit.setAuditOff();
        // After setAuditOff nothing prints, even at APPL_LEVEL.
        assertEquals("", Capture.stdout(() -> Audit.audit(Audit.APPL_LEVEL, "caller", "off")));
        assertFalse(Audit.checkLevel(Audit.APPL_LEVEL));
    }

    @Test
    void errorGoesToStandardError() throws Exception {
        Audit.initAudit(2, "audittest");
        String err = Capture.stderr(() -> Audit.error("caller", "broken"));
        assertTrue(err.contains("ERROR: Process: audittest Called by: caller Message: broken"), err);
    }
}
