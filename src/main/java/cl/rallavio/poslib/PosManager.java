/*
 * Coordinates card payments between a pinpad, a remote payment web service and local storage of
 * reverse records. Before each sale or cancellation, any stored pending reverse is checked against
 * the connected pinpad's serial, sent, and then deleted. The operation then reads the card on the
 * pinpad, sends the data to the web service and shows the outcome on the pinpad. It stores a
 * reverse record flagged approved on success, or not approved when a failure leaves the
 * server-side outcome open. Sales whose reply asks for confirmation run a second exchange: the
 * customer accepts the server's message on the pinpad and confirmarVenta is called. All settings
 * come from one Properties object, which the constructor completes with the web service endpoint
 * before the three channels are built from it.
 */
package cl.rallavio.poslib;

import cl.rallavio.poslib.pinpad.CancelException;
import cl.rallavio.poslib.pinpad.PinpadChannel;
import cl.rallavio.poslib.pinpad.PinpadException;
import cl.rallavio.poslib.pinpad.ReadCardException;
import cl.rallavio.poslib.storage.StorageManager;
import cl.rallavio.poslib.storage.TransactionObject;
import cl.rallavio.poslib.wservice.AnularResult;
import cl.rallavio.poslib.wservice.ReplyTimeoutException;
import cl.rallavio.poslib.wservice.ReverseResult;
import cl.rallavio.poslib.wservice.VenderResult;
import cl.rallavio.poslib.wservice.WebServiceChannel;
import cl.rallavio.poslib.wservice.ws.WebItem;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Implements PosManegeable and Closeable, so the pinpad link can be released through close or
 * try-with-resources. Each instance keeps one web service, pinpad and storage channel for its
 * whole life, and every operation method uses all three in a fixed order.
 */
public final class PosManager implements PosManegeable, Closeable
{
	/**
	 * Client for the payment service, created from the same Properties after the endpoint key has
	 * been written into them.
	 */
	private final WebServiceChannel webService;
	/**
	 * Pinpad device link, used for card reading, screen messages and the serial number that stored
	 * reverses are matched against.
	 */
	private final PinpadChannel pinpad;
	/**
	 * Local store of reverse records: searched at the start of each operation and written at its
	 * end.
	 */
	private final StorageManager storage;
	private String appName;
	/**
	 * Idle text put back on the pinpad screen by every finally block once an operation ends,
	 * whether it succeeded or failed.
	 */
	private String displayStatus;
	private String serverName;
	private String serverPort;
	private String serverPath;
	/**
	 * Loaded like the other settings, falling back to a fixed value when the key is absent.
	 */
	private String trackVentaRut;
	/**
	 * Duration handed to mostrarMensaje for result and error messages; parsed once in the
	 * constructor.
	 */
	private final int messageResponseTime;
	/**
	 * Duration handed to confirmarMensaje while the customer must accept the server's confirmation
	 * text.
	 */
	private final int pinpadTimeout;
	
	/**
	 * Reads each setting from props and substitutes a default when the key is absent, then builds
	 * the channels. A non-numeric timeout or response time makes Integer.parseInt throw
	 * NumberFormatException, and no PosManager is created.
	 */
	public PosManager(Properties props) throws IOException, URISyntaxException
	{
		// Fails fast with a clear message before the first property lookup would throw a less
		// explicit NullPointerException.
		if(props == null) throw new NullPointerException("props is null");
		
		String time;
		
		this.appName = props.getProperty("cl.rallavio.poslib.app.name");
		if(appName == null) appName = "JPOSV";
		displayStatus = props.getProperty("cl.rallavio.poslib.pinpad.displaystatus");
		if(displayStatus == null) displayStatus = "www.pagos.example";
		time = props.getProperty("cl.rallavio.poslib.pinpad.timeout");
		// Only a missing key gets the default here; an empty value is passed to parseInt as is,
		// unlike the response time below.
		if(time == null) time = "10";
		pinpadTimeout = Integer.parseInt(time);
		serverName = props.getProperty("cl.rallavio.poslib.wservice.server.name");
		if(serverName == null) serverName = "https://www.pagos.example";
		serverPort = props.getProperty("cl.rallavio.poslib.wservice.server.port");
		// A configured port is given a leading colon so it can be appended straight after the host
		// name; with no port the host is used alone.
		if(serverPort == null) serverPort = "";
		else serverPort = ":" + serverPort;
		serverPath = props.getProperty("cl.rallavio.poslib.wservice.server.path");
		if(serverPath == null) serverPath = "/posvirtual/PosvirtualWebService";
		// Stores the assembled endpoint back into props so the WebServiceChannel built from the
		// same props can read it, which is why this must run before that constructor. For example,
		// a host name H, port "8443" and no path setting give H + ":8443" +
		// "/posvirtual/PosvirtualWebService".
		props.setProperty("cl.rallavio.poslib.wservice.endpoint", serverName + serverPort + serverPath);
		trackVentaRut = props.getProperty("cl.rallavio.poslib.track.venta.rut");
		if(trackVentaRut == null) trackVentaRut = "6050720000000000";
		time = props.getProperty("cl.rallavio.poslib.time.message.response");
		// Both a missing and an empty value fall back to the default here.
		if(time == null || time.isEmpty()) time = "2000";
		messageResponseTime = Integer.parseInt(time);
		// The channels are built last, after every setting has been read and the endpoint stored;
		// the pinpad and storage receive the same props.
		webService = new WebServiceChannel(props);
		pinpad = new PinpadChannel(props);
		storage = new StorageManager(props);
	}
	
