/*
 * Data holder for a material line: article code, description, stock, date, price and type, with no
 * checks on any value. Stock and price are doubles, so fractional quantities and amounts can be
 * held.
 */
package ralrodex.obrasnew2;

public class Material {

    private String codigoArticulo;
    private String descripcion;
    private double stock;
    private String fecha;
    private double precio;
    private String tipo;
    // Añadido en esta sesión y aún sin guardar
    private boolean nuevo;

    public String getCodigoArticulo() {
        return codigoArticulo;
    }

    public void setCodigoArticulo(String codigoArticulo) {
        this.codigoArticulo = codigoArticulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public double getPrecio() {
        return precio;
    }

    public void setPrecio(double precio) {
        this.precio = precio;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /**
     * False unless setNuevo(true) is called, because a boolean field defaults to false.
     */
    public boolean isNuevo() {
        return nuevo;
    }

    public void setNuevo(boolean nuevo) {
        this.nuevo = nuevo;
    }
}
