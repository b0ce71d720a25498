/*
 * Tests WebServiceChannel against StandInServer, published in this JVM on a free port once per
 * test and stopped afterward. In these tests, codigoRespuesta is 1 for an accepted call and 2 for
 * a refused one, and an empty reverse gets 99. The server keeps sale state across calls within a
 * test, so order matters: a sale comes before its cancellation, confirmation or reversal. A
 * refused connection and a reply slower than request.tmo both surface as ReplyTimeoutException.
 */
package cl.rallavio.poslib.wservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.rallavio.poslib.StandIns;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Properties;

import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class WebServiceChannelTest {

    private static final String SERIE = "PP0000000000001";
    private static final String TRACK2 = "6060751234567890=2512101";

    private Endpoint endpoint;
    private String address;

    /**
     * Reserves a free port by binding port 0 and closing it, then publishes there with the given
     * reply delay in ms. requestTmo is passed as a string, such as 500 in the slow-reply test.
     */
    private WebServiceChannel publish(long delayMs, String requestTmo) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            address = "http://localhost:" + socket.getLocalPort() + "/posvirtual/PosvirtualWebService";
        }
        endpoint = StandInServer.publish(address, new BigDecimal("100000"), delayMs);
        return channel(address, requestTmo);
    }

    /**
     * The endpoint is given whole, so a channel can point at a closed port with no server behind
     * it.
     */
    private static WebServiceChannel channel(String address, String requestTmo) {
        Properties props = new Properties();
        props.setProperty("cl.rallavio.poslib.wservice.endpoint", address);
        props.setProperty("cl.rallavio.poslib.wservice.request.tmo", requestTmo);
        return new WebServiceChannel(props);
    }

    @AfterEach
    void stop() {
        if (endpoint != null) {
            endpoint.stop();
        }
    }

    /**
     * Fixed card data: serial, track2, BIN 606075 and SODEXHO. Only the amount, instalment count
     * and document vary between calls.
     */
    private static VenderResult sell(WebServiceChannel channel, String monto, int cuotas, String boleta) throws Exception {
        return channel.vender(SERIE, "", TRACK2, 606075, "JUAN PEREZ", "SODEXHO", "B", "", "", "0", "JPOSV", 0,
                new BigDecimal(monto), cuotas, "1", "11111111-1", boleta);
    }

    @Test
    void saleIsApprovedCancelledAndTheCancellationReversed() throws Exception {
        WebServiceChannel channel = publish(0, "20000");
        VenderResult sale = sell(channel, "1500", 0, "501");
        assertEquals(1, sale.getCodigoRespuesta());
        // With 0 instalments, the sale needs no confirmation. With 3, it does
        // (saleInInstalmentsWaitsForConfirmation).
        assertFalse(sale.getConfirmacion());
        // respuestaCaja embeds the operation code, such as CODIGO_MC=1 for the first sale on a new
        // server.
        assertTrue(sale.getRespuestaCaja().contains("CODIGO_MC=" + sale.getCodigoMc()), sale.getRespuestaCaja());

        AnularResult cancel = channel.anular(SERIE, "", TRACK2, "SODEXHO", "B", "", "", "0", "JPOSV", "2", "11111111-1",
                "501", sale.getCodigoMc());
        assertEquals(1, cancel.getCodigoRespuesta());
        // The cancellation gets a code of its own, distinct from the sale's.
        assertTrue(cancel.getCodigoMc() != sale.getCodigoMc());
        // A cancelled sale can't be cancelled again, nor by another issuer.
        assertEquals(2, channel.anular(SERIE, "", TRACK2, "SODEXHO", "B", "", "", "0", "JPOSV", "3", "11111111-1",
                "501", sale.getCodigoMc()).getCodigoRespuesta());

        // Reversing the cancellation names the sale's code, as REVERSA_CAJA does in
        // PosLibTesterTest, and is accepted. The RUT cancellation after it is refused.
        assertEquals(1, channel.reversarAnulacion(SERIE, null, "", TRACK2, "SODEXHO", "B", "", "", "0", "JPOSV", "4",
                "11111111-1", sale.getCodigoMc()).getCodigoRespuesta());
        assertEquals(2, channel.anularRut(SERIE, "12345678K", "AMIPASS", "D", "", "", "0", "JPOSV", "5",
                "11111111-1", "501", sale.getCodigoMc()).getCodigoRespuesta());
    }

    @Test
    void saleInInstalmentsWaitsForConfirmation() throws Exception {
        WebServiceChannel channel = publish(0, "20000");
        VenderResult sale = sell(channel, "3000", 3, "502");
        assertEquals(1, sale.getCodigoRespuesta());
        assertTrue(sale.getConfirmacion());
        // 3000 in 3 instalments gives 3000 / 3 = 1000, hence this message. The sale then waits for
        // confirmarVenta.
        assertEquals("3 CUOTAS DE $1000", sale.getMensajeRespuesta());

        VenderResult confirmed = channel.confirmarVenta(SERIE, sale.getCodigoMc(), "SODEXHO", "JPOSV", "1", "11111111-1");
        assertEquals(1, confirmed.getCodigoRespuesta());
        assertEquals(sale.getCodigoMc(), confirmed.getCodigoMc());
        // A second confirmation of the same sale is refused with 2.
        assertEquals(2, channel.confirmarVenta(SERIE, sale.getCodigoMc(), "SODEXHO", "JPOSV", "1", "11111111-1")
                .getCodigoRespuesta());
    }

    @Test
    void rutSaleAndReversals() throws Exception {
        WebServiceChannel channel = publish(0, "20000");
        VenderResult sale = channel.venderRut(SERIE, "12345678K", "AMIPASS", "D", "", "0411049EDCBA9876", "0", "JPOSV",
                0, new BigDecimal("2000"), 0, "4", "11111111-1", "504");
        assertEquals(1, sale.getCodigoRespuesta());
        // Called with exactly the sale's arguments, so the reversal matches that RUT sale.
        ReversarVentaResult reversed = channel.reversarVentaRut(SERIE, "12345678K", "AMIPASS", "D", "",
                "0411049EDCBA9876", "0", "JPOSV", 0, new BigDecimal("2000"), 0, "4", "11111111-1", "504");
        assertEquals(1, reversed.getCodigoRespuesta());
        // Nothing is left to reverse, and a reversed sale can't be cancelled.
        assertEquals(2, channel.reversarVenta(SERIE, "", TRACK2, "AMIPASS", "D", "", "", "0", "JPOSV", 0,
                new BigDecimal("2000"), 0, "4", "11111111-1", "504").getCodigoRespuesta());
        assertEquals(2, channel.reversarAnulacionRut(SERIE, "12345678K", "AMIPASS", "D", "", "", "0", "JPOSV", "5",
                "11111111-1", sale.getCodigoMc()).getCodigoRespuesta());
        // An encrypted PIN block goes with the serial number of its key.
        assertEquals(1, channel.venderRut(SERIE, "12345678K", "AMIPASS", "D", "PP000000000000100001",
                "0411049EDCBA9876", "1", "JPOSV", 0, new BigDecimal("2000"), 0, "6", "11111111-1", "506")
                .getCodigoRespuesta());
    }

    @Test
    void declinedAndMalformedRequests() throws Exception {
        WebServiceChannel channel = publish(0, "20000");
        // A 150000 sale is refused while 1500 and 3000 are accepted. The refused sale carries
        // codigoMc 0.
        VenderResult declined = sell(channel, "150000", 0, "503");
        assertEquals(2, declined.getCodigoRespuesta());
        assertEquals(0, declined.getCodigoMc());

        // execReverse with an empty item list gets 99.
        assertEquals(99, channel.execReverse(new java.util.ArrayList<>()).getCodigoRespuesta());
    }

    @Test
    void refusedConnectionIsAReplyTimeout() throws Exception {
        String closed;
        // Closing the socket leaves an address nothing listens on, so the connection is refused
        // and surfaces as ReplyTimeoutException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://localhost:" + socket.getLocalPort() + "/posvirtual/PosvirtualWebService";
        }
        WebServiceChannel channel = channel(closed, "20000");
        assertThrows(ReplyTimeoutException.class, () -> sell(channel, "1500", 0, "501"));
    }

    @Test
    void replySlowerThanTheRequestTimeoutIsAReplyTimeout() throws Exception {
        WebServiceChannel channel = publish(3000, "500");
        long start = System.currentTimeMillis();
        assertThrows(ReplyTimeoutException.class, () -> sell(channel, "1500", 0, "501"));
        // The server waits 3000 ms but the channel only 500 ms. Finishing under 2500 ms shows the
        // call gives up near its own timeout, not when the reply arrives.
        assertTrue(System.currentTimeMillis() - start < 2500);
    }

    @Test
    void testerSendsToTheEndpointItIsGiven(@TempDir Path dir) throws Exception {
        publish(0, "20000");
        // The tester takes the endpoint as a full -D property and each sale field as its own
        // property. It prints the same CODIGO_RESPUESTA and RESPUESTA_CAJA lines as PosLibTester.
        String out = StandIns.run(dir, "cl.rallavio.poslib.wservice.WebServiceTester", "action=VENDER",
                "cl.rallavio.poslib.wservice.endpoint=" + address, "serial.number=" + SERIE, "track1=",
                "track2=" + TRACK2, "bin.tarjeta=606075", "emisor=SODEXHO", "nombre.tarjeta=JUAN", "modo.ingreso=B",
                "ksn=", "pinblock=", "datos.cifrados=0", "aplicacion=JPOSV", "meses.diferidos=0", "monto=1500",
                "cuotas=0", "id.secuencia=1", "id.operador=11111111-1", "id.documento=501");
        assertTrue(out.contains("CODIGO_RESPUESTA=1"), out);
        assertTrue(out.contains("RESPUESTA_CAJA=VENTA APROBADA CODIGO_MC=1"), out);
    }
}
