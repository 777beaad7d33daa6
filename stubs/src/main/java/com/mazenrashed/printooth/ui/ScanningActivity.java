package com.mazenrashed.printooth.ui;

import android.app.Activity;
import android.device.DeviceFiles;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mazenrashed.printooth.Printooth;

import java.util.List;

/**
 * Stand-in for the Printooth library's scan screen: the Bluetooth printers in range are the lines
 * "name|address" of bluetooth.in in the device folder; a tap pairs that printer and returns
 * RESULT_OK, back returns RESULT_CANCELED.
 */
public class ScanningActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> found = DeviceFiles.lines("bluetooth.in");
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, found));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String[] p = found.get(position).split("\\|", 2);
            Printooth.INSTANCE.setPrinter(p[0], p.length > 1 ? p[1] : "");
            setResult(RESULT_OK);
            finish();
        });
        setContentView(list);
    }
}
