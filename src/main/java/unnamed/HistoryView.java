/*
 * Builds a form titled with the given name. It holds one string item for each message in the sent
 * folder whose number equals the given number, in folder order. A read error is reported through
 * the midlet and keeps the items appended so far. Any command returns to the displayable it came
 * from.
 */
package unnamed;

import com.lorvanex.StealthMSlite;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Історія: тексти, відправлені на номер одержувача.
 *
 */
public final class HistoryView extends Form implements CommandListener {

    private StealthMSlite midlet;
    private Displayable previousDisplayable;

    public HistoryView(StealthMSlite midlet, String number, String name, Displayable previousDisplayable) {
        super(name);
        this.midlet = midlet;
        this.previousDisplayable = previousDisplayable;

        MessageStore sent = StealthMSlite.get_maSent();
        try {
            for (int i = 0; i < sent.count(); i++) {
                String[] message = sent.getMessage(i);
                // Numbers are compared with exact string equality, so "0671112233" and
                // "+380671112233" count as different recipients.
                if (message[0].equals(number)) this.append(message[2] + "\n");
            }
        } catch (Exception e) {
            midlet.ShowError(e, "Loading history");
        }
        this.addCommand(midlet.get_CMD_BACK());
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Back is the only command added, so every command simply goes back.
        midlet.getDisplay().setCurrent(previousDisplayable);
    }
}
