/*
 * Holds what a reversal collected from the pinpad: the pinpad id, card tracks, issuer, entry mode,
 * key serial number, PIN block, encryption flag, application name, deferred months and
 * installments. PinpadChannel.anular and anularRut build one, using the setters and writing
 * keySerialNumber directly.
 */
package cl.rallavio.poslib.pinpad;

import java.io.Serializable;

public final class AnularResult implements Serializable {

    private static final long serialVersionUID = 1L;

    

    /**
     * The id reread at the start of the reversal, which has already been checked against the id
     * cached when the channel opened.
     */
    private String seriePinpad;

    private String track1;

    private String track2;

    private String emisorMandante;

    private String modoIngreso;

    
    /**
     * Package-private with a getter but no setter, so PinpadChannel assigns it directly from the
     * card data.
     */
    String keySerialNumber;

    /**
     * Empty string when the card read needs no PIN, because anular clears the card's PIN block and
     * key serial number in that case.
     */
    private String pinblock;

    /**
     * Copied from the card data; the RUT reversal sets it to false before requesting the PIN.
     */
    private boolean datosCifrados;

    private String aplicationName;

    private int mesesDiferidos;

    private int cuotas;


	public final String getSeriePinpad() {
		return seriePinpad;
	}

	public final void setSeriePinpad(String seriePinpad) {
		this.seriePinpad = seriePinpad;
	}

	public final String getTrack1() {
		return track1;
	}

	public final void setTrack1(String track1) {
		this.track1 = track1;
	}

	public final String getTrack2() {
		return track2;
	}

	public final void setTrack2(String track2) {
		this.track2 = track2;
	}

	public final String getEmisorMandante() {
		return emisorMandante;
	}

	public final void setEmisorMandante(String emisorMandante) {
		this.emisorMandante = emisorMandante;
	}

	public final String getModoIngreso() {
		return modoIngreso;
	}

	public final void setModoIngreso(String modoIngreso) {
		this.modoIngreso = modoIngreso;
	}

	public final String getKeySerialNumber() {
		return keySerialNumber;
	}

	public final String getPinblock() {
		return pinblock;
	}

	public final void setPinblock(String pinblock) {
		this.pinblock = pinblock;
	}

	public final boolean getDatosCifrados() {
		return datosCifrados;
	}

	public final void setDatosCifrados(boolean datosCifrados) {
		this.datosCifrados = datosCifrados;
	}

	public final String getAplicationName() {
		return aplicationName;
	}

	public final void setAplicationName(String aplicationName) {
		this.aplicationName = aplicationName;
	}

	public final int getMesesDiferidos() {
		return mesesDiferidos;
	}

	public final void setMesesDiferidos(int mesesDiferidos) {
		this.mesesDiferidos = mesesDiferidos;
	}

	public final int getCuotas() {
		return cuotas;
	}

	public final void setCuotas(int cuotas) {
		this.cuotas = cuotas;
	}
   
}
