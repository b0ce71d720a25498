package cl.rallavio.poslib.storage;

import java.io.Serializable;

/**
 * Resultado entregado después de grabar una transación Anular o Venta para ser luego reversada.
 */
public final class GrabarReversaResult implements Serializable {

	private static final long serialVersionUID = 1L;

    /** Resultado de grabar la transacción. */
    private String status;

    /** Constructor. */
    GrabarReversaResult() {
    }

    /** Resultado de grabar la transacción. */
    public final String getStatus() {
        // Stays null until setStatus is called; saveReverse returns this object without setting
        // it.
        return status;
    }

    /**
     * Establece el resultado de grabar la transacción.
     * @param pStatus Status
     */
    public final void setStatus(final String pStatus) {
        this.status = pStatus;
    }
}
