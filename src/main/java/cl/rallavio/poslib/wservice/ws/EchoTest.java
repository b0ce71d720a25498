/*
 * Empty JAXB bean for the echoTest request, which carries no child elements.
 */
package cl.rallavio.poslib.wservice.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "echoTest")
public class EchoTest {

}
