package cl.rallavio.poslib.wservice;

import java.io.Serializable;

/**
 * Resultado luego de anular una transacción.
 */
public final class AnularResult implements Serializable {

    /**
     * Kept at 1 so instances serialized earlier stay readable; adding or removing fields without
     * changing it still reads old data, with new fields left at their defaults.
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
     * Código de Rallavio.
     */
    private long codigoMc;

    /**
     * La anulación fue confirmada. (opcional).
     */
    private boolean confirmacion;

    /**
     * Código autorizador del emisor. (opcional).
     */
    private String codAutEmisor;

    /**
     * Respuesta de caja. (opcional).
     */
    private String respuestaCaja;

    /**
     * Línea uno del voucher.
     */
    private String lineaVoucher1;

    /**
     * Línea dos del voucher.
     */
    private String lineaVoucher2;

    /**
     * Línea tres del voucher.
     */
    private String lineaVoucher3;

    /**
     * Línea cuatro del voucher.
     */
    private String lineaVoucher4;

    /**
     *
     * @return Código de respuesta
     */
    public final int getCodigoRespuesta() {
        // Reads 0 until set, so a zero here cannot be told apart from a code that was never filled
        // in.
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

    /**
     *
     * @return Código Rallavio
     */
    public final long getCodigoMc() {
        // Reads 0 until set.
        return codigoMc;
    }

    /**
     *
     * @param pcodigoMc Código Rallavio
     */
    public final void setCodigoMc(final long pcodigoMc) {
        this.codigoMc = pcodigoMc;
    }

    /**
     *
     * @return indica si hay confirmación
     */
   public final boolean getConfirmacion() {
        // Named get rather than is. Reads false until set, so an optional confirmation that was
        // never given looks the same as a negative one.
        return confirmacion;
    }

    /**
     *
     * @param pConfirmacion indica si hay confirmación
     */
    public final void setConfirmacion(final boolean pConfirmacion) {
        this.confirmacion = pConfirmacion;
    }

    /**
     *
     * @return Código autorizador del emisor
     */
    public final String getCodAutEmisor() {
        // This and the other optional text fields read null until set; callers should check before
        // using them.
        return codAutEmisor;
    }

    /**
     *
     * @param pCodAutEmisor Código autorizador del emisor
     */
    public final void setCodAutEmisor(final String pCodAutEmisor) {
        this.codAutEmisor = pCodAutEmisor;
    }

    /**
     * Respuesta de la caja.
     * @return respuestaCaja
     */
    public final String getRespuestaCaja() {
        return respuestaCaja;
    }

    /**
     * Respuesta de la caja.
     * @param pRespuestaCaja Respuesta de caja
     */
    public final void setRespuestaCaja(final String pRespuestaCaja) {
        this.respuestaCaja = pRespuestaCaja;
    }

    /**
     * Línea uno del voucher.
     * @return lineaVoucher1
     */
    public final String getLineaVoucher1() {
        // The four voucher lines are independent fields; any of them may be null if never set.
        return lineaVoucher1;
    }

    /**
     * @param pLineaVoucher1 Línea uno del voucher.
     *
     */
    public final void setLineaVoucher1(final String pLineaVoucher1) {
        this.lineaVoucher1 = pLineaVoucher1;
    }

    /**
     * Línea dos del voucher.
     * @return lineaVoucher2
     */
    public final String getLineaVoucher2() {
        return lineaVoucher2;
    }

    /**
     * @param pLineaVoucher2 Línea dos del voucher.
     *
     */
    public final void setLineaVoucher2(final String pLineaVoucher2) {
        this.lineaVoucher2 = pLineaVoucher2;
    }

    /**
     * Línea tres del voucher.
     * @return lineaVoucher3
     */
    public final String getLineaVoucher3() {
        return lineaVoucher3;
    }

    /**
     * @param pLineaVoucher3 Línea tres del voucher.
     */
    public final void setLineaVoucher3(final String pLineaVoucher3) {
        this.lineaVoucher3 = pLineaVoucher3;
    }

    /**
     * Linea cuatro del voucher.
     * @return lineaVoucher4
     */
    public final String getLineaVoucher4() {
        return lineaVoucher4;
    }

    /**
     * Linea cuatro del voucher.
     * @param pLineaVoucher4 Línea cuatro del voucher
     *
     */
    public final void setLineaVoucher4(final String pLineaVoucher4) {
        this.lineaVoucher4 = pLineaVoucher4;
    }

	}
