/*
 * Command-line harness that loads poslib.properties, builds a PinpadChannel from it, then runs the
 * one action named by the "action" system property. VENDER drives a second, directly held
 * SerialChannel through open, id read, idle message, card read, reader disable and PIN request,
 * printing the elapsed milliseconds of each step. SET_WKEY passes the working key to the channel,
 * which saves it. Any failure, including a missing or unknown action, is printed as a stack trace
 * and not rethrown.
 */
package cl.rallavio.poslib.pinpad;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public final class PinpadTester {

	//
	// class fields
	//

	private final SerialChannel device;

	private final String workingKey;
	
	private Properties properties=new Properties();

	private PinpadChannel channel;

	//
	// constructors and methods
	//

	private PinpadTester() throws IOException {
		super();

		// Used when the working.key system property is unset.
		workingKey = System.getProperty("working.key",
				"FFFFFFFFFFFFFFFF");

		String app = System.getProperty("app.name", "PosVirtual");
		String port = System.getProperty("port.name", "COM9");
		// Integer.getInteger falls back to 19200 when port.speed is missing or is not a number.
		int speed = Integer.getInteger("port.speed", 19200);
		device = new SerialChannel(app, port, speed);
		try (FileInputStream in = new FileInputStream("poslib.properties")) {
			properties.load(in);
		}
		
		// The channel opens its own port and reads the pinpad id here, so construction fails if
		// the loaded properties lack a 16-character working key.
		channel=new PinpadChannel(properties);
	}

	//
	// main tester method
	//
	public static void main(final String[] args) {
		try {
			PinpadTester tester = new PinpadTester();
			String action = System.getProperty("action");
			if (action == null || action.isEmpty()) {
				throw new NullPointerException("Missing 'action' property");
			}
			if ("VENDER".equals(action)) {
				long time1 = System.currentTimeMillis();
				// Opens the tester's own SerialChannel, which is separate from the one the channel
				// opened, with a 5000 ms timeout.
				tester.device.open(5000);
				long time2 = System.currentTimeMillis();
				System.out.println("open: deltaMS=" + (time2 - time1));
				long time5 = System.currentTimeMillis();
				String serialNumber1 = tester.device.readDeviceId();
				long time6 = System.currentTimeMillis();
				System.out.println("serialNumber1=[" + serialNumber1
						+ "] deltaMS=" + (time6 - time5));
				time1 = System.currentTimeMillis();
				tester.device.sendEmptyMessage();
				time2 = System.currentTimeMillis();
				System.out
						.println("displaySlideCard: deltaMS=" + (time2 - time1));
				time1 = System.currentTimeMillis();
				// The timeout of 5 is passed straight to readCard.
				CardReadResult card = tester.device.readCard(
						tester.workingKey, 5);
				time2 = System.currentTimeMillis();
				System.out.println("readCard: userName=[" + card.cardHolderName
						+ "] deltaMS=" + (time2 - time1));
				time1 = System.currentTimeMillis();
				tester.device.disableCardReader();
				time2 = System.currentTimeMillis();
				System.out.println("disableCardReader: deltaMS="
						+ (time2 - time1));
				time1 = System.currentTimeMillis();
				tester.device.requestPinBlock(card, "POR FAVOR",
						"INGRESE CLAVE", "PROCESANDO...", 5);
				time2 = System.currentTimeMillis();
				System.out.println("readPin: pinBlock=[" + card.pinBlock
						+ "] deltaMS=" + (time2 - time1));
			} else if ("SET_WKEY".equals(action)) {
				// the key itself is not printed
				System.out.println("workingKey=[****] ");
				// Writes every loaded property back to poslib.properties, including the serial
				// number that the channel constructor added.
				tester.channel.setWorkingKey(tester.workingKey,tester.properties);
				System.out.println("Set WorkingKey OK");
			} else {
				throw new IllegalArgumentException("Invalid action: [" + action
						+ "]");
			}
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

}
