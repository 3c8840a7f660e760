/*
 * Base for the app's list adapters: each row uses the platform two-line layout, and subclasses
 * supply the text of each line through title and subtitle.
 */
package ralrodex.obrasnew2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// Fila de dos líneas (android.R.layout.simple_list_item_2) común a los adaptadores de la app
abstract class TwoLineAdapter<T> extends ArrayAdapter<T> {

    TwoLineAdapter(Context context, List<T> items) {
        // Passing text1 as the field id lets ArrayAdapter bind its default toString text there;
        // getView then writes over it.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    abstract String title(T item);

    abstract String subtitle(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates the row or reuses convertView, so row recycling still works.
        View view = super.getView(position, convertView, parent);
        T item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(title(item));
        ((TextView) view.findViewById(android.R.id.text2)).setText(subtitle(item));
        return view;
    }
}
