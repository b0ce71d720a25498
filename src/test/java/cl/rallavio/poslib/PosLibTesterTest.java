/*
 * Drives cl.rallavio.poslib.PosLibTester end to end. Each test opens a StandIns.Pinpad over a
 * socat pty pair and, if asked, publishes StandInServer on a free port. It then writes
 * poslib.properties into the temporary directory and runs the tester as a child process once per
 * action. Checks read only the child's printed output, the pinpad's captured output and the files
 * left in that directory. Across runs, state is shared only through that directory and the
 * published endpoint. start must come before run, because run relies on the properties file and
 * port that start sets up.
 */
package cl.rallavio.poslib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each PosLibTester action run as the README runs it, against the stand-in pinpad and server. */
class PosLibTesterTest {

    /**
     * Pinpad properties that set the card the pinpad reports. BinSetDBTest shows BIN 606075 with
     * length 16 maps to SODEXHO, and PinpadTest shows the second track2 gives RIPLEY.
     */
    private static final String SODEXHO = "track2=6060751234567890=2512101";
    private static final String RIPLEY = "track2=6281561234567890=2512101";
    /**
     * Put first in every run's properties, so each action gets the same id.operador and
     * meses.diferidos=0.
     */
    private static final String[] SALE_IDS = {"id.operador=11111111-1", "meses.diferidos=0"};

    /**
     * A fresh directory for each test. It is the child's working directory and the place the tests
     * list by file prefix to find pending reverses.
     */
    @TempDir
    Path dir;

    /**
     * Set in start and reused by publish, so a server published later in a test listens where
     * poslib.properties already points.
     */
    private int port;
    private Endpoint endpoint;

    /**
     * Stops the endpoint a test published, if any, so its port is released before the next test
     * starts.
     */
    @AfterEach
    void stop() {
        if (endpoint != null) {
            endpoint.stop();
        }
    }

