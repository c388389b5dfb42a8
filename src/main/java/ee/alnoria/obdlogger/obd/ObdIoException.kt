/*
 * The one failure every adapter request and connect attempt throws. Its message is written for
 * the person holding the phone, since the recorder shows it as it stands.
 */
package ee.alnoria.obdlogger.obd

import java.io.IOException

/**
 * A failed exchange with the adapter, with a message a person can act on and the underlying
 * [cause] when there is one.
 */
class ObdIoException(message: String, cause: Throwable? = null) : IOException(message, cause)
