/*
 * JAX-WS client entry point that finds the service WSDL on the classpath beside this class and
 * hands out proxies implementing RallavioPosvirtual. The static block resolves the WSDL URL once,
 * when the class loads. The no-argument constructor uses that URL with the fixed service QName,
 * while the other constructor lets a caller supply both. Proxies from either
 * getRallavioPosvirtualWebPort variant are bound to the RallavioPosvirtualWebPort port.
 */
package cl.rallavio.poslib.wservice.ws;

import cl.rallavio.poslib.wservice.WebServiceException;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "RallavioPosvirtualWebService", targetNamespace = "http://www.rallavio.cl/multicajaposvirtual/", wsdlLocation = "RallavioPosvirtualWebService.wsdl")
public class RallavioPosvirtualWebService
    extends Service
{

    private final static URL WEBSERVICE_WSDL_LOCATION;

    static {
        WEBSERVICE_WSDL_LOCATION = RallavioPosvirtualWebService.class.getResource("RallavioPosvirtualWebService.wsdl");
        if (WEBSERVICE_WSDL_LOCATION == null) {
            try {
                // A missing resource is only reported by printing a stack trace, so the class
                // still loads and the no-argument constructor receives a null WSDL URL.
                throw new WebServiceException("Cannot find '"
                    + "RallavioPosvirtualWebService.wsdl"
                    + "' wsdl. Place the resource correctly in the classpath.");
            } catch (WebServiceException e) {
                e.printStackTrace();
            }
        }
    }

    public RallavioPosvirtualWebService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public RallavioPosvirtualWebService() {
        super(WEBSERVICE_WSDL_LOCATION, new QName("http://www.rallavio.cl/multicajaposvirtual/", "RallavioPosvirtualWebService"));
    }

    @WebEndpoint(name = "RallavioPosvirtualWebPort")
    public RallavioPosvirtual getRallavioPosvirtualWebPort() {
        // This port QName must match the port in the wsdl. The returned proxy implements
        // RallavioPosvirtual.
        return super.getPort(new QName("http://www.rallavio.cl/multicajaposvirtual/", "RallavioPosvirtualWebPort"), RallavioPosvirtual.class);
    }

    @WebEndpoint(name = "RallavioPosvirtualWebPort")
    public RallavioPosvirtual getRallavioPosvirtualWebPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.rallavio.cl/multicajaposvirtual/", "RallavioPosvirtualWebPort"), RallavioPosvirtual.class, features);
    }

}
