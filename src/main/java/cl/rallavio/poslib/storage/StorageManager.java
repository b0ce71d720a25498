package cl.rallavio.poslib.storage;

import cl.rallavio.poslib.PoslibException;
import cl.rallavio.poslib.wservice.ws.WebItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Almacena una transacción reversa.
 */
public final class StorageManager {

    /** Directorio para la grabación de las reversas de Anulación y Ventas. */
    private String reverseDir;

    /** Directorio para la grabación de reversas POS. */
    private String reversePosDir;

    /** Serial number del pinpad. */
    private String pinpadSerial;

    /**
     * Constructor.
     * 
     * @param properties Datos de configuración, el serial number del pinpad debe estar seteado en esta configuración.
     * @throws URISyntaxException Sintaxis de URL incorrecta
     * @throws IOException Ruta no especificada
     */
    public StorageManager(final Properties properties) throws URISyntaxException, IOException {
        // Both reverse directories fall back to the absolute path of the process working directory
        // when their property is absent.
        File dir = new File("").getAbsoluteFile();

        reverseDir = properties.getProperty("cl.rallavio.poslib.storage.reverse.dir");
        if (reverseDir == null) {
            reverseDir = dir.getAbsolutePath();
        }

        reversePosDir = properties.getProperty("cl.rallavio.poslib.storage.reverse.dir.pos");
        if (reversePosDir == null) {
            reversePosDir = dir.getAbsolutePath();
        }

        // Every lookup below uses the serial as a file name prefix, so the constructor fails here
        // rather than leave it null.
        pinpadSerial = properties.getProperty("cl.rallavio.poslib.pinpad.serial.number");
        //Si no se encuentra el serial del pinpad se genera la excepción.
        if (pinpadSerial == null) {
            throw new IOException("Pinpad is not found");
        }
    }

    /**
     * Busca un archivo de transacción para reversarla.
     * 
     * @return Transacción a reversar.
     * @throws IOException Directorio no existe
     * @throws ClassNotFoundException Error de serialización
     */
    public final TransactionObject searchReverse() throws IOException, ClassNotFoundException {
        // Stays null when no file matches, so callers must handle a null result.
        TransactionObject transactionObject = null;
        String[] files;

        File directory = new File(reverseDir);

        //Si no existe el directorio se genera la excepción.
        if (!directory.exists()) {
            throw new IOException("Reverse directory does not exist.");
        }

        // list returns null on an I/O error or when the path is not a directory; both cases are
        // treated as no files.
        files = directory.list();

        if (files != null) {
            //Se buscan los archivos que corresponde al pinpad.

            for (int i = 0; i < files.length; i++) {
                //Solo se verifica si la  longitud del archivo es mayor que la del serial del pinpad.
                if (files[i].length() > pinpadSerial.length()) {
                    // Plain prefix match: a file named exactly the serial is skipped by the length
                    // check, and any longer name starting with it matches.
                    if (files[i].substring(0, pinpadSerial.length()).equals(pinpadSerial)) {
                        // Each match replaces the previous one, so with several matching files the
                        // last in list order is returned; File.list gives no ordering guarantee.
                        transactionObject = loadTransaction(new File(reverseDir + File.separator + files[i]));
                    }
                }
            }
        }
        return transactionObject;
    }

