/*
 * Tests StorageManager's two reverse stores. One is a pending folder, read with searchReverse and
 * cleared with deleteReverse. The other is a POS folder that keeps the last POS reverse of the
 * configured pinpad. It hands that reverse back only when the amount, sequence, operator and
 * document match, and only for the same pinpad serial. The first argument of saveReverse picks the
 * folder. setUp gives each test empty folders.
 */
package cl.rallavio.poslib.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cl.rallavio.poslib.PoslibException;
import cl.rallavio.poslib.wservice.ws.WebItem;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageManagerTest {

    /**
     * Both the configured pinpad serial and the serial saved with most reverses.
     * posReverseOfAnotherPinpadIsRefused saves OTHER instead.
     */
    private static final String SERIAL = "PP0000000000001";

    @TempDir
    Path tmp;

    private File reverseDir;
    private File posDir;
    private StorageManager storage;

    @BeforeEach
    void setUp() throws Exception {
        reverseDir = tmp.resolve("reverse").toFile();
        posDir = tmp.resolve("pos").toFile();
        // Both folders are created here so the file counts below start at zero.
        reverseDir.mkdir();
        posDir.mkdir();
        Properties props = new Properties();
        props.setProperty("cl.rallavio.poslib.storage.reverse.dir", reverseDir.getPath());
        props.setProperty("cl.rallavio.poslib.storage.reverse.dir.pos", posDir.getPath());
        props.setProperty("cl.rallavio.poslib.pinpad.serial.number", SERIAL);
        storage = new StorageManager(props);
    }

    /**
     * Built in this order so that MONTO sits at index 1, which the tests read back with
     * getTranItems().get(1).
     */
    private static List<WebItem> saleItems(String monto, String secuencia, String operador, String boleta) {
        List<WebItem> items = new ArrayList<>();
        String[][] pairs = {{"TIPO_TX", "REVERSA_VENTA"}, {"MONTO", monto}, {"SECUENCIA_COMERCIO", secuencia},
                {"RUT_VENDEDOR", operador}, {"BOLETA", boleta}};
        for (String[] pair : pairs) {
            WebItem item = new WebItem();
            item.setName(pair[0]);
            item.setValue(pair[1]);
            items.add(item);
        }
        return items;
    }

    @Test
    void pendingReverseIsSavedFoundAndDeleted() throws Exception {
        assertNull(storage.searchReverse());

        // false sends the reverse to the pending folder, as the counts of 1 and 0 below confirm.
        storage.saveReverse(false, saleItems("1500", "7", "11111111-1", "99"), "REVERSA_VENTA", SERIAL);

        assertEquals(1, reverseDir.list().length);
        assertEquals(0, posDir.list().length);
        TransactionObject found = storage.searchReverse();
        assertNotNull(found);
        assertEquals("REVERSA_VENTA", found.getTransactionName());
        assertEquals(SERIAL, found.getPinpadSerial());
        assertEquals("1500", found.getTranItems().get(1).getValue());

        storage.deleteReverse();
        assertNull(storage.searchReverse());
    }

    @Test
    void posReverseIsMatchedOnItsDataOrRefused() throws Exception {
        // With nothing in the POS folder, the lookup fails with IOException. A stored reverse that
        // does not match gives PoslibException instead.
        assertThrows(IOException.class,
                () -> storage.searchReversePOS(new BigDecimal("1500"), "7", "11111111-1", "99", 0));

        storage.saveReverse(true, saleItems("1000", "6", "11111111-1", "98"), "REVERSA_VENTA", SERIAL);
        // The 1500 reverse replaces the 1000 one, so only amount 1500, sequence 7 and document 99
        // can match.
        storage.saveReverse(true, saleItems("1500", "7", "11111111-1", "99"), "REVERSA_VENTA", SERIAL);

        // Only the last POS reverse of this pinpad is kept, and none goes to the pending folder.
        assertEquals(1, posDir.list().length);
        assertNull(storage.searchReverse());
        TransactionObject found = storage.searchReversePOS(new BigDecimal("1500"), "7", "11111111-1", "99", 0);
        assertEquals("1500", found.getTranItems().get(1).getValue());

        // Each call changes one field of the stored 1500/7/11111111-1/99: the amount to 1000, the
        // sequence to 8, the document to 100.
        assertThrows(PoslibException.class,
                () -> storage.searchReversePOS(new BigDecimal("1000"), "7", "11111111-1", "99", 0));
        assertThrows(PoslibException.class,
                () -> storage.searchReversePOS(new BigDecimal("1500"), "8", "11111111-1", "99", 0));
        assertThrows(PoslibException.class,
                () -> storage.searchReversePOS(new BigDecimal("1500"), "7", "11111111-1", "100", 0));
    }

    @Test
    void posReverseOfAnotherPinpadIsRefused() throws Exception {
        // The reverse is saved for OTHER, not the configured PP0000000000001, so even data that
        // match are refused.
        storage.saveReverse(true, saleItems("1500", "7", "11111111-1", "99"), "REVERSA_VENTA", "OTHER");
        assertThrows(PoslibException.class,
                () -> storage.searchReversePOS(new BigDecimal("1500"), "7", "11111111-1", "99", 0));
    }
}
