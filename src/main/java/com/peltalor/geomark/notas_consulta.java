package com.peltalor.geomark;

/**
 * One row of the notes report. The grid shows it in the same five columns as a mark: fecha, hora,
 * tiponota as tipo, asunto as lugar, and estado.
 */
public class notas_consulta extends datos_consulta {

    private String id;
    private String nota;
    private String codentidad;
    private String valor;

    public notas_consulta(String id, String fecha, String hora, String tiponota, String lugar, String nota,
                          String codentidad, String valor, String estado) {
        super(fecha, hora, tiponota, lugar, estado);
        this.id = id;
        this.nota = nota;
        this.codentidad = codentidad;
        this.valor = valor;
    }
}
