package com.lorvanex;

import java.util.TimerTask;

import javax.microedition.lcdui.TextBox;

/**
 * Рахівник символів: показує в заголовку поля повідомлення, скільки символів набрано.
 */
public class CounterTask extends TimerTask {

    private StealthMSlite app;

    public CounterTask(StealthMSlite app) {
        this.app = app;
    }

    public void run() {
        try {
            TextBox box = app.get_tbMessage();
            box.setTitle(box.size() + "/" + StealthMSlite.getMaxTextSize(app));
        } catch (Exception ex) {}
    }
}
