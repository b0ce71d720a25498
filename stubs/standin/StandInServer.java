/*
 * Stand-in payment server: the real SOAP payment service can't be had here, so this program
 * publishes the project's own port type RallavioPosvirtual with javax.xml.ws.Endpoint and answers
 * transaction from the items it receives. It keeps in memory the sales it recorded, each under a
 * CODIGO_MC that it numbers, and applies the rules of sale, confirmation, cancellation and
 * reversal to them.
 *
 *   java -cp 'target/classes:target/lib/*' standin.StandInServer [address [limit [delayMs]]]
 *
 * address defaults to http://localhost:18080/posvirtual/PosvirtualWebService; a sale whose MONTO
 * is over limit (default 100000) is declined; every reply waits delayMs (default 0) first.
 */
package standin;

import cl.rallavio.poslib.wservice.ws.RallavioPosvirtual;
import cl.rallavio.poslib.wservice.ws.TransactionResult;
import cl.rallavio.poslib.wservice.ws.WebItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Endpoint;

/**
 * Serves payment requests over SOAP by publishing itself with Endpoint and keeping every recorded
 * sale in memory, keyed by a CODIGO_MC taken from a counter that starts at 1. transaction turns
 * the received WebItem list into a name-to-value map, waits the configured delay, then runs answer
 * while holding this object's lock, because the sales map and counter are shared by all calls; an
 * unparsable number becomes reply code 99. answer picks a rule by TIPO_TX: VENTA with CUOTAS above
 * 0 leaves the sale waiting for a CONFIRMACION from the same SERIE_TERM, and with CUOTAS 0
 * approves it at once. ANULA cancels an approved sale under a new CODIGO_MC; REVERSA_VENTA finds a
 * sale by MONTO, SERIE_TERM, SECUENCIA_COMERCIO and BOLETA; REVERSA_ANULA and REVERSA_CONFIRMACION
 * move a sale back one state. A required item that is absent or empty gives code 99, a refusal
 * gives 2 and a success gives 1.
 */
@WebService(serviceName = "RallavioPosvirtualWebService", portName = "RallavioPosvirtualWebPort",
        targetNamespace = "http://www.rallavio.cl/multicajaposvirtual/",
        endpointInterface = "cl.rallavio.poslib.wservice.ws.RallavioPosvirtual")
public class StandInServer implements RallavioPosvirtual {

    private enum State { WAITING_CONFIRMATION, APPROVED, CANCELLED, REVERSED }

    private static final class Sale {
        final long codigoMc;
        final Map<String, String> items;
        final BigDecimal monto;
        final int cuotas;
        State state;

        Sale(long codigoMc, Map<String, String> items, BigDecimal monto, int cuotas) {
            this.codigoMc = codigoMc;
            this.items = items;
            this.monto = monto;
            this.cuotas = cuotas;
        }
    }

    private final BigDecimal limit;
    private final long delayMs;
    private final Map<Long, Sale> sales = new HashMap<>();
    private long lastCodigoMc;

    public StandInServer(BigDecimal limit, long delayMs) {
        this.limit = limit;
        this.delayMs = delayMs;
    }

    public static void main(String[] args) {
        String address = args.length > 0 ? args[0] : "http://localhost:18080/posvirtual/PosvirtualWebService";
        BigDecimal limit = new BigDecimal(args.length > 1 ? args[1] : "100000");
        long delayMs = args.length > 2 ? Long.parseLong(args[2]) : 0;
        publish(address, limit, delayMs);
        System.out.println("payment server ready on " + address + ", limit " + limit + ", delay " + delayMs + " ms");
    }

    public static Endpoint publish(String address, BigDecimal limit, long delayMs) {
        return Endpoint.publish(address, new StandInServer(limit, delayMs));
    }