	/**
	 * Runs a card sale and returns the last web service reply, which is the confirmation reply
	 * when the server asked for one. It settles any stored reverse, reads the card for the amount
	 * with deferred months and installments, then sends the sale. Every failure shows a message on
	 * the pinpad and is rethrown. A not-approved reverse is stored first when the sale may already
	 * have reached the server.
	 */
	@Override
	public final VenderResult venta(BigDecimal monto, String idSecuencia, String idOperador, String idDocumento, int mesesDiferidos, int cuotas) throws Exception
	{
		if(monto == null) throw new NullPointerException("monto is null");
		// Zero is rejected along with negatives, so only strictly positive amounts reach the
		// pinpad.
		if(monto.signum() <= 0) throw new IllegalArgumentException("monto is non-positive");
		if(idOperador == null || idOperador.isEmpty()) throw new NullPointerException("idOperador is null or empty");
		if(idSecuencia == null || idSecuencia.isEmpty()) throw new NullPointerException("idSecuencia is null or empty");
		if(idDocumento == null || idDocumento.isEmpty()) throw new NullPointerException("idDocumento is null or empty");
		// Zero deferred months and zero installments are accepted; only negative values are
		// rejected.
		if(mesesDiferidos < 0) throw new IllegalArgumentException("mesesDiferidos is non-positive");
		if(cuotas < 0) throw new IllegalArgumentException("cuotas is non-positive");
		
		TransactionObject tranObject;
		
		// A reverse left by an earlier operation is sent before the new one starts. It is deleted
		// only after execReverse returns, so a failing replay leaves it stored for the next call
		// and aborts this one.
		if((tranObject = storage.searchReverse()) != null)
		{
			// The stored record must belong to the pinpad now connected. Otherwise the operation
			// stops with an IOException before any card is read, and the record stays in storage.
			if(!tranObject.getPinpadSerial().equals(pinpad.obtieneNumeroSerie())) throw new IOException("Pinpad serial number is not recognized");
			
			webService.execReverse(tranObject.getTranItems());
			storage.deleteReverse();
		}
		
		String tipoEnvio;
		// Both results start as fresh objects so the catch and finally blocks can query them even
		// when the failure happens before any call has returned.
		VenderResult result = new VenderResult();
		cl.rallavio.poslib.pinpad.VenderResult pinpadResult = new cl.rallavio.poslib.pinpad.VenderResult();
		tipoEnvio = "";
		
		try
		{
			// tipoEnvio tells the server whether the pinpad returned encrypted card data: "1" when
			// getDatosCifrados is true, "0" otherwise. It stays empty only when vender throws.
			if((pinpadResult = pinpad.vender(monto, mesesDiferidos, cuotas)).getDatosCifrados()) tipoEnvio = "1";
			else tipoEnvio = "0";
			pinpad.mostrarMensaje("PROCESANDO...", 0);
			// The fixed "B" is sent as the input mode. The reverse records below store the same
			// value under MODO_INGRESO along with every other field sent here.
			result = webService.vender(pinpadResult.getSeriePinpad(),
									   pinpadResult.getTrack1(),
									   pinpadResult.getTrack2(),
									   pinpadResult.getCardBin(),
									   pinpadResult.getCardHolderName(),
									   pinpadResult.getEmisorMandante(),
									   "B",
									   pinpadResult.getKeySerialNumber(),
									   pinpadResult.getPinblock(),
									   tipoEnvio,
									   appName,
									   mesesDiferidos,
									   monto,
									   cuotas,
									   idSecuencia,
									   idOperador,
									   idDocumento);
			
			// Only response code 1 counts as approval. Any other code shows RECHAZADO and stores
			// no reverse.
			if(result.getCodigoRespuesta() == 1)
			{
				// When confirmation is required, the customer must accept the server's message
				// within pinpadTimeout. confirmarVenta is then called with the codigoMc of the
				// first reply, and result is replaced by the confirmation reply.
				if(result.getConfirmacion())
				{
					pinpad.confirmarMensaje(result.getMensajeRespuesta(), pinpadTimeout);
					pinpad.mostrarMensaje("PROCESANDO...", 0);
					result = webService.confirmarVenta(pinpadResult.getSeriePinpad(),
													   result.getCodigoMc(),
													   pinpadResult.getEmisorMandante(),
													   appName,
													   idSecuencia,
													   idOperador);
					
					// Approval now rests on the confirmation reply. The stored record is a
					// confirmation reverse keyed by that reply's codigoMc, not a sale reverse.
					if(result.getCodigoRespuesta() == 1)
					{
						pinpad.mostrarMensaje("APROBADO", messageResponseTime);
						saveConfirmReverse(true,
										   pinpadResult.getSeriePinpad(),
										   result.getCodigoMc(),
										   pinpadResult.getEmisorMandante(),
										   appName,
										   idSecuencia,
										   idOperador);
					}
					else pinpad.mostrarMensaje("RECHAZADO", messageResponseTime);
				}
				else
				{
					// Without a confirmation step, the approved sale is stored with approved true
					// as a sale reverse holding exactly the fields passed to vender.
					pinpad.mostrarMensaje("APROBADO", messageResponseTime);
					saveSaleReverse(true,
									pinpadResult.getSeriePinpad(),
									pinpadResult.getTrack1(),
									pinpadResult.getTrack2(),
									pinpadResult.getCardBin(),
									pinpadResult.getCardHolderName(),
									pinpadResult.getEmisorMandante(),
									"B",
									pinpadResult.getKeySerialNumber(),
									pinpadResult.getPinblock(),
									tipoEnvio,
									appName,
									mesesDiferidos,
									monto,
									cuotas,
									idSecuencia,
									idOperador,
									idDocumento);
				}
			}
			else pinpad.mostrarMensaje("RECHAZADO", messageResponseTime);
		}
		catch(PinpadException e)
		{
			// A reverse is stored only when pinpadResult carries a serial, since every record is
			// keyed by it. The record is built from confirmation data when the last reply asked
			// for confirmation and from sale data otherwise, and it is flagged not approved.
			if(!pinpadResult.getSeriePinpad().isEmpty())
			{
				if(result.getConfirmacion())
				{
					saveConfirmReverse(false,
									   pinpadResult.getSeriePinpad(),
									   result.getCodigoMc(),
									   pinpadResult.getEmisorMandante(),
									   appName,
									   idSecuencia,
									   idOperador);
				}
				else
				{
					saveSaleReverse(false,
									pinpadResult.getSeriePinpad(),
									pinpadResult.getTrack1(),
									pinpadResult.getTrack2(),
									pinpadResult.getCardBin(),
									pinpadResult.getCardHolderName(),
									pinpadResult.getEmisorMandante(),
									"B",
									pinpadResult.getKeySerialNumber(),
									pinpadResult.getPinblock(),
									tipoEnvio,
									appName,
									mesesDiferidos,
									monto,
									cuotas,
									idSecuencia,
									idOperador,
									idDocumento);
				}
			}
			// Each catch shows its own message and rethrows the same exception, so the caller
			// still sees the original failure type.
			pinpad.mostrarMensaje("ERROR PIN", messageResponseTime);
			throw e;
		}
		catch(ReadCardException e)
		{
			pinpad.mostrarMensaje("ERROR DE LECTURA", messageResponseTime);
			throw e;
		}
		catch(CancelException e)
		{
			pinpad.mostrarMensaje("OP. CANCELADA", messageResponseTime);
			throw e;
		}
		catch(ReplyTimeoutException e)
		{
			// With no reply, the server-side outcome is unknown to this code, so a not-approved
			// reverse is always stored here, without the serial check used for pinpad errors.
			if(result.getConfirmacion())
			{
				saveConfirmReverse(false,
								   pinpadResult.getSeriePinpad(),
								   result.getCodigoMc(),
								   pinpadResult.getEmisorMandante(),
								   appName,
								   idSecuencia,
								   idOperador);
			}
			else
			{
				saveSaleReverse(false,
								pinpadResult.getSeriePinpad(),
								pinpadResult.getTrack1(),
								pinpadResult.getTrack2(),
								pinpadResult.getCardBin(),
								pinpadResult.getCardHolderName(),
								pinpadResult.getEmisorMandante(),
								"B",
								pinpadResult.getKeySerialNumber(),
								pinpadResult.getPinblock(),
								tipoEnvio,
								appName,
								mesesDiferidos,
								monto,
								cuotas,
								idSecuencia,
								idOperador,
								idDocumento);
			}
			pinpad.mostrarMensaje("REINTENTE...", messageResponseTime);
			throw e;
		}
		catch(Exception e)
		{
			// Any exception not matched above ends here; it gets a generic retry message and no
			// reverse is stored.
			pinpad.mostrarMensaje("REINTENTE-0...", messageResponseTime);
			throw e;
		}
		finally
		{
			// Runs on success and on every failure: the one-second pause keeps the last message
			// readable before the idle text replaces it.
			try
			{
				Thread.sleep(1000);
				pinpad.mostrarMensaje(displayStatus, 0);
			}
			catch(Exception e)
			{
				// When the idle text cannot be shown and result's response code is not 0, a
				// not-approved reverse is stored and an IOException is thrown. By Java rules, an
				// exception thrown from finally replaces any exception already propagating, and
				// also the normal return.
				if(result.getCodigoRespuesta() != 0)
				{
					if(result.getConfirmacion())
					{
						saveConfirmReverse(false,
										   pinpadResult.getSeriePinpad(),
										   result.getCodigoMc(),
										   pinpadResult.getEmisorMandante(),
										   appName,
										   idSecuencia,
										   idOperador);
					}
					else
					{
						saveSaleReverse(false,
										pinpadResult.getSeriePinpad(),
										pinpadResult.getTrack1(),
										pinpadResult.getTrack2(),
										pinpadResult.getCardBin(),
										pinpadResult.getCardHolderName(),
										pinpadResult.getEmisorMandante(),
										"B",
										pinpadResult.getKeySerialNumber(),
										pinpadResult.getPinblock(),
										tipoEnvio,
										appName,
										mesesDiferidos,
										monto,
										cuotas,
										idSecuencia,
										idOperador,
										idDocumento);
					}
					throw new IOException("Can not connect to the pinpad");
				}
				else throw e;
			}
		}
		
		// Reached only when neither the try body nor the finally block threw.
		return result;
	}

/**
 * Same flow as venta, with one extra rule: the issuer the pinpad reports for the card read must
 * equal issuer. On a mismatch an IssuerMatchCardException is thrown before anything is sent to the
 * web service.
 */
public final VenderResult ventaEmisor(String issuer, BigDecimal monto, String idSecuencia, String idOperador, String idDocumento, int mesesDiferidos, int cuotas) throws Exception
{
	// Precondition: issuer is not null, since isEmpty is called on it directly; an empty issuer is
	// rejected with IllegalArgumentException.
	if(issuer.isEmpty()) throw new IllegalArgumentException("issuer ir empty");
	if(monto == null) throw new NullPointerException("monto is null");
	if(monto.signum() <= 0) throw new IllegalArgumentException("monto is non-positive");
	if(idOperador == null || idOperador.isEmpty()) throw new NullPointerException("idOperador is null or empty");
	if(idSecuencia == null || idSecuencia.isEmpty()) throw new NullPointerException("idSecuencia is null or empty");
	if(idDocumento == null || idDocumento.isEmpty()) throw new NullPointerException("idDocumento is null or empty");
	if(mesesDiferidos < 0) throw new IllegalArgumentException("mesesDiferidos is non-positive");
	if(cuotas < 0) throw new IllegalArgumentException("cuotas is non-positive");
	
	TransactionObject tranObject;
	
	// Pending reverses are settled exactly as in venta: serial check, execReverse, then deletion.
	if((tranObject = storage.searchReverse()) != null)
	{
		if(!tranObject.getPinpadSerial().equals(pinpad.obtieneNumeroSerie())) throw new IOException("Pinpad serial number is not recognized");
		
		webService.execReverse(tranObject.getTranItems());
		storage.deleteReverse();
	}
	
	String tipoEnvio;
	VenderResult result = new VenderResult();
	cl.rallavio.poslib.pinpad.VenderResult pinpadResult = new cl.rallavio.poslib.pinpad.VenderResult();
	tipoEnvio = "";
	
	try
	{
		// pinpadResult is assigned before the comparison, so the catch blocks see the card data
		// read. The match is an exact, case-sensitive String.equals.
		if(!(pinpadResult = pinpad.vender(monto, mesesDiferidos, cuotas)).getEmisorMandante().equals(issuer)) throw new IssuerMatchCardException("The card does not match the issuer " + issuer);
		
		// From here on the steps match venta: encryption flag, sale request, optional confirmation
		// and result message.
		if(pinpadResult.getDatosCifrados()) tipoEnvio = "1";
		else tipoEnvio = "0";
		pinpad.mostrarMensaje("PROCESANDO...", 0);
		result = webService.vender(pinpadResult.getSeriePinpad(),
								   pinpadResult.getTrack1(),
								   pinpadResult.getTrack2(),
								   pinpadResult.getCardBin(),
								   pinpadResult.getCardHolderName(),
								   pinpadResult.getEmisorMandante(),
								   "B",
								   pinpadResult.getKeySerialNumber(),
								   pinpadResult.getPinblock(),
								   tipoEnvio,
								   appName,
								   mesesDiferidos,
								   monto,
								   cuotas,
								   idSecuencia,
								   idOperador,
								   idDocumento);
		
		// Code 1 approves; the confirmation branch below replaces result exactly as in venta.
		if(result.getCodigoRespuesta() == 1)
		{
			if(result.getConfirmacion())
			{
				pinpad.confirmarMensaje(result.getMensajeRespuesta(), pinpadTimeout);
				pinpad.mostrarMensaje("PROCESANDO...", 0);
				result = webService.confirmarVenta(pinpadResult.getSeriePinpad(),
												   result.getCodigoMc(),
												   pinpadResult.getEmisorMandante(),
												   appName,
												   idSecuencia,
												   idOperador);
				
				if(result.getCodigoRespuesta() == 1)
				{
					pinpad.mostrarMensaje("APROBADO", messageResponseTime);
					saveConfirmReverse(true,
									   pinpadResult.getSeriePinpad(),
									   result.getCodigoMc(),
									   pinpadResult.getEmisorMandante(),
									   appName,
									   idSecuencia,
									   idOperador);
				}
				else pinpad.mostrarMensaje("RECHAZADO", messageResponseTime);
			}
			else
			{
				pinpad.mostrarMensaje("APROBADO", messageResponseTime);
				saveSaleReverse(true,
								pinpadResult.getSeriePinpad(),
								pinpadResult.getTrack1(),
								pinpadResult.getTrack2(),
								pinpadResult.getCardBin(),
								pinpadResult.getCardHolderName(),
								pinpadResult.getEmisorMandante(),
								"B",
								pinpadResult.getKeySerialNumber(),
								pinpadResult.getPinblock(),
								tipoEnvio,
								appName,
								mesesDiferidos,
								monto,
								cuotas,
								idSecuencia,
								idOperador,
								idDocumento);
			}
		}
		else pinpad.mostrarMensaje("RECHAZADO", messageResponseTime);
	}
	catch(PinpadException e)
	{
		// Same serial guard and choice between confirmation and sale reverse as in venta.
		if(!pinpadResult.getSeriePinpad().isEmpty())
		{
			if(result.getConfirmacion())
			{
				saveConfirmReverse(false,
								   pinpadResult.getSeriePinpad(),
								   result.getCodigoMc(),
								   pinpadResult.getEmisorMandante(),
								   appName,
								   idSecuencia,
								   idOperador);
			}
			else
			{
				saveSaleReverse(false,
								pinpadResult.getSeriePinpad(),
								pinpadResult.getTrack1(),
								pinpadResult.getTrack2(),
								pinpadResult.getCardBin(),
								pinpadResult.getCardHolderName(),
								pinpadResult.getEmisorMandante(),
								"B",
								pinpadResult.getKeySerialNumber(),
								pinpadResult.getPinblock(),
								tipoEnvio,
								appName,
								mesesDiferidos,
								monto,
								cuotas,
								idSecuencia,
								idOperador,
								idDocumento);
			}
		}
		pinpad.mostrarMensaje("ERROR PIN", messageResponseTime);
		throw e;
	}
	catch(ReadCardException e)
	{
		pinpad.mostrarMensaje("ERROR DE LECTURA", messageResponseTime);
		throw e;
	}
	catch(CancelException e)
	{
		pinpad.mostrarMensaje("OP. CANCELADA", messageResponseTime);
		throw e;
	}
	catch(ReplyTimeoutException e)
	{
		// A reply timeout always stores a not-approved reverse, chosen by whether the last reply
		// asked for confirmation.
		if(result.getConfirmacion())
		{
			saveConfirmReverse(false,
							   pinpadResult.getSeriePinpad(),
							   result.getCodigoMc(),
							   pinpadResult.getEmisorMandante(),
							   appName,
							   idSecuencia,
							   idOperador);
		}
		else
		{
			saveSaleReverse(false,
							pinpadResult.getSeriePinpad(),
							pinpadResult.getTrack1(),
							pinpadResult.getTrack2(),
							pinpadResult.getCardBin(),
							pinpadResult.getCardHolderName(),
							pinpadResult.getEmisorMandante(),
							"B",
							pinpadResult.getKeySerialNumber(),
							pinpadResult.getPinblock(),
							tipoEnvio,
							appName,
							mesesDiferidos,
							monto,
							cuotas,
							idSecuencia,
							idOperador,
							idDocumento);
		}
		pinpad.mostrarMensaje("REINTENTE...", messageResponseTime);
		throw e;
	}
	catch(Exception e)
	{
		pinpad.mostrarMensaje("REINTENTE-0...", messageResponseTime);
		throw e;
	}
	finally
	{
		// Same idle-text restore and fallback reverse as in venta, including replacement of any
		// exception already in flight.
		try
		{
			Thread.sleep(1000);
			pinpad.mostrarMensaje(displayStatus, 0);
		}
		catch(Exception e)
		{
			if(result.getCodigoRespuesta() != 0)
			{
				if(result.getConfirmacion())
				{
					saveConfirmReverse(false,
									   pinpadResult.getSeriePinpad(),
									   result.getCodigoMc(),
									   pinpadResult.getEmisorMandante(),
									   appName,
									   idSecuencia,
									   idOperador);
				}
				else
				{
					saveSaleReverse(false,
									pinpadResult.getSeriePinpad(),
									pinpadResult.getTrack1(),
									pinpadResult.getTrack2(),
									pinpadResult.getCardBin(),
									pinpadResult.getCardHolderName(),
									pinpadResult.getEmisorMandante(),
									"B",
									pinpadResult.getKeySerialNumber(),
									pinpadResult.getPinblock(),
									tipoEnvio,
									appName,
									mesesDiferidos,
									monto,
									cuotas,
									idSecuencia,
									idOperador,
									idDocumento);
				}
				throw new IOException("Can not connect to the pinpad");
			}
			else throw e;
		}
	}
	
	return result;
}

