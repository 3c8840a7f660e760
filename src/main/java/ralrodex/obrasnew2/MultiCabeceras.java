/*
 * Pair of a header number and its dwelling count, fixed at construction; VolleyCabecerasTasks
 * builds it from the cabeceras list and CabecerasAdapter shows it.
 */
package ralrodex.obrasnew2;

public class MultiCabeceras {

    private int cabecera;
    private int vivienda;

    public MultiCabeceras(int cabecera, int vivienda) {
        this.cabecera = cabecera;
        this.vivienda = vivienda;
    }

    public int getCabecera() {
        return cabecera;
    }

    public int getVivienda() {
        return vivienda;
    }
}
