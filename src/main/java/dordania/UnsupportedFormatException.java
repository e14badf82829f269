package dordania;

/**
 * Thrown for a requested extension that parse can't read. It is unchecked, so it reaches
 * Worker.run, which answers CODE_UNSUPPORTED_FORMAT.
 */
public class UnsupportedFormatException extends RuntimeException {

    public UnsupportedFormatException(String message) {
        super(message);
    }
}
