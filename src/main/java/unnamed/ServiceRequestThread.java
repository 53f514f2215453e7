/*
 * Background thread that runs one service request picked by action: 0 reloads send methods, 1
 * fetches limits, and 2 fetches the account balance with the stored ID and password. For actions 1
 * and 2, the text result goes into StealthMSlite.requestResult, and then AfterServiceRequest is
 * called. On any failure, the display returns to returnScreen, an error is shown, and
 * AfterServiceRequest is skipped. action and returnScreen must be set before start().
 */
package unnamed;

import com.lorvanex.StealthMSlite;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;

public final class ServiceRequestThread extends Thread {
	private OptionsStore settings = null;
	private StealthMSlite app;

	public Displayable returnScreen;
	public int action;

	public ServiceRequestThread(OptionsStore settings, StealthMSlite app) {
		this.settings = settings;
		this.app = app;
	}

	public final void run() {
		try {
			SmsSender sender = new SmsSender(settings, app);
			String lastUpdate = settings.getOption(OptionsStore.lastUpdateKey);
			// A blank last-update stamp is sent as "0000000".
			if (lastUpdate.trim().equals("")) lastUpdate = "0000000";
			if (action == 0) {
				sender.loadMethods(lastUpdate);
			} else if (action == 1) {
				String resp = SmsSender.decodeUtf8(sender.sendRequest(StealthMSlite.URLPrefix + "?action=getlimits", lastUpdate));
				// A valid reply starts with "?\n". Those two characters are stripped, and any
				// other reply is shown whole after an error line.
				if (!resp.startsWith("?\n")) {
					resp = "Невірний формат відповіді\n" + resp;
					StealthMSlite.requestResult = resp;
				} else {
					resp = resp.substring(2);
					StealthMSlite.requestResult = resp;
				}
			} else if (action == 2) {
				String un_id = settings.getOption(OptionsStore.unIdKey);
				String un_pass = settings.getOption(OptionsStore.unPassKey);

				String resp = SmsSender.decodeUtf8(sender.sendRequest(
					StealthMSlite.URLPrefix + "?action=getmoney&id=" + Progress.escape(un_id) + "&log=" + Progress.escape(un_pass), lastUpdate));
				if (!resp.startsWith("?\n")) {
					resp = "Невірний формат відповіді\n" + resp;
					StealthMSlite.requestResult = resp;
				} else {
					resp = resp.substring(2);
					// Only the money parameter of the reply is shown, after a balance label.
					resp = SmsSender.getParameter(resp, "money");
					StealthMSlite.requestResult = "Залишок на рахунку: " + resp;
				}
			}
		} catch (IOException e) {
			app.getDisplay().setCurrent(returnScreen);
			app.ShowError(e, "Помилка інтернету" + '\n' + e.getMessage());
			e.printStackTrace();
			return;
		} catch (SecurityException e) {
			app.getDisplay().setCurrent(returnScreen);
			app.ShowError(e, "Немає доступу" + '\n' + e.getMessage());
			e.printStackTrace();
			return;
		} catch (Exception e) {
			app.getDisplay().setCurrent(returnScreen);
			app.ShowError(e, "Невідома помилка" + '\n' + e.getMessage());
			e.printStackTrace();
			return;
		}
		// Also reached for an action other than 0, 1 or 2, in which case no request is made.
		app.AfterServiceRequest(returnScreen, action);
	}
}
