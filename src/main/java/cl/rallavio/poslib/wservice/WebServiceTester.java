/*
 * Drives one payment web service operation from the command line. The program reads a serial
 * number and an action name from JVM system properties, builds a WebServiceChannel, then reads
 * that action's inputs from further system properties. It makes at most one channel call and
 * prints the reply as KEY=value lines on standard output. The private constructor gathers the
 * state every action shares, the serial number and the channel, while main owns all dispatch and
 * printing. Any failure along the way, including bad input, ends in a stack trace instead of
 * output lines.
 */
package cl.rallavio.poslib.wservice;

import java.math.BigDecimal;
import java.util.Properties;

/**
 * Cannot be instantiated from outside; main creates the one instance it uses.
 */
public final class WebServiceTester {

    /**
     * Built once in the constructor and used by every branch of main for its single call.
     */
    private final WebServiceChannel channel;

    /**
     * Sent as the first argument of every channel call; the constructor ensures it is neither null
     * nor empty.
     */
    private final String serialNumber;

    /**
     * Reads the serial number first, so a missing serial.number fails before the channel is
     * constructed.
     */
    private WebServiceTester() {
        serialNumber = System.getProperty("serial.number");
        if (serialNumber == null || serialNumber.isEmpty()) {
            // An empty value is treated the same as an absent one; both raise this exception,
            // which main catches and prints.
            throw new NullPointerException("Missing 'serialNumber' property");
        }
        // The channel's settings fall back to the system properties, so
        // -Dcl.rallavio.poslib.wservice.endpoint=... points it at another server.
        final Properties properties = new Properties(System.getProperties());
        channel = new WebServiceChannel(properties);
    }

