/*
 * Declares the SOAP operations a client can call on the remote service. echoTest takes no
 * arguments and returns a date-time. transaction sends a list of items and receives a
 * TransactionResult. The wrapper annotations bind each call to the EchoTest, EchoTestResponse,
 * Transaction and TransactionResponse beans, so their element names and namespaces must stay in
 * step with ObjectFactory.
 */
package cl.rallavio.poslib.wservice.ws;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "RallavioPosvirtual", targetNamespace = "http://www.rallavio.cl/multicajaposvirtual/")
@XmlSeeAlso({
    // Lets JAXB find the wrapper classes and their element declarations through the factory.
    ObjectFactory.class
})
public interface RallavioPosvirtual {


    /**
     * 
     * @return
     *     returns javax.xml.datatype.XMLGregorianCalendar
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "echoTest", targetNamespace = "http://www.rallavio.cl/multicajaposvirtual/", className = "cl.rallavio.poslib.wservice.ws.EchoTest")
    @ResponseWrapper(localName = "echoTestResponse", targetNamespace = "http://www.rallavio.cl/multicajaposvirtual/", className = "cl.rallavio.poslib.wservice.ws.EchoTestResponse")
    public XMLGregorianCalendar echoTest();

    /**
     * 
     * @param item
     * @return
     *     returns cl.rallavio.poslib.wservice.ws.TransactionResult
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "transaction", targetNamespace = "http://www.rallavio.cl/multicajaposvirtual/", className = "cl.rallavio.poslib.wservice.ws.Transaction")
    @ResponseWrapper(localName = "transactionResponse", targetNamespace = "http://www.rallavio.cl/multicajaposvirtual/", className = "cl.rallavio.poslib.wservice.ws.TransactionResponse")
    public TransactionResult transaction(
        @WebParam(name = "item", targetNamespace = "")
        List<WebItem> item);

}
