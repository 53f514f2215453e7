package unnamed;

import com.lorvanex.StealthMSlite;

import java.util.Vector;

/**
 * Відправлення повідомлення всім одержувачам (окремий потік) з параметрами,
 * обраними на формі "Додатково".
 *
 */
public final class Progress implements Runnable {

    // Параметри відправлення, що заміняють збережені опції (null - не задано)
    public static String overrideMethod = null;
    public static String overrideTranslit = null;
    public static String overrideLength = null;

    public static int sentCount = 0;  // скільки одержувачів отримали повідомлення
    public static int totalCount = 0; // скільки всього одержувачів
    public static Thread sendingThread = null; // потік, що відправляє зараз

    public static String[] parts; // частини повідомлення: parts[1..n]

    private static int progress = 0; // поступ відправлення поточному одержувачу, 0..100

    public Vector numbers;
    public Vector names;
    public String messageText;

    private OptionsStore settings;
    private StealthMSlite midlet;

    public Progress(OptionsStore settings, StealthMSlite midlet) {
        this.settings = settings;
        this.midlet = midlet;
    }

    public void run() {
        sendingThread = Thread.currentThread();
        sentCount = 0;
        totalCount = numbers.size();
        StealthMSlite.setAllProgressMax(totalCount);
        for (int i = 0; i < numbers.size() && sendingThread == Thread.currentThread(); i++) {
            String number = (String)numbers.elementAt(i);
            String name = (String)names.elementAt(i);
            progress = 0;
            StealthMSlite.setProgressNumber((i + 1) + "/" + totalCount + ": " + name, number);
            StealthMSlite.setProgress(0, sentCount);

            String methodName = overrideMethod;
            if (methodName == null) methodName = settings.getOption(OptionsStore.defMethodKey);
            ApiMethod method = settings.findMethod(methodName);
            SmsSender sender = new SmsSender(settings, midlet);
            boolean sent;
            if (method != null && method.getField("ID").equals("e2s"))
                sent = sender.sendViaE2s(messageText, number, name);
            else
                sent = sender.sendViaGateway(messageText, number, name);

            if (sent) {
                sentCount++;
                StealthMSlite.get_maSent().addMessage(number, name, messageText);
            } else {
                StealthMSlite.get_maDrafts().addMessage(number, name, messageText);
            }
            advance(100);
        }
    }

    /**
     * Просунути поступ поточного одержувача на value зі 100 кроків.
     */
    public static void advance(int value) {
        progress += value;
        if (progress > 100) progress = 100;
        StealthMSlite.setProgress(progress, sentCount);
    }

    /**
     * Розбити текст на частини, що вміщаються в maxPartSize разом із заголовком.
     * @return Кількість частин; частини в parts[1..n] в порядку читання.
     */
    public static int partCount(String text, int headerLength, int maxPartSize) {
        int size = maxPartSize - headerLength;
        if (size < 1) size = 1;
        int n = (text.length() + size - 1) / size;
        if (n < 1) n = 1;
        parts = new String[n + 1];
        for (int i = 1; i <= n; i++)
            parts[i] = text.substring((i - 1) * size, Math.min(i * size, text.length()));
        return n;
    }

    /**
     * Закодувати значення для URL: літери, цифри та "-_." лишаються,
     * решта - байти UTF-8 у вигляді %XX.
     */
    public static String escape(String value) {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.') {
                out.append((char)b);
            } else {
                out.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 15));
            }
        }
        return out.toString();
    }
}
