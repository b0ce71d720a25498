package cl.rallavio.poslib.wservice;

/**
 * Error de tiempo de respuesta del sevicio en el WebServiceClient
 */
public final class ReplyTimeoutException extends WebServiceException {

    /**
     * A subclass of WebServiceException, so handlers for it or for PoslibException also catch
     * timeouts. A catch for this class must come before those, or the compiler rejects it as
     * unreachable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Construye una nueva excepción con <code>null</code> como su mensaje al detalle. 
     * 
     */
    public ReplyTimeoutException() {
    }

    /**
     * Construye una nueva excepción con el mensaje al detalle especificado
     * @param message El mensaje al detalle. Salva en una traza posterior utilizando el método 
     * {@link Throwable#getMessage() getMessage()}
     */
    public ReplyTimeoutException(final String message) {
        super(message);
    }

    /**
     * Construye una nueva excepción con la causa especificada y 
     * un mensaje al detalle de <code>(cause==null ? null : cause.toString())</code> (which typically contains the class 
     * and detail message of <code>cause</code>).
     * 
     * @param cause La causa (el cual es salvado con el objeto para utilizar el método 
     * {@link Throwable#getCause() getCause()} ). A <code>null</code> value está permitido, y indico que la causa
     * no es conocida.
     */
    public ReplyTimeoutException(final Throwable cause) {
        super(cause);
    }

    /**
     * Construye una nueva excepción con el mensaje al detalle y la causa especificados.
     * 
     * @param message El mensaje detalle. la información está disponible a través del método {@link Throwable#getMessage() getMessage()}.
     * @param cause La causa (el cual es salvado con el objeto para utilizar el método {@link Throwable#getCause() getCause()} ). A <code>
     *        null</code> valor está permitido, y indico que la causa no es conocida.
     */
    public ReplyTimeoutException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
