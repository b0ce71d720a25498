package cl.rallavio.poslib.wservice.ws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One name/value pair of a transaction request or reply. Serializable because TransactionObject
 * stores lists of these in the reverse files.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WebItem", propOrder = {
    "name",
    "value"
})
public class WebItem implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;

    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
