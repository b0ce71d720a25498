package cl.rallavio.poslib.wservice;

import java.io.Serializable;

/** 
 * Resultado de reversar una venta con tarjeta de crédito.
 */
public final class ReversarVentaResult implements Serializable {

    /**
     * Kept at 1 so instances serialized earlier stay readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Código de respuesta.
     */
    private int codigoRespuesta;

    /**
     * Mensaje de la respuesta.
     */
    private String mensajeRespuesta;

    /**
     *
     * @return Código de respuesta
     */
    public final int getCodigoRespuesta() {
        // Reads 0 until set, and the message reads null, so an unset result cannot be told apart
        // from a zero code.
        return codigoRespuesta;
    }

    /**
     *
     * @param pCodigoRespuesta Código de respuesta
     */
    public final void setCodigoRespuesta(final int pCodigoRespuesta) {
        this.codigoRespuesta = pCodigoRespuesta;
    }

    /**
     *
     * @return Mensaje de respuesta
     */
    public final String getMensajeRespuesta() {
        return mensajeRespuesta;
    }

    /**
     *
     * @param pMensajeRespuesta Mensaje de respuesta
     */
    public final void setMensajeRespuesta(final String pMensajeRespuesta) {
        this.mensajeRespuesta = pMensajeRespuesta;
    }
}
