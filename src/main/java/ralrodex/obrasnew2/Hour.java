/*
 * Data holder for an hours entry: its owner and project (company code, order number, person code)
 * plus type, date, quantity and a validation value, all strings except the integer person code.
 * The owner and project fields have setters only, while the other four can be both read and
 * written.
 */
package ralrodex.obrasnew2;

public class Hour {

    private String codemp;
    private String numeroPedido;
    private int personaCodigo;
    private String tipo;
    private String fecha;
    private String cantidad;
    private String validado;

    public void setCodemp(String codemp) {
        this.codemp = codemp;
    }

    public void setNumeroPedido(String numeroPedido) {
        this.numeroPedido = numeroPedido;
    }

    public void setPersonaCodigo(int personaCodigo) {
        this.personaCodigo = personaCodigo;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getCantidad() {
        return cantidad;
    }

    public void setCantidad(String cantidad) {
        this.cantidad = cantidad;
    }

    public String getValidado() {
        return validado;
    }

    public void setValidado(String validado) {
        this.validado = validado;
    }
}
