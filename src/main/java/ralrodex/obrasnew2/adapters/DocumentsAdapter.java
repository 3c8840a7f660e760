/*
 * Shows each Document as a two-line row through TwoLineAdapter: its description as the title, and
 * its type with the extension in parentheses below.
 */
package ralrodex.obrasnew2.adapters;

import android.content.Context;

import java.util.List;

import ralrodex.obrasnew2.Document;

public class DocumentsAdapter extends TwoLineAdapter<Document> {

    public DocumentsAdapter(Context context, List<Document> documents) {
        super(context, documents);
    }

    @Override
    String title(Document document) {
        return document.getDescripcion();
    }

    @Override
    String subtitle(Document document) {
        return document.getTipo() + " (" + document.getExtension() + ")";
    }
}
