package cl.rallavio.poslib.storage;

import cl.rallavio.poslib.wservice.ws.WebItem;

import java.io.Serializable;
import java.util.List;

/** 
 * Objeto de transacción.
 */
public class TransactionObject implements Serializable {

	/**
	 * Kept fixed so reverse files written earlier still deserialize. Field names are part of the
	 * stored form, so renaming PinpadSerial or any other field loses its value when old files are
	 * read.
	 */
	private static final long serialVersionUID = 1L;

    /** Ítems de la transacción. */
    private List<WebItem> tranItems;

    /** Nombre de la transacción. */
    private String transactionName;

    /** Serial number del pinpad que realizó la transaccion. */
    private String PinpadSerial;

    /**
     * Retorna los ítems de la transacción.
     * @return the tranItems
     */
    public List<WebItem> getTranItems() {
        // The list and every WebItem in it are serialized with this object. They must be
        // Serializable, or saving fails with NotSerializableException.
        return tranItems;
    }

    /**
     * Establece los ítems de la transacción.
     * @param lTranItems the tranItems to set
     */
    public void setTranItems(final List<WebItem> lTranItems) {
        this.tranItems = lTranItems;
    }

    /**
     * Retorna el nombre de la transacción.
     * @return the transactionName
     */
    public String getTransactionName() {
        return transactionName;
    }

    /**
     * Establece el nombre de la transacción.
     * @param lTransactionName the transactionName to set
     */
    public void setTransactionName(final String lTransactionName) {
        this.transactionName = lTransactionName;
    }

    /**
     * Retorna el serial number del pinpad asociado a la transacción.
     * @return the pinpadSerial
     */
    public String getPinpadSerial() {
        return PinpadSerial;
    }

    /**
     * Establece el serial number del pinpad asociado a la transacción.
     * @param pPinpadSerial the pinpadSerial to set
     */
    public void setPinpadSerial(final String pPinpadSerial) {
        this.PinpadSerial = pPinpadSerial;
    }
    
    
}
