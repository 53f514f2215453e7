/*
 * Keeps string options in a Hashtable and send methods as a Vector of ApiMethod maps, both loaded
 * by the constructor and written back by save(). Record 1 of the options store holds an int count
 * and then key/value UTF pairs. Record 1 of the methods store holds the count as a UTF string,
 * then, for each method, an int field count and its key/value pairs. Booleans are kept as "1" or
 * "0" strings, so every value save() writes is a String. getMethodNames caches names, and
 * clearMethods and addMethod reset that cache.
 */
package unnamed;

import com.lorvanex.StealthMSlite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Опцii та список методiв вiдправки, збереженi записи.
 *
 */
public final class OptionsStore {

    private RecordStore optionsStore, methodsStore; // сховища записів опцій і методів
    private Hashtable options;
    private Vector methods;
    private static String
				countryKey = "Country";

    // public ключi доступу до властивостей
    public static String
				translitKey = "Translit",
				unIdKey = "UN_ID",
				unPassKey = "UN_Pass",
				defMethodKey = "UN_DefMethod",
				unFromKey = "UN_From",
				unMyPhoneKey = "UN_MyPhone",
				symbolCounterKey = "SymbolCounter",
				menuStartKey = "MenuStart",
				lastUpdateKey = "LastUpdate",
				firstRunKey = "FirstRun",
				allErrorsKey = "AllErrors",
				minimizeOnSendKey = "MinimizeOnSend",
				showBackOnSendFormKey = "ShowBackOnSendForm";

    /**
     * Визначити, чи є якимось методом вiдправляння, визначений в настройках. Якщо так - нiчого не робимо,
     * а якщо нi - то визначаємо цей метод як перший в списку.
     */
    public final void ensureDefaultMethod() {
        // If no method name equals the stored default, the first method becomes the default, so
        // the list must be non-empty in that case.
        String defaultMethod = getOption(OptionsStore.defMethodKey);
        ApiMethod m = null;
        String mname = null;
        boolean found = false;
        for(int i = 0; i < methods.size(); i++) {
            m = (ApiMethod)methods.elementAt(i);
            mname = (String)m.get("Name");
            if (mname.equals(defaultMethod)) {
                found = true;
                break;
            }
        }
        if (!found) {
            m = (ApiMethod)methods.elementAt(0);
            mname = (String)m.get("Name");
            setOption(OptionsStore.defMethodKey, mname);
        }
    }

		/**
		 * Очистити масив методiв.
		 */
    public final void clearMethods() {
        // Clearing or adding methods sets nameCache to null so getMethodNames rebuilds it from the
        // new list.
        while (methods.size() > 0)
            methods.removeElementAt(0);
        nameCache = null;
    }

		/**
		 * Додати метод.
		 */
    public final void addMethod(String ID, String Name, String sLat, String sCyr)
    {
        // Each method is a small map with the keys ID, Name, sLat and sCyr. save() writes every
        // key it holds.
        ApiMethod m = new ApiMethod(initialCapacity);

        m.put("ID", ID);
        m.put("Name", Name);
        m.put("sLat", sLat);
        m.put("sCyr", sCyr);

        methods.addElement(m);
        nameCache = null;
    }

		/**
		 * Знайти метод вiдправлення СМС по його назвi.
		 */
    public final ApiMethod findMethod(String name) {
        // Метод з таким значенням поля "Name" або null.
        ApiMethod m = null;
        // Returns the first method whose Name equals the argument, or null when none does.
        for (int i = 0; i < methods.size(); i++) {
            m = (ApiMethod)methods.elementAt(i);
            if (m.getField("Name").equals(name)) return m;
            m = null;
        }
        return m;
    }

    /**
     * Initial capacity for each method's map, sized for the four fields addMethod puts.
     */
    private static int initialCapacity = 4; // початкова ємність хеш-таблиці методу

    public static String
				e2sUserKey = "E2S_User",
				e2sPassKey = "E2S_Pass",
				e2sNameKey = "E2S_Name";

    /**
     * Shared Vector returned by getMethodNames, built lazily and dropped whenever the method list
     * changes.
     */
    private Vector nameCache = null; // кеш для списку назв методiв

