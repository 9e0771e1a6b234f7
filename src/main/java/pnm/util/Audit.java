package pnm.util;

/**
 * Globally used static class, this allows all the objects in
 * a process to access the audit mechanism.
 * provide audit & error functionality
 */
public class Audit {
	public static final int APPL_LEVEL            =  3;
	public static final int APPL_IFC_LEVEL        =  8;
	public static final int SYS_IFC_LEVEL        =  13;


	//////////////////////////////////////////////////////////////////
	//
	// Private attributes
	//
	//////////////////////////////////////////////////////////////////
	private static boolean c_IsAuditOn   = false;	//Flag  - Is audit on or not
	private static int c_AuditLevel      = 0;		//Flag - which level should audit.
	private static int c_AuditIndex	     = 1;		//Flag - Index for the audit module
	private static String c_ProcessName = "Default";
	private static boolean c_shlibLoaded = false;

	/**
	 * Declared after the static flags on purpose: static fields initialize in order, so
	 * c_shlibLoaded is set false first and the constructor's true is kept. Moved above c_shlibLoaded,
	 * the later initializer would reset it to false.
	 */
	private static Audit classAuditInstance = new Audit();
	//////////////////////////////////////////////////////////////////
	//
	// Public methods
	//
	//////////////////////////////////////////////////////////////////

	private Audit () {
		try {
			System.loadLibrary ("Audit");
			c_shlibLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			System.err.println ("Error!!! Unable to load Audit library");
		}
	}

	public static void initAudit(int auditIndex, String processName)
	{
		// With the native library loaded, index and process name go only to the native side, and
		// the Java fields keep their defaults.
		if (c_shlibLoaded) {
			classAuditInstance.initAuditC(auditIndex, processName);
		} else {
			c_AuditIndex = auditIndex;
			c_ProcessName = processName;
		}
	}

	public native void initAuditC(int auditIndex, String processName);

	public static void setAuditOff()
	{
		c_IsAuditOn = false;
		c_AuditLevel = 0;
	}

	public static void setAuditOn(int auditLevel)
	{
		c_IsAuditOn = true;
		c_AuditLevel = auditLevel;
	}

	public static boolean checkLevel (int level)
	{
		boolean ret_value = false;
		// A higher configured level lets more through: with level 8, APPL_LEVEL 3 and
		// APPL_IFC_LEVEL 8 pass, SYS_IFC_LEVEL 13 does not.
		if (c_IsAuditOn && c_AuditLevel >= level) {
			ret_value = true;
		}
		return ret_value;
	}
	public static void audit (int level, String callerName, String message)
	{
		// With the native library, the on/level check below is not applied here; every message
		// goes to auditC.
		if (c_shlibLoaded) {
			classAuditInstance.auditC(level, callerName, message);
		} else {
			// No native library: fall back to standard output
			if (c_IsAuditOn && level <= c_AuditLevel ) {
				System.out.println("AUDIT: Process: "  + c_ProcessName + " level: " +
						level + " Called by: " + callerName + " Message: " +
						message );
			}
		}

	}

	public native void auditC(int level, String callerName, String message);

	public static void error (String callerName, String message) {
		if (c_shlibLoaded) {
			classAuditInstance.errorC(callerName, message);
		} else {
			// No native library: fall back to standard error
			System.err.println("ERROR: Process: " + c_ProcessName + " Called by: " +
					callerName + " Message: " + message );
		}
	}

	public native void errorC(String callerName, String message);

	public static void panic (int exitCode, String callerName, String message)
	{
		// The error is reported first because System.exit does not return.
		Audit.error(callerName, message);
		System.exit (exitCode);
	}


}//class Audit
