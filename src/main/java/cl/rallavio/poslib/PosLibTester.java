/*
 * Command-line driver that loads poslib.properties from the working directory into a PosManager,
 * then runs one operation chosen by the system property "action" and prints the result as
 * KEY=VALUE lines. The constructor finishes before main enters its try block, so a missing or
 * unreadable properties file escapes main as an exception and never reaches the failure flag.
 * Every input an operation needs comes from further system properties. After any outcome of the
 * dispatch the manager is closed in finally, and a failed run ends with exit status 1.
 */
package cl.rallavio.poslib;

import cl.rallavio.poslib.wservice.AnularResult;
import cl.rallavio.poslib.wservice.ReverseResult;
import cl.rallavio.poslib.wservice.VenderResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.util.Properties;

public final class PosLibTester {
    
    /**
     * Built once in the constructor and shared by every branch of main, which closes it after the
     * dispatch whatever the outcome.
     */
    private final PosManager posManager;

    //==============================================================================================================

    @SuppressWarnings("UseSpecificCatch")
    public PosLibTester () throws FileNotFoundException, IOException, URISyntaxException {
        // Only reports the working directory, which is where the relative name poslib.properties
        // below is resolved; a failure to get the canonical path is printed and ignored.
        final File file = new File(".");
        try {
          System.out.println("Directorio de ejecucion: "+file.getCanonicalPath());
        }
        catch(Exception e) {
          e.printStackTrace();
        }
        final Properties properties = new Properties();
        // try-with-resources closes the stream even when load fails; a missing file raises
        // FileNotFoundException, which the constructor passes on to main.
        try (FileInputStream in = new FileInputStream("poslib.properties")) {
            properties.load(in);
        }
        this.posManager = new PosManager(properties);
    }                                          

