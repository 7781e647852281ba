// Stand-in for gomobile's Java runtime (golang.org/x/mobile bind, go.Seq): only the members the
// IPProxy binding calls. There is no Go library here, so nothing is loaded and no Go reference
// needs pinning or tracking; the engine itself is a Robolectric shadow (stubs/host/shadows).
package go;

public class Seq {
	/** Forces this class to initialise; there is no native library to load. */
	public static void touch() {
	}

	/** Pins the Go object behind refnum while it crosses to Go: nothing to pin here. */
	public static void incGoRef(int refnum, GoObject ref) {
	}

	/** Registers a Java wrapper of a Go object so the Go side is freed with it: nothing to free here. */
	public static void trackGoRef(int refnum, GoObject obj) {
	}

	/** An object that can hand its reference number to Go. */
	public interface GoObject {
		int incRefnum();
	}

	/** A Java wrapper of an object that lives on the Go side. */
	public interface Proxy extends GoObject {
	}
}
