/*
 * Plain data holder for a document entry: its type, description, file extension and an integer
 * order, each with a getter and setter and no checks.
 */
package ralrodex.obrasnew2;

public class Document {

    private String tipo;
    private String descripcion;
    private String extension;
    private int orden;

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }
}
