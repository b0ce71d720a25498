package cl.rallavio.poslib.binsets;

public final class BinSetDB {
    
    /**
     * Order matters where entries overlap: searchBinSet takes the first entry that matches, so
     * BIN 100000 with length 11 is HITES, not CORONA, and SOLVENTA comes before FCV. Entries
     * spanning 0..999999 match any BIN, so for those the PAN length alone picks the issuer. For
     * example, BIN 605082 with length 19 matches only the ACCOR entry.
     */
    private static final BinSet[] binSets = new BinSet[] {        
        //trx_cmr_cu
        new BinSet(627180, 627180, 16, "CMR", false, "NONE", false, true),
        //trx_cmr_au
        new BinSet(600001, 600001, 16, "CMR", false, "NONE", false, true),
        //trx_cmr_m
        new BinSet(499800, 499850, 16, "CMR", false, "NONE", false, true), 
        
        //trx_ripley
        new BinSet(628156, 628156, 16, "RIPLEY", false, "NONE", true, true),
        new BinSet(401500, 401509, 37, "RIPLEY", false, "NONE", false, true),
        new BinSet(401500, 401509, 16, "RIPLEY", false, "NONE", false, true),
        
        //trx_hites
        new BinSet(0, 179999, 11, "HITES", false, "DES", false, true),
        new BinSet(0, 999999, 20, "HITES", false, "DES", false, true),
        new BinSet(0, 179999, 12, "HITES", false, "DES", false, true),
        
        //trx_polar
        new BinSet(561010, 561010, 16, "LA_POLAR", false, "NONE", false, true),
        new BinSet(0, 999999, 9, "LA_POLAR", false, "NONE", false, true),
        new BinSet(995469, 995469, 16, "LA_POLAR", false, "NONE", false, true),
        new BinSet(995469, 995469, 9, "LA_POLAR", false, "NONE", false, true),
        
        //trx_ABC
        new BinSet(202020, 202020, 18, "ABC", false, "NONE", false, true),
        new BinSet(18, 20, 16, "ABC", false, "NONE", false, true),
        
        //trx_DINERS
        new BinSet(1, 1, 16, "DIN", false, "NONE", false, true),
        new BinSet(2, 2, 16, "DIN", false, "NONE", false, true),
        new BinSet(3, 3, 16, "DIN", false, "NONE", false, true),
        new BinSet(639649, 639649, 16, "DIN", false, "NONE", false, false),
        
        //trx_sodexho
        new BinSet(915215, 915215, 16, "SODEXHO", true, "DES", false, false),
        new BinSet(606070, 606079, 16, "SODEXHO", true, "DES", false, false),
        new BinSet(915215, 915215, 18, "SODEXHO", true, "DES", false, false),
        
        //trx_accor
        new BinSet(605081, 605083, 19, "ACCOR", true, "DUKPT", false, false),
        
        //trx_los_andes
        new BinSet(0, 229999, 33, "LOS_ANDES", false, "NONE", false, true),
        
        //trx_corona
        new BinSet(0, 999999, 8, "CORONA", false, "DES", false, true),
        new BinSet(0, 999999, 9, "CORONA", false, "DES", false, true),
        new BinSet(0, 999999, 10, "CORONA", false, "DES", false, true),
        new BinSet(0, 999999, 11, "CORONA", false, "DES", false, true),
        new BinSet(0, 999999, 12, "CORONA", false, "DES", false, true),
        new BinSet(608519, 608519, 16, "CORONA", false, "DES", false, true),
            
        //trx_amipass
        new BinSet(769700, 769719, 16, "AMIPASS", true, "DES", false, false),
        
        //trx_solventa
        new BinSet(210000, 215999, 16, "SOLVENTA", false, "NONE", false, true),
        new BinSet(450000, 455999, 16, "SOLVENTA", false, "NONE", false, true),
            
        //trx_fcv
        new BinSet(210000, 215999, 16, "FCV", false, "NONE", false, true),
        new BinSet(450000, 455999, 16, "FCV", false, "NONE", false, true),
            
        //trx_chilquinta
        new BinSet(605713, 605713, 16, "CHILQUINTA", false, "NONE", false, true)
            
    };
    
    //==============================================================================================================
    
    public final BinSet searchBinSet (final int bin, final int panLength) {
        
        // Same six-digit domain that BinSet enforces, so an out-of-range BIN could never match and
        // is rejected outright.
        if (bin < 0 || bin > 999999) {
            throw new IllegalArgumentException("bin is out-of-range: " + bin);
        }
        if (panLength <= 0) {
            throw new IllegalArgumentException("panLength is non-positive");
        }
        
        BinSet binSet = null;
        // Linear scan of the table, in its order.
        for (final BinSet set : binSets) {
            
            // Both bounds are inclusive. For example, BIN 401509 with PAN length 16 matches the
            // 401500..401509 entry of that length.
            if (set.getMinBin() <= bin
                    && bin <= set.getMaxBin()
                    && panLength == set.getPanLength()) {
                
                // Several entries may match a BIN and PAN length; the first one found is kept.
                if (binSet != null) {
                    break;
                }
                binSet = set;
            }
        }
        
        // Returns null when no entry matches, so callers must check for null.
        return binSet;
    }
    
}
