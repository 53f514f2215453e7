/*
 * Builds the application's about screen, with a centred logo, a bold version line and a fixed
 * block of text, plus commands to close it or to open a phone-information screen. The constructor
 * also clears the first-run setting and saves the settings. One commandAction serves both this
 * form and the information form it builds on demand, so the Close command has to work out which
 * screen is showing before switching. The information text comes from system properties and
 * runtime memory figures. Each probe has its own guard, so a failing property drops only its own
 * line.
 */
package unnamed;

import com.lorvanex.StealthMSlite;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class AboutForm extends Form implements CommandListener {

	/**
	 * Used only to reach the Display when switching between screens.
	 */
	private StealthMSlite midlet;

	/**
	 * The same Command object is added to both this form and the information form, so
	 * commandAction tells them apart by the displayable argument, not by the command.
	 */
	private Command closeCommand;

	private Command phoneInfoCommand;
    
    private String copyrightText =
        "Copyright © 2007-2010, Example Dev (Іван Петренко)\n" +
        "Програма призначена для відправлення текстових повідомлень на номери мобільних " +
        "операторів через сервіс http://ukrsms.org.ua\n" +
        "Ви можете безкоштовно використовувати та розповсюджувати програму за умови " +
        "незмінності цього тексту\n" +
        "Нові версії програми, а також інші мої проекти, завжди можна знайти " +
        "на сайті http://author.example\n" +
        "Слава Україні!\n" +
        "Щиро ваш, Іван.\n";

	/**
	 * The screen restored when this form is closed. It is public, so callers may replace it after
	 * construction.
	 */
	public Displayable previousDisplayable = null;
    
    /**
     * Rebuilt every time the information command is chosen. commandAction compares against it by
     * identity to decide where Close leads.
     */
    private Form phoneInfoForm;

	
	public AboutForm (StealthMSlite midlet, Displayable previousDisplayable, OptionsStore settings) {
		super("Про програму");
        
		this.setCommandListener(this);

		this.midlet = midlet;
		this.previousDisplayable = previousDisplayable;
        
        Image image = null;
        
        // If the icon resource cannot be loaded, image stays null. MIDP's ImageItem accepts a null
        // image, so the form is still built, just without the icon.
        try {
            image = Image.createImage("/sw_icon_24.png");
        } catch (Exception e) {
            image = null;
        }
        
        this.append(new ImageItem("", image, ImageItem.LAYOUT_CENTER, "Logo"));
        // The extra line break keeps the version line below the logo, not beside it.
        this.append("\n");
        
        // The version string comes from the midlet class's static displayVersion field, so this
        // form needs no instance data to show it.
        StringItem aboutText = new StringItem("", "LorvaNex-lite v" + StealthMSlite.displayVersion);
        aboutText.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        aboutText.setLayout(Item.LAYOUT_CENTER);
        this.append(aboutText);
        this.append(copyrightText);
		
		closeCommand = new Command("Закрити", Command.BACK, 1);
		this.addCommand(closeCommand);

		phoneInfoCommand = new Command("Про телефон", Command.SCREEN, 1);
		this.addCommand(phoneInfoCommand);
		
		// Simply opening the about screen counts as the first run having happened. Saving at once
		// stores the cleared flag at construction time, not when the form is closed.
		settings.setBoolean(OptionsStore.firstRunKey, false);
        settings.save();
    }
	
	
	/**
	 * Handles Close and phone-info for both screens, because this form registers itself as the
	 * listener for itself and for phoneInfoForm.
	 */
	public final void commandAction(Command action, Displayable displayable) {
		if (action == closeCommand) {			
			// Closing the information form returns to this about form, which keeps
			// previousDisplayable intact for the next Close. Closing the about form itself goes
			// back to previousDisplayable.
			if (displayable == phoneInfoForm) {
				midlet.getDisplay().setCurrent(this);
			} else {
				midlet.getDisplay().setCurrent(previousDisplayable);
			}

		} else
		
		if (action == phoneInfoCommand) {
		
			// Every line is appended inside its own try block, so an exception from one property
			// or runtime call leaves out only that line. These first seven lines have no null
			// check, so an undefined property shows up as the text "null".
			StringBuffer infoText = new StringBuffer();
			
				try {
					infoText.append("Платформа: "+System.getProperty("microedition.platform")+"\n");
				} catch (Exception e) {
				}
				
				try {
					infoText.append("Конфігурації: "+System.getProperty("microedition.configuration")+"\n");
				} catch (Exception e) {
				}
				
				try {
					infoText.append("Профілі: "+System.getProperty("microedition.profiles")+"\n");
				} catch (Exception e) {
				}
				
				try {
					infoText.append("Мова: "+System.getProperty("microedition.locale")+"\n");
				} catch (Exception e) {
				}
				
				try {
					infoText.append("Кодування: "+System.getProperty("microedition.encoding")+"\n");
				} catch (Exception e) {
				}
				
				try {
                    // freeMemory and totalMemory are byte counts printed in decimal, for example
                    // 524288 bytes shows as "524288" with no unit conversion.
                    infoText.append("Вільно пам'яті: "+Long.toString(Runtime.getRuntime().freeMemory())+"\n");
				} catch (Exception e) {
				}
				
				try {
				    infoText.append("Всього пам'яті: "+Long.toString(Runtime.getRuntime().totalMemory())+"\n");
				} catch (Exception e) {
				}
				
				// The address line appears only when the hostname is non-null and non-empty. An
				// empty string is treated the same as an undefined property.
				try {
					String hostname = System.getProperty("microedition.hostname");
					if (hostname != null && !hostname.equals("")) {
						infoText.append("Адреса телефону: "+hostname+"\n");
					}
				} catch (Exception e) {
				}		
		
				try {
					// From here on, optional API properties are null-checked. System.getProperty
					// returns null on a device that does not define the key, so that line is
					// simply left out.
					String jsr75fs = System.getProperty("microedition.io.file.FileConnection.version");
					if (jsr75fs != null) {
						infoText.append("JSR75 (доступ до фс): "+jsr75fs+"\n");
					}
				} catch (Exception e) {
				}
				
				try {
					String jsr75pim = System.getProperty("microedition.pim.version");
					if (jsr75pim != null) {
						infoText.append("JSR75 (доступ до контактів): "+jsr75pim+"\n");
					}
				} catch (Exception e) {
				}
		
				try {
					String jsr82 = System.getProperty("bluetooth.api.version");
					if (jsr82 != null) {
						infoText.append("JSR82 (bluetooth): "+jsr82+"\n");
					}
				} catch (Exception e) {
				}
				
				try {
					// This value is shown as the raw property string, with no parsing into a
					// number.
					String jsr82count = System.getProperty("bluetooth.connected.devices.max");
					if (jsr82count != null) {
						infoText.append("Максимум під’єднаних bluetooth-пристроїв: "+jsr82count+"\n");
					}
				} catch (Exception e) {
				}
		
				try {
					String mmapi = System.getProperty("microedition.media.version");
					if (mmapi != null) {
						infoText.append("Версія MMAPI: "+mmapi+"\n");
					}
				} catch (Exception e) {
				}
		
				try {
					String supportsMixing = System.getProperty("supports.mixing");
					if (supportsMixing != null) {
						infoText.append("Підтримує змішування потоків: "+supportsMixing+"\n");
					}
				} catch (Exception e) {
				}
		
				try {
					String supportsAudioCapture = System.getProperty("supports.audio.capture");
					if (supportsAudioCapture != null) {
						infoText.append("Підтримує захоплення звуку: "+supportsAudioCapture+"\n");
					}
				} catch (Exception e) {
				}
		
				try {
					String audioEncoding = System.getProperty("audio.encoding");
					if (audioEncoding != null) {
						infoText.append("Підтримвані кодування звуку: "+audioEncoding+"\n");
					}
				} catch (Exception e) {
				}
		
				try {
					String supportsVideoCapture = System.getProperty("supports.video.capture");
					if (supportsVideoCapture != null) {
						infoText.append("Підтримує захоплення відео: "+supportsVideoCapture+"\n");
					}
				} catch (Exception e) {
				}
		
				try {
					String videoEncoding = System.getProperty("video.encoding");
					if (videoEncoding != null) {
						infoText.append("Підтримвані кодування відео: "+videoEncoding+"\n");
					}
				} catch (Exception e) {
				}
		
				try {
					String supportsRecording = System.getProperty("supports.recording");
					if (supportsRecording != null) {
						infoText.append("Підтримує записування: "+supportsRecording+"\n");
					}
				} catch (Exception e) {
				}		
		
				try {
					String audioEncodings = System.getProperty("audio.encodings");
					if (audioEncodings != null) {
						infoText.append("Формати запису звуку: "+audioEncodings+"\n");
					}
				} catch (Exception e) {
				}
		
				try {
					String videoEncodings = System.getProperty("video.encodings");
					if (videoEncodings != null) {
						infoText.append("Формати запису відео: "+videoEncodings+"\n");
					}
				} catch (Exception e) {
				}
		
				try {
					String videoSnapshotEncodings = System.getProperty("video.snapshot.encodings");
					if (videoSnapshotEncodings != null) {
						infoText.append("Формати фотографування: "+videoSnapshotEncodings+"\n");
					}
				} catch (Exception e) {
				}		

				try {
					String scslots = System.getProperty("microedition.smartcardslots");
					if (scslots != null) {
						infoText.append("Слоти смарт-карт: "+scslots+"\n");
					}
				} catch (Exception e) {
				}		
		
				try {
					String jsr179 = System.getProperty("microedition.location.version");
					if (jsr179 != null) {
						infoText.append("JSR179 (location API): "+jsr179+"\n");
					}
				} catch (Exception e) {
				}
		
				try {
					String jsr180 = System.getProperty("microedition.sip.version");
					if (jsr180 != null) {
						infoText.append("JSR180 (SIP API): "+jsr180+"\n");
					}
				} catch (Exception e) {
				}
		
				try {
					String jsr184 = System.getProperty("microedition.m3g.version");
					if (jsr184 != null) {
						infoText.append("JSR184 (3D API): "+jsr184+"\n");
					}
				} catch (Exception e) {
				}		

			// Специфічні дані для телефонів Sony-Ericsson
				
                String platform = System.getProperty("microedition.platform");
                
                // A null platform becomes the empty string, so indexOf returns -1 and the vendor
                // block is skipped without a NullPointerException. Lowercasing first makes the
                // substring match ignore case.
                String lowerPlatform = platform == null ? "" : platform.toLowerCase(); 
                if (lowerPlatform.indexOf("sonyericsson") > -1) {
                                    
				    // These vendor-specific lines are not null-checked, so any key the device
				    // leaves undefined appears as "null" after its label.
				    try {
				        infoText.append("Номер SIM: "+System.getProperty("com.sonyericsson.sim.subscribernumber")+"\n");
				    } catch (Exception e) {
				    }		 
				    
				    try {
				        infoText.append("IMEI: "+System.getProperty("com.sonyericsson.imei")+"\n");
				    } catch (Exception e) {
				    }
					
				    try {
				        infoText.append("Версія java: "+System.getProperty("com.sonyericsson.java.platform")+"\n");
				    } catch (Exception e) {
				    }
					
				    try {
				        infoText.append("Код мережі: "+System.getProperty("com.sonyericsson.net.cmnc")+"\n");
				    } catch (Exception e) {
				    }
					
				    try {
				        infoText.append("Код країни мережі: "+System.getProperty("com.sonyericsson.net.cmcc")+"\n");
				    } catch (Exception e) {
				    }
					
				    try {
				        infoText.append("Тип мережі: "+System.getProperty("com.sonyericsson.net.rat")+"\n");
				    } catch (Exception e) {
				    }
					
				    try {
				        infoText.append("CellID: "+System.getProperty("com.sonyericsson.net.cellid")+"\n");
				    } catch (Exception e) {
				    }
					
				    try {
				        infoText.append("Положення абонента: "+System.getProperty("com.sonyericsson.net.lac")+"\n");
				    } catch (Exception e) {
				    }
					
				    try {
				        infoText.append("Стан мережі: "+System.getProperty("com.sonyericsson.net.status")+"\n");
				    } catch (Exception e) {
				    }
                }

			// A fresh Form is created on every request, replacing the previous instance. Attaching
			// the shared closeCommand and this listener sends its Close through the first branch
			// of commandAction.
			phoneInfoForm = new Form("Про телефон");
			phoneInfoForm.append(infoText.toString());
			phoneInfoForm.addCommand(closeCommand);
			phoneInfoForm.setCommandListener(this);
			
			// Shown only after the whole text has been collected, so the screen never appears
			// partly filled.
			midlet.getDisplay().setCurrent(phoneInfoForm);
		}
	}
}
