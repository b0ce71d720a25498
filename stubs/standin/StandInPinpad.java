/*
 * Stand-in pinpad: the pinpad is a device that can't be had here, so this program plays it on the
 * far end of a socat pty pair. It answers the frames that SerialChannel and PinpadChannel send, as
 * they parse them, with the card, PIN, keys and serial it was started with.
 *
 *   socat pty,raw,echo=0,link=/tmp/pinpadA pty,raw,echo=0,link=/tmp/pinpadB &
 *   java -cp 'target/classes:target/lib/*' -Dtrack2=6060751234567890=2512101 -Dpin=1234 standin.StandInPinpad /tmp/pinpadB
 *
 * System properties: serial (15 characters), track1, track2, track3, holder, encrypted (0 or 1),
 * pin, keys (the keys pressed at each confirmation, in turn and over again: '#' accept, '*' cancel),
 * unplug (a display text: once it is shown, the pinpad answers nothing more, as if unplugged).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StandInPinpad {

    private static final int STX = 2, ETX = 3, ACK = 6, NAK = 21, SUB = 26, FS = 28;

    private final String serial = System.getProperty("serial", "PP0000000000001");
    private final String track1 = System.getProperty("track1", "");
    private final String track2 = System.getProperty("track2", "6281561234567890=25121010000000000000");
    private final String track3 = System.getProperty("track3", "");
    private final String holder = System.getProperty("holder", "CLIENTE PRUEBA");
    private final String encrypted = System.getProperty("encrypted", "0");
    private final String pin = System.getProperty("pin", "1234");
    private final String keys = System.getProperty("keys", "#");
    private final String unplug = System.getProperty("unplug", "");

    private int keyIndex;
    private int pinCount;
    private boolean unplugged;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            throw new IllegalArgumentException("Usage: StandInPinpad <pty path>");
        }
        new StandInPinpad().run(args[0]);
    }

    private void run(String path) throws IOException {
        if (serial.length() != 15) {
            throw new IllegalArgumentException("serial must have 15 characters: " + serial);
        }
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(path)) {
            System.out.println("pinpad " + serial + " ready on " + path);
            for (int b; (b = in.read()) >= 0;) {
                // Bytes outside a frame, such as the host's ACKs, are ignored.
                if (b != STX) {
                    continue;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte lrc = 0;
                while ((b = in.read()) >= 0 && b != ETX) {
                    body.write(b);
                    lrc ^= b;
                }
                if (b < 0 || (b = in.read()) < 0) {
                    break;
                }
                if ((byte) (lrc ^ ETX) != (byte) b) {
                    out.write(NAK);
                    out.flush();
                    continue;
                }
                byte[] reply = answer(body.toString(StandardCharsets.ISO_8859_1));
                if (unplugged) {
                    continue;
                }
                ByteArrayOutputStream send = new ByteArrayOutputStream();
                send.write(ACK);
                if (reply != null) {
                    send.write(reply);
                }
                out.write(send.toByteArray());
                out.flush();
            }
        }
    }

    /** The response frame to a command, or null when an ACK alone answers it. */
    private byte[] answer(String cmd) {
        String[] fields = cmd.split(String.valueOf((char) FS), -1);
        if (cmd.isEmpty()) {
            return frame("06" + (char) FS + serial + (char) FS);
        } else if (cmd.startsWith("Q40")) {
            String pan = pan(track2);
            System.out.println("card read: " + pan);
            return frame("81.0" + String.join(String.valueOf((char) FS), track2, track1, track3, holder,
                    pan.substring(0, Math.min(6, pan.length())), String.valueOf(pan.length()), encrypted));
        } else if (cmd.startsWith("Z62.")) {
            System.out.println("PIN entered for " + fields[0].substring(4));
            String ksn = serial + String.format("%05d", ++pinCount);
            try {
                return frame("710" + ksn + pinBlock(fields[0].substring(4), fields[1]));
            } catch (Exception e) {
                System.out.println("PIN block failed: " + e);
                return frame("711" + ksn + "0000000000000000");
            }
        } else if (cmd.startsWith("Z2" + (char) SUB)) {
            System.out.println("display: " + cmd.substring(3));
            unplugged |= cmd.substring(3).equals(unplug);
        } else if (cmd.startsWith("Z32" + (char) SUB)) {
            System.out.println("display: " + fields[0].substring(4) + " | " + fields[1]);
        } else if (cmd.startsWith("Z42")) {
            char key = keys.charAt(keyIndex++ % keys.length());
            System.out.println("key: " + key);
            return frame("Z43" + key);
        } else if (cmd.equals("72")) {
            System.out.println("PIN entry cancelled");
        } else {
            System.out.println("unknown command: " + cmd);
        }
        return null;
    }

    private static String pan(String track) {
        int end = track.indexOf('=');
        return end < 0 ? track : track.substring(0, end);
    }

    /** ISO 9564 format 0 PIN block, DES-encrypted under the working key when one is sent. */
    private String pinBlock(String pan, String workingKey) throws Exception {
        String pinField = String.format("0%X%s", pin.length(), pin);
        while (pinField.length() < 16) {
            pinField += "F";
        }
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
                    ^ Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16));
        }
        if (!workingKey.isEmpty()) {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(workingKey), "DES"));
            block = des.doFinal(block);
        }
        StringBuilder text = new StringBuilder();
        for (byte b : block) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] frame(String body) {
        byte[] bytes = (" " + body + (char) ETX + " ").getBytes(StandardCharsets.ISO_8859_1);
        bytes[0] = STX;
        byte lrc = 0;
        for (int i = 1; i < bytes.length - 1; i++) {
            lrc ^= bytes[i];
        }
        bytes[bytes.length - 1] = lrc;
        return bytes;
    }
}