    @Override
    public XMLGregorianCalendar echoTest() {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public TransactionResult transaction(List<WebItem> item) {
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Map<String, String> items = new HashMap<>();
        for (WebItem webItem : item) {
            items.put(webItem.getName(), webItem.getValue());
        }
        Map<String, String> reply;
        try {
            synchronized (this) {
                reply = answer(items);
            }
        } catch (NumberFormatException e) {
            reply = reply(99, "VALOR NO NUMERICO: " + e.getMessage());
        }
        System.out.println(items.get("TIPO_TX") + " " + items + " -> " + reply);
        TransactionResult result = new TransactionResult();
        for (Map.Entry<String, String> entry : reply.entrySet()) {
            WebItem webItem = new WebItem();
            webItem.setName(entry.getKey());
            webItem.setValue(entry.getValue());
            result.getItem().add(webItem);
        }
        return result;
    }

    private Map<String, String> answer(Map<String, String> items) {
        String tipo = items.get("TIPO_TX");
        String missing;
        if ("VENTA".equals(tipo)) {
            String holder = "VENTA_RUT".equals(items.get("TIPO_TRX")) ? "RUT_BENEFICIARIO" : "TRACK2";
            if ((missing = missing(items, "SERIE_TERM", "SECUENCIA_COMERCIO", "EMISOR_MANDANTE", "MONTO", "CUOTAS",
                    "RUT_VENDEDOR", "BOLETA", holder)) != null) {
                return reply(99, "FALTA " + missing);
            }
            // An encrypted PIN block can't be read without the serial number of its key.
            if ("1".equals(items.get("DATOS_CIFRADOS")) && missing(items, "PINBLOCK") == null
                    && missing(items, "KSN") != null) {
                return reply(99, "FALTA KSN");
            }
            return sell(items);
        } else if ("CONFIRMACION".equals(tipo)) {
            if ((missing = missing(items, "SERIE_TERM", "CODIGO_MC_RELACION")) != null) {
                return reply(99, "FALTA " + missing);
            }
            Sale sale = sales.get(Long.parseLong(items.get("CODIGO_MC_RELACION")));
            if (sale == null || sale.state != State.WAITING_CONFIRMATION
                    || !sale.items.get("SERIE_TERM").equals(items.get("SERIE_TERM"))) {
                return reply(2, "NO HAY VENTA POR CONFIRMAR");
            }
            sale.state = State.APPROVED;
            Map<String, String> reply = approved(sale, sale.codigoMc, "VENTA");
            reply.put("CODIGO_AUTORIZACION_MANDANTE", reply.remove("CODAUT_EMISOR"));
            return reply;
        } else if ("ANULA".equals(tipo)) {
            if ((missing = missing(items, "SERIE_TERM", "EMISOR_MANDANTE", "COD_MC_ORI")) != null) {
                return reply(99, "FALTA " + missing);
            }
            Sale sale = sales.get(Long.parseLong(items.get("COD_MC_ORI")));
            if (sale == null || sale.state != State.APPROVED
                    || !sale.items.get("EMISOR_MANDANTE").equals(items.get("EMISOR_MANDANTE"))) {
                return reply(2, "NO HAY VENTA APROBADA QUE ANULAR");
            }
            sale.state = State.CANCELLED;
            return approved(sale, ++lastCodigoMc, "ANULACION");
        } else if ("REVERSA_VENTA".equals(tipo)) {
            if ((missing = missing(items, "SERIE_TERM", "SECUENCIA_COMERCIO", "BOLETA", "MONTO")) != null) {
                return reply(99, "FALTA " + missing);
            }
            BigDecimal monto = new BigDecimal(items.get("MONTO"));
            for (Sale sale : sales.values()) {
                if (sale.state != State.REVERSED && sale.monto.compareTo(monto) == 0
                        && sale.items.get("SERIE_TERM").equals(items.get("SERIE_TERM"))
                        && sale.items.get("SECUENCIA_COMERCIO").equals(items.get("SECUENCIA_COMERCIO"))
                        && sale.items.get("BOLETA").equals(items.get("BOLETA"))) {
                    sale.state = State.REVERSED;
                    return reply(1, "VENTA " + sale.codigoMc + " REVERSADA");
                }
            }
            return reply(2, "VENTA NO ENCONTRADA");
        } else if ("REVERSA_ANULA".equals(tipo)) {
            return undo(items, "COD_MC_ORI", State.CANCELLED, State.APPROVED, "ANULACION");
        } else if ("REVERSA_CONFIRMACION".equals(tipo)) {
            return undo(items, "CODIGO_MC_RELACION", State.APPROVED, State.WAITING_CONFIRMATION, "CONFIRMACION");
        }
        return reply(99, "TIPO_TX DESCONOCIDO: " + tipo);
    }

    private Map<String, String> sell(Map<String, String> items) {
        BigDecimal monto = new BigDecimal(items.get("MONTO"));
        int cuotas = Integer.parseInt(items.get("CUOTAS"));
        if (monto.signum() <= 0 || cuotas < 0) {
            return reply(99, "MONTO O CUOTAS NO VALIDOS");
        }
        if (monto.compareTo(limit) > 0) {
            return reply(2, "MONTO SOBRE EL LIMITE " + limit.toPlainString());
        }
        Sale sale = new Sale(++lastCodigoMc, items, monto, cuotas);
        sales.put(sale.codigoMc, sale);
        if (cuotas > 0) {
            sale.state = State.WAITING_CONFIRMATION;
            BigDecimal cuota = monto.divide(BigDecimal.valueOf(cuotas), 0, RoundingMode.CEILING);
            String mensaje = cuotas + " CUOTAS DE $" + cuota.toPlainString();
            Map<String, String> reply = reply(1, mensaje.length() > 32 ? mensaje.substring(0, 32) : mensaje);
            reply.put("CODIGO_MC", String.valueOf(sale.codigoMc));
            reply.put("CONFIRMACION", "SI");
            return reply;
        }
        sale.state = State.APPROVED;
        return approved(sale, sale.codigoMc, "VENTA");
    }

    private Map<String, String> undo(Map<String, String> items, String key, State from, State to, String what) {
        if (missing(items, key) != null) {
            return reply(99, "FALTA " + key);
        }
        Sale sale = sales.get(Long.parseLong(items.get(key)));
        if (sale == null || sale.state != from || (from == State.APPROVED && sale.cuotas == 0)) {
            return reply(2, what + " NO ENCONTRADA");
        }
        sale.state = to;
        return reply(1, what + " DE " + sale.codigoMc + " REVERSADA");
    }

    private static Map<String, String> approved(Sale sale, long codigoMc, String what) {
        Map<String, String> reply = reply(1, what + " APROBADA");
        String codAut = String.format("%06d", codigoMc * 7919 % 1000000);
        reply.put("CODIGO_MC", String.valueOf(codigoMc));
        reply.put("CONFIRMACION", "NO");
        reply.put("CODAUT_EMISOR", codAut);
        reply.put("RESPUESTA_CAJA", what + " APROBADA CODIGO_MC=" + codigoMc);
        reply.put("LINEA_VOUCHER1", what + " " + sale.items.get("EMISOR_MANDANTE"));
        reply.put("LINEA_VOUCHER2", "MONTO $" + sale.monto.toPlainString() + " CUOTAS " + sale.cuotas);
        reply.put("LINEA_VOUCHER3", "BOLETA " + sale.items.get("BOLETA") + " SEC " + sale.items.get("SECUENCIA_COMERCIO"));
        reply.put("LINEA_VOUCHER4", "CODIGO MC " + codigoMc + " AUT " + codAut);
        return reply;
    }

    private static String missing(Map<String, String> items, String... names) {
        for (String name : names) {
            String value = items.get(name);
            if (value == null || value.isEmpty()) {
                return name;
            }
        }
        return null;
    }

    private static Map<String, String> reply(int codigo, String mensaje) {
        Map<String, String> reply = new HashMap<>();
        reply.put("CODIGO_RESPUESTA", String.valueOf(codigo));
        reply.put("MENSAJE_RESPUESTA", mensaje);
        return reply;
    }
}
