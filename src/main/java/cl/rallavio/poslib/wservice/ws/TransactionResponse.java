/*
 * JAXB response wrapper for the transaction operation. Its return element holds the
 * TransactionResult that the proxy hands back.
 */
package cl.rallavio.poslib.wservice.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "transactionResponse", propOrder = {
        "_return"
})
public class TransactionResponse {

    // The underscore keeps the Java keyword out of the field name, while XML still uses return.
    @XmlElement(name = "return")
    protected TransactionResult _return;

    public TransactionResult getReturn() {
        return _return;
    }

    public void setReturn(TransactionResult value) {
        this._return = value;
    }

}