	/**
	 * Runs a sale identified by a beneficiary RUT and an issuer instead of card tracks. The
	 * request uses input mode "D" and has no confirmation step on success. Approved and uncertain
	 * outcomes are stored as sale-RUT reverses.
	 */
	@Override
	public final VenderResult ventaConRut(BigDecimal monto, String rutBeneficiario, String emisor, String idSecuencia, String idOperador, String idDocumento, int mesesDiferidos, int cuotas) throws Exception
	{
		if(monto == null) throw new NullPointerException("monto is null");
		if(monto.signum() <= 0) throw new IllegalArgumentException("monto is non-positive");
		// Precondition: both the RUT and the issuer are non-null and non-empty; null and empty
		// both raise NullPointerException.
		if(rutBeneficiario == null || rutBeneficiario.isEmpty()) throw new NullPointerException("rutBeneficiario is null or empty");
		if(emisor == null || emisor.isEmpty()) throw new NullPointerException("emisor is null or empty");
		if(idOperador == null || idOperador.isEmpty()) throw new NullPointerException("idOperador is null or empty");
		if(idSecuencia == null || idSecuencia.isEmpty()) throw new NullPointerException("idSecuencia is null or empty");
		if(idDocumento == null || idDocumento.isEmpty()) throw new NullPointerException("idDocumento is null or empty");
		if(mesesDiferidos < 0) throw new IllegalArgumentException("mesesDiferidos is non-positive");
		if(cuotas < 0) throw new IllegalArgumentException("cuotas is non-positive");
		
		TransactionObject tranObject;
		// The RUT is normalised before any storage or pinpad call, so every later step sees the
		// same form; "12.345.678-k" becomes "12345678-K".
		rutBeneficiario = formatRut(rutBeneficiario);
		
		if((tranObject = storage.searchReverse()) != null)
		{
			if(!tranObject.getPinpadSerial().equals(pinpad.obtieneNumeroSerie())) throw new IOException("Pinpad serial number is not recognized");
			
			webService.execReverse(tranObject.getTranItems());
			storage.deleteReverse();
		}
		
		String tipoEnvio;
		VenderResult result = new VenderResult();
		cl.rallavio.poslib.pinpad.VenderResult pinpadResult = new cl.rallavio.poslib.pinpad.VenderResult();
		tipoEnvio = "";
		
		try
		{
			// The pinpad receives the RUT with its dash; the server and the stored records get it
			// without.
			pinpadResult = pinpad.venderRut(monto, rutBeneficiario);
			// Dash and dots are stripped only after venderRut returns, so "12345678-K" becomes
			// "12345678K". If venderRut throws, the catch blocks still store the dashed form.
			rutBeneficiario = rutBeneficiario.replace("-", "");
			rutBeneficiario = rutBeneficiario.replace(".", "");
			if(pinpadResult.getDatosCifrados()) tipoEnvio = "1";
			else tipoEnvio = "0";
			pinpad.mostrarMensaje("PROCESANDO...", 0);
			// Only the pinpad serial, key serial number and PIN block come from the card step
			// here; the beneficiary and issuer come from the caller.
			result = webService.venderRut(pinpadResult.getSeriePinpad(),
										  rutBeneficiario,
										  emisor,
										  "D",
										  pinpadResult.getKeySerialNumber(),
										  pinpadResult.getPinblock(),
										  tipoEnvio,
										  appName,
										  mesesDiferidos,
										  monto,
										  cuotas,
										  idSecuencia,
										  idOperador,
										  idDocumento);
			
			// Approval stores a sale-RUT reverse with approved true, which saveSaleRutReverse
			// files under REVERSA_VENTA_RUT.
			if(result.getCodigoRespuesta() == 1)
			{
				pinpad.mostrarMensaje("APROBADO", messageResponseTime);
				saveSaleRutReverse(true,
								   pinpadResult.getSeriePinpad(),
								   rutBeneficiario,
								   emisor,
								   "D",
								   pinpadResult.getKeySerialNumber(),
								   pinpadResult.getPinblock(),
								   tipoEnvio,
								   appName,
								   mesesDiferidos,
								   monto,
								   cuotas,
								   idSecuencia,
								   idOperador,
								   idDocumento);
			}
			else pinpad.mostrarMensaje("RECHAZADO", messageResponseTime);
		}
		catch(PinpadException e)
		{
			// With a serial present, a confirmation reverse is stored if the last reply asked for
			// confirmation, else a sale-RUT reverse, both not approved.
			if(!pinpadResult.getSeriePinpad().isEmpty())
			{
				if(result.getConfirmacion())
				{
					saveConfirmReverse(false,
									   pinpadResult.getSeriePinpad(),
									   result.getCodigoMc(),
									   pinpadResult.getEmisorMandante(),
									   appName,
									   idSecuencia,
									   idOperador);
				}
				else
				{
					saveSaleRutReverse(false,
									   pinpadResult.getSeriePinpad(),
									   rutBeneficiario,
									   emisor,
									   "D",
									   pinpadResult.getKeySerialNumber(),
									   pinpadResult.getPinblock(),
									   tipoEnvio,
									   appName,
									   mesesDiferidos,
									   monto,
									   cuotas,
									   idSecuencia,
									   idOperador,
									   idDocumento);
				}
			}
			pinpad.mostrarMensaje("ERROR PIN", messageResponseTime);
			throw e;
		}
		catch(ReadCardException e)
		{
			pinpad.mostrarMensaje("ERROR DE LECTURA", messageResponseTime);
			throw e;
		}
		catch(CancelException e)
		{
			pinpad.mostrarMensaje("OP. CANCELADA", messageResponseTime);
			throw e;
		}
		catch(ReplyTimeoutException e)
		{
			// A reply timeout always stores a not-approved sale-RUT reverse, without checking the
			// serial.
			saveSaleRutReverse(false,
							   pinpadResult.getSeriePinpad(),
							   rutBeneficiario,
							   emisor,
							   "D",
							   pinpadResult.getKeySerialNumber(),
							   pinpadResult.getPinblock(),
							   tipoEnvio,
							   appName,
							   mesesDiferidos,
							   monto,
							   cuotas,
							   idSecuencia,
							   idOperador,
							   idDocumento);
			pinpad.mostrarMensaje("REINTENTE...", messageResponseTime);
			throw e;
		}
		catch(IOException e)
		{
			// Only IOException gets the generic retry message in this method. Other exceptions
			// pass to the caller with no pinpad message beyond the finally block's idle text.
			pinpad.mostrarMensaje("REINTENTE-0...", messageResponseTime);
			throw e;
		}
		finally
		{
			try
			{
				Thread.sleep(1000);
				pinpad.mostrarMensaje(displayStatus, 0);
			}
			catch(Exception e)
			{
				// Same fallback as in venta: when the idle text fails and the response code is not
				// 0, the reverse is stored and an IOException replaces the pending outcome.
				if(result.getCodigoRespuesta() != 0)
				{
					if(result.getConfirmacion())
					{
						saveConfirmReverse(false,
										   pinpadResult.getSeriePinpad(),
										   result.getCodigoMc(),
										   pinpadResult.getEmisorMandante(),
										   appName,
										   idSecuencia,
										   idOperador);
					}
					else
					{
						saveSaleRutReverse(false,
										   pinpadResult.getSeriePinpad(),
										   rutBeneficiario,
										   emisor,
										   "D",
										   pinpadResult.getKeySerialNumber(),
										   pinpadResult.getPinblock(),
										   tipoEnvio,
										   appName,
										   mesesDiferidos,
										   monto,
										   cuotas,
										   idSecuencia,
										   idOperador,
										   idDocumento);
					}
					throw new IOException("Can not connect to the pinpad");
				}
				else throw e;
			}
		}
		
		return result;
	}
	
