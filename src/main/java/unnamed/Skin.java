package unnamed;

/**
 * A cached skin. No caller reads a member of it.
 */
public final class Skin {
}
