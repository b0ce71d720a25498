package cl.rallavio.poslib.wservice;

import cl.rallavio.poslib.wservice.ws.RallavioPosvirtual;
import cl.rallavio.poslib.wservice.ws.RallavioPosvirtualWebService;
import cl.rallavio.poslib.wservice.ws.TransactionResult;
import cl.rallavio.poslib.wservice.ws.WebItem;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.ws.BindingProvider;

/**
 * Wraps one generated SOAP port. Each public operation checks its arguments, builds a list of
 * name/value items, makes one transaction call and copies the named reply items onto a result
 * object. Reply items whose names are not recognised are ignored. Only the constructor writes to
 * the port's request context.
 */
public final class WebServiceChannel {
    /**
     * These are static and shared across all instances and threads, so they are only used inside
     * the synchronized helpers below.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private final RallavioPosvirtual port;

    private String trackVentaRut;

    /**
     * Create a new instance of {@code WebServiceChannel}.
     *
     * @param props the configuration properties
     * @throws NullPointerException if {@code props} is {@code null}
     */
    public WebServiceChannel(final Properties props) {
        if (props == null) {
            throw new NullPointerException("props is null");
        }

        // One port is created per channel, and every operation on this instance goes through it.
        port = new RallavioPosvirtualWebService().getRallavioPosvirtualWebPort();

        // The endpoint, timeouts and credentials are all set through the BindingProvider request
        // context, so a port without it cannot be configured. This is reported as
        // IllegalArgumentException even though props is not at fault.
        if (!(port instanceof BindingProvider)) {
            throw new IllegalArgumentException("WebService Port is not a BindingProvider");
        }

        final Map<String, Object> ctx = ((BindingProvider) port).getRequestContext();

        String prop;

        // A missing or empty property falls back to the built-in endpoint. The same
        // missing-or-empty rule applies to the timeouts, user name and password below.
        if ((prop = props.getProperty("cl.rallavio.poslib.wservice.endpoint")) == null || prop.isEmpty()) {
            prop = "https://posvirtual.example/posvirtual/PosvirtualWebService";
        }

        ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, prop);

        if ((prop = props.getProperty("cl.rallavio.poslib.wservice.connect.tmo")) == null
                || prop.isEmpty()) {
            prop = "10000";
        }

        int intValue;

        // The value is in milliseconds: the default 10000 is 10 seconds. Zero or a negative value
        // leaves the key unset, so the runtime's own default applies. A non-numeric setting throws
        // NumberFormatException out of the constructor. These com.sun.xml.ws keys are the ones
        // read by the JAX-WS runtime this build uses.
        if ((intValue = Integer.parseInt(prop)) > 0) {
            ctx.put("com.sun.xml.ws.connect.timeout", intValue);
        }

        if ((prop = props.getProperty("cl.rallavio.poslib.wservice.request.tmo")) == null
                || prop.isEmpty()) {
            prop = "20000";
        }

        // The request timeout follows the same rules as the connect timeout above. The default
        // 20000 is 20 seconds.
        if ((intValue = Integer.parseInt(prop)) > 0) {
            ctx.put("com.sun.xml.ws.request.timeout", intValue);
        }

        if ((prop = props.getProperty("cl.rallavio.poslib.wservice.user.name")) == null
                || prop.isEmpty()) {
            prop = "RallavioPosvirtualWebRole";
        }

        ctx.put(BindingProvider.USERNAME_PROPERTY, prop);

        // Set only here and later sent as TRACK2 by venderRut.
        trackVentaRut = props.getProperty("cl.rallavio.poslib.wservice.track.venta.rut");

        // Unlike the other settings, only a missing property falls back to the default. An empty
        // string is kept, and venderRut then sends TRACK2 as an empty value.
        if (trackVentaRut == null) {
            trackVentaRut = "6050720000000000";
        }

        // A missing or empty password falls back to the built-in default, like the user name.
        if ((prop = props.getProperty("cl.rallavio.poslib.wservice.user.password")) == null
                || prop.isEmpty()) {
            prop = "PASSWORD_PLACEHOLDER";
        }