	/**
	 * Cancels an earlier transaction identified by codigoMc. The card is read through
	 * pinpad.anular, the cancellation is sent with input mode "B", and approval stores a
	 * cancellation reverse. There is no confirmation step.
	 */
	@Override
	public final AnularResult anulacion(long codigoMc, String idSecuencia, String idOperador, String idDocumento) throws Exception
	{
		// Zero and negative transaction codes are rejected before any stored reverse is touched.
		if(codigoMc <= 0) throw new IllegalArgumentException("codigoMc is non-positive");
		if(idOperador == null || idOperador.isEmpty()) throw new NullPointerException("idOperador is null or empty");
		if(idSecuencia == null || idSecuencia.isEmpty()) throw new NullPointerException("idSecuencia is null or empty");
		if(idDocumento == null || idDocumento.isEmpty()) throw new NullPointerException("idDocumento is null or empty");
		
		TransactionObject tranObject;
		
		if((tranObject = storage.searchReverse()) != null)
		{
			if(!tranObject.getPinpadSerial().equals(pinpad.obtieneNumeroSerie())) throw new IOException("Pinpad serial number is not recognized");
			
			webService.execReverse(tranObject.getTranItems());
			storage.deleteReverse();
		}
		
		String tipoEnvio;
		AnularResult result = new AnularResult();
		cl.rallavio.poslib.pinpad.AnularResult pinpadResult = new cl.rallavio.poslib.pinpad.AnularResult();
		tipoEnvio = "";
		
		try
		{
			// As in the sales, tipoEnvio is "1" for encrypted card data and "0" otherwise.
			if((pinpadResult = pinpad.anular(codigoMc)).getDatosCifrados()) tipoEnvio = "1";
			else tipoEnvio = "0";
			pinpad.mostrarMensaje("PROCESANDO...", 0);
			result = webService.anular(pinpadResult.getSeriePinpad(),
									   pinpadResult.getTrack1(),
									   pinpadResult.getTrack2(),
									   pinpadResult.getEmisorMandante(),
									   "B",
									   pinpadResult.getKeySerialNumber(),
									   pinpadResult.getPinblock(),
									   tipoEnvio,
									   appName,
									   idSecuencia,
									   idOperador,
									   idDocumento,
									   codigoMc);
			
			// Code 1 shows APROBADO and stores the cancellation with approved true; the original
			// codigoMc is kept in the record as COD_MC_ORI.
			if(result.getCodigoRespuesta() == 1)
			{
				pinpad.mostrarMensaje("APROBADO", messageResponseTime);
				saveCancelReverse(true,
								  pinpadResult.getSeriePinpad(),
								  pinpadResult.getTrack1(),
								  pinpadResult.getTrack2(),
								  pinpadResult.getEmisorMandante(),
								  "B",
								  pinpadResult.getKeySerialNumber(),
								  pinpadResult.getPinblock(),
								  tipoEnvio,
								  appName,
								  idSecuencia,
								  idOperador,
								  idDocumento,
								  codigoMc);
			}
			else pinpad.mostrarMensaje("RECHAZADO", messageResponseTime);
		}
		catch(PinpadException e)
		{
			// The PinpadException path in both cancellation methods guards on the serial, just as
			// the sale methods do, and stores the uncertain cancellation as a pending reverse.
			if(!pinpadResult.getSeriePinpad().isEmpty())
			{
				saveCancelReverse(false,
								  pinpadResult.getSeriePinpad(),
								  pinpadResult.getTrack1(),
								  pinpadResult.getTrack2(),
								  pinpadResult.getEmisorMandante(),
								  "B",
								  pinpadResult.getKeySerialNumber(),
								  pinpadResult.getPinblock(),
								  tipoEnvio,
								  appName,
								  idSecuencia,
								  idOperador,
								  idDocumento,
								  codigoMc);
			}
			pinpad.mostrarMensaje("ERROR PIN", messageResponseTime);
			throw e;
		}
		catch(ReadCardException e)
		{
			pinpad.mostrarMensaje("ERROR DE LECTURA", messageResponseTime);
			throw e;
		}
		catch(CancelException e)
		{
			pinpad.mostrarMensaje("OP. CANCELADA", messageResponseTime);
			throw e;
		}
		catch(ReplyTimeoutException e)
		{
			// A reply timeout always stores a not-approved cancellation reverse.
			saveCancelReverse(false,
							  pinpadResult.getSeriePinpad(),
							  pinpadResult.getTrack1(),
							  pinpadResult.getTrack2(),
							  pinpadResult.getEmisorMandante(),
							  "B",
							  pinpadResult.getKeySerialNumber(),
							  pinpadResult.getPinblock(),
							  tipoEnvio,
							  appName,
							  idSecuencia,
							  idOperador,
							  idDocumento,
							  codigoMc);
			pinpad.mostrarMensaje("REINTENTE...", messageResponseTime);
			throw e;
		}
		catch(Exception e)
		{
			pinpad.mostrarMensaje("REINTENTE-0...", messageResponseTime);
			throw e;
		}
		finally
		{
			try
			{
				Thread.sleep(1000);
				pinpad.mostrarMensaje(displayStatus, 0);
			}
			catch(Exception e)
			{
				// A failure to restore the idle text with a nonzero response code stores a
				// not-approved cancellation reverse and throws IOException.
				if(result.getCodigoRespuesta() != 0)
				{
					saveCancelReverse(false,
									  pinpadResult.getSeriePinpad(),
									  pinpadResult.getTrack1(),
									  pinpadResult.getTrack2(),
									  pinpadResult.getEmisorMandante(),
									  "B",
									  pinpadResult.getKeySerialNumber(),
									  pinpadResult.getPinblock(),
									  tipoEnvio,
									  appName,
									  idSecuencia,
									  idOperador,
									  idDocumento,
									  codigoMc);
					throw new IOException("Can not connect to the pinpad");
				}
				else throw e;
			}
		}
		
		return result;
	}

/**
 * Same flow as anulacion, except that the issuer the pinpad reports for the card must equal
 * issuer, or an IssuerMatchCardException is thrown before the web service call. Only codigoMc and
 * the three identifiers are validated up front.
 */
public final AnularResult anulacionEmisor(String issuer, long codigoMc, String idSecuencia, String idOperador, String idDocumento) throws Exception
{
	if(codigoMc <= 0) throw new IllegalArgumentException("codigoMc is non-positive");
	if(idOperador == null || idOperador.isEmpty()) throw new NullPointerException("idOperador is null or empty");
	if(idSecuencia == null || idSecuencia.isEmpty()) throw new NullPointerException("idSecuencia is null or empty");
	if(idDocumento == null || idDocumento.isEmpty()) throw new NullPointerException("idDocumento is null or empty");
	
	TransactionObject tranObject;
	
	if((tranObject = storage.searchReverse()) != null)
	{
		// As in every operation, a stored reverse from another pinpad aborts the call with an
		// IOException.
		if(!tranObject.getPinpadSerial().equals(pinpad.obtieneNumeroSerie())) throw new IOException("Pinpad serial number is not recognized");
		
		webService.execReverse(tranObject.getTranItems());
		storage.deleteReverse();
	}
	
	String tipoEnvio;
	AnularResult result = new AnularResult();
	cl.rallavio.poslib.pinpad.AnularResult pinpadResult = new cl.rallavio.poslib.pinpad.AnularResult();
	tipoEnvio = "";
	
	try
	{
		// pinpadResult is assigned before the check, so the catch blocks can use the card data
		// read.
		if(!(pinpadResult = pinpad.anular(codigoMc)).getEmisorMandante().equals(issuer)) throw new IssuerMatchCardException("The card does not match the issuer " + issuer);
		
		if(pinpadResult.getDatosCifrados()) tipoEnvio = "1";
		else tipoEnvio = "0";
		pinpad.mostrarMensaje("PROCESANDO...", 0);
		result = webService.anular(pinpadResult.getSeriePinpad(),
								   pinpadResult.getTrack1(),
								   pinpadResult.getTrack2(),
								   pinpadResult.getEmisorMandante(),
								   "B",
								   pinpadResult.getKeySerialNumber(),
								   pinpadResult.getPinblock(),
								   tipoEnvio,
								   appName,
								   idSecuencia,
								   idOperador,
								   idDocumento,
								   codigoMc);
		
		// Approval stores a cancellation reverse with approved true, exactly as in anulacion.
		if(result.getCodigoRespuesta() == 1)
		{
			pinpad.mostrarMensaje("APROBADO", messageResponseTime);
			saveCancelReverse(true,
							  pinpadResult.getSeriePinpad(),
							  pinpadResult.getTrack1(),
							  pinpadResult.getTrack2(),
							  pinpadResult.getEmisorMandante(),
							  "B",
							  pinpadResult.getKeySerialNumber(),
							  pinpadResult.getPinblock(),
							  tipoEnvio,
							  appName,
							  idSecuencia,
							  idOperador,
							  idDocumento,
							  codigoMc);
		}
		else pinpad.mostrarMensaje("RECHAZADO", messageResponseTime);
	}
	catch(PinpadException e)
	{
		if(!pinpadResult.getSeriePinpad().isEmpty())
		{
			saveCancelReverse(false,
							  pinpadResult.getSeriePinpad(),
							  pinpadResult.getTrack1(),
							  pinpadResult.getTrack2(),
							  pinpadResult.getEmisorMandante(),
							  "B",
							  pinpadResult.getKeySerialNumber(),
							  pinpadResult.getPinblock(),
							  tipoEnvio,
							  appName,
							  idSecuencia,
							  idOperador,
							  idDocumento,
							  codigoMc);
		}
		pinpad.mostrarMensaje("ERROR PIN", messageResponseTime);
		throw e;
	}
	catch(ReadCardException e)
	{
		pinpad.mostrarMensaje("ERROR DE LECTURA", messageResponseTime);
		throw e;
	}
	catch(CancelException e)
	{
		pinpad.mostrarMensaje("OP. CANCELADA", messageResponseTime);
		throw e;
	}
	catch(ReplyTimeoutException e)
	{
		// A reply timeout stores a not-approved cancellation reverse without checking the serial.
		saveCancelReverse(false,
						  pinpadResult.getSeriePinpad(),
						  pinpadResult.getTrack1(),
						  pinpadResult.getTrack2(),
						  pinpadResult.getEmisorMandante(),
						  "B",
						  pinpadResult.getKeySerialNumber(),
						  pinpadResult.getPinblock(),
						  tipoEnvio,
						  appName,
						  idSecuencia,
						  idOperador,
						  idDocumento,
						  codigoMc);
		pinpad.mostrarMensaje("REINTENTE...", messageResponseTime);
		throw e;
	}
	catch(Exception e)
	{
		pinpad.mostrarMensaje("REINTENTE-0...", messageResponseTime);
		throw e;
	}
	finally
	{
		try
		{
			Thread.sleep(1000);
			pinpad.mostrarMensaje(displayStatus, 0);
		}
		catch(Exception e)
		{
			// Same idle-text fallback as anulacion.
			if(result.getCodigoRespuesta() != 0)
			{
				saveCancelReverse(false,
								  pinpadResult.getSeriePinpad(),
								  pinpadResult.getTrack1(),
								  pinpadResult.getTrack2(),
								  pinpadResult.getEmisorMandante(),
								  "B",
								  pinpadResult.getKeySerialNumber(),
								  pinpadResult.getPinblock(),
								  tipoEnvio,
								  appName,
								  idSecuencia,
								  idOperador,
								  idDocumento,
								  codigoMc);
				throw new IOException("Can not connect to the pinpad");
			}
			else throw e;
		}
	}
	
	return result;
}

