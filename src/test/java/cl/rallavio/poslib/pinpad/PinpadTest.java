/*
 * Tests the pinpad layer against pinpads started through StandIns. Two tests run PinpadTester as a
 * child process in the temp directory, and the others call PinpadChannel directly in this JVM.
 * Pinpad properties choose the serial, track2, holder and PIN the pinpad reports, and which keys
 * it presses. Each PinpadChannel is declared after its pinpad in try-with-resources, so the
 * channel is closed before the pinpad process stops.
 */
package cl.rallavio.poslib.pinpad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.rallavio.poslib.StandIns;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PinpadTest {

    private static final String SODEXHO = "track2=6060751234567890=2512101";

    @TempDir
    Path dir;

    /**
     * PinpadTester reads this file from its working directory. The tests point the file at one
     * pinpad and pass another on the command line.
     */
    private void writeSettings(String port) throws IOException {
        Files.writeString(dir.resolve("poslib.properties"),
                "cl.rallavio.poslib.pinpad.working.key=0123456789ABCDEF\n"
                + "cl.rallavio.poslib.pinpad.port.name=" + port + "\n");
    }

    /**
     * Builds the same two settings in memory, so PinpadChannel runs without any file.
     */
    private PinpadChannel channel(String port) throws IOException {
        Properties props = new Properties();
        props.setProperty("cl.rallavio.poslib.pinpad.working.key", "0123456789ABCDEF");
        props.setProperty("cl.rallavio.poslib.pinpad.port.name", port);
        return new PinpadChannel(props);
    }

    @Test
    void testerVenderReadsSerialCardAndPinBlock() throws Exception {
        try (StandIns.Pinpad first = new StandIns.Pinpad(dir, "first");
             StandIns.Pinpad second = new StandIns.Pinpad(dir, "second", "serial=PP0000000000002", SODEXHO,
                     "holder=JUAN PEREZ", "pin=4321")) {
            writeSettings(first.port);
            // The file names first, but the serial and holder checked below come only from
            // second's properties, so the port.name property wins over the file.
            String out = StandIns.run(dir, "cl.rallavio.poslib.pinpad.PinpadTester", "action=VENDER",
                    "port.name=" + second.port, "working.key=0123456789ABCDEF");
            assertTrue(out.contains("serialNumber1=[PP0000000000002]"), out);
            assertTrue(out.contains("userName=[JUAN PEREZ]"), out);
            // ISO 9564 format 0 of PIN 4321 and that PAN, DES under the working key.
            assertTrue(out.contains("pinBlock=[2B824504AEBC923C]"), out);
        }
    }

    @Test
    void testerSetWkeyStoresTheKey() throws Exception {
        try (StandIns.Pinpad first = new StandIns.Pinpad(dir, "first")) {
            writeSettings(first.port);
            String out = StandIns.run(dir, "cl.rallavio.poslib.pinpad.PinpadTester", "action=SET_WKEY",
                    "port.name=" + first.port, "working.key=FEDCBA9876543210");
            assertTrue(out.contains("Set WorkingKey OK"), out);
            Properties saved = new Properties();
            try (FileInputStream in = new FileInputStream(dir.resolve("poslib.properties").toFile())) {
                saved.load(in);
            }
            // SET_WKEY writes the new key back into poslib.properties, replacing the key that
            // writeSettings put there.
            assertEquals("FEDCBA9876543210", saved.getProperty("cl.rallavio.poslib.pinpad.working.key"));
        }
    }

    @Test
    void saleAsksPinOnlyWhenTheIssuerDoes() throws Exception {
        try (StandIns.Pinpad pinpad = new StandIns.Pinpad(dir, "pp", SODEXHO, "keys=#");
             PinpadChannel channel = channel(pinpad.port)) {
            VenderResult result = channel.vender(new BigDecimal("1500"), 0, 0);
            // With no serial property, the pinpad reports PP0000000000001. The key serial number
            // checked below is that serial followed by 00001.
            assertEquals("PP0000000000001", result.getSeriePinpad());
            assertEquals("SODEXHO", result.getEmisorMandante());
            assertEquals(606075, result.getCardBin());
            // SODEXHO requests a PIN, so the block is present and 16 characters long.
            assertEquals(16, result.getPinblock().length());
            assertEquals("PP000000000000100001", result.getKeySerialNumber());
            assertEquals("B", result.getModoIngreso());
        }
        try (StandIns.Pinpad pinpad = new StandIns.Pinpad(dir, "pp2", "track2=6281561234567890=2512101", "keys=#");
             PinpadChannel channel = channel(pinpad.port)) {
            VenderResult result = channel.vender(new BigDecimal("1500"), 0, 2);
            assertEquals("RIPLEY", result.getEmisorMandante());
            // RIPLEY's card asks no PIN, so the block is the empty string. The third vender
            // argument, 2, appears as the instalments confirmed on the display.
            assertEquals("", result.getPinblock());
            assertTrue(pinpad.output.toString().contains("Confirme Cuotas: | 2"), pinpad.output.toString());
        }
    }

    @Test
    void cancelKeyEndsTheSale() throws Exception {
        try (StandIns.Pinpad pinpad = new StandIns.Pinpad(dir, "pp", SODEXHO, "keys=*");
             PinpadChannel channel = channel(pinpad.port)) {
            // keys=* makes both vender and anular end with CancelException instead of a result.
            assertThrows(CancelException.class, () -> channel.vender(new BigDecimal("1500"), 0, 0));
            assertThrows(CancelException.class, () -> channel.anular(7));
        }
    }

    @Test
    void unknownCardIsRefused() throws Exception {
        try (StandIns.Pinpad pinpad = new StandIns.Pinpad(dir, "pp", "track2=9999991234567890=2512101");
             PinpadChannel channel = channel(pinpad.port)) {
            // BIN 999999 has no BinSetDB entry (BinSetDBTest), so vender throws an IOException
            // with exactly this message.
            IOException e = assertThrows(IOException.class, () -> channel.vender(new BigDecimal("1500"), 0, 0));
            assertEquals("This card is not recognized", e.getMessage());
        }
    }
}
