/*
 * Result of a transaction call, holding the items the service returns.
 */
package cl.rallavio.poslib.wservice.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionResult", propOrder = {
    "item"
})
public class TransactionResult {

    protected List<WebItem> item;

    public List<WebItem> getItem() {
        // The field stays null until first read, so a response with no item elements gives an
        // empty list, not null.
        if (item == null) {
            item = new ArrayList<WebItem>();
        }
        return this.item;
    }

}
