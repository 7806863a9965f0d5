// Stand-in for the platform class br.com.meldaria.modelcore.MGEModelException: the checked exception of every
// service call.
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public MGEModelException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Rethrows any exception as an MGEModelException with its message. */
	public static void throwMe(Throwable e) throws MGEModelException {
		if (e instanceof MGEModelException) {
			throw (MGEModelException) e;
		}
		throw new MGEModelException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
	}
}