	/**
	 * Cancels a RUT-based transaction by codigoMc. The pinpad handles the RUT, the server receives
	 * it without dash or dots, and outcomes are stored as RUT cancellation reverses.
	 */
	@Override
	public final AnularResult anulacionConRut(String rutBeneficiario, String emisor, long codigoMc, String idSecuencia, String idOperador, String idDocumento) throws Exception
	{
		if(codigoMc <= 0) throw new IllegalArgumentException("codigoMc is non-positive");
		if(rutBeneficiario == null || rutBeneficiario.isEmpty()) throw new NullPointerException("rutBeneficiario is null or empty");
		if(idOperador == null || idOperador.isEmpty()) throw new NullPointerException("idOperador is null or empty");
		if(idSecuencia == null || idSecuencia.isEmpty()) throw new NullPointerException("idSecuencia is null or empty");
		if(idDocumento == null || idDocumento.isEmpty()) throw new NullPointerException("idDocumento is null or empty");
		
		TransactionObject tranObject;
		// The RUT is normalised to "NUMBER-CHECKDIGIT" before the pinpad call, as in ventaConRut.
		rutBeneficiario = formatRut(rutBeneficiario);
		
		if((tranObject = storage.searchReverse()) != null)
		{
			if(!tranObject.getPinpadSerial().equals(pinpad.obtieneNumeroSerie())) throw new IOException("Pinpad serial number is not recognized");
			
			webService.execReverse(tranObject.getTranItems());
			storage.deleteReverse();
		}
		
		String tipoEnvio;
		AnularResult result = new AnularResult();
		cl.rallavio.poslib.pinpad.AnularResult pinpadResult = new cl.rallavio.poslib.pinpad.AnularResult();
		tipoEnvio = "";
		
		try
		{
			// The pinpad receives the dashed form; stripping follows only after it returns.
			pinpadResult = pinpad.anularRut(codigoMc, rutBeneficiario);
			// After this line "12345678-K" is "12345678K", the form sent to anularRut and stored
			// in the reverse records.
			rutBeneficiario = rutBeneficiario.replace("-", "");
			rutBeneficiario = rutBeneficiario.replace(".", "");
			if(pinpadResult.getDatosCifrados()) tipoEnvio = "1";
			else tipoEnvio = "0";
			pinpad.mostrarMensaje("PROCESANDO...", 0);
			result = webService.anularRut(pinpadResult.getSeriePinpad(),
										  rutBeneficiario,
										  emisor,
										  "D",
										  pinpadResult.getKeySerialNumber(),
										  pinpadResult.getPinblock(),
										  tipoEnvio,
										  appName,
										  idSecuencia,
										  idOperador,
										  idDocumento,
										  codigoMc);
			
			// Approval stores a RUT cancellation reverse with approved true.
			if(result.getCodigoRespuesta() == 1)
			{
				pinpad.mostrarMensaje("APROBADO", messageResponseTime);
				saveCancelRutReverse(true,
									 pinpadResult.getSeriePinpad(),
									 rutBeneficiario,
									 emisor,
									 "D",
									 pinpadResult.getKeySerialNumber(),
									 pinpadResult.getPinblock(),
									 tipoEnvio,
									 appName,
									 idSecuencia,
									 idOperador,
									 idDocumento,
									 codigoMc);
			}
			else pinpad.mostrarMensaje("RECHAZADO", messageResponseTime);
		}
		catch(PinpadException e)
		{
			// On a pinpad error a RUT cancellation reverse is stored only when a serial is known.
			if(!pinpadResult.getSeriePinpad().isEmpty())
			{
				saveCancelRutReverse(false,
									 pinpadResult.getSeriePinpad(),
									 rutBeneficiario,
									 emisor,
									 "D",
									 pinpadResult.getKeySerialNumber(),
									 pinpadResult.getPinblock(),
									 tipoEnvio,
									 appName,
									 idSecuencia,
									 idOperador,
									 idDocumento,
									 codigoMc);
			}
			pinpad.mostrarMensaje("ERROR PIN", messageResponseTime);
			throw e;
		}
		catch(ReadCardException e)
		{
			pinpad.mostrarMensaje("ERROR DE LECTURA", messageResponseTime);
			throw e;
		}
		catch(CancelException e)
		{
			pinpad.mostrarMensaje("OP. CANCELADA", messageResponseTime);
			throw e;
		}
		catch(ReplyTimeoutException e)
		{
			// A reply timeout always stores a not-approved RUT cancellation reverse.
			saveCancelRutReverse(false,
								 pinpadResult.getSeriePinpad(),
								 rutBeneficiario,
								 emisor,
								 "D",
								 pinpadResult.getKeySerialNumber(),
								 pinpadResult.getPinblock(),
								 tipoEnvio,
								 appName,
								 idSecuencia,
								 idOperador,
								 idDocumento,
								 codigoMc);
			pinpad.mostrarMensaje("REINTENTE...", messageResponseTime);
			throw e;
		}
		catch(IOException e)
		{
			// As in ventaConRut, only IOException gets the generic retry message here.
			pinpad.mostrarMensaje("REINTENTE-0...", messageResponseTime);
			throw e;
		}
		finally
		{
			try
			{
				Thread.sleep(1000);
				pinpad.mostrarMensaje(displayStatus, 0);
			}
			catch(Exception e)
			{
				// Same idle-text fallback: a stored not-approved reverse and a thrown IOException
				// when the response code is not 0.
				if(result.getCodigoRespuesta() != 0)
				{
					saveCancelRutReverse(false,
										 pinpadResult.getSeriePinpad(),
										 rutBeneficiario,
										 emisor,
										 "D",
										 pinpadResult.getKeySerialNumber(),
										 pinpadResult.getPinblock(),
										 tipoEnvio,
										 appName,
										 idSecuencia,
										 idOperador,
										 idDocumento,
										 codigoMc);
					throw new IOException("Can not connect to the pinpad");
				}
				else throw e;
			}
		}
		
		return result;
	}
	