    /**
     * Selects a branch by the action property, compared case-sensitively with String.equals, so
     * "vender" falls through to the final else. Numeric inputs are read with Integer.getInteger
     * and Long.getLong, which return null for a missing or unparseable value. Unboxing that null
     * into int or long throws NullPointerException, so every numeric property of the chosen action
     * is required. String properties may be absent and are passed on as null.
     */
    public static void main(String[] args) {
        try {
            // Built before the action is checked, so a missing serial number is reported even when
            // the action is also missing.
            final WebServiceTester tester = new WebServiceTester();

            final String action;

            // The assignment inside the condition sets action before the emptiness test; as with
            // the serial number, empty counts as missing.
            if ((action = System.getProperty("action")) == null || action.isEmpty()) {
                throw new NullPointerException("Missing 'action' property");
            }

            if ("VENDER".equals(action)) {
                final String track1 = System.getProperty("track1");
                final String track2 = System.getProperty("track2");
                // Integer.getInteger parses through Integer.decode, so -Dbin.tarjeta=0x10 yields
                // 16, and a leading zero is read as octal, so 010 yields 8.
                final int binTarjeta = Integer.getInteger("bin.tarjeta");
                final String emisor = System.getProperty("emisor");
                final String nombreTarjeta = System.getProperty("nombre.tarjeta");
                final String modoIngreso = System.getProperty("modo.ingreso");
                final String ksn = System.getProperty("ksn");
                final String pinblock = System.getProperty("pinblock");
                final String datosCifrados = System.getProperty("datos.cifrados");
                final String aplicacion = System.getProperty("aplicacion");
                final int mesesDiferidos = Integer.getInteger("meses.diferidos");
                // The amount can only be a whole number: -Dmonto=1500 becomes BigDecimal 1500 with
                // scale 0, while 15.50 fails to parse and ends in NullPointerException on
                // unboxing.
                final BigDecimal monto = new BigDecimal(Integer.getInteger("monto"));
                final int cuotas = Integer.getInteger("cuotas");
                final String idSecuencia = System.getProperty("id.secuencia");
                final String idOperador = System.getProperty("id.operador");
                final String idDocumento = System.getProperty("id.documento");
                // The argument order differs from the read order: nombreTarjeta is passed before
                // emisor.
                final VenderResult result = tester.channel.vender(tester.serialNumber, track1, track2, binTarjeta, nombreTarjeta, emisor, modoIngreso, ksn, pinblock, datosCifrados, aplicacion, mesesDiferidos,
                        monto, cuotas, idSecuencia, idOperador, idDocumento);
                // The code and message print for every result; the remaining fields print only
                // when the code is not 99.
                System.out.println("CODIGO_RESPUESTA=" + result.getCodigoRespuesta());
                System.out.println("MENSAJE_RESPUESTA=" + result.getMensajeRespuesta());
                if (result.getCodigoRespuesta() != 99) {
                    System.out.println("CODIGO_MC=" + result.getCodigoMc());
                    System.out.println("CONFIRMACION=" + result.getConfirmacion());
                    // Authorization and voucher lines print only when getConfirmacion() is false;
                    // when it is true, output stops after CONFIRMACION.
                    if (!result.getConfirmacion()) {
                        System.out.println("CODAUT_EMISOR=" + result.getCodAutEmisor());
                        System.out.println("RESPUESTA_CAJA=" + result.getRespuestaCaja());
                        System.out.println("LINEA_VOUCHER1=" + result.getLineaVoucher1());
                        System.out.println("LINEA_VOUCHER2=" + result.getLineaVoucher2());
                        System.out.println("LINEA_VOUCHER3=" + result.getLineaVoucher3());
                        System.out.println("LINEA_VOUCHER4=" + result.getLineaVoucher4());
                    }
                }
            } else if ("VENDER_RUT".equals(action)) {
                // Takes the same inputs and prints the same output as VENDER, but identifies the
                // card by the rut property instead of track1, track2, bin.tarjeta and
                // nombre.tarjeta.
                final String rut = System.getProperty("rut");
                final String emisor = System.getProperty("emisor");
                final String modoIngreso = System.getProperty("modo.ingreso");
                final String ksn = System.getProperty("ksn");
                final String pinblock = System.getProperty("pinblock");
                final String datosCifrados = System.getProperty("datos.cifrados");
                final String aplicacion = System.getProperty("aplicacion");
                final int mesesDiferidos = Integer.getInteger("meses.diferidos");
                final BigDecimal monto = new BigDecimal(Integer.getInteger("monto"));
                final int cuotas = Integer.getInteger("cuotas");
                final String idSecuencia = System.getProperty("id.secuencia");
                final String idOperador = System.getProperty("id.operador");
                final String idDocumento = System.getProperty("id.documento");
                final VenderResult result = tester.channel.venderRut(tester.serialNumber, rut, emisor, modoIngreso, ksn, pinblock, datosCifrados, aplicacion, mesesDiferidos,
                        monto, cuotas, idSecuencia, idOperador, idDocumento);
                System.out.println("CODIGO_RESPUESTA=" + result.getCodigoRespuesta());
                System.out.println("MENSAJE_RESPUESTA=" + result.getMensajeRespuesta());
                if (result.getCodigoRespuesta() != 99) {
                    System.out.println("CODIGO_MC=" + result.getCodigoMc());
                    System.out.println("CONFIRMACION=" + result.getConfirmacion());
                    if (!result.getConfirmacion()) {
                        System.out.println("CODAUT_EMISOR=" + result.getCodAutEmisor());
                        System.out.println("RESPUESTA_CAJA=" + result.getRespuestaCaja());
                        System.out.println("LINEA_VOUCHER1=" + result.getLineaVoucher1());
                        System.out.println("LINEA_VOUCHER2=" + result.getLineaVoucher2());
                        System.out.println("LINEA_VOUCHER3=" + result.getLineaVoucher3());
                        System.out.println("LINEA_VOUCHER4=" + result.getLineaVoucher4());
                    }
                }
            } else if ("CONFIRMAR_VENTA".equals(action)) {
                // Needs only codigo.mc plus the identifiers below; codigo.mc must be set, since
                // Long.getLong otherwise returns null and unboxing fails.
                final long codigoMc = Long.getLong("codigo.mc");
                final String emisor = System.getProperty("emisor");
                final String aplicacion = System.getProperty("aplicacion");
                final String idSecuencia = System.getProperty("id.secuencia");
                final String idOperador = System.getProperty("id.operador");
                final VenderResult result = tester.channel.confirmarVenta(tester.serialNumber, codigoMc, emisor, aplicacion, idSecuencia, idOperador);
                System.out.println("CODIGO_RESPUESTA=" + result.getCodigoRespuesta());
                System.out.println("MENSAJE_RESPUESTA=" + result.getMensajeRespuesta());
                // Unlike VENDER, this branch prints no CONFIRMACION or voucher lines, and
                // CODAUT_EMISOR comes before CODIGO_MC.
                if (result.getCodigoRespuesta() != 99) {
                    System.out.println("CODAUT_EMISOR=" + result.getCodAutEmisor());
                    System.out.println("CODIGO_MC=" + result.getCodigoMc());
                    System.out.println("RESPUESTA_CAJA=" + result.getRespuestaCaja());
                }
            } else if ("ANULAR".equals(action)) {
                // Takes the card data of VENDER without amount, installments or deferral, and
                // names the earlier operation by codigo.mc.
                final String track1 = System.getProperty("track1");
                final String track2 = System.getProperty("track2");
                final String emisor = System.getProperty("emisor");
                final String modoIngreso = System.getProperty("modo.ingreso");
                final String ksn = System.getProperty("ksn");
                final String pinblock = System.getProperty("pinblock");
                final String datosCifrados = System.getProperty("datos.cifrados");
                final String aplicacion = System.getProperty("aplicacion");
                final String idSecuencia = System.getProperty("id.secuencia");
                final String idOperador = System.getProperty("id.operador");
                final String idDocumento = System.getProperty("id.documento");
                // Read after all the string properties but still required: an absent codigo.mc
                // throws before the channel is called.
                final long codigoMc = Long.getLong("codigo.mc");
                final AnularResult result = tester.channel.anular(tester.serialNumber, track1, track2, emisor, modoIngreso, ksn, pinblock, datosCifrados, aplicacion, idSecuencia, idOperador,
                        idDocumento, codigoMc);
                System.out.println("CODIGO_RESPUESTA=" + result.getCodigoRespuesta());
                System.out.println("MENSAJE_RESPUESTA=" + result.getMensajeRespuesta());
                // Printed by the same rules as VENDER: nothing beyond the first two lines for code
                // 99, and voucher lines only when not confirmed.
                if (result.getCodigoRespuesta() != 99) {
                    System.out.println("CODIGO_MC=" + result.getCodigoMc());
                    System.out.println("CONFIRMACION=" + result.getConfirmacion());
                    if (!result.getConfirmacion()) {
                        System.out.println("CODAUT_EMISOR=" + result.getCodAutEmisor());
                        System.out.println("RESPUESTA_CAJA=" + result.getRespuestaCaja());
                        System.out.println("LINEA_VOUCHER1=" + result.getLineaVoucher1());
                        System.out.println("LINEA_VOUCHER2=" + result.getLineaVoucher2());
                        System.out.println("LINEA_VOUCHER3=" + result.getLineaVoucher3());
                        System.out.println("LINEA_VOUCHER4=" + result.getLineaVoucher4());
                    }
                }
            } else if ("REVERSAR_VENTA".equals(action)) {
                // Reads the same inputs as VENDER except bin.tarjeta and nombre.tarjeta.
                final String track1 = System.getProperty("track1");
                final String track2 = System.getProperty("track2");
                final String emisor = System.getProperty("emisor");
                final String modoIngreso = System.getProperty("modo.ingreso");
                final String ksn = System.getProperty("ksn");
                final String pinblock = System.getProperty("pinblock");
                final String datosCifrados = System.getProperty("datos.cifrados");
                final String aplicacion = System.getProperty("aplicacion");
                final int mesesDiferidos = Integer.getInteger("meses.diferidos");
                final BigDecimal monto = new BigDecimal(Integer.getInteger("monto"));
                final int cuotas = Integer.getInteger("cuotas");
                final String idSecuencia = System.getProperty("id.secuencia");
                final String idOperador = System.getProperty("id.operador");
                final String idDocumento = System.getProperty("id.documento");
                final ReversarVentaResult result = tester.channel.reversarVenta(tester.serialNumber, track1, track2, emisor, modoIngreso, ksn, pinblock, datosCifrados, aplicacion, mesesDiferidos, monto,
                        cuotas, idSecuencia, idOperador, idDocumento);
                // Reversals print only the code and message, whatever the code is.
                System.out.println("CODIGO_RESPUESTA=" + result.getCodigoRespuesta());
                System.out.println("MENSAJE_RESPUESTA=" + result.getMensajeRespuesta());
            } else if ("REVERSAR_VENTA_RUT".equals(action)) {
                // Rut-based counterpart of REVERSAR_VENTA, with the same two-line output.
                final String rut = System.getProperty("rut");
                final String emisor = System.getProperty("emisor");
                final String modoIngreso = System.getProperty("modo.ingreso");
                final String ksn = System.getProperty("ksn");
                final String pinblock = System.getProperty("pinblock");
                final String datosCifrados = System.getProperty("datos.cifrados");
                final String aplicacion = System.getProperty("aplicacion");
                final int mesesDiferidos = Integer.getInteger("meses.diferidos");
                final BigDecimal monto = new BigDecimal(Integer.getInteger("monto"));
                final int cuotas = Integer.getInteger("cuotas");
                final String idSecuencia = System.getProperty("id.secuencia");
                final String idOperador = System.getProperty("id.operador");
                final String idDocumento = System.getProperty("id.documento");
                final ReversarVentaResult result = tester.channel.reversarVentaRut(tester.serialNumber, rut, emisor, modoIngreso, ksn, pinblock, datosCifrados, aplicacion, mesesDiferidos, monto, cuotas,
                        idSecuencia, idOperador, idDocumento);
                System.out.println("CODIGO_RESPUESTA=" + result.getCodigoRespuesta());
                System.out.println("MENSAJE_RESPUESTA=" + result.getMensajeRespuesta());
            } else if ("REVERSAR_ANULACION_RUT".equals(action)) {
                // Rut-based branch that identifies the earlier operation by codigo.mc and passes
                // no amount or track data.
                final String rut = System.getProperty("rut");
                final String emisor = System.getProperty("emisor");
                final String modoIngreso = System.getProperty("modo.ingreso");
                final String ksn = System.getProperty("ksn");
                final String pinblock = System.getProperty("pinblock");
                final String datosCifrados = System.getProperty("datos.cifrados");
                final String aplicacion = System.getProperty("aplicacion");
                final String idSecuencia = System.getProperty("id.secuencia");
                final String idOperador = System.getProperty("id.operador");
                final long codigoMc = Long.getLong("codigo.mc");
                final ReversarAnulacionResult result = tester.channel.reversarAnulacionRut(tester.serialNumber, rut, emisor, modoIngreso, ksn, pinblock, datosCifrados, aplicacion, idSecuencia,
                        idOperador, codigoMc);
                System.out.println("CODIGO_RESPUESTA=" + result.getCodigoRespuesta());
                System.out.println("MENSAJE_RESPUESTA=" + result.getMensajeRespuesta());
            } else if ("REVERSAR_ANULACION".equals(action)) {
                // Unlike REVERSAR_ANULACION_RUT, this branch reads and passes both rut and the
                // track data.
                final String rut = System.getProperty("rut");
                final String track1 = System.getProperty("track1");
                final String track2 = System.getProperty("track2");
                final String emisor = System.getProperty("emisor");
                final String modoIngreso = System.getProperty("modo.ingreso");
                final String ksn = System.getProperty("ksn");
                final String pinblock = System.getProperty("pinblock");
                final String datosCifrados = System.getProperty("datos.cifrados");
                final String aplicacion = System.getProperty("aplicacion");
                final String idSecuencia = System.getProperty("id.secuencia");
                final String idOperador = System.getProperty("id.operador");
                final long codigoMc = Long.getLong("codigo.mc");
                final ReversarAnulacionResult result = tester.channel.reversarAnulacion(tester.serialNumber, rut, track1, track2, emisor, modoIngreso, ksn, pinblock, datosCifrados, aplicacion,
                        idSecuencia, idOperador, codigoMc);
                System.out.println("CODIGO_RESPUESTA=" + result.getCodigoRespuesta());
                System.out.println("MENSAJE_RESPUESTA=" + result.getMensajeRespuesta());
            } else {
                // Unknown actions end here, including names that differ only in case; the brackets
                // around the value make stray spaces visible in the message.
                throw new IllegalArgumentException("Invalid action: [" + action + "]");
            }
        } catch (Throwable t) {
            // Catching Throwable covers missing properties, unknown actions and channel failures
            // alike. main then returns normally, so a failure shows only as this stack trace on
            // standard error, with no further KEY=value lines.
            t.printStackTrace();
        }
    }
}
