/*
 * Holds a single server date string, set and read back unchanged.
 */
package entidades;

public class consultas_server {

     /**
      * Stays null until setFechaserver is called.
      */
     private String fechaserver;

     public consultas_server() {

     }

     public String getFechaserver() {

         return fechaserver;
     }

     public void setFechaserver(String fecha) {
         this.fechaserver = fecha;
     }

}
