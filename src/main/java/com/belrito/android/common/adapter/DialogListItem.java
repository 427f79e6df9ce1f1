package com.belrito.android.common.adapter;

/** One row of a list dialog: its text and the command it runs. */
public class DialogListItem {

    private final String text;
    private final int command;

    public DialogListItem(String text, int command) {
        this.text = text;
        this.command = command;
    }

    public String getText() {
        return text;
    }

    public int getCommand() {
        return command;
    }
}
