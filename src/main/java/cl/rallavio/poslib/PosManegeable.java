/*
 * Contract for a point-of-sale manager: sale, annulment and cashier-reversal requests, some in a
 * variant that also takes a RUT and bloque, each returning a result object from the wservice
 * package, plus close to end use of the manager. Amounts travel as BigDecimal, and annulments and
 * reversals name the earlier movement by a long code. The sequence, operator and document
 * identifiers go as strings with every request.
 */
package cl.rallavio.poslib;

import cl.rallavio.poslib.wservice.AnularResult;
import cl.rallavio.poslib.wservice.ReverseResult;
import cl.rallavio.poslib.wservice.VenderResult;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.TimeoutException;

public interface PosManegeable
{
    /**
     * Envia un requerimiento de venta.
     */
    public VenderResult venta (final BigDecimal importe, final String id_secuencia, 
                                final String id_operador, final String id_documento,
                                final int mesesDiferidos, final int cuotas)
            throws Exception;
    
    /**
     * Envia un requerimiento de venta con Rut.
     */
    public VenderResult ventaConRut (final BigDecimal importe, 
                                      final String rut,
                                      final String bloque,
                                      final String id_secuencia, 
                                      final String id_operador, 
                                      final String id_documento,
                                      final int mesesDiferidos, 
                                      final int cuotas)
            throws PoslibException, TimeoutException, IOException, ClassNotFoundException, InterruptedException, Exception;
    
    
    /**
     * Envia un requerimiento de anulacion.
     */
    public AnularResult anulacion (final long codigoMovimiento, final String id_secuencia, 
                                 final String id_operador, final String id_documento) 
            throws Exception;
    
    /**
     * Envia un requerimiento de anulacion con Rut.
     */
    public AnularResult anulacionConRut (final String rut, 
                                          final String bloque, 
                                          final long codigoMovimiento, 
                                          final String id_secuencia, 
                                          final String id_operador, 
                                          final String id_documento) 
            throws PoslibException, IOException, ClassNotFoundException, TimeoutException, InterruptedException, Exception;
    
    /**
     * Unlike the other requests, this declares only PoslibException, IOException and
     * ClassNotFoundException, so an implementation cannot throw TimeoutException or
     * InterruptedException from it as checked exceptions.
     */
    public ReverseResult reversaCaja (final BigDecimal importe, final String id_secuencia, 
                                final String id_operador, final String id_documento, final long codigoMC) 
    throws PoslibException, IOException, ClassNotFoundException;
    
    public void close() throws IOException;
    
}
