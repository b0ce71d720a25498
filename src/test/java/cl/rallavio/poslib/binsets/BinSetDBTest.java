package cl.rallavio.poslib.binsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BinSetDBTest {

    private final BinSetDB db = new BinSetDB();

    @Test
    void findsTheIssuerOfABinAndLength() {
        BinSet set = db.searchBinSet(606075, 16);
        assertEquals("SODEXHO", set.getIssuerName());
        assertTrue(set.isRequestPin());
        // Range bounds are inclusive, and the length picks between entries of one range.
        assertEquals("RIPLEY", db.searchBinSet(401509, 37).getIssuerName());
    }

    @Test
    void unknownCardGivesNull() {
        assertNull(db.searchBinSet(999999, 16));
        assertNull(db.searchBinSet(606075, 17));
    }

    @Test
    void aBinAndLengthThatTwoEntriesShareIsRefused() {
        // SOLVENTA and FCV both hold 210000..215999 with length 16.
        assertThrows(IllegalStateException.class, () -> db.searchBinSet(212345, 16));
    }

    @Test
    void outOfRangeInputIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> db.searchBinSet(1000000, 16));
        assertThrows(IllegalArgumentException.class, () -> db.searchBinSet(606075, 0));
    }
}
