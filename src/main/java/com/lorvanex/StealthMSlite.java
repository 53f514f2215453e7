/*
 * A single MIDlet drives a text-message phone client: a message box, a picker of recent numbers, a
 * summary form shown before sending, a sending form with two progress gauges, two settings forms
 * and a main menu. Screens are built lazily by get_ getters that cache each component in a field,
 * and commandAction tells commands apart by comparing the source screen and the command with those
 * cached instances. Recipients are kept in two parallel Vectors that feed both the summary and a
 * Progress task, which runs on its own thread. Static fields and methods expose the sending form,
 * while Progress static fields carry per-message overrides until CleanUp clears them.
 * ServiceRequestThread runs network requests under an action code, and AfterServiceRequest picks
 * the next screen by that same code.
 */
package com.lorvanex;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AboutForm;
import unnamed.ApiMethod;
import unnamed.ContactResolver;
import unnamed.FolderScreen;
import unnamed.HistoryStore;
import unnamed.HistoryView;
import unnamed.MessageStore;
import unnamed.OptionsStore;
import unnamed.Progress;
import unnamed.ServiceRequestThread;

/**
 * The class is both the command listener for most screens and the item-state listener for the
 * advanced-parameters form. The drafts, sent, about and history screens set their own listeners.
 */
public class StealthMSlite extends MIDlet implements CommandListener, ItemStateListener {

    //URLPrefix
    public static String URLPrefix = "http://messaging.example/sms/java.php";

    /**
     * Set once in startApp when the measured width is 170 pixels or less. It makes the list
     * getters load the 24-pixel icon files instead of the full-size ones.
     */
    private boolean isSmallScreen;
    /**
     * Guards the one-time setup in startApp. A resume after pauseApp therefore only reselects the
     * start screen and keeps the existing stores, vectors and screens.
     */
    private boolean started = false;
    private Thread sendThread;
    public static final String cfVersion = "001";
    public static final String displayVersion = "1.29";

    /**
     * Canvas width and height measured once in startApp through a SizeCanvas instance; both stay 0
     * until then.
     */
    public static int scr_width = 0;
    public static int scr_height = 0;

    /**
     * Holds one of the PLATFORM_ codes below, assigned in startApp from the microedition.platform
     * property. The value gates the minimize command, the minimize menu entry and the
     * minimize-on-send option, so it must be set before any of those screens are first built.
     */
    public static int platform = 0;
    public static int PLATFORM_UNKNOWN = 0;
    public static int PLATFORM_SONYERICSSON = 1;
    public static int PLATFORM_NOKIA = 2;
    public static int PLATFORM_WTK = 3;


    //commands and components
    private TextBox messageBox;
    private TextBox phoneBox;
    private javax.microedition.lcdui.List lastNumbersList;
    private javax.microedition.lcdui.Form beforeSendForm;
    private Command nextCommand;
    private Command exitCommand ;
    private Command backCommand;
    private javax.microedition.lcdui.StringItem recipientsItem;
    private javax.microedition.lcdui.Command addRecipientCommand;
    private javax.microedition.lcdui.Command delRecipientCommand;
    private javax.microedition.lcdui.Command recipientsCommand;
    private javax.microedition.lcdui.Command advParamsCommand;
    private javax.microedition.lcdui.List recipientsList;
    private javax.microedition.lcdui.List settingsList;
    private Command sendCommand;
    /**
     * These are static so the static progress methods near the end of the class can reach the
     * sending screen without an instance. get_fmSending builds them once and they are reused for
     * every later message.
     */
    private static Form sendingForm;
    private static Gauge sendProgressGauge;
    private static Gauge totalProgressGauge;
    private Command okCommand;
    private Command deleteCommand ;
    private Command newSmsCommand;
    private javax.microedition.lcdui.Command selectCommand;
    private Command settingsCommand ;
    private Command lastMessageCommand ;
    private Command menuCommand ;
    private Command aboutCommand ;
    private Command updateMethodsCommand ;
    private Command minimizeCommand ;

    /**
     * The real capacity of the message box as reported by getMaxSize, which may be lower than the
     * 10000 requested. It is read once when the box is created and exposed through getMaxTextSize.
     */
    private int maxTextSize;


    /**
     * Parallel vectors: element i of recipientNames is the display name for the number at element
     * i of recipientNumbers. Every add and every remove touches both, because updateSummary and
     * the recipient list index them together.
     */
    private Vector recipientNames;
    private Vector recipientNumbers;
    /**
     * The Progress instance behind the current send. It is replaced on each send and dropped by
     * the sending form's back command.
     */
    private Progress sendTask;

    private javax.microedition.lcdui.Form sendSettingsForm;
    private TextField idField;
     private TextField passwordField;
     private ChoiceGroup methodChoice;
     private ChoiceGroup translitChoice;
      private TextField nameField;
      private TextField userField;
      private TextField servicePasswordField;
      private javax.microedition.lcdui.Form generalForm;
     private ChoiceGroup startFromMenuChoice;
      private ChoiceGroup debugChoice;
      private ChoiceGroup minimizeOnSendChoice;
      private ChoiceGroup symbolCounterChoice;
      private ChoiceGroup backCommandChoice;

      private TextField fromField;
    private TextField returnNumberField;

    private Form advParamsForm;
    private TextField charCountField;

    /**
     * History and contact lookup are created on first use; getHistoryStore is called early in
     * startApp so history is loaded before any screen needs it.
     */
    private HistoryStore historyStore = null;
    private OptionsStore settingsStore = null;
    private ContactResolver phoneResolver = null;


    private javax.microedition.lcdui.List mainMenuList;
    /**
     * Repeating timer that runs a CounterTask while the message box is shown with the symbol
     * counter option on. Each StartCounterTimer cancels the previous timer and replaces it.
     */
    private java.util.Timer counterTimer;
    private CounterTask counterTask;

    /**
     * Text that AfterServiceRequest shows as the body of the stats and balance alerts.
     */
    public static String requestResult;

