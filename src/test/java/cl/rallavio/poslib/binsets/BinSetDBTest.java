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
    void whereEntriesOverlapTheFirstOneListedWins() {
        // SOLVENTA and FCV both hold 210000..215999 with length 16.
        assertEquals("SOLVENTA", db.searchBinSet(212345, 16).getIssuerName());
        // LA_POLAR and CORONA both hold every BIN of length 9.
        assertEquals("LA_POLAR", db.searchBinSet(123456, 9).getIssuerName());
        // HITES holds 0..179999 of length 11 and 12, CORONA every BIN of those lengths.
        assertEquals("HITES", db.searchBinSet(179999, 12).getIssuerName());
        assertEquals("CORONA", db.searchBinSet(180000, 12).getIssuerName());
    }

    @Test
    void outOfRangeInputIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> db.searchBinSet(1000000, 16));
        assertThrows(IllegalArgumentException.class, () -> db.searchBinSet(606075, 0));
    }
}
