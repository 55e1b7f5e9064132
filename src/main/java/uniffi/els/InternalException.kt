/*
 * Plain exception built only from a message, with no cause argument.
 */
package uniffi.els

public class InternalException: Exception {
    public constructor(message: String): super(message)
}
