/*
 * Gives TwoLineAdapter the two texts for each header: header 3 with 12 dwellings yields the title
 * "Cabecera 3" and the subtitle "Viviendas: 12".
 */
package ralrodex.obrasnew2.adapters;

import android.content.Context;

import java.util.List;

import ralrodex.obrasnew2.MultiCabeceras;

public class CabecerasAdapter extends TwoLineAdapter<MultiCabeceras> {

    public CabecerasAdapter(Context context, List<MultiCabeceras> cabeceras) {
        super(context, cabeceras);
    }

    @Override
    String title(MultiCabeceras cabecera) {
        return "Cabecera " + cabecera.getCabecera();
    }

    @Override
    String subtitle(MultiCabeceras cabecera) {
        return "Viviendas: " + cabecera.getVivienda();
    }
}
