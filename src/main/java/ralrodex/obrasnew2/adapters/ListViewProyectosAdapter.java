/*
 * Shows each Proyecto as a two-line row through TwoLineAdapter, reading its public fields
 * directly: order number, type and commercial joined by dashes on top, and the address below.
 */
package ralrodex.obrasnew2.adapters;

import android.content.Context;

import java.util.List;

import ralrodex.obrasnew2.Proyecto;

public class ListViewProyectosAdapter extends TwoLineAdapter<Proyecto> {

    public ListViewProyectosAdapter(Context context, List<Proyecto> proyectos) {
        super(context, proyectos);
    }

    @Override
    String title(Proyecto proyecto) {
        return proyecto.numero_pedido + " - " + proyecto.tipo + " - " + proyecto.comercial;
    }

    @Override
    String subtitle(Proyecto proyecto) {
        return proyecto.domicilio;
    }
}
