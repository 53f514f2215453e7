package unnamed;

import java.util.Hashtable;

/**
 * Метод вiдправлення СМС: поля "ID", "Name", "sLat", "sCyr".
 *
 */
public final class ApiMethod extends Hashtable {

    public ApiMethod(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Значення поля методу.
     * @param name Назва поля.
     * @return Значення поля, як строкове.
     */
    public final String getField(String name) {
        return (String)get(name);
    }

    /**
     * Значення параметра методу (те саме, що й поле).
     */
    public final String getParam(String name) {
        return getField(name);
    }
}
