package com.quatevia.barcode;

/**
 * Stand-in for the decoder library's code type entry (not the real one).
 */
public class SymbologySettingItem {
    private final String name;

    SymbologySettingItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
