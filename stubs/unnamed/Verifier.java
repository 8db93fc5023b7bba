package unnamed;

/**
 * Stand-in for the SMS billing service that the revive offer pays through. No SMS can be sent
 * here, so every purchase answers unpaid. Only a test may set paid.
 */
public final class Verifier {
	static boolean paid;

	public static boolean verify(String target, String code) {
		return paid;
	}
}