        ctx.put(BindingProvider.PASSWORD_PROPERTY, prop);
    }

    /**
     * Send a {@code "vender"} transaction request to the web service.
     *
     * @param seriePinpad pinpad serial number
     * @param track1 track 1 data
     * @param track2 track 2 data
     * @param cardBin credit card BIN
     * @param tarjetaNombre credit card name
     * @param emisorMandante emisor mandante
     * @param modoIngreso modo de ingreso
     * @param ksn ksn
     * @param pinblock pinblock
     * @param datosCifrados datos cifrados
     * @param aplicacion POS application Id
     * @param mesesDiferidos months
     * @param monto amount
     * @param cuotas fees
     * @param idSecuencia operation sequence Id
     * @param idOperador operator Id
     * @param idDocumento document Id
     * @return a new {@code VenderResult} instance
     * @throws NullPointerException if any parameter is {@code null}
     * @throws IllegalArgumentException if {@code mesesDiferidos} or {@code cuotas} are negative
     * @throws WebServiceException if there was an unspecified error on the web service
     * @throws ReplyTimeoutException if the web service reply timed out
     */
    public final VenderResult vender(final String seriePinpad, final String track1,
            final String track2, final int cardBin, final String tarjetaNombre,
            final String emisorMandante, final String modoIngreso,
            final String ksn, final String pinblock, final String datosCifrados,
            final String aplicacion, final int mesesDiferidos, final BigDecimal monto,
            final int cuotas, final String idSecuencia, final String idOperador,
            final String idDocumento) throws WebServiceException, ReplyTimeoutException {
        requireNotEmpty(seriePinpad, "seriePinpad");
        // track1, ksn and pinblock may be empty but not null. The other strings checked with
        // requireNotEmpty must have at least one character.
        requireNotNull(track1, "track1");
        requireNotEmpty(track2, "track2");
        requireNonNegative(cardBin, "cardBin");
        requireNotEmpty(emisorMandante, "emisorMandante");
        requireNotEmpty(modoIngreso, "modoIngreso");
        requireNotNull(ksn, "ksn");
        requireNotNull(pinblock, "pinblock");
        requireNotEmpty(datosCifrados, "datosCifrados");
        requireNotEmpty(aplicacion, "aplicacion");
        requireNonNegative(mesesDiferidos, "mesesDiferidos");
        // Zero passes. Only a null or negative amount is refused.
        requireValidAmount(monto, "monto");
        requireNonNegative(cuotas, "cuotas");
        requireNotEmpty(idSecuencia, "idSecuencia");
        requireNotEmpty(idOperador, "idOperador");
        requireNotEmpty(idDocumento, "idDocumento");

        // The capacity is only a starting size. The list grows as needed, and this one ends with
        // 20 items.
        final List<WebItem> webItems = new ArrayList<>(10);

        webItems.add(newWebItem("TIPO_TX", "VENTA"));
        webItems.add(newWebItem("SERIE_TERM", seriePinpad));
        webItems.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
        // FECHA and HORA come from two separate clock reads, one per formatter.
        webItems.add(newWebItem("FECHA", currentDate()));
        webItems.add(newWebItem("HORA", currentTime()));
        webItems.add(newWebItem("TRACK1", track1));
        webItems.add(newWebItem("TRACK2", track2));
        // cardBin is an int, so leading zeros do not survive: a BIN entered as 012345 is sent as
        // "12345". Zero passes the sign check.
        webItems.add(newWebItem("PAN", String.valueOf(cardBin)));
        webItems.add(newWebItem("TARJETA_NOMBRE", tarjetaNombre));
        webItems.add(newWebItem("EMISOR_MANDANTE", emisorMandante));
        // BigDecimal.toString keeps scale and may use exponent notation. For example, 1000.00 is
        // sent as "1000.00" and new BigDecimal("1E+3") as "1E+3".
        webItems.add(newWebItem("MONTO", monto.toString()));
        webItems.add(newWebItem("CUOTAS", String.valueOf(cuotas)));
        webItems.add(newWebItem("RUT_VENDEDOR", idOperador));
        webItems.add(newWebItem("BOLETA", idDocumento));
        webItems.add(newWebItem("MESES_DIFERIDO", String.valueOf(mesesDiferidos)));
        webItems.add(newWebItem("MODO_INGRESO", modoIngreso));
        webItems.add(newWebItem("KSN", ksn));
        webItems.add(newWebItem("PINBLOCK", pinblock));
        webItems.add(newWebItem("DATOS_CIFRADOS", datosCifrados));
        webItems.add(newWebItem("APLICACION", aplicacion));

        final TransactionResult result;

        try {
            result = port.transaction(webItems);
        } catch (final javax.xml.ws.WebServiceException wse) {
            final Throwable cause;
            // Any IOException cause is reported as ReplyTimeoutException, not only a read timeout;
            // a refused or dropped connection is reported the same way. Every other failure, SOAP
            // faults included, is wrapped in this package's WebServiceException. The catch names
            // javax.xml.ws.WebServiceException in full because the package's own
            // WebServiceException shadows the simple name. The same mapping is repeated in every
            // operation below.
            if ((cause = wse.getCause()) instanceof IOException) {
                throw new ReplyTimeoutException(cause);
            }

            throw new WebServiceException(wse);
        }

        final List<WebItem> items;

        // A reply with no item list is treated as a service error and raised as the checked
        // WebServiceException.
        if ((items = result.getItem()) == null) {
            throw new WebServiceException("WebService reply items is null");
        }

        // A fresh result object is made for each call. Fields with no matching reply item keep the
        // object's initial values.
        final VenderResult vender = new VenderResult();

        for (final WebItem webItem : items) {
            final String webItemName, webItemValue;

            webItemName = webItem.getName();
            webItemValue = webItem.getValue();

            if ("CODAUT_EMISOR".equals(webItemName)) {
                vender.setCodAutEmisor(webItemValue);
            } else if ("CODIGO_MC".equals(webItemName)) {
                // CODIGO_MC and CODIGO_RESPUESTA are parsed only when present and non-empty.
                // Otherwise the setter is not called and the result keeps its initial value. A
                // non-numeric value throws NumberFormatException straight out of this method,
                // unwrapped. If a name appears more than once, the setter runs again for each
                // occurrence, in reply order.
                if (webItemValue != null && !webItemValue.equals("")) {
                    vender.setCodigoMc(Long.parseLong(webItemValue));
                }
            } else if ("CODIGO_RESPUESTA".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    vender.setCodigoRespuesta(Integer.parseInt(webItemValue));
                }
            } else if ("MENSAJE_RESPUESTA".equals(webItemName)) {
                vender.setMensajeRespuesta(webItemValue);
            } else if ("CONFIRMACION".equals(webItemName)) {
                // Only the exact string "SI" gives true. Null, "si", "NO" or anything else gives
                // false.
                vender.setConfirmacion("SI".equals(webItemValue));
            } else if ("LINEA_VOUCHER1".equals(webItemName)) {
                vender.setLineaVoucher1(webItemValue);
            } else if ("LINEA_VOUCHER2".equals(webItemName)) {
                vender.setLineaVoucher2(webItemValue);
            } else if ("LINEA_VOUCHER3".equals(webItemName)) {
                vender.setLineaVoucher3(webItemValue);
            } else if ("LINEA_VOUCHER4".equals(webItemName)) {
                vender.setLineaVoucher4(webItemValue);
            } else if ("RESPUESTA_CAJA".equals(webItemName)) {
                vender.setRespuestaCaja(webItemValue);
            }
        }

        return vender;
    }

    /**
     * Send a {@code "vender"} transaction request to the web service using a RUT card.
     *
     * @param seriePinpad pinpad serial number
     * @param rutBeneficiario beneficiary's RUT
     * @param emisorMandante emisor mandante
     * @param modoIngreso modo de ingreso, not sent: MODO_INGRESO is always "D"
     * @param ksn ksn
     * @param pinblock pinblock
     * @param datosCifrados datos cifrados
     * @param aplicacion POS application Id
     * @param mesesDiferidos months
     * @param monto amount
     * @param cuotas fees
     * @param idSecuencia operation sequence Id
     * @param idOperador operator Id
     * @param idDocumento document Id
     * @return a new {@code VenderResult} instance
     * @throws NullPointerException if a required parameter is {@code null}
     * @throws IllegalArgumentException if {@code mesesDiferidos} or {@code cuotas} are negative
     * @throws WebServiceException if there was an unspecified error on the web service
     * @throws ReplyTimeoutException if the web service reply timed out
     */
    public final VenderResult venderRut(final String seriePinpad, final String rutBeneficiario,
            final String emisorMandante, final String modoIngreso,
            final String ksn, final String pinblock,
            final String datosCifrados, final String aplicacion, final int mesesDiferidos,
            final BigDecimal monto, final int cuotas, final String idSecuencia,
            final String idOperador, final String idDocumento)
            throws WebServiceException, ReplyTimeoutException {
        requireNotEmpty(seriePinpad, "seriePinpad");
        // The RUT variant needs a non-empty pinblock, whereas vender accepts an empty one.
        requireNotEmpty(rutBeneficiario, "rutBeneficiario");
        requireNotEmpty(emisorMandante, "emisorMandante");
        requireNotEmpty(pinblock, "pinblock");
        requireNotEmpty(datosCifrados, "datosCifrados");
        requireNotEmpty(aplicacion, "aplicacion");
        requireNonNegative(mesesDiferidos, "mesesDiferidos");
        requireValidAmount(monto, "monto");
        requireNonNegative(cuotas, "cuotas");
        requireNotEmpty(idSecuencia, "idSecuencia");
        requireNotEmpty(idOperador, "idOperador");
        requireNotEmpty(idDocumento, "idDocumento");

        final List<WebItem> webItems = new ArrayList<>(10);

        webItems.add(newWebItem("TIPO_TX", "VENTA"));
        // TIPO_TX stays "VENTA" and TIPO_TRX marks it as a RUT sale. TRACK2 is filled from the
        // configured value, not from an argument.
        webItems.add(newWebItem("TIPO_TRX", "VENTA_RUT"));
        webItems.add(newWebItem("SERIE_TERM", seriePinpad));
        webItems.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
        webItems.add(newWebItem("FECHA", currentDate()));
        webItems.add(newWebItem("HORA", currentTime()));
        webItems.add(newWebItem("RUT_BENEFICIARIO", rutBeneficiario));
        webItems.add(newWebItem("EMISOR_MANDANTE", emisorMandante));
        webItems.add(newWebItem("MONTO", monto.toString()));
        webItems.add(newWebItem("RUT_VENDEDOR", idOperador));
        webItems.add(newWebItem("BOLETA", idDocumento));
        // For RUT sales, entry mode and installments are fixed values and do not come from the
        // arguments.
        webItems.add(newWebItem("MODO_INGRESO", "D"));
        webItems.add(newWebItem("KSN", ksn));
        webItems.add(newWebItem("PINBLOCK", pinblock));
        webItems.add(newWebItem("DATOS_CIFRADOS", datosCifrados));
        webItems.add(newWebItem("APLICACION", aplicacion));
        webItems.add(newWebItem("CUOTAS", "0"));
        webItems.add(newWebItem("TRACK2", trackVentaRut));

        final TransactionResult result;

        try {
            result = port.transaction(webItems);
        } catch (final javax.xml.ws.WebServiceException wse) {
            final Throwable cause;
            if ((cause = wse.getCause()) instanceof IOException) {
                throw new ReplyTimeoutException(cause);
            }

            throw new WebServiceException(wse);
        }

        final List<WebItem> items;

        if ((items = result.getItem()) == null) {
            throw new WebServiceException("WebService reply items is null");
        }

        final VenderResult vender = new VenderResult();

        for (final WebItem webItem : items) {
            final String webItemName, webItemValue;

            webItemName = webItem.getName();
            webItemValue = webItem.getValue();

            // Uses the same reply mapping as vender, except that CONFIRMACION is not read.
            if ("CODAUT_EMISOR".equals(webItemName)) {
                vender.setCodAutEmisor(webItemValue);
            } else if ("CODIGO_MC".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    vender.setCodigoMc(Long.parseLong(webItemValue));
                }
            } else if ("CODIGO_RESPUESTA".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    vender.setCodigoRespuesta(Integer.parseInt(webItemValue));
                }
            } else if ("MENSAJE_RESPUESTA".equals(webItemName)) {
                vender.setMensajeRespuesta(webItemValue);
            } else if ("LINEA_VOUCHER1".equals(webItemName)) {
                vender.setLineaVoucher1(webItemValue);
            } else if ("LINEA_VOUCHER2".equals(webItemName)) {
                vender.setLineaVoucher2(webItemValue);
            } else if ("LINEA_VOUCHER3".equals(webItemName)) {
                vender.setLineaVoucher3(webItemValue);
            } else if ("LINEA_VOUCHER4".equals(webItemName)) {
                vender.setLineaVoucher4(webItemValue);
            } else if ("RESPUESTA_CAJA".equals(webItemName)) {
                vender.setRespuestaCaja(webItemValue);
            }
        }

        return vender;
    }

    /**
     * Send a {@code "confirmar_venta"} transaction request to the web service.
     *
     * @param seriePinpad pinpad serial number
     * @param codigoMc associated operation code
     * @param emisorMandante emisor mandante
     * @param aplicacion POS application Id
     * @param idSecuencia operation sequence Id
     * @param idOperador operator Id
     * @return a new {@code VenderResult} instance
     * @throws NullPointerException if any string parameter is {@code null}
     * @throws IllegalArgumentException if {@code codigoMc} is negative
     * @throws WebServiceException if there was an unspecified error on the web service
     * @throws ReplyTimeoutException if the web service reply timed out
     */
    public final VenderResult confirmarVenta(final String seriePinpad, final long codigoMc,
            final String emisorMandante, final String aplicacion,
            final String idSecuencia, final String idOperador)
            throws WebServiceException, ReplyTimeoutException {
        requireNotEmpty(seriePinpad, "seriePinpad");
        // Zero is accepted. The value is sent as CODIGO_MC_RELACION.
        requireNonNegative(codigoMc, "codigoMc");
        requireNotEmpty(emisorMandante, "emisorMandante");
        requireNotEmpty(aplicacion, "aplicacion");
        requireNotEmpty(idSecuencia, "idSecuencia");
        requireNotEmpty(idOperador, "idOperador");

        final List<WebItem> webItems = new ArrayList<>(10);

        // A confirmation sends no track, amount or PIN data, only the identifiers and the related
        // CODIGO_MC.
        webItems.add(newWebItem("TIPO_TX", "CONFIRMACION"));
        webItems.add(newWebItem("SERIE_TERM", seriePinpad));
        webItems.add(newWebItem("CODIGO_MC_RELACION", String.valueOf(codigoMc)));
        webItems.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
        webItems.add(newWebItem("FECHA", currentDate()));
        webItems.add(newWebItem("HORA", currentTime()));
        webItems.add(newWebItem("EMISOR_MANDANTE", emisorMandante));
        webItems.add(newWebItem("RUT_VENDEDOR", idOperador));
        webItems.add(newWebItem("APLICACION", aplicacion));

        final TransactionResult result;

        try {
            result = port.transaction(webItems);
        } catch (final javax.xml.ws.WebServiceException wse) {
            final Throwable cause;
            if ((cause = wse.getCause()) instanceof IOException) {
                throw new ReplyTimeoutException(cause);
            }

            throw new WebServiceException(wse);
        }

        final List<WebItem> items;

        if ((items = result.getItem()) == null) {
            throw new WebServiceException("WebService reply items is null");
        }

        final VenderResult vender = new VenderResult();

        for (final WebItem webItem : items) {
            final String webItemName, webItemValue;

            webItemName = webItem.getName();
            webItemValue = webItem.getValue();

            // In a confirmation reply, the authorisation code comes as
            // CODIGO_AUTORIZACION_MANDANTE and is stored through setCodAutEmisor. CODAUT_EMISOR is
            // not read here.
            if ("CODIGO_AUTORIZACION_MANDANTE".equals(webItemName)) {
                vender.setCodAutEmisor(webItemValue);
            } else if ("CODIGO_MC".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    vender.setCodigoMc(Long.parseLong(webItemValue));
                }
            } else if ("CODIGO_RESPUESTA".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    vender.setCodigoRespuesta(Integer.parseInt(webItemValue));
                }
            } else if ("MENSAJE_RESPUESTA".equals(webItemName)) {
                vender.setMensajeRespuesta(webItemValue);
            } else if ("LINEA_VOUCHER1".equals(webItemName)) {
                vender.setLineaVoucher1(webItemValue);
            } else if ("LINEA_VOUCHER2".equals(webItemName)) {
                vender.setLineaVoucher2(webItemValue);
            } else if ("LINEA_VOUCHER3".equals(webItemName)) {
                vender.setLineaVoucher3(webItemValue);
            } else if ("LINEA_VOUCHER4".equals(webItemName)) {
                vender.setLineaVoucher4(webItemValue);
            } else if ("RESPUESTA_CAJA".equals(webItemName)) {
                vender.setRespuestaCaja(webItemValue);
            }
        }

        return vender;
    }

    /**
     * Send an {@code "anular"} transaction request to the web service.
     *
     * @param seriePinpad pinpad serial number
     * @param track1 track 1 data
     * @param track2 track 2 data
     * @param emisorMandante emisor mandante
     * @param modoIngreso modo de ingreso
     * @param ksn ksn
     * @param pinblock pinblock
     * @param datosCifrados datos cifrados
     * @param aplicacion POS application Id
     * @param idSecuencia operation sequence Id
     * @param idOperador operator Id
     * @param idDocumento document Id
     * @param codigoMc associated operation code
     * @return a new {@code AnularResult} instance
     * @throws NullPointerException if a required parameter is {@code null}
     * @throws IllegalArgumentException if {@code codigoMc} is negative
     * @throws WebServiceException if there was an unspecified error on the web service
     * @throws ReplyTimeoutException if the web service reply timed out
     */
    public final AnularResult anular(final String seriePinpad, final String track1,
            final String track2, final String emisorMandante,
            final String modoIngreso, final String ksn, final String pinblock,
            final String datosCifrados, final String aplicacion,
            final String idSecuencia, final String idOperador,
            final String idDocumento, final long codigoMc)
            throws WebServiceException, ReplyTimeoutException {
        // track1, ksn, pinblock and idDocumento are not checked here. A null track1, ksn or
        // pinblock still fails later, in newWebItem.
        requireNotEmpty(seriePinpad, "seriePinpad");
        requireNotEmpty(track2, "track2");
        requireNotEmpty(emisorMandante, "emisorMandante");
        requireNotEmpty(modoIngreso, "modoIngreso");
        requireNotEmpty(datosCifrados, "datosCifrados");
        requireNotEmpty(aplicacion, "aplicacion");
        requireNotEmpty(idSecuencia, "idSecuencia");
        requireNotEmpty(idOperador, "idOperador");
        requireNonNegative(codigoMc, "codigoMc");

        final List<WebItem> webItems = new ArrayList<>(10);

        webItems.add(newWebItem("TIPO_TX", "ANULA"));
        webItems.add(newWebItem("SERIE_TERM", seriePinpad));
        webItems.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
        webItems.add(newWebItem("FECHA", currentDate()));
        webItems.add(newWebItem("HORA", currentTime()));
        webItems.add(newWebItem("TRACK1", track1));
        webItems.add(newWebItem("TRACK2", track2));
        webItems.add(newWebItem("EMISOR_MANDANTE", emisorMandante));
        webItems.add(newWebItem("RUT_VENDEDOR", idOperador));
        webItems.add(newWebItem("MODO_INGRESO", modoIngreso));
        webItems.add(newWebItem("KSN", ksn));
        webItems.add(newWebItem("PINBLOCK", pinblock));
        webItems.add(newWebItem("DATOS_CIFRADOS", datosCifrados));
        webItems.add(newWebItem("APLICACION", aplicacion));
        // The original operation is identified by COD_MC_ORI, given as the decimal form of
        // codigoMc.
        webItems.add(newWebItem("COD_MC_ORI", String.valueOf(codigoMc)));

        final TransactionResult result;

        try {
            result = port.transaction(webItems);
        } catch (final javax.xml.ws.WebServiceException wse) {
            final Throwable cause;
            if ((cause = wse.getCause()) instanceof IOException) {
                throw new ReplyTimeoutException(cause);
            }

            throw new WebServiceException(wse);
        }

        final List<WebItem> items;

        if ((items = result.getItem()) == null) {
            throw new WebServiceException("WebService reply items is null");
        }

        final AnularResult anular = new AnularResult();

        for (final WebItem webItem : items) {
            final String webItemName, webItemValue;

            webItemName = webItem.getName();
            webItemValue = webItem.getValue();

            // Uses the same reply mapping as vender, CONFIRMACION included.
            if ("CODAUT_EMISOR".equals(webItemName)) {
                anular.setCodAutEmisor(webItemValue);
            } else if ("CODIGO_MC".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    anular.setCodigoMc(Long.parseLong(webItemValue));
                }
            } else if ("CODIGO_RESPUESTA".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    anular.setCodigoRespuesta(Integer.parseInt(webItemValue));
                }
            } else if ("MENSAJE_RESPUESTA".equals(webItemName)) {
                anular.setMensajeRespuesta(webItemValue);
            } else if ("CONFIRMACION".equals(webItemName)) {
                anular.setConfirmacion("SI".equals(webItemValue));
            } else if ("LINEA_VOUCHER1".equals(webItemName)) {
                anular.setLineaVoucher1(webItemValue);
            } else if ("LINEA_VOUCHER2".equals(webItemName)) {
                anular.setLineaVoucher2(webItemValue);
            } else if ("LINEA_VOUCHER3".equals(webItemName)) {
                anular.setLineaVoucher3(webItemValue);
            } else if ("LINEA_VOUCHER4".equals(webItemName)) {
                anular.setLineaVoucher4(webItemValue);
            } else if ("RESPUESTA_CAJA".equals(webItemName)) {
                anular.setRespuestaCaja(webItemValue);
            }
        }

        return anular;
    }

    /**
     * Send an {@code "anular"} transaction request to the web service using a RUT card.
     *
     * @param seriePinpad pinpad serial number
     * @param rutBeneficiario beneficiary's RUT
     * @param emisorMandante emisor mandante
     * @param modoIngreso modo de ingreso
     * @param ksn ksn
     * @param pinblock pinblock
     * @param datosCifrados datos cifrados
     * @param aplicacion POS application Id
     * @param idSecuencia operation sequence Id
     * @param idOperador operator Id
     * @param idDocumento document Id
     * @param codigoMc associated operation code
     * @return a new {@code AnularResult} instance
     * @throws NullPointerException if a required parameter is {@code null}
     * @throws IllegalArgumentException if {@code codigoMc} is negative
     * @throws WebServiceException if there was an unspecified error on the web service
     * @throws ReplyTimeoutException if the web service reply timed out
     */
    public final AnularResult anularRut(final String seriePinpad, final String rutBeneficiario,
            final String emisorMandante, final String modoIngreso,
            final String ksn, final String pinblock, final String datosCifrados,
            final String aplicacion, final String idSecuencia,
            final String idOperador, final String idDocumento,
            final long codigoMc) throws WebServiceException, ReplyTimeoutException {
        // ksn and pinblock are not checked here. A null value fails later, in newWebItem.
        requireNotEmpty(seriePinpad, "seriePinpad");
        requireNotEmpty(rutBeneficiario, "rutBeneficiario");
        requireNotEmpty(emisorMandante, "emisorMandante");
        requireNotEmpty(modoIngreso, "modoIngreso");
        requireNotEmpty(datosCifrados, "datosCifrados");
        requireNotEmpty(aplicacion, "aplicacion");
        requireNotEmpty(idSecuencia, "idSecuencia");
        requireNotEmpty(idOperador, "idOperador");
        requireNonNegative(codigoMc, "codigoMc");

        final List<WebItem> webItems = new ArrayList<>(10);

        // The RUT variant uses the same TIPO_TX as anular. The card is identified by
        // RUT_BENEFICIARIO instead of track data.
        webItems.add(newWebItem("TIPO_TX", "ANULA"));
        webItems.add(newWebItem("SERIE_TERM", seriePinpad));
        webItems.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
        webItems.add(newWebItem("FECHA", currentDate()));
        webItems.add(newWebItem("HORA", currentTime()));
        webItems.add(newWebItem("RUT_BENEFICIARIO", rutBeneficiario));
        webItems.add(newWebItem("EMISOR_MANDANTE", emisorMandante));
        webItems.add(newWebItem("RUT_VENDEDOR", idOperador));
        webItems.add(newWebItem("MODO_INGRESO", modoIngreso));
        webItems.add(newWebItem("KSN", ksn));
        webItems.add(newWebItem("PINBLOCK", pinblock));
        webItems.add(newWebItem("DATOS_CIFRADOS", datosCifrados));
        webItems.add(newWebItem("APLICACION", aplicacion));
        webItems.add(newWebItem("COD_MC_ORI", String.valueOf(codigoMc)));

        final TransactionResult result;

        try {
            result = port.transaction(webItems);
        } catch (final javax.xml.ws.WebServiceException wse) {
            final Throwable cause;
            if ((cause = wse.getCause()) instanceof IOException) {
                throw new ReplyTimeoutException(cause);
            }

            throw new WebServiceException(wse);
        }

        final List<WebItem> items;

        if ((items = result.getItem()) == null) {
            throw new WebServiceException("WebService reply items is null");
        }

        final AnularResult anular = new AnularResult();

        for (final WebItem webItem : items) {
            final String webItemName, webItemValue;

            webItemName = webItem.getName();
            webItemValue = webItem.getValue();

            if ("CODAUT_EMISOR".equals(webItemName)) {
                anular.setCodAutEmisor(webItemValue);
            } else if ("CODIGO_MC".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    anular.setCodigoMc(Long.parseLong(webItemValue));
                }
            } else if ("CODIGO_RESPUESTA".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    anular.setCodigoRespuesta(Integer.parseInt(webItemValue));
                }
            } else if ("MENSAJE_RESPUESTA".equals(webItemName)) {
                anular.setMensajeRespuesta(webItemValue);
            } else if ("CONFIRMACION".equals(webItemName)) {
                anular.setConfirmacion("SI".equals(webItemValue));
            } else if ("LINEA_VOUCHER1".equals(webItemName)) {
                anular.setLineaVoucher1(webItemValue);
            } else if ("LINEA_VOUCHER2".equals(webItemName)) {
                anular.setLineaVoucher2(webItemValue);
            } else if ("LINEA_VOUCHER3".equals(webItemName)) {
                anular.setLineaVoucher3(webItemValue);
            } else if ("LINEA_VOUCHER4".equals(webItemName)) {
                anular.setLineaVoucher4(webItemValue);
            } else if ("RESPUESTA_CAJA".equals(webItemName)) {
                anular.setRespuestaCaja(webItemValue);
            }
        }

        return anular;
    }

    /**
     * Send a {@code "reversar_anulacion"} transaction request to the web service.
     *
     * @param seriePinpad pinpad serial number
     * @param rutBeneficiario beneficiary's RUT, not sent
     * @param track1 track 1 data
     * @param track2 track 2 data
     * @param emisorMandante emisor mandante
     * @param modoIngreso modo de ingreso
     * @param ksn ksn
     * @param pinblock pinblock
     * @param datosCifrados datos cifrados
     * @param aplicacion POS application Id
     * @param idSecuencia operation sequence Id
     * @param idOperador operator Id
     * @param codigoMc associated operation code
     * @return a new {@code ReversarAnulacionResult} instance
     * @throws NullPointerException if a required parameter is {@code null}
     * @throws IllegalArgumentException if {@code codigoMc} is negative
     * @throws WebServiceException if there was an unspecified error on the web service
     * @throws ReplyTimeoutException if the web service reply timed out
     */
    public final ReversarAnulacionResult reversarAnulacion(final String seriePinpad,
            final String rutBeneficiario, final String track1, final String track2,
            final String emisorMandante, final String modoIngreso,
            final String ksn, final String pinblock,
            final String datosCifrados, final String aplicacion,
            final String idSecuencia, final String idOperador,
            final long codigoMc) throws WebServiceException, ReplyTimeoutException {
        // track1, ksn and pinblock are not checked here. A null value fails later, in newWebItem.
        requireNotEmpty(seriePinpad, "seriePinpad");
        requireNotEmpty(track2, "track2");
        requireNotEmpty(emisorMandante, "emisorMandante");
        requireNotEmpty(modoIngreso, "modoIngreso");
        requireNotEmpty(datosCifrados, "datosCifrados");
        requireNotEmpty(aplicacion, "aplicacion");
        requireNotEmpty(idSecuencia, "idSecuencia");
        requireNotEmpty(idOperador, "idOperador");
        requireNonNegative(codigoMc, "codigoMc");

        final List<WebItem> webItems = new ArrayList<>(10);

        // Only CODIGO_RESPUESTA and MENSAJE_RESPUESTA are read from the reply.
        webItems.add(newWebItem("TIPO_TX", "REVERSA_ANULA"));
        webItems.add(newWebItem("SERIE_TERM", seriePinpad));
        webItems.add(newWebItem("TRACK1", track1));
        webItems.add(newWebItem("TRACK2", track2));
        webItems.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
        webItems.add(newWebItem("FECHA", currentDate()));
        webItems.add(newWebItem("HORA", currentTime()));
        webItems.add(newWebItem("EMISOR_MANDANTE", emisorMandante));
        webItems.add(newWebItem("RUT_VENDEDOR", idOperador));
        webItems.add(newWebItem("MODO_INGRESO", modoIngreso));
        webItems.add(newWebItem("KSN", ksn));
        webItems.add(newWebItem("PINBLOCK", pinblock));
        webItems.add(newWebItem("DATOS_CIFRADOS", datosCifrados));
        webItems.add(newWebItem("APLICACION", aplicacion));
        webItems.add(newWebItem("COD_MC_ORI", String.valueOf(codigoMc)));

        final TransactionResult result;

        try {
            result = port.transaction(webItems);
        } catch (final javax.xml.ws.WebServiceException wse) {
            final Throwable cause;
            if ((cause = wse.getCause()) instanceof IOException) {
                throw new ReplyTimeoutException(cause);
            }

            throw new WebServiceException(wse);
        }

        final List<WebItem> items;

        if ((items = result.getItem()) == null) {
            throw new WebServiceException("WebService reply items is null");
        }

        final ReversarAnulacionResult reversarAnulacion = new ReversarAnulacionResult();

        for (final WebItem webItem : items) {
            final String webItemName, webItemValue;

            webItemName = webItem.getName();
            webItemValue = webItem.getValue();

            if ("CODIGO_RESPUESTA".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    reversarAnulacion.setCodigoRespuesta(Integer.parseInt(webItemValue));
                }
            } else if ("MENSAJE_RESPUESTA".equals(webItemName)) {
                reversarAnulacion.setMensajeRespuesta(webItemValue);
            }
        }

        return reversarAnulacion;
    }

    /**
     * Send a reverse transaction request to the web service.
     *
     * @param webItems the web items to send to the web service
     * @return a new {@code ReverseResult} instance
     * @throws WebServiceException if there was an unspecified error on the web service
     * @throws ReplyTimeoutException if the web service reply timed out
     */
    public final ReverseResult execReverse(final List<WebItem> webItems)
            throws WebServiceException, ReplyTimeoutException {
        // The caller supplies every item. Nothing is added here, not even FECHA or HORA, and
        // nothing is checked before sending. Errors are mapped the same way as in the other
        // operations.
        final TransactionResult result;

        try {
            result = port.transaction(webItems);
        } catch (final javax.xml.ws.WebServiceException wse) {
            final Throwable cause;
            if ((cause = wse.getCause()) instanceof IOException) {
                throw new ReplyTimeoutException(cause);
            }

            throw new WebServiceException(wse);
        }

        final List<WebItem> items;

        if ((items = result.getItem()) == null) {
            throw new WebServiceException("WebService reply items is null");
        }

        final ReverseResult reverseResult = new ReverseResult();

        for (final WebItem webItem : items) {
            final String webItemName, webItemValue;

            webItemName = webItem.getName();
            webItemValue = webItem.getValue();

            // As in the other reverse operations, only the response code and message are read.
            if ("CODIGO_RESPUESTA".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    reverseResult.setCodigoRespuesta(Integer.parseInt(webItemValue));
                }
            } else if ("MENSAJE_RESPUESTA".equals(webItemName)) {
                reverseResult.setMensajeRespuesta(webItemValue);
            }
        }

        return reverseResult;
    }

    /**
     * Send a {@code "reversar_anulacion"} transaction request to the web service using a RUT card.
     *
     * @param seriePinpad pinpad serial number
     * @param rutBeneficiario beneficiary's RUT
     * @param emisorMandante emisor mandante
     * @param modoIngreso modo de ingreso
     * @param ksn ksn
     * @param pinblock pinblock
     * @param datosCifrados datos cifrados
     * @param aplicacion POS application Id
     * @param idSecuencia operation sequence Id
     * @param idOperador operator Id
     * @param codigoMc associated operation code
     * @return a new {@code ReversarAnulacionResult} instance
     * @throws NullPointerException if any parameter is {@code null}
     * @throws IllegalArgumentException if {@code codigoMc} is negative
     * @throws WebServiceException if there was an unspecified error on the web service
     * @throws ReplyTimeoutException if the web service reply timed out
     */
    public final ReversarAnulacionResult reversarAnulacionRut(final String seriePinpad,
            final String rutBeneficiario, final String emisorMandante,
            final String modoIngreso, final String ksn, final String pinblock,
            final String datosCifrados, final String aplicacion,
            final String idSecuencia, final String idOperador,
            final long codigoMc) throws WebServiceException, ReplyTimeoutException {
        requireNotEmpty(seriePinpad, "seriePinpad");
        requireNotEmpty(rutBeneficiario, "rutBeneficiario");
        requireNotEmpty(emisorMandante, "emisorMandante");
        requireNotEmpty(modoIngreso, "modoIngreso");
        requireNotEmpty(datosCifrados, "datosCifrados");
        requireNotEmpty(aplicacion, "aplicacion");
        requireNotEmpty(idSecuencia, "idSecuencia");
        requireNotEmpty(idOperador, "idOperador");
        requireNonNegative(codigoMc, "codigoMc");

        final List<WebItem> webItems = new ArrayList<>(10);

        // The same reversal as reversarAnulacion, identified by RUT_BENEFICIARIO instead of track
        // data.
        webItems.add(newWebItem("TIPO_TX", "REVERSA_ANULA"));
        webItems.add(newWebItem("SERIE_TERM", seriePinpad));
        webItems.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
        webItems.add(newWebItem("FECHA", currentDate()));
        webItems.add(newWebItem("HORA", currentTime()));
        webItems.add(newWebItem("RUT_BENEFICIARIO", rutBeneficiario));
        webItems.add(newWebItem("EMISOR_MANDANTE", emisorMandante));
        webItems.add(newWebItem("RUT_VENDEDOR", idOperador));
        webItems.add(newWebItem("MODO_INGRESO", modoIngreso));
        webItems.add(newWebItem("KSN", ksn));
        webItems.add(newWebItem("PINBLOCK", pinblock));
        webItems.add(newWebItem("DATOS_CIFRADOS", datosCifrados));
        webItems.add(newWebItem("APLICACION", aplicacion));
        webItems.add(newWebItem("COD_MC_ORI", String.valueOf(codigoMc)));

        final TransactionResult result;

        try {
            result = port.transaction(webItems);
        } catch (final javax.xml.ws.WebServiceException wse) {
            final Throwable cause;
            if ((cause = wse.getCause()) instanceof IOException) {
                throw new ReplyTimeoutException(cause);
            }

            throw new WebServiceException(wse);
        }

        final List<WebItem> items;

        if ((items = result.getItem()) == null) {
            throw new WebServiceException("WebService reply items is null");
        }

        final ReversarAnulacionResult reversarAnulacion = new ReversarAnulacionResult();

        for (final WebItem webItem : items) {
            final String webItemName, webItemValue;

            webItemName = webItem.getName();
            webItemValue = webItem.getValue();

            if ("CODIGO_RESPUESTA".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    reversarAnulacion.setCodigoRespuesta(Integer.parseInt(webItemValue));
                }
            } else if ("MENSAJE_RESPUESTA".equals(webItemName)) {
                reversarAnulacion.setMensajeRespuesta(webItemValue);
            }
        }

        return reversarAnulacion;
    }

    /**
     * Send a {@code "reversar_venta"} transaction request to the web service.
     *
     * @param seriePinpad pinpad serial number
     * @param track1 track 1 data
     * @param track2 track 2 data
     * @param emisorMandante emisor mandante
     * @param modoIngreso modo de ingreso
     * @param ksn ksn
     * @param pinblock pinblock
     * @param datosCifrados datos cifrados
     * @param aplicacion POS application Id
     * @param mesesDiferidos months
     * @param monto amount
     * @param cuotas fees
     * @param idSecuencia operation sequence Id
     * @param idOperador operator Id
     * @param idDocumento document Id
     * @return a new {@code ReversarVentaResult} instance
     * @throws NullPointerException     if any string parameter is {@code null}
     * @throws IllegalArgumentException if {@code mesesDiferidos}, {@code monto} or {@code cuotas} are negative
     * @throws WebServiceException      if there was an unspecified error on the web service
     * @throws ReplyTimeoutException    if the web service reply timed out
     */
    public final ReversarVentaResult reversarVenta(final String seriePinpad, final String track1,
                                                   final String track2, final String emisorMandante,
                                                   final String modoIngreso, final String ksn,
                                                   final String pinblock, final String datosCifrados,
                                                   final String aplicacion, final int mesesDiferidos,
                                                   final BigDecimal monto, final int cuotas,
                                                   final String idSecuencia, final String idOperador,
                                                   final String idDocumento)
            throws WebServiceException, ReplyTimeoutException {
        requireNotEmpty(seriePinpad, "seriePinpad");
        requireNotNull(track1, "track1");
        requireNotEmpty(track2, "track2");
        requireNotEmpty(emisorMandante, "emisorMandante");
        requireNotEmpty(modoIngreso, "modoIngreso");
        requireNotNull(ksn, "ksn");
        requireNotNull(pinblock, "pinblock");
        requireNotEmpty(datosCifrados, "datosCifrados");
        requireNotEmpty(aplicacion, "aplicacion");
        requireNonNegative(mesesDiferidos, "mesesDiferidos");
        requireValidAmount(monto, "monto");
        requireNonNegative(cuotas, "cuotas");
        requireNotEmpty(idSecuencia, "idSecuencia");
        requireNotEmpty(idOperador, "idOperador");
        requireNotEmpty(idDocumento, "idDocumento");

        final List<WebItem> webItems = new ArrayList<>(10);

        // The request carries the same sale fields as vender, without PAN and TARJETA_NOMBRE. The
        // reply gives only a code and a message.
        webItems.add(newWebItem("TIPO_TX", "REVERSA_VENTA"));
        webItems.add(newWebItem("SERIE_TERM", seriePinpad));
        webItems.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
        webItems.add(newWebItem("FECHA", currentDate()));
        webItems.add(newWebItem("HORA", currentTime()));
        webItems.add(newWebItem("TRACK1", track1));
        webItems.add(newWebItem("TRACK2", track2));
        webItems.add(newWebItem("EMISOR_MANDANTE", emisorMandante));
        webItems.add(newWebItem("MONTO", monto.toString()));
        webItems.add(newWebItem("CUOTAS", String.valueOf(cuotas)));
        webItems.add(newWebItem("RUT_VENDEDOR", idOperador));
        webItems.add(newWebItem("BOLETA", idDocumento));
        webItems.add(newWebItem("MESES_DIFERIDO", String.valueOf(mesesDiferidos)));
        webItems.add(newWebItem("MODO_INGRESO", modoIngreso));
        webItems.add(newWebItem("KSN", ksn));
        webItems.add(newWebItem("PINBLOCK", pinblock));
        webItems.add(newWebItem("DATOS_CIFRADOS", datosCifrados));
        webItems.add(newWebItem("APLICACION", aplicacion));

        final TransactionResult result;

        try {
            result = port.transaction(webItems);
        } catch (final javax.xml.ws.WebServiceException wse) {
            final Throwable cause;
            if ((cause = wse.getCause()) instanceof IOException) {
                throw new ReplyTimeoutException(cause);
            }

            throw new WebServiceException(wse);
        }

        final List<WebItem> items;

        if ((items = result.getItem()) == null) {
            throw new WebServiceException("WebService reply items is null");
        }

        final ReversarVentaResult reversarVentaResult = new ReversarVentaResult();

        for (final WebItem webItem : items) {
            final String webItemName, webItemValue;

            webItemName = webItem.getName();
            webItemValue = webItem.getValue();

            if ("CODIGO_RESPUESTA".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    reversarVentaResult.setCodigoRespuesta(Integer.parseInt(webItemValue));
                }
            } else if ("MENSAJE_RESPUESTA".equals(webItemName)) {
                reversarVentaResult.setMensajeRespuesta(webItemValue);
            }
        }

        return reversarVentaResult;
    }

    /**
     * Send a {@code "reversar_venta"} transaction request to the web service using a RUT card.
     *
     * @param seriePinpad pinpad serial number
     * @param rutBeneficiario beneficiary's RUT
     * @param emisorMandante emisor mandante
     * @param modoIngreso modo de ingreso
     * @param ksn ksn
     * @param pinblock pinblock
     * @param datosCifrados datos cifrados
     * @param aplicacion POS application Id
     * @param mesesDiferidos months
     * @param monto amount
     * @param cuotas fees
     * @param idSecuencia operation sequence Id
     * @param idOperador operator Id
     * @param idDocumento document Id
     * @return a new {@code ReversarVentaResult} instance
     * @throws NullPointerException     if any string parameter is {@code null}
     * @throws IllegalArgumentException if {@code mesesDiferidos}, {@code monto} or {@code cuotas} are negative
     * @throws WebServiceException      if there was an unspecified error on the web service
     * @throws ReplyTimeoutException    if the web service reply timed out
     */
    public final ReversarVentaResult reversarVentaRut(final String seriePinpad, final String rutBeneficiario,
                                                   final String emisorMandante,
                                                   final String modoIngreso, final String ksn,
                                                   final String pinblock, final String datosCifrados,
                                                   final String aplicacion, final int mesesDiferidos,
                                                   final BigDecimal monto, final int cuotas,
                                                   final String idSecuencia, final String idOperador,
                                                   final String idDocumento)
            throws WebServiceException, ReplyTimeoutException {
        requireNotEmpty(seriePinpad, "seriePinpad");
        requireNotEmpty(rutBeneficiario, "rutBeneficiario");
        requireNotEmpty(emisorMandante, "emisorMandante");
        requireNotEmpty(modoIngreso, "modoIngreso");
        requireNotNull(ksn, "ksn");
        requireNotNull(pinblock, "pinblock");
        requireNotEmpty(datosCifrados, "datosCifrados");
        requireNotEmpty(aplicacion, "aplicacion");
        requireNonNegative(mesesDiferidos, "mesesDiferidos");
        requireValidAmount(monto, "monto");
        requireNonNegative(cuotas, "cuotas");
        requireNotEmpty(idSecuencia, "idSecuencia");
        requireNotEmpty(idOperador, "idOperador");
        requireNotEmpty(idDocumento, "idDocumento");

        final List<WebItem> webItems = new ArrayList<>(10);

        // TIPO_TRX marks this reversal as one of a RUT sale, matching venderRut.
        webItems.add(newWebItem("TIPO_TX", "REVERSA_VENTA"));
        webItems.add(newWebItem("TIPO_TRX", "VENTA_RUT"));
        webItems.add(newWebItem("SERIE_TERM", seriePinpad));
        webItems.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
        webItems.add(newWebItem("FECHA", currentDate()));
        webItems.add(newWebItem("HORA", currentTime()));
        webItems.add(newWebItem("RUT_BENEFICIARIO", rutBeneficiario));
        webItems.add(newWebItem("EMISOR_MANDANTE", emisorMandante));
        webItems.add(newWebItem("MONTO", monto.toString()));
        webItems.add(newWebItem("CUOTAS", String.valueOf(cuotas)));
        webItems.add(newWebItem("RUT_VENDEDOR", idOperador));
        webItems.add(newWebItem("BOLETA", idDocumento));
        webItems.add(newWebItem("MESES_DIFERIDO", String.valueOf(mesesDiferidos)));
        webItems.add(newWebItem("MODO_INGRESO", modoIngreso));
        webItems.add(newWebItem("KSN", ksn));
        webItems.add(newWebItem("PINBLOCK", pinblock));
        webItems.add(newWebItem("DATOS_CIFRADOS", datosCifrados));
        webItems.add(newWebItem("APLICACION", aplicacion));

        final TransactionResult result;

        try {
            result = port.transaction(webItems);
        } catch (final javax.xml.ws.WebServiceException wse) {
            final Throwable cause;
            if ((cause = wse.getCause()) instanceof IOException) {
                throw new ReplyTimeoutException(cause);
            }

            throw new WebServiceException(wse);
        }

        final List<WebItem> items;

        if ((items = result.getItem()) == null) {
            throw new WebServiceException("WebService reply items is null");
        }

        final ReversarVentaResult reversarVentaResult = new ReversarVentaResult();

        for (final WebItem webItem : items) {
            final String webItemName, webItemValue;

            webItemName = webItem.getName();
            webItemValue = webItem.getValue();

            if ("CODIGO_RESPUESTA".equals(webItemName)) {
                if (webItemValue != null && !webItemValue.equals("")) {
                    reversarVentaResult.setCodigoRespuesta(Integer.parseInt(webItemValue));
                }
            } else if ("MENSAJE_RESPUESTA".equals(webItemName)) {
                reversarVentaResult.setMensajeRespuesta(webItemValue);
            }
        }

        return reversarVentaResult;
    }

    /**
     * Allows empty strings. Only null is refused.
     */
    private static void requireNotNull(final String value, final String name) {
        if (value == null) {
            throw new NullPointerException(name + " is null");
        }
    }

    private static void requireNotEmpty(final String value, final String name) {
        if (value == null || value.isEmpty()) {
            // An empty string is also reported as NullPointerException, not
            // IllegalArgumentException. Callers that catch only IllegalArgumentException will not
            // see it.
            throw new NullPointerException(name + " is null or empty");
        }
    }

    /**
     * Zero is accepted. Used for month and installment counts.
     */
    private static void requireNonNegative(final int value, final String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " is negative");
        }
    }

    /**
     * Zero is accepted. Used for codigoMc values.
     */
    private static void requireNonNegative(final long value, final String name) {
        if (value < 0L) {
            throw new IllegalArgumentException(name + " is negative");
        }
    }

    /**
     * Used for every monto argument. The amount must be non-null and zero or greater.
     */
    private static void requireValidAmount(final BigDecimal amount, final String name) {
        if (amount == null) {
            throw new NullPointerException(name + " is null");
        }

        // signum ignores scale, so 0.00 counts as zero and is accepted.
        if (amount.signum() < 0) {
            throw new IllegalArgumentException(name + " is negative");
        }
    }

    /**
     * Every value must be non-null, including values the public methods do not check up front,
     * such as tarjetaNombre in vender or track1, ksn and pinblock in anular. A null there fails
     * here with "WebItem value is null". All items are built before port.transaction, so a null
     * value stops the call before anything is sent. An empty value is accepted. A null name fails
     * inside isEmpty with a NullPointerException that has no message.
     */
    private static WebItem newWebItem(final String name, final String value) {
        if (name.isEmpty()) {
            throw new NullPointerException("WebItem name is null or empty");
        }

        if (value == null) {
            throw new NullPointerException("WebItem value is null");
        }

        final WebItem webItem = new WebItem();

        webItem.setName(name);
        webItem.setValue(value);

        return webItem;
    }

    private static String currentDate() {
        // SimpleDateFormat keeps mutable state and is not thread-safe. This instance is static and
        // shared by every channel, so each call locks it while formatting. The output uses the JVM
        // default time zone: eight digits, year then month then day.
        synchronized (dateFormat) {
            return dateFormat.format(new Date());
        }
    }

    private static String currentTime() {
        // Same locking as currentDate. Gives 24-hour hours and minutes with no seconds, e.g. 09:05
        // or 17:40.
        synchronized (timeFormat) {
            return timeFormat.format(new Date());
        }
    }
}
