/*
 * Lists the messages of one MessageStore as "name: text" rows and acts on the selected row. Open
 * copies the row's text into the midlet's message box, starts the counter timer and shows that
 * box. Delete removes both the stored record and the row. History opens a HistoryView of texts
 * sent to the row's number. Row i matches store index i because refresh appends in store order and
 * delete removes the same index from both. The list stays empty until refresh is called, and Back
 * returns to the displayable given at construction.
 */
package unnamed;

import com.lorvanex.StealthMSlite;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Екран папки повідомлень (чернетки або відправлені).
 *
 */
public final class FolderScreen extends List implements CommandListener {

    private StealthMSlite midlet;
    private MessageStore store;
    private Displayable previousDisplayable;

    private Command openCommand;
    private Command historyCommand;

    public FolderScreen(StealthMSlite midlet, MessageStore store, String title, Displayable previousDisplayable) {
        super(title, List.IMPLICIT);
        this.midlet = midlet;
        this.store = store;
        this.previousDisplayable = previousDisplayable;

        openCommand = new Command("Відкрити", Command.OK, 1);
        historyCommand = new Command("Історія", Command.ITEM, 2);
        // Makes the select key on a row act as Open, so choosing a row opens its text without a
        // separate menu step.
        this.setSelectCommand(openCommand);
        this.addCommand(openCommand);
        this.addCommand(midlet.get_CMD_BACK());
        this.addCommand(midlet.get_CMD_DELETE());
        this.addCommand(historyCommand);
        this.setFitPolicy(javax.microedition.lcdui.Choice.TEXT_WRAP_ON);
    }

    /**
     * Заповнити список повідомленнями папки: одержувач і текст.
     */
    public final void refresh() {
        // Clears old rows first, so calling refresh again rebuilds the list and does not append
        // duplicates.
        this.deleteAll();
        try {
            for (int i = 0; i < store.count(); i++) {
                String[] message = store.getMessage(i);
                // Element 1 of the record is the recipient name and element 2 the text, following
                // the number, name, text order that MessageStore.getMessage returns.
                this.append(message[1] + ": " + message[2], null);
            }
        } catch (Exception e) {
            // A failing read leaves the rows appended so far and reports the error, so the list
            // can be shorter than store.count().
            midlet.ShowError(e, "Loading folder");
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Back is handled before reading the selection, so it works even when the list is empty.
        if (command == midlet.get_CMD_BACK()) {
            midlet.getDisplay().setCurrent(previousDisplayable);
            return;
        }
        int index = this.getSelectedIndex();
        // getSelectedIndex gives -1 when there are no rows, so the other commands do nothing on an
        // empty folder.
        if (index < 0) return;
        try {
            if (command == openCommand) {
                midlet.get_tbMessage().setString(store.getMessage(index)[2]);
                midlet.StartCounterTimer();
                midlet.getDisplay().setCurrent(midlet.get_tbMessage());
            } else if (command == midlet.get_CMD_DELETE()) {
                // The stored record goes first. If removeMessage throws, the row is not deleted
                // either, and rows and store indices stay aligned.
                store.removeMessage(index);
                this.delete(index);
            } else if (command == historyCommand) {
                String[] message = store.getMessage(index);
                // Passes the number (element 0) and the name (element 1). HistoryView matches on
                // the number and uses the name as its title.
                midlet.displayHistoryView(message[0], message[1]);
            }
        } catch (Exception e) {
            midlet.ShowError(e, "Folder command");
        }
    }
}
