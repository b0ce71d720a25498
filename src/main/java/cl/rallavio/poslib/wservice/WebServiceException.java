package cl.rallavio.poslib.wservice;

import cl.rallavio.poslib.PoslibException;

/**
 * Error en la comunicación con el servicio de Web Item sy/o WebServiceClient
 */
public class WebServiceException extends PoslibException {

    /**
     * Extends PoslibException, so callers catching PoslibException also receive web service
     * errors. ReplyTimeoutException narrows this further for timeouts, and catches for it must
     * come first.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Construye una nueva excepción con <code>null</code> como su mensaje al detalle. La causa
     * no es inicializada, y se puede llamar a {@link #initCause} para inicializar
     */
    public WebServiceException() {
    }

    /**
     * Construye una nueva excepción con el mensaje al detalle especificado
     * @param message El mensaje al detalle. Salva en una traza posterior utilizando el método 
     * {@link Throwable#getMessage() getMessage()}
     */
    public WebServiceException(final String message) {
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
    public WebServiceException(final Throwable cause) {
        super(cause);
    }

    /**
     * Construye una nueva excepción con el mensaje al detalle y la causa especificados.
     * 
     * @param message El mensaje detalle. la información está disponible a través del método {@link Throwable#getMessage() getMessage()}.
     * @param cause La causa (el cual es salvado con el objeto para utilizar el método {@link Throwable#getCause() getCause()} ). A <code>
     *        null</code> valor está permitido, y indico que la causa no es conocida.
     */
    public WebServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
