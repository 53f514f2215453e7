/*
 * Stores one folder of messages in a named RMS record store, one record per message holding
 * number, recipient name and text as three writeUTF strings. The recordIds Vector maps folder
 * index to record ID. It is built at construction by probing every ID below getNextRecordID and is
 * extended by addMessage, so getMessage and removeMessage work by index through it. Every
 * operation opens and closes the store itself. The static save and load pair keeps one last-typed
 * text as record 1 of a separate store, independent of any folder.
 */
package unnamed;

import com.lorvanex.StealthMSlite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Папка повідомлень (номер, ім'я одержувача, текст), збережена записами.
 * Також зберігає останнє набране повідомлення.
 *
 */
public final class MessageStore {

    private static String lastMessageStoreName = "LastMessage";

    /**
     * Each instance uses its own store name, so different folders never share records.
     */
    private String storeName; // назва сховища записів папки
    /**
     * Holds record IDs in ascending order, so index 0 is the oldest surviving message and the last
     * index the newest.
     */
    private Vector recordIds; // номери записів у порядку додавання

    /**
     * Конструктор: завантажує номери записів папки.
     * @param name Назва сховища записів.
     */
    public MessageStore(String name) {
        storeName = name;
        recordIds = new Vector();
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // RMS never reuses IDs, so deleted records leave gaps. getRecordSize throws for a
            // deleted ID, which skips it. For example, records 1, 2, 3 with 2 deleted give
            // recordIds [1, 3], and count() is 2.
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                try {
                    rs.getRecordSize(id);
                    recordIds.addElement(new Integer(id));
                } catch (Exception e) {
                    // запис стерто
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // If the store cannot be opened, the failure is only printed and the folder starts
            // empty instead of throwing.
            e.printStackTrace();
        }
    }

    /**
     * Додати повідомлення до папки.
     */
    public final void addMessage(String number, String name, String text) {
        try {
            byte[] rec = pack(new String[] { number, name, text });
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // addRecord returns the new record's ID. Appending it makes the message the last
            // index, matching the ascending order built by the constructor.
            recordIds.addElement(new Integer(rs.addRecord(rec, 0, rec.length)));
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed save is reported as detail text rather than thrown, so a caller such as the
            // sending loop goes on to the next recipient.
            StealthMSlite.AddDetails(number + ": Повідомлення не збережено!\n" + e.getMessage());
        }
    }

    /**
     * Кількість повідомлень у папці.
     */
    public final int count() {
        // Counts from memory only, with no store access, so it stays cheap inside loops that call
        // it on every pass.
        return recordIds.size();
    }

    /**
     * Прочитати повідомлення.
     * @return Масив: номер, ім'я одержувача, текст.
     */
    public final String[] getMessage(int index) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(storeName, true);
        // The index must be in 0..count()-1; elementAt throws otherwise, and getRecord throws if
        // the record was removed by other means.
        byte[] rec = rs.getRecord(((Integer)recordIds.elementAt(index)).intValue());
        rs.closeRecordStore();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rec));
        // Reads back in pack's write order: number, name, text.
        String[] message = new String[] { dis.readUTF(), dis.readUTF(), dis.readUTF() };
        dis.close();
        return message;
    }

    /**
     * Стерти повідомлення з папки.
     */
    public final void removeMessage(int index) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(storeName, true);
        // The record is deleted before its ID leaves the list, so a failed delete keeps the
        // mapping intact. After success every later index shifts down by one.
        rs.deleteRecord(((Integer)recordIds.elementAt(index)).intValue());
        rs.closeRecordStore();
        recordIds.removeElementAt(index);
    }

    /**
     * Зберегти останнє повідомлення.
     */
    public static void save(String text) throws Exception {
        byte[] rec = pack(new String[] { text });
        RecordStore rs = RecordStore.openRecordStore(lastMessageStoreName, true);
        // The first save adds what becomes record 1, and later saves overwrite it, so only the
        // latest text is kept.
        if (rs.getNextRecordID() <= 1) rs.addRecord(rec, 0, rec.length);
        else rs.setRecord(1, rec, 0, rec.length);
        rs.closeRecordStore();
    }

    /**
     * Завантажити останнє повідомлення.
     * @return Текст, або "", якщо його немає.
     */
    public static String load() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(lastMessageStoreName, true);
        // Nothing saved yet gives the empty string rather than null.
        String text = "";
        if (rs.getNextRecordID() > 1) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            text = dis.readUTF();
            dis.close();
        }
        rs.closeRecordStore();
        return text;
    }

    // Записати рядки в запис
    private static byte[] pack(String[] values) throws Exception {
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boas);
        // writeUTF writes a two-byte length before each string, so a string over 65535 encoded
        // bytes throws here.
        for (int i = 0; i < values.length; i++)
            dos.writeUTF(values[i]);
        dos.close();
        return boas.toByteArray();
    }
}
