/*
 * Prints debug messages to standard output; because ALWAYS_DEBUG is true, every message prints
 * whatever setEnabled was given.
 */
package weblogic.management.console.applets;

final class Debug {

	private static final boolean ALWAYS_DEBUG    = true;

	private static boolean mEnabled = false;

	static void setEnabled( boolean isEnabled ) {
		mEnabled = isEnabled;
	}

	static void say( String message ) {
		if ( ALWAYS_DEBUG || mEnabled ) {
			System.out.println( message );
		}
	}
}