    /**
     * Конструктор.
     */
    public OptionsStore()
    {
        // Methods load first, then options, so methods are already in place if the first-run
        // defaults are written.
        methods = new Vector();

        // відсортуємо методи по ID
        Vector sortBy = new Vector();

        // спочатку завантажимо конфiгурацiю методiв вiдправки

        // Завантаження методів відправляння
        ApiMethod m = null; // хеш-таблиця методу
        byte[] rec = null;
        String key = null;
        String val = null;
        String id = null;
        ByteArrayInputStream ba = null;
        DataInputStream dis = null;
        int n = 0;

        try {
            methodsStore = RecordStore.openRecordStore("UNnewMethods", true);
            // A next record ID of 1 means no record has ever been added. Record 1 is then seeded
            // with "0", the size of the still empty list, so the read below finds a count.
            if (methodsStore.getNextRecordID() <= 1) {
                ByteArrayOutputStream boas = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(boas);
                dos.writeUTF(Integer.toString(methods.size()));
                byte[] rec0 = boas.toByteArray();

                // RMS assigns IDs itself, so records are added until ID 1 exists and then record 1
                // is overwritten.
                while (methodsStore.getNextRecordID() <= 1)
                    methodsStore.addRecord(rec0, 0, rec0.length);
                methodsStore.setRecord(1, rec0, 0, rec0.length);

                dos.close();
                boas.close();
            }

            rec = methodsStore.getRecord(1);
            ba = new ByteArrayInputStream(rec);
            dis = new DataInputStream(ba);

            // The count is stored as text, so it goes through parseInt. The loop then reads that
            // many field-counted blocks of key/value pairs.
            n = Integer.parseInt(dis.readUTF());

            for (int i = 0; i < n; i++) {
                try {
                    m = new ApiMethod(initialCapacity);
                    int fields = dis.readInt();

                    // A method without an ID field sorts by " ", which comes before letters and
                    // digits.
                    id = " "; // для того, щоб сортувати методи по ID
                    for (int j = 0; j < fields; j++) {
                        key = dis.readUTF();
                        val = dis.readUTF();
                        if (key.equals("ID")) id = val;
                        m.put(key, val);
                    }
                    dis.close();
                    // sortBy receives each ID at the same index as its method, and the sort relies
                    // on that alignment.
                    sortBy.addElement(id);
                    methods.addElement(m);
                } catch (Exception e) {
                }
            }
            methodsStore.closeRecordStore();
        } catch (Exception e) {
        }

        //sort
        try {
            // Exchange sort on the ID strings. Each swap moves the method and its ID together.
            // Comparison is lexicographic, so "10" sorts before "9".
            for (int i = 0; i < methods.size(); i++)
                for (int j = i; j < methods.size(); j++) {
                    if (((String)sortBy.elementAt(i)).compareTo(((String)sortBy.elementAt(j))) > 0) {
                        Object swp = methods.elementAt(i);
                        methods.setElementAt(methods.elementAt(j), i);
                        methods.setElementAt(swp, j);
                        Object sr = sortBy.elementAt(i);
                        sortBy.setElementAt(sortBy.elementAt(j), i);
                        sortBy.setElementAt(sr, j);
                    }
                }
        }
        catch (Exception n2) {}

        System.gc(); // звiльняємо пам'ять

        // Загальні опцiї
        options = new Hashtable();

        // Opening without create throws when the store does not exist. The catch then writes
        // first-run defaults, which also overwrite any options loaded before a failed read.
        try {
            // Завантаження з файлу
            optionsStore = RecordStore.openRecordStore("Options", false);
            byte[] rec2 = optionsStore.getRecord(1);
            ByteArrayInputStream ba2 = new ByteArrayInputStream(rec2);
            DataInputStream dis2 = new DataInputStream(ba2);

            int entries = dis2.readInt();
            String key2, val2;
            for (int e = 0; e < entries; e++) {
                key2 = dis2.readUTF();
                val2 = dis2.readUTF();
                options.put(key2, val2);
            }

            dis2.close();
            optionsStore.closeRecordStore();
        } catch (Exception e) {
            // Перший запуск
            setOption(countryKey, "+3");
            setBoolean(translitKey, true);
            setOption(OptionsStore.unIdKey, "");
            setOption(OptionsStore.unPassKey, "");
            setOption(OptionsStore.defMethodKey, "sms777");
            setOption(OptionsStore.unFromKey, "");
            setOption(OptionsStore.unMyPhoneKey, "");
            setBoolean(OptionsStore.symbolCounterKey, false);
            setBoolean(OptionsStore.menuStartKey, true);
            setBoolean(OptionsStore.allErrorsKey, false);
            setBoolean(OptionsStore.minimizeOnSendKey, true);
            setBoolean(OptionsStore.showBackOnSendFormKey, false);
        }

        // Значення за замовчуванням для відсутніх опцій
        if (!options.containsKey(allErrorsKey)) setBoolean(allErrorsKey, false);
        if (!options.containsKey(minimizeOnSendKey)) setBoolean(minimizeOnSendKey, true);
        if (!options.containsKey(showBackOnSendFormKey)) setBoolean(showBackOnSendFormKey, false);

        // Нехай звiльнить пам'ять
        System.gc();
    }

