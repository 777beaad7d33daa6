package com.quatevia.barcode;

import java.util.Map;

/**
 * Stand-in for the decoder library's code type settings (not the real one), over the engine's
 * table of code types (ImageScanner.a()).
 */
public class SymbologySetting {
    /** Parameter 1 of a code type: on (1) or off (0). */
    static final int PARAM_ENABLE = 1;

    private final Map<String, Integer> table;

    public SymbologySetting(Map<String, Integer> table) {
        this.table = table;
    }

    /** The engine's code types. */
    public SymbologySettingItem[] a() {
        SymbologySettingItem[] items = new SymbologySettingItem[table.size()];
        int i = 0;
        for (String name : table.keySet()) {
            items[i++] = new SymbologySettingItem(name);
        }
        return items;
    }

    /** Sets a parameter of a code type; false for a type or parameter the engine does not have. */
    public boolean a(String name, int param, int value) {
        if (param != PARAM_ENABLE || !table.containsKey(name)) {
            return false;
        }
        table.put(name, value);
        return true;
    }
}