	/**
	 * Reverses a transaction on the caller's request. Storage is searched by amount, sequence,
	 * operator, document and transaction code, and the record's items are sent through
	 * execReverse. The pinpad is not used and no serial is checked here.
	 */
	@Override
	public final ReverseResult reversaCaja(BigDecimal monto, String idSecuencia, String idOperador, String idDocumento, long codigoMC) throws PoslibException, IOException, ClassNotFoundException
	{
		TransactionObject tranObject;
		
		tranObject = storage.searchReversePOS(monto, idSecuencia, idOperador, idDocumento, codigoMC);
		// The web service reply is returned as is; this method does not delete the record.
		return webService.execReverse(tranObject.getTranItems());
	}
	
	/**
	 * Builds the name/value items of a sale and hands them to storage as a REVERSA_VENTA record
	 * for the given serial. newWebItem rejects null values, so a null field makes this throw
	 * NullPointerException before anything is stored.
	 */
	private void saveSaleReverse(boolean approved, String posSerial, String track1, String track2, int pan, String cardName, String issuer, String ingresoModo, String ksn, String pinBlock, String tipoEnvio, String app, int meses, BigDecimal monto, int cuotas, String idSecuencia, String idOperador, String idDocumento) throws IOException
	{
		// The capacity of 10 is only a starting size; the list grows to hold all 20 items.
		List<WebItem> lst = new ArrayList<>(10);
		
		lst.add(newWebItem("TIPO_TX", "REVERSA_VENTA"));
		lst.add(newWebItem("SERIE_TERM", posSerial));
		lst.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
		// Date and time are taken when the record is built, not when the sale happened; they are
		// formatted as yyyyMMdd and HH:mm.
		lst.add(newWebItem("FECHA", currentDate()));
		lst.add(newWebItem("HORA", currentTime()));
		lst.add(newWebItem("TRACK1", track1));
		lst.add(newWebItem("TRACK2", track2));
		// The card BIN arrives as an int and is stored as its decimal text.
		lst.add(newWebItem("PAN", String.valueOf(pan)));
		lst.add(newWebItem("TARJETA_NOMBRE", cardName));
		lst.add(newWebItem("EMISOR_MANDANTE", issuer));
		// BigDecimal.toString keeps the scale, so an amount of 1500.00 is stored as "1500.00".
		lst.add(newWebItem("MONTO", monto.toString()));
		lst.add(newWebItem("CUOTAS", String.valueOf(cuotas)));
		lst.add(newWebItem("RUT_VENDEDOR", idOperador));
		lst.add(newWebItem("BOLETA", idDocumento));
		lst.add(newWebItem("MESES_DIFERIDO", String.valueOf(meses)));
		lst.add(newWebItem("MODO_INGRESO", ingresoModo));
		lst.add(newWebItem("KSN", ksn));
		lst.add(newWebItem("PINBLOCK", pinBlock));
		lst.add(newWebItem("DATOS_CIFRADOS", tipoEnvio));
		lst.add(newWebItem("APLICACION", app));
		
		storage.saveReverse(approved, lst, "REVERSA_VENTA", posSerial);
	}
	