    /**
     * Зберегти опцiї та перелiк методiв вiдправляння.
     */
    public final void save()
    {
        byte[] rec = null;
        ByteArrayOutputStream boas = null;
        DataOutputStream dos = null;

        try {
            // If the options store cannot be opened, the method returns before the methods are
            // written as well.
            optionsStore = RecordStore.openRecordStore("Options", true);
        } catch (RecordStoreException rse) {
            return;
        }

        boas = new ByteArrayOutputStream();
        dos = new DataOutputStream(boas);

        // cfVersion is put into the options map before the count is taken, so it is saved like any
        // other option.
        options.put("cfVersion", StealthMSlite.cfVersion);

        try {
            // The count comes before the pairs, so the loader needs no terminator and does not
            // depend on Hashtable key order.
            dos.writeInt(options.size());

            Enumeration opts = options.keys();

            while(opts.hasMoreElements()) {
                String key = (String)opts.nextElement();
                String value = (String)options.get(key);
                dos.writeUTF(key);
                dos.writeUTF(value);
            }

            rec = boas.toByteArray();
            // Creates record 1 on the first save, then overwrites it in place.
            if (optionsStore.getNextRecordID() <= 1) optionsStore.addRecord(rec, 0, rec.length);
            optionsStore.setRecord(1, rec, 0, rec.length);

            dos.close();
            optionsStore.closeRecordStore();

        } catch (Exception e) {
            e.printStackTrace();
            try { optionsStore.closeRecordStore(); } catch (Exception ce) { }
        }

        System.gc();

        try {
            methodsStore = RecordStore.openRecordStore("UNnewMethods", true);
        } catch (RecordStoreException rse) {
            return;
        }

        try {
            ByteArrayOutputStream boas2 = new ByteArrayOutputStream();
            DataOutputStream dos2 = new DataOutputStream(boas2);

            // Same layout the constructor reads: the count as a UTF string, then an int field
            // count and pairs for each method.
            dos2.writeUTF(Integer.toString(methods.size()));

            for (int i = 0; i < methods.size(); i++) {
                ApiMethod m = (ApiMethod)methods.elementAt(i);
                dos2.writeInt(m.size());
                Enumeration en_opt = m.keys();

                while(en_opt.hasMoreElements()) {
                    String key = (String)en_opt.nextElement();
                    String value = (String)m.get(key);
                    dos2.writeUTF(key);
                    dos2.writeUTF(value);
                }
            }

            rec = boas2.toByteArray();
            // Adds records until ID 1 exists, matching the seeding done in the constructor.
            while (methodsStore.getNextRecordID() <= 1)
                methodsStore.addRecord(rec, 0, rec.length);
            methodsStore.setRecord(1, rec, 0, rec.length);

            dos2.close();
            boas2.close();
            methodsStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            try { methodsStore.closeRecordStore(); } catch (Exception ce) { }
        }

        System.gc();
    }

    /**
     * Отримати список можливих методiв вiдправки.
     * @return Масив назв можливиї методiв вiдправки SMS.
     */
    public final Vector getMethodNames()
    {
        // Built once from each method's Name in list order. Callers share this Vector, so changing
        // it changes the cache.
        if (nameCache == null) {
            nameCache = new Vector(methods.size());

            ApiMethod m = null;
            for (int i = 0; i < methods.size(); i++) {
                m = (ApiMethod)methods.elementAt(i);
                nameCache.addElement(m.getField("Name"));
            }
        }
        return nameCache;
    }

    /**
     * Встановити опцiю, як логiчну.
     * @param name Назва опцiї.
     * @param value Значення опцiї.
     */
    public final void setBoolean(String name, boolean value)
    {
        // Stored as "1" or "0" so every option value stays a String for save().
        int ival = 1;
        if (!value) ival = 0;
        options.put(name, Integer.toString(ival));
    }

    /**
     * Визначити значення опцiї.
     * @param name Назва опцiї.
     * @return Значення опцiї, як логiчне.
     */
    public final boolean getBoolean(String name)
    {
        // A missing or non-numeric value leaves 1, so an absent key reads as true. Only the exact
        // value 1 gives true: "0" and "2" both give false.
        int ival = 1;
        try {
            ival = Integer.parseInt((String)options.get(name));
        } catch (Exception e) {}
        if (ival == 1) return true;
        return false;
    }

    /**
     * Встановити опцiю.
     * @param name Назва опцiї.
     * @param value Значення опцiї.
     */
    public final void setOption(String name, String value)
    {
        // Hashtable rejects null, so value must not be null.
        options.put(name, value);
    }

    /**
     * Визначити значення опцiї, як строкове.
     * @param name Назва опцiї.
     * @return Значення опцiї, як строкове.
     */
    public final String getOption(String name)
    {
        // A missing key, or a null name that makes Hashtable throw, yields "" rather than null.
        String sval = "";
        try {
            sval = (String)options.get(name);
        } catch (Exception e) {}
        if (sval == null) sval = "";
        return sval;
    }
}
