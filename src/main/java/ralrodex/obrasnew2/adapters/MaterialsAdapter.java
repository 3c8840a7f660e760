/*
 * Lists Material items as two-line rows and gathers the ones flagged new into a JSON array string.
 * Materials given to addMaterial join the same adapter list that getView reads, so getNewMaterials
 * walks loaded and added rows alike and keeps only those whose isNuevo is true.
 */
package ralrodex.obrasnew2.adapters;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ralrodex.obrasnew2.Material;

public class MaterialsAdapter extends TwoLineAdapter<Material> {

    public MaterialsAdapter(Context context, List<Material> materials) {
        super(context, materials);
    }

    @Override
    String title(Material material) {
        return material.getCodigoArticulo() + " - " + material.getDescripcion() + (material.isNuevo() ? " (nuevo)" : "");
    }

    @Override
    String subtitle(Material material) {
        return material.getTipo() + " · " + material.getStock() + " · " + material.getFecha();
    }

    /**
     * Appends to the adapter's own list; ArrayAdapter notifies the list view by default, so the
     * new row shows at once.
     */
    public void addMaterial(Material material) {
        add(material);
    }

    // Los materiales añadidos y aún sin guardar, como los recibe INSERT_MATERIAL_DESPACHADO
    public String getNewMaterials() {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < getCount(); i++) {
                Material material = getItem(i);
                // Loaded rows are skipped: three rows with one new give a one-element array, and
                // no new rows give "[]".
                if (material.isNuevo()) {
                    array.put(new JSONObject()
                            .put("codart", material.getCodigoArticulo())
                            .put("descripcion", material.getDescripcion())
                            .put("cantidad", material.getStock())
                            .put("precio", material.getPrecio())
                            .put("fecha", material.getFecha())
                            .put("tipo", material.getTipo()));
                }
            }
        } catch (JSONException e) {
            // A JSON failure is only logged; the objects put before it are still returned.
            e.printStackTrace();
        }
        return array.toString();
    }
}
