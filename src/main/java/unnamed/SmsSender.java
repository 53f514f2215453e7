package unnamed;

import com.lorvanex.StealthMSlite;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class SmsSender {
    private HttpConnection connection;
    private StealthMSlite midlet;
    private OptionsStore settings;
    private int charCount;
    private boolean useLatin = true;
    private String methodName = "";
    private static byte[] decodeTable = new byte[255];
    private static byte[] encodeTable = new byte[64];

    static {
        for (int i = 0; i < 255; i++)
            decodeTable[i] = (byte) 255;

        for (int i = 'Z'; i >= 'A'; i--)
            decodeTable[i] = (byte) (i - 'A');

        for (int i = 'z'; i >= 'a'; i--)
            decodeTable[i] = (byte) (i - 'a' + 26);

        for (int i = '9'; i >= '0'; i--)
            decodeTable[i] = (byte) (i - '0' + 52);

        decodeTable['+'] = (byte) 62;
        decodeTable['/'] = (byte) 63;

        for (int i = 0; i <= 25; i++)
            encodeTable[i] = (byte) (i + 'A');

        for (int i = 26, j = 0; i <= 51; i++, j++)
            encodeTable[i] = (byte) (j + 'a');

        for (int i = 52, j = 0; i <= 61; i++, j++)
            encodeTable[i] = (byte) (j + '0');

        encodeTable[62] = (byte) '+';
        encodeTable[63] = (byte) '/';
    }

    public SmsSender(OptionsStore settings, StealthMSlite midlet) {
        this.settings = settings;
        this.midlet = midlet;
    }

    public final String sendRequest(String url, String lastUpdate) throws IOException {
        Object[] result = httpGet(url, lastUpdate, false);

        if (result[1] != null) {
            String errText = "";
            try {
                errText = ((IOException) result[1]).getMessage();
            } catch (Exception e) {
            }
            throw new IOException(errText);
        }

        return (String) result[0];
    }

    public final boolean sendViaE2s(String text, String phone, String recipientName) {
        this.charCount = -1;
        if (Progress.overrideTranslit != null)
            this.useLatin = Progress.overrideTranslit.equals("1");
        else
            this.useLatin = this.settings.getBoolean(OptionsStore.translitKey);

        this.methodName = "";
        if (Progress.overrideMethod != null)
            this.methodName = Progress.overrideMethod;
        else
            this.methodName = this.settings.getOption(OptionsStore.defMethodKey);
        ApiMethod method = this.settings.findMethod(this.methodName);

        if (method == null) {
            StealthMSlite.AddDetails("Помилка в списку методів!\nОновіть список методів");
            return false;
        }

        if (Progress.overrideLength != null)
            this.charCount = Integer.parseInt(Progress.overrideLength);
        else if (this.useLatin)
            this.charCount = Integer.parseInt(method.getParam("sLat"));
        else
            this.charCount = Integer.parseInt(method.getParam("sCyr"));

        Progress.advance(20);

        Progress.advance(10);

        return this.postMessage(text, phone, this.useLatin, this.charCount);
    }

    private boolean postMessage(String text, String phone, boolean latin, int charCount) {
        boolean sent = false;

        try {
            connection = (HttpConnection) Connector.open("http://sender.e2s.org.ua/1021/");
            Progress.advance(10);
            connection.setRequestMethod("POST");
            String user = this.settings.getOption(OptionsStore.e2sUserKey);
            String pass = this.settings.getOption(OptionsStore.e2sPassKey);
            String lat = "no";
            if (latin)
                lat = "yes";
            String auto = "yes";
            String length = Integer.toString(charCount);
            String encoding = "Win-1251";
            String name = this.settings.getOption(OptionsStore.e2sNameKey);
            String rcpt = phone + "!" + "AUTO" + "!" + lat + "!" + auto + "!" + name + "!" + length + "!" + length + "!" + encoding + ";";
            String line = "act=" + encodeUtf8Base64("send")
                    + "&user=" + encodeUtf8Base64(user)
                    + "&pass=" + encodeUtf8Base64(pass)
                    + "&rcpt=" + encodeUtf8Base64(rcpt)
                    + "&mess=" + encodeUtf8Base64(text)
                    + "&";
            Progress.advance(10);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(line.length()));
            OutputStream out = connection.openOutputStream();
            out.write(line.getBytes());
            out.close();
            Progress.advance(10);

            int serverResponseCode = connection.getResponseCode();

            if (serverResponseCode != HttpConnection.HTTP_OK) {
                StealthMSlite.AddDetails("Невірний код відповіді: " + Integer.toString(serverResponseCode));
                connection.close();
                return false;
            } else {
                Progress.advance(10);
                InputStream in = connection.openInputStream();
                int connLength = (int) connection.getLength();
                String response = null;

                if (connLength > 0) {
                    byte[] data = new byte[connLength];
                    int got = 0, n;
                    while (got < connLength && (n = in.read(data, got, connLength - got)) > 0)
                        got += n;

                    response = new String(data);
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int nextByte;

                    while ((nextByte = in.read()) != -1) {
                        buffer.append((char) nextByte);
                        response = buffer.toString();
                    }
                }

                in.close();
                connection.close();
                String status = "";
                try {
                    status = response.substring(0, 2).trim();
                } catch (IndexOutOfBoundsException e) {
                }
                if (status.equals("ok")) {
                    String counter = "";
                    try {
                        counter = response.substring(3, response.length()).trim();
                    } catch (IndexOutOfBoundsException e) {
                    }
                    int pages = 0;
                    try {
                        pages = Integer.valueOf(counter).intValue();
                    } catch (NumberFormatException e) {
                    }
                    if (pages > 0) {
                        String pagesText;

                        switch (pages) {
                            case 1:
                                pagesText = counter + " сторінка";
                                break;
                            case 2:
                                pagesText = counter + " сторінки";
                                break;
                            case 3:
                                pagesText = counter + " сторінки";
                                break;
                            case 4:
                                pagesText = counter + " сторінки";
                                break;
                            default:
                                pagesText = counter + " сторінок";
                                break;
                        }

                        StealthMSlite.AddDetails(pagesText);
                        sent = true;
                        Progress.advance(10);
                    } else if (counter.trim().equals("f")) {
                        StealthMSlite.AddDetails("Не відправлено!\nПовідомлення не прийнято оператором!");
                    } else {
                        StealthMSlite.AddDetails("Не відправлено!\nВідповідь: " + response);
                    }
                } else if (response.trim().equals("wrong")) {
                    StealthMSlite.AddDetails("Не відправлено!\nНеправильный пароль!");
                } else {
                    if (response.trim().equals("login")) {
                        StealthMSlite.AddDetails("Не відправлено!\nНеправильный логін!");
                    } else {
                        StealthMSlite.AddDetails("Не відправлено!\nВідповідь: " + response);
                    }
                }
            }
        } catch (Exception e) {
            StealthMSlite.AddDetails("Помилка відправлення:\n" + e.getMessage());
            try { connection.close(); } catch (Exception ce) { }
        }

        Progress.advance(10);
        return sent;
    }

    public final boolean sendViaGateway(String message, String phone, String recipientName) {
        this.charCount = -1;
        if (Progress.overrideTranslit != null) {
            this.useLatin = Progress.overrideTranslit.equals("1");
        } else {
            this.useLatin = this.settings.getBoolean(OptionsStore.translitKey);
        }
        this.methodName = "";

        if (Progress.overrideMethod != null) {
            this.methodName = Progress.overrideMethod;
        } else {
            this.methodName = this.settings.getOption(OptionsStore.defMethodKey);
        }

        ApiMethod method = this.settings.findMethod(this.methodName);

        if (method == null) {
            StealthMSlite.AddDetails("Помилка в списку методів!\nОновіть список методів");
            return false;
        }

        if (Progress.overrideLength != null)
            this.charCount = Integer.parseInt(Progress.overrideLength);
        else if (this.useLatin)
            this.charCount = Integer.parseInt(method.getParam("sLat"));
        else
            this.charCount = Integer.parseInt(method.getParam("sCyr"));

        Progress.advance(20);

        String idParam = method.getParam("ID");
        String mtUrl = StealthMSlite.URLPrefix + "?id=%login%&log=%pass%&msg=%msg%&number=%phone%&from=%myphone%&lat=%itranslit%&met=%met%";
        mtUrl = replaceFirst(mtUrl, "%met%", idParam);
        String login = this.settings.getOption(OptionsStore.unIdKey);
        String pass = this.settings.getOption(OptionsStore.unPassKey);
        String sender = this.settings.getOption(OptionsStore.unFromKey);

        Progress.advance(10);

        return this.sendInParts(mtUrl, login, pass, message, sender, phone, this.useLatin, this.charCount, recipientName);
    }

    public final void loadMethods(String lastUpdate) throws IOException {
        Object[] result = httpGet(StealthMSlite.URLPrefix + "?action=getmethods", lastUpdate, false);

        if (result[1] != null) {
            String errText = "";
            try {
                errText = ((IOException) result[1]).getMessage();
            } catch (Exception e) {
            }
            throw new IOException(errText);
        }

        String response = (String) result[0];
        this.settings.clearMethods();
        int methodCount = Integer.parseInt(getParameter(response, "count"));
        String tmp = "";
        for (int i = 0; i < methodCount; i++) {
            String metLine = getParameter(response, Integer.toString(i));
            String name = metLine.substring(0, metLine.indexOf(";"));
            tmp = metLine.substring(metLine.indexOf(";") + 1);
            String sLat = tmp.substring(0, tmp.indexOf(";"));
            tmp = tmp.substring(tmp.indexOf(";") + 1);
            this.settings.addMethod(Integer.toString(i), name, sLat, tmp);
        }

        this.settings.addMethod("e2s", "e2s.org.ua", "500", "350");
        this.settings.ensureDefaultMethod();
        tmp = getParameter(response, "update");
        if (!tmp.trim().equals(""))
            lastUpdate = tmp;
        this.settings.setOption(OptionsStore.lastUpdateKey, lastUpdate);
        this.settings.save();
    }

    private Object[] httpGet(String url, String lastUpdate, boolean progress) {
        String ver = StealthMSlite.displayVersion;
        InputStream in = null;

        try {
            url = url.trim();
            String fullUrl = url + "&lu=" + lastUpdate + "&sv=" + ver;
            connection = (HttpConnection) Connector.open(fullUrl);
            if (progress && StealthMSlite.platform == StealthMSlite.PLATFORM_SONYERICSSON && settings.getBoolean(OptionsStore.minimizeOnSendKey))
                midlet.getDisplay().setCurrent(null);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "LorvaNex-lite " + ver + " (" + System.getProperty("microedition.platform") + "; "
                    + System.getProperty("microedition.encoding") + "; "
                    + System.getProperty("microedition.locale") + ")");

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            connection.getResponseCode();
            if (progress && StealthMSlite.platform == StealthMSlite.PLATFORM_SONYERICSSON && settings.getBoolean(OptionsStore.minimizeOnSendKey))
                midlet.getDisplay().setCurrent(null);

            String response = null;
            in = connection.openInputStream();
            int length = (int) connection.getLength();

            if (this.settings.getBoolean(OptionsStore.allErrorsKey))
                StealthMSlite.AddDetails("Довжина відповіді: " + Integer.toString(length));

            int nextByte;
            IOException error = null;
            StringBuffer buf = new StringBuffer();

            if (this.settings.getBoolean(OptionsStore.allErrorsKey))
                StealthMSlite.AddDetails("Читаю відповідь серверу...");
            int count = 0;

            try {
                while ((nextByte = in.read()) != -1) {
                    buf.append((char) nextByte);
                    count++;
                }
            } catch (IOException e) {
                error = e;
                StealthMSlite.AddDetails("Помилка зв'язку");
            }

            if (this.settings.getBoolean(OptionsStore.allErrorsKey))
                StealthMSlite.AddDetails("Прочитано " + Integer.toString(count) + " байт");

            response = buf.toString();
            System.out.println(response);
            in.close();
            connection.close();
            connection = null;
            Object[] result = new Object[2];
            result[0] = response;
            result[1] = error;
            return result;
        } catch (Throwable t) {
            try { in.close(); } catch (Exception e) { }
            try { connection.close(); } catch (Exception e) { }
            throw sneakyRethrow(t);
        }
    }

    private boolean sendInPart(String url, String recipientName) throws IOException {
        String lastUpdated = this.settings.getOption(OptionsStore.lastUpdateKey);
        if (lastUpdated.trim().equals("")) {
            lastUpdated = "0000000";
        }

        recipientName = recipientName.trim();

        recipientName = recipientName.replace('\n', '\u0000');
        Object[] result = httpGet(url, lastUpdated, true);
        String response = (String) result[0];

        if (response.length() < 1) {
            StealthMSlite.AddDetails(recipientName + ": Сервер не відповідає");
            return false;
        }

        if (!response.startsWith("?\n")) {
            StealthMSlite.AddDetails(recipientName + ": Невірний формат відповіді");
            StealthMSlite.AddDetails(response);
            return false;
        }

        response = response.substring(2);

        if (response.indexOf("update") > 0) {
            this.loadMethods(getParameter(response, "update"));
            StealthMSlite.AddDetails(recipientName + ": Параметри серверу успішно оновлено");
            StealthMSlite.AddDetails(" Повторіть запит, будь ласка");
            return false;
        } else {
            boolean sent = response.indexOf("sent=1") >= 0;
            String res = getParameter(response, "res");

            try {
                res = decodeUtf8(res);
                System.out.println(res);
            } catch (Exception e) {
                res = "Помилка декодування UTF8!\n" + res;
                e.printStackTrace();
                System.out.println(e.getMessage());
            }
            String money = getParameter(response, "money");
            String tsent = getParameter(response, "tsent");

            if (res.trim().length() > 0)
                StealthMSlite.AddDetails(res);

            if (!sent) {
                if (response.indexOf("sent=0") >= 0)
                    StealthMSlite.AddDetails(recipientName + ": Не відправлено\n");
                else
                    StealthMSlite.AddDetails(recipientName + ": Проблеми зі зв’язком\n");
            } else {
                StealthMSlite.AddDetails("Сьогодні відправлено: " + tsent + " SMS\n");
                StealthMSlite.AddDetails("Залишок на рахунку: " + money + "\n");
                StealthMSlite.AddDetails(recipientName + ": Успішно\n");
            }

            return sent;
        }
    }

    public static String getParameter(String response, String paramName) {
        int x = response.indexOf(paramName + "=");
        if (x < 0)
            return "";

        response = response.substring(x + paramName.length() + 1);
        x = response.indexOf("&");
        if (x < 0)
            x = response.length();

        return response.substring(0, x);
    }

    private boolean sendInParts(String mtUrl, String mtId, String mtPass, String mtMsg, String sender, String number, boolean translit,
                                int maxPartSize, String recipientName) {
        String myPhone = this.settings.getOption(OptionsStore.unMyPhoneKey);
        String itranslit;
        String icyr;
        String ytranslit;
        String btranslit;
        if (translit) {
            itranslit = "1";
            icyr = "0";
            ytranslit = "yes";
            btranslit = "true";
        } else {
            itranslit = "0";
            icyr = "1";
            ytranslit = "no";
            btranslit = "false";
        }

        Progress.advance(10);
        String translated = "";

        if (!translit) {
            translated = mtMsg;
        } else {
            StringBuffer newmt = new StringBuffer();
            int i = 0;
            while (i < mtMsg.length())
            {
                char cr = mtMsg.charAt(i);
                switch (cr)
                {
                    case 'А': newmt.append("A"); break;
                    case 'Б': newmt.append("B"); break;
                    case 'В': newmt.append("V"); break;
                    case 'Г': newmt.append("G"); break;
                    case 'Д': newmt.append("D"); break;
                    case 'Е': newmt.append("E"); break;
                    case 'Ж': newmt.append("ZH"); break;
                    case 'З': newmt.append("Z"); break;
                    case 'И': newmt.append("I"); break;
                    case 'Й': newmt.append("I"); break;
                    case 'К': newmt.append("K"); break;
                    case 'Л': newmt.append("L"); break;
                    case 'М': newmt.append("M"); break;
                    case 'Н': newmt.append("N"); break;
                    case 'О': newmt.append("O"); break;
                    case 'П': newmt.append("P"); break;
                    case 'Р': newmt.append("R"); break;
                    case 'С': newmt.append("S"); break;
                    case 'Т': newmt.append("T"); break;
                    case 'У': newmt.append("U"); break;
                    case 'Ф': newmt.append("F"); break;
                    case 'Х': newmt.append("H"); break;
                    case 'Ц': newmt.append("C"); break;
                    case 'Ч': newmt.append("CH"); break;
                    case 'Ш': newmt.append("SH"); break;
                    case 'Щ': newmt.append("SH"); break;
                    case 'Ъ': newmt.append("'"); break;
                    case 'Ы': newmt.append("I"); break;
                    case 'Ь': newmt.append("'"); break;
                    case 'Э': newmt.append("E"); break;
                    case 'Ю': newmt.append("YU"); break;
                    case 'Я': newmt.append("YA"); break;
                    case 'а': newmt.append("a"); break;
                    case 'б': newmt.append("b"); break;
                    case 'в': newmt.append("v"); break;
                    case 'г': newmt.append("g"); break;
                    case '\u0491': newmt.append("g"); break;
                    case 'д': newmt.append("d"); break;
                    case 'е': newmt.append("e"); break;
                    case 'ё': newmt.append("yo"); break;
                    case 'ж': newmt.append("zh"); break;
                    case 'з': newmt.append("z"); break;
                    case 'и': newmt.append("i"); break;
                    case 'й': newmt.append("i"); break;
                    case 'к': newmt.append("k"); break;
                    case 'л': newmt.append("l"); break;
                    case 'м': newmt.append("m"); break;
                    case 'н': newmt.append("n"); break;
                    case 'о': newmt.append("o"); break;
                    case 'п': newmt.append("p"); break;
                    case 'р': newmt.append("r"); break;
                    case 'с': newmt.append("s"); break;
                    case 'т': newmt.append("t"); break;
                    case 'у': newmt.append("u"); break;
                    case 'ф': newmt.append("f"); break;
                    case 'х': newmt.append("h"); break;
                    case 'ц': newmt.append("c"); break;
                    case 'ч': newmt.append("ch"); break;
                    case 'ш': newmt.append("sh"); break;
                    case 'щ': newmt.append("sh"); break;
                    case 'ъ': newmt.append("'"); break;
                    case 'ы': newmt.append("i"); break;
                    case 'ь': newmt.append("'"); break;
                    case 'э': newmt.append("e"); break;
                    case 'ю': newmt.append("yu"); break;
                    case 'я': newmt.append("ya"); break;
                    case '\u0404': newmt.append("Ye"); break;
                    case '\u0454': newmt.append("ye"); break;
                    case '\u0407': newmt.append("JI"); break;
                    case '\u0457': newmt.append("ji"); break;
                    case '\u0406': newmt.append("I"); break;
                    case '\u0456': newmt.append("i"); break;
                    case 'Ё': newmt.append("YO"); break;
                    default : newmt.append(cr); break;
                }
                i++;
            }
            translated = newmt.toString();
        }
        mtMsg = translated;

        int partcount = Progress.partCount(mtMsg, sender.length() + 1, maxPartSize);
        int part = 50 / partcount;
        int advanced = 0;

        String caption = StealthMSlite.getProgressNumber();
        int i = partcount;
        String partText;
        boolean result = false;
        while (i > 0) {
            partText = sender + "\n" + Progress.parts[i];
            String leftLen = Integer.toString(maxPartSize - partText.length());
            String len = Integer.toString(partText.length());
            String url = replaceFirst(mtUrl, "%len%", Progress.escape(len));
            url = replaceFirst(url, "%leftlen%", Progress.escape(leftLen));
            url = replaceFirst(url, "%itranslit%", Progress.escape(itranslit));
            url = replaceFirst(url, "%icyr%", Progress.escape(icyr));
            url = replaceFirst(url, "%ytranslit%", Progress.escape(ytranslit));
            url = replaceFirst(url, "%btranslit%", Progress.escape(btranslit));
            String phone = number;
            if (phone.startsWith("+")) {
                phone = phone.substring(1);
            }

            url = replaceFirst(url, "%phone%", Progress.escape(phone));
            url = replaceFirst(url, "%msg%", Progress.escape(partText));
            url = replaceFirst(url, "%login%", Progress.escape(mtId));
            url = replaceFirst(url, "%pass%", Progress.escape(mtPass));
            url = replaceFirst(url, "%myphone%", Progress.escape(myPhone));
            url = url + "&action=send";

            StringBuffer status = new StringBuffer("").append("(").append(i).append("/").append(partcount).append("): ").append(this.methodName);
            StealthMSlite.setProgressNumber(caption, status.toString());

            result = false; // частину, що не дійшла, не рахуємо відправленою
            try {
                result = this.sendInPart(url, recipientName);
            } catch (SecurityException e) {
                e.printStackTrace();
                StealthMSlite.AddDetails(recipientName + ": Немає доступу до інтернету");
            } catch (IOException e) {
                e.printStackTrace();
                StealthMSlite.AddDetails(recipientName + ": Проблеми з інтернет-з'єднанням");
            } catch (Exception e) {
                StealthMSlite.AddDetails(recipientName + ": Невідома помилка!");
                StealthMSlite.AddDetails(e.getMessage());
                e.printStackTrace();
            }

            if (!result) {
                break;
            }

            Progress.advance(part);
            advanced += part;
            i--;
        }

        if (advanced < 50) {
            Progress.advance(50 - advanced);
        }

        return result;
    }

    private static String replaceFirst(String src, String what, String with) {
        int t = src.indexOf(what);
        String out = null;
        if (t < 0) {
            out = src;
        } else {
            int w = t + what.length();
            String start = src.substring(0, t);
            String end = src.substring(w, src.length());
            start = start + with;
            out = start + end;
        }

        return out;
    }

    // Rethrows any throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String encodeUtf8Base64(String s) {
        byte[] sUtf8 = toModifiedUtf8(s);
        return new String(encodeBase64(sUtf8));
    }

    private static byte[] toModifiedUtf8(String s) {
        byte[] result;
        try {
            ByteArrayOutputStream bO = new ByteArrayOutputStream();
            DataOutputStream dO = new DataOutputStream(bO);
            dO.writeUTF(s);
            result = bO.toByteArray();
        } catch (Exception e) {
            return null;
        }

        return result;
    }

    private static byte[] encodeBase64(byte[] byteArray) {
        int nBits = byteArray.length << 3;
        int leftBits = nBits % 24;
        int nGroups = nBits / 24;
        byte[] encodedData = null;
        if (leftBits != 0) {
            encodedData = new byte[nGroups + 1 << 2];
        } else {
            encodedData = new byte[nGroups << 2];
        }

        int extra = 0;
        int eIdx = 0;
        byte mask = 0;

        int bIdx;
        for (bIdx = 0; bIdx < nGroups; bIdx++) {
            int dIdx = bIdx * 3;
            byte unit1 = byteArray[dIdx];
            byte unit2 = byteArray[dIdx + 1];
            byte unit3 = byteArray[dIdx + 2];
            extra = unit2 & 15;
            mask = (byte) (unit1 & 3);
            eIdx = bIdx << 2;
            byte val1 = (unit1 & -128) != 0 ? (byte) (unit1 >> 2 ^ 192) : (byte) (unit1 >> 2);
            byte val2 = (unit2 & -128) != 0 ? (byte) (unit2 >> 4 ^ 240) : (byte) (unit2 >> 4);
            byte val3 = (unit3 & -128) != 0 ? (byte) (unit3 >> 6 ^ 252) : (byte) (unit3 >> 6);
            encodedData[eIdx++] = encodeTable[val1];
            encodedData[eIdx++] = encodeTable[val2 | mask << 4];
            encodedData[eIdx++] = encodeTable[extra << 2 | val3];
            encodedData[eIdx] = encodeTable[unit3 & 63];
        }

        int dIdx = bIdx * 3;
        eIdx = bIdx << 2;
        if (leftBits == 8) {
            byte unit1 = byteArray[dIdx];
            mask = (byte) (unit1 & 3);
            byte val1 = (unit1 & -128) != 0 ? (byte) (unit1 >> 2 ^ 192) : (byte) (unit1 >> 2);
            encodedData[eIdx++] = encodeTable[val1];
            encodedData[eIdx++] = encodeTable[mask << 4];
            encodedData[eIdx++] = '=';
            encodedData[eIdx] = '=';
        } else if (leftBits == 16) {
            byte unit1 = byteArray[dIdx];
            byte unit2 = byteArray[dIdx + 1];
            extra = unit2 & 15;
            mask = (byte) (unit1 & 3);
            byte val1 = (unit1 & -128) != 0 ? (byte) (unit1 >> 2 ^ 192) : (byte) (unit1 >> 2);
            byte val2 = (unit2 & -128) != 0 ? (byte) (unit2 >> 4 ^ 240) : (byte) (unit2 >> 4);
            encodedData[eIdx++] = encodeTable[val1];
            encodedData[eIdx++] = encodeTable[val2 | mask << 4];
            encodedData[eIdx++] = encodeTable[extra << 2];
            encodedData[eIdx] = '=';
        }

        return encodedData;
    }

    public static String decodeUtf8(String s) throws UTFDataFormatException {
        StringBuffer sb = new StringBuffer(s);
        StringBuffer out = new StringBuffer();

        while (sb.length() >= 1) {
            char c1 = sb.charAt(0);
            sb.deleteCharAt(0);
            int i1 = c1 & 255;
            switch (i1 >> 4) {
                case 8:
                case 9:
                case 10:
                case 11:
                default:
                    throw new UTFDataFormatException(String.valueOf((int) c1));
                case 12:
                case 13: {
                    char c2 = sb.charAt(0);
                    sb.deleteCharAt(0);
                    if ((c2 & 192) != 128) {
                        throw new UTFDataFormatException();
                    }

                    out.append((char) ((i1 & 31) << 6 | c2 & 63));
                    break;
                }
                case 14: {
                    char c2 = sb.charAt(0);
                    sb.deleteCharAt(0);
                    char c3 = sb.charAt(0);
                    sb.deleteCharAt(0);
                    if ((c2 & 192) == 128 && (c3 & 192) == 128) {
                        int i2 = c2 & 63;
                        int i3 = c3 & 63;
                        out.append((char) ((i1 & 15) << 12 | i2 << 6 | i3));
                        break;
                    }
                    throw new UTFDataFormatException();
                }
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    out.append((char) i1);
                    break;
            }
        }

        return out.toString();
    }
}
