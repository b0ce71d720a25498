/*
 * Exposes a sale result to callers outside the package; the fields are package-private, so only
 * code in this package can set them, and the public getters return them unchanged.
 */
package cl.rallavio.poslib.pinpad;

import java.io.Serializable;

public final class VenderResult implements Serializable {

    /**
     * This is fixed at 1L, so serialized forms with a different field layout still deserialize
     * against it; change it when a field change must break compatibility.
     */
    private static final long serialVersionUID = 1L;

    String seriePinpad;

    String track1;

    String track2;

    /**
     * As an int, this cannot keep leading zeros from the digits it was built from.
     */
    int cardBin;

    String emisorMandante;

    String modoIngreso;

    String keySerialNumber;

    String pinblock;

    boolean datosCifrados;

    String aplicationName;

    String cardHolderName;

    public final String getSeriePinpad() {
        return seriePinpad;
    }

    public final String getTrack1() {
        return track1;
    }

    public final String getTrack2() {
        return track2;
    }

    public final int getCardBin() {
        return cardBin;
    }

    public final String getEmisorMandante() {
        return emisorMandante;
    }

    public final String getModoIngreso() {
        return modoIngreso;
    }

    public final String getKeySerialNumber() {
        return keySerialNumber;
    }

    public final String getPinblock() {
        return pinblock;
    }

    public final boolean getDatosCifrados() {
        return datosCifrados;
    }

    public final String getAplicationName() {
        return aplicationName;
    }

    public final String getCardHolderName() {
        return cardHolderName;
    }
}
