/*
 * Callback contract whose single method hands implementers an ArrayList of String identifiers.
 */
package com.example.mysql.Listeners;

import java.util.ArrayList;

public interface listenerEliminaVale {

    public void listenerElimina(ArrayList<String> cadenaID);
}
