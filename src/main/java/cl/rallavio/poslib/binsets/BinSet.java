/*
 * Immutable entry that maps a BIN value between minBin and maxBin inclusive, together with an
 * exact PAN length, to an issuer name, with flags for PIN entry, deferred months and installment
 * purchase and the name of a crypto algorithm. The constructor is package-private, so only this
 * package, where BinSetDB builds its table, can create entries, and it rejects bad input before
 * any field is set.
 */
package cl.rallavio.poslib.binsets;

public final class BinSet {

    private final int minBin;
    private final int maxBin;
    private final int panLength;
    private final String issuerName;
    private final boolean requestPin;
    private final String cryptoAlgName;
    private final boolean deferredMonths;
    private final boolean installmentPurchase;

    BinSet (final int minBin, final int maxBin, final int panLength, final String issuerName,
            final boolean requestPin, final String cryptoAlgName, final boolean deferredMonths,
            final boolean installmentPurchase) {

        // The enforced range is 0 <= minBin <= maxBin <= 999999; for example (605081, 605083)
        // passes and (5, 4) fails.
        if (minBin < 0) {
            throw new IllegalArgumentException("minBin is negative: " + minBin);
        }
        if (minBin > maxBin) {
            throw new IllegalArgumentException("minBin is greater than maxBin");
        }
        if (maxBin > 999999) {
            throw new IllegalArgumentException("maxBin is too large: " + maxBin);
        }
        if (panLength <= 0) {
            throw new IllegalArgumentException("panLength is non-positive: " + panLength);
        }
        // isEmpty on a null issuerName or cryptoAlgName already throws NullPointerException, so
        // both null and empty end as NullPointerException.
        if (issuerName.isEmpty()) {
            throw new NullPointerException("issuerName is null or empty");
        }
        if (cryptoAlgName.isEmpty()) {
            throw new NullPointerException("cryptoAlgName is null or empty");
        }

        this.minBin = minBin;
        this.maxBin = maxBin;
        this.panLength = panLength;
        this.issuerName = issuerName;
        this.requestPin = requestPin;
        this.cryptoAlgName = cryptoAlgName;
        this.deferredMonths = deferredMonths;
        this.installmentPurchase = installmentPurchase;
    }

    public final int getMinBin () {
        return minBin;
    }

    public final int getMaxBin () {
        return maxBin;
    }

    public final int getPanLength () {
        return panLength;
    }

    public final String getIssuerName () {
        return issuerName;
    }

    public final boolean isRequestPin () {
        return requestPin;
    }

    public final String getCryptoAlgName () {
        return cryptoAlgName;
    }

    public final boolean isDeferredMonths () {
        return deferredMonths;
    }

    public final boolean isInstallmentPurchase () {
        return installmentPurchase;
    }

}
