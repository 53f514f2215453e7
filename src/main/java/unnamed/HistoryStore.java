/*
 * Keeps recent recipients as two parallel Vectors, names and numbers, where index i of one belongs
 * to index i of the other. They are loaded once from record 1 of the "LastNumbers" record store at
 * construction and written back whole by save. Record 1 holds an int count followed by count pairs
 * of UTF strings, each pair a name then a number. addEntry and removeEntry change only memory, so
 * nothing persists until save runs. The getters hand out the live Vectors, so callers that edit
 * them change this store's state.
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
 * Список останніх номерів (ім'я та номер), збережений записом.
 *
 */
public final class HistoryStore {

    private static String storeName = "LastNumbers";

    private StealthMSlite midlet;
    private Vector names, numbers; // паралельні списки імен і номерів

    /**
     * Конструктор: завантажує список останніх номерів.
     */
    public HistoryStore(StealthMSlite midlet, OptionsStore settings) {
        this.midlet = midlet;
        names = new Vector();
        numbers = new Vector();
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // A store that never had a record reports next ID 1, so this skips reading and both
            // lists stay empty on first use.
            if (rs.getNextRecordID() > 1) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                int entries = dis.readInt();
                for (int i = 0; i < entries; i++) {
                    names.addElement(dis.readUTF());
                    numbers.addElement(dis.readUTF());
                }
                dis.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // A failure while opening or reading is only printed, so construction never throws
            // because of the record store.
            e.printStackTrace();
        }
    }

    public final Vector getNames() {
        return names;
    }

    public final Vector getNumbers() {
        return numbers;
    }

    /**
     * Додати номер до списку.
     * @return true, якщо такого номеру в списку ще не було.
     */
    public final boolean addEntry(String name, String number) {
        // Duplicates are judged by number alone. Adding "0671112233" again under another name
        // returns false and keeps the first name.
        if (numbers.indexOf(number) >= 0) return false;
        names.addElement(name);
        numbers.addElement(number);
        return true;
    }

    /**
     * Стерти номер зі списку.
     */
    public final void removeEntry(int index) {
        // The same index is removed from both lists so they stay aligned. An index outside
        // 0..size-1 throws from removeElementAt.
        names.removeElementAt(index);
        numbers.removeElementAt(index);
    }

    /**
     * Зберегти список останніх номерів.
     */
    public final void save() {
        try {
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(boas);
            // The count comes from numbers.size(), and the loop reads names at the same indices,
            // so the two lists must have equal length here.
            dos.writeInt(numbers.size());
            for (int i = 0; i < numbers.size(); i++) {
                dos.writeUTF((String)names.elementAt(i));
                dos.writeUTF((String)numbers.elementAt(i));
            }
            dos.close();
            byte[] rec = boas.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // The first save adds what becomes record 1. Later saves overwrite record 1, so the
            // store holds a single record holding the whole list.
            if (rs.getNextRecordID() <= 1) rs.addRecord(rec, 0, rec.length);
            else rs.setRecord(1, rec, 0, rec.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            midlet.ShowError(e, "Saving last numbers");
        }
    }
}