	/**
	 * Same items as a card sale minus tracks, BIN and cardholder name, plus RUT_BENEFICIARIO and a
	 * TIPO_TRX of VENTA_RUT. It is stored under REVERSA_VENTA_RUT, while TIPO_TX stays
	 * REVERSA_VENTA.
	 */
	private void saveSaleRutReverse(boolean approved, String posSerial, String rut, String issuer, String inputMode, String ksn, String pinBlock, String tipoEnvio, String app, int meses, BigDecimal monto, int cuotas, String idSecuencia, String idOperador, String idDocumento) throws IOException
	{
		List<WebItem> lst = new ArrayList<>(10);
		
		lst.add(newWebItem("TIPO_TX", "REVERSA_VENTA"));
		lst.add(newWebItem("TIPO_TRX", "VENTA_RUT"));
		lst.add(newWebItem("SERIE_TERM", posSerial));
		lst.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
		lst.add(newWebItem("FECHA", currentDate()));
		lst.add(newWebItem("HORA", currentTime()));
		lst.add(newWebItem("RUT_BENEFICIARIO", rut));
		lst.add(newWebItem("EMISOR_MANDANTE", issuer));
		lst.add(newWebItem("MONTO", monto.toString()));
		lst.add(newWebItem("CUOTAS", String.valueOf(cuotas)));
		lst.add(newWebItem("RUT_VENDEDOR", idOperador));
		lst.add(newWebItem("BOLETA", idDocumento));
		lst.add(newWebItem("MESES_DIFERIDO", String.valueOf(meses)));
		lst.add(newWebItem("MODO_INGRESO", inputMode));
		lst.add(newWebItem("KSN", ksn));
		lst.add(newWebItem("PINBLOCK", pinBlock));
		lst.add(newWebItem("DATOS_CIFRADOS", tipoEnvio));
		lst.add(newWebItem("APLICACION", app));
		
		storage.saveReverse(approved, lst, "REVERSA_VENTA_RUT", posSerial);
	}
	