    /**
     * Dispatches the commands of all screens of the application.
     */
    public void commandAction(Command command, Displayable displayable) {

        // Dispatch works by object identity. The back, delete, select and OK commands are shared
        // by several screens, so each is recognised only together with the screen it came from.
        // The main-menu block below is a separate if statement, but the main menu is none of the
        // screens tested in the chain that follows, so only one block acts per call.
        if (displayable == mainMenuList) {
            if (command == backCommand) {
                try {
                    // Before leaving, the current text is stored as the last message so the Last
                    // command can restore it later. A failed save is reported, but the exit still
                    // goes ahead.
                    MessageStore.save(this.get_tbMessage().getString());
                } catch (Exception e) {
                    this.ShowError(e, "Saving last message");
                }
                this.StopCounterTimer();
                this.exitMIDlet();
            } else if (command == aboutCommand) {
                this.getDisplay().setCurrent(this.get_fmAbout());
            } else if ((command == selectCommand) || (command == List.SELECT_COMMAND)) {
                // Indices follow the append order in get_lsMainMenu: 0 compose, 1 drafts, 2 sent,
                // 3 daily stats, 4 balance and 5 settings. After that comes minimize, only where
                // it is appended, and then exit.
                int selected = mainMenuList.getSelectedIndex();
                if (selected == 0) {
                    // The counter timer is started on the way to the message box; paths that leave
                    // it, such as next and settings, stop it again.
                    this.StartCounterTimer();

                    this.getDisplay().setCurrent(this.get_tbMessage());
                } else if (selected == 1) {
                    // Each folder screen is created once, so the return screen captured at
                    // creation stays fixed. refresh is called on every opening, and the screen is
                    // made its own command listener.
                    if (this.draftsScreen == null) {
                        this.draftsScreen = new FolderScreen(this, get_maDrafts(), "Чернетки", this.getDisplay().getCurrent());
                    }
                    this.draftsScreen.refresh();
                    this.draftsScreen.setCommandListener(this.draftsScreen);
                    this.getDisplay().setCurrent(this.draftsScreen);
                } else if (selected == 2) {
                    if (this.sentScreen == null) {
                        this.sentScreen = new FolderScreen(this, get_maSent(), "Відправлені", this.getDisplay().getCurrent());
                    }
                    this.sentScreen.refresh();
                    this.sentScreen.setCommandListener(this.sentScreen);
                    this.getDisplay().setCurrent(this.sentScreen);
                } else if (selected == 3) {
                    // stats for the day
                    ServiceRequestThread request = new ServiceRequestThread(this.settingsStore, this);
                    Displayable returnScreen = this.getDisplay().getCurrent();
                    Alert waitAlert = new Alert("Зачекайте...", "Запит даних", null, null);
                    waitAlert.setTimeout(Alert.FOREVER);
                    Gauge waitGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
                    try { waitAlert.setIndicator(waitGauge); } catch (Exception e) { } // MicroEmulator refuses any gauge here
                    this.getDisplay().setCurrent(waitAlert);
                    request.returnScreen = returnScreen;
                    request.action = 1;
                    request.start();
                } else if (selected == 4) {
                    // account balance
                    ServiceRequestThread request = new ServiceRequestThread(this.settingsStore, this);
                    Displayable returnScreen = this.getDisplay().getCurrent();
                    Alert waitAlert = new Alert("Зачекайте...", "Запит даних", null, null);
                    waitAlert.setTimeout(Alert.FOREVER);
                    Gauge waitGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
                    try { waitAlert.setIndicator(waitGauge); } catch (Exception e) { } // MicroEmulator refuses any gauge here
                    this.getDisplay().setCurrent(waitAlert);
                    request.returnScreen = returnScreen;
                    request.action = 2;
                    request.start();
                } else if (selected == 5) {
                    this.getDisplay().setCurrent(this.get_lsSettings());                    
                } else if (selected == 6) {
                    // Where the minimize entry is not appended, exit sits at index 6, so minimize
                    // stays false and this branch saves and exits. Where it is appended, index 6
                    // sets a null current screen, which MIDP treats as a request to move to the
                    // background, and index 7 exits.
                    boolean minimize = false;
                    if(platform==PLATFORM_SONYERICSSON) {
                        this.getDisplay().setCurrent(null);
					    minimize = true;
                    }
				
				    if(!minimize) {
					
					    try {
						    MessageStore.save(this.get_tbMessage().getString());
					    } catch (Exception e) {
						    this.ShowError(e, "Saving last message");
					    }
					    this.StopCounterTimer();
					    this.exitMIDlet();
				    }
                } else if (selected == 7) {
                    try {
					    MessageStore.save(this.get_tbMessage().getString());
				    } catch (Exception e) {
					    this.ShowError(e, "Saving last message");
				    }
				    this.StopCounterTimer();
				    this.exitMIDlet();
                }

            }



        }

        // Commands from the multiline message editor.
        if (displayable == messageBox) {
            // Handle actions of multiline textbox
            if (command == exitCommand) {
                try {
					MessageStore.save(this.get_tbMessage().getString());
				} catch (Exception e) {
					this.ShowError(e, "Saving last message");
				}
                this.StopCounterTimer();
                this.exitMIDlet();
            } else if (command == aboutCommand) {
                this.getDisplay().setCurrent(this.get_fmAbout());
            } else if (command == nextCommand) {

                 // The draft is saved and the timer stopped before moving on. With no recipients
                 // yet the next screen is the recent-numbers list; otherwise it is the summary
                 // form.
                 try {
					MessageStore.save(this.get_tbMessage().getString());
				} catch (Exception e) {
					this.ShowError(e, "Saving last message");
				}

                this.StopCounterTimer();
                 if (!(this.recipientNumbers.size() >= 1)) {
                    this.getDisplay().setCurrent(this.get_lsLastNumbers());
                } else {
                    this.getDisplay().setCurrent(this.get_fmBeforeSend());
                }

            } else if (command == settingsCommand) {
                this.StopCounterTimer();
                this.getDisplay().setCurrent(this.get_lsSettings());
            } else if (command == lastMessageCommand) {
                try {
					// A saved message that is empty or only whitespace leaves the current text
					// untouched.
					String lastMessage = MessageStore.load();
					if (lastMessage.trim().length() > 0)
						this.messageBox.setString(lastMessage);
				} catch (Exception e) {
					this.ShowError(e, "Loading last message");
				}
            } else if (command == menuCommand) {
                this.getDisplay().setCurrent(this.get_lsMainMenu());
            } else if(command == minimizeCommand) {
                    // A null current screen asks the platform to move the application to the
                    // background; the message box stays as it is.
                    this.getDisplay().setCurrent(null);

            }
        }
        else if (displayable == beforeSendForm) {
            if (command == backCommand) {
                this.StartCounterTimer();
                this.getDisplay().setCurrent(this.get_tbMessage());
            } else if (command == advParamsCommand) {
                // With no send methods loaded, the advanced form would have nothing to choose. An
                // error alert is shown over the summary and the command ends.
                if(this.getMethodChoice().size() < 1) {
                    this.getDisplay().setCurrent(new Alert("Помилка", "Не задано жодного методу відправлення, оновіть методи в налаштуваннях", null, AlertType.ERROR), this.getDisplay().getCurrent());
                    return;
                }
                Form advForm = this.getAdvParamsForm(); // rebuilt with the defaults, then the overrides
                if(Progress.overrideMethod != null) {
                    selectChoice(this.getSendMethodChoice(), Progress.overrideMethod);
                }
                if(Progress.overrideTranslit != null) {
                    this.getSendTranslitChoice().setSelectedIndex(0, Progress.overrideTranslit.equals("1"));
                }
                // Programmatic selection changes do not fire itemStateChanged. The character count
                // computed during the rebuild is therefore replaced only when an explicit length
                // override exists.
                if(Progress.overrideLength != null) {
                    this.getCharCountField().setString(Progress.overrideLength);
                }
                this.getDisplay().setCurrent(advForm);
            } else if ((command == sendCommand)||(command == List.SELECT_COMMAND)) {
                // Nothing happens when there are no recipients. The sending form is made current
                // before the thread starts, so its gauges exist by the time the task runs; the
                // task receives the recipient vectors and the current text.
                if (recipientNumbers.size() > 0) {
                    this.getDisplay().setCurrent(get_fmSending());

                    sendTask = new Progress(settingsStore, this);
                    sendTask.numbers = recipientNumbers;
                    sendTask.names = recipientNames;
                    sendTask.messageText = messageBox.getString();


                    sendThread = new Thread(sendTask);
                    // On the platform with the minimize option, the app hides itself just before
                    // starting the send when minimize-on-send is enabled.
                    if(platform==PLATFORM_SONYERICSSON && settingsStore.getBoolean(OptionsStore.minimizeOnSendKey)) {
                        this.getDisplay().setCurrent(null);
                    }
                    sendThread.start();

                }
            } else if (command == addRecipientCommand) {

                this.getDisplay().setCurrent(this.get_lsLastNumbers());

            }
            else if (command == recipientsCommand) {

                this.getDisplay().setCurrent(this.get_lsRecipients());

            }
        } else if (displayable == phoneBox) {
            if (command == backCommand) {
                this.getDisplay().setCurrent(this.get_lsLastNumbers());
            } else if (command == nextCommand) {

                // Name and number start empty. If the lookup throws after the number was read, the
                // recipient is still added with an empty name, and the errors of each step are
                // reported separately.
                String number = "";
                String name = "";
                try {
                    number = phoneBox.getString().trim();
                    // The resolver is created on first use and cached in phoneResolver for later
                    // lookups.
                    name = (this.phoneResolver == null ? (this.phoneResolver = new ContactResolver(this.settingsStore)) : this.phoneResolver).lookupContactName(number);
                } catch (Exception e) {
                    this.ShowError(e, "Визначення імені за номером");
                }
                try {
                    recipientNames.addElement(name);
                    recipientNumbers.addElement(number);
                } catch (Exception e) {
                    this.ShowError(e, "Додавання номеру до списку відправлення");
                }
                try {


                    // A row is added to the visible list only when addEntry returns true. The
                    // name, newline, space and parenthesised number format is what the select
                    // branch below parses back, and a name equal to the number is shown on its
                    // own.
                    if (this.getHistoryStore().addEntry(name, number)) {
                        if (number.equals(name)) {
                            this.get_lsLastNumbers().append(number, null);
                        } else {
                            this.get_lsLastNumbers().append(name + "\n (" + number + ")", null);
                        }
                    }


                } catch (Exception e) {
                    this.ShowError(e, "Додавання номеру до списку останніх");
                }
                try {

                    this.getDisplay().setCurrent(this.get_fmBeforeSend());


                } catch (Exception e) {
                    this.ShowError(e, "Перехід на форму відправлення");
                }
            }
        }
        else if (displayable == lastNumbersList) {
            if (command == backCommand) {
                // Back returns to the summary if recipients exist; otherwise it returns to the
                // message box and restarts the counter.
                if(this.recipientNumbers.size() > 0) {
                    this.getDisplay().setCurrent(this.get_fmBeforeSend());
                } else {
                    this.StartCounterTimer();
                    this.getDisplay().setCurrent(this.get_tbMessage());
                }
            } else if ((command == List.SELECT_COMMAND)||(command == selectCommand)) {

                String selected = "";
                int index = lastNumbersList.getSelectedIndex();
                String name = "";
                String number = "";
                // Row 0 is the fixed entry for typing another number, appended first in
                // get_lsLastNumbers. Index 0 therefore opens the phone entry box with a cleared
                // field, and history rows start at index 1.
                if (index > 0) {
                    selected = lastNumbersList.getString(index);
                    // Worked example: for a row made of Home, a newline and " (0501234567)", the
                    // newline is at index 4, so the name is Home. The number starts at 4 + 3 = 7
                    // and ends before the closing parenthesis.
                    if (selected.indexOf("\n") > 0) {
                        name = selected.substring(0, selected.indexOf("\n"));
                        number = selected.substring(selected.indexOf("\n") + 3, selected.length() - 1);

                    } else {

                        // Rows without a newline were stored as a bare number, so the same text
                        // serves as both name and number.
                        name = selected;
                        number = selected;
                    }
                    try {
                        recipientNames.addElement(name);
                        recipientNumbers.addElement(number);
                    } catch (Exception e) {
                        this.ShowError(e, "Додавання номеру до списку відправлення");
                    }
                    try {
                        this.getDisplay().setCurrent(this.get_fmBeforeSend());
                    } catch (Exception e) {
                        this.ShowError(e, "Перехід на форму відправлення");
                    }
                } else {
                    this.get_tbEnterPhone().setString("");
                    this.getDisplay().setCurrent(this.get_tbEnterPhone());
                }
            } else if (command == deleteCommand) {
                 // History indices are list indices minus one because of the fixed first row, and
                 // that first row cannot be deleted.
                 int index = lastNumbersList.getSelectedIndex();
                 if (index > 0) {
                  try {
                   lastNumbersList.delete(index);
                   this.getHistoryStore().removeEntry(index - 1);
                  } catch (Exception e) {
                   this.ShowError(e, "Deleting last number");
                  }
                 }

            }
        }
        else if(displayable == this.recipientsList) {
            if(command == this.okCommand || command == this.backCommand) {
                this.getDisplay().setCurrent(this.get_fmBeforeSend());
            } else if(command == this.deleteCommand) {
                // The selected index removes the matching element from both vectors. With nothing
                // selected, getSelectedIndex gives -1 and removeElementAt throws, which ShowError
                // reports. get_lsRecipients then refills the list from the vectors.
                int ind = recipientsList.getSelectedIndex();
                try {
                    recipientNumbers.removeElementAt(ind);
                    recipientNames.removeElementAt(ind);
                } catch(Exception ex) {
                    this.ShowError(ex, "Deleting recipient");
                }

                this.get_lsRecipients();
            }
        }
        else if (displayable == sendingForm) {

            if (command == exitCommand) {
                // Ends the application through exitMIDlet, which saves history and settings.
                this.exitMIDlet();
            } else if (command == newSmsCommand) {
                // CleanUp runs after the message box is made current; it clears the text, the
                // recipients and the overrides for the next message.
                this.getDisplay().setCurrent(this.get_tbMessage());
                this.CleanUp();

                this.StartCounterTimer();
            } else if (command == backCommand) {
                // back from the sending form to the form before sending
                try {
                    // Items past the first two are detail lines inserted by AddDetails. Removing
                    // from the end until only the two gauges remain, then zeroing the gauges and
                    // the Progress counters, leaves the form ready for the next send.
                    do {
                        if (this.get_fmSending().size() > 2) {
                            sendingForm.delete(sendingForm.size() - 1);
                        }
                    } while (this.get_fmSending().size() > 2);
                    this.sendProgressGauge.setValue(0);
                    this.totalProgressGauge.setValue(0);
                    Progress.sentCount = 0;
                    Progress.totalCount = 0;

                } catch (Exception e) {
                }
                try {
                    // Dropping these references lets a later send create a fresh task and thread;
                    // the summary form keeps its recipients, so the same message can be sent
                    // again.
                    sendThread = null;
                    Progress.sendingThread = null;
                    sendTask = null;
                } catch (Exception ee) {
                }
                this.getDisplay().setCurrent(beforeSendForm);
            }
        } else if (displayable == settingsList) {
            if ((command == selectCommand) || (command == List.SELECT_COMMAND)) {
                int selected = settingsList.getSelectedIndex();
                // Row 0 opens the general form and any other row opens the send settings, matching
                // the append order in get_lsSettings.
                if (selected != 0) {
                    this.getDisplay().setCurrent(this.getSendSettingsForm());
                } else if (selected == 0) {
                    // The general form is built once. The minimize option is appended only on its
                    // platform, so saving and reloading that option are guarded by the same
                    // platform test.
                    if (this.generalForm == null) {
                        this.generalForm = new Form("Загальні");
                        this.generalForm.append(this.getFromField());
                        this.generalForm.append(this.getReturnNumberField());
                        this.generalForm.append(this.getStartFromMenuChoice());
                        this.generalForm.append(this.getSymbolCounterChoice());
                        this.generalForm.append(this.getDebugChoice());
                        if (platform == PLATFORM_SONYERICSSON) {
                            this.generalForm.append(this.getMinimizeChoice());
                        }
                        this.generalForm.append(this.getBackCommandChoice());
                        this.generalForm.addCommand(this.get_CMD_BACK());
                        this.generalForm.addCommand(this.get_CMD_OK());
                        this.generalForm.setCommandListener(this);
                    }
                    this.generalForm.setCommandListener(this);
                    this.getDisplay().setCurrent(this.generalForm);
                }
            } else {
                // Any other command, which here is back, returns to the start screen chosen by the
                // start-from-menu option.
                if (settingsStore.getBoolean(OptionsStore.menuStartKey))
                    this.getDisplay().setCurrent(this.get_lsMainMenu());
                else {
                    this.StartCounterTimer();
                    this.getDisplay().setCurrent(this.get_tbMessage());
                }
            }
        } else if (displayable == generalForm) {
            if (command == okCommand) {
                settingsStore.setOption(OptionsStore.unFromKey, getFromField().getString().trim());
                settingsStore.setOption(OptionsStore.unMyPhoneKey, getReturnNumberField().getString().trim());

                // A one-element array is reused for every single-entry MULTIPLE group; flags[0] is
                // whether its only entry is checked.
                boolean flags[] = new boolean[1];
                startFromMenuChoice.getSelectedFlags(flags);
                settingsStore.setBoolean(OptionsStore.menuStartKey, flags[0]);

                symbolCounterChoice.getSelectedFlags(flags);
                settingsStore.setBoolean(OptionsStore.symbolCounterKey, flags[0]);

                debugChoice.getSelectedFlags(flags);
                settingsStore.setBoolean(OptionsStore.allErrorsKey, flags[0]);

                if(platform==PLATFORM_SONYERICSSON) {
                    minimizeOnSendChoice.getSelectedFlags(flags);
                    settingsStore.setBoolean(OptionsStore.minimizeOnSendKey, flags[0]);
                }

                backCommandChoice.getSelectedFlags(flags);
                settingsStore.setBoolean(OptionsStore.showBackOnSendFormKey, flags[0]);

            } else {
                // Back discards edits by reloading every widget from the store, so the next
                // opening shows the stored values. Exceptions during the reload are ignored.
                try {
                    this.getFromField().setString(settingsStore.getOption(OptionsStore.unFromKey));
                    this.getReturnNumberField().setString(settingsStore.getOption(OptionsStore.unMyPhoneKey));
                    this.getStartFromMenuChoice().setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.menuStartKey));
                    this.getSymbolCounterChoice().setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.symbolCounterKey));
                    this.getDebugChoice().setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.allErrorsKey));
                    this.getBackCommandChoice().setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.showBackOnSendFormKey));
                    if(platform==PLATFORM_SONYERICSSON)
                        this.getMinimizeChoice().setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.minimizeOnSendKey));
                } catch (Exception ex) {
                }

            }
            this.getDisplay().setCurrent(this.get_lsSettings());
        } else if (displayable == this.sendSettingsForm) {
            if (command == okCommand) {
                // Credentials and names are stored trimmed. The translit flag is stored next,
                // before the default method is checked.
                settingsStore.setOption(OptionsStore.unIdKey, getIdField().getString().trim());
                settingsStore.setOption(OptionsStore.unPassKey, getPasswordField().getString().trim());
                settingsStore.setOption(OptionsStore.e2sNameKey, getNameField().getString().trim());
                settingsStore.setOption(OptionsStore.e2sUserKey, getUserField().getString().trim());
                settingsStore.setOption(OptionsStore.e2sPassKey, getServicePasswordField().getString().trim());
                
                
                // Translit
                boolean flags[] = new boolean[1];
                this.translitChoice.getSelectedFlags(flags);
                settingsStore.setBoolean(OptionsStore.translitKey, flags[0]);

                try {
                    // With no method selected, getSelectedIndex returns -1 and getString throws. A
                    // warning alert then appears over the settings list, while the values written
                    // above stay stored.
                    settingsStore.setOption(OptionsStore.defMethodKey, getMethodChoice().getString(getMethodChoice().getSelectedIndex()));
                    this.getDisplay().setCurrent(this.get_lsSettings());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.getDisplay().setCurrent(new Alert("Попередження!", "Не обрано метод за замовчуванням", null, AlertType.WARNING), this.get_lsSettings());
                    return;
                }
            } else if(command == updateMethodsCommand) {
                // Action code 0 makes AfterServiceRequest refill methodChoice and return here; the
                // form is captured before the wait alert covers it.
                ServiceRequestThread request = new ServiceRequestThread(this.settingsStore, this);
                       Displayable returnScreen = this.getDisplay().getCurrent();
                        Alert waitAlert = new Alert("Зачекайте...", "Оновлюю список методів", null, null);
                        waitAlert.setTimeout(Alert.FOREVER);
                        Gauge waitGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
                        try { waitAlert.setIndicator(waitGauge); } catch (Exception e) { } // MicroEmulator refuses any gauge here
                        this.getDisplay().setCurrent(waitAlert);
                        request.returnScreen = returnScreen;
                        request.action = 0;
                        request.start();
            } else {
                try {
                    // Back reloads the fields from the store, dropping unsaved edits, and returns
                    // to the settings list.
                    this.getIdField().setString(settingsStore.getOption(OptionsStore.unIdKey));
                    this.getPasswordField().setString(settingsStore.getOption(OptionsStore.unPassKey));
                    this.getNameField().setString(settingsStore.getOption(OptionsStore.e2sNameKey));
                    this.getUserField().setString(settingsStore.getOption(OptionsStore.e2sUserKey));
                    this.getServicePasswordField().setString(settingsStore.getOption(OptionsStore.e2sPassKey));
                    selectChoice(this.getMethodChoice() ,settingsStore.getOption(OptionsStore.defMethodKey));
                    this.getTranslitChoice().setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.translitKey));
                } catch (Exception ex) {
                }

                this.getDisplay().setCurrent(this.get_lsSettings());
            }
            
        }
        else if(displayable == this.advParamsForm) {
            if(command == okCommand) {
                // getAdvParamsForm set methodChoice to the stored default method. Equal indices
                // therefore mean the default was kept and no method override is stored; both
                // groups are filled from the same method list, so their indices line up.
                if(this.getSendMethodChoice().getSelectedIndex() == this.getMethodChoice().getSelectedIndex()) {
                    Progress.overrideMethod = null;
                } else Progress.overrideMethod = this.getSendMethodChoice().getString(this.getSendMethodChoice().getSelectedIndex());

                Progress.overrideLength = this.getCharCountField().getString();
                if(Progress.overrideLength.length() < 1)
                    Progress.overrideLength = null; // порожнє поле - кількість символів методу

                // Translit is stored as "1" or "0" on every OK. After any confirmation this
                // override is non-null, and the summary lists it.
                boolean flags[] = new boolean[1];
                this.sendTranslitChoice.getSelectedFlags(flags);
                if(flags[0])
                    Progress.overrideTranslit = "1";
                else Progress.overrideTranslit = "0";

            }
            // Every command returns to the summary, whose getter rebuilds the recipient and
            // override text; back leaves the overrides as they were.
            this.getDisplay().setCurrent(this.get_fmBeforeSend());
        }
    }

    private HistoryView historyView;
    /**
     * A new view is built on each call with the current screen as its return target, replacing any
     * earlier one.
     */
    public void displayHistoryView(String phoneNumber, String recipientName) {
        historyView = new HistoryView(this, phoneNumber, recipientName, this.getDisplay().getCurrent());
        this.getDisplay().setCurrent(historyView);
    }


    private FolderScreen draftsScreen, sentScreen;

    /**
     * Message stores shared by all instances, created on first request under the names Drafts and
     * Sent.
     */
    private static MessageStore draftsStore, sentStore;
    public static MessageStore get_maDrafts() {
        if(draftsStore==null) {
            draftsStore = new MessageStore("Drafts");

        }

        return draftsStore;
    }

    public static MessageStore get_maSent() {
        if(sentStore==null) {
            sentStore = new MessageStore("Sent");
        }

        return sentStore;
    }


    /**
     * Prints the place and stack trace, then queues an error alert titled with the exception's
     * toString. A null message appears as the text null. The outer catch keeps error reporting
     * from throwing into the caller.
     */
    public void ShowError(Exception e, String place) {
        System.out.println("Exception while " + place);
        e.printStackTrace();
        try {
            String text = "Дія: " + place;
            try { text += "\nПовідомлення:\n" + e.getMessage(); }
            catch (Exception ee) {}
            final Alert error = new Alert(e.toString(), text, null, javax.microedition.lcdui.AlertType.ERROR);
            error.setTimeout(Alert.FOREVER);
            final Display display = this.getDisplay();
            // over the screen that is current once the screen changes asked for so far are done
            display.callSerially(new Runnable() {
                public void run() { display.setCurrent(error, display.getCurrent()); }
            });
        } catch (Exception handlingEx) { }
    }

    /**
     * Creates the history store on first call with this MIDlet and the settings store; later calls
     * return the same instance.
     */
    private HistoryStore getHistoryStore() {
        if (historyStore == null) {
            historyStore = new HistoryStore(this, settingsStore);
        }
        return historyStore;
    }



    /**
     * Unlike the method above, this shows the alert at once on the given display over its current
     * screen, without logging.
     */
    public void ShowError(Display display, Exception e) {
        String text = "Помилка: " + e.toString();
        try { text += "\nПовідомлення: " + e.getMessage(); }
        catch (Exception ee) {}
        display.setCurrent(new Alert("Помилка!", text, null, AlertType.ERROR), display.getCurrent());
    }

    /**
     * Initialisation runs only on the first call. A resume takes the else branch and just
     * reselects the start screen.
     */
    public void startApp() {
        /*Doing it only ONCE*/
        if (!started) {
            started = true;
            // The wait alert stays up during setup; any exception, for example from an unsupported
            // indicator, is ignored so startup goes on.
            try {
                Alert waitAlert = new Alert("LorvaNex-lite", "Запуск...", null, null);
			    waitAlert.setTimeout(Alert.FOREVER);
			    Gauge waitGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
			    waitAlert.setIndicator(waitGauge);
                this.getDisplay().setCurrent(waitAlert);
            } catch (Exception e) {
            }
            Canvas size = new SizeCanvas(this);
            scr_width = size.getWidth();
            scr_height = size.getHeight();
            // For example, a width of 176 loads the full-size icons, while a width of 128 loads
            // the 24-pixel ones.
            if(scr_width <= 170)
                isSmallScreen = true;
            else isSmallScreen = false;

            // The vectors and the settings store are created before any screen is built, because
            // the getters and commandAction read them.
            this.recipientNumbers = new Vector();
            this.recipientNames = new Vector();

            settingsStore = new OptionsStore();

            this.getHistoryStore();

            String platformString = System.getProperty("microedition.platform");

            // A missing platform property becomes an empty string and ends up as PLATFORM_UNKNOWN.
            // Detection has to run before the message box and main menu are first built, since
            // both check the platform when they are created.
            String checkStr = platformString == null ? "" : platformString.toLowerCase();
            if(checkStr.indexOf("sonyericsson") > -1)
                platform = PLATFORM_SONYERICSSON;
            else if(checkStr.indexOf("nokia") > -1) platform = PLATFORM_NOKIA;
            else platform = PLATFORM_UNKNOWN;
            // The start-from-menu option chooses the first screen. The message box gets its
            // listener even while hidden, and the counter starts only when the box is shown.
            if (settingsStore.getBoolean(OptionsStore.menuStartKey)) {
                this.getDisplay().setCurrent(this.get_lsMainMenu());
                this.get_tbMessage().setCommandListener(this);
            } else {
                this.StartCounterTimer();
                this.getDisplay().setCurrent(this.get_tbMessage());
            }

            // On first run the about form is shown over whichever start screen was chosen.
            if(settingsStore.getBoolean(OptionsStore.firstRunKey)) {
                this.getDisplay().setCurrent(this.get_fmAbout());
                // the screen set above is not current yet: About returns to it
                aboutForm.previousDisplayable = settingsStore.getBoolean(OptionsStore.menuStartKey) ? this.get_lsMainMenu() : this.get_tbMessage();
            }
        } else {
            if (settingsStore.getBoolean(OptionsStore.menuStartKey)) {
                this.getDisplay().setCurrent(this.get_lsMainMenu());
                this.get_tbMessage().setCommandListener(this);
            } else {
                this.StartCounterTimer();
                this.getDisplay().setCurrent(this.get_tbMessage());
            }
        }

    }

    /**
     * Returns the Display of this MIDlet; MIDP hands out the same Display instance on every call.
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * History and settings are saved before notifyDestroyed, since destroyApp here does nothing
     * and nothing runs after destruction.
     */
    public void exitMIDlet() {
        this.getHistoryStore().save();
        settingsStore.save();
        this.getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }



    public TextBox get_tbMessage() {
        if (messageBox == null) {
            // The box is created with a 10000-character limit and with the extra commands and the
            // minimize command only where that platform matches. The Last command is created
            // inline because it has no getter.
            messageBox = new TextBox("LorvaNex lite", null, 10000, TextField.ANY);
            messageBox.addCommand(this.get_CMD_NEXT());
            messageBox.addCommand(this.get_CMD_Exit());
            messageBox.addCommand(this.get_CMD_SETTINGS());
            messageBox.addCommand(this.lastMessageCommand==null ?
                (this.lastMessageCommand = new Command("Останнє", Command.ITEM, 50)) : this.lastMessageCommand );
            messageBox.addCommand(this.get_CMD_MENU());
            messageBox.addCommand(this.get_CMD_About());
            if(platform==PLATFORM_SONYERICSSON)
                messageBox.addCommand(this.get_CMD_Minimize());
            // The device may grant less than requested, so the real limit is read back and cached
            // here.
            maxTextSize = messageBox.getMaxSize();
        }
        // The listener is set on every call, so any caller that shows the box gets commands routed
        // to this class.
        messageBox.setCommandListener(this);
        return messageBox;
    }

    public TextBox get_tbEnterPhone() {
        if (phoneBox == null) {
            // The phone entry box holds at most 17 characters and uses the phone-number input
            // mode.
            phoneBox = new TextBox("Введіть номер", null, 17, TextField.PHONENUMBER);
            phoneBox.addCommand(this.get_CMD_NEXT());
            phoneBox.addCommand(this.get_CMD_BACK());
            phoneBox.setCommandListener(this);
        }
        phoneBox.setCommandListener(this);
        return phoneBox;
    }

    public javax.microedition.lcdui.List get_lsLastNumbers() {
        if (lastNumbersList == null) {
            lastNumbersList = new javax.microedition.lcdui.List("Останні номери", List.IMPLICIT);
            lastNumbersList.addCommand(this.get_CMD_BACK());
            lastNumbersList.addCommand(this.get_CMD_DELETE());
            lastNumbersList.addCommand(this.get_CMD_Select());
            lastNumbersList.setCommandListener(this);
            // The fixed first row is appended before the history rows, which offsets every history
            // index by one.
            lastNumbersList.append("Інший номер", null);
            lastNumbersList.setFitPolicy(javax.microedition.lcdui.Choice.TEXT_WRAP_ON);
            lastNumbersList.setSelectCommand(this.get_CMD_Select());

            // Names and numbers are read as parallel vectors. A missing name at some index makes
            // that row fail, and ShowError reports it while the loop goes on.
            Vector names = this.getHistoryStore().getNames();
            Vector numbers = this.getHistoryStore().getNumbers();

            for (int i = 0; i < numbers.size(); i++) {
                try {
                    lastNumbersList.append(names.elementAt(i) +"\n (" + numbers.elementAt(i) + ")", null);
                } catch (Exception ee) {
                    this.ShowError(ee, "Loading last numbers");
                }
            }

        }
        lastNumbersList.setCommandListener(this);


        return lastNumbersList;
    }

    public javax.microedition.lcdui.Form get_fmBeforeSend() {
        if (beforeSendForm == null) {
            // The form starts with the recipients item and the overrides item. updateSummary then
            // removes the overrides item again unless some override is set.
            beforeSendForm = new Form(null, new Item[] { this.get_siRecipients(), this.get_siOverrides() });
            beforeSendForm.addCommand(this.get_CMD_BACK());
            beforeSendForm.addCommand(this.get_CMD_AddRecipient());

            beforeSendForm.addCommand(this.get_CMD_Recipients());
            beforeSendForm.addCommand(this.get_CMD_AdvParams());
            
            beforeSendForm.addCommand(this.get_CMD_SEND());
            beforeSendForm.setCommandListener(this);

        }
        this.updateSummary();
        beforeSendForm.setCommandListener(this);
        return beforeSendForm;
    }
    private AboutForm aboutForm;

    public javax.microedition.lcdui.Form get_fmAbout() {
        if (aboutForm == null) {
            // The return screen is refreshed on every call, so the about form returns to whatever
            // was current when it was requested.
            aboutForm = new AboutForm(this, this.getDisplay().getCurrent(), this.settingsStore);

        }
        aboutForm.previousDisplayable = this.getDisplay().getCurrent();
        aboutForm.setCommandListener(aboutForm);
        return aboutForm;
    }

    /**
     * Each command getter creates its Command once and returns that same instance on later calls.
     * commandAction compares commands by identity, so a new instance would never match. Within one
     * command type, a lower priority number marks higher importance.
     */
    public Command get_CMD_NEXT() {
        if (nextCommand == null) {
            nextCommand = new Command("Далі", Command.OK, 93);
        }
        return nextCommand;
    }

    public Command get_CMD_Exit() {
        if (exitCommand == null) {
            exitCommand = new Command("Вихід", Command.EXIT, 96);
        }
        return exitCommand;
    }

    public Command get_CMD_MENU() {
        if (menuCommand == null) {
            menuCommand = new Command("Меню", Command.BACK, 95);
        }
        return menuCommand;
    }

    public Command get_CMD_SETTINGS() {
        if (settingsCommand == null) {
            settingsCommand = new Command("Налаштування", Command.ITEM, 100);
        }
        return settingsCommand;
    }

    public Command get_CMD_BACK() {
        if (backCommand == null) {
            backCommand = new Command("Назад", Command.BACK, 99);
        }
        return backCommand;
    }

    public javax.microedition.lcdui.StringItem get_siRecipients() {
        if (recipientsItem == null) {
            // The placeholder text is replaced by updateSummary each time the summary form is
            // fetched.
            recipientsItem = new javax.microedition.lcdui.StringItem("Адресати:", "немає");
        }
        return recipientsItem;
    }

    public javax.microedition.lcdui.Command get_CMD_AddRecipient() {
        if (addRecipientCommand == null) {
            addRecipientCommand = new javax.microedition.lcdui.Command("Додати адресата", Command.ITEM, 95);
        }

        return addRecipientCommand;
    }

    public Command get_CMD_DelRecipient() {
        if (delRecipientCommand == null) {
            delRecipientCommand = new Command("Стерти", Command.ITEM, 97);
        }
        return delRecipientCommand;
    }

    public javax.microedition.lcdui.Command get_CMD_Recipients() {
        if(recipientsCommand==null) {
            recipientsCommand = new javax.microedition.lcdui.Command(
                    "Редагувати одержувачів", Command.ITEM, 97);
        }
        return recipientsCommand;
    }
    
    public Command get_CMD_AdvParams() {
        if(advParamsCommand==null)
            advParamsCommand = new Command("Додатково", Command.ITEM, 101);
        return advParamsCommand;
    }

    /**
     * The list is rebuilt from the vectors on every call, so it reflects adds and deletes made
     * elsewhere.
     */
    public javax.microedition.lcdui.List get_lsRecipients() {
        if (recipientsList == null) {
            recipientsList = new javax.microedition.lcdui.List("Одержувачі", List.IMPLICIT);
            recipientsList.setFitPolicy(javax.microedition.lcdui.Choice.TEXT_WRAP_ON);
            recipientsList.setSelectCommand(this.get_CMD_Select());
            recipientsList.addCommand(this.get_CMD_OK());

            recipientsList.addCommand(this.get_CMD_BACK());
            recipientsList.addCommand(this.get_CMD_DELETE());
            recipientsList.setCommandListener(this);
        }
        recipientsList.setCommandListener(this);
        fillRecipients();
        return recipientsList;
    }

    public javax.microedition.lcdui.List get_lsSettings() {
        if (settingsList == null) {
            settingsList = new javax.microedition.lcdui.List("Налаштування", List.IMPLICIT);
            // Row order is general first and sending second, which the settings-list branch of
            // commandAction relies on.
            settingsList.setSelectCommand(this.get_CMD_Select());
            settingsList.addCommand(this.get_CMD_Select());
            settingsList.addCommand(this.get_CMD_BACK());
            Image settings_img = null, send_settings_img = null;
            try {
                if(isSmallScreen)
                    settings_img = Image.createImage("/settings_generic_24.png");
                else settings_img = Image.createImage("/settings_generic.png");
            } catch (Exception ee) { }
            try {
                if(isSmallScreen)
                    send_settings_img = Image.createImage("/settings_send_24.png");
                else send_settings_img = Image.createImage("/settings_send.png");
            } catch (Exception ee) { }

            settingsList.append("Загальні", settings_img);
            settingsList.append("Відправлення", send_settings_img);
            settingsList.setCommandListener(this);
        }
        settingsList.setCommandListener(this);
        return settingsList;
    }

    public Command get_CMD_SEND() {
        if (sendCommand == null) {
            sendCommand = new Command("Надіслати", Command.OK, 90);
        }
        return sendCommand;
    }

    public Form get_fmSending() {
        // The back command is added only if the option was set when the form was first built;
        // because the form is static and kept, a later change of that option does not alter it.
        // Both gauges run from 0 to 100 until setAllProgressMax changes the total.
        if (sendingForm == null) {
            sendingForm = new Form("Відправлення...", null);
            sendingForm.addCommand(this.get_CMD_Exit());
            sendingForm.addCommand(this.get_CMD_NEWSMS());
            if(settingsStore.getBoolean(OptionsStore.showBackOnSendFormKey))
                sendingForm.addCommand(this.get_CMD_BACK());
            sendingForm.setCommandListener(this);
            sendProgressGauge = new Gauge("...", false, 100, 0);
            sendingForm.append(sendProgressGauge);

            totalProgressGauge = new Gauge("", false, 100, 0);
            sendingForm.append(totalProgressGauge);
        }
        sendingForm.setCommandListener(this);
        return sendingForm;
    }

    public Command get_CMD_OK() {
        if (okCommand == null) {
            okCommand = new Command("Готово", Command.OK, 92);
        }
        return okCommand;
    }

    public Command get_CMD_Select() {
        if (selectCommand == null) {
            selectCommand = new Command("Обрати", Command.OK, 89);
        }
        return selectCommand;
    }

    public Command get_CMD_About() {
        if (aboutCommand == null) {
            aboutCommand = new Command("Про...", Command.ITEM, 900);
        }
        return aboutCommand;
    }

    public Command get_CMD_DELETE() {
        if (deleteCommand == null) {
            deleteCommand = new Command("Стерти", Command.SCREEN, 98);
        }
        return deleteCommand;
    }

    public Command get_CMD_NEWSMS() {
        if (newSmsCommand == null) {
            newSmsCommand = new Command("Нове повідомлення", Command.BACK, 95);
        }
        return newSmsCommand;
    }

    /**
     * Returns an initialized instance of the update methods command.
     * @return the initialized component instance
     */
    public Command get_CMD_UpdateMethods() {
        if (updateMethodsCommand == null) {
            updateMethodsCommand = new Command("Оновити методи", Command.ITEM, 90);
        }
        return updateMethodsCommand;
    }

    public Command get_CMD_Minimize() {
        if(minimizeCommand==null) {
            minimizeCommand = new Command("Згорнути", Command.ITEM, 96);
        }
        return minimizeCommand;
    }

    private void updateSummary() {
        // If the overrides item is the last form item, it is removed here and appended again below
        // only when some override text exists. Repeated calls therefore never stack copies.
        if(this.beforeSendForm != null && this.beforeSendForm.get(this.beforeSendForm.size() - 1) == this.get_siOverrides()) {
            this.beforeSendForm.delete(this.beforeSendForm.size() - 1);
        }

        // Example: with recipients Home 111 and Work 222, the recipients text becomes a newline,
        // Home(111), a comma and newline, then Work(222).
        StringBuffer sB = new StringBuffer();
        sB.append("\n");
        if (recipientNumbers.size() > 0) {
            sB.append((String) this.recipientNames.elementAt(0));
            sB.append("(");
            sB.append((String) this.recipientNumbers.elementAt(0));
            sB.append(")");
            if (recipientNumbers.size() > 1) {
                for (int i = 1; i < recipientNumbers.size(); i++) {
                    sB.append(",\n");
                    sB.append((String) this.recipientNames.elementAt(i));
                    sB.append("(");
                    sB.append((String) this.recipientNumbers.elementAt(i));
                    sB.append(")");
                }

            }
        }
        this.get_siRecipients().setText(sB.toString());
        sB = new StringBuffer();
        if(Progress.overrideMethod != null){
            sB.append("Метод: "); sB.append(Progress.overrideMethod); sB.append("\n");
        }
        if(Progress.overrideTranslit != null){
            sB.append("Трансліт: ");
            if(Progress.overrideTranslit.equals("1")) sB.append("так");
            else sB.append("ні");
            sB.append("\n");
        }
        if(Progress.overrideLength != null){
            sB.append("Кількість символів: "); sB.append(Progress.overrideLength);
        }
        this.get_siOverrides().setText(sB.toString());
        // A blank override text leaves the overrides item off the form.
        if(this.beforeSendForm != null && (sB.toString()).trim().length() > 0)
            this.beforeSendForm.append(this.get_siOverrides());

    }

    /**
     * Empties the list, then appends only the numbers in vector order. A list index is then a
     * vector index, which the delete branch of commandAction uses.
     */
    private void fillRecipients() {
        try {
            do {
                if (recipientsList.size() > 0) {
                    recipientsList.delete(0);
                }
            } while (recipientsList.size() > 0);
        } catch (Exception e) {
            this.ShowError(e, "Clearing recipients list");
        }
        try {
            for (int i = 0; i < recipientNumbers.size(); i++) {
                this.recipientsList.append((String) this.recipientNumbers.elementAt(i), null);
            }
        } catch (Exception er) {
            this.ShowError(er, "Filling recipients list");
        }
    }

    /**
     * Does nothing before the sending form exists. Once the form has its two gauges, each new line
     * goes in at position 2, just below them, so the newest detail appears first.
     */
    public static void AddDetails(String str) {
        if (sendingForm == null)
            return;
        StringItem si = new StringItem(null, str);
        if (sendingForm.size() < 2) {
            sendingForm.insert(sendingForm.size() - 1, si);
        } else {
            sendingForm.insert(2, si);
        }
    }

    /**
     * Each gauge is set separately. An exception, such as gauges that are not yet built, is
     * printed and does not stop the other update.
     */
    public static void setProgress(int value1, int value2) {
        try {
            sendProgressGauge.setValue(value1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            totalProgressGauge.setValue(value2);
        } catch (Exception eex) {
            eex.printStackTrace();
        }
    }

    /**
     * The label goes on the per-message gauge and the caption on the form title, which
     * getProgressNumber reads back.
     */
    public static void setProgressNumber(String caption, String label) {
        try {
            sendProgressGauge.setLabel(label);

            sendingForm.setTitle(caption);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getProgressNumber() {
        return sendingForm.getTitle();
    }

    /**
     * Sets the maximum of the total gauge, which starts at 100 when the form is built.
     */
    public static void setAllProgressMax(int value) {
        totalProgressGauge.setMaxValue(value);

    }

    /**
     * Resets everything tied to one message: recipients, text, phone entry, gauges, Progress
     * counters, detail lines and overrides. The recipient list, summary form and its items are set
     * to null so the getters rebuild them empty. Any Throwable is swallowed so the new-message
     * command always ends at the message box.
     */
    public void CleanUp() {
        try {
            try {
                recipientNumbers.removeAllElements();
            } catch (Exception e) {
            }

            try {
                recipientNames.removeAllElements();
            } catch (Exception ee) {
            }

            recipientsList = null;
            this.recipientsItem = null;
            this.overridesItem = null;
            this.beforeSendForm = null;

            this.get_tbMessage().setString("");

            sendProgressGauge.setValue(0);
            totalProgressGauge.setValue(0);
            Progress.sentCount = 0;
            Progress.totalCount = 0;


            this.get_tbEnterPhone().setString("");

            try {
                do {
                    if (this.get_fmSending().size() > 2) {

                        sendingForm.delete(sendingForm.size() - 1);

                    }
                } while (this.get_fmSending().size() > 2);
            } catch (Exception evc) {
            }

            Progress.overrideLength = null;
            Progress.overrideTranslit = null;
            Progress.overrideMethod = null;

            // An existing advanced form is rebuilt so its widgets show the defaults again now that
            // the overrides are cleared.
            if(this.advParamsForm != null) {
                try {this.getAdvParamsForm();} catch (Exception ex) { }
            }

        } catch (Throwable e) {
        }
        System.gc();


    }

    /**
     * Rebuilds the send settings form and loads the stored values into it.
     * @return the initialized component instance
     */
    private Form getSendSettingsForm() {
        // All fields are set to null, so the form is rebuilt on every call. Unsaved edits are
        // dropped and the method list is reread from the store.
        this.sendSettingsForm = null;
        this.idField = null;
        this.passwordField = null;
        this.methodChoice = null;
        this.translitChoice = null;
        this.nameField = null;
        this.userField = null;
        this.servicePasswordField = null;
        System.gc();
        if (sendSettingsForm == null) {
            sendSettingsForm = new Form("Відправлення");
            sendSettingsForm.append(this.getIdField());
            sendSettingsForm.append(this.getPasswordField());
            sendSettingsForm.append(this.getNameField());
            sendSettingsForm.append(this.getUserField());
            sendSettingsForm.append(this.getServicePasswordField());
            sendSettingsForm.append(this.getMethodChoice());
            sendSettingsForm.append(this.getTranslitChoice());
            sendSettingsForm.addCommand(this.get_CMD_BACK());
            sendSettingsForm.addCommand(this.get_CMD_OK());
            sendSettingsForm.addCommand(this.get_CMD_UpdateMethods());
            
            
            sendSettingsForm.setCommandListener(this);

        }

        // Stored values are loaded into the fresh widgets. A missing default method or translit
        // failure is ignored, leaving the first method selected.
        this.getIdField().setString(settingsStore.getOption(OptionsStore.unIdKey));
        this.getPasswordField().setString(settingsStore.getOption(OptionsStore.unPassKey));
        try {selectChoice(this.getMethodChoice() ,settingsStore.getOption(OptionsStore.defMethodKey));} catch (Exception ex) {}
        try {this.getTranslitChoice().setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.translitKey));} catch (Exception ex) {}
        
        this.getNameField().setString(settingsStore.getOption(OptionsStore.e2sNameKey));
        this.getUserField().setString(settingsStore.getOption(OptionsStore.e2sUserKey));
        this.getServicePasswordField().setString(settingsStore.getOption(OptionsStore.e2sPassKey));

        sendSettingsForm.setCommandListener(this);
        return sendSettingsForm;
    }

    /**
     * Returns an initiailized instance of idField component.
     * @return the initialized component instance
     */
    private TextField getIdField() {
        if (idField == null) {
            // Accepts at most 15 digits; the initial value comes from the store.
            idField = new TextField("ID", settingsStore.getOption(OptionsStore.unIdKey), 15, TextField.NUMERIC);
        }
        return idField;
    }

    private TextField getNameField() {
        if(nameField==null) {
            nameField = new TextField("Ім'я для e2s.org.ua", settingsStore.getOption(OptionsStore.e2sNameKey), 30, TextField.ANY);
        
        }
        
        return nameField;
    }

    private TextField getUserField() {
        if(userField==null) {
            userField = new TextField("Користувач e2s.org.ua", settingsStore.getOption(OptionsStore.e2sUserKey), 15, TextField.ANY);
        }
        return userField;
    }

    private TextField getServicePasswordField() {
        if(servicePasswordField==null) {
            servicePasswordField = new TextField("Пароль e2s.org.ua", settingsStore.getOption(OptionsStore.e2sPassKey), 15, TextField.PASSWORD);
        }

        return servicePasswordField;
    }

    
    /**
     * Returns an initiailized instance of passwordField component.
     * @return the initialized component instance
     */
    private TextField getPasswordField() {
        if (passwordField == null) {
            passwordField = new TextField("Пароль", settingsStore.getOption(OptionsStore.unPassKey), 15, TextField.PASSWORD);
        }
        return passwordField;
    }


    /**
     * Returns an initiailized instance of methodChoice component.
     * @return the initialized component instance
     */
    private ChoiceGroup getMethodChoice() {
        // Filled from the store's method names, with the first entry preselected. A failing item
        // is reported and skipped, and selecting in an empty group throws, which is ignored.
        if (methodChoice == null) {

            methodChoice = new ChoiceGroup("Стандартний метод", ChoiceGroup.POPUP);
            
            Vector names = settingsStore.getMethodNames();
            for (int i = 0; i < names.size(); i++) {
                try {
                    this.methodChoice.append((String) names.elementAt(i), null);
                } catch (Exception ee) {
                    this.ShowError(ee, "Filling methods combo");
                }
            }
            try {
                methodChoice.setSelectedIndex(0, true);
            } catch(Exception ex) {}
        }
        return methodChoice;
    }

    private ChoiceGroup sendMethodChoice;
    /**
     * The method group of the advanced form; getAdvParamsForm sets it to null on each rebuild, so
     * a new one is filled from the current method list every time.
     */
    private ChoiceGroup getSendMethodChoice() {
        if(sendMethodChoice==null) {
            sendMethodChoice = new ChoiceGroup(
                    "Метод відправлення", ChoiceGroup.POPUP);


            Vector names = settingsStore.getMethodNames();
            for (int i = 0; i < names.size(); i++) {
                this.sendMethodChoice.append((String) names.elementAt(i), null);
            }
            try {sendMethodChoice.setSelectedIndex(0, true);} catch(Exception ex) {}
        }

        return sendMethodChoice;
    }


    /**
     * Returns an initiailized instance of translitChoice component.
     * @return the initialized component instance
     */
    private ChoiceGroup getTranslitChoice() {
        if (translitChoice == null) {
            // Single-entry MULTIPLE groups serve as checkboxes: index 0 is the only entry and its
            // flag is the stored boolean. The choice getters below follow the same pattern.
            translitChoice = new ChoiceGroup("Трансліт", ChoiceGroup.MULTIPLE);
            translitChoice.append("Увімкнути", null);
            translitChoice.setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.translitKey));
        }
        return translitChoice;
    }

    private ChoiceGroup getStartFromMenuChoice() {
        if (startFromMenuChoice == null) {
            startFromMenuChoice = new ChoiceGroup("Починати з меню", ChoiceGroup.MULTIPLE);
            startFromMenuChoice.append("Так", null);
            startFromMenuChoice.setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.menuStartKey));
        }
        return startFromMenuChoice;
    }
    private ChoiceGroup getDebugChoice() {
        if(debugChoice==null) {
            debugChoice = new ChoiceGroup("Режим відлагодження", ChoiceGroup.MULTIPLE);
            debugChoice.append("Так", null);
            debugChoice.setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.allErrorsKey));
        }
        return debugChoice;
    }

    private ChoiceGroup getBackCommandChoice() {
        if (backCommandChoice == null) {
            backCommandChoice = new ChoiceGroup("Команда 'Назад' в формі відправлення", ChoiceGroup.MULTIPLE);
            backCommandChoice.append("Так", null);
            backCommandChoice.setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.showBackOnSendFormKey));
        }
        return backCommandChoice;
    }

    private ChoiceGroup getMinimizeChoice() {
        if (minimizeOnSendChoice == null) {
            minimizeOnSendChoice = new ChoiceGroup("Згортати при відправленні", ChoiceGroup.MULTIPLE);
            minimizeOnSendChoice.append("Так", null);
            minimizeOnSendChoice.setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.minimizeOnSendKey));
        }
        return minimizeOnSendChoice;
    }

    private ChoiceGroup getSymbolCounterChoice() {
        if (symbolCounterChoice == null) {
            symbolCounterChoice = new ChoiceGroup("Рахівник символів", ChoiceGroup.MULTIPLE);
            symbolCounterChoice.append("Увімкнути", null);
            symbolCounterChoice.setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.symbolCounterKey));
        }
        return symbolCounterChoice;
    }

    /**
     * Unlike sendMethodChoice, this group is kept across rebuilds of the advanced form;
     * getAdvParamsForm resets its flag from the stored translit option.
     */
    private ChoiceGroup sendTranslitChoice;
    private ChoiceGroup getSendTranslitChoice() {
        if(sendTranslitChoice==null) {
            sendTranslitChoice = new ChoiceGroup("Трансліт", ChoiceGroup.MULTIPLE);
            sendTranslitChoice.append("Увімкнути", null);
            sendTranslitChoice.setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.translitKey));
        }
        return sendTranslitChoice;
    }

    private TextField getFromField() {
        if (fromField == null) {
            fromField = new TextField("Від кого", settingsStore.getOption(OptionsStore.unFromKey), 20, TextField.ANY);
        }
        return fromField;
    }

    private TextField getReturnNumberField() {
        if (returnNumberField == null) {
            returnNumberField = new TextField("Зворотній номер", settingsStore.getOption(OptionsStore.unMyPhoneKey), 20, TextField.PHONENUMBER);
        }
        return returnNumberField;
    }

    private Form getAdvParamsForm() {
        // The default method is selected in methodChoice first, then the old form is emptied and
        // dropped along with sendMethodChoice, so the rebuild below always runs. Once the default
        // is chosen in the new method group, methodChoice is set to the same index, giving the OK
        // branch its reference point. Translit returns to the stored setting and the character
        // count is recomputed.
        selectChoice(this.getMethodChoice(), settingsStore.getOption(OptionsStore.defMethodKey));
        if(advParamsForm!=null) {
            while(advParamsForm.size()>0) {
                advParamsForm.delete(0);
            }
        }
        this.sendMethodChoice = null;
        this.advParamsForm = null;
        
        if(advParamsForm == null) {
            advParamsForm = new Form("Додатково");
            
            advParamsForm.append(this.getSendMethodChoice());
            advParamsForm.append(this.getSendTranslitChoice());
            advParamsForm.append(this.getCharCountField());
            advParamsForm.addCommand(this.get_CMD_BACK());
            advParamsForm.addCommand(this.get_CMD_OK());
            advParamsForm.setCommandListener(this);
            advParamsForm.setItemStateListener(this);

            selectChoice(this.getSendMethodChoice(), settingsStore.getOption(OptionsStore.defMethodKey));
            if(advParamsForm!=null)
                this.getMethodChoice().setSelectedIndex(this.sendMethodChoice.getSelectedIndex(), true);
            this.getSendTranslitChoice().setSelectedIndex(0, settingsStore.getBoolean(OptionsStore.translitKey));
        }
        this.updateCharCountText();
        advParamsForm.setCommandListener(this);
        advParamsForm.setItemStateListener(this);
        return advParamsForm;
    }

    private TextField getCharCountField() {
        if (charCountField == null) {
            // The count field takes at most three digits and starts at 160 until
            // updateCharCountText overwrites it.
            charCountField = new TextField("Кількість символів", "160", 3, TextField.NUMERIC);

        }
        return charCountField;
    }


    
    /**
     * The count comes from the chosen method's parameters: sLat when translit is checked, sCyr
     * otherwise. If a group is null or the method is not found, the exception is printed and the
     * field keeps its text.
     */
    private void updateCharCountText() {
        try {
            boolean flags[] = new boolean[1];
            this.sendTranslitChoice.getSelectedFlags(flags);

            ApiMethod method = settingsStore.findMethod(this.sendMethodChoice.getString(this.sendMethodChoice.getSelectedIndex()));

            if (flags[0])
                this.getCharCountField().setString(method.getParam("sLat"));
            else
                this.getCharCountField().setString(method.getParam("sCyr"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * User changes to the method or translit group recompute the count. The getters return the
     * cached groups, so the comparison is by identity.
     */
    public void itemStateChanged(Item item) {
        if(item == this.getSendTranslitChoice() || item==this.getSendMethodChoice()) {
            this.updateCharCountText();
        }
    }

    private StringItem overridesItem;
    public StringItem get_siOverrides() {
        if(overridesItem==null) {
            // Shared item for the override summary. CleanUp sets it to null so a new summary form
            // gets a fresh one.
            overridesItem = new StringItem("Додатково:", "");
        }

        return overridesItem;
    }

    /**
     * With the symbol counter on, any earlier timer is cancelled and a CounterTask is scheduled
     * every 100 ms after a 100 ms delay; with it off, the box just gets the plain title.
     * Exceptions are ignored.
     */
    public void StartCounterTimer() {
        try {
        if (settingsStore.getBoolean(OptionsStore.symbolCounterKey)) {
            this.StopCounterTimer(); // таймер, запущений раніше
            counterTimer = new java.util.Timer();
            counterTask = new CounterTask(this);
            counterTimer.schedule(counterTask, 100, 100);

        } else
                this.get_tbMessage().setTitle("LorvaNex-lite");
        } catch (Exception ex) {}
    }

    /**
     * Cancelling a null timer throws, which is caught, so calling this twice or before any start
     * is harmless.
     */
    public void StopCounterTimer() {
        try {
        try {
            this.counterTimer.cancel();
        } catch (Exception ex) {}
        this.counterTimer = null;
        } catch(Exception ex) {}
    }

    /**
     * Selects the first entry whose text equals name exactly. With no match, or a null name, the
     * current selection stays.
     */
    private static void selectChoice(ChoiceGroup group , String name) {
            for(int i = 0; i < group.size(); i++) {
                if(group.getString(i).equals(name)) {
                    group.setSelectedIndex(i, true);
                    break;
                }
            }
    }

    /**
     * Returns an initialized instance of the main menu list.
     * @return the initialized component instance
     */
    public List get_lsMainMenu() {
        if (mainMenuList == null) {
            Image new_img = null, drafts_img = null, sent_img = null,
            stats_img = null, money_img = null,
            settings_img = null, exit_img = null, minimize_img = null;
            // Each icon loads in its own try; a missing image leaves a null icon and the entry is
            // still appended.
            try {

                if(isSmallScreen)
                    new_img = Image.createImage("/newsms_24.png");
                else new_img = Image.createImage("/newsms.png");
            } catch (Exception ee) { }
            try {
                if(isSmallScreen)
                    drafts_img = Image.createImage("/drafts_24.png");
                else drafts_img = Image.createImage("/drafts.png");
            } catch (Exception ee) { }
            try {
                if(isSmallScreen)
                    sent_img = Image.createImage("/sent_24.png");
                else sent_img = Image.createImage("/sent.png");
            } catch (Exception ee) { }
            try {
                if(isSmallScreen)
                    stats_img = Image.createImage("/statistics_24.png");
                else stats_img = Image.createImage("/statistics.png");
            } catch (Exception ee) { }
            try {
                if(isSmallScreen)
                    money_img = Image.createImage("/getmoney_24.png");
                else money_img = Image.createImage("/getmoney.png");
            } catch (Exception ee) { }
            try {
                if(isSmallScreen)
                    settings_img = Image.createImage("/settings_24.png");
                else settings_img = Image.createImage("/settings.png");
            } catch (Exception ee) { }
            try {
                if(isSmallScreen)
                    exit_img = Image.createImage("/exit_24.png");
                else exit_img = Image.createImage("/exit.png");
            } catch (Exception ee) { }
            try {
                if(isSmallScreen)
                    minimize_img = Image.createImage("/minimize_24.png");
                else minimize_img = Image.createImage("/minimize.png");
            } catch (Exception ee) { }


            mainMenuList = new List("LorvaNex-lite", List.IMPLICIT);
            mainMenuList.setSelectCommand(this.get_CMD_Select());
            mainMenuList.addCommand(this.get_CMD_Select());
            mainMenuList.addCommand(this.get_CMD_BACK());
            mainMenuList.addCommand(this.get_CMD_About());

            mainMenuList.setCommandListener(this);
            mainMenuList.append("Написати", new_img);
            mainMenuList.append("Чернетки", drafts_img);
            mainMenuList.append("Відправлені", sent_img);
            mainMenuList.append("Статистика за день", stats_img);
            mainMenuList.append("Стан рахунку", money_img);
            mainMenuList.append("Налаштування", settings_img);

            // The minimize entry is appended only on its platform, which shifts exit from index 6
            // to 7; commandAction accounts for that shift.
            if(platform==PLATFORM_SONYERICSSON)
                mainMenuList.append("Згорнути", minimize_img);
            mainMenuList.append("Вихід", exit_img);

        }
        return mainMenuList;
    }

    /**
     * Action codes match the ones set in commandAction: 0 refills methodChoice from the store and
     * returns to the captured screen, 1 shows the stats alert and 2 shows the balance alert, both
     * over that screen. Action 0 assumes methodChoice exists, which holds because its command is
     * only on the send settings form, whose build creates it.
     */
    public void AfterServiceRequest(Displayable returnScreen, int action) {
        if(action==0) {
            Vector names = settingsStore.getMethodNames();
            do {
                    if (this.methodChoice.size() > 0) {
                        this.methodChoice.delete(0);
                    }
            } while(this.methodChoice.size() > 0);
            for (int i = 0; i < names.size(); i++) {
                try {
                    this.methodChoice.append((String) names.elementAt(i), null);
                } catch (Exception ee) {
                   this.ShowError(ee, "Filling methods list");
                }
            }
            try {
                methodChoice.setSelectedIndex(0, true);
            } catch(Exception ex) {}

            this.getDisplay().setCurrent(returnScreen);
        } else if(action==1) {

            Alert stats = new Alert("Статистика", requestResult, null, AlertType.INFO);
            stats.setTimeout(Alert.FOREVER);
            this.getDisplay().setCurrent(stats, returnScreen);
        } else if(action==2) {
           Alert balance = new Alert("Залишок", requestResult, null, AlertType.INFO);
            balance.setTimeout(Alert.FOREVER);
            this.getDisplay().setCurrent(balance, returnScreen);
        }
    }

    /** Returns the maximum size of the message box. */
    static int getMaxTextSize(StealthMSlite app) {
        // Returns the box capacity cached in get_tbMessage; it is 0 until the message box has been
        // created.
        return app.maxTextSize;
    }
}
