/*
 * Holds one project: order number, type, salesperson, address, company code and both installation
 * types are public fields. State, displayed order number, colour and company name are private and
 * set only through the constructor; all but the colour have getters.
 */
package ralrodex.obrasnew2;

public class Proyecto {

    public String numero_pedido;
    public String tipo;
    public String comercial;
    public String domicilio;
    public String codemp;
    public String tipo_instalacion;
    public String tipo_inst;
    private String div_estado;
    private String div_num_pedido;
    private String div_color;
    private String rsocial;

    /**
     * div_tipo_inst is stored in tipo_inst; all eleven arguments are strings, so the compiler
     * cannot catch a swapped argument order.
     */
    public Proyecto(String numero_pedido, String tipo, String comercial, String domicilio, String codemp,
                    String tipo_instalacion, String div_tipo_inst, String div_estado, String div_num_pedido,
                    String div_color, String rsocial) {
        this.numero_pedido = numero_pedido;
        this.tipo = tipo;
        this.comercial = comercial;
        this.domicilio = domicilio;
        this.codemp = codemp;
        this.tipo_instalacion = tipo_instalacion;
        this.tipo_inst = div_tipo_inst;
        this.div_estado = div_estado;
        this.div_num_pedido = div_num_pedido;
        this.div_color = div_color;
        this.rsocial = rsocial;
    }

    public String getDiv_estado() {
        return div_estado;
    }

    public String getDiv_num_pedido() {
        return div_num_pedido;
    }

    public String getRsocial() {
        return rsocial;
    }
}
