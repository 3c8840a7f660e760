/*
 * Shows each Hour as a two-line row through TwoLineAdapter: the date and amount followed by " h"
 * as the title, and the type with its validation flag as the subtitle.
 */
package ralrodex.obrasnew2.adapters;

import android.content.Context;

import java.util.List;

import ralrodex.obrasnew2.Hour;

public class HoursAdapter extends TwoLineAdapter<Hour> {

    public HoursAdapter(Context context, List<Hour> hours) {
        super(context, hours);
    }

    @Override
    String title(Hour hour) {
        return hour.getFecha() + " - " + hour.getCantidad() + " h";
    }

    @Override
    String subtitle(Hour hour) {
        return hour.getTipo() + " (validado: " + hour.getValidado() + ")";
    }
}