    /**
     * Reserves a free port by binding a ServerSocket to port 0 and closing it. The server is
     * published only when asked, so a test can start with no server and publish later on the same
     * port.
     */
    private StandIns.Pinpad start(boolean server, String... pinpadProps) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        if (server) {
            publish();
        }
        StandIns.Pinpad pinpad = new StandIns.Pinpad(dir, "pinpad", pinpadProps);
        // Points the tester at the pinpad's host-side pty and at localhost on the reserved port.
        // The file is rewritten on each start, so every loop iteration of the pending-reverse test
        // gets its own settings.
        Files.writeString(dir.resolve("poslib.properties"),
                "cl.rallavio.poslib.pinpad.working.key=0123456789ABCDEF\n"
                + "cl.rallavio.poslib.pinpad.port.name=" + pinpad.port + "\n"
                + "cl.rallavio.poslib.wservice.server.name=http://localhost\n"
                + "cl.rallavio.poslib.wservice.server.port=" + port + "\n"
                + "cl.rallavio.poslib.time.message.response=1\n");
        return pinpad;
    }

    /**
     * Publishes with a reply delay of 0 ms. The third argument is the delay, as
     * WebServiceChannelTest's publish passes its delayMs there.
     */
    private void publish() {
        endpoint = StandInServer.publish("http://localhost:" + port + "/posvirtual/PosvirtualWebService",
                new BigDecimal("100000"), 0);
    }

    /**
     * Builds the -D list in this order: SALE_IDS, then action, then the test's own properties. For
     * example, run("ANULAR", "codigo.mc=1") passes id.operador=11111111-1, meses.diferidos=0,
     * action=ANULAR and codigo.mc=1.
     */
    private String run(String action, String... props) throws Exception {
        List<String> all = new ArrayList<>(List.of(SALE_IDS));
        all.add("action=" + action);
        all.addAll(List.of(props));
        String out = StandIns.run(dir, "cl.rallavio.poslib.PosLibTester", all.toArray(new String[0]));
        // Every action the tests run must print COM Cerrada., including those expected to fail, or
        // the test stops here.
        assertTrue(out.contains("COM Cerrada."), out);
        return out;
    }

    /**
     * Each expected line must be followed by a newline, so CODIGO_RESPUESTA=1 does not match
     * inside CODIGO_RESPUESTA=10.
     */
    private static void assertPrints(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line + "\n"), "missing " + line + " in:\n" + out);
        }
    }

    @Test
    void cardSaleCancellationAndCashierReverse() throws Exception {
        try (StandIns.Pinpad pinpad = start(true, SODEXHO, "keys=#")) {
            assertPrints(run("VENDER", "monto=1500", "id.secuencia=1", "id.documento=501", "cuotas=0"),
                    "CODIGO_RESPUESTA=1", "RESPUESTA_CAJA=VENTA APROBADA CODIGO_MC=1");
            // SODEXHO requests a PIN (BinSetDBTest), so the pinpad's own output must show that a
            // PIN was entered.
            assertTrue(pinpad.output.toString().contains("PIN entered"), pinpad.output.toString());

            assertPrints(run("ANULAR", "codigo.mc=1", "id.secuencia=2", "id.documento=501"),
                    "CODIGO_RESPUESTA=1", "RESPUESTA_CAJA=ANULACION APROBADA CODIGO_MC=2");

            // The stored cancellation is reversed only when its data match.
            assertTrue(run("REVERSA_CAJA", "monto=1500", "codigo.mc=9", "id.secuencia=2", "id.documento=501")
                    .contains("Data does not match"));
            // codigo.mc names the cancelled sale (1), not the cancellation (2), and the reply
            // reports that sale's code.
            assertPrints(run("REVERSA_CAJA", "monto=1500", "codigo.mc=1", "id.secuencia=2", "id.documento=501"),
                    "CODIGO_RESPUESTA=1", "MENSAJE_RESPUESTA=ANULACION DE 1 REVERSADA");
        }
    }

    @Test
    void saleInInstalmentsIsConfirmedOnThePinpadAndIssuerCycle() throws Exception {
        try (StandIns.Pinpad pinpad = start(true, RIPLEY, "keys=#")) {
            assertPrints(run("VENDER", "monto=3000", "id.secuencia=1", "id.documento=501", "cuotas=3"),
                    "CODIGO_RESPUESTA=1", "RESPUESTA_CAJA=VENTA APROBADA CODIGO_MC=1");
            // An amount of 3000 in 3 instalments is shown as 3000 / 3 = 1000 per instalment on the
            // pinpad display.
            assertTrue(pinpad.output.toString().contains("display: 3 CUOTAS DE $1000"), pinpad.output.toString());

            // One CICLO run prints two operations, a sale with CODIGO_MC=2 and a cancellation with
            // CODIGO_MC=3, continuing the server's count after the first sale's 1.
            String cycle = run("CICLO", "emisor=RIPLEY", "monto=1200", "cuotas=0", "codigo.mc=1", "id.secuencia=2",
                    "id.documento=502");
            assertPrints(cycle, "RESPUESTA_CAJA=VENTA APROBADA CODIGO_MC=2", "RESPUESTA_CAJA=ANULACION APROBADA CODIGO_MC=3");

            String other = run("CICLO", "emisor=SODEXHO", "monto=1200", "cuotas=0", "codigo.mc=1", "id.secuencia=3",
                    "id.documento=503");
            // The RIPLEY card with emisor=SODEXHO must name IssuerMatchCardException exactly
            // twice. split counts occurrences: two in the middle of the text give three pieces,
            // and 3 - 1 = 2.
            assertEquals(2, other.split("IssuerMatchCardException").length - 1, other);
        }
    }

    @Test
    void rutSaleAndCancellation() throws Exception {
        try (StandIns.Pinpad pinpad = start(true, "keys=#")) {
            assertPrints(run("VENDER_RUT", "monto=2000", "rut=12.345.678-k", "emisor=AMIPASS", "id.secuencia=1",
                    "id.documento=501", "cuotas=0"), "CODIGO_RESPUESTA=1", "RESPUESTA_CAJA=VENTA APROBADA CODIGO_MC=1");
            // The RUT given as 12.345.678-k reaches the display as 12345678-K, with the dots
            // dropped and the check digit upper-cased; ANULAR_RUT then accepts it as 12345678K.
            assertTrue(pinpad.output.toString().contains("display: Confirme Rut: | 12345678-K"), pinpad.output.toString());

            assertPrints(run("ANULAR_RUT", "rut=12345678K", "emisor=AMIPASS", "codigo.mc=1", "id.secuencia=2",
                    "id.documento=501"), "CODIGO_RESPUESTA=1", "RESPUESTA_CAJA=ANULACION APROBADA CODIGO_MC=2");
        }
    }

    @Test
    void unansweredSaleLeavesAReverseThatTheNextActionSends() throws Exception {
        // No server is published yet, so the sale gets no reply. The reverse it leaves is named
        // after the pinpad's default serial PP0000000000001, as PinpadTest shows.
        try (StandIns.Pinpad pinpad = start(false, SODEXHO, "keys=#")) {
            assertTrue(run("VENDER", "monto=1500", "id.secuencia=1", "id.documento=501", "cuotas=0")
                    .contains("ReplyTimeoutException"));
            File[] pending = dir.toFile().listFiles((d, name) -> name.startsWith("PP0000000000001."));
            assertEquals(1, pending.length);

            publish();
            assertPrints(run("VENDER", "monto=1500", "id.secuencia=2", "id.documento=502", "cuotas=0"),
                    "CODIGO_RESPUESTA=1");
            // pending[0] is the File listed before the second run, so this checks that the second
            // sale removed that very file.
            assertTrue(!pending[0].exists());
        }
    }

    @Test
    void pinpadLostAfterTheCardIsReadLeavesAPendingReverse() throws Exception {
        String[][] actions = {
            {"ANULAR", "codigo.mc=1", "id.secuencia=1", "id.documento=501"},
            // SODEXHO takes no instalments, so the cycle's sale fails before PROCESANDO... and its
            // cancellation reaches it.
            {"CICLO", "emisor=SODEXHO", "monto=1200", "cuotas=1", "codigo.mc=1", "id.secuencia=2", "id.documento=502"},
            {"VENDER_RUT", "monto=2000", "rut=12345678K", "emisor=AMIPASS", "cuotas=0", "id.secuencia=3",
                "id.documento=503"}};
        for (String[] action : actions) {
            // The pinpad stops answering at PROCESANDO..., after the card and PIN were read, so the
            // outcome is uncertain: a pending reverse is stored, not an approved record.
            try (StandIns.Pinpad pinpad = start(false, SODEXHO, "keys=#", "unplug=PROCESANDO...")) {
                // copyOfRange drops the action name and passes only that action's own properties.
                String out = run(action[0], Arrays.copyOfRange(action, 1, action.length));
                File[] pending = dir.toFile().listFiles((d, name) -> name.startsWith("PP0000000000001."));
                assertEquals(1, pending.length, out);
                // No file prefixed POS. is written, so the pending file is the only record the
                // lost pinpad leaves.
                assertEquals(0, dir.toFile().listFiles((d, name) -> name.startsWith("POS.")).length, out);
                // Deleting the file lets each iteration start with none, so the count of exactly 1
                // holds for every action in the loop.
                assertTrue(pending[0].delete());
            }
        }
    }
}