	/**
	 * Stores a cancellation's fields as REVERSA_ANULA. COD_MC_ORI holds the transaction code that
	 * was being cancelled.
	 */
	private void saveCancelReverse(boolean approved, String posSerial, String track1, String track2, String issuer, String inputMode, String ksn, String pinBlock, String tipoEnvio, String app, String idSecuencia, String idOperador, String idDocumento, long trxId) throws IOException
	{
		List<WebItem> lst = new ArrayList<>(10);
		
		lst.add(newWebItem("TIPO_TX", "REVERSA_ANULA"));
		lst.add(newWebItem("SERIE_TERM", posSerial));
		lst.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
		lst.add(newWebItem("FECHA", currentDate()));
		lst.add(newWebItem("HORA", currentTime()));
		lst.add(newWebItem("TRACK1", track1));
		lst.add(newWebItem("TRACK2", track2));
		lst.add(newWebItem("EMISOR_MANDANTE", issuer));
		lst.add(newWebItem("RUT_VENDEDOR", idOperador));
		lst.add(newWebItem("BOLETA", idDocumento));
		lst.add(newWebItem("MODO_INGRESO", inputMode));
		lst.add(newWebItem("KSN", ksn));
		lst.add(newWebItem("PINBLOCK", pinBlock));
		lst.add(newWebItem("DATOS_CIFRADOS", tipoEnvio));
		lst.add(newWebItem("APLICACION", app));
		lst.add(newWebItem("COD_MC_ORI", String.valueOf(trxId)));
		
		storage.saveReverse(approved, lst, "REVERSA_ANULA", posSerial);
	}
	
	/**
	 * RUT variant of the cancellation record. It uses the same REVERSA_ANULA type and COD_MC_ORI,
	 * with the beneficiary RUT in place of the track data.
	 */
	private void saveCancelRutReverse(boolean approved, String posSerial, String rut, String emisor, String inputMode, String ksn, String pinBlock, String tipoEnvio, String app, String idSecuencia, String idOperador, String idDocumento, long trxId) throws IOException
	{
		List<WebItem> lst = new ArrayList<>(10);
		
		lst.add(newWebItem("TIPO_TX", "REVERSA_ANULA"));
		lst.add(newWebItem("SERIE_TERM", posSerial));
		lst.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
		lst.add(newWebItem("FECHA", currentDate()));
		lst.add(newWebItem("HORA", currentTime()));
		lst.add(newWebItem("RUT_BENEFICIARIO", rut));
		lst.add(newWebItem("EMISOR_MANDANTE", emisor));
		lst.add(newWebItem("RUT_VENDEDOR", idOperador));
		lst.add(newWebItem("BOLETA", idDocumento));
		lst.add(newWebItem("MODO_INGRESO", inputMode));
		lst.add(newWebItem("KSN", ksn));
		lst.add(newWebItem("PINBLOCK", pinBlock));
		lst.add(newWebItem("DATOS_CIFRADOS", tipoEnvio));
		lst.add(newWebItem("APLICACION", app));
		lst.add(newWebItem("COD_MC_ORI", String.valueOf(trxId)));
		
		storage.saveReverse(approved, lst, "REVERSA_ANULA", posSerial);
	}
	
	/**
	 * Stores a confirmation exchange as REVERSA_CONFIRMACION. It carries only the serial, the
	 * related codigoMc, sequence, operator, issuer, application and timestamp.
	 */
	private void saveConfirmReverse(boolean approved, String posSerial, long trxId, String emisor, String app, String idSecuencia, String idOperador) throws IOException
	{
		List<WebItem> lst = new ArrayList<>(10);
		
		lst.add(newWebItem("TIPO_TX", "REVERSA_CONFIRMACION"));
		lst.add(newWebItem("SERIE_TERM", posSerial));
		lst.add(newWebItem("CODIGO_MC_RELACION", String.valueOf(trxId)));
		lst.add(newWebItem("SECUENCIA_COMERCIO", idSecuencia));
		lst.add(newWebItem("FECHA", currentDate()));
		lst.add(newWebItem("HORA", currentTime()));
		lst.add(newWebItem("EMISOR_MANDANTE", emisor));
		lst.add(newWebItem("RUT_VENDEDOR", idOperador));
		lst.add(newWebItem("APLICACION", app));
		
		storage.saveReverse(approved, lst, "REVERSA_CONFIRMACION", posSerial);
	}
	
	/**
	 * Closes the pinpad channel; the web service and storage channels are not closed here.
	 */
	@Override
	public final void close() throws IOException
	{
		pinpad.close();
	}
	
	/**
	 * Wraps one name and value in a WebItem. Empty values are accepted, a null value raises
	 * NullPointerException, and an empty name raises NullPointerException too, despite being a
	 * value problem.
	 */
	private static WebItem newWebItem(String name, String value)
	{
		if(name.isEmpty()) throw new NullPointerException("WebItem name is null or empty");
		if(value == null) throw new NullPointerException("WebItem value is null");
		
		WebItem webItem = new WebItem();
		
		webItem.setName(name);
		webItem.setValue(value);
		
		return webItem;
	}
	
	/**
	 * SimpleDateFormat is not thread-safe, so each shared formatter is used only under a lock on
	 * itself.
	 */
	private static String currentDate()
	{
		synchronized(dateFormat)
		{
			return dateFormat.format(new Date());
		}
	}
	
	/**
	 * Locks timeFormat for the same reason; the result is hours and minutes on a 24-hour clock,
	 * for example "09:05".
	 */
	private static String currentTime()
	{
		synchronized(timeFormat)
		{
			return timeFormat.format(new Date());
		}
	}
	
	/**
	 * Both formatters use the JVM's default time zone and are created at class load, before any
	 * method can run.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	
	// Normalizes a RUT to the form "NUMBER-CHECKDIGIT", upper-cased and without dots
	private static String formatRut(String rut)
	{
		// Upper-casing comes first so a lowercase check digit k becomes K. All dashes and dots are
		// then removed, so "12.345.678-k" becomes "12345678K".
		rut = rut.toUpperCase().replace("-", "").replace(".", "");
		
		// The last remaining character is taken as the check digit, so "12345678K" yields
		// "12345678-K". An input left empty after stripping makes substring throw
		// StringIndexOutOfBoundsException.
		char dgt = rut.substring(rut.length() - 1).charAt(0);
		rut = rut.substring(0, rut.length() - 1);
		
		return rut + "-" + dgt;
	}
}
