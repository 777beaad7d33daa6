/*
 * Shows each string of a list as a row with a delete button. Pressing the button hands that
 * string, wrapped in a one-element ArrayList, to the listenerEliminaVale callback, then removes it
 * from the list and refreshes the rows. The list given to the constructor goes to ArrayAdapter and
 * is also kept in data, so removing from data changes what the adapter shows.
 */
package com.example.mysql.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.example.mysql.Listeners.listenerEliminaVale;
import com.example.mysql.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdapterListView extends ArrayAdapter<String> {

    private listenerEliminaVale eliminarVale;

    private final Context context;
    private final List<String> data;
    private final int layout;

    public AdapterListView(Context context, int layout, List<String> data, listenerEliminaVale eliminarVale) {
        super(context, layout ,data);
        this.context = context;
        this.layout = layout;
        this.data = data;
        this.eliminarVale = eliminarVale;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder;

        // A row is inflated, with its two views cached in a Holder tag, only when no recycled view
        // is offered; otherwise the cached Holder is reused.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layout, parent, false);
            holder = new Holder();
            holder.nombre_vale = view.findViewById(R.id.nombre_vale);
            holder.btn_eliminar = view.findViewById(R.id.btn_eliminar);
            view.setTag(holder);
        }
        else {
            holder = (Holder) view.getTag();
        }

        String no_vale = data.get(position);
        holder.nombre_vale.setText(no_vale);
        // The listener is set again on every bind, so a recycled button targets the position just
        // bound.
        holder.btn_eliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ejecutamos listener

                ArrayList<String> vale_a_eliminar = new ArrayList<String>(Arrays.asList
                        (data.get(position)));
                eliminarVale.listenerElimina(vale_a_eliminar);
                // Actualizamos el listview
                data.remove(position);
                // Makes the ListView redraw from the shortened list.
                notifyDataSetChanged();

            }
        });

        return view;
    }

    static class Holder {
        TextView nombre_vale;
        Button btn_eliminar;
    }

}
