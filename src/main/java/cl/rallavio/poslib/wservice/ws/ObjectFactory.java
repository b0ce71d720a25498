/*
 * Tells JAXB how to build each bean of the multicajaposvirtual namespace and how to wrap root
 * values in named elements. The no-argument create methods return fresh empty beans. The
 * one-argument overloads pair a bean with one of the static QNames, so the marshaller writes that
 * bean under that element name. RallavioPosvirtual points JAXB at this class through XmlSeeAlso.
 */
package cl.rallavio.poslib.wservice.ws;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * These names must equal the localName values of the request and response wrappers in
     * RallavioPosvirtual.
     */
    private final static QName transactionName = new QName("http://www.rallavio.cl/multicajaposvirtual/", "transaction");
    private final static QName echoTestName = new QName("http://www.rallavio.cl/multicajaposvirtual/", "echoTest");
    private final static QName echoTestResponseName = new QName("http://www.rallavio.cl/multicajaposvirtual/", "echoTestResponse");
    private final static QName transactionResponseName = new QName("http://www.rallavio.cl/multicajaposvirtual/", "transactionResponse");

    public ObjectFactory() {
    }

    public Transaction createTransaction() {
        return new Transaction();
    }

    public TransactionResult createTransactionResult() {
        return new TransactionResult();
    }

    public TransactionResponse createTransactionResponse() {
        return new TransactionResponse();
    }

    public EchoTestResponse createEchoTestResponse() {
        return new EchoTestResponse();
    }

    /**
     * WebItem has no element declaration below, so it is only marshalled nested inside the item
     * lists of Transaction and TransactionResult.
     */
    public WebItem createWebItem() {
        return new WebItem();
    }

    public EchoTest createEchoTest() {
        return new EchoTest();
    }

    @XmlElementDecl(namespace = "http://www.rallavio.cl/multicajaposvirtual/", name = "transaction")
    public JAXBElement<Transaction> createTransaction(Transaction value) {
        // A null scope makes this a global element declaration. The QName must match the namespace
        // and name in the XmlElementDecl above, or the marshalled name would differ from the
        // declared one.
        return new JAXBElement<Transaction>(transactionName, Transaction.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.rallavio.cl/multicajaposvirtual/", name = "echoTest")
    public JAXBElement<EchoTest> createEchoTest(EchoTest value) {
        return new JAXBElement<EchoTest>(echoTestName, EchoTest.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.rallavio.cl/multicajaposvirtual/", name = "echoTestResponse")
    public JAXBElement<EchoTestResponse> createEchoTestResponse(EchoTestResponse value) {
        return new JAXBElement<EchoTestResponse>(echoTestResponseName, EchoTestResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.rallavio.cl/multicajaposvirtual/", name = "transactionResponse")
    public JAXBElement<TransactionResponse> createTransactionResponse(TransactionResponse value) {
        return new JAXBElement<TransactionResponse>(transactionResponseName, TransactionResponse.class, null, value);
    }

}
