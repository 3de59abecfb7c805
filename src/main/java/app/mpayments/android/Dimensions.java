package app.mpayments.android;

/**
 * This class represents reference to the static resources.
 */
public final class Dimensions {
}
