/*
 * Renders text as a marked-up string: bold is wrapped in ** before any trailing newline, and
 * centring is three leading spaces; the character code is ignored, where Printooth sends ESC/POS
 * commands.
 */
package com.mazenrashed.printooth.data.printable;

import com.mazenrashed.printooth.data.printer.DefaultPrinter;

/** Stand-in for the Printooth library's text item: centred and bold text are marked. */
public class TextPrintable implements Printable {
    private final Builder b;

    private TextPrintable(Builder b) {
        this.b = b;
    }

    @Override
    public String render() {
        String text = b.text;
        if (b.emphasized == DefaultPrinter.Companion.getEMPHASIZED_MODE_BOLD()) {
            String end = text.endsWith("\n") ? "\n" : "";
            text = "**" + text.substring(0, text.length() - end.length()) + "**" + end;
        }
        if (b.alignment == DefaultPrinter.Companion.getALIGNMENT_CENTER()) {
            text = "   " + text;
        }
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < b.newLinesAfter; i++) {
            sb.append('\n');
        }
        return sb.toString();
    }

    public static class Builder {
        String text = "";
        int alignment;
        int emphasized;
        int characterCode;
        int newLinesAfter;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setAlignment(int alignment) {
            this.alignment = alignment;
            return this;
        }

        public Builder setEmphasizedMode(int mode) {
            this.emphasized = mode;
            return this;
        }

        public Builder setCharacterCode(int code) {
            this.characterCode = code;
            return this;
        }

        public Builder setNewLinesAfter(int lines) {
            this.newLinesAfter = lines;
            return this;
        }

        public TextPrintable build() {
            return new TextPrintable(this);
        }
    }
}