  public static void main(String[] args) throws FileNotFoundException, IOException, URISyntaxException {
      
        final PosLibTester tester = new PosLibTester();
        // Set only by the outer catch and checked after the manager is closed, because System.exit
        // called inside the catch would skip the finally block and leave close() unrun.
        boolean failed = false;
        
        try {
        
        final String action = System.getProperty("action");
        // An absent or empty action counts as an error: this NullPointerException is caught below
        // and ends the run with status 1.
        if (action == null || action.isEmpty()) {
            throw new NullPointerException("Missing 'action' property");
        }
        if ("VENDER".equals(action)) {                                                         //VENTA
            // Arguments are parsed before the call, so an absent monto makes new BigDecimal throw,
            // and an absent or non-numeric meses.diferidos or cuotas makes Integer.parseInt throw
            // NumberFormatException; in each case the sale is never sent and the run fails.
            VenderResult res = tester.posManager.venta(
              new BigDecimal(System.getProperty("monto")),
              System.getProperty("id.secuencia"),
              System.getProperty("id.operador"),
              System.getProperty("id.documento"),
              Integer.parseInt(System.getProperty("meses.diferidos")),
              Integer.parseInt(System.getProperty("cuotas"))
            );

            System.out.println("COD_AUT_EMISOR="+res.getCodAutEmisor());
            System.out.println("CODIGO_RESPUESTA="+res.getCodigoRespuesta());
            System.out.println("MENSAJE_RESPUESTA="+res.getMensajeRespuesta());
            // RESPUESTA_CAJA is printed only when the response code equals 1; for any other code
            // just the code and message appear.
            if (res.getCodigoRespuesta() == 1) {
                System.out.println("RESPUESTA_CAJA="+res.getRespuestaCaja());
            }
          
        } else if ("VENDER_RUT".equals(action)) {                                             //VENTA CON RUT
          // Takes the same inputs as VENDER plus rut and emisor, the latter passed as the bloque
          // argument; unlike VENDER, no COD_AUT_EMISOR line is printed.
          VenderResult res = tester.posManager.ventaConRut (
            new BigDecimal(System.getProperty("monto")),
            System.getProperty("rut"),
            System.getProperty("emisor"),
            System.getProperty("id.secuencia"),
            System.getProperty("id.operador"),
            System.getProperty("id.documento"),
            Integer.parseInt(System.getProperty("meses.diferidos")),
            Integer.parseInt(System.getProperty("cuotas"))
          );
          System.out.println("CODIGO_RESPUESTA="+res.getCodigoRespuesta());
          System.out.println("MENSAJE_RESPUESTA="+res.getMensajeRespuesta());
          if (res.getCodigoRespuesta() == 1) {
              System.out.println("RESPUESTA_CAJA="+res.getRespuestaCaja());
          }

        } else if ("ANULAR".equals(action)) {
            // codigo.mc goes through Long.parseLong, so it must be present and a decimal long such
            // as 12345; otherwise NumberFormatException ends the run with status 1.
            AnularResult res = tester.posManager.anulacion(
                Long.parseLong(System.getProperty("codigo.mc")),
                System.getProperty("id.secuencia"),
                System.getProperty("id.operador"),
                System.getProperty("id.documento")
            );

            System.out.println("COD_AUT_EMISOR="+res.getCodAutEmisor());
            System.out.println("CODIGO_RESPUESTA="+res.getCodigoRespuesta());
            System.out.println("MENSAJE_RESPUESTA="+res.getMensajeRespuesta());
            if (res.getCodigoRespuesta() == 1) {
                System.out.println("RESPUESTA_CAJA="+res.getRespuestaCaja());
            }
          
        } else if ("ANULAR_RUT".equals(action)) {
            // Argument order differs from ANULAR: rut and emisor come before the parsed codigo.mc.
            AnularResult res = tester.posManager.anulacionConRut (
                System.getProperty("rut"),
                System.getProperty("emisor"),
                Long.parseLong(System.getProperty("codigo.mc")),
                System.getProperty("id.secuencia"),
                System.getProperty("id.operador"),
                System.getProperty("id.documento")
            );
            System.out.println("CODIGO_RESPUESTA="+res.getCodigoRespuesta());
            System.out.println("MENSAJE_RESPUESTA="+res.getMensajeRespuesta());
            if (res.getCodigoRespuesta() == 1) {
                System.out.println("RESPUESTA_CAJA="+res.getRespuestaCaja());
            }
          
            } else if ("REVERSA_CAJA".equals(action)) {
            // The reversal prints only its response code and message, whatever the code is.
            ReverseResult res = tester.posManager.reversaCaja (
              new BigDecimal(System.getProperty("monto")),
              System.getProperty("id.secuencia"),
              System.getProperty("id.operador"),
              System.getProperty("id.documento"),
              Long.parseLong(System.getProperty("codigo.mc"))
            );
          
            System.out.println("CODIGO_RESPUESTA="+res.getCodigoRespuesta());
            System.out.println("MENSAJE_RESPUESTA="+res.getMensajeRespuesta());

        } else if ("CICLO".equals(action)) {      //ejecutar ciclo pruebas- venta y anulacion
          
          // CICLO runs a sale and then an annulment through the issuer methods. Each step has its
          // own catch that only prints the exception, so a failed sale does not stop the annulment
          // and neither step sets the failure flag.
          System.out.println("***********************************************************");
          System.out.println("****************** INICIO CICLO PRUEBAS *******************");
          System.out.println("***********************************************************");
          
          //**************************************** VENTA **************************************************
          System.out.println("\nVENTA EMISOR:");
          VenderResult res2;
          try {
            System.out.println("ACCOR");   
            // new String(...) throws NullPointerException when emisor is absent, and the catch
            // below prints that like any other failure of this step.
            res2 = tester.posManager.ventaEmisor(
              new String(System.getProperty("emisor")),
              new BigDecimal(System.getProperty("monto")),
              System.getProperty("id.secuencia"),
              System.getProperty("id.operador"),
              System.getProperty("id.documento"),
              Integer.parseInt(System.getProperty("meses.diferidos")),
              Integer.parseInt(System.getProperty("cuotas"))
            );
            System.out.println("COD_AUT_EMISOR="+res2.getCodAutEmisor());
            System.out.println("CODIGO_RESPUESTA="+res2.getCodigoRespuesta());
            System.out.println("MENSAJE_RESPUESTA="+res2.getMensajeRespuesta());
            if (res2.getCodigoRespuesta() == 1) {
                System.out.println("RESPUESTA_CAJA="+res2.getRespuestaCaja());
            }            
          } catch (Exception e){ System.out.println(e); }
          //*************************************************************************************************
          
          System.out.println("\nANULACION EMISOR:");
          //**************************************** ANULACION **********************************************
          AnularResult res3;
          try {
            System.out.println("ACCOR");
            // codigo.mc is read from the property as given, not taken from the sale above, so the
            // annulment targets whatever movement the caller names.
            res3 = tester.posManager.anulacionEmisor(
              new String(System.getProperty("emisor")),
              Long.parseLong(System.getProperty("codigo.mc")),
              System.getProperty("id.secuencia"),
              System.getProperty("id.operador"),
              System.getProperty("id.documento")
            );    
            System.out.println("COD_AUT_EMISOR="+res3.getCodAutEmisor());
            System.out.println("CODIGO_RESPUESTA="+res3.getCodigoRespuesta());
            System.out.println("MENSAJE_RESPUESTA="+res3.getMensajeRespuesta());
            if (res3.getCodigoRespuesta() == 1) {
                System.out.println("RESPUESTA_CAJA="+res3.getRespuestaCaja());
            }      
          } catch (Exception e){ System.out.println(e); }
          //*************************************************************************************************
          
          System.out.println("\n****************** FIN CICLO PRUEBAS *******************");
          
        } else {
            // The comparisons above are exact and case-sensitive, so a value like "vender" lands
            // here and the run exits with status 1.
            throw new IllegalArgumentException("Invalid action: [" + action + ']');
        }
        }
        catch (Throwable ex) {
        	// Catches Throwable, so errors raised by the manager never escape main once the tester
        	// exists; the exit status reports them once the manager is closed.
        	ex.printStackTrace();
        	failed = true;
        }
        finally {
        	// Reached after every outcome of the dispatch; if close() itself throws, that
        	// exception leaves main and the status check below is skipped.
        	System.out.println("COM Cerrada.");
        	tester.posManager.close();
        }
        if (failed) {
        	System.exit(1);
        }
    }
               
}
