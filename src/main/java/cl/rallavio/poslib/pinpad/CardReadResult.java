/*
 * Holds one card read: readCard fills the tracks, holder name, BIN, PAN length and encryption flag
 * from the device reply and the issuer flags from the BIN lookup; requestPinBlock later adds
 * keySerialNumber and pinBlock.
 */
package cl.rallavio.poslib.pinpad;

import java.io.Serializable;

/**
 * The result from calling of the readCard command
 * 
 */
final class CardReadResult implements Serializable {

    private static final long serialVersionUID = 1L;

    String workingKey;

    int responseCode;

    String track1;

    String track2;

    String track3;

    String cardHolderName;

    /**
     * This is parsed with Integer.parseInt, so any leading zeros in the BIN digits are lost.
     */
    int cardBin;

    int panLength;

    boolean encrypted;

    String keySerialNumber;

    String pinBlock;

    String issuerName;

    boolean requiresPinBlock;

    boolean acceptDeferredMonths;

    boolean acceptInstallment;

    String cryptoAlgName;
}
