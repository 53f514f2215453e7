/*
 * Drives the midlet end to end in a headless MicroEmulator. A local Gateway is started on a free
 * port and reached by pointing the JVM's HTTP proxy properties at it. Each test works the UI by
 * calling commandAction, selecting list rows or pressing soft keys by label, then checks screens,
 * folder counts and the gateway log. Tests run in name order on one midlet and rely on what
 * earlier ones stored: the settings from t02 and t05, the method list from t04, and the folder
 * rows read by t14 and t15. Running one test alone or reordering them changes the results.
 */
package com.lorvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gateway.Gateway;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import unnamed.AboutForm;
import unnamed.FolderScreen;
import unnamed.HistoryView;
import unnamed.OptionsStore;
import unnamed.Progress;

/**
 * The jobs of ../shared/JOBS.md, in MicroEmulator with the gateway stand-in, pressing the MIDlet's soft keys.
 * One phone for the whole class: the tests run in order and each leaves a clean message behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StealthMSliteTest {

    /**
     * The Gateway prints its traffic here in UTF-8. send() and t21 reset it first, so gateway()
     * returns only the latest test's requests.
     */
    static final ByteArrayOutputStream gatewayLog = new ByteArrayOutputStream();
    static Gateway stand;
    static int gatewayPort;
    /**
     * Reassigned by restart, because the emulator creates a new instance each time the MIDlet is
     * started.
     */
    static StealthMSlite midlet;

    @BeforeClass
    public static void startPhone() throws Exception {
        // The credentials given here are the ones setSendingSettings writes later. t13 swaps in
        // wrong ones to get refusals, then puts these back.
        stand = new Gateway("1001", "secret", "ivan", "e2spass", 100, new PrintStream(gatewayLog, true, "UTF-8"));
        // Port 0 binds any free port. The real port is kept so tests that redirect the proxy can
        // point it back at the gateway.
        gatewayPort = stand.start(0).getAddress().getPort();
        // Every HTTP request the midlet makes in this JVM goes through the proxy, so it reaches
        // the gateway instead of the network.
        useProxy(gatewayPort);
        // Supplies the address book behind the contact names that t08 and t09 expect.
        System.setProperty("pim.contacts", "stubs/contacts.txt");
        // The memory RMS makes every run start with empty stores. The system class loader lets the
        // test read statics such as Progress.sendingThread that the midlet itself sets.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.lorvanex.StealthMSlite"});
        midlet = (StealthMSlite) MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void t01_firstStartShowsAboutOverTheMenuLaterStartsTheMenu() throws Exception {
        // With empty stores the first start shows the about form over the menu.
        assertTrue(current() instanceof AboutForm);
        press("Закрити");
        assertSame(midlet.get_lsMainMenu(), current());
        assertEquals("LorvaNex-lite", current().getTitle());

        // Row 6 is Exit. The restart that follows uses the same in-memory stores, so the second
        // start goes straight to the menu.
        select(midlet.get_lsMainMenu(), 6); // Вихід
        restart();
        assertSame(midlet.get_lsMainMenu(), current());
    }

    @Test
    public void t02_generalSettingsAreStoredAndBackRestoresThem() throws Exception {
        Form general = settings(0);
        assertEquals("Загальні", general.getTitle());
        field(general, 0).setString("Іван");
        field(general, 1).setString("+380501234567");
        ((ChoiceGroup) general.get(5)).setSelectedIndex(0, true); // "Назад" on the sending form
        // OK stores the form and returns to the settings list, which is why the title checked next
        // is the list's.
        midlet.commandAction(midlet.get_CMD_OK(), general);
        assertEquals("Налаштування", current().getTitle());

        select((List) current(), 0);
        // These edits are left unsaved; Back must throw them away and show the stored values
        // again.
        field(general, 0).setString("Хтось");
        ((ChoiceGroup) general.get(5)).setSelectedIndex(0, false);
        leaveSettings(midlet.get_CMD_BACK());
        assertEquals("Іван", field(general, 0).getString());
        assertEquals("+380501234567", field(general, 1).getString());
        assertTrue(((ChoiceGroup) general.get(5)).isSelected(0));
    }

    @Test
    public void t03_withoutMethodsSettingsWarnAdvancedAlertsAndSendingFails() throws Exception {
        midlet.commandAction(midlet.get_CMD_OK(), settings(1));
        // No method list has been fetched yet, so OK on the sending settings refuses with this
        // alert instead of storing.
        assertEquals("Не обрано метод за замовчуванням", ((Alert) current()).getString());
        press("OK");
        midlet.commandAction(midlet.get_CMD_BACK(), current());

        Form beforeSend = compose("Тест", "0671112233");
        midlet.commandAction(midlet.get_CMD_AdvParams(), beforeSend);
        assertTrue(((Alert) current()).getString().startsWith("Не задано жодного методу відправлення"));
        press("OK");

        int drafts = StealthMSlite.get_maDrafts().count();
        assertTrue(send().contains("Помилка в списку методів!\nОновіть список методів"));
        // A send that cannot pick a method still files the message, adding exactly one draft.
        assertEquals(drafts + 1, StealthMSlite.get_maDrafts().count());
        // Resets to a clean message, as every test must for the next one.
        newMessage();
    }

    @Test
    public void t04_updateMethodsFillsTheDefaultMethodChoice() throws Exception {
        Form sending = settings(1);
        midlet.commandAction(midlet.get_CMD_UpdateMethods(), sending);
        ChoiceGroup methods = (ChoiceGroup) sending.get(5);
        // Updating the methods runs in the background, so the test polls until the form is back
        // and holds all three methods.
        await(() -> current() == sending && methods.size() == 3);
        assertEquals("sms777 sms555 e2s.org.ua", methods.getString(0) + " " + methods.getString(1) + " " + methods.getString(2));
        assertEquals("sms777", methods.getString(methods.getSelectedIndex()));
        // A fresh OptionsStore reads the record store, proving the list was saved and not only
        // shown.
        assertEquals(Arrays.asList("sms777", "sms555", "e2s.org.ua"), new OptionsStore().getMethodNames()); // kept in the phone
        leaveSettings(midlet.get_CMD_OK());
    }

    @Test
    public void t05_sendingSettingsAreStoredAndBackRestoresThem() throws Exception {
        // Fills the sending form's text fields in order 0 to 4 and switches on choices 5 and 6,
        // then stores them with OK.
        setSendingSettings("1001", "secret", "Іван", "ivan", "e2spass");
        Form sending = settings(1);
        assertEquals("1001 secret Іван ivan e2spass", field(sending, 0).getString() + " " + field(sending, 1).getString() + " "
                + field(sending, 2).getString() + " " + field(sending, 3).getString() + " " + field(sending, 4).getString());
        // Choice 6 was switched on by setSendingSettings; the edits below it must be undone by
        // Back.
        assertTrue(((ChoiceGroup) sending.get(6)).isSelected(0));

        field(sending, 0).setString("999");
        ((ChoiceGroup) sending.get(6)).setSelectedIndex(0, false);
        leaveSettings(midlet.get_CMD_BACK());
        assertEquals("1001", field(sending, 0).getString());
        assertTrue(((ChoiceGroup) sending.get(6)).isSelected(0));
    }

    @Test
    public void t06_sendThroughTheGatewayInPartsWithHeaderAndTranslit() throws Exception {
        StringBuilder text = new StringBuilder();
        while (text.length() < 170) text.append("Зустріч о 10:00. ");
        int sent = StealthMSlite.get_maSent().count();
        compose(text.toString(), "0671112233", "0509998877");
        String result = send();

        assertTrue(result, result.contains("0671112233: Успішно") && result.contains("0509998877: Успішно"));
        assertTrue(result, result.contains("Сьогодні відправлено: 4 SMS") && result.contains("Залишок на рахунку: 96"));
        String log = gateway();
        // Splitting on the line and subtracting one counts its occurrences: two requests, one per
        // part, for the first number.
        assertEquals(2, log.split("SMS to 0671112233 \\(sms777, back to \\+380501234567, translit 1\\)").length - 1);
        // Each part carries a header line with the sender name before the transliterated text.
        assertTrue(log, log.contains(":\nІван\nZustrich o 10:00. Zustrich"));
        // The sent folder gains one record per recipient, not one per part.
        assertEquals(sent + 2, StealthMSlite.get_maSent().count());
        newMessage();
    }

    @Test
    public void t07_sendThroughE2sChosenOnAdvanced() throws Exception {
        Form beforeSend = compose("Привіт через e2s", "0502223344");
        Form advanced = advanced(beforeSend, 2, true);
        // Choosing the third method with translit fills the length field with that method's own
        // value.
        assertEquals("500", ((TextField) advanced.get(2)).getString());
        midlet.commandAction(midlet.get_CMD_OK(), advanced);
        assertTrue(text(beforeSend).contains("Метод: e2s.org.ua"));

        String result = send();
        assertTrue(result, result.contains("1 сторінка"));
        assertTrue(gateway().contains("e2s SMS to 0502223344 (from Іван, translit yes, 1 x 500):\nПривіт через e2s"));
        newMessage();
    }

    @Test
    public void t08_recipientNameComesFromTheAddressBook() throws Exception {
        Form beforeSend = compose("Текст", "0671234567", "0931234567");
        // A number found in the address book shows the contact's name; an unknown number shows
        // itself in the name's place.
        assertTrue(text(beforeSend), text(beforeSend).contains("Олена Коваль (моб.)(0671234567),\n0931234567(0931234567)"));
        send();
        newMessage();
    }

    @Test
    public void t09_lastNumbersArePickedAndDeleted() throws Exception {
        menu(0);
        midlet.get_tbMessage().setString("З останніх");
        midlet.commandAction(midlet.get_CMD_NEXT(), midlet.get_tbMessage());
        List last = (List) current();
        assertEquals("Останні номери", last.getTitle());
        // The last-numbers list holds recipients stored by earlier sends; each row reads name, a
        // line break, then the number in brackets.
        select(last, indexOf(last, "Олена Коваль (моб.)\n (0671234567)"));
        assertTrue(text((Form) current()).contains("\nОлена Коваль (моб.)(0671234567)"));

        midlet.commandAction(midlet.get_CMD_AddRecipient(), current());
        last.setSelectedIndex(indexOf(last, "0931234567"), true);
        // Delete acts on the selected row, so the unknown number is selected first and must then
        // vanish from the list.
        midlet.commandAction(midlet.get_CMD_DELETE(), last);
        assertEquals(-1, indexOf(last, "0931234567"));
        midlet.commandAction(midlet.get_CMD_BACK(), last);
        // Back returns to the form before sending, which still holds the recipient picked above.
        assertTrue(send().contains("Олена Коваль (моб.): Успішно"));
        newMessage();
    }

    @Test
    public void t10_deletedRecipientIsGoneFromSummaryAndSend() throws Exception {
        Form beforeSend = compose("Редагування", "0671112233", "0509998877");
        midlet.commandAction(midlet.get_CMD_Recipients(), beforeSend);
        List recipients = (List) current();
        // Selecting row 0 and deleting it drops the first recipient, leaving one.
        recipients.setSelectedIndex(0, true);
        midlet.commandAction(midlet.get_CMD_DELETE(), recipients);
        assertEquals(1, recipients.size());
        midlet.commandAction(midlet.get_CMD_OK(), recipients);
        // The summary form must no longer name the deleted number, and the send below must not
        // reach it.
        assertFalse(text((Form) current()).contains("0671112233"));

        send();
        String log = gateway();
        assertTrue(log.contains("SMS to 0509998877") && !log.contains("0671112233"));
        newMessage();
    }

    @Test
    public void t11_perSendOptionsShowInSummaryAndRuleTheSend() throws Exception {
        Form beforeSend = compose("Привіт", "0671112233");
        Form advanced = advanced(beforeSend, 1, false);
        // Method 1 brings its own length of 60 into the field.
        assertEquals("60", ((TextField) advanced.get(2)).getString());
        midlet.commandAction(midlet.get_CMD_OK(), advanced);
        assertTrue(text(beforeSend).contains("Метод: sms555\nТрансліт: ні\nКількість символів: 60"));
        midlet.commandAction(midlet.get_CMD_AdvParams(), beforeSend); // opened again: the options chosen, kept by Готово
        Form again = (Form) current();
        ChoiceGroup methods = (ChoiceGroup) again.get(0);
        assertEquals("sms555", methods.getString(methods.getSelectedIndex()));
        assertFalse(((ChoiceGroup) again.get(1)).isSelected(0));
        midlet.commandAction(midlet.get_CMD_OK(), again);
        assertTrue(text(beforeSend).contains("Метод: sms555\nТрансліт: ні\nКількість символів: 60"));

        send();
        assertTrue(gateway().contains("SMS to 0671112233 (sms555, back to +380501234567, translit 0):\nІван\nПривіт"));
        newMessage();

        // Emptying the length field must not break the send; the method's own length applies, as
        // the existing note says.
        Form emptied = advanced(compose("Без довжини", "0671112233"), 0, true); // an emptied count: the method's own
        field(emptied, 2).setString("");
        midlet.commandAction(midlet.get_CMD_OK(), emptied);
        assertTrue(send().contains("0671112233: Успішно"));
        newMessage();
    }

    @Test
    public void t12_lastMessageIsPutBack() throws Exception {
        menu(0);
        midlet.get_tbMessage().setString("Останній текст");
        midlet.commandAction(midlet.get_CMD_NEXT(), midlet.get_tbMessage());
        // Back from the form before sending returns to the message box, which saves the typed text
        // as the last message.
        midlet.commandAction(midlet.get_CMD_BACK(), current());
        assertSame(midlet.get_tbMessage(), current());
        midlet.get_tbMessage().setString("");
        // Clearing the box first proves the text comes back from storage and not from the box.
        press("Останнє");
        assertEquals("Останній текст", midlet.get_tbMessage().getString());
    }

    @Test
    public void t13_wrongPasswordsAreRefusedAndTheMessageGoesToDrafts() throws Exception {
        int drafts = StealthMSlite.get_maDrafts().count();
        // Wrong passwords for both routes. Three refused sends follow, each filed as a draft,
        // giving drafts + 3 at the end.
        setSendingSettings("1001", "wrong", "Іван", "ivan", "wrong");
        compose("Не дійде", "0671112233");
        assertTrue(send().contains("0671112233: Не відправлено"));
        newMessage();
        advanced(compose("Не дійде", "0671112233"), 2, true);
        midlet.commandAction(midlet.get_CMD_OK(), current());
        assertTrue(send().contains("Неправильный пароль"));
        newMessage();
        // A known password with an unknown login must give the login refusal rather than the
        // password one.
        setSendingSettings("1001", "secret", "Іван", "nobody", "e2spass");
        advanced(compose("Не дійде", "0671112233"), 2, true);
        midlet.commandAction(midlet.get_CMD_OK(), current());
        assertTrue(send().contains("Неправильный логін"));
        newMessage();
        // Restores the right settings so later tests can send again.
        setSendingSettings("1001", "secret", "Іван", "ivan", "e2spass");
        assertEquals(drafts + 3, StealthMSlite.get_maDrafts().count());
    }

    @Test
    public void t14_draftsOpenAndDelete() throws Exception {
        // Menu row 1 opens the drafts folder.
        FolderScreen drafts = folder(1);
        assertEquals("Чернетки", drafts.getTitle());
        assertEquals(StealthMSlite.get_maDrafts().count(), drafts.size());
        // Rows read "name: text", and an unknown number stands as its own name, so this row is one
        // of the refused sends from t13.
        drafts.setSelectedIndex(indexOf(drafts, "0671112233: Не дійде"), true);
        press("Відкрити");
        assertSame(midlet.get_tbMessage(), current());
        assertEquals("Не дійде", midlet.get_tbMessage().getString());

        // Opening the folder again from the message box refreshes it, giving the current row count
        // before the delete.
        int count = folder(1).size();
        drafts.setSelectedIndex(indexOf(drafts, "0671112233: Не дійде"), true);
        press("Стерти");
        assertEquals(count - 1, drafts.size());
        // Stesting both counts shows the row and the stored record went together.
        assertEquals(count - 1, StealthMSlite.get_maDrafts().count());
        press("Назад");
        assertSame(midlet.get_lsMainMenu(), current());
    }

    @Test
    public void t15_sentOpenHistoryAndDelete() throws Exception {
        // Menu row 2 opens the sent folder.
        FolderScreen sent = folder(2);
        assertEquals("Відправлені", sent.getTitle());
        sent.setSelectedIndex(indexOf(sent, "0509998877: Редагування"), true);
        press("Історія");
        HistoryView history = (HistoryView) current();
        assertEquals("0509998877", history.getTitle());
        assertEquals(2, history.size()); // the texts of t06 and t10
        assertTrue(text(history).contains("Редагування"));
        press("Назад");
        // Back from the history view returns to the folder it was opened from.
        assertSame(sent, current());

        // The selection is still on the same row, so Open loads its text into the message box.
        press("Відкрити");
        assertEquals("Редагування", midlet.get_tbMessage().getString());
        int count = folder(2).size();
        sent.setSelectedIndex(indexOf(sent, "0509998877: Редагування"), true);
        press("Стерти");
        assertEquals(count - 1, StealthMSlite.get_maSent().count());
        assertEquals(-1, indexOf(sent, "0509998877: Редагування"));
        press("Назад");
    }

    @Test
    public void t16_dayStatisticsShowTheGatewaysText() throws Exception {
        menu(3);
        Alert stats = awaitAlert("Статистика");
        // Row 3 asks the gateway for today's count, shown in an alert titled Statistics.
        assertTrue(stats.getString(), stats.getString().matches("Сьогодні відправлено \\d+ SMS"));
    }

    @Test
    public void t17_balanceShowsTheAccount() throws Exception {
        menu(4);
        // Row 4 asks for the account balance.
        assertTrue(awaitAlert("Залишок").getString().matches("Залишок на рахунку: \\d+"));
    }

    @Test
    public void t18_unreachableGatewayShowsInternetErrors() throws Exception {
        // A loopback server on a free port that accepts and at once closes every connection, so
        // each request fails without a usable answer.
        try (ServerSocket dead = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) dead.accept().close();
                } catch (IOException closed) {
                }
            }).start();
            // From here every request of the midlet goes to the closing server.
            useProxy(dead.getLocalPort());
            menu(3);
            assertTrue(awaitAlert(null).getString().contains("Помилка інтернету"));
            menu(4);
            assertTrue(awaitAlert(null).getString().contains("Помилка інтернету"));
            compose("Без зв'язку", "0671112233");
            assertTrue(send().contains("0671112233: Проблеми з інтернет-з'єднанням"));
            newMessage();

            // Back to the gateway so the first part can go through.
            useProxy(gatewayPort); // the connection breaks after the first of two parts went through
            int drafts = StealthMSlite.get_maDrafts().count(), sent = StealthMSlite.get_maSent().count();
            compose("Зустріч о 10:00. Зустріч о 10:00. Зустріч о 10:00. Зустріч о 10:00. Зустріч о 10:00. "
                    + "Зустріч о 10:00. Зустріч о 10:00. Зустріч о 10:00. Зустріч о 10:00. Зустріч о 10:00.", "0671112233");
            Thread before = Progress.sendingThread;
            // Holding the Gateway's monitor makes its handler wait on that lock once the first
            // part arrives.
            synchronized (stand) {
                midlet.commandAction(midlet.get_CMD_SEND(), midlet.get_fmBeforeSend());
                long me = Thread.currentThread().getId(); // the first part waits at the stand-in
                // A thread whose lock owner is this test thread is blocked on the monitor held
                // here, so the first part has reached the gateway.
                await(() -> Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)).anyMatch(t -> t.getLockOwnerId() == me));
                // The proxy switches while the first part is held, so the second part goes to the
                // closing server.
                useProxy(dead.getLocalPort());
            }
            await(() -> Progress.sendingThread != before && !Progress.sendingThread.isAlive());
            assertTrue(text(midlet.get_fmSending()).contains("0671112233: Проблеми з інтернет-з'єднанням"));
            // A send broken after one of two parts counts as failed: nothing in the sent folder
            // and one more draft.
            assertEquals(sent, StealthMSlite.get_maSent().count());
            assertEquals(drafts + 1, StealthMSlite.get_maDrafts().count());
            newMessage();
        } finally {
            // Runs even when an assertion fails, so later tests still reach the gateway.
            useProxy(gatewayPort);
        }
    }

    @Test
    public void t19_aboutAndPhoneInfoReturnWhereTheyCameFrom() throws Exception {
        Displayable from = current();
        midlet.commandAction(midlet.get_CMD_About(), from);
        // The about form was opened from whatever screen was current; the end of the test checks
        // that Close returns there.
        assertTrue(text((Form) current()), text((Form) current()).contains("LorvaNex-lite v1.29"));
        press("Про телефон");
        assertEquals("Про телефон", current().getTitle());
        assertTrue(text((Form) current()).contains("Платформа: MicroEmulator"));
        press("Закрити");
        assertTrue(current() instanceof AboutForm);
        String platform = System.getProperty("microedition.platform");
        System.clearProperty("microedition.platform"); // a phone that does not name its platform
        try {
            press("Про телефон");
            assertEquals("Про телефон", current().getTitle());
            press("Закрити");
        } finally {
            // Puts the platform name back for the tests that follow.
            System.setProperty("microedition.platform", platform);
        }
        press("Закрити");
        assertSame(from, current());
    }

    @Test
    public void t20_symbolCounterCountsInTheTitle() throws Exception {
        Form general = settings(0);
        ((ChoiceGroup) general.get(3)).setSelectedIndex(0, true);
        leaveSettings(midlet.get_CMD_OK());
        menu(0);
        midlet.get_tbMessage().setString("абв");
        // Three characters typed against a limit of 10000 give the title "3/10000", set by the
        // counter's timer task.
        await(() -> "3/10000".equals(midlet.get_tbMessage().getTitle()));
        // java.util.Timer names its threads "Timer-N" by default, so counting them counts running
        // counters.
        long timers = timerThreads();
        menu(0); // the message box opened again from the menu: its counter replaces the one before
        // Opening the box again must cancel the old timer, so the count settles back to the same
        // value.
        await(() -> timerThreads() == timers);
    }

    @Test
    public void t21_newMessageCleansAndBackStopsTheSend() throws Exception {
        compose("Зупинка", "0671112233", "0509998877");
        gatewayLog.reset();
        Thread sending;
        synchronized (stand) { // the stand-in answers nobody until Назад is pressed
            midlet.commandAction(midlet.get_CMD_SEND(), midlet.get_fmBeforeSend());
            // The title starts with "1/2" once the first of two recipients is being sent.
            await(() -> Progress.sendingThread != null && midlet.get_fmSending().getTitle().startsWith("1/2"));
            sending = Progress.sendingThread;
            // Back is pressed while the first request is held. Progress.run keeps looping only
            // while sendingThread names the running thread, and the check below shows the second
            // number was never sent.
            midlet.commandAction(midlet.get_CMD_BACK(), midlet.get_fmSending());
            assertSame(midlet.get_fmBeforeSend(), current());
        }
        // The old sending thread must end once the lock is released.
        await(() -> !sending.isAlive());
        assertTrue(gateway().contains("0671112233") && !gateway().contains("0509998877"));

        // Sends the same message again so the next step starts from a finished send.
        send();
        newMessage();
        assertSame(midlet.get_tbMessage(), current());
        assertEquals("", midlet.get_tbMessage().getString());
        midlet.commandAction(midlet.get_CMD_NEXT(), midlet.get_tbMessage());
        assertSame(midlet.get_lsLastNumbers(), current()); // no recipients left
        midlet.commandAction(midlet.get_CMD_BACK(), current());
    }

    @Test
    public void t22_minimizeIsOfferedOnSonyEricssonOnly() throws Exception {
        // The emulator gives no known platform, so the menu has no minimize row and Exit stays at
        // row 6.
        assertEquals(StealthMSlite.PLATFORM_UNKNOWN, StealthMSlite.platform);
        assertEquals(-1, indexOf(midlet.get_lsMainMenu(), "Згорнути"));
        assertEquals(6, indexOf(midlet.get_lsMainMenu(), "Вихід"));
    }

    @Test
    public void t23_exitSavesHistoryAndOptions() throws Exception {
        Form general = settings(0);
        ((ChoiceGroup) general.get(2)).setSelectedIndex(0, false); // start from the message box
        leaveSettings(midlet.get_CMD_OK());
        assertSame(midlet.get_tbMessage(), current());
        midlet.get_tbMessage().setString("До побачення");
        StealthMSlite old = midlet;
        // Exit destroys this instance; the emulator then holds a different one.
        midlet.commandAction(midlet.get_CMD_Exit(), midlet.get_tbMessage());
        assertNotSame(old, MIDletBridge.getCurrentMIDlet());

        restart();
        // Start-up now opens the message box, as chosen above, and the saved stores are read back.
        assertSame(midlet.get_tbMessage(), current());
        press("Останнє");
        assertEquals("До побачення", midlet.get_tbMessage().getString());
        midlet.commandAction(midlet.get_CMD_NEXT(), midlet.get_tbMessage());
        List last = midlet.get_lsLastNumbers();
        // The contact picked in t09 is still among the last numbers, while the number deleted
        // there stays gone.
        assertTrue(indexOf(last, "Олена Коваль (моб.)\n (0671234567)") > 0);
        assertEquals(-1, indexOf(last, "0931234567\n (0931234567)"));
    }

    // ---- pressing keys and reading the screens ----

    static void useProxy(int port) {
        // URL connections in this JVM honor these properties, so changing the port redirects every
        // later request of the midlet.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (StealthMSlite) MIDletBridge.getCurrentMIDlet();
    }

    /** The screen shown once the screen changes asked for so far have taken place. */
    static Displayable current() throws InterruptedException {
        CountDownLatch shown = new CountDownLatch(1);
        // callSerially runs after the screen changes already queued, so once it runs, getCurrent
        // reflects every earlier setCurrent. A wait longer than ten seconds fails the test.
        midlet.getDisplay().callSerially(shown::countDown);
        assertTrue(shown.await(10, TimeUnit.SECONDS));
        return midlet.getDisplay().getCurrent();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails after ten seconds without the condition.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    /** Waits for the alert (any but the waiting one when title is null), then dismisses it. */
    static Alert awaitAlert(String title) throws Exception {
        Displayable[] shown = new Displayable[1];
        // The one-element array lets the lambda hand out the screen it saw. The Wait alert shown
        // during a request is skipped, so the test waits for the result alert.
        await(() -> (shown[0] = current()) instanceof Alert && (title == null || title.equals(shown[0].getTitle()))
                && !"Зачекайте...".equals(shown[0].getTitle()));
        // Dismisses the alert so the next step starts from the screen behind it.
        press("OK");
        return (Alert) shown[0];
    }

    /** Picks an entry of the list shown. */
    static void select(List list, int index) throws InterruptedException {
        assertSame(list, current());
        list.setSelectedIndex(index, true);
        // Sends the list's select command straight to the midlet, as pressing select on the row
        // would.
        midlet.commandAction(midlet.get_CMD_Select(), list);
    }

    /** Presses the soft key labelled so on the screen shown. */
    static void press(String label) throws InterruptedException {
        // Called only to let queued screen changes finish before reading the commands.
        current();
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Searches the soft keys of the screen shown and fires the first with this label through
        // the display, as a key press would.
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display.commandAction(command, display.getCurrent());
                return;
            }
        }
        fail("no " + label + " on " + display.getCurrent().getTitle());
    }

    static int indexOf(List list, String entry) {
        // Entries must match whole and exactly; -1 means absent.
        for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(entry)) return i;
        return -1;
    }

    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Only string items count, each followed by a line break; text fields and choices are
            // skipped.
            if (form.get(i) instanceof StringItem) text.append(((StringItem) form.get(i)).getText()).append('\n');
        }
        return text.toString();
    }

    static TextField field(Form form, int index) {
        return (TextField) form.get(index);
    }

    /** Picks an entry of the main menu, reached from the message box by Меню. */
    static Displayable menu(int index) throws InterruptedException {
        // When the message box is shown, Menu is pressed first to reach the main menu.
        if (current() == midlet.get_tbMessage()) midlet.commandAction(midlet.get_CMD_MENU(), midlet.get_tbMessage());
        select(midlet.get_lsMainMenu(), index);
        return current();
    }

    /** Main menu → Налаштування → Загальні (0) or Відправлення (1). */
    static Form settings(int index) throws InterruptedException {
        // Row 5 of the main menu is Settings.
        select((List) menu(5), index);
        return (Form) current();
    }

    /** Готово or Назад on a settings form, then Назад on the settings list. */
    static void leaveSettings(Command command) throws InterruptedException {
        midlet.commandAction(command, current());
        midlet.commandAction(midlet.get_CMD_BACK(), current());
    }

    static void setSendingSettings(String... values) throws InterruptedException {
        Form sending = settings(1);
        for (int i = 0; i < values.length; i++) field(sending, i).setString(values[i]);
        ((ChoiceGroup) sending.get(5)).setSelectedIndex(0, true);
        ((ChoiceGroup) sending.get(6)).setSelectedIndex(0, true);
        // OK stores the form, then Back leaves the settings list.
        leaveSettings(midlet.get_CMD_OK());
    }

    static FolderScreen folder(int index) throws InterruptedException {
        return (FolderScreen) menu(index);
    }

    /** Написати → text → Далі → Інший номер → number → Далі, for each number: the form before sending. */
    static Form compose(String text, String... numbers) throws InterruptedException {
        menu(0);
        midlet.get_tbMessage().setString(text);
        midlet.commandAction(midlet.get_CMD_NEXT(), midlet.get_tbMessage());
        for (int i = 0; i < numbers.length; i++) {
            // Later recipients need Add first; the first is reached from the text box by Next.
            if (i > 0) midlet.commandAction(midlet.get_CMD_AddRecipient(), current());
            // Row 0 of the recipient list is Other number, which opens the phone entry box.
            select((List) current(), 0);
            midlet.get_tbEnterPhone().setString(numbers[i]);
            midlet.commandAction(midlet.get_CMD_NEXT(), current());
        }
        return (Form) current();
    }

    /** Додатково: picks the method and translit as a person does. */
    static Form advanced(Form beforeSend, int method, boolean translit) throws InterruptedException {
        midlet.commandAction(midlet.get_CMD_AdvParams(), beforeSend);
        Form advanced = (Form) current();
        ChoiceGroup methods = (ChoiceGroup) advanced.get(0);
        ChoiceGroup latin = (ChoiceGroup) advanced.get(1);
        methods.setSelectedIndex(method, true);
        // Choices set from code do not notify the listener, so itemStateChanged is called by hand
        // to let the form update the length field.
        midlet.itemStateChanged(methods);
        latin.setSelectedIndex(0, translit);
        midlet.itemStateChanged(latin);
        return advanced;
    }

    /** Надіслати on the form before sending; waits for the send to end and gives the sending form's text. */
    static String send() throws Exception {
        gatewayLog.reset();
        // Remembers the previous sending thread, so the wait below sees that a new one started and
        // then ended.
        Thread before = Progress.sendingThread;
        midlet.commandAction(midlet.get_CMD_SEND(), midlet.get_fmBeforeSend());
        await(() -> Progress.sendingThread != before && !Progress.sendingThread.isAlive());
        assertSame(midlet.get_fmSending(), current());
        return text(midlet.get_fmSending());
    }

    static void newMessage() {
        // New message from the sending form resets the message and its recipients for the next
        // test.
        midlet.commandAction(midlet.get_CMD_NEWSMS(), midlet.get_fmSending());
    }

    static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    static String gateway() throws IOException {
        // Decoded as UTF-8 to match the PrintStream given to the Gateway.
        return gatewayLog.toString("UTF-8");
    }
}