    /**
     * Busca un archivo de transacción para reversarla.
     * 
     * @param amount Monto de la transacción a reversar.
     * @param tranSequence Secuencia de la transacción a reversar.
     * @param vendorId RUT del vendedor.
     * @param boleta Número de boleta.
     * @param codMcOri Código de Rallavio original.
     * @return Transacción a reversar.
     * @throws IOException Directorio no existe
     * @throws ClassNotFoundException Error de serialización
     * @throws PoslibException Error de la librería
     */
    public final TransactionObject searchReversePOS(final BigDecimal amount, final String tranSequence,
    		final String vendorId, final String boleta, final long codMcOri) throws IOException, ClassNotFoundException, PoslibException {
        TransactionObject transactionObject = null;
        String[] files;
        // Set once a POS file for this pinpad is found; without one the method throws instead of
        // returning null.
        boolean toApprove = false;

        File directory = new File(reversePosDir);

        //Si no existe el directorio se genera la excepción.
        if (!directory.exists()) {
            throw new IOException("Reverse directory does not exist.");
        } else {
            files = directory.list();

            if (files != null) {
                //Se buscan los archivos que corresponde al pinpad.
                for (int i = 0; i < files.length; i++) {
                    //Solo se verifica si la  longitud del archivo es mayor que la del serial del pinpad.
                    if (files[i].length() > pinpadSerial.length()) {
                        //Se verifica tanto el serial como el prefijo POS.
                        String f = "POS." + pinpadSerial;

						// The length check above uses only the serial, so a name longer than the
						// serial but shorter than "POS." plus the serial makes substring throw.
						// That case becomes an empty string and never matches. Example: serial ABC
						// and file ABCDE, 5 characters, against the 7-character prefix POS.ABC.
						try {
	                        f = files[i].substring(0, f.length());
						} catch (Exception e) {
							f = "";
						}

                        if (f.equals("POS." + pinpadSerial)) {
                        	toApprove = true;
                            // Every matching file is loaded and checked in turn. A mismatch in any
                            // of them aborts the search; otherwise the last one checked is
                            // returned.
                            transactionObject = loadTransaction(new File(reversePosDir + File.separator + files[i]));
                            // The serial stored inside the object must also equal the configured
                            // one, not just the file name prefix.
                            if (!pinpadSerial.equals(transactionObject.getPinpadSerial())) {
                                throw new PoslibException("Pinpad does not match.");
                            }
                            //Se valida el archivo para saber si la transacción que se va a reversar corresponde
                            //a la transacción de la cual se informo el monto.
                            Iterator<WebItem> it = transactionObject.getTranItems().iterator();
                            // Items with other names are ignored, and a field missing from the
                            // list is not checked. Values are compared as text, and a null item
                            // value throws NullPointerException.
                            for (WebItem actItem; it.hasNext();) {
                                actItem = it.next();
                                String name = actItem.getName();
                                String value = actItem.getValue();
                                // The amount keeps its BigDecimal scale when turned to text:
                                // 1500.00 gives "1500.00", which does not match a stored "1500".
                                if ("MONTO".equals(name)) {
                                    //Verificación de monto.
                                    if (!value.equals(amount.toString())) {
                                        throw new PoslibException("Data does not match the transaction you want to reverse.");
                                    }
                                } else if ("COD_MC_ORI".equals(name)) {
                                    //Verificación del código de Rallavio original.
                                    if (!value.equals(String.valueOf(codMcOri))) {
                                        // codMcOri is compared in plain decimal form, so 12345
                                        // must be stored exactly as "12345".
                                        throw new PoslibException("Data does not match the transaction you want to reverse.");
                                    }
                                } else if ("SECUENCIA_COMERCIO".equals(name)) {
                                    //Verificación de la secuencia del comercio.
                                    if (!value.equals(tranSequence)) {
                                        throw new PoslibException("Data does not match the transaction you want to reverse.");
                                    }
                                } else if ("RUT_VENDEDOR".equals(name)) {
                                    //Verificación del RUT del vendedor.
                                    if (!value.equals(vendorId)) {
                                        throw new PoslibException("Data does not match the transaction you want to reverse.");
                                    }
                                } else if ("BOLETA".equals(name)) {
                                    //Verificación del número de boleta.
                                    if (!value.equals(boleta)) {
                                        throw new PoslibException("Data does not match the transaction you want to reverse.");
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached only when no file carries the POS prefix followed by this serial.
            if (!toApprove) {
            	throw new IOException("There are no transactions approved to reverse.");
            }
        }

        return transactionObject;
    }

    /**
     * Graba una transacción para ser reversada posteriormente si lo requiere.
     * 
     * @param posTransaction Indica si le transacción viene de caja (false) o es una transacción POS (true). 
     * @param tranItems Ítems de la transacción.
     * @param tranName Nombre de la transacción.
     * @param pinpadSerialNumber Serial number del pinpad.
     * @return Objeto de resultado de la operación.
     * @throws IOException Ruta no válida
     */
    public final GrabarReversaResult saveReverse(final boolean posTransaction, final List<WebItem> tranItems,
            final String tranName, final String pinpadSerialNumber) throws IOException {
        FileOutputStream fileOutputStream = null;
        GrabarReversaResult reverseResult = new GrabarReversaResult();
        // The file name is the configured serial, a dot and ten random capital letters. The POS
        // variant adds a leading "POS.".
        String serialReverse = pinpadSerial;

        //Se genera una cadena aleatoria de 10 letras.
        Random r = new Random();
        String randomString = "";
        for (int i = 0; i < 10; i++) {
            // nextDouble is in [0, 1), so the value runs from 65 to 90, 'A' to 'Z'; 0.5 gives 78,
            // 'N'. A name that already exists is overwritten by the FileOutputStream below.
            char c = (char) (r.nextDouble() * 26 + 65);
            randomString = randomString + c;
        }

        //Se genera la cadena final que identifica al archivo.
        serialReverse = serialReverse + "." + randomString;

        //Se crea el nombre del archivo donde se va a grabar la transacción que provendran de un POS se identifican con la cadena POS.
        File file = null;
        if (posTransaction) {
            file = new File(reversePosDir + File.separator + "POS." + serialReverse);
            // Earlier POS reverses for this serial are deleted before the new file is created
            // below. Deleting afterwards would remove the new file too. At most one POS reverse
            // per serial remains.
            deletePosReverses();
        } else {
            file = new File(reverseDir + File.separator + serialReverse);
        }

        TransactionObject transactionObject = new TransactionObject();
        transactionObject.setTranItems(tranItems);
        transactionObject.setTransactionName(tranName);
        // Stored as given; searchReversePOS later rejects the file if this differs from the
        // configured serial.
        transactionObject.setPinpadSerial(pinpadSerialNumber);

        // Opened before the try, so a failure here throws with nothing else to close.
        fileOutputStream = new FileOutputStream(file);
        DeflaterOutputStream deflaterOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            deflaterOutputStream = new DeflaterOutputStream(fileOutputStream);
            objectOutputStream = new ObjectOutputStream(deflaterOutputStream);

            objectOutputStream.writeObject(transactionObject);
        } finally {
            // Closing the object stream first pushes its buffered data through the deflater and
            // writes the compressed trailer. Closing only the file stream would leave a truncated
            // file that cannot be read. Closing an already closed stream has no effect.
            if (objectOutputStream != null) {
                objectOutputStream.close();
            }
            if (deflaterOutputStream != null) {
                deflaterOutputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return reverseResult;
    }

    /**
     * Elimina objetos de reversa para transacciones POS.
     * 
     * @throws IOException Error en el proceso de eliminación
     */
    private void deletePosReverses() throws IOException {
        // Stops at the first file that cannot be deleted and leaves the later ones in place.
        File directory = new File(reversePosDir);
        //Si no existe el directorio se genera la excepción.
        if (!directory.exists()) {
            throw new IOException("Reverse directory does not exist."); 
        }

        String[] files = directory.list();

        if (files != null) {
            //Se buscan los archivos que corresponde al pinpad que tengan el prefijo POS.
            
            for (int i = 0; i < files.length; i++) {
                String f = "POS." + pinpadSerial;
                //Solo se verifica si la  longitud del archivo es mayor que la del serial del pinpad + el prefijo POS.
                if (files[i].length() > f.length()) {
                    //Se verifica tanto el serial como el prefijo POS.
                    if (files[i].substring(0, f.length()).equals("POS." + pinpadSerial)) {
                        File file = new File(reversePosDir + File.separator + files[i]);
                        if (!file.delete()) {
                            throw new IOException("Failed to delete reverse object.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Elimina una transacción ya reversada.
     * 
     * @throws IOException Error en el proceso de eliminación
     */
    public final void deleteReverse() throws IOException {
        //Se borra el archivo del de la transacción a anular.
        File directory = new File(reverseDir);

        //Si no existe el directorio se genera la excepción.
        if (!directory.exists()) {
            throw new IOException("Reverse directory does not exist.");
        }

        // Removes every file in reverseDir that starts with the serial, not just one transaction.
        // The first failed delete throws and leaves the rest.
        String[] files = directory.list();

        if (files != null) {
            //Se buscan los archivos que corresponde al pinpad.

            for (int i = 0; i < files.length; i++) {
                //Solo se verifica si la  longitud del archivo es mayor que la del serial del pinpad.
                if (files[i].length() > pinpadSerial.length()) {
                    if (files[i].substring(0, pinpadSerial.length()).equals(pinpadSerial)) {
                        File file = new File(reverseDir + File.separator + files[i]);
                        if (!file.delete()) {
                            throw new IOException("Failed to delete reverse object.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Carga desde un archivo a objeto de transacción.
     * 
     * @param file Archivo con el objeto de traansacción.
     * @return transactionObject.
     * @throws IOException Error de lectura del archivo
     * @throws ClassNotFoundException Error de serialización
     */
    private static TransactionObject loadTransaction(final File file) throws IOException, ClassNotFoundException {
        TransactionObject transactionObject = null;

        // Must mirror saveReverse: Java serialization inside a deflate stream. A file holding
        // another class fails the cast with ClassCastException.
        FileInputStream fileInputStream = new FileInputStream(file);
        InflaterInputStream inflaterInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            inflaterInputStream = new InflaterInputStream(fileInputStream);
            objectInputStream = new ObjectInputStream(inflaterInputStream);
            transactionObject = (TransactionObject) objectInputStream.readObject();
        } finally {
            if (objectInputStream != null) {
                objectInputStream.close();
            }
            if (inflaterInputStream != null) {
                inflaterInputStream.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }

        return transactionObject;
    }
}
